// Stand-in for the write-off engine's manual page extension handler.
package kd.mpscmm.mscommon.writeoff.form.manual;

import kd.bos.form.IFormView;

/**
 * Extension points of a manual write-off page; no extension is installed, so there is no custom
 * write-off field.
 */
public class WfManualPluginExtHandler {

    public WfManualPluginExtHandler(IFormView view) {
    }

    /**
     * The grid field that replaces the main write-off field's companion field, or null for none.
     */
    public String manualWriteOffField(Long wfTypeId, String suffix) {
        return null;
    }
}
