/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** A composite return: its fields in the order of the method's return descriptor. */
public class CompositeData {
    private final DataElement[] elements;

    public CompositeData(DataElement[] elements) {
        this.elements = elements;
    }

    public DataElement[] getDataElements() {
        return elements;
    }
}
