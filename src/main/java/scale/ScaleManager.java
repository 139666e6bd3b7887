/*
 * Keeps per-series value limits and turns them into axis scales that place zero at a shared
 * height. updateLimits writes two records: a per-chart record keyed by chart, axis and series, and
 * an all-time record keyed only by axis and series, which every chart shares. It then notifies
 * scale-change listeners when a setter reports a change. getScale picks one record by ScaleMode,
 * keeps only the enabled series, combines each axis into one Limits and passes these to
 * generateScales. The limit, clearing, mode and getScale methods are synchronized on the manager.
 */
package scale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import location.VerticalBounds;

public class ScaleManager {
    /**
     * Mode used by the getScale overloads that take no mode; it starts as FIT_TO_ALL_TIME_LIMITS
     * and changes only through setScaleMode.
     */
    private ScaleMode scaleMode;

    // ChartIdentifier -> AxisIdentifier -> SeriesIdentifier -> Limits
    private final Map<String, Map<String, Map<String, Limits>>> chartAxisSeriesLimitsMap;

    // AxisIdentifier -> SeriesIdentifier -> Limits
    private final Map<String, Map<String, Limits>> allTimeLimitsMap;

    /**
     * Number of tick intervals every generated scale spans; before vertical trimming the final
     * range is always tickCount times the rounded tick spacing.
     */
    private final int tickCount;

    private final List<ScaleChangeListener> scaleChangeListeners;

    private final List<ScaleModeChangeListener> modeChangeListeners;

    public ScaleManager(final int tickCount) {
        this.scaleMode = ScaleMode.FIT_TO_ALL_TIME_LIMITS;
        this.chartAxisSeriesLimitsMap = new HashMap<>();
        this.allTimeLimitsMap = new HashMap<>();
        this.scaleChangeListeners = new ArrayList<>();
        this.modeChangeListeners = new ArrayList<>();
        this.tickCount = tickCount;
    }

    /**
     * The first call for a series seeds both records with the given minimum and maximum. Later
     * calls set the per-chart entry directly but pass the all-time entry only through its IfLarger
     * and IfSmaller setters. The four boolean results are OR-ed, so listeners fire at most once
     * per call and not at all when no setter reports a change.
     */
    public synchronized void updateLimits(
            final String chartIdentifier,
            final String axisIdentifier,
            final String seriesIdentifier,
            final double minimum,
            final double maximum) {
        boolean limitChanged = false;
        final Map<String, Map<String, Limits>> axisSeriesLimitsMap =
                this.chartAxisSeriesLimitsMap.computeIfAbsent(chartIdentifier, s -> new HashMap<>());
        final Map<String, Limits> seriesLimitsMap = axisSeriesLimitsMap.computeIfAbsent(axisIdentifier, s -> new HashMap<>());
        final Limits limits = seriesLimitsMap.computeIfAbsent(seriesIdentifier, s -> new Limits(minimum, maximum));
        limitChanged |= limits.setMaximum(maximum);
        limitChanged |= limits.setMinimum(minimum);

        // The all-time record has no chart level, so updates from different charts with the same
        // axis and series identifiers land in one entry.
        final Map<String, Limits> allTimeSeriesMap = this.allTimeLimitsMap.computeIfAbsent(axisIdentifier, s -> new HashMap<>());
        final Limits allTimeLimits = allTimeSeriesMap.computeIfAbsent(seriesIdentifier, s -> new Limits(minimum, maximum));
        limitChanged |= allTimeLimits.setMaximumIfLarger(maximum);
        limitChanged |= allTimeLimits.setMinimumIfSmaller(minimum);

        if (limitChanged) {
            this.notifyAllScaleChangeListeners();
        }
    }

    /**
     * Runs each listener synchronously on the calling thread; every caller is synchronized, so
     * listeners run while the manager's lock is held.
     */
    private void notifyAllScaleChangeListeners() {
        this.scaleChangeListeners.forEach(ScaleChangeListener::notifyScaleChanged);
    }

