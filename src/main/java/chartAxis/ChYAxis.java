package chartAxis;

import Channels.ChannelInfoRecord;

import channelValues.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;

import dataSource.SourceDataBufferListErrorCode;
import dataSource.buffers.SourceDataBuffer;

import chartUtils.QFontMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import scale.Scale;

/**
 * This class is the Y axis definition and drawing for chart 2d plotting. 
 *
 */
public class ChYAxis extends ChAxis {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChYAxis.class);
	
	private final ObjectProperty<Color> backGroundColor;
	private final ObjectProperty<Color> labelColor;

	//--------------------------------------------------------------------------------------------
	/**
	 * @param ownerName = owner name this axis is for 
	 * @param noLabels  =  we should not draw labels if true
	 * @param backgroundProp - JavaFX color property for the background color used for the y-axis
	 * @param labelColorProp - the property for the axis label color
	 */
	public ChYAxis(String ownerName, boolean noLabels, ObjectProperty<Color> backgroundProp, ObjectProperty<Color> labelColorProp) {
		this.backGroundColor = backgroundProp;
		this.labelColor = labelColorProp;
		this.ownerName = ownerName;
		this.noLabels = noLabels;
		if (noLabels) {
			// With labels off, no padding is reserved, so the text width in drawText uses the full
			// box width.
			widthPadding = 0;
		}
	}

	
