package application;

import csvUtils.CSVOptions;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * An interface which allows the main class to call CSV export functionality from the ChartWindowController
 */
public interface ExportToCSVInterface
{
    /**
     * Triggers the export all to CSV function in the ChartWindowController
     */
    void exportAllToCSV();

    /**
     * Whether the export CSV function can be used (and is therefore enabled)
     * @return - a read only flag stating whether export to CSV can be performed
     */
    ReadOnlyBooleanProperty canExportToCSV();

    /**
     * Allows the main class to trigger the export to CSV functionality
     * @param csvOptions - the options to use in the exported CSV file
     * @param allData - whether to export all data or just the data in view/timeline scope
     * @return - the path the file was saved to
     */
    String exportToCSV(CSVOptions csvOptions, boolean allData);

    /**
     * Triggers the export to CSV functionality inside the StatsGridWindowController
     */
    void exportStatsGridToCSV();

    /**
     * Triggers the export to CSV functionality inside the StatsGridWindowController
     * @param file - the file name to save the CSV to
     */
    void exportStatsGridToCSV(final String file);
}
