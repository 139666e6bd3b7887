package timeline;

import chart2d.FXChart2d;
import chart2d.PanDirection;

import channelValues.XWidget;
import channelValues.YWidget;

import application.ChartWindowController;
import application.Globals;

import eventCanvas.EcnDragNavigation;
import eventCanvas.EventCanvas;

import chartUtils.Quadrents;
import chartUtils.SpecificKeyDetectionHandler;

import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.WindowLocation;
import location.WindowLocationManager;

public class TimelineHighlightRegion {
   private final ChartWindowController      chartWindowController;
   private       FXChart2d                  timeline2dCanvas;
   private       MainChartTimelineContextMenu  timelineContextMenu;
   // drag highlight data area
   private Point2D                          replacementHighlightStartDragPoint = null;
   private Point2D                          lastPanDragPoint                   = null;
   private Point2D                          dragResizeMaintainPoint            = null;

   // Event Handler declarations
   private EventHandler<MouseEvent>         timeline2dCanvasSetDataCanvasOnMouseOver;
   private EventHandler<MouseEvent>         timeline2dCanvasSetDataCanvasOnMouseExited;
   private EventHandler<MouseEvent>         timeline2dCanvasSetDataCanvasMouseHandler;
   private EventHandler<MouseEvent>         timeline2dCanvasSetDataAreaOnMouseDragged;
   private EventHandler<MouseEvent>         timeline2dCanvasSetDataAreaOnMouseReleased;
   private EventHandler<MouseEvent>         timeline2dCanvasSetDataAreaOnMousePressed;
   private EventHandler<ScrollEvent>        timeline2dCanvasSetDataAreaOnScroll;
   // Filters for Keys
   private final     SpecificKeyDetectionHandler  escKeyDetectionHandler = new SpecificKeyDetectionHandler(KeyCode.ESCAPE);
   // used to check for mouse in area
   private Pane                             innerChartWinTimelinePane;

   // Subscriptios declarations
   private                WindowLocation            preDragLocation        = null;
   private final          WindowLocationManager     mainChartWindowLocationManager;
   private final          WindowLocationManager     timelineWindowLocationManager;
   /** dragging Region */
   private final   AtomicBoolean                    dragging          = new AtomicBoolean(false);
   /** timeline region coordinates and extent control */
   private EventCanvas                      timeline2dEventCanvas;
   private boolean                          repositionByPanning  = false;
   // live repositioning to keep window moving instead of requiring release after each move
   private boolean                          liveRepositioning    = true; //!todo set this depending on GlobeSettings.liveRepositioning
   private double lastX = 0;
   private double lastY = 0;
   private long   lastTime = System.currentTimeMillis();
   private static final int DELAY = 500; // [ms]
   private boolean panRequired = false;


   /**
    * Constructor for the timeline highlight region
    *
    * @param chartWindowController is the controller for the chart window
    */
   public TimelineHighlightRegion(ChartWindowController chartWindowController) {
      this.chartWindowController = chartWindowController;
      mainChartWindowLocationManager = chartWindowController.getMainChartWindowLocationManager();
      timelineWindowLocationManager = chartWindowController.getTimelineWindowLocationManager();
      initialise();
   }

   private void initialise() {
      /***** Establish local references *****/
      this.timeline2dCanvas = chartWindowController.getTimelineCanvas();
      this.timelineContextMenu = chartWindowController.getTimelineContextMenu();
      this.timeline2dEventCanvas = timeline2dCanvas.getMouseEventArea();
      this.innerChartWinTimelinePane = chartWindowController.getInnerChartWinTimelinePane();

      // TIMELINE HANDLERS
      // test to see if we have to handle the cursor image change
      timeline2dCanvasSetDataCanvasOnMouseOver = this::testForCursorChange;

      timeline2dCanvasSetDataCanvasOnMouseExited = event -> {
         Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
      };

      // This handler prepares the program for the mouse press events
      timeline2dCanvasSetDataCanvasMouseHandler = event -> {
         if (timelineContextMenu.isShowing()) {
            timelineContextMenu.hide();
         }

         if (event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY)) {
            EventCanvas ec = this.timeline2dCanvas.getMouseEventArea();
            timelineContextMenu.show(ec, event);
         }
         if (event.getButton().equals(MouseButton.PRIMARY)) {
            if (event.getClickCount() == 2) {
               // double click
               dragging.set(false);
               Point2D translatedPoint = translateMousePointToChartPoint(event);
               double x = translatedPoint.getX();
               // apply fixed window (keep duration and center on clicked point)
               Duration revisedCenter = timeline2dCanvas.xToTime(x);
               Duration intendedWindowDuration = mainChartWindowLocationManager.getCurrentWindowLocation().getDuration();
               // Half the current window duration, rounded to whole nanoseconds; e.g. a 10 s
               // window gives 5,000,000,000 ns, so the clicked time becomes the centre and the
               // duration is kept.
               long centerDelta = Math.round(intendedWindowDuration.toNanos() / 2.0); //! this is brute force -- it does not do any resizing trick at boundary -- for now, do simple SW clamping
               Duration revisedStart = revisedCenter.minusNanos(centerDelta);
               Duration revisedEnd = revisedStart.plus(intendedWindowDuration);
               // ! clamp in mainchart window location manager
               mainChartWindowLocationManager.setFixedLocation(revisedStart, revisedEnd, VerticalBounds.MAXIMIZED_BOUNDS);
            }
         }

      };

