package application.chartWindow.tabPanes.controls;

import com.elsano.qc.utils.UnitConverter;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.util.converter.DefaultStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* The {@link SampleAveragingComboBox} class implementation
*/
public class SampleAveragingComboBox
{
	/**
	 * Instance logger rather than static; one per combo box.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(SampleAveragingComboBox.class);
	protected ComboBox<String> comboBox;
	protected RecordingStreamSampling recordingStreamSampling;
	/**
	 * When set, entries such as "16hw" are converted through the sampling settings before parsing.
	 */
	protected boolean supportsHWSuffix = true;

	/**
	 * Creates the instance of the class. The converter does general formatting and clamping of the value while data entry
	 * is underway or being cancelled.
	 * @param comboBox (Optional) The instance of a combo box to use, if null, a default instance will be created
	 * @param preferredWidth The preferred with for the GUI
	 * @param initialValue The initial value
	 * @param recordingStreamSampling The RecordingStreamSampling instance being used
	 */
	public SampleAveragingComboBox(ComboBox<String> comboBox, int preferredWidth, String initialValue,
								   RecordingStreamSampling recordingStreamSampling)
	{
		this.comboBox = comboBox;
		this.recordingStreamSampling = recordingStreamSampling;
		build(preferredWidth,  initialValue);
	}

	/**
	 * Constructs the GUI
	 * @param preferredWidth The preferred with for the GUI
	 * @param initialValue The initial value
	 */
	protected void build(int preferredWidth, String initialValue)
	{
		// Reuses a supplied combo box, otherwise creates one; either way its items are replaced.
		if ( comboBox == null)
			comboBox = new ComboBox<String>();
		comboBox.setPrefWidth(preferredWidth);
		ArrayList<String> sampleTimes = recordingStreamSampling.sampleAveragingList_Reduced();
		comboBox.getItems().clear();
		comboBox.setItems(FXCollections.observableArrayList(sampleTimes));
		// Initial text goes to the editor only; the value property stays unset until the user
		// commits.
		comboBox.getEditor().setText(initialValue);
		comboBox.setEditable(true);
		// Each edit is validated immediately so the border feedback follows typing; the converted
		// result is discarded here.
		comboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) ->
				{
			CustomConverter converter = new CustomConverter();
			if (newValue != null && !newValue.trim().isEmpty())
			{
				// Empty or blank new text is not validated; the previous text is checked instead
				// so the feedback stays meaningful.
				converter.fromString(newValue);
			}
			else if (oldValue != null && !oldValue.trim().isEmpty())
			{
				converter.fromString(oldValue);
			}
		});

		// Instantiate custom StringConverter
		comboBox.setConverter(new CustomConverter());
	}

	/**
	 * Returns the ComboBox
	 * @return {@link ComboBox}
	 */
	public ComboBox<String> getComboBox()
	{
		return comboBox;
	}

	/**
	 * Returns the combo box value
	 * @return {@link String}
	 */
	public String getValue()
	{
		return comboBox.getValue();
	}

	/**
	 * Sets the combo box value
	 * @param value - The value to set
	 */
	public void setValue(String value)
	{
		comboBox.setValue(value);
	}

	/**
	 * Sets the disabled state
	 * @param disable - the disabled state
	 */
	public void setDisable(boolean disable)
	{
		comboBox.setDisable(disable);
	}

	/**
	 * Extracts the time from the value property or if empty the editor property
	 * @return (String) the time without units, or null if both are empty
	 */
	public String getTime()
	{
		String value = comboBox.getValue();
		// Falls back to the editor text while an edit has not yet been committed to the value.
		if ( value == null || value.isEmpty())
		{
			value = comboBox.getEditor().getText();

			if ( value == null || value.isEmpty())
				return null;
		}
		value = value.trim();
		return UnitConverter.removeUnits(value);
	}

	/**
	 * Extracts the units from the value property or if empty the editor property
	 * @return (String) the units without the number, or null if both are empty
	 */
	public String getUnits()
	{
		String value = comboBox.getValue();
		if ( value == null || value.isEmpty())
		{
			value = comboBox.getEditor().getText();

			if ( value == null || value.isEmpty())
				return null;
		}
		value = value.trim();
		return UnitConverter.removeNumber(value);
	}

	/**
	 * User feedback is to set the border and focus color of the GUI (red if valid is false, default if true)
	 * @param validated - True or false representing whether the time supplied is valid
	 */
	protected void userFeedback(boolean validated)
	{
		// Passing null clears the inline style and restores the default look.
		if(!validated )
			comboBox.setStyle("-fx-text-box-border: red; -fx-focus-color: red;");
		else
			comboBox.setStyle(null);
	}

	/**
	 * CustomConverter extends DefaultStringConverter
	 */
	class CustomConverter extends DefaultStringConverter
	{
		private  final DefaultStringConverter converter = new DefaultStringConverter();

		public CustomConverter()
		{
			super();
		}

		/**
		 * Formats the value using the internal converter
		 * @param value Text to be formatted
		 * @return {@link String}
		 */
		@Override
		public String toString(String value)
		{
			try
			{
				return converter.toString(value);
			}
			catch(NumberFormatException exception)
			{
				return null;
			}
		}

		/**
		 * Overridden base method. The environment is an editable combo box and superfluous background events will trigger
		 * this method. This implementation therefore attempts not to be overly aggressive. When the passed in value is
		 * the same as the combo boxes value field, nothing is changed. Otherwise the number is parsed and clamped if the
		 * time value is outside of the supported range.
		 * @param value Text to be parsed
		 * @return {@link String}
		 */
		@Override
		public String fromString(String value)
		{
			String fString = null;

			try
			{
				// Editor text, read here but not used afterwards.
				String prevValue = comboBox.getEditor().getText();

				// The basic case, it's the same value currently being held so just return it
				if(value != null && value.equals(comboBox.getValue()))
				{
					return value;
				}

				// Support HW Samples such as 16hw or 2khw
				if(supportsHWSuffix && value.toLowerCase().contains("hw"))
				{
					SampleAveraging sampleAveraging = recordingStreamSampling.getSampleAveraging();
					// Unknown hw strings become null and are treated as a parse failure.
					value = sampleAveraging.hwSamplesToTimeUnits(value);
					if (value == null)
						throw new NumberFormatException("Unrecognised hw value");
				}

				String numStr = UnitConverter.removeUnits(value);
				String unitStr = UnitConverter.removeNumber(value);
				double number = Double.parseDouble(numStr);
				UnitConverter.Unit unit = UnitConverter.Unit.makeUnit(unitStr);
				UnitConverter unitConverter = new UnitConverter(unit);
				// Only time units are accepted; anything else is flagged and rejected with null.
				if (!unitConverter.isTime(unit))
				{
					userFeedback(false);
					return null;
				}

				userFeedback(true);

				fString = value;
				if(recordingStreamSampling != null)
				{
					// Clamping works from the split number and unit, so the result may differ in
					// form from the typed text even when in range.
					String clamped = recordingStreamSampling.clampTime(numStr, unitStr, true);
					if ( !clamped.equals(value)  )
					{
						LOGGER.debug("Converter clamped '{}' to '{}'", value, clamped);
					}
					fString = clamped;
				}

				// Format the value according to the internal combo box converter
				fString = converter.fromString(fString);
			}
			catch(NumberFormatException exception)
			{
				userFeedback(false);
				// On a parse failure the last committed value is kept, so bad input never replaces
				// it.
				fString = comboBox.getValue();
			}
			return fString;
		}
	}
}
