// Stand-in for the platform's ComboItem: caption and value of a combo item.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One item of a combo.
 */
public class ComboItem {

    private final LocaleString caption;

    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
