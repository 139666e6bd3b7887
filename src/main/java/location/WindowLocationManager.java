/*
 * Tracks which part of a time-based chart is shown: a start time and duration lying between
 * minimumExtent and maximumExtent, plus vertical bounds given as fractions. The mode decides how
 * the location is read: FIXED_LOCATION uses the stored start, ROLLING_LATEST pins the window end
 * to the maximum extent as it moves, and MAXIMIZED spans the whole extent. Pan, zoom and centering
 * methods work out a new start and end in nanoseconds, clamp them to the extents, and pass them to
 * setFixedLocation. That method switches to fixed mode, applies the minimum window duration and
 * notifies window-location listeners. Maximum-extent and mode changes go to their own listener
 * lists.
 */
package location;

import chart2d.FXChart2d;
import chart2d.PanDirection;
import chart2d.ZoomDirection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class WindowLocationManager {

    private FXChart2d window;
    /**
     * Read by getCurrentWindowLocation to choose how the visible range is derived; change it
     * through setTimeLocationMode so mode listeners hear of it.
     */
    private TimeLocationMode timeLocationMode = TimeLocationMode.FIXED_LOCATION;
    /**
     * Lower limit that pans, zooms and setFixedLocation clamp window starts to.
     */
    private Duration minimumExtent = Duration.ZERO;
    /**
     * Upper limit for window ends; in ROLLING_LATEST mode the window end follows it.
     */
    private Duration maximumExtent = Duration.ZERO;
    /**
     * Most paths write this through setDurationOrMinimum, so it is not below
     * minimumWindowDuration; setWindowDuration writes it directly.
     */
    private Duration windowDuration = Duration.ZERO;
    private Duration windowStartTime = Duration.ZERO;
    /**
     * Floor for windowDuration; zero means any duration is allowed.
     */
    private Duration minimumWindowDuration = Duration.ZERO;
    private VerticalBounds verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;
    /**
     * Each listener list is wrapped with Collections.synchronizedList, so add calls from different
     * threads are serialized by the list's own lock.
     */
    private final List<WindowLocationListener> windowLocationListeners = Collections.synchronizedList(new ArrayList<>());
    private final List<MaximumTimeExtentListener> maximumTimeExtentListeners = Collections.synchronizedList(new ArrayList<>());
    private final List<TimeLocationModeListener> locationModeListeners = Collections.synchronizedList(new ArrayList<>());

    public WindowLocationManager(FXChart2d window) {
        this.window = window;
    }

    public WindowLocationManager(FXChart2d window, TimeLocationMode timeLocationMode) {
        this.window = window;
        this.timeLocationMode = timeLocationMode;
    }

    /**
     * Returns to fixed mode with every duration zero; mode listeners hear of it only if the mode
     * differed, and no window-location listener is told.
     */
    public synchronized void reset() {
        setTimeLocationMode(TimeLocationMode.FIXED_LOCATION);
        minimumExtent = Duration.ZERO;
        maximumExtent = Duration.ZERO;
        windowDuration = Duration.ZERO;
        windowStartTime = Duration.ZERO;
        minimumWindowDuration = Duration.ZERO;
        verticalBounds = VerticalBounds.MAXIMIZED_BOUNDS;
    }

    /**
     * Negative values are rejected. The new floor takes effect the next time setDurationOrMinimum
     * runs, not on the stored duration now.
     */
    public void setMinimumWindowDuration(Duration minimumWindowDuration) {
        if (minimumWindowDuration != null && minimumWindowDuration.isNegative()) {
            throw new IllegalArgumentException("minimumWindowDuration may not be null or negative");
        }
        this.minimumWindowDuration = minimumWindowDuration;
    }

    public FXChart2d getWindow() {
        return window;
    }

    public void setWindow(FXChart2d window) {
        this.window = window;
    }

    public synchronized TimeLocationMode getLocationMode() {
        return timeLocationMode;
    }

    /**
     * Stores the full extent as start and duration before switching mode, so a later return to
     * fixed mode starts from the whole range. For example, an extent of 10s–70s gives start 10s
     * and duration 60s, or minimumWindowDuration if that is larger. No window-location listener is
     * notified here.
     */
    public synchronized void setMaximized() {
        windowStartTime = minimumExtent;
        setDurationOrMinimum(maximumExtent.minus(minimumExtent));
        setTimeLocationMode(TimeLocationMode.MAXIMIZED);
    }

    /**
     * Rolling example: max 100s, duration 30s, min 0 gives 70s–100s. With max 20s the start would
     * be -10s, so it becomes 0s–30s, running past the maximum rather than shrinking.
     */
    public synchronized WindowLocation getCurrentWindowLocation() {
        switch (timeLocationMode) {
            case FIXED_LOCATION:
                Duration windowEnd = windowStartTime.plus(windowDuration);
                return new WindowLocation(windowStartTime, windowEnd, verticalBounds);
            case ROLLING_LATEST:
                Duration windowStart = maximumExtent.minus(windowDuration);
                if (windowStart.compareTo(minimumExtent) < 0) {
                    return new WindowLocation(minimumExtent, minimumExtent.plus(windowDuration), verticalBounds);
                } else {
                    return new WindowLocation(windowStart, maximumExtent, verticalBounds);
                }
            case MAXIMIZED:
                return new WindowLocation(minimumExtent, maximumExtent, verticalBounds);
        }
        return null;
    }

    /**
     * Passes the current maximum back in, so setMaximumTimeExtent sees no change and neither moves
     * the window nor notifies; only a mode change is reported.
     */
    public synchronized void setRollingMode() {
        setRollingMode(windowDuration, maximumExtent);
    }

    /**
     * The mode is switched first so that, if the maximum differs, setMaximumTimeExtent takes its
     * rolling branch and moves and announces the window.
     */
    public synchronized void setRollingMode(Duration windowDuration, Duration maximumExtent) {
        setTimeLocationMode(TimeLocationMode.ROLLING_LATEST);
        setDurationOrMinimum(windowDuration);
        setMaximumTimeExtent(maximumExtent);
    }

    /**
     * Not synchronized and does not move the current window; the new limit is used at the next
     * clamp.
     */
    public void setMinimumExtent(Duration minimumExtent) {
        this.minimumExtent = minimumExtent;
    }

    public Duration getMinimumExtent() {
        return minimumExtent;
    }

    public Duration getWindowDuration() {
        return windowDuration;
    }

    /**
     * Skips the minimum-duration floor and notifies no listener.
     */
    public void setWindowDuration(Duration windowDuration) {
        this.windowDuration = windowDuration;
    }

    public Duration getWindowStartTime() {
        return windowStartTime;
    }

    public void setWindowStartTime(Duration windowStartTime) {
        this.windowStartTime = windowStartTime;
    }

    /**
     * Does nothing when the value is equal. Otherwise the window is repositioned for the current
     * mode before extent listeners receive the new maximum.
     */
    public synchronized void setMaximumTimeExtent(Duration maximumExtent) {
        if (!this.maximumExtent.equals(maximumExtent)) {
            this.maximumExtent = maximumExtent;
            if (timeLocationMode == TimeLocationMode.ROLLING_LATEST) {
                // Move the window to end at the new maximum and notify listeners of change
                Duration endTime = this.maximumExtent;
                // Example: new maximum 100s and duration 30s give start 70s; the start is taken as
                // computed, without a minimumExtent clamp.
                Duration startTime = endTime.minus(windowDuration);
                windowStartTime = startTime;
                WindowLocation location = new WindowLocation(startTime, endTime, verticalBounds);
                notifyAllWindowLocationListeners(location);
            } else if (timeLocationMode == TimeLocationMode.MAXIMIZED) {
                // In maximized mode only the stored duration is refreshed, because the reported
                // location comes straight from the extents.
                setDurationOrMinimum(this.maximumExtent.minus(minimumExtent));
            }
            maximumTimeExtentListeners.forEach(maximumTimeExtentListener -> maximumTimeExtentListener.notifyMaximumExtent(maximumExtent));
        }
    }

    public Duration getMaximumExtent() {
        return maximumExtent;
    }

    public synchronized void setWindowVerticalBounds(VerticalBounds updatedBounds) {
        setWindowVerticalBounds(updatedBounds, true);
    }

    /**
     * The flag lets setFixedLocation suppress this notification when it will send its own for a
     * changed time range.
     */
    private synchronized void setWindowVerticalBounds(VerticalBounds updatedBounds, boolean notifyIfChanged) {
        boolean changed = !Objects.equals(verticalBounds, updatedBounds);
        verticalBounds = updatedBounds;
        if (changed && notifyIfChanged) {
            WindowLocation location = new WindowLocation(windowStartTime, windowStartTime.plus(windowDuration), verticalBounds);
            notifyAllWindowLocationListeners(location);
        }

    }

    /**
     * Keeps the duration and clamps the start. Example: min 0, max 100s, duration 30s, request 80s
     * gives end 110s, so the start becomes 70s. If the duration exceeds the extent, the second
     * clamp pushes the start below the minimum, and setFixedLocation then clamps it and shortens
     * the window.
     */
    public synchronized void panToTime(Duration updatedWindowStart) {
        if (updatedWindowStart.compareTo(minimumExtent) < 0) {
            updatedWindowStart = minimumExtent;
        }
        if (updatedWindowStart.plus(windowDuration).compareTo(maximumExtent) > 0) {
            updatedWindowStart = maximumExtent.minus(windowDuration);
        }
        setFixedLocation(updatedWindowStart, updatedWindowStart.plus(windowDuration), verticalBounds);
    }

    /**
     * The fraction is a share of the current window height or width; vertical pans delegate to
     * VerticalBounds.
     */
    public synchronized void panByFraction(double fraction, PanDirection direction) {
        switch (direction) {
            case UP:
            case DOWN:
                VerticalBounds updatedBounds = verticalBounds.copyAndPanByFraction(fraction, direction);
                setFixedLocation(windowStartTime, windowStartTime.plus(windowDuration), updatedBounds);
                break;
            case LEFT:
                // A pan to the left decreases window start time
                long windowDurationNanos = windowDuration.toNanos();
                // Example: a 20s window and fraction 0.05 give a 1s pan.
                long panAmount = Math.round(fraction * windowDurationNanos);
                Duration updatedStart = windowStartTime.minusNanos(panAmount);
                // Only the lower limit is checked here; setFixedLocation clamps the end.
                if (updatedStart.compareTo(minimumExtent) < 0) {
                    updatedStart = minimumExtent;
                }
                setFixedLocation(updatedStart, updatedStart.plus(windowDuration), verticalBounds);
                break;
            case RIGHT:
                // A pan to the right increases window start time
                windowDurationNanos = windowDuration.toNanos();
                panAmount = Math.round(fraction * windowDurationNanos);
                Duration updatedEnd = windowStartTime.plus(windowDuration).plusNanos(panAmount);
                // Example: max 100s, window 70s–90s, 15s pan gives end 105s, so the start is set
                // to 80s to keep the full width.
                if (updatedEnd.compareTo(maximumExtent) > 0) {
                    updatedStart = maximumExtent.minus(windowDuration);
                } else {
                    updatedStart = windowStartTime.plusNanos(panAmount);
                }
                setFixedLocation(updatedStart, updatedStart.plus(windowDuration), verticalBounds);
                break;
        }
    }

    /**
     * Delta and extent come from the window before zooming, so the test predicts whether the
     * zoomed-out width would cover the extent. Example: duration 60s, fraction 0.5 and extent 80s
     * give 90s ≥ 80s. The zoom runs first and notifies with the clamped fixed window, then
     * setMaximized switches the mode.
     */
    public synchronized void zoomOutOrMaximize(double fraction) {
        long durationNanos = windowDuration.toNanos();
        long delta = Math.round(durationNanos * fraction);
        long extentNanos = maximumExtent.toNanos() - minimumExtent.toNanos();
        zoomByWindowFractionTime(fraction, ZoomDirection.OUT);
        if (durationNanos + delta >= extentNanos) {
            setMaximized();
        }
    }

    public synchronized void zoomByWindowFractionTime(double fraction, ZoomDirection zoomDirection) {
        zoomByWindowFractionTime(fraction, zoomDirection, 0.5);
    }

    public synchronized void zoomByWindowFractionTime(double fraction, ZoomDirection zoomDirection, double commonPointWindowFraction) {
        zoomByWindowFractionTime(fraction, zoomDirection, commonPointWindowFraction, verticalBounds);
    }


    /**
     * The common point is the time at commonPointWindowFraction across the current window, and it
     * stays at the same relative position in the new one. Example: start 10s, duration 20s,
     * fraction 0.5 IN, common 0.25: new duration 10s, point 15s, 2.5s below and 7.5s above, giving
     * 12.5s–22.5s.
     */
    private synchronized void zoomByWindowFractionTime(double fraction, ZoomDirection zoomDirection, double commonPointWindowFraction, VerticalBounds revisedVerticalBounds) {
        // Express the calculations in nanoseconds to avoid fractional loss.
        // First determine the revised constraints
        long deltaNanos = Math.round(windowDuration.toNanos() * fraction);
        long updateDurationNanos = 0;
        switch (zoomDirection) {
            case IN:
                updateDurationNanos = windowDuration.toNanos() - deltaNanos;
                break;
            case OUT:
                updateDurationNanos = windowDuration.toNanos() + deltaNanos;
                break;
        }
        long minimumWindowDurationNanos = minimumWindowDuration.toNanos();
        // Zooming in stops at minimumWindowDuration; the floor is applied before the width is
        // split around the common point.
        if (updateDurationNanos < minimumWindowDurationNanos) {
            updateDurationNanos = minimumWindowDurationNanos;
        }

        long commonPointNanos = Math.round(windowDuration.toNanos() * commonPointWindowFraction) + windowStartTime.toNanos();
        Duration commonPoint = Duration.ofNanos(commonPointNanos);
        long deltaBelow = Math.round(updateDurationNanos * commonPointWindowFraction);
        long deltaAbove = Math.round(updateDurationNanos * (1 - commonPointWindowFraction));
        Duration revisedStart = commonPoint.minusNanos(deltaBelow);
        Duration revisedEnd = commonPoint.plusNanos(deltaAbove);
        // Each end is clamped separately, so near a limit the window gets shorter instead of
        // shifting.
        if (revisedStart.compareTo(minimumExtent) < 0) {
            revisedStart = minimumExtent;
        }
        if (revisedEnd.compareTo(maximumExtent) > 0) {
            revisedEnd = maximumExtent;
        }
        setFixedLocation(revisedStart, revisedEnd, revisedVerticalBounds);
    }

    public synchronized void zoomByWindowFractionY(double fraction, ZoomDirection zoomDirection) {
        zoomByWindowFractionY(fraction, zoomDirection, 0.5);
    }

    public synchronized void zoomByWindowFractionY(double fraction, ZoomDirection zoomDirection, double commonPointFraction) {
        VerticalBounds revisedBounds = verticalBounds.copyAndZoomByFraction(fraction, zoomDirection, commonPointFraction);
        setFixedLocation(windowStartTime, windowStartTime.plus(windowDuration), revisedBounds);
    }

    public synchronized void zoomByWindowFractionBothAxes(double xFraction, double yFraction, ZoomDirection zoomDirection) {
        zoomByWindowFractionBothAxes(xFraction, yFraction, zoomDirection, 0.5, 0.5);
    }

    /**
     * The vertical zoom is worked out first and handed down, so a single setFixedLocation call
     * covers both axes.
     */
    public synchronized void zoomByWindowFractionBothAxes(double xFraction, double yFraction, ZoomDirection zoomDirection, double maintainPointXFractionInCurrentScreen, double maintainPointYFractionInCurrentScreen) {
        VerticalBounds revisedBounds = verticalBounds.copyAndZoomByFraction(yFraction, zoomDirection, maintainPointYFractionInCurrentScreen);
        zoomByWindowFractionTime(xFraction, zoomDirection, maintainPointXFractionInCurrentScreen, revisedBounds);
    }

    /**
     * Fractions are positions in the current window, 0 at its start and 1 at its end. Example:
     * window 10s–30s with 0.25 and 0.5 gives 15s–20s. Vertically, existing 0.2–0.6 and bounds
     * 0.5–1.0 give range 0.4 and result 0.4–0.6. setFixedLocation reorders the ends if min exceeds
     * max.
     */
    public synchronized void setFixedLocationAsCoordsWithinCurrentWindow(double xFractionMin, double xFractionMax, VerticalBounds bounds) {
        long windowDurationNanos = windowDuration.toNanos();
        long xMinNanos = Math.round(xFractionMin * windowDurationNanos);
        Duration revisedWindowStartTime = windowStartTime.plusNanos(xMinNanos);
        long xMaxNanos = Math.round(xFractionMax * windowDurationNanos);
        Duration revisedWindowEndTime = windowStartTime.plusNanos(xMaxNanos);
        // Map the given bounds, relative to the current window, onto the overall vertical range
        Double existingMinFraction = verticalBounds.getMinFraction();
        Double existingMaxFraction = verticalBounds.getMaxFraction();
        double existingRange = existingMaxFraction - existingMinFraction;
        double revisedMinFraction = existingMinFraction + bounds.getMinFraction() * existingRange;
        double revisedMaxFraction = existingMinFraction + bounds.getMaxFraction() * existingRange;
        bounds = VerticalBounds.createFractionBounds(revisedMinFraction, revisedMaxFraction);

        setFixedLocation(revisedWindowStartTime, revisedWindowEndTime, bounds);
    }

    /**
     * Keeps the width and moves its centre to the fraction. Example: start 0, duration 20s,
     * fraction 0.9 gives centre 18s and 8s–28s, which a 25s maximum clips to 8s–25s.
     */
    public synchronized void centerOnPointInWindowXOnly(double xCenterFraction) {
        long windowDurationNanos = windowDuration.toNanos();
        long windowHalfDurationNanos = Math.round(windowDurationNanos / (double) 2);
        long updatedCenterPointNanos = windowStartTime.toNanos() + Math.round(windowDurationNanos * xCenterFraction);
        Duration revisedStart = Duration.ofNanos(updatedCenterPointNanos - windowHalfDurationNanos);
        Duration revisedEnd = Duration.ofNanos(updatedCenterPointNanos + windowHalfDurationNanos);
        if (revisedStart.compareTo(minimumExtent) < 0) {
            revisedStart = minimumExtent;
        }
        if (revisedEnd.compareTo(maximumExtent) > 0) {
            revisedEnd = maximumExtent;
        }
        setFixedLocation(revisedStart, revisedEnd, verticalBounds);
    }

    public synchronized void setFixedLocationAsCoordsWithinCurrentWindowXOnly(double xFractionMin, double xFractionMax) {
        long windowDurationNanos = windowDuration.toNanos();
        long xMinNanos = Math.round(xFractionMin * windowDurationNanos);
        Duration revisedWindowStartTime = windowStartTime.plusNanos(xMinNanos);
        long xMaxNanos = Math.round(xFractionMax * windowDurationNanos);
        Duration revisedWindowEndTime = windowStartTime.plusNanos(xMaxNanos);

        setFixedLocation(revisedWindowStartTime, revisedWindowEndTime, verticalBounds);
    }

    public synchronized void centerOnPointInWindow(double xCenterFraction, double yCenterFraction) {
        long windowDurationNanos = windowDuration.toNanos();
        long windowHalfDurationNanos = Math.round(windowDurationNanos / (double) 2);
        long updatedCenterPointNanos = windowStartTime.toNanos() + Math.round(windowDurationNanos * xCenterFraction);
        Duration revisedStart = Duration.ofNanos(updatedCenterPointNanos - windowHalfDurationNanos);
        Duration revisedEnd = Duration.ofNanos(updatedCenterPointNanos + windowHalfDurationNanos);
        if (revisedStart.compareTo(minimumExtent) < 0) {
            revisedStart = minimumExtent;
        }
        if (revisedEnd.compareTo(maximumExtent) > 0) {
            revisedEnd = maximumExtent;
        }
        // The vertical centre is placed inside the current fraction range, keeping its height
        // unless clipped at 0 or 1. Example: 0.2–0.6 with y 0.75 gives centre 0.5 and 0.3–0.7.
        double yDomain = verticalBounds.getMaxFraction() - verticalBounds.getMinFraction();
        double halfDomain = yDomain / (double) 2;
        double revisedCenter = yCenterFraction * yDomain + verticalBounds.getMinFraction();
        double revisedYMax = Math.min(1.0, revisedCenter + halfDomain);
        double revisedYMin = Math.max(0.0, revisedCenter - halfDomain);
        setFixedLocation(revisedStart, revisedEnd, VerticalBounds.createFractionBounds(revisedYMin, revisedYMax));
    }

    /**
     * With adjustCenterIfPastLimits the window is shifted to keep the requested duration inside
     * the extent; without it the overflowing end is clipped. Example: 0–20s window, centre 10s,
     * update 40s gives -10s–30s, which becomes 0–40s when adjusted and 0–30s when not.
     * dividedBy(2) drops an odd nanosecond.
     */
    public synchronized void changeDurationMaintainingCenter(Duration updateDuration, boolean adjustCenterIfPastLimits) {
        Duration currentCenter = windowStartTime.plus(windowDuration.dividedBy(2));
        Duration delta = updateDuration.dividedBy(2);
        Duration revisedStart = currentCenter.minus(delta);
        Duration revisedEnd = currentCenter.plus(delta);
        if (adjustCenterIfPastLimits) {
            if (revisedStart.compareTo(minimumExtent) < 0) {
                revisedStart = minimumExtent;
                revisedEnd = minimumExtent.plus(updateDuration);
            }
            if (revisedEnd.compareTo(maximumExtent) > 0) {
                revisedEnd = maximumExtent;
                revisedStart = maximumExtent.minus(updateDuration);
                if (revisedStart.compareTo(minimumExtent) < 0) {
                    revisedStart = minimumExtent;
                }
            }
        } else {
            if (revisedStart.compareTo(minimumExtent) < 0) {
                revisedStart = minimumExtent;
            }
            if (revisedEnd.compareTo(maximumExtent) > 0) {
                revisedEnd = maximumExtent;
            }
        }
        setFixedLocation(revisedStart, revisedEnd, verticalBounds);
    }

    public synchronized void changeWindowDuration(Duration updateDuration) {
        changeWindowDuration(updateDuration, false, false);
    }

    /**
     * In rolling mode the window stays pinned to the maximum, so listeners hear of the new
     * duration only when forced; maximized mode is left unchanged.
     */
    public synchronized void changeWindowDuration(Duration updateDuration, boolean forceTriggerLocationListeners, boolean adjustCenterIfPastLimits) {
        if (timeLocationMode == TimeLocationMode.FIXED_LOCATION) {
            changeDurationMaintainingCenter(updateDuration, adjustCenterIfPastLimits);
        } else if (timeLocationMode == TimeLocationMode.ROLLING_LATEST) {
            setDurationOrMinimum(updateDuration);
            if (forceTriggerLocationListeners) {
                notifyAllWindowLocationListeners(getCurrentWindowLocation());
            }
        }
    }

    /**
     * Freezes the stored start and duration as a fixed window, switching the mode.
     */
    public synchronized void setFixedLocation() {
        setFixedLocation(windowStartTime, windowStartTime.plus(windowDuration), verticalBounds);
    }

    public synchronized void setFixedLocation(WindowLocation location) {
        setFixedLocation(location.getStartTime(), location.getEndTime(), location.getVerticalBounds());
    }

    /**
     * The limits may be passed in either order; both are clamped into the extent.
     */
    public synchronized void setFixedLocation(Duration firstLimit, Duration secondLimit, VerticalBounds verticalBounds) {
        setTimeLocationMode(TimeLocationMode.FIXED_LOCATION);
        // Sort out the order of the first and second limits
        Duration windowStartTime;
        Duration windowEndTime;
        if (secondLimit.compareTo(firstLimit) >= 0) {
            windowStartTime = firstLimit;
            windowEndTime = secondLimit;
        } else {
            windowStartTime = secondLimit;
            windowEndTime = firstLimit;
        }
        if (windowStartTime.compareTo(minimumExtent) < 0) {
            windowStartTime = minimumExtent;
        }
        if (windowEndTime.compareTo(maximumExtent) > 0) {
            windowEndTime = maximumExtent;
        }
        Duration windowDuration = windowEndTime.minus(windowStartTime);
        // Both change flags are computed before the fields are written, comparing against the
        // clamped duration.
        boolean timeChanged = !(this.windowStartTime.equals(windowStartTime) && this.windowDuration.equals(windowDuration));
        boolean boundsChanged = !Objects.equals(this.verticalBounds, verticalBounds);
        this.windowStartTime = windowStartTime;
        setDurationOrMinimum(windowDuration);
        // Bound notification is allowed only when the time range is unchanged; when the time did
        // change, only the block below notifies.
        setWindowVerticalBounds(verticalBounds, !timeChanged);
        if (timeChanged || boundsChanged) {
            WindowLocation location = new WindowLocation(windowStartTime, windowEndTime, verticalBounds);
            notifyAllWindowLocationListeners(location);
        }
    }

    /**
     * Example: floor 5s and request 2s store 5s.
     */
    private void setDurationOrMinimum(Duration windowDuration) {
        if (minimumWindowDuration.compareTo(windowDuration) > 0) {
            this.windowDuration = minimumWindowDuration;
        } else {
            this.windowDuration = windowDuration;
        }
    }

    /**
     * Listeners run on the caller's thread, and the synchronized callers are still holding this
     * manager's lock.
     */
    private void notifyAllWindowLocationListeners(WindowLocation location) {
        for (WindowLocationListener listener : windowLocationListeners) {
            listener.notifyWindowLocation(location);
        }
    }

    /**
     * Not synchronized itself; callers such as setFixedLocation hold the lock. Listeners run only
     * on a real change.
     */
    public void setTimeLocationMode(TimeLocationMode timeLocationMode) {
        if (timeLocationMode != this.timeLocationMode) {
            this.timeLocationMode = timeLocationMode;
            locationModeListeners.forEach(listener -> listener.notifyModeChanged(timeLocationMode));
        }
    }

    public void addWindowLocationListener(WindowLocationListener listener) {
        windowLocationListeners.add(listener);
    }

    public void addMaximumExtentListener(MaximumTimeExtentListener listener) {
        maximumTimeExtentListeners.add(listener);
    }

    public void addLocationModeListener(TimeLocationModeListener listener) {
        locationModeListeners.add(listener);
    }

    /**
     * True when the mode flag says maximized or the fractions already span 0 to 1.
     */
    public synchronized boolean isYMaximized() {
        return verticalBounds.getVerticalLocationMode() == VerticalLocationMode.MAXIMIZED ||
                (verticalBounds.getMinFraction() <= 0 && verticalBounds.getMaxFraction() >= 1.0);
    }

    /**
     * Converts through the chart's x coordinate; returns 0 when no chart is set.
     */
    public long toRecordNumber(Duration duration) {
        if (window != null) {
            return window.xToRecNumber(window.timeToX(duration));
        }
        return 0;
    }

    /**
     * Returns null when no chart is set.
     */
    public Duration toDuration(long recordNumber) {
        if (window != null) {
            return window.xToTime(window.xFromRecNumber(recordNumber));
        }
        return null;
    }



}
