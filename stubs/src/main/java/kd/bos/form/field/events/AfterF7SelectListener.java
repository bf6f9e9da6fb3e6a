// Stand-in for the platform's AfterF7SelectListener: told after an F7 pick.
package kd.bos.form.field.events;

/**
 * Listener of F7 picks.
 */
public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
