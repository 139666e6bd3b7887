package utils.stats;

/*
 * This enum distinguishes between mainstream, sparse data and timeline channel records.
 */
public enum StatsType {

    MAINSTREAM,
    SPARSEDATA,
    TIMELINE;
}
