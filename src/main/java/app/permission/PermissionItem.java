/*
 * Immutable row data for a permission list: a type code plus resource ids for the title and the
 * summary.
 */
package app.permission;

/**
 * One row of a permission list. type 0 is a section header; 1 usage access, 2 floating window,
 * 3 system settings, 4 notifications, 5 battery optimisation, 6 auto start; 100 files,
 * 101 camera, 102 location, 103 background location, 104 calendar.
 */
public class PermissionItem {
    public final int type;
    /**
     * Both are resource ids that the code drawing the row resolves, not literal text.
     */
    public final int titleRes;
    public final int summaryRes;

    public PermissionItem(int type, int titleRes, int summaryRes) {
        this.type = type;
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
    }
}
