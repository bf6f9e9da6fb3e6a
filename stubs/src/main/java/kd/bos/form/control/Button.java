// Stand-in for the platform's Button: a button control; a click reaches the plug-ins' click.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * A button of a page.
 */
public class Button extends Control {

    public Button(String key, IFormView view) {
        super(key, view);
    }
}
