// Stand-in for the platform's ClientCallBackEvent: the client calls back the page by name.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A named callback from the client.
 */
public class ClientCallBackEvent extends EventObject {

    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
