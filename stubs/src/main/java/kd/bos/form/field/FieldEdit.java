// Stand-in for the platform's FieldEdit: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * Edit control of a field.
 */
public class FieldEdit extends Control {

    private Boolean mustInput;

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }
}
