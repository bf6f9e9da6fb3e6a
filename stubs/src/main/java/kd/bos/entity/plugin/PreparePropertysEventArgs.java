// Stand-in for the platform's PreparePropertysEventArgs.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's PreparePropertysEventArgs: the field keys an operation asks to be loaded
 * (objects here are always loaded whole).
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
