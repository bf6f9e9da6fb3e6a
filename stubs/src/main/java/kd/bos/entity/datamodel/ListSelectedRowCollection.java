// Stand-in for the platform's ListSelectedRowCollection: the rows picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * The picked rows of a list.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