    /**
     * Removes one series from both this chart's record and the all-time record. A missing chart,
     * axis or series is ignored, but listeners are notified on every call, even when nothing was
     * removed.
     */
    public synchronized void clearLimits(final String chartIdentifier, final String axisIdentifier, final String seriesIdentifier) {
        final Map<String, Map<String, Limits>> axisSeriesLimitsMap = this.chartAxisSeriesLimitsMap.get(chartIdentifier);
        if (axisSeriesLimitsMap != null) {
            final Map<String, Limits> seriesLimitsMap = axisSeriesLimitsMap.get(axisIdentifier);
            if (seriesLimitsMap != null) {
                seriesLimitsMap.remove(seriesIdentifier);
            }
        }

        final Map<String, Limits> allTimeSeriesLimitsMap = this.allTimeLimitsMap.get(axisIdentifier);
        if (allTimeSeriesLimitsMap != null) {
            allTimeSeriesLimitsMap.remove(seriesIdentifier);
        }

        this.notifyAllScaleChangeListeners();
    }

    public synchronized void clearLimits(final String chartIdentifier, final String axisIdentifier) {
        final Map<String, Map<String, Limits>> axisSeriesLimitsMap = this.chartAxisSeriesLimitsMap.get(chartIdentifier);
        if (axisSeriesLimitsMap != null) {
            axisSeriesLimitsMap.remove(axisIdentifier);
        }
        // Dropping the axis from the all-time record affects every chart, since that record is not
        // keyed by chart.
        this.allTimeLimitsMap.remove(axisIdentifier);
        this.notifyAllScaleChangeListeners();
    }

    public synchronized void clearAll() {
        // Unlike the clearLimits overloads, this does not notify listeners.
        this.chartAxisSeriesLimitsMap.clear();
        // all time limits are kept
    }

    /**
     * Folds the series of each axis into one combined Limits per axis. Each combined entry is
     * seeded at 0.0 to 0.0 before the series are folded in, so its starting range includes zero.
     * Axes with an empty series map get no entry and therefore no Scale later.
     */
    private static void updateCombinedAxisLimitsFromAxisLimits(
            final Map<String, Map<String, Limits>> axisLimits, final Map<String, Limits> combinedAxisLimits) {
        axisLimits.forEach((axisIdentifier, seriesLimits) -> {
            if (!seriesLimits.isEmpty()) {
                final Limits combinedLimits = combinedAxisLimits.computeIfAbsent(axisIdentifier, s -> new Limits(0.0, 0.0));
                seriesLimits.values().forEach(limits -> {
                    combinedLimits.setMaximumIfLarger(limits.getMaximum());
                    combinedLimits.setMinimumIfSmaller(limits.getMinimum());
                });
            }
        });
    }

