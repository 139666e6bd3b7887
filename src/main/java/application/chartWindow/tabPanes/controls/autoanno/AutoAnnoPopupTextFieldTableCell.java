/*
 * Builds table cells that show a popup summary of their whole trigger row when the mouse hovers
 * over them. The factory from forTableColumnWithPopup creates a plain text-field cell with its own
 * auto-hiding popup. One listener handles both mouse enter and exit: it looks up the row entry by
 * the cell's row index and formats the summary.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import annotations.AnnotationTypes;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

public class AutoAnnoPopupTextFieldTableCell<S,T> extends TextFieldTableCell<S, T> {

	private TriggerAutoAnnoTable triggerAutoAnnoTable;

	public AutoAnnoPopupTextFieldTableCell(TriggerAutoAnnoTable triggerAutoAnnoTable) {
		super();
		this.triggerAutoAnnoTable = triggerAutoAnnoTable; 
	}

	/**
	 * Shows a popup tooltip, containing the fully formatted string that this trigger represents
	 */
	public Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumnWithPopup() {

		// The default converter keeps the cell strings unchanged.
		return forTableColumnWithPopup(new DefaultStringConverter());
	}

	public Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumnWithPopup(
			final StringConverter<String> converter) {

		return (TableColumn<S,String> column) -> {

			TextFieldTableCell<S, String> result =  new TextFieldTableCell<>(converter);

			// Each cell gets its own popup, so hovering one cell never reuses another cell's
			// label.
			Popup popup = new Popup();
			popup.setAutoHide(true);				

			EventHandler<MouseEvent> hoverListener = (event) -> {
				String cellText = result.getText();
				// A null or empty cell has no row to describe, so nothing is built or shown.
				if(cellText == null || cellText.isEmpty() == true) {
					return;
				}
				TableRow<S> tableRow = result.getTableRow();
				int rowIndex = tableRow.getIndex();
				// The entry is looked up by the cell's row index in the owning table's items list.
				AutoAnnotationTableRowEntry row = triggerAutoAnnoTable.table.getItems().get(rowIndex);
				String group = row.getGroup();
				String channel = row.getChannel();
				String condition = row.getCondition();
				String title = row.getAnnotation();
				AnnotationTypes annotationType = row.getAnnotationType();
				Types.CountType countType = row.getCountType();
				int count = row.getCount();
				String countString;
				// Check limits "Once" or "Count"
				if(countType == Types.CountType.ONCE) {
					countString="Once";
				}else if(countType == Types.CountType.COUNT) {
					// A COUNT limit of 3 shows as "Count(3)". Any type other than ONCE or COUNT
					// reads "No Limit".
					countString="Count(" + count + ")";
				}else {
					countString="No Limit";
				}
				// A marker is appended after the annotation type as " / name". Without a marker,
				// nothing is added.
				String marker = row.getMarker() != null ? " / " + row.getMarker() : "";

				String hoverText = group + " ~ " + channel + " ~ " + countString + " ~ " +
						condition + " ~ " + annotationType.getText() + marker + " ~ " + title;

				Label popupContent = new Label(hoverText);
				popupContent.getStyleClass().add("tooltip");
				popup.getContent().clear();
				popup.getContent().addAll(popupContent);

				// The content is rebuilt on both events, but only entering shows the popup, placed
				// 10 pixels right of the cursor.
				if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
					popup.hide();
				} else if (event.getEventType() == MouseEvent.MOUSE_ENTERED) {
					popup.show(result, event.getScreenX() + 10, event.getScreenY());
				}	
			};

			result.setOnMouseEntered(hoverListener);
			result.setOnMouseExited(hoverListener);

			return result;
		};
	}
}
