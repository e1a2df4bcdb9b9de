/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.agent.nest;

import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;

/**
 * A microagent as the host loads it by class name: it is made with its no-argument constructor,
 * initialized with its arguments, described, added; its methods are then called by name; it is
 * removed when the host is done.
 */
public interface MicroAgent {
    void initializeMicroAgent(String[] args) throws MicroAgentException;

    MicroAgentDescriptor describeMicroAgent() throws MicroAgentException;

    void thisMicroAgentAdded(MicroAgentID id);

    void thisMicroAgentRemoved();
}
