/*
 * Shows CSV data as a JavaFX GridPane of text cells, with header titles in grid row 0 and data row
 * i in grid row i+1. Every constructor and setHeaderAndDataRows passes through buildUI, which
 * removes all children and constraints and rebuilds the grid from the current header and row list.
 * The column count therefore comes from the header, not from the rows. Lookups such as
 * columnCellNodes and headerCellNodes read nodes back by grid position and so depend on that
 * layout.
 */
package csvUtils.importer.spreadsheet;

import com.elsano.qc.jfxutils.GridPaneUtilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class CSVSpreadSheet {

	protected CSVSpreadSheetHeader header;
	protected List<CSVSpreadSheetDataRow> dataRows;
	protected GridPane gridPane;
	protected double gridW;
	protected double gridH;
	protected boolean boldHeader;
	protected boolean showGridLines;
	/**
	 * Data columns other than the first are shown with three decimals, so 12.3456 appears as
	 * 12.346.
	 */
	protected DecimalFormat decimalFormat = new DecimalFormat("0.000");

	public CSVSpreadSheet(int numberDefaultRows, int numberDefaultCols, double gridW, double gridH, boolean boldHeader) {

		gridPane = new GridPane();
		this.gridW = gridW;
		this.gridH = gridH;
		this.boldHeader = boldHeader;
		showGridLines = false;
		buildDefaultUI(numberDefaultRows, numberDefaultCols);
	}

	public CSVSpreadSheet(CSVSpreadSheetHeader header, List<CSVSpreadSheetDataRow> dataRows, double gridW, double gridH,
			boolean boldHeader) {

		this.header = header;
		this.dataRows = dataRows;
		gridPane = new GridPane();
		this.gridW = gridW;
		this.gridH = gridH;
		this.boldHeader = boldHeader;
		showGridLines = false;
		if(showGridLines) {
			gridPane.setGridLinesVisible(true);
		}
		buildUI();
	}

	/**
	 * Builds numberDefaultCols empty titles and numberDefaultRows rows of null values. buildUI
	 * shows each null as a blank cell, giving an empty grid of the requested size.
	 */
	private void buildDefaultUI(int numberDefaultRows, int numberDefaultCols) {

		List<String> headerColumns = new ArrayList<String>();
		for(int i = 0; i < numberDefaultCols; i++) {
			headerColumns.add("");
		}
		this.header = new CSVSpreadSheetHeader(headerColumns);
		
		dataRows = new ArrayList<CSVSpreadSheetDataRow>();
		for(int i = 0; i < numberDefaultRows; i++) {
			List<Double> rowValues = new ArrayList<Double>();
			for(int col = 0; col < numberDefaultCols; col++) {
				rowValues.add(null);
			}
			CSVSpreadSheetDataRow dataRow = new CSVSpreadSheetDataRow(rowValues);
			dataRows.add(dataRow);
		}
		
		if(showGridLines) {
			gridPane.setGridLinesVisible(true);
		}

		buildUI();

	}

	private void buildUI() {

		int numberCols = header.numberColumns();
		int numberDataRows = dataRows.size();
		int gridRow;

		// Clearing the children and both constraint lists first lets the grid be rebuilt
		// repeatedly without stacking old cells or rows.
		gridPane.getChildren().clear();
		ObservableList<RowConstraints> rowConstraints = gridPane.getRowConstraints();
		ObservableList<ColumnConstraints> columnConstraints = gridPane.getColumnConstraints();

		rowConstraints.clear();
		columnConstraints.clear();

		// Columns get equal percentages, so 4 columns get 25% each, whatever the pane's width.
		double colWPercentage = 100.0 / (double) numberCols;

		ColumnConstraints colConstraints;
		for (int col = 0; col < numberCols; col++) {
			colConstraints = new ColumnConstraints();
			colConstraints.setPercentWidth(colWPercentage);
			columnConstraints.add(colConstraints);
		}

		// Every row, header included, gets a fixed 30-pixel height; width is left to the column
		// percentages.
		double rowH = 30.0;
		for (int col = 0; col < numberCols; col++) {
			Text text = new Text(" " + header.getColumnHeader(col));
			if (boldHeader == true) {
				Font font = Font.font("Verdana", FontWeight.BOLD, 12.0);
				text.setFont(font);
			}
			gridPane.add(text, col, 0);
		}
		rowConstraints.add(new RowConstraints(rowH));

		CSVSpreadSheetDataRow dataRow;

		for (int row = 0; row < numberDataRows; row++) {
			dataRow = dataRows.get(row);
			gridRow = row + 1;
			for (int col = 0; col < numberCols; col++) {
				String valueStr;
				// Missing, null, NaN or infinite values show as a blank. Column 0 is printed as a
				// truncated whole number, so 1500.9 shows as 1500, and other columns use
				// decimalFormat.
				if (dataRow.isValue(col)) {
					if (col == 0) {
						valueStr = String.valueOf(dataRow.getValue(col).longValue());
					} else {
						valueStr = String.valueOf(dataRow.getFormattedValue(col, decimalFormat));
					}
				} else {
					valueStr = " ";
				}
				Text text = new Text(" " + valueStr);
				gridPane.add(text, col, gridRow);
			}
			rowConstraints.add(new RowConstraints(rowH));
		}
	}

	public GridPane getGridPane() {
		return gridPane;
	}

	public void setPrefWidth(double width) {
		gridPane.setPrefWidth(width);
	}

	public boolean isShowGridLines() {
		return showGridLines;
	}

	/**
	 * Only stores the flag. Grid lines become visible at the next setHeaderAndDataRows, and
	 * setting false does not hide lines already shown.
	 */
	public void setShowGridLines(boolean showGridLines) {
		this.showGridLines = showGridLines;
	}

	public void setPrefHeight(double height) {
		gridPane.setPrefHeight(height);
	}

	public int numberColumns() {
		return header.numberColumns();
	}

	public int numberDataRows() {
		return dataRows.size();
	}

	public void clearSpreadSheetCells() {
		// Text cells and Label cells added by addAdditionalDataRow are cleared; other children
		// such as grid lines are skipped.
		for (Node node : gridPane.getChildren()) {
			if (node instanceof Text) {
				((Text) node).setText("");
			} else if (node instanceof Label) {
				((Label) node).setText("");
			}
		}
	}

	public void setHeaderAndDataRows(CSVSpreadSheetHeader header, List<CSVSpreadSheetDataRow> dataRows) {
		this.header = header;
		this.dataRows = dataRows;
		if(this.showGridLines) {
			gridPane.setGridLinesVisible(true);
		}
		this.buildUI();
	}

	/**
	 * Returns the header node followed by one node per data row. An unknown header name gives
	 * index -1, which is passed unchanged to the position lookup.
	 */
	public List<Node> columnCellNodes(String colHeaderName) {

		List<Node> columnNodes = new ArrayList<Node>();
		
		int columnIndex = header.columnIndex(colHeaderName);
		
		Node headerNode = GridPaneUtilities.nodeAtRowColumn(gridPane, 0, columnIndex);
		columnNodes.add(headerNode);
		for(int row = 0; row < this.numberDataRows(); row++) {
			int gridRow = row + 1;
			Node dataNode = GridPaneUtilities.nodeAtRowColumn(gridPane, gridRow, columnIndex);
			columnNodes.add(dataNode);
		}	

		return columnNodes;
	}

	public List<Node> headerCellNodes() {

		List<Node> headerNodes = new ArrayList<Node>();

		for(int col = 0; col < this.numberColumns(); col++) {
			Node headerNode = GridPaneUtilities.nodeAtRowColumn(gridPane, 0, col);
			headerNodes.add(headerNode);
		}
		return headerNodes;

	}
	
	/**
	 * Adds a row of "..." labels just below the last data row without adding it to dataRows or the
	 * row constraints. The next buildUI therefore removes it, and repeated calls stack labels in
	 * the same grid row.
	 */
	public void addAdditionalDataRow() {
		
		int gridRow = 1 + dataRows.size();
		for (int col = 0; col < numberColumns(); col++) {
			gridPane.add(new Label("..."), col, gridRow);
		}
		
	}

	public int columnIndex(String columnHeader) {
		return header.columnIndex(columnHeader);
	}

}
