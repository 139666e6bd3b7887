/*
 * Builds the Y-Scale menu that sets how the main chart's vertical scale is fitted and zooms the
 * chart window vertically. Two radio items in one toggle group map to the two ScaleMode values on
 * the shared ScaleManager. refreshMenu copies the manager's mode back into the radios while
 * propagation is blocked, so the listener does not write it back. The local zoom item takes the
 * enabled series per axis from the supplier and turns each axis's data limits into fractions of
 * that axis's all-time scale. It merges those fractions, pads them and passes the range to the
 * WindowLocationManager.
 */
package application.chartWindow.tabPanes.controls.scale;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

import location.VerticalBounds;
import location.WindowLocationManager;

import scale.Limits;
import scale.Scale;
import scale.ScaleManager;
import scale.ScaleMode;

public class ScaleSubmenu {
    private Menu menu;
    private WindowLocationManager mainChartWindowLocationManager;
    private RadioMenuItem fitToLocal;
    private RadioMenuItem fitToAllTime;
    private MenuItem fitToYRange;
    private ScaleManager scaleManager;
    private Supplier<Map<String, List<String>>> enabledAxisSeriesSupplier;

    /**
     * While true, the toggle listener ignores selection changes, so radios set from the manager's
     * current mode do not call setScaleMode again.
     */
    private boolean blockValuePropagation = false;
    private MenuItem fullYRange;

    // Constructor
    public ScaleSubmenu(WindowLocationManager mainChartWindowLocationManager, ScaleManager scaleManager,
                        Supplier<Map<String, List<String>>> enabledAxisSeriesSupplier) {
        // This constructor makes its own menu titled Y-Scale; the other constructor appends the
        // same items to a menu the caller supplies.
        Menu scaleMenu = new Menu("Y-Scale");
        initialise(scaleMenu, mainChartWindowLocationManager, scaleManager, enabledAxisSeriesSupplier);
    }

    public ScaleSubmenu(Menu scaleMenu, WindowLocationManager mainChartWindowLocationManager, ScaleManager scaleManager,
                        Supplier<Map<String, List<String>>> enabledAxisSeriesSupplier) {
        initialise(scaleMenu, mainChartWindowLocationManager, scaleManager, enabledAxisSeriesSupplier);
    }