      timeline2dCanvasSetDataAreaOnMouseDragged = event -> {
         // Only primary-button drags that are not popup triggers move or resize the highlight.
         if (!(event.isPrimaryButtonDown()) || event.isPopupTrigger()) return;
         // Primary button down but not popup trigger.
         //    this is a drag event.
         //    test for the drag dragging highlight region on the data area
         Point2D translatedPoint = translateMousePointToChartPoint(event);   // coordinates point as if mouse event is on event canvas.

         // Drags starting over an X or Y cursor widget are left to that widget and do not affect
         // the highlight.
         if (isPointInCursor(event)) return;

         double x = translatedPoint.getX();
         double y = translatedPoint.getY();
         dragging.set(true);
         // update cursor
         Cursor highlightDataAreaCursor = timeline2dCanvas.getDragNavigationHighlight().getCursor();
         repositionByPanning = false;
         liveRepositioning = chartWindowController.liveRepositioningProperty().get();
         // Only one drag mode is active per gesture: resize takes priority over pan, and pan over
         // drawing a new region, matching which field the press handler set.
         if (dragResizeMaintainPoint != null) {
            // dragResizeMaintainPoint != null when we are resizing the current highlight window.
            if (highlightDataAreaCursor.equals(Cursor.E_RESIZE) || highlightDataAreaCursor.equals(Cursor.W_RESIZE)) {
               timeline2dCanvas.resizeHighlightToXCoordinates(x, dragResizeMaintainPoint.getX());
            } else if (highlightDataAreaCursor.equals(Cursor.S_RESIZE) || highlightDataAreaCursor.equals(Cursor.N_RESIZE)) {
               timeline2dCanvas.resizeHighlightToYCoordinates(y, dragResizeMaintainPoint.getY());
            } else {
               timeline2dCanvas.resizeHighlightToPointMaxAndMinCoordinates(new Point2D(x,y),dragResizeMaintainPoint);
            }
         } else if (this.lastPanDragPoint != null) {
            // lastPanDragPoint != null  when we are dragging to pan the highlight window across the dataArea.
            double dragX = lastPanDragPoint.getX();
            double dragY = lastPanDragPoint.getY();
            double deltaX = x - dragX;
            double deltaY = y - dragY;
            // if window is full vertical, only do x pan (and not change the vertical bounds).
            double yDelta = (mainChartWindowLocationManager.isYMaximized()) ? (double) 0 : deltaY;
            timeline2dCanvas.highlightArea_move(deltaX, yDelta);
            repositionByPanning  = true;
            // The pan point is advanced every event, so each move applies only the incremental
            // delta since the previous drag event.
            lastPanDragPoint = new Point2D(x, y);
         } else if (replacementHighlightStartDragPoint != null) {
            // This sets the boolean for a zoom window desired.
            Point2D dragEndTimelinePoint = new Point2D(x, y);
            timeline2dCanvas.highlightArea_RegionDraw(replacementHighlightStartDragPoint, dragEndTimelinePoint);
         }

         // With live repositioning off, each drag event records the highlight position and time;
         // the timer compares against these to detect that the drag has paused.
         if(!liveRepositioning){
            // 1.check for cursor not moving for awhile (~500 ms and has moved over the windows)
            lastX = timeline2dCanvas.dragNavigationHighlight.getX();
            lastY = timeline2dCanvas.dragNavigationHighlight.getY();
            lastTime = System.currentTimeMillis();
            // 2. timer task fires x after 500 ms to check if cursor has not moved --> if so update
            panRequired = true;
         }

         // With live repositioning on, every drag event immediately pushes the highlight to the
         // main chart, panning when moving and refitting when resizing or drawing.
         if (liveRepositioning) {
            // 1. set main chart to the text of the highlighted region.
            if(repositionByPanning) {
               panMainChartLocationToHighlightPosition();
            } else {
               updateMainChartLocationFromHighlightPosition();
            }
         }
      };