    /**
     * Builds one Scale per axis in limitsMap so that all scales put zero at the same fraction of
     * their height. It works out a zero ratio per axis, then a shared ratio rounded to tenths.
     * Each axis then gets magnitude scaling, a margin and a tick spacing rounded up to tenths, and
     * the result is trimmed to the vertical bounds if they are partial. An empty limitsMap yields
     * an empty result.
     */
    private Map<String, Scale> generateScales(
            final Map<String, Limits> limitsMap, final VerticalBounds verticalBounds) {
        final Map<String, Scale> output = new HashMap<>();

        // gather data
        final Map<String, Double> zeroLineRatios = new HashMap<>();
        limitsMap.forEach((axisIdentifier, limits) -> {
            final double max = limits.getMaximum();
            final double min = limits.getMinimum();
            // this will be a range of 0 to 1
            final double ratioAboveZero;
            // ratioAboveZero is the share of the range above zero: max 30 and min -10 give 30 / 40
            // = 0.75. An all-zero axis counts as 1.0, so its zero line sits at the bottom.
            if (max == 0.0 && min == 0.0) {
                // we have nothing but zero stuff -- make the zero line at the bottom
                ratioAboveZero = 1.0;
            } else if (max > 0.0 && min < 0.0) {
                // we have both positive and negative values -- make the zero line match proportion
                ratioAboveZero = max / (max - min);
            } else if (max > 0.0 && min >= 0.0) {
                // we have only positive values
                ratioAboveZero = 1.0;
            } else if (max <= 0.0 && min < 0.0) {
                // we have only negative values and zero (max can't be positive due to above)
                ratioAboveZero = 0.0;
            } else {
                // max <= 0.0 && min >= 0.0
                // we have only nonnegative values, but shouldn't reach this point due to earlier if
                ratioAboveZero = 1.0;
            }
            zeroLineRatios.put(axisIdentifier, ratioAboveZero);
        });

        // figure out our final ratio
        final List<Double> nonExtremes =
                zeroLineRatios.values().stream().filter(aDouble -> !aDouble.equals(0.0) && !aDouble.equals(1.0)).collect(
                        Collectors.toList());
        final double averageAboveRatio;
        // Ratios strictly between 0 and 1 are averaged, so 0.75 and 0.55 give 0.65. With none,
        // distinct values are averaged: all 0.0 gives 0.0, all 1.0 gives 1.0, a mix of both gives
        // 0.5, and an empty map falls back to 0.0.
        if (!nonExtremes.isEmpty()) {
            // we have at least one partial zero-line for the axes, so the zero line goes at their
            // average
            averageAboveRatio = nonExtremes.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        } else {
            // we don't have any partial zero lines, so this is either 0.0 or 1.0
            averageAboveRatio = zeroLineRatios.values().stream().distinct().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }
        // convert the ratio into something we can manipulate with as an axis scale
        final double adjustedRatio;
        // Partial ratios are rounded toward 0.5 in tenths: 0.65 floors to 0.6, 0.23 ceils to 0.3,
        // and 0.5 stays 0.5. A shared partial ratio therefore always lands between 0.1 and 0.9.
        if (averageAboveRatio == 0.0) {
            adjustedRatio = 0.0;
        } else if (averageAboveRatio == 1.0) {
            adjustedRatio = 1.0;
        } else if (averageAboveRatio > 0.5) {
            // floor the ratio to the nearest tenth
            adjustedRatio = Math.floor(10.0 * averageAboveRatio) / 10.0;
        } else {
            // otherwise, ceiling it
            adjustedRatio = Math.ceil(10.0 * averageAboveRatio) / 10.0;
        }

        // now go about forming the actual scales
        limitsMap.forEach((axisIdentifier, limits) -> {
            final double startingMax = limits.getMaximum();
            final double startingMin = limits.getMinimum();
            // The axis' own unrounded ratio decides which end stays fixed below. At or above the
            // shared ratio, max is kept and min is derived; below it, min is kept and max is
            // derived.
            final double currentScaleRatio = zeroLineRatios.get(axisIdentifier);

            // Min and max are divided by the power-of-thousand factor, so 2,500,000 becomes 2.5
            // with factor 1e6. All later arithmetic works in these reduced units, and the factor
            // is stored on the Scale.
            final double scaleFactor = ScaleUtils.calculateOrderOfMagnitudeScaleFactor(startingMin, startingMax);
            double min = startingMin / scaleFactor;
            double max = startingMax / scaleFactor;

            // add 10%
            final double startingRange = max - min;
            // Both ends move outward by FULL_SCALE_MARGIN times the reduced range. With a zero
            // range, as for an all-zero axis, both ends stay put and the tick spacing later
            // becomes 0.
            final double tenPercentAdjustment = ScaleConstants.FULL_SCALE_MARGIN * startingRange;
            final double adjustedMin = min - tenPercentAdjustment;
            final double adjustedMax = max + tenPercentAdjustment;

            // recalculate starting min, max
            if (adjustedRatio == 0.0) {
                min = adjustedMin;
                max = 0.0;
            } else if (adjustedRatio == 1.0) {
                min = 0.0;
                max = adjustedMax;
            } else if (currentScaleRatio >= adjustedRatio) {
                // after adjustment, we will need to make this one start higher
                min = -1.0 * adjustedMax / adjustedRatio * (1.0 - adjustedRatio);
                // With max fixed, min is chosen so that max / (max - min) equals adjustedRatio:
                // adjustedMax 3.3 with ratio 0.7 gives min = -3.3 * 0.3 / 0.7, about -1.41, a
                // range of about 4.71.
                max = adjustedMax;
            } else {
                // we will need to make this one end lower
                min = adjustedMin;
                // With min fixed, max is chosen the same way: adjustedMin -2.2 with ratio 0.4
                // gives max = 2.2 * 0.4 / 0.6, about 1.47.
                max = -1.0 * adjustedMin / (1.0 - adjustedRatio) * adjustedRatio;
            }

            // recalculate range
            final double adjustedRange = max - min;
            // The branches above only decide this range; the final ends come from the rounded
            // spacing. Continuing the 4.71 range with ten ticks gives 0.471, which rounds up to
            // 0.5.
            final double startingTickSpacing = adjustedRange / tickCount;
            final double revisedTickSpacing = Math.ceil(startingTickSpacing * 10.0) / 10.0;

            // The final span is tickCount times the rounded spacing, split by the shared ratio.
            // With spacing 0.4, ten ticks and ratio 0.7, the result is -1.2 to 2.8.
            min = -1.0 * revisedTickSpacing * (1.0 - adjustedRatio) * tickCount;
            max = revisedTickSpacing * adjustedRatio * tickCount;

            final Scale scale = output.computeIfAbsent(axisIdentifier, s -> new Scale());
            scale.setScaleMaximum(max);
            scale.setScaleMinimum(min);
            scale.setMagnitudeScaleFactor(scaleFactor);
            scale.setTickSpacing(revisedTickSpacing);
            scale.setMaxTicks(this.tickCount);
        });

        // apply vertical bounds
        Double minFraction = 0.0;
        Double maxFraction = 1.0;
        // Only MAXIMIZED and FRACTION set the fractions; any other mode keeps 0.0 and 1.0, which
        // skips trimming.
        switch (verticalBounds.getVerticalLocationMode()) {
            case MAXIMIZED:
                minFraction = 0.0;
                maxFraction = 1.0;
                break;
            case FRACTION:
                minFraction = verticalBounds.getMinFraction();
                maxFraction = verticalBounds.getMaxFraction();
                break;
        }
        // Trimming keeps the slice of each scale between the two fractions: -1.2 to 2.8 with
        // fractions 0.25 and 0.75 becomes -0.2 to 1.8. Tick spacing is then recomputed as range
        // over tickCount, here 0.2 with ten ticks, without the tenth-rounding used above.
        if (minFraction != 0.0 || maxFraction != 1.0) {
            final Double finalMinFraction = minFraction;
            final Double finalMaxFraction = maxFraction;
            output.values().forEach(scale -> {
                double max = scale.getScaleMaximum();
                double min = scale.getScaleMinimum();
                final double viewableRange = max - min;
                final double deltaMin = viewableRange * finalMinFraction;
                final double deltaMax = viewableRange * (1.0 - finalMaxFraction);
                min += deltaMin;
                max -= deltaMax;
                // this duplicates somewhat, but we need to have this information
                final double revisedTickSpacing = (max - min) / tickCount;

                scale.setScaleMaximum(max);
                scale.setScaleMinimum(min);
                scale.setTickSpacing(revisedTickSpacing);
            });
        }

        return output;
    }