//--------------------------------------------------------------------------------------------
	/**
	 * Set the y axis scale for plotting 
	 */
	@Override
	protected void applyScale(Scale newScale) {
		if (newScale == null) {
			// A missing scale falls back to a range of 0 to 1, so drawing always has finite tick
			// spacing.
			newScale = new Scale(0, 1, 0.1, 1, 10);
		}
		scale = newScale;
	}

	
	/**
	 * @param gc
	 * @param yWidgets
	 */
	@Override
	public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {
		int charHeight = 11; // we no not change font size in drawing this axis
		int charGroupHeight = 13;
		boolean enabled = false;
		double gridDivisionHeight;
		String format = "";
		String str;
		double yCoord;
		double tickSpacing;
		double yScaleValue;

		// no required values hence don't try to draw

		if (!Double.isFinite(scale.getTickSpacing())) {
			return;
		}

		redrawLabelsNeeded.getAndSet(false); // Reset flag for redraw needed

		List<Chart2dSeries> serList  = getSeriesList();
		// we only draw something on the axis if some channels are enabled
		if (!serList.isEmpty()) {
			for (Chart2dSeries cs : serList) {
				ChannelInfoRecord cir = cs.getChanelInfoRecord();
				if (cir.isEnabled()) {

					enabled = true;
				}
			}
		}
		
		if (!enabled) {
			return; // nothing to do, nothing enabled
		}

		if (getBoundingBox() == null) {
			return; // nothing to do, drawing on non-existent drawing surface
		}

		setDefaultFont(gc); // be sure the default fonts are used
		gc.setStroke(this.labelColor.get());
		gc.setTextAlign(TextAlignment.RIGHT);
		gc.setTextBaseline(VPos.CENTER);


		double bbheight = getBoundingBox().getHeight(); // draw Y axis label and vertical text to it.
		double bbMaxX = getBoundingBox().getMaxX();

		// erase the area first
		double areaLeft = getBoundingBox().getMinX();
		gc.setFill(this.backGroundColor.get());
		gc.fillRect(areaLeft, 0, bbMaxX - areaLeft + 1, gc.getCanvas().getHeight());

		if (!noLabels) {
			drawYAxisLines(gc);	

			// The height is split into maxTicks divisions, and maxTicks + 1 labels are drawn.
			// Labels run from the bottom division up, starting at the scale minimum.
			gridDivisionHeight = (bbheight) / scale.getMaxTicks();
			tickSpacing = scale.getTickSpacing();
			yScaleValue = scale.getScaleMinimum();

			int decimals = ConfigManager.getInstance().getUserConfigManager().getYAxisPrecision();
			String labelFormat = "%." + decimals + "f";

			for (int i = scale.getMaxTicks(); i >= 0; --i) {
				yCoord = getBoundingBox().getMinY() + i * gridDivisionHeight;
				try {
				format = String.format(labelFormat, yScaleValue);
				str = String.format("%7s", format);
				// right-align the label in 7 characters
				if (str.equals(" -0.000")) {	// possible outcome of String.format() attempt
					str = "  0.000";
				}
				if (str.equals("  0.000")) {
					drawText(gc, bbMaxX, yCoord, str);
				} else {
					drawText(gc, bbMaxX, yCoord, str);
				}
				} catch (Exception e) {
					return;
				}

				yScaleValue += tickSpacing;
			}

			yCoord = getBoundingBox().getMinY() - 13;
			// Capitalises the first letter of the group name; an empty group name would throw
			// here.
			String outName = this.getGroupName().substring(0, 1).toUpperCase() + this.getGroupName().substring(1);
			drawText(gc, bbMaxX, yCoord, outName); // outName placed at the top y axis
			
			if (serList.isEmpty()) {
				return;
			}

			// the units shown are those of the series with the highest initial units modifier,
			// scaled by the magnitude scale factor of this axis

			double widthPerSeriesText = getBoundingBox().getWidth();
			String  axisUnits = this.highestBaseUnitsSeries.getChanelInfoRecord().getUnitsStringFor(scale.getMagnitudeScaleFactor());
			// The units text is centred half a division below the middle of the tick range.
			yCoord = getBoundingBox().getMinY() + scale.getMaxTicks()/2.0 * gridDivisionHeight + gridDivisionHeight/2; // center 
			gc.setFont(Font.font(largeFontDef.fontFamily, FontWeight.SEMI_BOLD, FontPosture.REGULAR, xLargeFontDef.getMaxSize()));
			gc.setStroke(labelColor.get());
			gc.setTextAlign(TextAlignment.CENTER); // consistent with computation of drawing x location
			gc.setTextBaseline(VPos.CENTER);
			gc.strokeText(axisUnits, bbMaxX - widthPerSeriesText/2 , yCoord,  widthPerSeriesText);

			dealWithWidgets(gc, yWidgets, charHeight, bbMaxX, labelFormat); // may draw over other labels

		} 
	}
	
	/**
	 * @param gc
	 * @param bbMaxX
	 * @param yCoord
	 * @param str
	 */
	private void drawText(GraphicsContext gc, double bbMaxX, double yCoord, String str) {
		int rightPadAxesTest = 5; 
		gc.strokeText(str, bbMaxX - rightPadAxesTest, yCoord, getBoundingBox().getWidth()-widthPadding);
	}

	private void setDefaultFont(GraphicsContext gc) {
		int appFontSize = (int) ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Y Axes").getSize();
		gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR, appFontSize));
	}

	
	private void dealWithWidgets(GraphicsContext gc, List<YWidget> yWidgets, int charHeight, double bbMaxX, String labelFormat) {
		
		setDefaultFont(gc);
		gc.setTextAlign(TextAlignment.RIGHT);
		gc.setTextBaseline(VPos.CENTER);

		Font gcFont = gc.getFont();
		gc.setStroke(Color.WHITESMOKE);

		double txtHeight = QFontMetrics.getLineHeight(gcFont) - 1;
	    gc.setFill(Color.DARKGRAY.darker().darker());
		double widthAdjust = 6;
		// Exactly two cursor widgets are expected; fewer than two makes get(1) throw.
		YWidget firstCursor = yWidgets.get(0);
		YWidget secondCursor = yWidgets.get(1);	

		Optional<Double> firstCursorValueOptional= Optional.empty();
		Optional<Double> secondCursorValueOptional= Optional.empty();

		
		if (!firstCursor.isParked()) {
			firstCursorValueOptional = firstCursor.getAxisValue(this.getGroupName());
			firstCursorValueOptional.ifPresent(value -> {
				// Cursor values are divided by the magnitude factor so they match the tick labels
				// in the same units.
				double scaledValue = value/scale.getMagnitudeScaleFactor();
				String cursorText = String.format("%7s", String.format(labelFormat, scaledValue));
			    double textWidth = QFontMetrics.computeStringWidth(gcFont,cursorText) + widthAdjust;
				double drawPosition1 = getBoundingBox().getMinY() + firstCursor.getPosition();
				gc.fillRoundRect(bbMaxX - textWidth, drawPosition1 - txtHeight/2, textWidth, txtHeight, txtHeight, txtHeight );
				drawText(gc, bbMaxX, drawPosition1, cursorText);
			});
		}

		if (!secondCursor.isParked()) {
			secondCursorValueOptional = secondCursor.getAxisValue(this.getGroupName());	
			secondCursorValueOptional.ifPresent(value -> {
				double scaledValue = value/scale.getMagnitudeScaleFactor();
				String cursorText = String.format("%7s", String.format(labelFormat, scaledValue));;
			    double textWidth = QFontMetrics.computeStringWidth(gcFont,cursorText) + widthAdjust;
				double drawPosition1 = getBoundingBox().getMinY() + secondCursor.getPosition();
				gc.fillRoundRect(bbMaxX - textWidth, drawPosition1 - txtHeight/2, textWidth, txtHeight, txtHeight, txtHeight);
				drawText(gc, bbMaxX, drawPosition1, cursorText);
			});
		}

		if (firstCursorValueOptional.isPresent() && secondCursorValueOptional.isPresent()) {
			Double value1 = firstCursorValueOptional.get();
			Double value2 = secondCursorValueOptional.get();

			double diff;
			double drawPosition;

			// The difference is always positive, and it is drawn one character height above
			// whichever cursor holds the smaller value.
			if (value1 < value2) {
				diff = (value2 - value1)/scale.getMagnitudeScaleFactor();
				drawPosition = getBoundingBox().getMinY() + firstCursor.getPosition() - charHeight;
			} else {
				diff = (value1 - value2)/scale.getMagnitudeScaleFactor();
				drawPosition = getBoundingBox().getMinY() + secondCursor.getPosition() - charHeight;
			}

			String str =  "\u0394" + String.format("%7s", String.format(labelFormat, diff ));
		    double txtWidth = QFontMetrics.computeStringWidth(gcFont,str) + widthAdjust;

		    gc.fillRoundRect(bbMaxX - txtWidth, drawPosition - txtHeight/2, txtWidth, txtHeight, txtHeight, txtHeight);
			drawText(gc, bbMaxX, drawPosition, str);
		}
	}

	// Axis lines indicate what scale range is
	private void drawYAxisLines(GraphicsContext gc) {
		double lineLength = 5; // short line to make "["
		double bbMaxY = getBoundingBox().getMaxY();
		
		// top limit
		gc.strokeLine(getBoundingBox().getMaxX()- lineLength , getBoundingBox().getMinY(), getBoundingBox().getMaxX(), getBoundingBox().getMinY());
		// bottom limit
		gc.strokeLine(getBoundingBox().getMaxX()- lineLength , bbMaxY, getBoundingBox().getMaxX(), bbMaxY);
		// vertical line
		gc.strokeLine(getBoundingBox().getMaxX(), bbMaxY, getBoundingBox().getMaxX(), getBoundingBox().getMinY());
	}


	
	 
	//============================================================================================
	/**
	 * Y axis data mapping to the chart coordinates and drawing of every enabled series
	 *   on the canvas. Domain dimensions of each series are updated as it is drawn.
	 *
	 * @param gc - canvas for drawing
	 * @param fastestSampleRate_nS - sample time used for channels without their own sample time
	 */
	@Override
	public void drawData(GraphicsContext gc, long fastestSampleRate_nS) {
		double areaWidth = gc.getCanvas().getWidth();
		double areaHeight = gc.getCanvas().getHeight();

		if (areaWidth <= 0) {
			return; // no near-zero pixel drawing
		}

		if (getErrorCode() != null && getErrorCode() != SourceDataBufferListErrorCode.Ok) {
			return;
		}

		scaleAndMapData(areaHeight); // based on scale the virtual y pixels for data

		if (getRecordNumberMap().length != (int) Math.ceil(areaWidth)) {
			setRecordNumberMap(new double[(int) Math.ceil(areaWidth)]);
		}

		// loop through all traces
		// the ones that are missing or disabled will be skipped
		boolean firstSeries = true;	
		for (Chart2dSeries ser : getSeriesList()) { // 
			ser.clearDomainDimensions();
			Chart2dSeries_double series = (Chart2dSeries_double) ser;
			SourceDataBuffer seriesData = series.getYData();
			double zoomLevel = seriesData.getZoomLevel();
			long startRecNumber = seriesData.getStartRecNumber();
			long endRecNumber = seriesData.getEndRecNumber();

			// no data present
			if (zoomLevel == 0.0) {
				continue;
			}

			// The map is filled with -99 only before the first drawn series; both draw routines
			// treat any value of -1 or less as an unfilled column.
			if (firstSeries) {
				Arrays.fill(getRecordNumberMap(), -99L);
			}

			// if channels for this Y axis are disabled, just skip drawing
			if (!ser.getChanelInfoRecord().isEnabled()) {
				continue;
			}

			// At least two valid points are needed, because every line runs from the previous
			// point to the current one.
			if (seriesData.getValidDataElementLen() <= 1) {
				continue;
			}

			if (fade) {
				if (fadeExcludeChannels.contains(ser.getChanelInfoRecord().getName())) {
					// do not fade, stay opaque
					gc.setStroke(series.getColor());
					gc.setLineWidth(2.5);

			} else {
				gc.setStroke(getFadeColor( series.getColor()));
				gc.setLineWidth(1.5);
       		}
			} else {
				gc.setStroke(series.getColor());
				gc.setLineWidth(DEFAULT_LINE_WIDTH);
			}		

			// Point count is capped at the canvas width; above zoom 1 it is multiplied up, e.g.
			// 800 points at zoom 2.5 allows 2000 data indices.
			int pointsToDraw = Integer.min(seriesData.getValidDataElementLen(), (int) areaWidth);
			if (zoomLevel > 1.0) {
				pointsToDraw = (int) (pointsToDraw * zoomLevel);
			}

			// draw one line per data point
			// all cases that not do min/max

			if (zoomLevel <= 4) {
				// strip length is 1 effectively
				double calcZoomLevel = zoomLevel;
				double leftPixelOffset = 0;
				double xPixelIncrement;
			
				if (seriesData.isAllowStretchToFill()) {
					// stretch the available data over the full drawing width
					long dataRecordRange = seriesData.getDataRecordRange();
					long calculatedRecordRange = seriesData.getCalculatedRecordRange();
					if (dataRecordRange == calculatedRecordRange) {
						xPixelIncrement = areaWidth / (double) (seriesData.getValidDataElementLen());
					} else {
						// When the data covers only part of the calculated record range, the
						// points are spread over that fraction of the width. For example, with 500
						// points, a calculated range of 2000 and a data range of 1000, the
						// increment is width / 1000.
						xPixelIncrement = areaWidth /(double) ( (seriesData.getValidDataElementLen()) * calculatedRecordRange / dataRecordRange);
					}
					 // The zoom level used for the record map is recomputed as records per pixel
					 // across the stretched width.
					 calcZoomLevel = (double)(seriesData.getEndRecNumber() - seriesData.getStartRecNumber())/areaWidth;
				}

				else if (zoomLevel < 1.0) { 
					double minDisplayTimeNanos;
					double maxDisplayTimeNanos;

					// map the record times onto the displayed time range
					long channelSampleTime = seriesData.getChanelDefinition().getSampleTime_nS();
					// A sample time of -1 marks a channel that has none of its own, so the fastest
					// rate passed in is used.
					if (channelSampleTime == -1) { // no sample time for this channel: use the fastest
						channelSampleTime = fastestSampleRate_nS;
					}

					double actualStartTimeNanos = seriesData.getStartRecNumber() * channelSampleTime;
					double actualEndTimeNanos = seriesData.getEndRecNumber() * channelSampleTime;
					minDisplayTimeNanos = seriesData.getMinDisplayTimeNanos();
					maxDisplayTimeNanos = seriesData.getMaxDisplayTimeNanos();

					double extendedStartTimeNanos = actualStartTimeNanos;
					long startRecord = seriesData.getStartRecNumber();
					// The start and end are widened to whole records that cover the display range,
					// so the line reaches both edges. leftPixelOffset shifts the drawing left by
					// the part of that range that lies before the actual start.
					if (actualStartTimeNanos > minDisplayTimeNanos) {
						// extend back to the record at the start of the display range
						startRecord = (long) Math.floor(minDisplayTimeNanos / channelSampleTime);
						extendedStartTimeNanos = startRecord * channelSampleTime;

					}

					double extendedEndTimeNanos = actualEndTimeNanos;
					long endRecord = seriesData.getEndRecNumber();
					if (extendedEndTimeNanos < maxDisplayTimeNanos) {
						// extend forward to the record at the end of the display range
						endRecord = (long) Math.ceil(maxDisplayTimeNanos / channelSampleTime);
						extendedEndTimeNanos = endRecord * channelSampleTime;
					}

					double nanosPerPixel = (maxDisplayTimeNanos - minDisplayTimeNanos) / areaWidth;

					double revisedAreaWidth = (extendedEndTimeNanos - extendedStartTimeNanos) / nanosPerPixel;
					leftPixelOffset = (minDisplayTimeNanos - actualStartTimeNanos) / nanosPerPixel;

					long revisedPointsToDraw = endRecord - startRecord;
					xPixelIncrement = revisedAreaWidth / (double) revisedPointsToDraw;
				} else { // 1.0 <= zoomLevel <= 4
					// Between zoom 1 and 4, several records share one pixel, e.g. zoom 2 gives a
					// step of 0.5 px per point.
					xPixelIncrement = (zoomLevel == 1) ? 1.0 : 1.0 / zoomLevel;
				}

				int dataIdx = 1; // point at second index
				double yPrev = series.getMappedData(0);
				int dataLimit = seriesData.getValidDataElementLen();
				double pointX = - leftPixelOffset;
				
				drawZoomLE4(gc, firstSeries, series, pointsToDraw, xPixelIncrement, calcZoomLevel, 
						yPrev, dataIdx, dataLimit, pointX,  startRecNumber, endRecNumber);
				
				firstSeries = false;
				continue;
			}

			// single series, line(s) between points: in this case num strips more than points
			double xPixelIncrement = 0.0;
			int pixelStripeLength = seriesData.pixelStripeLength;

			double effectiveZoom;
			if (seriesData.isAllowStretchToFill()) {
				// number of stripes available, one stripe is drawn per pixel column
				int DataOldLength = (int) (seriesData.getValidDataElementLen() / pixelStripeLength);


				// stretch the available stripes over the full drawing width
				long dataRecordRange = seriesData.getDataRecordRange();
				long calculatedRecordRange = seriesData.getCalculatedRecordRange();
				if (dataRecordRange == calculatedRecordRange) {
					// Whole pixels are divided among the stripes, one stripe per column;
					// effectiveZoom then becomes records per drawn pixel.
					xPixelIncrement = Math.floor(areaWidth) / (double) (DataOldLength);
				} else {
					xPixelIncrement = Math.floor(areaWidth) /(double) ( DataOldLength * calculatedRecordRange / dataRecordRange);
				}
				effectiveZoom = zoomLevel / xPixelIncrement;
			} else {
				xPixelIncrement = 1;
				effectiveZoom = zoomLevel;
			}

			int dataLimit = seriesData.getValidDataElementLen();

			// init to starting idx
			int dataIdx = 0;
			double yPrev = series.getMappedData(dataIdx++); // raw data do plot for current pixel

			// Aligns the starting record number down to a multiple of the zoom level, e.g. start
			// 1003 at zoom 8 gives 125 * 8 = 1000, so the first pixel column begins on a stripe
			// boundary.
			double recNo = (double) (long)(startRecNumber / zoomLevel) * zoomLevel;
			// loop through remaining values of the first stripe
			for (int i = 1; (i < pixelStripeLength - 1) && (dataIdx < dataLimit); ++i) {
				double y = series.getMappedData(dataIdx++);

				if (Double.isFinite(yPrev) && Double.isFinite(y)) {
					gc.strokeLine(0.5, yPrev, 0.5, y);
				}	
				yPrev = y;
				
				// Only the first series fills the record number map, and column 0 is written only
				// while it still holds a negative value, so later passes of this loop leave it as
				// it is.
				if (firstSeries && getRecordNumberMap()[0] <= -1L) {
					long recNoFromPPR = -1L;

					if (series.getYData().hasData()) { // means a record number is present
						// The record number is read from the buffer two slots past the value just
						// drawn; when it comes back negative, the computed recNo is used in its
						// place.
						recNoFromPPR = (long) series.getYData().getValueAsDouble(dataIdx + 1);
					}
					if (recNoFromPPR <= -1L) {
						getRecordNumberMap()[0] = (long) recNo;
					} else {
						getRecordNumberMap()[0] = recNoFromPPR;
					}			

					recNo += (double)(long)effectiveZoom;
				}
			}
			// Each stripe ends with a max value that is not plotted as its own point, so the index
			// steps past it before the next stripe is drawn.
			++dataIdx; // skip the max, 
			drawZoomGT4(gc, firstSeries,series,effectiveZoom,pointsToDraw,xPixelIncrement, pixelStripeLength,
					yPrev, dataLimit, dataIdx, recNo);		

			series.updateDomainDimensions(startRecNumber, 0.0, endRecNumber, areaWidth);
			firstSeries = false;
		}
	}

	private final List<CompletableFuture<Void>> mappingFutures = new ArrayList<>();

	/**
	 * Do the scaling based on the scale that we are using at the moment for this axis
	 *  the result is the other array being updated to show the scaled results for the 
	 *  mapped chart area
	 * @param chartHeight 
	 */
	private void scaleAndMapData(double chartHeight) {

		mappingFutures.clear();

		for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double doubleSeries = (Chart2dSeries_double) ser;
            DataToChart dataToChart = doubleSeries.getYData().getDataToChart();

			if (dataToChart != null) {
				ChannelInfoRecord channelInfoRecord = doubleSeries.getChanelInfoRecord();
				boolean isValidationEnabled = channelInfoRecord.isStreamValidationEnabled();
				// Each series is mapped on its own task. The method then waits for all of them,
				// because drawing reads mappedData right after this returns.
				CompletableFuture<Void> future = CompletableFuture.runAsync(() -> { 
					doubleSeries.mappedData = dataToChart.getChartScaledData(scale, chartHeight, false);
					// stream validation: consecutive samples must differ by 1 or by the maximum possible difference
					if (isValidationEnabled && doubleSeries.getYData().getZoomLevel() <= 1) {
						double[] data = doubleSeries.getYData().getDataDouble();
						if (data.length > 1) {
							for (int i = 1; i < data.length ; i++) {
								double prev = data[i-1];
								double current = data[i];
								double diff = Math.abs(current-prev);
								Double maxPossibleDataDiff = channelInfoRecord.getMaxPossibleDataDiff();
								// A step between consecutive samples that is neither 1 nor the
								// channel's maximum possible difference is recorded as a render
								// error; this check runs only when the zoom is 1 or less, so the
								// samples are unreduced.
								if (diff != 1 && diff !=  maxPossibleDataDiff) {
									channelInfoRecord.getDeviceStreamValidationRecords()
											.addRenderError(channelInfoRecord);
								}
							}
						}
					}
				});
				mappingFutures.add(future);
			}
		}

		// wait for all of the above tasks to complete before continuing

		for (CompletableFuture<Void> future : mappingFutures) {
			try {
				// A failed or interrupted task is only logged, and the series keeps whatever
				// mappedData it had before.
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				LOGGER.error("Error during scaling", e);
			}
		}

		
	}


	/**
	 * Draw in zoom <= 4 mode
	 * @param gc
	 * @param firstSeries
	 * @param series
	 * @param pointsToDraw
	 * @param xPixelIncrement
	 * @param calcZoomLevel
	 * @param yPrev
	 * @param dataIdx
	 * @param dataLimit
	 * @param startingX
	 * @param startRecNo
	 * @param endRecNo
	 */
	private void drawZoomLE4(GraphicsContext gc, boolean firstSeries, Chart2dSeries_double series, int pointsToDraw, double xPixelIncrement,
			double calcZoomLevel, double yPrev, int dataIdx, int dataLimit, double startingX, 
			long startRecNo, long endRecNo) {
		double yNext;
		double xNext;
		double recNo = startRecNo;
		double xPoint = startingX;
		
		// for each data point
		for (; dataIdx < pointsToDraw && dataIdx < dataLimit; ++dataIdx, xPoint = xNext) {

			xNext = xPoint + xPixelIncrement;
			yNext = series.getMappedData(dataIdx);
			// draw line from last point (dataIdx -1) to current point: xPoint,data[dataIdx-1]  
			if (Double.isFinite(yPrev) && Double.isFinite(yNext)) {
				gc.strokeLine(xPoint, yPrev, xNext, yNext); 			
			}
			yPrev = yNext;

			// record numbers are stored in array at x pixel to record number			
			// built from the first series only
			if (firstSeries && xPoint < getRecordNumberMap().length) {	
				int mapIndex = (int) Math.max(xPoint, 0);
				getRecordNumberMap()[mapIndex] = (long) recNo;
				recNo += xPixelIncrement * calcZoomLevel;
			}
		}
		series.updateDomainDimensions(startRecNo, startingX, endRecNo, xPoint);
		
	}

	/**
	 * Draw in zoom > 4 mode
	 * @param gc
	 * @param firstSeries
	 * @param series
	 * @param doubleZoomLvl
	 * @param pointsToDraw
	 * @param xPixelIncrement
	 * @param pixelStripeLength
	 * @param yPrev
	 * @param dataLimit
	 * @param dataIdx
	 * @param recNo
	 */
	private void drawZoomGT4(GraphicsContext gc, boolean firstSeries, Chart2dSeries_double series, 
			double doubleZoomLvl, int pointsToDraw, double xPixelIncrement, int pixelStripeLength, double yPrev, 
			int dataLimit, int dataIdx, double recNo) {
		double y;
		long recordNum = -1; // invalid as most likely startRecNumber
		long recordNumPrev = -1;

		// Starts at 1.5 because column 0 was drawn by the caller; each pass joins the previous
		// stripe to this column, then draws this column's own stripe vertically.
		for (double pointX = 1.5; pointX < pointsToDraw && dataIdx < dataLimit; pointX += xPixelIncrement) {
			y = series.getMappedData(dataIdx++);
			if (Double.isFinite(yPrev) && Double.isFinite(y)) {
				gc.strokeLine(pointX - 1, yPrev, pointX, y);
			}
			yPrev = y;

			// at this pointX draw the stripe while data is left.
			for (int i = 1; (i < pixelStripeLength - 1) && (dataIdx < series.getYData().getValidDataElementLen()); ++i) {
				y = series.getMappedData(dataIdx++);

				if (Double.isFinite(yPrev) && Double.isFinite(y)) {
					
					gc.strokeLine(pointX, yPrev, pointX, y);
				}
				yPrev = y;
			}
			// Skips the max slot at the end of each stripe, but only while data remains, so the
			// index never passes the valid length.
			if (dataIdx < series.getYData().getValidDataElementLen()) // if anything left skip the phantom max
			{
				++dataIdx;
			}
			// record numbers are stored in array at x pixel to record number
			// built from the first series only
			if (firstSeries) {
				if (pointX < recordNumberMap.length && recordNumberMap[(int) pointX] <= -1) {
					long recNoFromPPR = -1;

					if (series.getYData().hasData()) { // means a record number is present
						recNoFromPPR = (long) series.getYData().getValueAsDouble(dataIdx - 1);
					}

					if (recNoFromPPR <= -1) {
						recordNum = (long) recNo;
					} else {
						recordNum = recNoFromPPR;
					}
						// Keep pixel:record counter to record numbers that strictly increase 
						//       in event of bad record pixel timing
					if (recordNum > recordNumPrev) {
						recordNumberMap[(int) pointX] = recordNum;
					}
					// recNo advances only when a column was actually filled, so columns already
					// set by another pass do not move the computed record count forward.
					recNo += doubleZoomLvl;	
				}
				recordNumPrev = recordNum;
			}
		}
	
	}

	private Chart2dSeries highestBaseUnitsSeries = null;

	
	public Chart2dSeries getHighestBaseUnitsSeries() {
		return highestBaseUnitsSeries;
	}
		/**
		 * Update the chart units multiplier of every series in this group relative to the
		 * series with the highest initial units modifier, and record the multipliers in the map.
		 * @param multiplierMap group name -> channel name -> multiplier
		 * @return true if the series with the highest base units changed
		 */
		public boolean updateUnitModifiers(Map<String, Map<String, Double>> multiplierMap) {
			List<Chart2dSeries> chart2dSeries = this.getSeriesList();
			int highestInitialUnitsIdx = -1;
			Chart2dSeries initialHighestBaseUnitSeries = highestBaseUnitsSeries;

			// first pass to determine base units
			for (Chart2dSeries cs : chart2dSeries) {
				ChannelInfoRecord cir = cs.getChanelInfoRecord();
				int initialUnitsModifierIdx = cir.getScalableUnits().getInitialUnitsModifierIdx();
				// Picks the first series with the highest initial units modifier index. With an
				// empty list the index stays -1 and the previous highest series is kept.
				if (initialUnitsModifierIdx > highestInitialUnitsIdx) {
					highestInitialUnitsIdx = initialUnitsModifierIdx;
					highestBaseUnitsSeries = cs;
				}
			}

			for (Chart2dSeries cs : chart2dSeries) {
				ChannelInfoRecord cir = cs.getChanelInfoRecord();

				int chanUnitsModifierIndex = cir.getScalableUnits().getInitialUnitsModifierIdx();
				double multiplier;
				// each units modifier step is a factor of 1000
				multiplier = chanUnitsModifierIndex - highestInitialUnitsIdx;
				multiplier = Math.pow(1000, multiplier);
				cs.setChartUnitsMultiplier(multiplier);
				multiplierMap.computeIfAbsent(cir.getGroup().toLowerCase(), s -> new HashMap<>())
						.put(cir.getName().toLowerCase(), multiplier);

			}
			// Compares references, so the result reports a change of the chosen series object, not
			// of its units.
			return highestBaseUnitsSeries != initialHighestBaseUnitSeries;
		}

		/**
		 * Look in series data for the raw data value at the screen x position of each series
		 * @param xPos x position on screen
		 * @param valueStrings list receiving group:channel:value strings
		 * @param idx not used
		 * @return count added to array (number of series, one more data point per series)
		 */
		@Override
		public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx) {
			int added = 0;
			for (Chart2dSeries ser : getSeriesList()) { // 
				Chart2dSeries_double series = (Chart2dSeries_double) ser;
				// Reads the first value of the stripe at that pixel; a position past the filled
				// elements gives "?".
				int arrayX = xPos * series.getYData().pixelStripeLength;
				// if less than the number filled in the current buffer then get the value
				if (arrayX < series.getYData().getNumberElements()) {
					double value = series.getYData().getValueAsDouble(arrayX);
					valueStrings.add(getGroupName() + ":" +series.getChanelInfoRecord().name + ":"
							+ value); // actual value - NOT Y position
				} else {
					valueStrings.add(getGroupName() + ":" +series.getChanelInfoRecord().name + ":"
						+ "?");
				}
			added++;
			}
			return added;
		}
		
		/**
		 * @param rawDataValue  -  a SensorDataRaw value 
		 * @return screen y value to paint
		 */
		public double getYFromRawValue(double rawDataValue) {
			double range = scale.getScaleMaximum() - scale.getScaleMinimum();  // user or graph scale value
			double height =  getBoundingBox().getHeight() ; // the plot area height
			double factor = height / range;

			double magnitudeScaleFactor = scale.getMagnitudeScaleFactor();
			double datum = rawDataValue / magnitudeScaleFactor;

			// Y grows downward, so the value is measured from the scale maximum. For example, with
			// min 0, max 10, height 200 and datum 2.5, the result is (10 - 2.5) * 20 = 150 px.
			return (range - (datum - scale.getScaleMinimum()) ) * factor; 	// distance from the top in pixels
		}

} // Class ChYAxis
