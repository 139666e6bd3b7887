/*
 * Tracks mouse presses, drags and releases over the chart pane so the user can drag out a
 * rectangle, then zooms the main chart's window to it. It also turns double clicks into centring,
 * secondary clicks into the context menu, and scroll gestures into zooms or pans. Coordinates come
 * in two frames. Points relative to the pane (mousePressedPoint, mouseDraggedPoint) place the
 * overlay rectangle, its corner squares and the time labels. Points relative to the chart's event
 * canvas (dragStartMainChartPoint, dragEndMainChartPoint) feed the zoom and the time conversion.
 * Holding Ctrl on release keeps the region open so its corners can be moved; releasing Ctrl then
 * applies the zoom.
 */
package timeline;

import chart2d.FXChart2d;
import chart2d.FXChart2dOptions;
import chart2d.PanDirection;
import chart2d.ZoomDirection;

import channelValues.XWidget;
import channelValues.YWidget;

import application.ChartWindowController;
import application.Globals;

import color.ColoredElement;

import eventCanvas.EventCanvas;
import eventCanvas.EventCanvasNode;

import chartUtils.Chart2dInnerRect;
import chartUtils.QFontMetrics;
import chartUtils.SpecificKeyDetectionHandler;

import java.time.Duration;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;

import location.TimeLocationMode;
import location.VerticalBounds;
import location.WindowLocationManager;

import properties.ConfigManager;

import scale.ScaleMode;

import utils.TimeFormatDuration;
import utils.javafx.KeyEventHandler;

/**
 * This class manages highlighting a region of the canvas.
 */

public class ChartWindowHighlightRegion implements EventHandler<KeyEvent> {
	private final ChartWindowController chartWindowController;

	/**
	 * The first three are taken from the controller; innerChartWinChartPaneCanvas is an overlay
	 * canvas created here and sized to the pane.
	 */
	private Pane innerChartWinChartPane;
	private FXChart2d mainChart2dCanvas;
	private EventCanvas mainChart2dEventCanvas;
	private EventCanvas innerChartWinChartPaneCanvas;

	
	/**
	 * Corner where the region drag began, in pane coordinates; null means no region is being
	 * drawn, and ChartHighlightRegionNode.draw paints nothing then.
	 */
	private Point2D mousePressedPoint = null;
	/**
	 * Opposite corner in pane coordinates; it starts at (0,0) and is never reset to null, so the
	 * null checks on it never trigger once constructed.
	 */
	private Point2D mouseDraggedPoint = new Point2D(0, 0);
	/**
	 * Last pointer position in event-canvas coordinates, clamped to the canvas size by
	 * MouseProperties.
	 */
	private Point2D mouseMovedPoint = new Point2D(0, 0);

	private EventHandler<ScrollEvent> scrollEventHandler; 
	private EventHandler<MouseEvent> mouseClickedEventHandler;
	private EventHandler<MouseEvent> mouseDraggedEventHandler;
	private EventHandler<MouseEvent> mouseReleasedEventHandler;
	private EventHandler<MouseEvent> mousePressedEventHandler;
	private EventHandler<MouseEvent> mouseMovedEventHandler;
	
	
	/**
	 * Region corners in event-canvas coordinates; both must be non-null for a zoom to run, and
	 * resetDrag sets both back to null.
	 */
	private Point2D dragStartMainChartPoint = null;
	private Point2D dragEndMainChartPoint = null;


	private MainChartTimelineContextMenu mainChart2dContextMenu;
	
	private ChartHighlightRegionNode chartHighlightRegionNode; 
	
	/**
	 * True from a press outside every cursor widget until the release completes or is cancelled;
	 * drag and release handlers ignore events while it is false.
	 */
	private boolean isDraggingHighlightRegion = false;
	private KeyEventHandler keyEventHandler;

	
	/**
	 * Registered on the scene for both key press and release, so an Escape pressed mid-drag is
	 * still seen when the mouse is released.
	 */
	private final SpecificKeyDetectionHandler escKeyDetectionHandler = 
	new SpecificKeyDetectionHandler(KeyCode.ESCAPE);
	
	
	private WindowLocationManager mainChartWindowLocationManager;
	
	/**
	 * Axis colour of the chart, used as the fill of the half-transparent region rectangle.
	 */
	private ObjectProperty<Color> colorProperty;


