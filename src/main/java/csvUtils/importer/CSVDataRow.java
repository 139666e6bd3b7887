/*
 * Parses one comma-separated data line into a list of nullable Doubles, one per cell, and renders
 * that list back as text. The line is parsed by the one-argument constructor, or by process()
 * after setLine, and each parse refills the same values list in place.
 */
package csvUtils.importer;

import java.util.ArrayList;
import java.util.List;

public final class CSVDataRow {
    // Attributes
    // ----------
    private String line;
    private final List<Double> values;

    // Constructor
    // -----------
    public CSVDataRow() {
        this.line = null;
        values = new ArrayList<>();
    }

    public CSVDataRow(String line) {
        this.line = line;
        values = new ArrayList<>();

        process();
    }

    // Methods
    // -------
    public boolean process() {
        // A limit of -1 keeps trailing empty cells, so "5,,x," gives [5.0, null, null, null];
        // empty and non-numeric cells both become null, so every cell keeps its position.
        String[] lineTokens = line.split(",", -1);
        if (lineTokens.length==0) return false;

        // Clearing first means a second call replaces the values rather than appending to them.
        values.clear();
        for (String lineToken: lineTokens) {
            if (lineToken.isEmpty()) {
                values.add(null);
            } else try {
                double value = Double.parseDouble(lineToken);
                values.add(value);
            }
            catch (NumberFormatException exception) { values.add(null); }
        }
        return true;
    }

    // Getter & Setter Methods
    // -----------------------
    public void setLine(String line) { this.line = line; }
    public String getLine() { return line; }
    public List<Double> getValues() { return values; }
    public List<String> getValuesAsStrings() {
        List<String> list = new ArrayList<>();
        for (int i=0; i<values.size(); i++) {
            Double value = values.get(i);
            String valueStr;
            // Missing cells print as "---"; the first cell is truncated to a long, so 12.9 prints
            // "12", while the other cells use Double's text, so 3 prints "3.0".
            if (value==null) valueStr = "---";
            else if (i==0) {
                // Time Col at position 0
                valueStr = String.valueOf(value.longValue()); // Time is Long
            } else valueStr = String.valueOf(value); // All valid data is a Double
            list.add(valueStr);
        }
        return list;
    }
}
