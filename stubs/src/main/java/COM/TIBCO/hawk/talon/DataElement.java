/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** One named value of a composite return. */
public class DataElement {
    private final String name;
    private final Object value;

    public DataElement(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