	/**
	 * Building the object wires the overlay and key handlers, but mouse and scroll handlers take
	 * effect only after setDisabled(false).
	 */
	public ChartWindowHighlightRegion(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
		initialise();
	}
	
	
	private void initialise() {
		
		// Every reference below is read once, so the controller must already hold its pane, chart
		// canvas, location manager and context menu at this point.
		mainChartWindowLocationManager = chartWindowController.getMainChartWindowLocationManager();
		
		innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();
		
		mainChart2dCanvas = chartWindowController.getMainChart2dCanvas();
		mainChart2dEventCanvas = mainChart2dCanvas.getMouseEventArea();
		
		colorProperty = mainChart2dCanvas.getColorPropertyProvider().getElementColorAsProperty(ColoredElement.AXIS);
		
		
		// The overlay canvas follows the pane's size through the bindings, so the region can be
		// drawn anywhere over the pane.
		innerChartWinChartPaneCanvas = new EventCanvas();
		innerChartWinChartPane.getChildren().add(innerChartWinChartPaneCanvas);
		innerChartWinChartPaneCanvas.widthProperty().bind(innerChartWinChartPane.widthProperty());
		innerChartWinChartPaneCanvas.heightProperty().bind(innerChartWinChartPane.heightProperty());

		scrollEventHandler = new ScrollEventHandler();
		mouseClickedEventHandler = new MouseClickedEventHandler();
		mouseDraggedEventHandler = new MouseDraggedEventHandler();
		mouseReleasedEventHandler = new MouseReleasedEventHandler();
		mousePressedEventHandler = new MousePressedEventHandler();
		mouseMovedEventHandler = new MouseMovedEventHandler();
		
		
		mainChart2dContextMenu = chartWindowController.getMainChartContextMenu();
		
		// The region node draws onto the overlay canvas and starts hidden until the first
		// qualifying drag event.
		chartHighlightRegionNode = new ChartHighlightRegionNode(innerChartWinChartPaneCanvas); 
		innerChartWinChartPaneCanvas.addNode(chartHighlightRegionNode);
		
		chartHighlightRegionNode.setVisible(false);
		
		// Key handlers go on the primary stage's scene; if that stage has no scene yet, getScene
		// returns null and the first addEventHandler throws.
		Scene scene = Globals.primaryStage.getScene(); 
		keyEventHandler = new KeyEventHandler(this);
		
		
		
		scene.addEventHandler(
			KeyEvent.KEY_PRESSED,
			keyEventHandler
		);
		
		scene.addEventHandler(
			KeyEvent.KEY_RELEASED,
			keyEventHandler
		);
	
		
		// A second handler for the same events only records whether Escape was seen;
		// MouseReleasedEventHandler reads and resets it.
		scene.addEventHandler(
				KeyEvent.KEY_PRESSED,
				escKeyDetectionHandler
			);
		
		scene.addEventHandler(
				KeyEvent.KEY_RELEASED,
				escKeyDetectionHandler
			);
	}
	
	
	/**
	 * The returned point is in event-canvas coordinates and is replaced, not mutated, on every
	 * mouse move.
	 */
	public Point2D getMouseMovedPoint() {
		return mouseMovedPoint;
	}

	
	/**
	 * Enabling uses the setOn… properties and disabling clears those same properties.
	 */
	public void setDisabled(boolean disabled) {
		// Setting a setOn property replaces any handler set earlier through it, so repeated calls
		// with the same flag leave one handler per event type. Handlers added with addEventHandler
		// are not touched.
		if (disabled) {
			innerChartWinChartPane.setOnScroll(
				null
			);
		
			innerChartWinChartPane.setOnMouseClicked(
				null
			);
		
			innerChartWinChartPane.setOnMouseDragged(
				null
			);
		
			innerChartWinChartPane.setOnMouseReleased(
				null
			);
		
			innerChartWinChartPane.setOnMousePressed(
				null
			);
		
			innerChartWinChartPane.setOnMouseMoved(
				null
			);
		} else {
			innerChartWinChartPane.setOnScroll(
				scrollEventHandler
			);
			
			innerChartWinChartPane.setOnMouseClicked(
				mouseClickedEventHandler
			);
			
			innerChartWinChartPane.setOnMouseDragged(
				mouseDraggedEventHandler
			);
			
			innerChartWinChartPane.setOnMouseReleased(
				mouseReleasedEventHandler
			);
			
			innerChartWinChartPane.setOnMousePressed(
				mousePressedEventHandler
			);
			
			innerChartWinChartPane.setOnMouseMoved(
				mouseMovedEventHandler
			);
		}
	}
	
	
	
