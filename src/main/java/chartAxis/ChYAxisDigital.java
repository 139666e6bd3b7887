/*
 * Draws digital channels as stacked step traces, with one horizontal lane per enabled series,
 * starting at the bottom of the canvas and moving up. drawData sizes the shared record-number map
 * to the canvas width. For each series it then picks an x spacing from the buffer's zoom level and
 * hands off to drawZoomLE4, where each buffer value is one step, or to drawZoomGT4, where the
 * buffer is read as per-pixel stripes. Only the first series that actually draws writes the
 * pixel-to-record map. getValueStrings reads values back by pixel position for readouts.
 */
package chartAxis;

import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import dataSource.buffers.SourceDataBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.text.Font;

import properties.ConfigManager;

public class ChYAxisDigital extends ChAxis {

    /**
     * neverShowAxis is always true here, so setBoundsLeft always gives this axis a zero-width
     * bounding box. Without labels the width padding is also zeroed.
     */
    public ChYAxisDigital(String ownerName, boolean noLabels) {
        this.ownerName = ownerName;
        this.neverShowAxis = true;
        this.noLabels = noLabels;

        if (!this.noLabels) {
            decorations();
        } else {
            widthPadding = 0;
        }
    }

    private void decorations() {
    }

    @Override
    public void drawData(GraphicsContext gc, long fastestSampleRate_nS) {
        final double areaWidth = gc.getCanvas().getWidth();
        final double areaHeight = gc.getCanvas().getHeight();
        if (areaWidth <= 0) {
            return;
        }
        // Lane height is the canvas height split evenly among enabled series, e.g. 200 px with 4
        // enabled series gives 50 px lanes.
        final int nSeries = getEnabledSeriesCount();
        final int baseYIncrement = (int) (areaHeight / nSeries);
        int baseYOffset;
        final int baseYONStep;
        // fixed offsets for the main chart
        if (ownerName.equals("MainChart")) {
            baseYOffset = (int) (areaHeight - 10);
            baseYONStep = 26;
        } else {
            baseYOffset = (int) (areaHeight - 1);
            baseYONStep = (int) (baseYIncrement * 0.8);
        }
        double idxIncrement;
        // The map keeps one record number per pixel column, e.g. a 799.5 px wide canvas gives 800
        // entries.
        if (getRecordNumberMap().length != (int) ceil(areaWidth)) {
            setRecordNumberMap(new double[(int) ceil(areaWidth)]);
        }
        boolean firstSeries = true;
        final List<Chart2dSeries> seriesList = getSeriesList();
        // Walks the list backwards so that the last series in sorted order gets the bottom lane.
        for (int s = seriesList.size() - 1; s >= 0; s--) {
            final Chart2dSeries ser = seriesList.get(s);
            // Domain dimensions are cleared every frame and set again only by the branches that
            // draw.
            ser.clearDomainDimensions();
            Chart2dSeries_double series = (Chart2dSeries_double) ser;
            SourceDataBuffer seriesData = series.getYData();
            double zoomLevel = seriesData.getZoomLevel();
            long startRecNumber = seriesData.getStartRecNumber();
            long endRecNumber = seriesData.getEndRecNumber();
            // A zero zoom level skips the series completely: no lane, no label and no map reset.
            if (zoomLevel != 0) {
                if (firstSeries) {
                    // -1 marks pixel columns that have no record number yet. This reset runs while
                    // no series has drawn.
                    Arrays.fill(getRecordNumberMap(), (double) -1);
                }
                if (ser.getChanelInfoRecord().isEnabled()) {
                    // At least two valid values are needed, because each step joins a value to the
                    // one before it.
                    if (series.getYData().hasData() && seriesData.getValidDataElementLen() > 1) {
                        if ((fade)) {
                            if (fadeExcludeChannels.contains(ser.getChanelInfoRecord().getName())) {
                                gc.setStroke(series.getColor());
                                gc.setLineWidth(2.5);
                            } else {
                                gc.setStroke(getFadeColor(series.getColor()));
                                gc.setLineWidth(1.5);
                            }
                        } else {
                            gc.setStroke(series.getColor());
                            gc.setLineWidth(DEFAULT_LINE_WIDTH);
                        }
                        // For zoom above 1 the width-capped count is scaled up, e.g. 500 values,
                        // 800 px and zoom 2 give 1000.
                        int pointsToDraw = Integer.min(seriesData.getValidDataElementLen(), (int) areaWidth);
                        if (seriesData.getZoomLevel() > 1) {
                            pointsToDraw = (int) (pointsToDraw * seriesData.getZoomLevel());
                        }
                        double calcZoomLevel = zoomLevel;
                        idxIncrement = 0;
                        if (seriesData.getZoomLevel() <= 4.0) {
                            double startingX = 0;
                            final double yPrev;
                            int dataIdx;
                            final int dataLimit;
                            // Stretch-to-fill spreads the values across the width and shrinks the
                            // spacing when the calculated range is wider than the data range, e.g.
                            // 800 px, 400 values, range 100 versus 200 gives 800/(400*200/100) = 1
                            // px. calcZoomLevel then becomes records per pixel.
                            if (seriesData.isAllowStretchToFill()) {
                                long dataRecordRange = seriesData.getDataRecordRange();
                                long calculatedRecordRange = seriesData.getCalculatedRecordRange();
                                if (dataRecordRange == calculatedRecordRange) {
                                    idxIncrement = areaWidth / seriesData.getValidDataElementLen();
                                } else {
                                    idxIncrement = areaWidth / (seriesData.getValidDataElementLen() * calculatedRecordRange / dataRecordRange);
                                }
                                calcZoomLevel = (seriesData.getEndRecNumber() - seriesData.getStartRecNumber()) / areaWidth;
                            } else if (seriesData.getZoomLevel() < 1) {
                                long channelSampleTime = seriesData.getChanelDefinition().getSampleTime_nS();
                                if(channelSampleTime == -1) {
                                    channelSampleTime = fastestSampleRate_nS;
                                }
                                final double actualStartTimeNanos = seriesData.getStartRecNumber() * channelSampleTime;
                                final double actualEndTimeNanos = seriesData.getEndRecNumber() * channelSampleTime;

                                final double minDisplayTimeNanos = seriesData.getMinDisplayTimeNanos();
                                final double maxDisplayTimeNanos = seriesData.getMaxDisplayTimeNanos();

                                double extendedStartTimeNanos = actualStartTimeNanos;
                                long startRecord = seriesData.getStartRecNumber();
                                if (actualStartTimeNanos > minDisplayTimeNanos) {
                                    startRecord = (long) floor(minDisplayTimeNanos / channelSampleTime);
                                    extendedStartTimeNanos = startRecord * channelSampleTime;
                                }

                                double extendedEndTimeNanos = actualEndTimeNanos;
                                long endRecord = seriesData.getEndRecNumber();
                                if (extendedEndTimeNanos < maxDisplayTimeNanos) {
                                    endRecord = (long) ceil(maxDisplayTimeNanos / channelSampleTime);
                                    extendedEndTimeNanos = endRecord * channelSampleTime;
                                }

                                final double nanosPerPixel = (maxDisplayTimeNanos - minDisplayTimeNanos) / areaWidth;

                                final double revisedAreaWidth = (extendedEndTimeNanos - extendedStartTimeNanos) / nanosPerPixel;
                                startingX = 0 - ((minDisplayTimeNanos - actualStartTimeNanos) / nanosPerPixel);

                                final long revisedPointsToDraw = endRecord - startRecord;

                                idxIncrement = revisedAreaWidth / revisedPointsToDraw;
                            } else if (seriesData.getZoomLevel() == 1) {
                                idxIncrement = 1;
                            } else {
                                idxIncrement = 1.0 / seriesData.getZoomLevel();
                            }
                            // The first value sets the starting level, so drawing starts from
                            // index 1.
                            yPrev = getDigitalYValue(series, 0, baseYOffset, baseYONStep);
                            dataIdx = 1;
                            dataLimit = seriesData.getValidDataElementLen();
                            drawZoomLE4(gc, baseYOffset, baseYONStep, firstSeries, series, pointsToDraw, idxIncrement, calcZoomLevel, yPrev, dataIdx, dataLimit, startingX, startRecNumber, endRecNumber );
                            firstSeries = false;
                        } else {
                            // In this path each stripe is read as pixelStripeLength-1 level values
                            // followed by one record-number slot. With stretch-to-fill, e.g. zoom
                            // 8, 1600 values and stripe 8 give 200 columns, 4 px spacing on 800
                            // px, and an effective zoom of 2 records per column.
                            int pixelStripeLength = seriesData.pixelStripeLength;
                            double yPrev;
                            double effectiveZoom;
                            if (seriesData.isAllowStretchToFill()) {
                                int dataPointsAvailable = seriesData.getValidDataElementLen() / pixelStripeLength;
                                long dataRecordRange = seriesData.getDataRecordRange();
                                long calculatedRecordRange = seriesData.getCalculatedRecordRange();
                                if (dataRecordRange == calculatedRecordRange) {
                                    idxIncrement = areaWidth / dataPointsAvailable;
                                } else {
                                    idxIncrement = areaWidth / (dataPointsAvailable * calculatedRecordRange / dataRecordRange);
                                }
                                effectiveZoom = zoomLevel / idxIncrement;
                            } else {
                                idxIncrement = 1;
                                effectiveZoom = zoomLevel;
                            }
                            yPrev = 0;
                            int dataLimit = seriesData.getValidDataElementLen();
                            int dataIdx = 0;
                            yPrev = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
                            // Rounds the start record down to a multiple of the zoom, e.g. start
                            // 103 and zoom 8 give 96.
                            double recNo = (long) (startRecNumber / zoomLevel) * zoomLevel;
                            double y;
                            // The first stripe is drawn at x 0.5 with no width, so every level
                            // change inside it shows as vertical edges in a single column.
                            for (int i = 1; i < pixelStripeLength-1 && dataIdx < dataLimit; ++i) {
                                y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
                                if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                                    y = drawDigital(gc, y, yPrev, .5, .5);
                                }
                                yPrev = y;
                                // Column 0 takes the stored record number when it is valid,
                                // otherwise the computed recNo.
                                if (firstSeries && getRecordNumberMap()[0] <= -1) {
                                    long recNoFromPPR = (long) series.getYData().getValueAsDouble(dataIdx+1);
                                    if (recNoFromPPR <= -1) {
                                        getRecordNumberMap()[0] = (long) recNo;
                                    } else {
                                        getRecordNumberMap()[0] = recNoFromPPR;
                                    }
                                    recNo += (long) effectiveZoom; // per pixel stripe / add to recNo while looping zoom
                                }
                            }

                            ++dataIdx; // skip rec number
                            drawZoomGT4(gc, baseYOffset, baseYONStep, firstSeries, series, effectiveZoom, pointsToDraw, idxIncrement, pixelStripeLength, yPrev, dataLimit, dataIdx, recNo);
                            series.updateDomainDimensions(startRecNumber, 0, endRecNumber, areaWidth);
                            firstSeries = false;
                        }
                    }
                    // Restores the default width after fade may have changed it.
                    gc.setLineWidth(DEFAULT_LINE_WIDTH);
                    // The channel name is drawn in the current stroke color at x 10, halfway up
                    // the step height, with a maximum width of 100 px.
                    if (!noLabels && ConfigManager.getInstance().getUserConfigManager().getDigitalsShowLabels()) {
                        gc.setFont(new Font(gc.getFont().getName(), 10));
                        String chanName = ser.getChanelInfoRecord().name;
                        double x = 10;
                        double y = baseYOffset - baseYONStep/2;
                        gc.strokeText(chanName, x, y, 100);
                    }
                    // Moves up one lane for the next enabled series.
                    baseYOffset -= baseYIncrement;
                }
            }
        }
    }

    /**
     * Draws each value as a step from xPoint to xPoint plus the spacing. Negative x values are
     * clamped to map column 0, and recNo advances by spacing times records per pixel, e.g. 0.5 px
     * at calcZoomLevel 2 adds one record per value. The last x reached becomes the right edge of
     * the domain.
     */
    private void drawZoomLE4(GraphicsContext gc, int baseYOffset, int baseYONStep, boolean firstSeries, Chart2dSeries_double series, int pointsToDraw, double idxIncrement, double calcZoomLevel, double yPrev, int dataIdx, int dataLimit, double startingX, long startRecNo, long endRecNo ) {
        double recNo = startRecNo;
        double xPoint = startingX;
        while(dataIdx < pointsToDraw && dataIdx < dataLimit) {
            double xNext = xPoint + idxIncrement;
            double yNext = getDigitalYValue(series, dataIdx, baseYOffset, baseYONStep);
            if (Double.isFinite(yPrev) && Double.isFinite(yNext)) {
                drawDigital(gc, yNext, yPrev, xPoint, xNext);
            }

            if (firstSeries && xPoint < getRecordNumberMap().length) {
                final int mapIndex = (int)max(xPoint, 0);
                getRecordNumberMap()[mapIndex]  = (long) recNo;
                recNo += (idxIncrement * calcZoomLevel); // based on current frame range (for zooms between 0 - 1)
            }
            yPrev = yNext;
            ++dataIdx;
            xPoint = xNext;
        }
        series.updateDomainDimensions(startRecNo, startingX, endRecNo, xPoint);
    }

    /**
     * Starting at x 1.5, each column draws its first value as a step from the previous column. The
     * rest of the stripe is drawn as zero-width vertical edges at the same x, so every transition
     * inside the column stays visible. Then the record-number slot is skipped.
     */
    private void drawZoomGT4(GraphicsContext gc, int baseYOffset, int baseYONStep, boolean firstSeries, Chart2dSeries_double series, double zoomLevel, int pointsToDraw, double idxIncrement, int pixelStripeLength, double yPrev, int dataLimit, int dataIdx, double recNo) {
        for (double pointX = 1.5; pointX < pointsToDraw && dataIdx < dataLimit; pointX += idxIncrement) {
            double y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
            if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                y = drawDigital(gc, y, yPrev, pointX - 1, pointX);
            }
            yPrev = y;
            for (int i = 1; i < pixelStripeLength-1 && dataIdx < series.getYData().getValidDataElementLen(); ++i) {
                y = getDigitalYValue(series, dataIdx++, baseYOffset, baseYONStep);
                if (Double.isFinite(yPrev) && Double.isFinite(y)) {
                    y = drawDigital(gc, y, yPrev, pointX, pointX);
                }
                yPrev = y;
            }

            if (dataIdx < series.getYData().getValidDataElementLen()) {
                ++dataIdx; // skip rec number
            }

            if (firstSeries) {
                if (pointX < getRecordNumberMap().length && getRecordNumberMap()[(int) pointX] <= -1) {

                    // dataIdx-1 is the record-number slot that was just skipped for this column.
                    long recNoFromPPR = (long) series.getYData().getValueAsDouble(dataIdx-1);
                    if (recNoFromPPR <= -1) {
                        getRecordNumberMap()[(int) pointX] = (long) recNo;

                    } else {
                        getRecordNumberMap()[(int) pointX] = recNoFromPPR;
                    }
                    recNo += (long) zoomLevel; // per pixel stripe / add to recNo while looping zoom
                }
            }
        }
    }

    /**
     * An index past the buffer, or a value of zero or below, gives the low level. Any positive
     * value gives the high level, e.g. base 190 and step 26 put high at 164.
     */
    private double getDigitalYValue(Chart2dSeries_double series, int dataIdx, int baseYOffset, int baseYONStep) {
        SourceDataBuffer seriesData = series.getYData();
        if (dataIdx >= seriesData.getNumberElements()) {
            return baseYOffset;
        }
        double value = seriesData.getValueAsDouble(dataIdx);
        if(value <= 0) {
            return baseYOffset;
        }
        return baseYOffset - baseYONStep;
    }

    /**
     * Draws a horizontal line at the previous level, plus a vertical edge at the second x when the
     * level changes. It returns the new level so the caller can use it as the next previous level.
     */
    private double drawDigital(GraphicsContext gc, double y, double yPrev, double firstPointX, double secondPointX) {
        gc.strokeLine(firstPointX, yPrev, secondPointX, yPrev);
        if (y != yPrev) {
            gc.strokeLine(secondPointX, yPrev, secondPointX, y);
        }
        return y;
    }

    /**
     * Counts enabled series whether or not they have data or a nonzero zoom, so lanes are sized
     * for all of them.
     */
    private int getEnabledSeriesCount() {
        return getSeriesList().stream().mapToInt(ser -> ser.getChanelInfoRecord().isEnabled() ? 1 : 0).sum();
    }

    @Override
    public int getValueStrings(int xPos, ArrayList<String> valueStrings, int idx) {
        int added = 0;
        for (Chart2dSeries ser : getSeriesList()) {
            Chart2dSeries_double series = (Chart2dSeries_double) ser;
            // Converts the pixel to a buffer index through dataPerPixelStripe, e.g. x 100 at 4 per
            // stripe gives index 400. Indices past the buffer report "?". One string is added per
            // series, including disabled ones.
            int arrayX = (int) (xPos * series.getYData().dataPerPixelStripe);
            if (arrayX < series.getYData().getNumberElements()) {
                double value = series.getYData().getValueAsDouble(arrayX);
                valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":" + value);
            } else {
                valueStrings.add(getGroupName() + ":" + series.getChanelInfoRecord().name + ":" + "?");
            }
            added++;
        }

        return added;
    }
}
