package eventCanvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

/**
 * A canvas that draws a list of {@link EventCanvasNode}s and forwards mouse events to them.
 */
public class EventCanvas extends Canvas {

    // Contains all nodes that will
    // be drawn to the canvas:
    private final List<EventCanvasNode> nodeList = new CopyOnWriteArrayList<>();
    /**
     * When true, a height change scales every node's y and height by new/old height, e.g. 200 to
     * 300 gives a factor of 1.5.
     */
    public boolean autoscaleNodesInY = true;
    /**
     * Off by default, so a width change leaves node x and width alone unless this is set.
     */
    public boolean autoscaleNodesInX = false;

    // Add handlers (filters) for mouse events
    private final EventHandler<MouseEvent> filter_DRAG_DETECTED;
    private final EventHandler<MouseEvent> filter_MOUSE_CLICKED;
    private final EventHandler<MouseEvent> filter_MOUSE_DRAGGED;
    private final EventHandler<MouseEvent> filter_MOUSE_ENTERED;
    private final EventHandler<MouseEvent> filter_MOUSE_EXITED;
    private final EventHandler<MouseEvent> filter_MOUSE_MOVED;
    private final EventHandler<MouseEvent> filter_MOUSE_PRESSED;
    private final EventHandler<MouseEvent> filter_MOUSE_RELEASED;

    /**
     * Guards the paired add/remove methods so repeated enable or disable calls do nothing.
     */
    private boolean mouseFiltersActive = false; // Only add/remove filters if it has not already been done.

    /**
     * Its size is bound to this canvas's size, and it moves and comes to the front together with
     * this canvas.
     */
    private final Canvas customDrawCanvas; //Use to display custom drawings of the parent class.

    /**
     * Null by default, in which case drawNodes skips the custom draw step.
     */
    private ChartCustomDraw chartCustomDraw = null;

    public EventCanvas() {
        customDrawCanvas = new Canvas();
        // customDrawCanvas
        customDrawCanvas.setWidth(getWidth());
        // The sizes are copied before binding, because setting a bound property directly throws.
        // At this point both sizes are still zero.
        customDrawCanvas.setHeight(getHeight());
        // bind the properties
        customDrawCanvas.widthProperty().bind(widthProperty());
        customDrawCanvas.heightProperty().bind(heightProperty());

        // ADD width change listener
        widthProperty().addListener((observable, oldValue, newValue) -> {
            if (autoscaleNodesInX) {
                // The factor is the ratio of new to old size; an old size of zero gives an
                // infinite or NaN factor that is passed on to every node.
                double factor = newValue.doubleValue() / oldValue.doubleValue();
                rescaleNodesInX(factor);
            }
        });

        // ADD height change listener
        heightProperty().addListener((observable, oldValue, newValue) -> {
            // Zero sizes are skipped. A first layout from 0 to 300 high leaves nodes untouched
            // instead of scaling them by an infinite factor, and shrinking to 0 does not collapse
            // them.
            if (autoscaleNodesInY && oldValue.doubleValue() > 0 && newValue.doubleValue() > 0) {
                double factor = newValue.doubleValue() / oldValue.doubleValue();
                rescaleNodesInY(factor);
            }
        });

        // Each filter offers the event to the nodes in list order and stops at the first node that
        // consumes it, so earlier nodes take priority.
        filter_DRAG_DETECTED = (MouseEvent event) -> {
            for (EventCanvasNode eventCanvasNode : nodeList) {
                eventCanvasNode.filter_DRAG_DETECTED(event);
                if (event.isConsumed()) {
                    break;
                }
            }
        };

        filter_MOUSE_CLICKED = (MouseEvent event) -> {
            for (EventCanvasNode eventCanvasNode : nodeList) {
                eventCanvasNode.filter_MOUSE_CLICKED(event);
                if (event.isConsumed()) {
                    break;
                }

            }
        };

        filter_MOUSE_DRAGGED = (MouseEvent event) -> {
            for (EventCanvasNode eventCanvasNode : nodeList) {
                eventCanvasNode.filter_MOUSE_DRAGGED(event);
                if (event.isConsumed()) {
                    break;
                }

            }
        };

        filter_MOUSE_ENTERED = (MouseEvent event) -> {
            for (EventCanvasNode eventCanvasNode : nodeList) {
                eventCanvasNode.filter_MOUSE_ENTERED(event);
                if (event.isConsumed()) {
                    break;
                }
            }
        };

        filter_MOUSE_EXITED = (MouseEvent event) -> {
            for (EventCanvasNode eventCanvasNode : nodeList) {
                eventCanvasNode.filter_MOUSE_EXITED(event);
                if (event.isConsumed()) {
                    break;
                }
            }
        };

        filter_MOUSE_MOVED = (MouseEvent event) -> {
            // Tells each later node whether an earlier one already used this move; once any node
            // returns true it stays true for the rest of the pass.
            boolean previousUse = false;
            for (EventCanvasNode eventCanvasNode : nodeList) {
                // The node is called even once previousUse is true; only a consumed event ends the
                // pass early.
                previousUse |= eventCanvasNode.filter_MOUSE_MOVED(event, previousUse);
                if (event.isConsumed()) {
                    break;
                }
            }
        };

        filter_MOUSE_PRESSED = (MouseEvent event) -> {
            for (EventCanvasNode eventCanvasNode : nodeList) {
                eventCanvasNode.filter_MOUSE_PRESSED(event);
                if (event.isConsumed()) {
                    break;
                }
            }
        };

        filter_MOUSE_RELEASED = (MouseEvent event) -> {
            for (EventCanvasNode eventCanvasNode : nodeList) {
                eventCanvasNode.filter_MOUSE_RELEASED(event);
                if (event.isConsumed()) {
                    break;
                }

            }
        };
        // The canvas starts disabled with no mouse handlers, so callers must enable interaction
        // explicitly.
        setUserInteractionEnabled(false);
    }