	/**
	 * Passes true so the pointer position becomes the fixed point of any zoom.
	 */
	class ScrollEventHandler implements EventHandler<ScrollEvent> {
		@Override
		public void handle(ScrollEvent scrollEvent) {
			mainChart2dCanvasDataAreaOnScroll(scrollEvent, true);
		}
	}

	
	/**
	 * Converts the click to clamped event-canvas coordinates before handing it to the click logic.
	 */
	class MouseClickedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.eventCanvasX;
			double y = mouseProperties.eventCanvasY;
			mainChart2dCanvasDataCanvasMouseHandler(x, y, mouseEvent);
		}
	}
	
	
	class MouseDraggedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			// Drags that began on a cursor widget, or after a cancelled press, are ignored here.
			if (!isDraggingHighlightRegion) {
				return;
			}
			
			// Only primary-button drags move the region; secondary drags and popup triggers leave
			// it unchanged.
			if (!mouseEvent.isPrimaryButtonDown() || 
					mouseEvent.isPopupTrigger()) {
				return;
			}
			
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.eventCanvasX;
			double y = mouseProperties.eventCanvasY;
			
			// The end point is recorded only when a start exists. After a Ctrl corner swap, the
			// stored start is the fixed corner and this drag moves the other one.
			if (dragStartMainChartPoint != null) {
				dragEndMainChartPoint = new Point2D(x, y);
			}
			
			// The drawn corner uses pane coordinates, while dragEndMainChartPoint above uses
			// event-canvas coordinates.
			mouseDraggedPoint = new Point2D(mouseProperties.splitpaneX, mouseProperties.splitpaneY);
			chartHighlightRegionNode.setVisible(true);
		}
	}

	
	/**
	 * Ends a region drag in one of four ways: cancel on Escape, keep the region open while Ctrl is
	 * held, zoom when both corners exist, or simply stop dragging.
	 */
	class MouseReleasedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			if (!isDraggingHighlightRegion) {
				return;
			}
			
			// An Escape pressed during the drag abandons it at release. No zoom is applied, and
			// the stored points are cleared here.
			if (escKeyDetectionHandler.isDetected()) {
				isDraggingHighlightRegion = false;
				escKeyDetectionHandler.reset();
				resetDrag();
				return;
			}
		
			// A press on a cursor or a press without a drag leaves one point null, and the else
			// branch then only stops dragging.
			if (dragStartMainChartPoint != null && dragEndMainChartPoint != null) {
				// With Ctrl held, dragging stays true and the overlay stays visible so a corner
				// can be grabbed again; the zoom waits for the Ctrl release in handle(KeyEvent).
				if (keyEventHandler.containsKey(KeyCode.CONTROL)) {
					MouseProperties mouseProperties = new MouseProperties(
						mouseEvent
					);
					
					mouseDraggedPoint = new Point2D(
						mouseProperties.splitpaneX, 
						mouseProperties.splitpaneY
					);
					
					return;
				}
				
				MouseProperties mouseProperties = new MouseProperties(
					mouseEvent
				);
				
				double x = mouseProperties.eventCanvasX;
				double y = mouseProperties.eventCanvasY;
				
				// The release position replaces the last drag position, so the zoom uses where the
				// button actually came up.
				dragEndMainChartPoint = new Point2D(x, y);
				// The node is cleared and hidden only after the zoom call, which itself resets the
				// drag points unless the region has zero width or height.
				mainChart2dCanvasDataAreaOnMouseReleased();
		
				chartHighlightRegionNode.clear();
				chartHighlightRegionNode.setVisible(false);
				
				isDraggingHighlightRegion = false;
				// Clearing the pane-frame start makes the next draw paint nothing until a new
				// press sets it.
				mousePressedPoint = null;
			} else {
				isDraggingHighlightRegion = false;
			}
		}
	}
	
	
	/**
	 * Starts a new region, resumes an existing one on a Ctrl press near a corner, or cancels
	 * dragging when the press lands on a cursor widget.
	 */
	class MousePressedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.eventCanvasX;
			double y = mouseProperties.eventCanvasY;
		
			// Presses on X or Y cursor widgets are left to those widgets; the drag state is
			// cleared so no region is drawn for them.
			if (!isPressedPointInsideXCursor(mouseProperties) &&
					!isPressedPointInsideYCursor(mouseProperties)) { 
				isDraggingHighlightRegion = true;
				
				boolean isStartEndCtrlClicked = isStartEndCtrlClicked(
					mouseProperties.splitpaneX, 
					mouseProperties.splitpaneY
				);
				
				// A Ctrl press within 10 pixels of either corner edits the existing region instead
				// of starting a new one.
				if (isStartEndCtrlClicked) {
					// Near the start corner, both corner pairs swap, so the grabbed corner becomes
					// the dragged end. Example: start (100,40) and end (300,120); a Ctrl press at
					// (104,43) makes start (300,120) and end (100,40). If the corners are under 10
					// pixels apart, the start test wins.
					if (clickedStartPoint(mouseProperties.splitpaneX, mouseProperties.splitpaneY)) {
						/** Swap start and end points for dragging, so for the 
						    next ctrl-click and drag, the other point can be moved. */						
						
						double mousePressedPointXTmp = mousePressedPoint.getX();
						double mousePressedPointYTmp = mousePressedPoint.getY();
						
						mousePressedPoint = new Point2D(mouseDraggedPoint.getX(), mouseDraggedPoint.getY()); 
						mouseDraggedPoint = new Point2D(mousePressedPointXTmp, mousePressedPointYTmp);
						
						Point2D dragStartMainChartPointTmp = dragStartMainChartPoint;
						dragStartMainChartPoint = dragEndMainChartPoint;
						dragEndMainChartPoint = dragStartMainChartPointTmp;
					}

					// Returns without touching the Escape flag or the stored points, so the region
					// keeps its other corner.
					return;
				
				} else {
					// A plain press starts a fresh region in both coordinate frames; the end point
					// stays as it was until the first drag event.
					dragStartMainChartPoint = new Point2D(x, y);
					mousePressedPoint = new Point2D(mouseProperties.splitpaneX, mouseProperties.splitpaneY);
					
					// A stale Escape from an earlier drag must not cancel this new one.
					escKeyDetectionHandler.reset();
				}
			} else {
				isDraggingHighlightRegion = false;
				resetDrag();
			}
		}
		
		/**
		 * Tests the press against an enlarged box around each X cursor widget and returns on the
		 * first hit; an empty cursor list gives false.
		 */
		private boolean isPressedPointInsideXCursor(
			MouseProperties mouseProperties
		) {
			double splitpaneX = mouseProperties.splitpaneX;
			double splitpaneY = mouseProperties.splitpaneY;
			Point2D point = new Point2D(splitpaneX, splitpaneY);
			
			double xCursor_x, xCursor_y, width, height;
			
			List<XWidget> xCursors = mainChart2dCanvas.
				getXYCursors().getXCursors();
			
			for (XWidget xCursor : xCursors) {
          		xCursor_x = 
        			xCursor.getTranslateX() + 
        			xCursor.getLayoutX() + 
        			XWidget.getNormalHalfWidth();
        		
        		xCursor_y = 
        			xCursor.getTranslateY() + 
        			xCursor.getLayoutY() + 
        			XWidget.getNormalHalfHeight();
        		
        		// extra tolerance around the cursor: half its size in each direction
        		width = xCursor.getWidth() / 2.0;
        		height = xCursor.getHeight() / 2.0;
        		
        		// The box spans the normal half size plus half the widget's current size on each
        		// side. Example: translate+layout x of 100, normal half width 5 and width 10 give
        		// a centre of 105 and an x range of 95 to 115.
        		Point2D topLeftCursor = new Point2D(
        			xCursor_x - XWidget.getNormalHalfWidth() - width,
        			xCursor_y - XWidget.getNormalHalfHeight() - height
        		);
        		
        		Point2D bottomRightCursor = new Point2D(
        			xCursor_x + XWidget.getNormalHalfWidth() + width,
        			xCursor_y + XWidget.getNormalHalfHeight() + height
        		);
        		
        		if (isPointInArea(topLeftCursor, bottomRightCursor, point)) {
        			return true;
        		}
			}
			
			return false;
		}
		
		/**
		 * Same test as for X cursors, but the box grows by a fixed 5 pixels instead of a share of
		 * the widget's size.
		 */
		private boolean isPressedPointInsideYCursor(MouseProperties mouseProperties) {
			double splitpaneX = mouseProperties.splitpaneX;
			double splitpaneY = mouseProperties.splitpaneY;
			Point2D point = new Point2D(splitpaneX, splitpaneY);
			
			double yCursor_x, yCursor_y;
			
			List<YWidget> yCursors = mainChart2dCanvas.
				getXYCursors().getYCursors();
			
			for (YWidget yCursor : yCursors) {
          		yCursor_x = 
        			yCursor.getTranslateX() + 
        			yCursor.getLayoutX() + 
        			YWidget.getHalfWidth();
        		
        		yCursor_y = 
        			yCursor.getTranslateY() + 
        			yCursor.getLayoutY() + 
        			YWidget.getHalfHeight();
        		
        		double tolerance = 5.0;
        		
        		Point2D topLeftCursor = new Point2D(
        			yCursor_x - YWidget.getHalfWidth() - tolerance,
        			yCursor_y - YWidget.getHalfHeight() - tolerance
        		);
        		
        		Point2D bottomRightCursor = new Point2D(
        			yCursor_x + YWidget.getHalfWidth() + tolerance,
        			yCursor_y + YWidget.getHalfHeight() + tolerance
        		);
        		
        		if (isPointInArea(topLeftCursor, bottomRightCursor, point)) {
        			return true;
        		}
			}
			
			return false;
		}
		
	    /**
	     * Inclusive on all four edges; r1 must be the top-left and r2 the bottom-right corner, or
	     * nothing matches.
	     */
	    private boolean isPointInArea(
	    	Point2D r1, 
	    	Point2D r2, 
	    	Point2D p
	    ) { 
	    	return 
	    		p.getX() >= r1.getX() &&
	    		p.getX() <= r2.getX() &&
	    		p.getY() >= r1.getY() &&
	    		p.getY() <= r2.getY();
	    }
	    
	   
	    
	    /**
	     * Strict comparison, so a difference of exactly the tolerance does not count as the same
	     * point.
	     */
	    private boolean isSamePoint(
	    	double x1, 
	    	double y1, 
	    	double x2, 
	    	double y2, 
	    	double tolerance
	    ) {
	    	return 
	    		Math.abs(x1 - x2) < tolerance &&
	    		Math.abs(y1 - y2) < tolerance;
	    }

	    
	    /**
	     * Both stored corners are in pane coordinates, so the mouse coordinates passed in must be
	     * too.
	     */
	    private boolean isStartEndCtrlClicked(double mouseX, double mouseY) {
			if (mousePressedPoint == null || mouseDraggedPoint == null) {
				return false;
			}
		
			/** If click is close to either point   */
			boolean isStartPoint = isSamePoint(
				mouseX, 
				mouseY, 
				mousePressedPoint.getX(), 
				mousePressedPoint.getY(),
				10
			);
			
			boolean isEndPoint  =  isSamePoint(
				mouseX, 
				mouseY, 
				mouseDraggedPoint.getX(), 
				mouseDraggedPoint.getY(),
				10
			);
			
			// Ctrl must be held according to the key handler; nearness alone is not enough.
			return 
				keyEventHandler.containsKey(
					KeyCode.CONTROL
				) && 
				(isStartPoint || isEndPoint);
		}

	    
	    /**
	     * Only the start corner is tested, with the same 10-pixel tolerance used by
	     * isStartEndCtrlClicked.
	     */
	    private boolean clickedStartPoint(
	    	double mouseX, 
	    	double mouseY
	    ) {
			if (mousePressedPoint == null) {
				return false;
			}
						
			return isSamePoint(
				mouseX, 
				mouseY, 
				mousePressedPoint.getX(), 
				mousePressedPoint.getY(),
				10
			);
		}  
	}
	
	
	/**
	 * Records the pointer even when no drag is active; nothing else here reacts to plain moves.
	 */
	class MouseMovedEventHandler implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent mouseEvent) {
			MouseProperties mouseProperties = new MouseProperties(mouseEvent);
			double x = mouseProperties.eventCanvasX;
			double y = mouseProperties.eventCanvasY;
			mouseMovedPoint = new Point2D(x, y);
		}
	}
	

	/**
	 * Finishes a region that was held open with Ctrl. Callers pass the stored end point, which is
	 * in event-canvas coordinates.
	 */
	private void handleMouseReleasedEvent(int x, int y) {
		if (dragStartMainChartPoint != null && dragEndMainChartPoint != null) {
			// If the key handler still reports Ctrl as held, dragging ends without a zoom and the
			// drawn corner moves to the given point.
			if (keyEventHandler.containsKey(KeyCode.CONTROL)) {
				mouseDraggedPoint = new Point2D(x, y);
				
				isDraggingHighlightRegion = false;
				return;
			}
			
			dragEndMainChartPoint = new Point2D(x, y);
			mainChart2dCanvasDataAreaOnMouseReleased();
	
			chartHighlightRegionNode.clear();
			chartHighlightRegionNode.setVisible(false);
			
			isDraggingHighlightRegion = false;
			mousePressedPoint = null;
		} else {
			isDraggingHighlightRegion = false;
		}
	}
	
	
	/**
	 * Reacts only to the release of Ctrl, and only after a corner has been dragged; every other
	 * key event is ignored.
	 */
	@Override
	public void handle(KeyEvent event) {
		if (event.getCode().equals(KeyCode.CONTROL) &&
				KeyEvent.KEY_RELEASED.equals(event.getEventType())) {
			if (dragEndMainChartPoint != null) {
				handleMouseReleasedEvent(
					(int) dragEndMainChartPoint.getX(), 
					(int) dragEndMainChartPoint.getY()
				);
			}
		}
	} 
	
	
	/**
	 * Derives, from one mouse event on the pane, its pane position and the same position relative
	 * to the chart's event canvas. All values are truncated to whole pixels.
	 */
	class MouseProperties {
		public int splitpaneX;
		public int splitpaneY;
		public int eventCanvasX;
		public int eventCanvasY;
		
		public MouseProperties(MouseEvent mouseEvent) {
			buildProperties(mouseEvent);
		}

		/**
		 * The canvas position is the pane position minus the offset between the two nodes' scene
		 * origins. Example: pane origin (100,50), canvas origin (160,70) and pointer at (170,40)
		 * give dx=60, dy=20 and a canvas point of (110,20).
		 */
		private void buildProperties(MouseEvent mouseEvent) {
			splitpaneX = (int) mouseEvent.getX();
			splitpaneY = (int) mouseEvent.getY();
			
			Bounds splitpaneBoundsLocal = innerChartWinChartPane.getBoundsInLocal();
			Bounds splitpaneBoundsScene = innerChartWinChartPane.localToScene(splitpaneBoundsLocal);
			
			int splitpaneMinX = (int) splitpaneBoundsScene.getMinX();
			int splitpaneMinY = (int) splitpaneBoundsScene.getMinY();
			
			
			Bounds eventCanvasBoundsLocal = mainChart2dEventCanvas.getBoundsInLocal();
			Bounds eventCanvasBoundsScene = mainChart2dEventCanvas.localToScene(eventCanvasBoundsLocal); 
			
			int eventCanvasMinX = (int) eventCanvasBoundsScene.getMinX();
			int eventCanvasMinY = (int) eventCanvasBoundsScene.getMinY();
			int eventCanvasW = (int) eventCanvasBoundsScene.getWidth();
			int eventCanvasH = (int) eventCanvasBoundsScene.getHeight();
			
			int dx = eventCanvasMinX - splitpaneMinX;
			int dy = eventCanvasMinY - splitpaneMinY;
			
			eventCanvasX = splitpaneX - dx;
			eventCanvasY = splitpaneY - dy;
			
			// Clamping keeps the result inside the canvas. A pointer at pane (30,10) with the
			// offsets above gives (-30,-10), which becomes (0,0).
			if (eventCanvasX < 0) {
				eventCanvasX = 0;
			}
			
			if (eventCanvasX > eventCanvasW) {
				eventCanvasX = eventCanvasW;
			}
			
			if (eventCanvasY < 0) {
				eventCanvasY = 0;
			}
			
			if (eventCanvasY > eventCanvasH) {
				eventCanvasY = eventCanvasH;
			}
		 }
	}
	

	
	/**
	 *  Handles mouse clicks on the data area: shows the context menu on a
	 *  popup trigger or secondary click, and centres on a primary double click.
	 */
	
	public void mainChart2dCanvasDataCanvasMouseHandler(double x, double y,
			MouseEvent mouseEvent) {
		
		// Any open context menu closes first, so a primary click also dismisses it.
		if (mainChart2dContextMenu.isShowing()) {
			mainChart2dContextMenu.hide();
		}
		
		// Both tests are used, so a secondary click opens the menu even where isPopupTrigger is
		// false on release.
		if (mouseEvent.isPopupTrigger() ||
				mouseEvent.getButton().equals(MouseButton.SECONDARY)) {
			EventCanvas ec =  mainChart2dCanvas.getMouseEventArea();
			
			mainChart2dCanvas.setPopupX(x);
			mainChart2dCanvas.setPopupY(y);
	       
			// The popup position is stored on the chart before showing, and the record number is
			// derived from that stored x.
			mainChart2dCanvas.setPopupRecNo(mainChart2dCanvas.xToRecNumber(
					mainChart2dCanvas.getPopupX()));
			
			mainChart2dContextMenu.show(ec, mouseEvent);
	    }
	   
	   // This block is not in an else, so it is tested for every click, including ones that showed
	   // the menu.
	   if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
			if (mouseEvent.getClickCount() == 2) {
			// centre on a double click
				
				ScaleMode scaleMode = mainChart2dCanvas.getScaleManager().getScaleMode();
				
				double dataAreaWidth = mainChart2dCanvas.getDataAreaWidth();
				double dataAreaHeight = mainChart2dCanvas.getDataAreaHeight();
				
				// Scale modes other than these two do nothing on a double click.
				switch (scaleMode) {
					case FIT_TO_LOCAL_LIMITS:
						double xFraction = x/dataAreaWidth;	
						mainChartWindowLocationManager.centerOnPointInWindowXOnly(xFraction);
						break;
					case FIT_TO_ALL_TIME_LIMITS:
						xFraction = x/dataAreaWidth;
				       // The y fraction is inverted because canvas y grows downward. Example: y=75
				       // in a 300-pixel-high area gives 0.75, and x=100 in a 400-pixel-wide area
				       // gives 0.25.
				       double yFraction = 1.0 - y/dataAreaHeight;
				       mainChartWindowLocationManager.centerOnPointInWindow(xFraction, yFraction);
				       break;
				}
			}
		}
	}

	/**
	 *  After the mouse is released the user has selected an area of the channel 
	 *  data that is to be zoomed-in on, i.e. the yMin/yMax and t0/t1.
	 */
	public void mainChart2dCanvasDataAreaOnMouseReleased() {
		FXChart2d mainChart2d = mainChart2dCanvas;
		
		// Missing corners clear any state and the chart's highlight, then stop.
		if (dragStartMainChartPoint == null || dragEndMainChartPoint == null) {
			/* ignore */
			resetDrag();
			return;
		}
		
		int xDiff = (int) Math.abs(dragStartMainChartPoint.getX() - dragEndMainChartPoint.getX());
		int yDiff = (int) Math.abs(dragStartMainChartPoint.getY() - dragEndMainChartPoint.getY());
		
		// if user just released the mouse button (without
		// having dragged it to form a rectangle) then no
		// zooming in is to-be-done
		//
		if (xDiff == 0 || yDiff == 0) {
			// A zero-width or zero-height region returns without calling resetDrag, so both stored
			// corners stay set.
			return;
		}
		
		// get min max x,y values of the selected area
		//
		
		double minx,
			maxx;
		
		if (dragStartMainChartPoint.getX() >
				dragEndMainChartPoint.getX()) {
			minx = dragEndMainChartPoint.getX();
			maxx = dragStartMainChartPoint.getX();
		} else {
			minx = dragStartMainChartPoint.getX();
			maxx = dragEndMainChartPoint.getX();
		}

		double miny,
			maxy;
		
		if (dragStartMainChartPoint.getY() >
				dragEndMainChartPoint.getY()) {
			miny = dragEndMainChartPoint.getY();
			maxy = dragStartMainChartPoint.getY();
		} else {
			miny = dragStartMainChartPoint.getY();
			maxy = dragEndMainChartPoint.getY();
		}

		// Normalises the corners so start is the top-left. Example: start (300,50) and end
		// (100,200) become (100,50) and (300,200).
		dragStartMainChartPoint = new Point2D(minx, miny);
		dragEndMainChartPoint = new Point2D(maxx, maxy);
	
		// In all-time mode both axes zoom; in any other mode only the time axis is zoomed.
		if (mainChart2d.getScaleManager().getScaleMode() == ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
		// get the y axis (vertical) bounds which correspond to the (miny, maxy) start-end canvas y-coords 
			VerticalBounds bounds = mainChart2d.getVerticalBoundsFromYCoords(miny, maxy);
			
		// get the time interval by converting the x-coords to fractions of the data area width
			double xFractionMin = minx / mainChart2d.getDataAreaWidth();
			double xFractionMax = maxx / mainChart2d.getDataAreaWidth();
		// using those bounds and this time interval results in a new windowLocation position
			mainChartWindowLocationManager.setFixedLocationAsCoordsWithinCurrentWindow(xFractionMin, xFractionMax, bounds); 
		} else {
	 		// Example: minx 100 and maxx 300 over a 400-pixel data area give fractions 0.25 and
	 		// 0.75.
	 		double xFractionMin = minx / mainChart2d.getDataAreaWidth();
			double xFractionMax = maxx / mainChart2d.getDataAreaWidth();
			mainChartWindowLocationManager.setFixedLocationAsCoordsWithinCurrentWindowXOnly(xFractionMin, xFractionMax);
		}
		
		resetDrag();
	}
			
	
	/**
	 * Clears the event-canvas corners and the chart's own highlight; the pane-frame corners and
	 * the overlay node are handled by the callers.
	 */
	private void resetDrag() {
		dragStartMainChartPoint = null;
		dragEndMainChartPoint = null; 
		
		mainChart2dCanvas.highlightArea__RegionClear();
	}
	
	
	/**
	 * Ctrl zooms time, Shift zooms y, Alt pans vertically, and an unmodified scroll pans in time.
	 * Ctrl is checked first, so Ctrl with Shift zooms time.
	 */
	public void mainChart2dCanvasDataAreaOnScroll(ScrollEvent event,
			boolean useEventCoords) {
		
		/* Form a compound event with a keypress, Ctrl or Shift or Alt with a 
		   scroll up or down.
		*/
		
		if (this.chartWindowController.getIsStreamRunningProperty().get() && 
			mainChartWindowLocationManager.getLocationMode() != TimeLocationMode.FIXED_LOCATION) {
			// While a stream is running, scrolling does nothing unless the window is in the
			// fixed-location mode.
			return;
		}
		
		double deltaY = event.getDeltaY();
		double deltaX = event.getDeltaX();

		double zoomFactor;
		
		// Scrolling up (positive deltaY) zooms in by the 0.1 factor; anything else, including
		// zero, zooms out by the other factor.
		if (event.isControlDown()) { // time axis only
		// if control key pressed, scroll up means zoom in
		// if delta > 0
			boolean zoomIn = (deltaY > 0);
			ZoomDirection zoomDirection;
			
			if (zoomIn) {
				zoomFactor = 0.1;
				zoomDirection = ZoomDirection.IN;
			} else {
				zoomFactor = 0.11111111111111112;
				zoomDirection = ZoomDirection.OUT;
			}

			if (useEventCoords) {
				double x = event.getX();
				
				Chart2dInnerRect dataArea = mainChart2dCanvas.getChart2dInnerRect();
				if (dataArea != null) {
					double left = dataArea.getLeft();
					double right = dataArea.getRight();
					
					if (x < left) { x = left; }
					else if (x > right) { x = right; }
					
					// The pointer is clamped to the data area's left and right edges and shifted
					// to its left edge. If the chart reports no data area, the raw event x is used
					// unchanged.
					x = x - left;
				}
				
				// Example: left 50, right 450 and a pointer at x=150 give 100/400 = 0.25, the time
				// fraction kept fixed during the zoom.
				double commonPointWindowFraction = x / mainChart2dCanvas.getDataAreaWidth();
				mainChartWindowLocationManager.zoomByWindowFractionTime(zoomFactor, zoomDirection, commonPointWindowFraction);
			} else {
				mainChartWindowLocationManager.zoomByWindowFractionTime(zoomFactor, zoomDirection);
			}
		} else {
			PanDirection panDirection;
			
			// The y zoom and vertical pan apply only in all-time mode and return early otherwise.
			if (event.isShiftDown()) { // Y only with shift key
			// if shift key pressed, scroll up means zoom in
			// if delta > 0
				if (mainChart2dCanvas.getScaleManager().getScaleMode() != ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
					return;
				}

				// Direction here comes from deltaX, not deltaY, and a zero deltaX counts as
				// zooming out.
				boolean zoomIn = (deltaX > 0);
				ZoomDirection zoomDirection;
				
				if (zoomIn) {
					zoomFactor = 0.05;
					zoomDirection = ZoomDirection.IN;
				} else {
					zoomFactor = 0.052631578947368425;
					zoomDirection = ZoomDirection.OUT;
				}

				if (useEventCoords) {
					double y = event.getY();
					
					Chart2dInnerRect dataArea = mainChart2dCanvas.getChart2dInnerRect();
					if (dataArea != null) {
						double top = dataArea.getTop();
						double bottom = dataArea.getBottom();
						
						if (y < top) { y = top; }
						else if (y > bottom) { y = bottom; }
					
						y = y - top;
					}
					// Like the double-click case, the fraction is flipped so 0 is the bottom of
					// the data area. Example: top 20, y=170 and height 300 give 1 - 150/300 = 0.5.
					double commonPointWindowFraction = 1.0 - y / mainChart2dCanvas.getDataAreaHeight();
					mainChartWindowLocationManager.zoomByWindowFractionY(zoomFactor, zoomDirection, commonPointWindowFraction);
				} else {
					mainChartWindowLocationManager.zoomByWindowFractionY(zoomFactor, zoomDirection);
				}
			}
			else if (event.isAltDown()) { // vertical pan
			// if Alt key pressed, scroll up means pan up
				if (mainChart2dCanvas.getScaleManager().getScaleMode() != ScaleMode.FIT_TO_ALL_TIME_LIMITS) {
					return;
				}

				// Pans by 5% of the window; a zero deltaY pans up.
				panDirection = (deltaY < 0) ? PanDirection.DOWN : PanDirection.UP;
				mainChartWindowLocationManager.panByFraction( (double) 5/100.0, panDirection);
			}
			else {
				// A horizontal delta takes priority. Without one, scrolling up pans left and
				// anything else pans right, so a scroll with both deltas zero pans right.
				if (event.getDeltaX() != 0.0) {
					panDirection = event.getDeltaX() > 0.0 ? PanDirection.RIGHT : PanDirection.LEFT;
				}else {
					panDirection = event.getDeltaY() > 0.0 ? PanDirection.LEFT : PanDirection.RIGHT;
				}
				mainChartWindowLocationManager.panByFraction( (double) 5/100.0, panDirection);
			}
		}
	}
	
	
	/**
	 * The overlay is repainted and raised only while a region is being dragged; otherwise it is
	 * sent behind its siblings.
	 */
	public void drawHighlightRegion() {
		if (isDraggingHighlightRegion) {
			innerChartWinChartPaneCanvas.toFront();
			innerChartWinChartPaneCanvas.drawNodes();
		} else {
			innerChartWinChartPaneCanvas.toBack();
		}
	}	
	
	
    /**
     * Paints the region rectangle, a handle at each corner and the start and end times onto the
     * overlay canvas, reading the outer class's drag fields on each draw.
     */
    class ChartHighlightRegionNode extends EventCanvasNode {
    	public ChartHighlightRegionNode(Canvas parentCanvas) {
			super(parentCanvas);
		}
    	
    	@Override
    	public void draw(GraphicsContext gc) {
    		
    		// Nothing is drawn before a press sets the start corner or after a completed zoom
    		// clears it.
    		if (mousePressedPoint == null ) {
    			return;
    		}
    		
    		BoundingBox chartBounds = mainChart2dCanvas.getChartBounds(); 
    		
      		double dataAreaMinY = chartBounds.getMinY();
    		double dataAreaMaxY = chartBounds.getMaxY();
    		ScaleMode scaleMode = mainChart2dCanvas.getScaleManager().getScaleMode();
   			
    		
    		int xPressed = (int) mousePressedPoint.getX();
    		// In local-limits mode the rectangle always spans the chart's full height, since only
    		// time can be zoomed there; mouse y is ignored.
    		int yPressed = (int) (scaleMode == ScaleMode.FIT_TO_LOCAL_LIMITS? 
    				dataAreaMinY : 
    				mousePressedPoint.getY() 
    		);
    		
    		int xDragged = (int) mouseDraggedPoint.getX();
    		int yDragged = (int) (scaleMode == ScaleMode.FIT_TO_LOCAL_LIMITS? 
    				dataAreaMaxY : 
    				mouseDraggedPoint.getY() 
    		);

    		// Example in all-time mode: press (100,40) and drag to (60,120) give a 40 by 80
    		// rectangle whose top-left is (60,40).
    		int rectW = Math.abs(xDragged - xPressed);
    		int rectH = Math.abs(yDragged - yPressed);

    		int xTopLeft = Math.min(xPressed, xDragged);
    		int yTopLeft = Math.min(yPressed, yDragged);
    		
    		// Fill and global alpha are saved here and restored at the end.
    		Paint savePaint = gc.getFill();
    		double saveAlpha = gc.getGlobalAlpha();
    		
    		gc.setFill(colorProperty.get());
    		
    		gc.setGlobalAlpha(0.5);
    		gc.fillRect( xTopLeft, yTopLeft, rectW, rectH);
    		gc.setGlobalAlpha(1);
    		
    		// Handles turn red while Ctrl is held, the state in which they can be grabbed and
    		// moved.
    		if (keyEventHandler.containsKey(KeyCode.CONTROL)) { 
    			gc.setFill(Color.RED); // change colour to highlight end point(s)
    		} 

    		// Each handle is an 8-pixel square centred on its corner, so it starts 4 pixels up and
    		// left of it.
    		int sqW = 8;
    		
    		// draw small rectangle at initial mouse click
    		gc.fillRect(xPressed - (sqW / 2), yPressed - (sqW / 2), sqW, sqW);
    		
    		// draw small rectangle at mouse dragged to point
    		gc.fillRect(xDragged - (sqW / 2), yDragged - (sqW / 2), sqW, sqW);
    		
    		drawStartEndTimes(gc);
    		
    		gc.setFill(savePaint);
    		gc.setGlobalAlpha(saveAlpha);
    	}

    	/**
    	 * Times come from the event-canvas corners, because xToTime works in that frame. Labels
    	 * are placed with the pane-frame corners so they line up with the drawn rectangle.
    	 */
    	private void drawStartEndTimes(GraphicsContext gc) {
    		// put up times on timeline
    		if (dragStartMainChartPoint == null 
    		||  dragEndMainChartPoint == null) {
    			return;
    		}
    		
    		int xPressed = (int) dragStartMainChartPoint.getX();
    		int xDragged = (int) dragEndMainChartPoint.getX(); 
    		
    		int xMin = Math.min(xPressed, xDragged);
    		int xMax = Math.max(xPressed, xDragged);
    		
    		Duration minTime = mainChart2dCanvas.xToTime(xMin);
    		Duration maxTime = mainChart2dCanvas.xToTime(xMax);

    		int xMousePressed = (int) mousePressedPoint.getX();
    		int xMouseDragged = (int) mouseDraggedPoint.getX();

    		int xMinText = Math.min(xMousePressed, xMouseDragged);
    		int xMaxText = Math.max(xMousePressed, xMouseDragged);

    		FXChart2dOptions mainChartFXChart2dOptions = mainChart2dCanvas.getFXChart2dOptions();
    		
    		TimeFormatDuration timeFormatDuration = mainChartFXChart2dOptions.timeFormatDuration;
    		
    		// Time units are reloaded from the user configuration on every draw, so a units change
    		// shows up on the next repaint.
    		timeFormatDuration.setTimeUnits(
    			ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits()
    		);
    		
    		// Index 0 is taken as the earlier time and index 1 as the later, matching the min and
    		// max passed in.
    		String fStrings[] = timeFormatDuration.getFormattedStrings(minTime, maxTime);
    		String startTime = fStrings[0];
    		String endTime = fStrings[1];
    		
    		drawStartEndTimes_AboveTimeline(gc, startTime, endTime, xMinText, xMaxText);
    	}
    	
    	/**
    	 * Writes the start time, then the end time one text line lower, both beneath the chart
    	 * bounds' maximum y.
    	 */
    	private void drawStartEndTimes_AboveTimeline(
    		GraphicsContext gc, 
    		String startTime, 
    		String endTime, 
    		double xMin, 
    		double xMax 
    	) {
    		
    		BoundingBox bbox = mainChart2dCanvas.getChartBounds(); 
        	
    		double endTimeTxtWidth = QFontMetrics.computeStringWidth(
    			gc.getFont(), 
    			endTime
    		);
        	
    		double txtHeight = gc.getFont().getSize();
        
    		double yOffset = txtHeight;
    		
       		// The end label is right-aligned to xMax when the region is wide enough; otherwise it
       		// starts at xMin like the start label. Example: xMin 100, xMax 300 and a 60-pixel
       		// label give 240; with xMax 140 the 40-pixel gap is too small, so 100 is used.
       		double xMinTextPos = xMin; 
       		double xMaxTextPos;
       		
       	   	if (xMax - xMin < endTimeTxtWidth) {
           		xMaxTextPos = xMin;
       	   	} else {
       	   		xMaxTextPos = xMax - endTimeTxtWidth;
       	   	}
       	   	    		
    		gc.setStroke(Color.WHITESMOKE);
    		gc.setFill(Color.DARKGRAY.darker().darker());
    		gc.setTextAlign(TextAlignment.LEFT);
    		// With a 12-point font, the two labels sit at 12 and 24 pixels past the bottom of the
    		// chart bounds.
    		gc.strokeText(startTime, xMinTextPos, bbox.getMaxY() + yOffset);
        	
    		yOffset += txtHeight;
    		gc.strokeText(endTime, xMaxTextPos, bbox.getMaxY() + yOffset);
    	}
    					
    	/**
    	 * Clears the given rectangle of the whole parent canvas, including anything other nodes
    	 * drew there.
    	 */
    	public void clear(double x, double y, double width, double height) {
    		getParentCanvas().getGraphicsContext2D().clearRect(x, y, width, height);
    	}

    	/**
    	 * Clears the entire overlay canvas at its current size.
    	 */
    	public void clear() {
    		clear(0, 0, getParentCanvas().getWidth(), getParentCanvas().getHeight());
    	}
    }                    
}