    private void initialise(Menu scaleMenu, WindowLocationManager mainChartWindowLocationManager, ScaleManager scaleManager,
                            Supplier<Map<String, List<String>>> enabledAxisSeriesSupplier) {

        this.menu = scaleMenu;


        // Initialise
        this.mainChartWindowLocationManager = mainChartWindowLocationManager;
        this.scaleManager = scaleManager;
        this.enabledAxisSeriesSupplier = enabledAxisSeriesSupplier;

        ToggleGroup toggleGroup = new ToggleGroup();

        fitToAllTime = new RadioMenuItem("Auto-fit to all time");
        fitToAllTime.setToggleGroup(toggleGroup);

        fitToLocal = new RadioMenuItem("Auto-fit to selection");
        fitToLocal.setToggleGroup(toggleGroup);

        // Only a selection of one of the two radios changes the mode; a null toggle (nothing
        // selected) is ignored.
        toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if(!blockValuePropagation){
                if(newToggle == fitToLocal)
                    scaleManager.setScaleMode(ScaleMode.FIT_TO_LOCAL_LIMITS);
                else if (newToggle == fitToAllTime)
                    scaleManager.setScaleMode(ScaleMode.FIT_TO_ALL_TIME_LIMITS);
            }

        });


        // Zoom to y-range
        fitToYRange = new MenuItem("Zoom to local Y range");
        fitToYRange.setOnAction(event -> doFitToYRange());

        fullYRange = new MenuItem("Zoom to full Y range");
        // Restores the window to the maximized bounds whatever series are enabled.
        fullYRange.setOnAction((event) -> mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.MAXIMIZED_BOUNDS));

        // Add to menu
        menu.getItems().addAll(fitToYRange, fullYRange, new SeparatorMenuItem(), fitToAllTime, fitToLocal);

        // Update radio buttons
        updateScaleMode();
    }

    public void refreshMenu(){
        // Block propagation of user setting values so that
        // calling this method doesn't also fire off auto-scale
        // events
        blockValuePropagation = true;

        // Must run between setting and clearing the flag; otherwise selecting a radio here would
        // fire the listener and reset the mode it just read.
        updateScaleMode();

        blockValuePropagation = false;


        // Set enable/disabled
        boolean disable = scaleManager.getScaleMode() != ScaleMode.FIT_TO_ALL_TIME_LIMITS;
        // The zoom items work only in all-time mode, so they are disabled in any other mode;
        // before the first refreshMenu call they stay enabled.
        fitToYRange.setDisable(disable);
        fullYRange.setDisable(disable);

    }

    /**
     * Selecting one radio deselects the other through the toggle group; a mode other than these
     * two leaves both radios as they were.
     */
    private void updateScaleMode(){
        ScaleMode scaleMode = scaleManager.getScaleMode();

        // Update radio buttons
        switch(scaleMode){
            case FIT_TO_LOCAL_LIMITS:
                fitToLocal.setSelected(true);
                break;
            case FIT_TO_ALL_TIME_LIMITS:
                fitToAllTime.setSelected(true);
                break;
        }
    }

    public Menu getMenu(){
        return menu;
    }

    private void doFitToYRange(){
        // Get all the enabled series per axis
        Map<String, List<String>> enabledAxisSeriesMap = enabledAxisSeriesSupplier.get();

        // With no axes, or only axes with empty series lists, the method returns and the window
        // keeps its bounds.
        boolean anyEnabledSeries = !enabledAxisSeriesMap.isEmpty() &&
                enabledAxisSeriesMap.values().stream().anyMatch(strings -> !strings.isEmpty());

        if(!anyEnabledSeries)
            return;

        // The scale is computed over maximized bounds in all-time mode, so it gives the full range
        // that the window fractions are measured against.
        Map<String, Scale> scaleMap = scaleManager.getScale("MainChart",
                enabledAxisSeriesMap, VerticalBounds.MAXIMIZED_BOUNDS, ScaleMode.FIT_TO_ALL_TIME_LIMITS);

        // Find window bounds for each axis (positions in max-scaled bounds)
        Map<String, Limits> combinedAxisLimits = scaleManager.getCombinedAxisLimitsWithoutForceZero("MainChart",
                enabledAxisSeriesMap);

        // The values start inverted so that the first valid axis sets both; if no axis yields
        // bounds, max stays below min.
        double maxFraction = 0.0;
        double minFraction = 1.0;


        // For enabled axes, also check if it is in enabled axis series map
        Set<Map.Entry<String, Limits>> entries = combinedAxisLimits.entrySet().stream()
                .filter(entry -> enabledAxisSeriesMap.containsKey(entry.getKey()))
                .collect(Collectors.toSet());

        for (Map.Entry<String, Limits> axisLimitsEntry : entries) {
            // Keys are lower-cased before lookup, so an axis stored in the maps under a name with
            // capitals finds no match and is skipped.
            String axisIdentifier = axisLimitsEntry.getKey().toLowerCase();
            Optional<VerticalBounds> boundsOptional = generateBounds(axisIdentifier, scaleMap, combinedAxisLimits);
            if(boundsOptional.isPresent()){
                VerticalBounds bounds = boundsOptional.get();
                maxFraction = Math.max(maxFraction, bounds.getMaxFraction());
                minFraction = Math.min(minFraction, bounds.getMinFraction());
            }
        }

        // No axis yielded bounds, so the window is left as it is.
        if(maxFraction < minFraction)
            return;

        // Each axis's bounds are already clamped; this clamp keeps the merged range within the
        // window too.
        maxFraction = Math.min(maxFraction, 1.0);
        minFraction = Math.max(minFraction, 0.0);

        // Add small margin
        double margin = 10.0/100.0;
        // Example: fractions 0.2 and 0.6 give range 0.4 and adjust 0.1*0.4/2 = 0.02, so the window
        // becomes 0.18 to 0.62, then is clamped again so the margin cannot go past 0 or 1.
        double range = maxFraction - minFraction;
        double adjust = margin*range/2.0;


        maxFraction += adjust;
        minFraction -= adjust;
        maxFraction = Math.min(maxFraction, 1.0);
        minFraction = Math.max(minFraction, 0.0);

        mainChartWindowLocationManager.setWindowVerticalBounds(VerticalBounds.createFractionBounds(minFraction, maxFraction));
    }

    /**
     * Returns empty when either the scale map or the limits map has no entry for the axis.
     */
    private static Optional<VerticalBounds> generateBounds(String axisIdentifier, Map<String, Scale> scaleMap, Map<String, Limits> combinedAxisLimits){
        if(!scaleMap.containsKey(axisIdentifier) || !combinedAxisLimits.containsKey(axisIdentifier)){
            return Optional.empty();
        } else {
            Scale fullScale = scaleMap.get(axisIdentifier);
            Limits limits = combinedAxisLimits.get(axisIdentifier);

            return getVerticalBounds(fullScale, limits);
        }
    }

    /**
     * Limits that are infinite, NaN, or exactly Double.MAX_VALUE or Double.MIN_VALUE are rejected
     * before any fraction is computed.
     */
    private static Optional<VerticalBounds> getVerticalBounds(Scale fullScale, Limits limits) {
        double maximumWithoutForceZero = limits.getMaximumWithoutForceZero();
        double minimumWithoutForceZero = limits.getMinimumWithoutForceZero();

        if(Double.isInfinite(maximumWithoutForceZero) || Double.isInfinite(minimumWithoutForceZero) ||
                Double.isNaN(maximumWithoutForceZero) || Double.isNaN(minimumWithoutForceZero) ||
                Double.MAX_VALUE == minimumWithoutForceZero || Double.MAX_VALUE == maximumWithoutForceZero ||
                Double.MIN_VALUE == minimumWithoutForceZero|| Double.MIN_VALUE == maximumWithoutForceZero){
            return Optional.empty();
        }

        double magnitudeScaleFactor = fullScale.getMagnitudeScaleFactor();
        double fullScaleMinimum = fullScale.getScaleMinimum();
        double fullScaleMaximum = fullScale.getScaleMaximum();

        double fullScaleRange = fullScaleMaximum - fullScaleMinimum;

        // Get magnitude scaled limits
        double maximum = maximumWithoutForceZero / magnitudeScaleFactor;
        // The limits are divided by the scale's magnitude factor so they share units with the
        // scale minimum and maximum.
        double minimum = minimumWithoutForceZero / magnitudeScaleFactor;

        // Example: scale 0 to 200, factor 10, limits 400 to 1200 give minimum 40 and maximum 120,
        // so the fractions are 0.2 and 0.6.
        double maxFraction = (maximum - fullScaleMinimum) / fullScaleRange;
        double minFraction = (minimum - fullScaleMinimum) / fullScaleRange;

        // Cap upper val at max and bottom at zero
        maxFraction = Math.min(maxFraction, 1.0);
        // Only the upper fraction is capped and only the lower one is floored, so data lying
        // wholly outside the scale still leaves an inverted or out-of-range pair for the next
        // check.
        minFraction = Math.max(minFraction, 0.0);

        // Something not right
        if(maxFraction < minFraction || maxFraction > 1 || maxFraction < 0 || minFraction < 0 || minFraction > 1)
            return Optional.empty();

        // The fraction bounds put the axis's data range within the all-time scale; the caller
        // merges them across axes.
        return Optional.of(VerticalBounds.createFractionBounds(minFraction, maxFraction));
    }

}
