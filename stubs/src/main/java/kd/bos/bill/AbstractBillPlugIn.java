// Stand-in for the platform's bill plug-in base class: a form plug-in on a bill view.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base class of bill plug-ins; it gets every event of {@link AbstractFormPlugin}.
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
