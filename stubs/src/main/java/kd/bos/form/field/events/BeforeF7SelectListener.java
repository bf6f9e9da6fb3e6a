// Stand-in for the platform's BeforeF7SelectListener: told before an F7 opens, to add filters.
package kd.bos.form.field.events;

/**
 * Listener called before an F7 opens.
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
