// Stand-in for the platform's IDataModel: the data of a page (its entity object) with value-change events.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The data behind a page. setValue converts the value and raises beforePropertyChanged and
 * propertyChanged on the page's plug-ins, except between beginInit and endInit.
 */
public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    void updateCache();

    void setDataChanged(boolean changed);

    boolean isDataChanged();

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    Object getContextVariable(String key);
}
