// Stand-in for the platform's MessageBoxResult: the button that closed a confirm box.
package kd.bos.form;

/**
 * Answer of a confirm box.
 */
public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
