// Stand-in for the platform's Control: a control of a page, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * A control of a page.
 */
public class Control {

    protected final String key;

    protected final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
