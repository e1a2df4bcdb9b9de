/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** What a microagent tells its host about itself. */
public class MicroAgentDescriptor {
    private final String name;
    private final String displayName;
    private final MethodDescriptor[] methods;

    public MicroAgentDescriptor(String name, String displayName, String help, MethodDescriptor[] methods) {
        this.name = name;
        this.displayName = displayName;
        this.methods = methods;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public MethodDescriptor[] getMethodDescriptors() {
        return methods;
    }
}
