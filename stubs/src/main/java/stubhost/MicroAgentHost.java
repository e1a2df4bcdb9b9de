/*
 * Stand-in for the monitoring agent that hosts microagents: this machine has none. The smallest
 * host that runs one: it loads the microagent by class name, initializes it with its arguments,
 * reads its descriptor and invokes one of its methods by name, printing the result.
 */
package stubhost;

import COM.TIBCO.hawk.agent.nest.MicroAgent;
import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.TabularData;
import COM.TIBCO.hawk.talon.TabularDataDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Usage: {@code MicroAgentHost <microagent class> [microagent arguments] [-- <method> [arguments]]}.
 * Without a method it prints the microagent's descriptor.
 */
public class MicroAgentHost {

    /** Loads the microagent by class name, initializes it with its arguments and adds it. */
    public static MicroAgent load(String className, String[] args) throws Exception {
        MicroAgent agent = (MicroAgent) Class.forName(className).getDeclaredConstructor().newInstance();
        agent.initializeMicroAgent(args);
        agent.thisMicroAgentAdded(new MicroAgentID(agent.describeMicroAgent().getName()));
        return agent;
    }

    /**
     * Invokes the method the descriptor names, its arguments given as text and converted to the
     * argument types of the descriptor. Returns a CompositeData, a TabularData or null.
     */
    public static Object invoke(MicroAgent agent, String methodName, String... args) throws Exception {
        MethodDescriptor md = null;
        for (MethodDescriptor m : agent.describeMicroAgent().getMethodDescriptors())
            if (m.getName().equals(methodName))
                md = m;
        if (md == null)
            throw new MicroAgentException("no method " + methodName);
        DataDescriptor[] argDescs = md.getArgumentDescriptors() == null ? new DataDescriptor[0] : md.getArgumentDescriptors();
        if (args.length != argDescs.length)
            throw new MicroAgentException(methodName + " takes " + argDescs.length + " argument(s)");
        Class<?>[] types = new Class<?>[argDescs.length];
        Object[] values = new Object[argDescs.length];
        for (int i = 0; i < argDescs.length; i++) {
            types[i] = Class.forName(argDescs[i].getType());
            values[i] = types[i] == String.class ? args[i] : types[i].getMethod("valueOf", String.class).invoke(null, args[i]);
        }
        Method method = agent.getClass().getMethod(methodName, types);
        try {
            return method.invoke(agent, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public static void main(String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("usage: MicroAgentHost <microagent class> [microagent arguments] [-- <method> [arguments]]");
            System.exit(2);
        }
        int sep = Arrays.asList(argv).indexOf("--");
        String[] agentArgs = Arrays.copyOfRange(argv, 1, sep < 0 ? argv.length : sep);
        MicroAgent agent = null;
        int status = 0;
        try {
            agent = load(argv[0], agentArgs);
            // Unlike a monitoring agent, which keeps its microagents loaded and serves many method
            // calls for as long as it runs, this host makes at most one call and then removes the
            // microagent.
            if (sep < 0 || sep + 1 >= argv.length)
                printDescriptor(agent.describeMicroAgent());
            else
                print(invoke(agent, argv[sep + 1], Arrays.copyOfRange(argv, sep + 2, argv.length)));
        } catch (MicroAgentException e) {
            System.err.println("error: " + e.getMessage());
            status = 1;
        } finally {
            if (agent != null)
                agent.thisMicroAgentRemoved();
        }
        System.exit(status);
    }

    static void printDescriptor(MicroAgentDescriptor d) {
        System.out.println(d.getName() + ": " + d.getDisplayName());
        for (MethodDescriptor m : d.getMethodDescriptors()) {
            StringBuilder sb = new StringBuilder("  " + m.getName() + "(");
            DataDescriptor[] a = m.getArgumentDescriptors();
            for (int i = 0; a != null && i < a.length; i++)
                sb.append(i == 0 ? "" : ", ").append(a[i].getType()).append(' ').append(a[i].getName());
            sb.append(")");
            CompositeDataDescriptor r = m.getReturnDescriptor();
            if (r instanceof TabularDataDescriptor)
                sb.append(" -> table ").append(Arrays.toString(((TabularDataDescriptor) r).getColumnNames()));
            else if (r != null) {
                sb.append(" -> {");
                DataDescriptor[] e = r.getElementDescriptors();
                for (int i = 0; i < e.length; i++)
                    sb.append(i == 0 ? "" : ", ").append(e[i].getName());
                sb.append("}");
            }
            System.out.println(sb + "  -- " + m.getHelp());
        }
    }

    static void print(Object result) {
        if (result instanceof CompositeData) {
            for (DataElement e : ((CompositeData) result).getDataElements())
                System.out.println(e.getName() + " = " + e.getValue());
        } else if (result instanceof TabularData) {
            TabularData t = (TabularData) result;
            System.out.println(String.join("\t", t.getColumnNames()));
            for (Object[] row : t.getRows()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.length; i++)
                    sb.append(i == 0 ? "" : "\t").append(row[i]);
                System.out.println(sb);
            }
        } else {
            System.out.println("done");
        }
    }
}
