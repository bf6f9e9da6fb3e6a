// Stand-in for the platform's ConfirmTypes: kind of a confirm box.
package kd.bos.form;

/**
 * Kind of a confirm box.
 */
public enum ConfirmTypes {
    Default, Save
}