    /**
     * Add listeners to the node
     */
    private void addMouseFilters() {
        // Without this guard, a repeated call would just set the same handlers again, but the flag
        // keeps add and remove in step.
        if (mouseFiltersActive) {
            return; // if the filter has been allready added
        }
        mouseFiltersActive = true;

        //ADD NODENS FILTERS
        setOnDragDetected(filter_DRAG_DETECTED);
        // These replace any handlers set on the canvas through the same setters.
        setOnMouseClicked(filter_MOUSE_CLICKED);
        setOnMouseDragged(filter_MOUSE_DRAGGED);
        setOnMouseEntered(filter_MOUSE_ENTERED);
        setOnMouseExited(filter_MOUSE_EXITED);
        setOnMouseMoved(filter_MOUSE_MOVED);
        setOnMousePressed(filter_MOUSE_PRESSED);
        setOnMouseReleased(filter_MOUSE_RELEASED);
    }

    /**
     * Remove  listeners from the node
     */
    private void removeMouseFilters() {
        if (!mouseFiltersActive) {
            return;
        }
        mouseFiltersActive = false;

        //REMOVE NODENS FILTERS
        setOnDragDetected(null);
        // Clearing a setter removes whatever handler is currently set, including one installed by
        // outside code.
        setOnMouseClicked(null);
        setOnMouseDragged(null);
        setOnMouseEntered(null);
        setOnMouseExited(null);
        setOnMouseMoved(null);
        setOnMousePressed(null);
        setOnMouseReleased(null);
    }

    /**
     * Disabling marks the canvas disabled first, then drops the handlers; enabling does the
     * reverse.
     */
    public void setUserInteractionEnabled(boolean enabled) {
        if (enabled) {
            addMouseFilters();
            // JavaFX delivers no mouse events to a disabled node, so installing the handlers alone
            // does not make the canvas interactive.
            setDisabled(false);
        }
        else {
            setDisabled(true);
            removeMouseFilters();
        }
    }

