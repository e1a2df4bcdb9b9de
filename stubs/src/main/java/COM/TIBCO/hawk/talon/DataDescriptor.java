/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** A named value of one type: a method argument or a field of a composite or table. */
public class DataDescriptor {
    private final String name;
    private final String type;

    public DataDescriptor(String name, Class type, String help) {
        this.name = name;
        this.type = type.getName();
    }

    public String getName() {
        return name;
    }

    /** The class name of the value's type. */
    public String getType() {
        return type;
    }
}
