/*
 * Builds the Precision page of the preferences window, with integer spinners for the decimal
 * places of X axis times, Y axis values and other displayed values. Each spinner's listener writes
 * its value to the user configuration as soon as it changes, so there is nothing left to save on
 * close. onShow stores the configured values in snapshot fields and loads them into the spinners,
 * and onCancel writes those snapshots back to the configuration.
 */
package appPreferences;

import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import properties.ConfigManager;

import utils.javafx.QTooltip;

public class PrecisionPrefs extends PreferencePane {

	private final Spinner<Integer> spinPrecision;
	private final Spinner<Integer> spinnerYAxesPrecision;
	private final Spinner<Integer> spinnerValuePrecision;
	/**
	 * Snapshots taken in onShow for onCancel to restore.
	 */
	private int valuePrecision;
	private int save_xAxisTimePrecision;
	private int save_yAxisPrecision;

	public PrecisionPrefs () {
		super("Precision");

		// define spin control for decimal places on X axis (time)
		spinPrecision = new Spinner<>();
		// Range 0 to 9 with no initial value given, so the factory starts at 0 until onShow loads
		// the stored precision.
		spinPrecision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory (
				0, 9));
		// Writes each change straight to the configuration, so it takes effect without waiting for
		// the window to close.
		spinPrecision.getValueFactory().valueProperty().addListener((_, _, newValue) -> {
			ConfigManager.getInstance().getUserConfigManager().setXAxisTimePrecision (newValue);
		});

		spinPrecision.setPrefWidth(100);
		spinPrecision.setTooltip(new QTooltip("Precision of time values on the X axis"));

		addComponentRow("X Axis Precision", spinPrecision);

		spinnerYAxesPrecision = new Spinner<>();
		// Range 0 to 6, starting at 3 until onShow loads the stored value.
		spinnerYAxesPrecision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory (
				0, 6, 3));
		spinnerYAxesPrecision.getValueFactory().valueProperty().addListener((_, _, newValue) -> {
			ConfigManager.getInstance().getUserConfigManager().setYAxisPrecision (newValue);
		});
		spinnerYAxesPrecision.setPrefWidth(100);
		spinnerYAxesPrecision.setTooltip(new QTooltip("Precision of channel values on the Y axis"));

		addComponentRow("Y Axis Precision", spinnerYAxesPrecision);

		// define spin control for decimal places for all other decimal values
		{
			int minValue = 0;
			int maxValue = 4;
			// Seeded from the configuration here, unlike the two axis spinners, which wait for
			// onShow.
			int initValue = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();

			SpinnerValueFactory<Integer> precision_spinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
					minValue, maxValue, initValue);
			spinnerValuePrecision = new Spinner<>();
			spinnerValuePrecision.setValueFactory(precision_spinnerValueFactory);
			// Editable, so a value can be typed as well as stepped.
			spinnerValuePrecision.setEditable(true);
			spinnerValuePrecision.valueProperty().addListener((_, _, newValue) -> {
				ConfigManager.getInstance().getUserConfigManager().setDisplayValuePrecision(newValue);
			});
			addComponentRow("Other Values Precision", spinnerValuePrecision);

			spinnerValuePrecision.setPrefWidth(100);
			spinnerValuePrecision.setTooltip(new QTooltip("Precision of other displayed values (off the main chart)"));
		}

		addSpanningComponentRow(new Label("Precision settings affect display only; stored data may have higher precision."));
	}

	@Override
	public void onShow() {
		save_xAxisTimePrecision = ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision();
		// Setting the value fires the spinner's listener, which writes the same value back to the
		// configuration.
		spinPrecision.getValueFactory().setValue(save_xAxisTimePrecision);

		save_yAxisPrecision = ConfigManager.getInstance().getUserConfigManager().getYAxisPrecision();
		spinnerYAxesPrecision.getValueFactory().setValue(save_yAxisPrecision);

		valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();
		spinnerValuePrecision.getValueFactory().setValue(valuePrecision);
	}

	@Override
	public void onCancel() {
		// Writes back the snapshots taken in onShow, undoing any change made while the pane was
		// open.
		ConfigManager.getInstance().getUserConfigManager().setXAxisTimePrecision(save_xAxisTimePrecision);

		ConfigManager.getInstance().getUserConfigManager().setYAxisPrecision(save_yAxisPrecision);

		ConfigManager.getInstance().getUserConfigManager().setDisplayValuePrecision(valuePrecision);
		spinnerValuePrecision.getValueFactory().setValue(valuePrecision);
	}

	@Override
	public boolean onClose () {
		// Always returns true, so this pane never blocks closing.
		return true;
	}

	@Override
	public void onDefault() {
	}
}
