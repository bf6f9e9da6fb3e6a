// Stand-in for the platform's AbstractColumnDesc: a column of a list, known by its field key.
package kd.bos.entity.list.column;

/**
 * A column of a list.
 */
public class AbstractColumnDesc {

    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
