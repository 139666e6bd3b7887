package application;

import application.chartWindow.tabPanes.controls.CommonStylingConstants;

import javafx.scene.Cursor;
import javafx.scene.layout.Background;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A class to handle the vertical split of the default chart between the top (display) and bottom (options)
 */
public class ChartSplitManager
    {
    // Default height of the bottom region
    public static final double MIN_BOTTOM_HEIGHT = 100;

    // The bottom region that is split
    private final Region bottomRegion;

    // Bottom region values for mouse drag (split position)
    private       double dragStartBottomHeight = -1;
    /**
     * -1 means no drag has started. A drag event without a press would then use -1 as the start
     * values.
     */
    private       double dragStartScreenY      = -1;

    /***********************************************************************************************************************************************
     * Constructor
     * <p>
     * @param outerContainer VBox
     * @param topRegion Region
     * @param divider Pane
     * @param bottomRegion Region
     */
    public ChartSplitManager(VBox outerContainer, Region topRegion, Pane divider, Region bottomRegion)
        {
        //------------------------------------------------------------------------------------------------------
        // Horizontally, everything fills ...
        //------------------------------------------------------------------------------------------------------
        outerContainer.setFillWidth(true);
        //------------------------------------------------------------------------------------------------------

        //------------------------------------------------------------------------------------------------------
        // Bottom region definition
        //------------------------------------------------------------------------------------------------------
        this.bottomRegion = bottomRegion;

        // Min, pref and max are set to the same value so the bottom region has a fixed height and
        // the top region takes the rest.
        bottomRegion.setMinHeight(MIN_BOTTOM_HEIGHT);
        bottomRegion.setPrefHeight(MIN_BOTTOM_HEIGHT);
        bottomRegion.setMaxHeight(MIN_BOTTOM_HEIGHT);
        //------------------------------------------------------------------------------------------------------

        //------------------------------------------------------------------------------------------------------
        // Divider definition
        //------------------------------------------------------------------------------------------------------
        divider.setCursor(Cursor.V_RESIZE);

        // Records the starting height and position, so each drag works from the press point and
        // small errors do not add up.
        divider.setOnMousePressed(event ->
            {
            dragStartBottomHeight = bottomRegion.getHeight();
            dragStartScreenY      = event.getScreenY();
            });

        // The delta is measured in screen coordinates, so it is not affected by any layout
        // movement during the drag.
        divider.setOnMouseDragged(event ->
            {
            double deltaY = event.getScreenY() - dragStartScreenY;
            // Screen Y grows downwards. For example, a 40-pixel drag upward gives deltaY -40,
            // which adds 40 to the height.
            onAdjustBottomHeight(-deltaY);  // drag up = increase bottom height
            });

        // Gives the divider a visible fill so the resize cursor has an area to show on.
        divider.setBackground(Background.fill(CommonStylingConstants.DEFAULT_TOOLBAR_COLOR));
        //------------------------------------------------------------------------------------------------------
        }

    /***********************************************************************************************************************************************
     * Adjust the height
     * <p>
     * @param delta double
     */
    private void onAdjustBottomHeight(double delta)
        {
        // Only negative heights are rejected; the height can go below MIN_BOTTOM_HEIGHT or above
        // the container's height.
        double revisedHeight = dragStartBottomHeight + delta;
        if(revisedHeight < 0)
            {
            return;
            }

        // All three sizes move together to keep the height fixed at the dragged value.
        bottomRegion.setMinHeight(revisedHeight);
        bottomRegion.setPrefHeight(revisedHeight);
        bottomRegion.setMaxHeight(revisedHeight);
        }

    /***********************************************************************************************************************************************
     * Reset any relevant positional information so that if the UI is hidden then we can restore
     * to a default view if needed
     */
    public void resetPositions()
        {
        // Restores the same fixed 100-pixel height that the constructor sets.
        bottomRegion.setMinHeight(MIN_BOTTOM_HEIGHT);
        bottomRegion.setPrefHeight(MIN_BOTTOM_HEIGHT);
        bottomRegion.setMaxHeight(MIN_BOTTOM_HEIGHT);
        }
    }
