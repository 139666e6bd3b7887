/*
 * Holds an axis-aligned rectangle in its parent canvas's coordinates, plus a color, a visibility
 * flag and empty draw and mouse hooks that subclasses may override. The setters truncate x, y and
 * height to whole numbers, and they clamp height to the canvas height. setY and setHeight read the
 * parent canvas, so it must be set before either is called. The rescale methods multiply position
 * and size by the canvas's resize factor.
 */
package eventCanvas;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * A basic shape in the event driven canvas.
 */
public class EventCanvasNode {
    private double x;
    private double y;
    private double width;
    private double height;

    protected double minHeight = 0;
    protected double minWidth = 0;
    protected EcnColor color = new EcnColor();
    /**
     * Nodes start hidden, so drawNodes skips them until setVisible(true) is called.
     */
    private boolean visible = false;
    protected Canvas parentCanvas = null;

    public EventCanvasNode(Canvas parentCanvas) {
        setParentCanvas(parentCanvas);
    }

    public EventCanvasNode(Canvas parentCanvas, Point2D p1, Point2D p2) {
        setParentCanvas(parentCanvas);
        // The parent canvas is set first because setDimensions reaches setY and setHeight, which
        // read its height.
        setDimensions(p1, p2);
    }

    public void setDimensions(Point2D p1, Point2D p2) {
        // Any two opposite corners give the same box. For example, p1=(50,10) and p2=(20,40) give
        // x=20, width=30, y=10 and height=30.
        if (p1.getX() <= p2.getX()) {
            // p1 is smallest x
            setX(p1.getX());
            setWidth(p2.getX() - p1.getX());
        }
        else {
            // p2 is smallest x
            setX(p2.getX());
            setWidth(p1.getX() - p2.getX());
        }
        if (p1.getY() <= p2.getY()) {
            // p1 is smallest y
            setY(p1.getY());
            // y is set before height because setHeight clamps against getY().
            setHeight(p2.getY() - p1.getY());
        }
        else {
            // p2 is smallest y
            setY(p2.getY());
            setHeight(p1.getY() - p2.getY());
        }
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        // The cast truncates toward zero, so 12.9 is stored as 12; repeated rescaling can drift by
        // this rounding.
        this.x = (int) x;
    }

    public double getY() {
        return y;
    }

    /**
     *
     * @param y
     * @return true if within limits
     */
    public boolean setY(double y) {
        this.y = (int) y;

        // The truncated y is stored even when out of range. The result tests the raw argument
        // against the canvas height.
        return (y >= 0) && (y <= parentCanvas.heightProperty().get());
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double w) {
        // Width is only floored at minWidth; unlike height, it is neither truncated nor clamped to
        // the canvas.
        width = Math.max(w, minWidth);
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double h) {
        if (h < 0) {
            h = 0;
        }

        // With canvas height 100, y=80 and h=50, the height becomes 20.
        if (h + getY() > parentCanvas.heightProperty().get()) {
            h = parentCanvas.heightProperty().get() - getY();
        }

        if (h >= minHeight) {
            height = (int) h;
        }
        else {
            // minHeight wins even when it reaches past the canvas bottom, and it is stored without
            // truncation.
            height = minHeight;
        }
    }

    public double getLeft() {
        return getX();
    }

    public double getRight() {
        return getLeft() + getWidth();
    }

    public double getTop() {
        return getY();
    }

    public double getBottom() {
        return getY() + getHeight();
    }

    public void draw(GraphicsContext gc) {
    }

    public boolean isPointInArea(double x, double y) {
        // All four edges count as inside.
        return (x <= this.x + getWidth()) && (x >= this.x) && (y <= this.y + height) && (y >= this.y);
    }

    // COLOR FUNCS
    public Color getColor() {
        return color.getColor();
    }

    public void setColor(Color connectionColor) {
        color.setColor(connectionColor);
    }

    /**
     * Use this if outside of canvas, and it will be automatically updated
     */
    public void setColor(ObjectProperty<Color> opColor) {
        setColor(opColor.get());
        addColorChangeEvent(opColor, color);
    }

    /**
     * This is a listener that can added outside the canvas to change the
     * color from the outside.
     */
    protected void addColorChangeEvent(ObjectProperty<Color> opColor, EcnColor color) {
        opColor.addListener((ObservableValue<? extends Color> observable, Color oldValue, Color newValue) -> {
            color.setColor(newValue);
        });
    }

    public double getAlpha() {
        return color.getAlpha();
    }

    public void setAlpha(double alpha) {
        color.setAlpha(alpha);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // Rescale methods
    /**
     * Call this when the canvas parent is rescaled.
     *
     * @param factor
     */
    public void rescaleInX(double factor) {
        // With x=100, width=40 and factor 1.5, the result is x=150 and width=60.
        setX(getX() * factor);
        setWidth(getWidth() * factor);
    }

    public void rescaleInY(double factor) {
        // The new y is set first so the height clamp uses it; the in-range result of setY is
        // ignored.
        setY(getY() * factor);
        setHeight(getHeight() * factor);
    }

    public Canvas getParentCanvas() {
        return parentCanvas;
    }

    public void setParentCanvas(Canvas parentCanvas) {
        this.parentCanvas = parentCanvas;
    }

    // EventFilters
    public void filter_DRAG_DETECTED(MouseEvent event) {}

    public void filter_MOUSE_CLICKED(MouseEvent event) {}

    public void filter_MOUSE_DRAGGED(MouseEvent event) {}

    public void filter_MOUSE_ENTERED(MouseEvent event) {}

    public void filter_MOUSE_EXITED(MouseEvent event) {}

    /**
     * EventCanvas ORs each node's result into previousUse for the nodes after it, so returning
     * true tells later nodes the move was already used.
     */
    public boolean filter_MOUSE_MOVED(MouseEvent event, boolean previousUse) {
        return false;
    }

    public void filter_MOUSE_PRESSED(MouseEvent event) {}

    public void filter_MOUSE_RELEASED(MouseEvent event) {}
}
