// Stand-in for the platform's BasedataEdit: the F7 picker of a base data, org or user field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * F7 picker of a base data field with its before and after select listeners.
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();

    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeListeners;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterListeners;
    }
}
