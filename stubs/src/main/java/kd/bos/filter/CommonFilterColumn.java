// Stand-in for the platform's CommonFilterColumn: a common (always shown) filter column of a list.
package kd.bos.filter;

/**
 * Common filter column of a list, from the list metadata's "filters".
 */
public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
