package application.chartWindow.tabPanes;

import commands.DeviceResponseObject;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import device.virtualDevice.VirtualDevice;

/**
 * Overlay on the main chart that draws the output patterns of the supply channels, as set in the
 * pattern tables. Each pattern starts at the supply's present voltage; a point either steps to its
 * voltage at its time or, when interpolated, ramps to it from the previous point. Time runs across
 * the chart to the end of the longest pattern, and each channel is scaled to its voltage limit.
 */
public class PatternDisplay extends Canvas {

	/**
	 * Colours cycle in channel order; a fifth channel drawn reuses the first colour.
	 */
	private static final Color[] CHANNEL_COLORS = {Color.ORANGERED, Color.DODGERBLUE, Color.LIMEGREEN, Color.MAGENTA};

	private final PatternsTabPane patternsTabPane;
	/**
	 * Case-insensitive keys, so "ch1" and "CH1" find the same channel data.
	 */
	private final Map<String, PatternDisplayData> patternDisplayData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private Slider opacitySlider;
	/**
	 * Nothing is drawn until setHidePattern(false).
	 */
	private boolean hidePattern = true;

	public PatternDisplay(ChartWindowController chartWindowController, PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;

		// The overlay covers the chart pane but leaves every mouse event to the chart below.
		setMouseTransparent(true);
		// Starts invisible; the slider or setOpacitySliderValue gives it opacity.
		setOpacity(0.0);
		Pane chartPane = chartWindowController.getInnerChartWinChartPane();
		widthProperty().bind(chartPane.widthProperty());
		heightProperty().bind(chartPane.heightProperty());
		// A canvas does not redraw itself, so every resize redraws.
		widthProperty().addListener((observable, oldValue, newValue) -> updateDisplay());
		heightProperty().addListener((observable, oldValue, newValue) -> updateDisplay());

		// The tables exist by now; read the present voltage and limit of each of their channels.
		VirtualDevice virtualDevice = patternsTabPane.getVirtualDevice();
		for (String channel : patternsTabPane.getPatternTables().getPatternTables().keySet()) {
			// Stays 0 when the device does not answer or a query fails; the scale then comes from
			// the points.
			int baseVoltage = 0;
			int maxVoltage = 0;
			if (virtualDevice.isDeviceResponding()) {
				// Read once here; later changes to the supply voltage or limit are not seen by the
				// drawing.
				DeviceResponseObject voltage = ExecuteCommand.executeCommand(virtualDevice, "sig " + channel + " volt?");
				if (voltage.isSUCCESS) {
					baseVoltage = voltage.responseValueInt;
				}
				DeviceResponseObject limit = ExecuteCommand.executeCommand(virtualDevice, "CONFig:OUTput:LIMit:" + channel + ":VOLTage?");
				if (limit.isSUCCESS) {
					maxVoltage = limit.responseValueInt;
				}
			}
			patternDisplayData.put(channel, new PatternDisplayData(channel, baseVoltage, maxVoltage));
		}

		// The patterns tab's "show pattern" check box switches the overlay on and off.
		patternsTabPane.getController().cbShowPattern.selectedProperty().addListener((observable, oldValue, newValue) -> updateDisplay());
	}

	/**
	 * @return the display data of the channel, ignoring case, or null when the channel has no table
	 */
	public PatternDisplayData getPatternDisplayData(String channel) {
		return patternDisplayData.get(channel);
	}

	/**
	 * The overlay's opacity follows the slider from now on.
	 */
	public void setOpacitySlider(Slider opacitySlider) {
		this.opacitySlider = opacitySlider;
		// Once bound, setOpacity would throw, which is why setOpacitySliderValue goes through the
		// slider.
		opacityProperty().bind(opacitySlider.valueProperty());
	}

	public void setOpacitySliderValue(double value) {
		if (opacitySlider != null) {
			opacitySlider.setValue(value);
		} else {
			setOpacity(value);
		}
	}

