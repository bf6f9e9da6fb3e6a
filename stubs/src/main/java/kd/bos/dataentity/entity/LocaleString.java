// Stand-in for the platform's multi-language string: holds one text.
package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's multi-language string: holds one text.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
