/*
 * A table cell that edits its value in one reusable TextField, turning the item into text and back
 * with a StringConverter. The cell shows plain text normally and switches to the field while
 * editing. Enter or losing focus commits the converted text, and Escape restores the item's text
 * and cancels. A subclass can override isFullyValid and set validateOnCommit; invalid text then
 * blocks the commit and the Tab key, and the field flashes red through an AnimationTimer.
 */
package application.chartWindow.tabPanes.controls;

import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import java.util.Objects;

public class EditCell<S, T> extends TableCell<S, T> {

	private final TextField textField = new TextField();
	private final StringConverter<T> converter;
	/**
	 * Runs the red flash; it is shared by every failed validation in this cell.
	 */
	private EditCell<S, T>.TimerMethod alertTimer = new TimerMethod();
	/**
	 * When true, commitEdit, Tab and regaining focus all consult isFullyValid; with the default
	 * isFullyValid it changes nothing.
	 */
	protected boolean validateOnCommit = false;
	/**
	 * True only while a focus-loss commit runs, so a failed validation there leaves the field red
	 * after the flash.
	 */
	private boolean persistHighlight;

	public EditCell(StringConverter<T> converter) {
		this.converter = converter;
		// Keeps the displayed text in step with the item; a null item shows no text.
		itemProperty().addListener((obx, oldItem, newItem) -> {
			if (newItem == null) {
				setText(null);
			} else {
				setText(converter.toString(newItem));
			}
		});
		// The field is installed as the graphic once, and only the content display is toggled
		// between TEXT_ONLY and GRAPHIC_ONLY.
		setGraphic(getTextField());
		setContentDisplay(ContentDisplay.TEXT_ONLY);
		getTextField().setOnAction(evt -> {
			commitEdit(converter.fromString(getTextField().getText()));
		});
		getTextField().focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
			if (isNowFocused) {
				if (validateOnCommit) {
					if (!isFullyValid()) {
						notifyBadCharacter(false);
					} else {
						alertTimer.setPersistHighlight(false);
					}
				}
			} else {
				// Brackets the commit so that notifyBadCharacter receives true only on this path.
				persistHighlight = true;
				commitEdit(converter.fromString(getTextField().getText()));
				persistHighlight = false;
			}
		});

		getTextField().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
				testVetoTextChange(arg1, arg2);
			}
		});
		// An event filter runs before the field's own key handling, so a consumed Escape or Tab
		// goes no further.
		getTextField().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			KeyCode code = event.getCode();
			if (code == KeyCode.ESCAPE) {
				getTextField().setText(converter.toString(getItem()));
				cancelEdit();
				event.consume();
			} else if (code == KeyCode.TAB) {
				if (validateOnCommit) {
					if (!isFullyValid()) {
						notifyBadCharacter(false);
						event.consume();
						return;
					}
				}
			}
		});

	}

	/**
	 * Receives the old and new text on every change to the field.
	 */
	public void testVetoTextChange(String arg1, String arg2) {
		// this function does nothing, should be overridden to veto text changes before they go to update the value
	}

	public boolean isFullyValid() {
		return true;
	}

	public static final StringConverter<String> IDENTITY_CONVERTER = new StringConverter<String>() {

		@Override
		public String toString(String object) {
			return object;
		}

		@Override
		public String fromString(String string) {
			return string;
		}
	};

	public static <S> EditCell<S, String> createStringEditCell() {
		return new EditCell<S, String>(IDENTITY_CONVERTER);
	}

	@Override
	public void startEdit() {
		super.startEdit();
		// Refills the field from the current item on each edit, discarding earlier typing, then
		// clears any red left from a previous failed commit.
		getTextField().setText(converter.toString(getItem()));
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		getTextField().requestFocus();
		alertTimer.setPersistHighlight(false);
		highlightOff();
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setContentDisplay(ContentDisplay.TEXT_ONLY);
	}

	@Override
	public void commitEdit(T item) {
		// On invalid text it returns with the edit still open and the item unchanged.
		if (validateOnCommit) {
			if (!isFullyValid()) {
				notifyBadCharacter(persistHighlight);
				return;
			}
		}
		// This block is necessary to support commit on losing focus, because the baked-in mechanism sets our editing state to false before we can intercept the loss of focus.
		if (!isEditing() && !Objects.equals(item, getItem())) {
			TableView<S> table = getTableView();
			if (table != null) {
				TableColumn<S, T> column = getTableColumn();
				// Builds a position from this row index and column and fires an editCommitEvent on
				// the column, so the column's commit handler receives the new value.
				CellEditEvent<S, T> event = new CellEditEvent<>(table, new TablePosition<S, T>(table, getIndex(), column), TableColumn.editCommitEvent(), item);
				Event.fireEvent(column, event);
			}
		}
		super.commitEdit(item);
		setContentDisplay(ContentDisplay.TEXT_ONLY);
	}

	public void setinvalidateChangeListener(ChangeListener<String> changeListener) {
		getTextField().textProperty().addListener(changeListener);
	}

	public void setTextFieldText(String value) {
		getTextField().setText(value);
	}

	private void highlightOff() {
		getTextField().setStyle("-fx-control-inner-background: white; -fx-text-fill: black;");
	}

	private void highlightOn() {
		getTextField().setStyle("-fx-control-inner-background: red; -fx-text-fill: white;");
	}

	protected void notifyBadCharacter(boolean persistHighlight) {
		// Restarts the flash sequence from now.
		alertTimer.startTimer(persistHighlight);
	}

	TextField getTextField() {
		return textField;
	}

	/**
	 * handle is called once per frame and picks the style from wall-clock time since startTime:
	 * 0–99 ms white, 100–199 red, 200–299 white, 300–399 red. For example, 250 ms gives white.
	 */
	private class TimerMethod extends AnimationTimer {
		private long startTime;
		private boolean running;
		private boolean persistHighlight = false;

		public TimerMethod() {
			super();
		}

		@Override
		public void handle(long now) {
			// Flash off/on twice in 100 ms steps, then settle on the persisted state
			long deltaTime = (System.currentTimeMillis() - startTime);
			if (deltaTime < 100)
				effectOn(false);
			else if (deltaTime < 200)
				effectOn(true);
			else if (deltaTime < 300)
				effectOn(false);
			else if (deltaTime < 400)
				effectOn(true);
			else {
				// From 400 ms the field ends red only if a persisted highlight was requested;
				// running is cleared so the next startTimer calls start again.
				effectOn(isPersistHighlight());
				stop();
				running = false;
			}
		}

		private void effectOn(boolean on) {
			if (on)
				highlightOn();
			else
				highlightOff();
		}

		/**
		 * While already running, only the start time and persist flag are reset, so the sequence
		 * restarts without a second start().
		 */
		public void startTimer(boolean persistHighlight) {
			setPersistHighlight(persistHighlight);
			startTime = System.currentTimeMillis();
			if (!running) {
				running = true;
				super.start();
			}
		}

		protected boolean isPersistHighlight() {
			return persistHighlight;
		}

		protected void setPersistHighlight(boolean persistHighlight) {
			this.persistHighlight = persistHighlight;
		}
	}
}
