/*
 * Lists the statistics the stats tab offers. Declaration order sets the sort order in
 * StatsTabPane's TreeSet and TreeMap, and each value carries its pop-over label.
 */
package application.chartWindow.tabPanes;

public enum StatsTabStat {

    MIN("Min"),
    MAX("Max"),
    MEAN("Mean"),
    RMS("RMS")
    ;

    private final String displayName;

    StatsTabStat(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
