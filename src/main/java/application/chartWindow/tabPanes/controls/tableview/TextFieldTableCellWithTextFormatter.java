package application.chartWindow.tabPanes.controls.tableview;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * A TextFieldTableCell whose editor only takes a whole number, or a decimal number when decimals
 * are allowed, with an optional leading minus sign.
 */
class TextFieldTableCellWithTextFormatter<S> extends TextFieldTableCell<S, String> {

	private final boolean includeDecimal;

	public TextFieldTableCellWithTextFormatter(StringConverter<String> converter, boolean includeDecimal) {
		super(converter);
		this.includeDecimal = includeDecimal;
	}

	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn(
			StringConverter<String> converter, boolean includeDecimal) {
		// Every cell the column creates shares this converter and decimal setting.
		return column -> new TextFieldTableCellWithTextFormatter<S>(converter, includeDecimal);
	}

	@Override
	public void startEdit() {
		super.startEdit();
		// The editor is made by the first startEdit, after which it holds the current text (which
		// may be "OFF"); the formatter then checks what the user types.
		if (isEditing() && getGraphic() instanceof TextField textField && textField.getTextFormatter() == null) {
			// Partial input such as "", "-" or "3." must pass so a number can be typed step by
			// step. "-1.25" passes, "1.2.3" does not.
			String pattern = includeDecimal ? "-?\\d*(\\.\\d*)?" : "-?\\d*";
			textField.setTextFormatter(new TextFormatter<String>(change ->
					change.getControlNewText().matches(pattern) ? change : null));
		}
	}
}
