/*
 * Holds the controls the layout FXML injects by field name; BreakerControlsWindow fills the scroll
 * panes and tabs with the pattern editor, hot-swap and signal-assignment views.
 */
package breaker.view;

import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class BreakerControlsWindowLayout {


    @FXML
    public ScrollPane patternScroll;

    @FXML
    public ScrollPane hotSwapScroll;

    /**
     * Selection changes on this pane tell the hot-swap view whether its tab is the selected one.
     */
    @FXML
    public TabPane breakerTabs;

    @FXML
    public Tab signalAssignmentTab;

    @FXML
    public Tab hotSwapPatternsTab;

    @FXML
    public Tab patternEditorTab;
}
