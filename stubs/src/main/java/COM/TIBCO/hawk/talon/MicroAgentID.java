/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** Names a microagent once the host has added it. */
public class MicroAgentID {
    private final String name;

    public MicroAgentID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