      Timer timer = new Timer(true);
      // The timer thread is a daemon, so it never keeps the JVM alive; it runs off the JavaFX
      // thread and reads lastX, lastY, lastTime and panRequired without synchronization, polling
      // every 50 ms from the start. The main chart update itself is handed to the JavaFX thread.
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            long currentTime = System.currentTimeMillis();
            double currentX = timeline2dCanvas.dragNavigationHighlight.getX();
            double currentY = timeline2dCanvas.dragNavigationHighlight.getY();

            // check if the cursor has not moved for at least DELAY duration and the position has moved
            if (currentX == lastX && currentY == lastY && currentTime - lastTime >= DELAY && panRequired) {

               // Clearing the flag makes each pause produce one main chart update rather than one
               // every 50 ms tick; it is cleared before the update is posted so a drag event in
               // between sets it again.
               panRequired = false;
               // update the main chart position if necessary
               Platform.runLater(() -> {
                  if (repositionByPanning && !liveRepositioning) {
                     panMainChartLocationToHighlightPosition();
                  } else {
                     updateMainChartLocationFromHighlightPosition();
                  }
               });
            }
         }
      }, 0, 50); // check every 50 milliseconds whether a pan to the main chart is required or not


      timeline2dCanvasSetDataAreaOnMouseReleased = event -> {
         // On release a still-pending deferred update is applied at once, so the main chart
         // matches the highlight even if the user lets go before the 500 ms pause elapses.
         if (panRequired) {
            panRequired = false;
            if (repositionByPanning && !liveRepositioning) {
               panMainChartLocationToHighlightPosition();
            } else {
               updateMainChartLocationFromHighlightPosition();
            }
         }
         if (dragging.get()) {
            // re-establish the location in mainChartLocationManager if cancel key is pressed
            boolean cancelDetected = escKeyDetectionHandler.isDetected();
            if (cancelDetected) {
               // Escape held during a drag restores the location captured at press time, undoing
               // any live or deferred repositioning made during the drag.
               if (preDragLocation != null) mainChartWindowLocationManager.setFixedLocation(preDragLocation);
            }
         }
         // All drag state is cleared on every release, so the next press starts from none of
         // resize, pan or new-region modes; the dragged handler picks its mode by which of these
         // fields is non-null.
         escKeyDetectionHandler.reset();  // toggles to NOT DETECTED.
         preDragLocation = null;
         replacementHighlightStartDragPoint = null;
         lastPanDragPoint = null;
         dragResizeMaintainPoint = null;
         dragging.set(false);
      };

      timeline2dCanvasSetDataAreaOnMousePressed = event -> {

         Point2D originalPoint = new Point2D(event.getX(), event.getY());
         boolean originalPointInChart = isPointInChart(originalPoint);
         Point2D translatedPoint = translateMousePointToChartPoint(event);


         // Presses on a cursor widget start no highlight drag, so none of the drag mode fields are
         // set.
         if (isPointInCursor(event)) return;

         double x = translatedPoint.getX();
         double y = translatedPoint.getY();
         escKeyDetectionHandler.reset();  // clear any prior escapes

         // The location at press time is kept so an Escape during the drag can restore it on
         // release.
         preDragLocation = mainChartWindowLocationManager.getCurrentWindowLocation(); // get presslocation.
         //! note preDragLocation no longer needed if using invert transforms.  leave it here
         //! in case.  All commands below carefully wrapped on point if it is not in dataArea

         // Is the point clicked in the Rectangle area?
         boolean  isPointInsideRectangle = originalPointInChart &&
                 (timeline2dCanvas.getDragNavigationHighlight().isPointInArea(x,y));
         // A press in the thin strip just outside a small highlight counts as inside, so edge
         // grabs work even when the highlight is narrower or shorter than its transition size.
         if (!isPointInsideRectangle && originalPointInChart) {
            boolean mouseWithinBoundaries = isMousePointerWithinThinStripRegion(translatedPoint);
            if (mouseWithinBoundaries){
               isPointInsideRectangle = true;
            }
         }
         // Is the point clicked in one of the corners?
         Quadrents quad=timeline2dCanvas.getDragNavigationHighlight().isPointInActiveQuadrant(x, y);
         boolean  isPointInsideActiveArea = originalPointInChart && (quad!=Quadrents.qUnk);

         // Is the point in the drag handle yet?
         boolean grabHandles = originalPointInChart && timeline2dCanvas.getDragNavigationHighlight().isGrabHandlesShowing() && timeline2dCanvas.getDragNavigationHighlight().isPointAtGrabHandleCircle(x, y);
         Point2D currentStartEndPoints[] = timeline2dCanvas.dragNavigationHighlight.getStartEndPoints();

         // Inside the body or on a grab handle: an edge resize cursor selects resize from the
         // opposite edge, any other cursor selects panning; corners are handled separately below.
         if (grabHandles || isPointInsideRectangle && !isPointInsideActiveArea)
         {
            // handle dragging to reposition window
            // omits excursion area -- if position is outside of dataAreawe still pan
            Cursor highlightDataAreaCursor = timeline2dCanvas.getDragNavigationHighlight().getCursor();
            // update cursor
            if (highlightDataAreaCursor.equals(Cursor.E_RESIZE) ) {
               // The maintain point is the fixed edge during a resize: the start point for an east
               // drag, the end point for a west drag.
               dragResizeMaintainPoint = currentStartEndPoints[0]; //codes easier on technique where first point is the "maintain" point.
            } else if( highlightDataAreaCursor.equals(Cursor.W_RESIZE) ) {
               dragResizeMaintainPoint = currentStartEndPoints[1];
            } else if (highlightDataAreaCursor.equals(Cursor.N_RESIZE)) {
               dragResizeMaintainPoint = currentStartEndPoints[1];
            } else if (highlightDataAreaCursor.equals(Cursor.S_RESIZE)) {
               dragResizeMaintainPoint = currentStartEndPoints[0];
            } else {
               lastPanDragPoint = new Point2D(x, y);
            }
         } else {
            // Handle dragging corners to resize highlight window
            // dragging corners is subset of dragging on PRIMARY.
            // revision handles excursion area.
            if (isPointInsideActiveArea) {
               // Each corner keeps the diagonally opposite corner fixed, built from the x of one
               // stored point and the y of the other.
               switch (quad) {
                  case qI:
                     // In the top right corner
                     dragResizeMaintainPoint = new Point2D(currentStartEndPoints[0].getX(),currentStartEndPoints[1].getY());
                     break;
                  case qII:
                     // In the top left corner
                     dragResizeMaintainPoint = new Point2D(currentStartEndPoints[1].getX(),currentStartEndPoints[1].getY());
                     break;
                  case qIII:
                     // In the bottom left corner
                     dragResizeMaintainPoint = new Point2D(currentStartEndPoints[1].getX(),currentStartEndPoints[0].getY());
                     break;
                  case qIV:
                     // In the bottom right area
                     dragResizeMaintainPoint = new Point2D(currentStartEndPoints[0].getX(),currentStartEndPoints[0].getY());
                     break;
                  default:
               }
            } else {
               //Point is not inside rectangle, and not active area, but is in the data area
               // This sets the boolean for dragging a window for another area
               replacementHighlightStartDragPoint = new Point2D(x, y);
            }
         }
      };

      timeline2dCanvasSetDataAreaOnScroll = event -> {
         //! deal with new 3d location history stack, ignoring the case of overwriting timeline with time selection
         // and scrolling ahead in stack for now

         // ignore for live streaming..  streaming is based on ring buffer.
         if(chartWindowController.getIsStreamRunningProperty().get())return;

         //! revise this
         if (timelineWindowLocationManager.getLocationMode()!= TimeLocationMode.MAXIMIZED) {
            // Positive scroll delta pans left, otherwise right, by 5% of the timeline window; when
            // the timeline is maximized the scroll is forwarded to the main chart handler instead.
            PanDirection panDirection = (event.getDeltaY()>0)? PanDirection.LEFT: PanDirection.RIGHT;
            timelineWindowLocationManager.panByFraction(.05,panDirection);
         } else {
            chartWindowController.getChartWindowHighlightRegion().mainChart2dCanvasDataAreaOnScroll(event,false);
         }

      };
      // Add the escape key detection handler to the scene
      Scene scene = Globals.primaryStage.getScene();
      // Registered for both press and release so the handler can track Escape across a drag; it is
      // reset on each press and release.
      scene.addEventHandler(KeyEvent.KEY_PRESSED,escKeyDetectionHandler);
      scene.addEventHandler(KeyEvent.KEY_RELEASED,escKeyDetectionHandler);
   }

   // Used to test for pointer in area on a window.
   private static boolean isPointInArea(Point2D topLeft, Point2D bottomRight, Point2D point) {
      return point.getX() >= topLeft.getX() &&
            point.getX() <= bottomRight.getX() &&
            point.getY() >= topLeft.getY() &&
            point.getY() <= bottomRight.getY();
   }

   // This routine translates the standard points (with relation to the scene and actual display) down to the
   // coordinate system of the data area.
   // All silly complexity to translate event from mouse point to the timeline event canvas coordinates .
   //   Only reason for this is events are registered on timeline mouseTestCanvas, and not on the parentCanvas
   //   x,y position for event must be translated for offset of the parentCanvas relative to the mouseTestCanvas.
   private Point2D translateMousePointToChartPoint (Point2D  mousePoint) {
      // The mouse point is offset by the event canvas position relative to the timeline pane in
      // scene coordinates, then clamped to the canvas; e.g. a canvas 40 px right of the pane maps
      // pane x=100 to 60, and pane x=10 to 0.
      int splitpaneMinX;             // X location of splitpane in scene
      int splitpaneMinY;             // Y location of splitpane in scene
      int eventCanvasMinX;           // X location of child canvas in scene
      int eventCanvasMinY;           // Y location of child canvas in scene
      int eventCanvasW;              // Width of child canvas
      int eventCanvasH;              // Height of child canvas
      int dx;                        // x correction required
      int dy;                        // y correction required
      int eventCanvasX;              // x location of mouse click on event canvas
      int eventCanvasY;              // y location of mouse click on event canvas

      // get both the bonds and scene location
      Bounds splitpaneBoundsLocal = innerChartWinTimelinePane.getBoundsInLocal();
      Bounds splitpaneBoundsScene = innerChartWinTimelinePane.localToScene(splitpaneBoundsLocal);

      splitpaneMinX = (int) splitpaneBoundsScene.getMinX();
      splitpaneMinY = (int) splitpaneBoundsScene.getMinY();

      Bounds eventCanvasBoundsLocal = timeline2dEventCanvas.getBoundsInLocal();
      Bounds eventCanvasBoundsScene = timeline2dEventCanvas.localToScene(eventCanvasBoundsLocal);

      eventCanvasMinX = (int) eventCanvasBoundsScene.getMinX();
      eventCanvasMinY = (int) eventCanvasBoundsScene.getMinY();
      eventCanvasW = (int) eventCanvasBoundsScene.getWidth();
      eventCanvasH = (int) eventCanvasBoundsScene.getHeight();

      dx = eventCanvasMinX - splitpaneMinX;
      dy = eventCanvasMinY - splitpaneMinY;

      eventCanvasX = (int) (mousePoint.getX() - dx);
      eventCanvasY = (int) (mousePoint.getY() - dy);

      // These routines limit the scales to not go off the canvas
      int i;
      // Clamping keeps the result within [0, width] and [0, height], so points outside the canvas
      // map onto its nearest edge.
      if (eventCanvasX < 0) eventCanvasX = 0;
      i = eventCanvasW;
      if (eventCanvasX > i) eventCanvasX = i;

      i = eventCanvasH;
      if (eventCanvasY < 0) eventCanvasY = 0;
      if (eventCanvasY > i) eventCanvasY = i;
      return new Point2D(eventCanvasX, eventCanvasY);
   }

   private Point2D translateMousePointToChartPoint (MouseEvent event) {
      return translateMousePointToChartPoint(new Point2D(event.getX(),event.getY()));
   }

   // Check to see if the mouse pointer is in the Cursor
   private boolean isPointInCursor(MouseEvent event){
      return isPointInCursor(new Point2D(event.getX(), event.getY()));
   }

   // Check to see if any of the Cursors are in the area
   private boolean isPointInCursor(Point2D point) {
      // Function variables
      boolean inCursor = false;

      List<XWidget> xCursors = timeline2dCanvas.getXYCursors().getXCursors();
      // Now we need to test to see if the pointer point for any of the Cursors
      for (XWidget xCursor : xCursors){
         double xCursor_x = xCursor.getTranslateX() + xCursor.getLayoutX() + XWidget.getNormalHalfWidth();
         double xCursor_y = xCursor.getTranslateY() + xCursor.getLayoutY() + XWidget.getNormalHalfHeight();

         // Each X cursor hit box extends beyond its normal half size by half its current width and
         // height on every side.
         double xTolerance = xCursor.getWidth()/2;
         double yTolerance = xCursor.getHeight()/2;
         Point2D topLeftCursor = new Point2D(xCursor_x-XWidget.getNormalHalfWidth()-xTolerance,xCursor_y-XWidget.getNormalHalfHeight()-yTolerance);
         Point2D bottomRightCursor = new Point2D(xCursor_x+XWidget.getNormalHalfWidth()+xTolerance,xCursor_y+XWidget.getNormalHalfHeight()+yTolerance);

         // Now we compare the locations
         inCursor |= isPointInArea(topLeftCursor,bottomRightCursor,point);
      }

      List<YWidget> yCursors = timeline2dCanvas.getXYCursors().getYCursors();
      for (YWidget yCursor : yCursors){
         double yCursor_x = yCursor.getTranslateX() + yCursor.getLayoutX() + YWidget.getHalfWidth();
         double yCursor_y = yCursor.getTranslateY() + yCursor.getLayoutY() + YWidget.getHalfHeight();

         // May need a small tolerance, all the following was in the pdf.
         double tolerance = 5;

         Point2D topLeftCursor = new Point2D(yCursor_x-YWidget.getHalfWidth()-tolerance,yCursor_y-YWidget.getHalfHeight()-tolerance);
         Point2D bottomRightCursor = new Point2D(yCursor_x+YWidget.getHalfWidth()+tolerance,yCursor_y+YWidget.getHalfHeight()+tolerance);

         // Now we compare the locations
         inCursor |= isPointInArea(topLeftCursor,bottomRightCursor,point);
      }

      return inCursor;
   }

   // This routine finds out if the pointer is inside the chart area (translated from the area panel position).
   //todo: redo this copied code to take a single shared reference allowing use of dataAreaCursor
   private boolean isPointInChart(Point2D point) {
      // all the following is just definitions.
      int splitpaneMinX;             // X location of splitpane in scene
      int splitpaneMinY;             // Y location of splitpane in scene
      int eventCanvasMinX;           // X location of child canvas in scene
      int eventCanvasMinY;           // Y location of child canvas in scene
      int eventCanvasW;              // Width of child canvas
      int eventCanvasH;              // Height of child canvas
      int dx;                        // x correction required
      int dy;                        // y correction required
      int eventCanvasX;              // x location of mouse click on event canvas
      int eventCanvasY;              // y location of mouse click on event canvas

      // get both the bonds and scene location
      Bounds splitpaneBoundsLocal = innerChartWinTimelinePane.getBoundsInLocal();
      Bounds splitpaneBoundsScene = innerChartWinTimelinePane.localToScene(splitpaneBoundsLocal);

      splitpaneMinX = (int) splitpaneBoundsScene.getMinX();
      splitpaneMinY = (int) splitpaneBoundsScene.getMinY();


      Bounds eventCanvasBoundsLocal = timeline2dEventCanvas.getBoundsInLocal();
      Bounds eventCanvasBoundsScene = timeline2dEventCanvas.localToScene(eventCanvasBoundsLocal);

      eventCanvasMinX = (int) eventCanvasBoundsScene.getMinX();
      eventCanvasMinY = (int) eventCanvasBoundsScene.getMinY();
      eventCanvasW = (int) eventCanvasBoundsScene.getWidth();
      eventCanvasH = (int) eventCanvasBoundsScene.getHeight();

      dx = eventCanvasMinX - splitpaneMinX;
      dy = eventCanvasMinY - splitpaneMinY;

      eventCanvasX = (int) (point.getX() - dx);
      eventCanvasY = (int) (point.getY() - dy);

      if (eventCanvasX < 0) return false;
      if (eventCanvasX > eventCanvasW) return false;

      if (eventCanvasY < 0) return false;
      return eventCanvasY <= eventCanvasH;

   }

   /**
    * Refits the main chart to the highlight: corner order is normalized with min and max, x and y
    * are clamped to the event canvas, and both time range and vertical bounds are set.
    */
   private void updateMainChartLocationFromHighlightPosition() {
      // create a new range for the new highlight positions
      Point2D[] startEndPoints = timeline2dCanvas.dragNavigationHighlight.getStartEndPoints();
      double minXCoord = Math.min(startEndPoints[0].getX(),startEndPoints[1].getX());
      double maxXCoord = Math.max(startEndPoints[0].getX(),startEndPoints[1].getX());
      minXCoord = Math.max(0,minXCoord);
      maxXCoord = Math.min(timeline2dCanvas.getMouseEventArea().getWidth(), maxXCoord);
      Duration revisedStart = timeline2dCanvas.xToTime(minXCoord);
      Duration revisedEnd = timeline2dCanvas.xToTime(maxXCoord);
      // set vertical bounds
      double minScreenY = Math.min(startEndPoints[0].getY(),startEndPoints[1].getY());
      double maxScreenY = Math.max(startEndPoints[0].getY(),startEndPoints[1].getY());
      minScreenY = Math.max(0,minScreenY);
      maxScreenY = Math.min(timeline2dCanvas.getMouseEventArea().getHeight(), maxScreenY);
      VerticalBounds revisedBounds = timeline2dCanvas.getVerticalBoundsFromYCoords(minScreenY, maxScreenY); // revisedScale should come directly from timeline, not maingraph
      // ! save revised vertical bounds in manager
      // ! set the requested location (time start, time duration, (scale range part of new vertical structure))

      mainChartWindowLocationManager.setFixedLocation(revisedStart, revisedEnd, revisedBounds);

   }

   /**
    * Moves the main chart without changing its duration; x is not clamped here, so positions at or
    * beyond either edge snap to the minimum extent or to the maximum extent minus the current
    * duration.
    */
   private void panMainChartLocationToHighlightPosition() {
      // create a new range for the new highlight positions
      Point2D[] startEndPoints = timeline2dCanvas.dragNavigationHighlight.getStartEndPoints();
      double minXCoord = Math.min(startEndPoints[0].getX(),startEndPoints[1].getX());
      double maxXCoord = Math.max(startEndPoints[0].getX(),startEndPoints[1].getX());

      // set vertical bounds
      double minScreenY = Math.min(startEndPoints[0].getY(),startEndPoints[1].getY());
      double maxScreenY = Math.max(startEndPoints[0].getY(),startEndPoints[1].getY());
      VerticalBounds revisedBounds = timeline2dCanvas.getVerticalBoundsFromYCoords(minScreenY, maxScreenY); // revisedScale should come directly from timeline, not maingraph
      // ! save revised vertical bounds in manager
      // ! set the requested location (time start, time duration, (scale range part of new vertical structure))

      mainChartWindowLocationManager.setWindowVerticalBounds(revisedBounds);

      WindowLocation currentLocation=mainChartWindowLocationManager.getCurrentWindowLocation();
      // The rounding lets a left edge slightly above zero, below 0.5 px, still snap to the minimum
      // extent.
      if (Math.round(minXCoord)<=0) {
         // Minimal horizontal base position.
         mainChartWindowLocationManager.panToTime(mainChartWindowLocationManager.getMinimumExtent());
      } else if (maxXCoord>=(timeline2dCanvas.getDataAreaWidth()-1)) {
         // Maximal horizontal base position.
         mainChartWindowLocationManager.panToTime(mainChartWindowLocationManager.getMaximumExtent().minus(currentLocation.getDuration()));
      } else {
         Duration revisedStart = timeline2dCanvas.xToTime(minXCoord);
         mainChartWindowLocationManager.panToTime(revisedStart);
      }
   }

   // Call from mouse over callback to test cursor shape.
   private void testForCursorChange(MouseEvent event) {
      Point2D point=new Point2D(event.getX(), event.getY());
      if (!isPointInChart(point)) {
         Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
         return;
      }
      Point2D translatedPoint=translateMousePointToChartPoint(point);
      boolean mouseWithinBoundaries = isMousePointerWithinThinStripRegion(translatedPoint);
      if (mouseWithinBoundaries){
         Cursor curr = timeline2dCanvas.getDragNavigationHighlight().setCursorForRegion(translatedPoint);
         Globals.primaryStage.getScene().setCursor(curr);
         return;
      }
      if (timeline2dCanvas.getDragNavigationHighlight().isGrabHandlesShowing()){
         Cursor curr = timeline2dCanvas.getDragNavigationHighlight().setCursorForRegion(translatedPoint);
         Globals.primaryStage.getScene().setCursor(curr);
      }else{
         if (timeline2dCanvas.getDragNavigationHighlight()
               .isPointInArea(translatedPoint.getX(),translatedPoint.getY()) ||
               timeline2dCanvas.getDragNavigationHighlight()
               .isPointInActiveQuadrant(translatedPoint.getX(),translatedPoint.getY())!=Quadrents.qUnk) {
            Cursor curr = timeline2dCanvas.getDragNavigationHighlight().setCursorForRegion(translatedPoint);
            Globals.primaryStage.getScene().setCursor(curr);
         } else {
            Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
         }
      }
   }

   // Handle the toggle of interaction enabled.
   public void toggleUserInteractionEnabled(boolean enabled) {
      if (enabled) {
         innerChartWinTimelinePane.setOnMouseMoved(timeline2dCanvasSetDataCanvasOnMouseOver);
         innerChartWinTimelinePane.setOnMouseExited(timeline2dCanvasSetDataCanvasOnMouseExited);
         innerChartWinTimelinePane.setOnMouseClicked(timeline2dCanvasSetDataCanvasMouseHandler);
         innerChartWinTimelinePane.setOnMouseDragged(timeline2dCanvasSetDataAreaOnMouseDragged);
         innerChartWinTimelinePane.setOnMouseReleased(timeline2dCanvasSetDataAreaOnMouseReleased);
         innerChartWinTimelinePane.setOnMousePressed(timeline2dCanvasSetDataAreaOnMousePressed);
         timeline2dCanvas.setDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
      } else {
         innerChartWinTimelinePane.setOnMouseMoved(null);
         innerChartWinTimelinePane.setOnMouseExited(null);
         innerChartWinTimelinePane.setOnMouseClicked(null);
         innerChartWinTimelinePane.setOnMouseDragged(null);
         innerChartWinTimelinePane.setOnMouseReleased(null);
         innerChartWinTimelinePane.setOnMousePressed(null);
         timeline2dCanvas.removeDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
      }
   }

   // Now we write the call to test for the point in the window region.
   private boolean isMousePointerWithinThinStripRegion(Point2D point){
      // NOTE: point is in global and axis indexed form.
      // see if point is NEAR edges of the current Main Graph Rectangle drag handler.

      // get rectangle attributes
      double mouseX = point.getX();
      double mouseY = point.getY();

      EcnDragNavigation timelineHightlightRegion = timeline2dCanvas.getDragNavigationHighlight();
      // need to account for the possibility width or graph width are less than the following.
      //   We also need to establish that we are inside and know which edge is closest.
      double w = timelineHightlightRegion.getHighlightAreaWidth();
      double h = timeline2dCanvas.getDragNavigationHighlight().getHeight();

      double handleW = timelineHightlightRegion.getHandleWidth();
      double handleH = timelineHightlightRegion.getHandleHeight();
      // When window is minimal width of width transition, or manimal height or height transition.
      double transitionW = timelineHightlightRegion.getStartModeChangeW();
      double transitionH = timelineHightlightRegion.getStartModeChangeH();

      // minimal size (basic cursor case)
      if ( (w <= transitionW) || (h <= transitionH) ) { // 'OR' is needed here too!!!!

         double left = timelineHightlightRegion.getLeft();
         double right = timelineHightlightRegion.getRight();
         double top =timelineHightlightRegion.getTop();
         double bottom = timelineHightlightRegion.getBottom();

         // assume for now we are inside (need state machine if rect is very small and in corner with claims over corner area, too)
         if (w <= transitionW) {
            if ( mouseX < left ) {
               if (( mouseX >= left - handleW) && ( mouseY >= top ) && (mouseY <= bottom)){
                  return true;
               }
            } else if( mouseX > right) {
               if ((mouseX <= right + handleW) && ( mouseY >= top ) &&(mouseY <= bottom)){
                  return true;
               }
            }
         } else {
            if (mouseY < top ) {
               if ( ( mouseY >= top - handleH) && (mouseX >= left) && (mouseX <= right)){
                  return true;
               }
            }else if (mouseY > bottom){
               if ((mouseY <= bottom + handleH) && (mouseX >= left ) && (mouseX <= right)){
                  return true;
               }
            }
         }
      }
      return false;
   }

   public boolean isDragging() {
      return dragging.get();
   }

}
