/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** The return of a method as a table: the fields are its columns, the index names its key columns. */
public class TabularDataDescriptor extends CompositeDataDescriptor {
    private final String[] indexNames;

    public TabularDataDescriptor(String name, String help, DataDescriptor[] columns, String[] indexNames) {
        super(name, help, columns);
        this.indexNames = indexNames;
    }

    public String[] getColumnNames() {
        DataDescriptor[] columns = getElementDescriptors();
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            names[i] = columns[i].getName();
        return names;
    }

    public String[] getColumnTypes() {
        DataDescriptor[] columns = getElementDescriptors();
        String[] types = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            types[i] = columns[i].getType();
        return types;
    }

    public String[] getIndexNames() {
        return indexNames;
    }
}
