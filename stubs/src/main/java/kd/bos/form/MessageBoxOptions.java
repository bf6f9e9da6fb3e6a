// Stand-in for the platform's MessageBoxOptions: buttons of a confirm box.
package kd.bos.form;

/**
 * Buttons of a confirm box.
 */
public enum MessageBoxOptions {
    OK, OKCancel
}