    public synchronized ScaleMode getScaleMode() {
        return scaleMode;
    }

    /**
     * Listeners are told only when the mode actually differs, and they receive the new mode; no
     * scale-change listeners are notified here.
     */
    public synchronized void setScaleMode(final ScaleMode scaleMode) {
        if (this.scaleMode != scaleMode) {
            this.scaleMode = scaleMode;
            this.modeChangeListeners.forEach(listener -> listener.notifyScaleModeChanged(scaleMode));
        }
    }

    public synchronized Map<String, Scale> getScale(final String chartIdentifier, final VerticalBounds verticalBounds) {
        return this.getScale(chartIdentifier, verticalBounds, this.scaleMode);
    }

    /**
     * Enables every series the chosen record holds. For FIT_TO_LOCAL_LIMITS these are the series
     * of this chart. For FIT_TO_ALL_TIME_LIMITS they are every axis in the shared record, whatever
     * chart wrote it.
     */
    public synchronized Map<String, Scale> getScale(
            final String chartIdentifier, final VerticalBounds verticalBounds, final ScaleMode scaleMode) {
        final Map<String, List<String>> axisSeriesIdentifiers = new HashMap<>();
        switch (scaleMode) {
            case FIT_TO_LOCAL_LIMITS:
                final Map<String, Map<String, Limits>> axisLimits =
                        this.chartAxisSeriesLimitsMap.getOrDefault(chartIdentifier, Collections.emptyMap());
                axisLimits.forEach((axisIdentifier, seriesLimits) -> {
                    axisSeriesIdentifiers.computeIfAbsent(axisIdentifier, s1 -> new ArrayList<>(seriesLimits.keySet()));
                });
                break;
            case FIT_TO_ALL_TIME_LIMITS:
                this.allTimeLimitsMap.forEach((axisIdentifier, seriesLimits) -> {
                    axisSeriesIdentifiers.computeIfAbsent(axisIdentifier, s1 -> new ArrayList<>(seriesLimits.keySet()));
                });
                break;
        }
        return this.getScale(chartIdentifier, axisSeriesIdentifiers, verticalBounds, scaleMode);
    }

