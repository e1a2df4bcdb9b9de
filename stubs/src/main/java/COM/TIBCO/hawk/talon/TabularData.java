/*
 * Stand-in for the monitoring agent's API: this machine has no monitoring agent. Written from its
 * callers (com.tibco.tibjms.admin.hawk and the stand-in host stubhost.MicroAgentHost), with only the
 * members they call.
 */
package COM.TIBCO.hawk.talon;

/** A tabular return: column names and rows of cells in column order; the index names are not used here. */
public class TabularData {
    private final String[] columnNames;
    private final Object[][] rows;

    public TabularData(String[] columnNames, String[] indexNames, Object[][] rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public Object[][] getRows() {
        return rows;
    }
}