    /**
     * The node is not made visible here; it is drawn only after its own setVisible(true).
     */
    public void addNode(EventCanvasNode node) {
        // Rebinds the node to this canvas, since node size limits read the parent canvas height.
        node.setParentCanvas(this);
        // The copy-on-write list lets handlers and drawing iterate while nodes are added or
        // removed; the same node can be added twice.
        nodeList.add(node);
    }

    public void removeNode(EventCanvasNode node) {
        // Removes only the first matching entry, so a node added twice stays in the list once.
        // Removing an absent node changes nothing.
        nodeList.remove(node);
    }

    public List<EventCanvasNode> getNodeList() {
        // Returns the live list, so changes made through it affect drawing and event dispatch.
        return nodeList;
    }

    /**
     * Iterates a snapshot of the list, so nodes added during the loop are not rescaled this time.
     */
    private void rescaleNodesInX(double factor) {
        for (EventCanvasNode eventCanvasNode : nodeList) {
            eventCanvasNode.rescaleInX(factor);
        }
    }

    private void rescaleNodesInY(double factor) {
        for (EventCanvasNode eventCanvasNode : nodeList) {
            eventCanvasNode.rescaleInY(factor);
        }
    }

    /**
     * Runs the custom draw on the custom draw canvas, then, if the canvas is enabled,
     * clears it and draws every visible node in the node list.
     */
    public void drawNodes() {
        // Default drawing commands.
        if (getChartCustomDraw() != null) {
            // The custom draw runs even while this canvas is disabled, because it paints a
            // separate canvas.
            getChartCustomDraw().customDraw(customDrawCanvas.getGraphicsContext2D());
        }
        // A disabled canvas keeps its last drawn content; nodes are neither cleared nor redrawn.
        if (isDisabled()) {
            return;
        }

        GraphicsContext gc = getGraphicsContext2D();
        // Clearing the whole canvas first makes removed or hidden nodes disappear on the next
        // draw.
        gc.clearRect(0, 0, getWidth(), getHeight());

        // Captures the context settings so node drawing cannot leave fill, stroke, font, alpha or
        // blend changes behind for later draws.
        SaveDrawData saveDrawData = new SaveDrawData(gc);

        // List order sets paint order: later nodes are drawn over earlier ones, while mouse events
        // reach earlier ones first.
        for (EventCanvasNode node : nodeList) {
            if (node.isVisible()) {
                node.draw(gc);
            }
        }
        // This is reached only if every node draw returns normally; an exception from a node skips
        // the restore.
        saveDrawData.restoreData(gc);
    }

    @Override
    public void toFront() {
        // Raising the custom draw canvas first and this canvas second keeps the node layer above
        // the custom drawing.
        customDrawCanvas.toFront();
        super.toFront();
    }

    @Override
    public void relocate(double x, double y) {
        super.relocate(x, y);
        // Both canvases get the same position, so the custom drawing lines up with the nodes.
        customDrawCanvas.relocate(x, y);
    }

    public void clear() {
        // Clears only this canvas. The custom draw canvas and the node list are untouched, so the
        // nodes come back on the next drawNodes.
        getGraphicsContext2D().clearRect(0, 0, getWidth(), getHeight());
    }

    public ChartCustomDraw getChartCustomDraw() {
        return chartCustomDraw;
    }

    /**
     * Call this to enable custom draw like grids to the plottet data.
     * This is alow executed before the points are drawn ond is therefore always in the background
     * With this you are able to create a grid that is based on the parent nodes,
     * @param chartCustomDraw
     */
    public void setChartCustomDraw(ChartCustomDraw chartCustomDraw) {
        // Passing null stops further custom draws but leaves whatever was painted on the custom
        // draw canvas, since drawNodes never clears it.
        this.chartCustomDraw = chartCustomDraw;
    }

    public Canvas getCustomDrawCanvas() {
        // This class never adds the custom draw canvas to a parent. The caller has to place it,
        // and relocate and toFront only keep it aligned afterwards.
        return customDrawCanvas;
    }
}