	public void setHidePattern(boolean hidePattern) {
		this.hidePattern = hidePattern;
		updateDisplay();
	}

	/**
	 * Redraws the patterns from the current table contents; may be called from any thread.
	 */
	public void updateDisplay() {
		// Drawing on the canvas must happen on the FX thread.
		if (Platform.isFxApplicationThread()) {
			draw();
		} else {
			Platform.runLater(this::draw);
		}
	}

	private void draw() {
		GraphicsContext gc = getGraphicsContext2D();
		double width = getWidth();
		double height = getHeight();
		// Cleared first so that a hidden or empty pattern leaves nothing behind.
		gc.clearRect(0, 0, width, height);

		PatternsTabPaneUI controller = patternsTabPane.getController();
		if (hidePattern || !controller.cbShowPattern.isSelected() || width <= 0 || height <= 0) {
			return;
		}

		// Points of each channel as {time in us, voltage in mV, interpolate 1/0}, sorted by time;
		// rows still holding an invalid time or voltage are left out.
		Map<String, List<long[]>> channelPoints = new TreeMap<>();
		// One end time for all channels, so they share the time axis.
		long endTimeUS = 0;
		for (Map.Entry<String, PatternTableControl> entry : patternsTabPane.getPatternTables().getPatternTables().entrySet()) {
			List<long[]> points = new ArrayList<>();
			for (PatternEntry patternEntry : entry.getValue().getTable().getItems()) {
				try {
					points.add(new long[] {patternEntry.getTimeUS(), patternEntry.getVoltageInt(), patternEntry.isInterpolate() ? 1 : 0});
				} catch (NumberFormatException exception) {
					// skip the row until it is corrected
				}
			}
			// Sorted so rows entered out of order still draw left to right.
			points.sort(Comparator.comparingLong(point -> point[0]));
			if (!points.isEmpty()) {
				endTimeUS = Math.max(endTimeUS, points.getLast()[0]);
				channelPoints.put(entry.getKey(), points);
			}
		}
		// No valid points, or all at time 0: nothing to draw, and the x division below would be by
		// zero.
		if (endTimeUS <= 0) {
			return;
		}

		gc.setLineWidth(2.0);
		int colorIndex = 0;
		// Channels without valid points are absent here, so they use no colour.
		for (Map.Entry<String, List<long[]>> entry : channelPoints.entrySet()) {
			List<long[]> points = entry.getValue();
			PatternDisplayData data = patternDisplayData.get(entry.getKey());
			// Channels without display data start at 0 V.
			double previousVoltage = (data != null) ? data.baseVoltage : 0;

			// The scale is the channel's limit, widened to fit any point above it.
			double maxVoltage = (data != null) ? Math.max(data.maxVoltage, data.baseVoltage) : 0;
			for (long[] point : points) {
				maxVoltage = Math.max(maxVoltage, point[1]);
			}
			if (maxVoltage <= 0) {
				// Avoids division by zero when everything is 0; the line then lies along the
				// bottom.
				maxVoltage = 1;
			}

			gc.setStroke(CHANNEL_COLORS[colorIndex++ % CHANNEL_COLORS.length]);
			gc.beginPath();
			double x = 0;
			// y grows downward, so 0 V is the bottom edge: height 200 and 2500 of 5000 mV give y
			// 100.
			double y = height - previousVoltage / maxVoltage * height;
			gc.moveTo(x, y);
			for (long[] point : points) {
				// E.g. 500000 us of 2000000 us on a width of 800 gives x 200.
				double pointX = point[0] / (double) endTimeUS * width;
				double pointY = height - point[1] / maxVoltage * height;
				if (point[2] == 0) {
					// step: hold the previous voltage up to the point's time
					gc.lineTo(pointX, y);
				}
				gc.lineTo(pointX, pointY);
				x = pointX;
				y = pointY;
			}
			// The last voltage is held to the right edge.
			gc.lineTo(width, y);
			gc.stroke();
		}
	}
}
