/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/**
 * A method a microagent offers: its name, its return (null for none) and its arguments (null for
 * none). The flag, kind and timeout are taken as given; this host runs every call synchronously.
 */
public class MethodDescriptor {
    private final String name;
    private final String help;
    private final CompositeDataDescriptor returnDescriptor;
    private final DataDescriptor[] argumentDescriptors;

    public MethodDescriptor(String name, String help, CompositeDataDescriptor returnDescriptor,
                            DataDescriptor[] argumentDescriptors, boolean flag, int kind, int timeout) {
        this.name = name;
        this.help = help;
        this.returnDescriptor = returnDescriptor;
        this.argumentDescriptors = argumentDescriptors;
    }

    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }

    public CompositeDataDescriptor getReturnDescriptor() {
        return returnDescriptor;
    }

    public DataDescriptor[] getArgumentDescriptors() {
        return argumentDescriptors;
    }
}
