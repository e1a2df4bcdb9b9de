/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** The return of a method: named fields, one value each. */
public class CompositeDataDescriptor {
    private final DataDescriptor[] elements;

    public CompositeDataDescriptor(String name, String help, DataDescriptor[] elements) {
        this.elements = elements;
    }

    public DataDescriptor[] getElementDescriptors() {
        return elements;
    }
}
