package application;

import annotations.Annotations;

import breaker.model.support.BreakerSupport;

import externalInterface.ConnectionMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Holds application wide global variables
 */
public class Globals
{
    // The JavaFX application stage.
    public static Stage primaryStage;

    // list of icons for the primary stage and dialogues
    public static final List<Image> applicationIcons = new ArrayList<>();

    // flag to indicate that we are in the process of exiting the application
    public static boolean exitRequested = false;

    // pointer to the menu item when we switch views; used to disable switching
    public static MenuItem mnuDisplayChart, mnuDisplayTimeline;

    // used to indicate if a data file has been selected in the Open dailog.
    // If not initially set, and an auto-stream is detected then the selected archive file can be replaced by the auto-stream file.
    public static StringProperty selectedArchive = new SimpleStringProperty(null);

    // globals for the JavaFX application stage
    public static ChartWindowInterface chartWindowClass = null;
    public static SaveAsInterface saveClass = null;
    public static ExportToCSVInterface exportToCSVClass = null;
    public static TimelineMenuInterface timelineMenuClass = null;
    public static StreamingInterface streamingInterfaceClass = null;
    /**
     * An atomic type is used so it can be read and changed from threads other than the FX thread.
     */
    public static AtomicBoolean allowGUI = new AtomicBoolean(true);

    // the initial state of the various check boxes used when we start streaming
    public static final StreamControlProperties STREAM_CONTROL_PROPERTIES = new StreamControlProperties();

    // globals for Annotations
    public static Annotations annotations = null;

    // CCS Stage
    public static Stage ccsStage;
    public static MenuItem mnuStatsGridWin;

    /**
     * Starts as false, which means CSV export is enabled by default.
     */
    public static final BooleanProperty csvExportDisabledProperty = new SimpleBooleanProperty(false);

    public static String windowTitleBase;
    public static boolean hideCCS = false;
    public static boolean minimiseCCS = false;

    public static qpsMainController qpsMainController;

    /**
     * Stays null until something outside this class assigns it.
     */
    public static BreakerSupport standaloneBreakerSupport = null;

    /**
     * Application state, starting at INITIAL.
     */
    public static QPSStateChange qpsStateChange = QPSStateChange.INITIAL ;

    /**
     * One monitor instance is shared by the whole application and made when the class loads.
     */
    public static final ConnectionMonitor connectionMonitor = new ConnectionMonitor();

}