    public synchronized Map<String, Scale> getScale(
            final String chartIdentifier, final Map<String, List<String>> enabledAxisSeries, final VerticalBounds verticalBounds) {
        return this.getScale(chartIdentifier, enabledAxisSeries, verticalBounds, this.getScaleMode());
    }

    /**
     * Copies only the requested series that exist in the chosen record into a scratch map. Unknown
     * series are skipped, and axes left with no series produce no Scale. The stored Limits are
     * only read, since combining writes to fresh Limits objects.
     */
    public synchronized Map<String, Scale> getScale(
            final String chartIdentifier, final Map<String, List<String>> enabledAxisSeries, final VerticalBounds verticalBounds,
                final ScaleMode scaleMode) {
        final Map<String, Limits> combinedAxisLimits = new HashMap<>();
        final Map<String, Map<String, Limits>> axisLimits;
        final Map<String, Map<String, Limits>> sourceLimits;
        switch (scaleMode) {
            case FIT_TO_LOCAL_LIMITS:
                axisLimits = new HashMap<>();
                // An unknown chart yields an empty source, so every requested axis ends up empty
                // and the result is an empty map.
                sourceLimits = this.chartAxisSeriesLimitsMap.getOrDefault(chartIdentifier, Collections.emptyMap());
                enabledAxisSeries.forEach((axisIdentifier, seriesIdentifiers) -> {
                    final Map<String, Limits> seriesLimits = axisLimits.computeIfAbsent(axisIdentifier, s -> new HashMap<>());
                    final Map<String, Limits> sourceSeriesLimits = sourceLimits.getOrDefault(axisIdentifier, Collections.emptyMap());
                    seriesIdentifiers.forEach(s -> {
                        if (sourceSeriesLimits.containsKey(s)) {
                            seriesLimits.put(s, sourceSeriesLimits.get(s));
                        }
                    });
                });
                updateCombinedAxisLimitsFromAxisLimits(axisLimits, combinedAxisLimits);
                break;
            case FIT_TO_ALL_TIME_LIMITS:
                axisLimits = new HashMap<>();
                // This record is keyed by axis only, so chartIdentifier has no effect on the
                // result in this mode.
                sourceLimits = this.allTimeLimitsMap;
                enabledAxisSeries.forEach((axisIdentifier, seriesIdentifiers) -> {
                    final Map<String, Limits> seriesLimits = axisLimits.computeIfAbsent(axisIdentifier, s -> new HashMap<>());
                    final Map<String, Limits> sourceSeriesLimits = sourceLimits.getOrDefault(axisIdentifier, Collections.emptyMap());
                    seriesIdentifiers.forEach(s -> {
                        if (sourceSeriesLimits.containsKey(s)) {
                            seriesLimits.put(s, sourceSeriesLimits.get(s));
                        }
                    });
                });
                updateCombinedAxisLimitsFromAxisLimits(axisLimits, combinedAxisLimits);
                break;
        }
        return this.generateScales(combinedAxisLimits, verticalBounds);
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice; remove drops only its
     * first occurrence.
     */
    public void addScaleChangeListener(final ScaleChangeListener listener) {
        this.scaleChangeListeners.add(listener);
    }

    public void removeScaleChangeListener(final ScaleChangeListener listener) {
        this.scaleChangeListeners.remove(listener);
    }

    public void clearScaleChangeListeners() {
        this.scaleChangeListeners.clear();
    }

    public void addScaleModeChangeListener(final ScaleModeChangeListener listener) {
        this.modeChangeListeners.add(listener);
    }

    public void removeScaleModeChangeListener(final ScaleModeChangeListener listener) {
        this.modeChangeListeners.remove(listener);
    }

    public void clearScaleModeChangeListeners() {
        this.modeChangeListeners.clear();
    }

    /**
     * Returns the live internal map, not a copy, so changes made through it skip listener
     * notification.
     */
    Map<String, Map<String, Map<String, Limits>>> getChartAxisSeriesLimitsMap() {
        return chartAxisSeriesLimitsMap;
    }

    /**
     * Returns the chart's live axis map, or an immutable empty map for an unknown chart.
     */
    public Map<String, Map<String, Limits>> getAxisSeriesLimitsMap(final String chartIdentifier) {
        return this.chartAxisSeriesLimitsMap.getOrDefault(chartIdentifier, Collections.emptyMap());
    }

    /**
     * Reads only this chart's record, whatever the current mode. For each enabled axis with stored
     * series, it takes the largest getMaximumWithoutForceZero and the smallest
     * getMinimumWithoutForceZero over the enabled series. If none of the enabled series has
     * limits, the axis gets 0.0 to 0.0, and axes missing from the enabled map are left out.
     */
    public Map<String, Limits> getCombinedAxisLimitsWithoutForceZero(
            final String chartIdentifier, final Map<String, List<String>> enabledAxisSeriesMap) {
        final Map<String, Limits> combinedAxisLimits = new HashMap<>();
        final Map<String, Map<String, Limits>> axisLimits = this.chartAxisSeriesLimitsMap.getOrDefault(chartIdentifier, Collections.emptyMap());
        axisLimits.forEach((axisIdentifier, seriesLimits) -> {
            final boolean enabledAxis = enabledAxisSeriesMap.containsKey(axisIdentifier);
            if (enabledAxis && !seriesLimits.isEmpty()) {
                final List<String> enabledSeries = enabledAxisSeriesMap.get(axisIdentifier);
                // Collecting into a Set may merge equal Limits, which cannot change the max or min
                // taken below.
                final Set<Limits> enabledSeriesLimits = seriesLimits.entrySet().stream()
                        .filter(entry -> enabledSeries.contains(entry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
                final double max = enabledSeriesLimits.stream().mapToDouble(Limits::getMaximumWithoutForceZero).max().orElse(0.0);
                final double min = enabledSeriesLimits.stream().mapToDouble(Limits::getMinimumWithoutForceZero).min().orElse(0.0);
                combinedAxisLimits.put(axisIdentifier, new Limits(min, max));
            }
        });
        return combinedAxisLimits;
    }

    /**
     * Returns the live internal all-time map, not a copy.
     */
    Map<String, Map<String, Limits>> getAllTimeLimitsMap() {
        return allTimeLimitsMap;
    }

    /**
     * All registered {@link ScaleChangeListener} objects should have {@link
     * ScaleChangeListener#notifyScaleChanged()} triggered when the scale changes.
     *
     * This happens when {@link #updateLimits(String, String, String, double, double)} is called and
     * the limit values change, or when limits are manually cleared.
     */
    public interface ScaleChangeListener {
        /**
         * Called on the thread that changed the limits, while the manager's lock is held.
         */
        void notifyScaleChanged();
    }

    /**
     * All registered {@link ScaleModeChangeListener} objects should have {@link
     * ScaleModeChangeListener#notifyScaleModeChanged(ScaleMode)} triggered when the scale mode changes.
     *
     * This happens when {@link #setScaleMode(ScaleMode)} is called.
     */
    public interface ScaleModeChangeListener {
        /**
         * Not called when the mode passed to setScaleMode equals the current one.
         */
        void notifyScaleModeChanged(final ScaleMode scaleMode);
    }
}
