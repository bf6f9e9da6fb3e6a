// Stand-in for the platform's AbstractFormDataModel: base of page data models, with table-wise row creation.
package kd.bos.entity.datamodel;

/**
 * Base of the page data models; {@link FormDataModel} is the implementation.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one entry row per row of the setter, filled with its values (no change events). */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
