/*
 * Draws and hit-tests a translucent rectangle overlay on a JavaFX canvas. The user resizes it by
 * its corner handles and edge bands and moves it from its centre. The stored width and height pick
 * one of four layouts (mode): when both are at least 32 the corner handles sit inside the corners,
 * and as either dimension drops below 32 the handles on that axis slide outside the rectangle so
 * they stay grabbable. Drawing, corner detection (isPointInActiveQuadrant) and edge detection
 * (isPointOnEdge) all dispatch on the same mode, which setWidth, setHeight and setDimensions
 * refresh through updateMode. The supplied ScaleMode is read on every call: under
 * FIT_TO_LOCAL_LIMITS the rectangle is drawn and tested over the full canvas height and only
 * horizontal resizing is offered, and when a side is under 4 pixels but not zero, line-and-circle
 * grab handles are drawn out from the edge midpoints.
 */
package eventCanvas;

import chartUtils.Edges;
import chartUtils.Quadrents;

import java.util.function.Supplier;

import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;

import scale.ScaleMode;

/**
 * Relies on the inherited fields color, parentCanvas, minWidth and minHeight and on the
 * superclass's position and size accessors; coordinates are canvas pixels with y growing downward.
 */
public final class EcnDragNavigation extends EventCanvasNode {

    private final double cornerWidth = 16;
    private final double cornerHalfWidth = cornerWidth / 2;
    /**
     * Side length of each corner handle square, and also the thickness of the edge bands used by
     * the hit tests.
     */
    private final double handleW = 8.0;
    private final double handleH = 8.0;
    /**
     * Layout selector kept by updateMode: 1 when both dimensions are at least 32, 2 when narrow, 3
     * when short, 4 when both are below 32. It starts at 1 and updateMode only ever assigns 1 to
     * 4.
     */
    private int mode = 1;
    /**
     * Below this width (or the height in the next field) the handles start moving outside the
     * rectangle; updateMode also compares against these values.
     */
    private final int startModeChangeW = 32;
	private final int startModeChangeH = 32;
    /**
     * Size at which the sliding handles have moved a full handle width outside; the drawing
     * formulas interpolate between the start and end values and keep going past them for sizes
     * under 2.
     */
    private final int endModeChangeW = 2;
	private final int endModeChangeH = 2;
	
	// Grab handles (a line plus a circle) let the user pull the rectangle out
	// when it gets too thin to be dragged via its edges.
	private boolean addGrabHandles = true;
	/**
	 * Grab handles appear on an axis only when the size is strictly below these values, so a width
	 * of exactly 4 gets none on the left and right.
	 */
	private double minGrabHamdeW = 4.0;
	private double minGrabHamdeH= 4.0;
	/**
	 * Distance from an edge midpoint to its grab circle's centre; the circle's radius is the next
	 * field.
	 */
	private double grabHandleLength = 12;
	private double grabHandleCircleR = 4;
	
	/**
	 * Last cursor chosen by setCursorForRegion; callers read it back with getCursor.
	 */
	private Cursor cursor = Cursor.DEFAULT;
	
	/**
	 * Queried on every draw and hit test rather than cached, so a scale mode change applies on the
	 * next call without notifying this node.
	 */
	private final Supplier<ScaleMode> scaleModeSupplier;

    public EcnDragNavigation(
    		Canvas parentCanvas, 
    		Point2D start, 
    		Point2D end, 
    		Supplier<ScaleMode> scaleModeSupplier_val) {
        super(parentCanvas);
        
        this.scaleModeSupplier = scaleModeSupplier_val;            
        // A null end stretches the rectangle from start to the canvas's bottom-right corner, using
        // the canvas size at construction time.
        if(end == null) {
        	end = new Point2D(parentCanvas.getWidth(), parentCanvas.getHeight());
        }
        
        // Goes through the override below, so the mode is set from the initial size.
        setDimensions(start, end);
        
        // These minimums are assigned only after the initial setDimensions call has run.
        this.minWidth = 2.0;
        minHeight = 2.0;
    }

    @Override
	public void setWidth(double w) {
    	// The superclass setter is skipped when the width is unchanged, but updateMode still runs
    	// every time.
    	if(getWidth() != w) {
    		super.setWidth(w);
    	}
    	updateMode();
	}

	@Override
	public void setHeight(double h) {
		// Unlike setWidth, this always forwards to the superclass; the mode is then recomputed
		// because height alone can switch between modes 1 and 3 or 2 and 4.
		super.setHeight(h);
		updateMode();
	}

	public double getHandleWidth() {
		return handleW;
	}

	public double getHandleHeight() {
		return handleH;
	}

	public int getStartModeChangeW() {
		return startModeChangeW;
	}

	public int getStartModeChangeH() {
		return startModeChangeH;
	}
    
    /**
     * Draws the body and handles for the current mode, then the grab handles, which draw nothing
     * unless the width or drawn height is under 4.
     */
    @Override
    public void draw(GraphicsContext gc) {
    	
    	if(mode == 1) {
    		draw_mode1(gc);
    	}
    	else if(mode == 2) {
    		draw_mode2(gc);
    	}
    	else if(mode == 3) {
    		draw_mode3(gc);
    	}
    	else if(mode == 4) {
    		draw_mode4(gc);
    	}
    	
    	drawGrabHandles(gc, getX(), getDrawY(), getWidth(), getDrawHeight());
    }

    private void draw_mode1(GraphicsContext gc) {
    	
    	// Fill and global alpha are saved and restored at the end so other canvas drawing is
    	// unaffected. In mode 1 the handles are faint 8 by 8 squares just inside each corner.
    	Paint savePaint = gc.getFill();
    	double saveAlpha = gc.getGlobalAlpha();
    	
    	gc.setFill(color.getColor());
    	gc.setGlobalAlpha(color.getAlpha());
    	
        double w = getWidth();
        double h = getDrawHeight();

        drawMainHighlightRectangle(gc);

            gc.setGlobalAlpha(0.2);                    // Transparent
            double X = getX();
            double Y = getDrawY();
            Point2D tl = new Point2D(X, Y);
            Point2D bl = new Point2D(X, Y + h);
            Point2D tr = new Point2D(X + w, Y);
            Point2D br = new Point2D(X + w, Y + h);
            // top-left corner
            gc.fillRect(tl.getX(), tl.getY(), handleW, handleH);
            // bottom-left corner
            gc.fillRect(bl.getX(), bl.getY() - handleH, handleW, handleH);
            // top-right corner
            gc.fillRect(tr.getX() - handleW, tr.getY(), handleW, handleH);
            // bottom-right corner
            gc.fillRect(br.getX() - handleW, br.getY() - handleH, handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }
    
    /**
     * Mode 2 is for a rectangle narrower than 32: the four corner squares are drawn opaque and
     * shifted horizontally outward by dx, the left pair left of X and the right pair right of X +
     * w.
     */
    private void draw_mode2(GraphicsContext gc) {
    	
    	Paint savePaint = gc.getFill();
    	double saveAlpha = gc.getGlobalAlpha();
    	
    	gc.setFill(color.getColor());
    	gc.setGlobalAlpha(color.getAlpha());
    	
        double w = getWidth();
        double h = getDrawHeight();
    	
        drawMainHighlightRectangle(gc);

            gc.setGlobalAlpha(0.8);                    // opac
            double X = getX();
            double Y = getDrawY();
            
            // Handles move outwards as the width shrinks from the start to the end mode change width
            double STW = this.startModeChangeW;
            double ETW = this.endModeChangeW;
            // This works out to dx = (32 - w) * 8 / 30: zero at w = 32 and a full handleW at w =
            // 2. For w = 17, dx = 15 * 8 / 30 = 4, so each handle overhangs its edge by half; at w
            // = 0, dx is about 8.53.
            double xA = X + (w - STW)*((X - handleW - X) / (ETW - STW));
        
            double dx = X - xA;
            
            Point2D tl = new Point2D(X, Y);
            Point2D bl = new Point2D(X, Y + h);
            Point2D tr = new Point2D(X + w, Y);
            Point2D br = new Point2D(X + w, Y + h);
            
            // Left squares move left by dx and right squares move right by dx, so at w = 2 the
            // left squares span X - 8 to X and the right squares X + 2 to X + 10.
            gc.fillRect(tl.getX() - dx, tl.getY(), handleW, handleH);
            gc.fillRect(bl.getX() - dx, bl.getY() - handleH, handleW, handleH);
            gc.fillRect(br.getX() - handleW + dx, br.getY() - handleH, handleW, handleH);
            gc.fillRect(tr.getX() - handleW + dx, tr.getY(), handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }
    
    
    /**
     * Vertical counterpart of mode 2, used when the stored height is under 32: the top pair moves
     * up by dy and the bottom pair down by dy.
     */
    private void draw_mode3(GraphicsContext gc) {
    	
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();

        gc.setFill(color.getColor());
        gc.setGlobalAlpha(color.getAlpha());
        
        double w = getWidth();
        double h = getDrawHeight();
    	
        drawMainHighlightRectangle(gc);

            gc.setGlobalAlpha(0.8);                            // opac
            double X = getX();
            double Y = getDrawY();
            
            // Handles move outwards as the height shrinks from the start to the end mode change height
            double STH = this.startModeChangeH;
            double ETH = this.endModeChangeH;
            // dy = (32 - h) * 8 / 30 with h the drawn height; for h = 8, dy = 24 * 8 / 30 = 6.4,
            // so the top squares start 6.4 above Y.
            double yA = Y + (h - STH)*((Y - handleH - Y)/(ETH - STH));
            
            double dy = Y - yA;
            
            Point2D tl = new Point2D(X, Y);
            Point2D bl = new Point2D(X, Y + h);
            Point2D tr = new Point2D(X + w, Y);
            Point2D br = new Point2D(X + w, Y + h);
            
            gc.fillRect(tl.getX(), tl.getY() - dy, handleW, handleH);
            gc.fillRect(bl.getX(), bl.getY() - handleH + dy, handleW, handleH);
            gc.fillRect(br.getX() - handleW, br.getY() - handleH + dy, handleW, handleH);
            gc.fillRect(tr.getX() - handleW, tr.getY() - dy, handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }
    
    
    /**
     * Combines both shifts: each corner square moves out horizontally by dx and vertically by dy,
     * ending diagonally outside its corner at the end size.
     */
    private void draw_mode4(GraphicsContext gc) {
    	
        Paint savePaint = gc.getFill();
        double saveAlpha = gc.getGlobalAlpha();

        gc.setFill(color.getColor());
        gc.setGlobalAlpha(color.getAlpha());
        
        double w = getWidth();
        double h = getDrawHeight();

        drawMainHighlightRectangle(gc);

            gc.setGlobalAlpha(0.8);
            double X = getX();
            double Y = getDrawY();
            
            double STW = this.startModeChangeW;
            double ETW = this.endModeChangeW;
            // Same interpolation as modes 2 and 3; for example w = 10, h = 20 gives dx = 22 * 8 /
            // 30 ≈ 5.87 and dy = 12 * 8 / 30 = 3.2.
            double xA = X + (w - STW)*((X - handleW - X) / (ETW - STW));
            double dx = X - xA;
            
            double STH = this.startModeChangeH;
            double ETH = this.endModeChangeH;
            double yA = Y + (h - STH)*((Y - handleH - Y)/(ETH - STH));
            double dy = Y - yA;
            
            Point2D tl = new Point2D(X, Y);
            Point2D bl = new Point2D(X, Y + h);
            Point2D tr = new Point2D(X + w, Y);
            Point2D br = new Point2D(X + w, Y + h);
            
            gc.fillRect(tl.getX() - dx, tl.getY() - dy, handleW, handleH);
            gc.fillRect(bl.getX() - dx, bl.getY() - handleH + dy, handleW, handleH);
            gc.fillRect(br.getX() - handleW + dx, br.getY() - handleH + dy, handleW, handleH);
            gc.fillRect(tr.getX() - handleW + dx, tr.getY() - dy, handleW, handleH);

        gc.setFill(savePaint);
        gc.setGlobalAlpha(saveAlpha);
    }
    
    /**
     * Fills the whole rectangle with whatever fill and alpha the caller has set; under
     * FIT_TO_LOCAL_LIMITS it covers the full canvas height.
     */
    private void drawMainHighlightRectangle(GraphicsContext gc) {        
    	gc.fillRect(getX(), getDrawY(), getWidth(), getDrawHeight());
    }
    

    /**
     * x and y specify the top-left corner of the rectangle.
     * @param gc
     * @param x
     * @param y
     * @param w
     * @param h
     */
    private void drawGrabHandles(GraphicsContext gc, double x, double y, double w, double h) {
    	// Drawing is skipped when handles are disabled, when both sides exceed the 4-pixel
    	// minimum, or when either side is exactly zero; only after these checks are the per-axis
    	// flags worked out.
    	if(!addGrabHandles) {
    		return;
    	}
    	if(w > minGrabHamdeW && h > minGrabHamdeH) {
    		return;
    	}
    	if(w == 0 || h == 0) {
    		return;
    	}
    	
    	boolean drawLeftRightHandles = false;
    	boolean drawLowerUpperHandles = false;
    	// A side of exactly 4 gets past the early return only if the other side is under 4, and
    	// even then it gets no handles of its own.
    	if(w < minGrabHamdeW) {
    		drawLeftRightHandles = true;
    	}
    	if(h < minGrabHamdeH) {
    		drawLowerUpperHandles = true;
    	}
    	
    	double r = grabHandleCircleR;
    	
    	// Fill, alpha, line width and stroke are saved here and restored at the end, since the
    	// handle lines need a 2-pixel stroke in the node's colour.
    	Paint savePaint = gc.getFill();
    	double saveAlpha = gc.getGlobalAlpha();
    	double saveLineWidth = gc.getLineWidth();
    	Paint saveStrokePaint = gc.getStroke();
    	
    	gc.setFill(color.getColor());
    	gc.setGlobalAlpha(0.8);
    	gc.setLineWidth(2.0);
    	gc.setStroke(color.getColor());
    	
    	// Each handle is a line running 12 pixels out from the middle of the left or right edge,
    	// ending in a filled circle of radius 4. fillOval takes a bounding box, which is why it
    	// receives the centre minus r and a size of 2r.
    	if(drawLeftRightHandles) {
    		double leftPointOnRectX = x;
    		double leftPointOnRectY = y + h/2;
    		double leftGrabCircleCentreX = x - grabHandleLength;
    		double leftGrabCircleCentreY = leftPointOnRectY;
    		gc.strokeLine(leftPointOnRectX, leftPointOnRectY, leftGrabCircleCentreX, leftGrabCircleCentreY);
    		
    		gc.fillOval(leftGrabCircleCentreX - r, leftGrabCircleCentreY - r, 2*r, 2*r);
    		
    		double rightPointOnRectX = (x + w);
    		double rightPointOnRectY = (y + h/2);
    		double rightGrabCircleCentreX = (x + w) + grabHandleLength;
    		double rightGrabCircleCentreY = rightPointOnRectY;
    		gc.strokeLine(rightPointOnRectX, rightPointOnRectY, rightGrabCircleCentreX, rightGrabCircleCentreY);
    		
    		gc.fillOval(rightGrabCircleCentreX - r, rightGrabCircleCentreY - r, 2*r, 2*r);
    	}
    	
    	// Same shape for the bottom and top edges, drawn below and above the horizontal midpoint x
    	// + w / 2.
    	if(drawLowerUpperHandles) {
    		double lowerPointOnRectX = x + w/2;
    		double lowerPointOnRectY = y + h;
    		double lowerGrabCircleCentreX = lowerPointOnRectX;
    		double lowerGrabCircleCentreY = lowerPointOnRectY + grabHandleLength;
    		
    		gc.strokeLine(lowerPointOnRectX, lowerPointOnRectY, lowerGrabCircleCentreX, lowerGrabCircleCentreY);

    		gc.fillOval(lowerGrabCircleCentreX - r, lowerGrabCircleCentreY - r, 2*r, 2*r);

    		double upperPointOnRectX = x + w/2;
    		double upperPointOnRectY = y;
    		double upperGrabCircleCentreX = upperPointOnRectX;
    		double upperGrabCircleCentreY = upperPointOnRectY - grabHandleLength;
    		
    		gc.strokeLine(upperPointOnRectX, upperPointOnRectY, upperGrabCircleCentreX, upperGrabCircleCentreY);

    		gc.fillOval(upperGrabCircleCentreX - r, upperGrabCircleCentreY - r, 2*r, 2*r);
    	}

    	gc.setFill(savePaint);
    	gc.setGlobalAlpha(saveAlpha);
    	gc.setLineWidth(saveLineWidth);
    	gc.setStroke(saveStrokePaint);
    }
    
    /**
     * Reports visibility from the stored width and height, without the zero-size check or the
     * drawn-height substitution that drawGrabHandles uses.
     */
    public boolean isGrabHandlesShowing() {
    	if(!addGrabHandles) {
    		return false;
    	}
    	
    	if(getWidth() < minGrabHamdeW) {
    		return true;
    	}
    	if(getHeight() < minGrabHamdeH) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Tests the circle's square bounding box, inclusive on all sides: the 8 by 8 square centred 12
     * pixels left of the left edge's midpoint, corners included. It does not check whether the
     * handle is currently shown.
     */
    private boolean isPointAtGrabHandleCircle_Left(double x, double y) {
    	double rectX = getX();
    	double rectY = getDrawY();
    	double rectH = getDrawHeight();
    	
    	double r = grabHandleCircleR;
    	
    	double leftPointOnRectX = rectX;
    	double leftPointOnRectY = rectY + rectH/2;
    	double leftGrabCircleCentreX = leftPointOnRectX - grabHandleLength;
    	double leftGrabCircleCentreY = leftPointOnRectY;
    	if(		(leftGrabCircleCentreX - r <= x && x <= leftGrabCircleCentreX + r)
    			&& 
    			(leftGrabCircleCentreY - r <= y && y <= leftGrabCircleCentreY + r)
    			) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Same square test, centred 12 pixels right of the right edge's midpoint.
     */
    private boolean isPointAtGrabHandleCircle_Right(double x, double y) {
    	double rectX = getX();
    	double rectY = getDrawY();
    	double rectW = getWidth();
    	double rectH = getDrawHeight();
    	
    	double r = grabHandleCircleR;
    	
    	double rightPointOnRectX = rectX + rectW;
    	double rightPointOnRectY = rectY + rectH/2;
    	double rightGrabCircleCentreX = rightPointOnRectX + grabHandleLength;
    	double rightGrabCircleCentreY = rightPointOnRectY;
    	if(		(rightGrabCircleCentreX - r <= x && x <= rightGrabCircleCentreX + r)
    			&& 
    			(rightGrabCircleCentreY - r <= y && y <= rightGrabCircleCentreY + r)
    			) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
     
    private boolean isPointAtGrabHandleCircle_LeftRight(double x, double y) {
		return isPointAtGrabHandleCircle_Left(x, y) || isPointAtGrabHandleCircle_Right(x, y);
    }
    
    /**
     * Centred 12 pixels below the bottom edge's midpoint, using the drawn height.
     */
    private boolean isPointAtGrabHandleCircle_Lower(double x, double y) {
    	double rectX = getX();
    	double rectY = getDrawY();
    	double rectW = getWidth();
    	double rectH = getDrawHeight();
    	
    	double r = grabHandleCircleR;
    	
    	double lowerPointOnRectX = rectX + rectW/2;
		double lowerPointOnRectY = rectY + rectH;
		double lowerGrabCircleCentreX = lowerPointOnRectX;
		double lowerGrabCircleCentreY = lowerPointOnRectY + grabHandleLength;
    	if(		(lowerGrabCircleCentreX - r <= x && x <= lowerGrabCircleCentreX + r)
    			&& 
    			(lowerGrabCircleCentreY - r <= y && y <= lowerGrabCircleCentreY + r)
    			) {
    		return true;
    	}
    	else {
    		return false;
    	}
	}    
    
    /**
     * Centred 12 pixels above the top edge's midpoint.
     */
    private boolean isPointAtGrabHandleCircle_Upper(double x, double y) {
    	double rectX = getX();
    	double rectY = getDrawY();
    	double rectW = getWidth();
    	
    	double r = grabHandleCircleR;
    	
    	double upperPointOnRectX = rectX + rectW/2;
    	double upperPointOnRectY = rectY;
    	double upperGrabCircleCentreX = upperPointOnRectX;
    	double upperGrabCircleCentreY = upperPointOnRectY - grabHandleLength;
    	if(		(upperGrabCircleCentreX - r <= x && x <= upperGrabCircleCentreX + r)
    			&& 
    			(upperGrabCircleCentreY - r <= y && y <= upperGrabCircleCentreY + r)
    			) {
    		return true;
    	}
    	else {
    		return false;
    	}
	}
    
    private boolean isPointAtGrabHandleCircle_LowerUpper(double x, double y) {
    	return isPointAtGrabHandleCircle_Lower(x, y) || isPointAtGrabHandleCircle_Upper(x, y);
    }
    
    /**
     * True when the point falls in any of the four grab-circle squares.
     */
    public boolean isPointAtGrabHandleCircle(double x, double y) {
    	if(isPointAtGrabHandleCircle_LeftRight(x, y)) {
    		return true;
    	}
    	else if(isPointAtGrabHandleCircle_LowerUpper(x, y)) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    
    /**
     * Determines if the position p lies within the rectangle spanned by
     * topLeft and bottomRight (edges included)
     * @param topLeft
     * @param bottomRight
     * @param p
     * @return true when p is within the specified rectangle
     */
    private static boolean isPointInArea(Point2D topLeft, Point2D bottomRight, Point2D p) {
        // Inclusive on all four sides, so a point on a shared boundary goes to whichever region is
        // tested first.
        return p.getX() >= topLeft.getX() && p.getX() <= bottomRight.getX()
                && p.getY() >= topLeft.getY() && p.getY() <= bottomRight.getY();
    }
    
    
    /**
     * Maps a point to the corner handle under it for the current mode: qII top-left, qIII
     * bottom-left, qI top-right, qIV bottom-right, and qUnk elsewhere. In modes 2 to 4 the squares
     * tested lie a full handle width outside, which is where the drawn handles end up at the end
     * size of 2.
     */
    public Quadrents isPointInActiveQuadrant(Point2D p) {
    	Quadrents quadrents = null;
    	if(mode == 1) {
    		quadrents = isPointInActiveQuadrant_mode1(p);
    	}
    	else if(mode == 2) {
    		quadrents = isPointInActiveQuadrant_mode2(p);
    	}
    	else if(mode == 3) {
    		quadrents = isPointInActiveQuadrant_mode3(p);
    	}
    	else if(mode == 4) {
    		quadrents = isPointInActiveQuadrant_mode4(p);
    	} 
    	return quadrents;
    }		
    
    
    /**
     * Mode 1 squares lie inside the corners, reaching 8 pixels from each corner toward the centre
     * on both axes. They are checked top-left, bottom-left, top-right, bottom-right, and the first
     * match wins.
     */
    private Quadrents isPointInActiveQuadrant_mode1(Point2D p) {
    	Point2D tl, bl, tr, br;
        tl = new Point2D(getX(), getDrawY());
        bl = new Point2D(getX(), getDrawY() + getDrawHeight());
        tr = new Point2D(getX() + getWidth(), getDrawY());
        br = new Point2D(getX() + getWidth(), getDrawY() + getDrawHeight());

        if(isPointInArea(tl, new Point2D(tl.getX() + handleW, tl.getY() + handleH), p)) {
        	return Quadrents.qII;
        }
        else if(isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), new Point2D(bl.getX() + handleW, bl.getY()), p)) {
        	return Quadrents.qIII;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), new Point2D(tr.getX(), tr.getY() + handleH), p)) {
        	return Quadrents.qI;
        }
        else if(isPointInArea(new Point2D(br.getX() - handleW, br.getY() - handleH), br, p)) {
        	return Quadrents.qIV;
        }
        
        return Quadrents.qUnk;
    }
    
    
    /**
     * Mode 2 squares sit entirely outside the left and right edges, each 8 by 8 and flush with the
     * top or bottom.
     */
    private Quadrents isPointInActiveQuadrant_mode2(Point2D p) {
    	Point2D tl, bl, tr, br;
        tl = new Point2D(getX(), getDrawY());
        bl = new Point2D(getX(), getDrawY() + getDrawHeight());
        tr = new Point2D(getX() + getWidth(), getDrawY());
        br = new Point2D(getX() + getWidth(), getDrawY() + getDrawHeight());

        if(isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), new Point2D(tl.getX(), tl.getY() + handleH), p)) {
        	return Quadrents.qII;
        }
        else if(isPointInArea(new Point2D(bl.getX() - handleW, bl.getY() - handleH), bl, p)) {
        	return Quadrents.qIII;
        }
        else if(isPointInArea(tr, new Point2D(tr.getX() + handleW, tr.getY() + handleH), p)) {
        	return Quadrents.qI;
        }
        else if(isPointInArea(new Point2D(br.getX(), br.getY() - handleH), new Point2D(br.getX() + handleW, br.getY()), p)) {
        	return Quadrents.qIV;
        }
        
        return Quadrents.qUnk;
    }

    
    /**
     * Mode 3 squares sit entirely above the top edge and below the bottom edge, flush with the
     * left or right side.
     */
    private Quadrents isPointInActiveQuadrant_mode3(Point2D p) {
    	Point2D tl, bl, tr, br;
        tl = new Point2D(getX(), getDrawY());
        bl = new Point2D(getX(), getDrawY() + getDrawHeight());
        tr = new Point2D(getX() + getWidth(), getDrawY());
        br = new Point2D(getX() + getWidth(), getDrawY() + getDrawHeight());

        if(isPointInArea(new Point2D(tl.getX(), tl.getY() - handleH), new Point2D(tl.getX() + handleW, tl.getY()), p)) {
        	return Quadrents.qII;
        }
        else if(isPointInArea(bl, new Point2D(bl.getX() + handleW, bl.getY() + handleH), p)) {
        	return Quadrents.qIII;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY() - handleH), tr, p)) {
        	return Quadrents.qI;
        }
        else if(isPointInArea(new Point2D(br.getX() - handleW, br.getY()), new Point2D(br.getX(), br.getY() + handleH), p)) {
        	return Quadrents.qIV;
        }
        
        return Quadrents.qUnk;
    }
  
    
    /**
     * Mode 4 squares touch each corner only at the corner point and lie diagonally outside it.
     */
    private Quadrents isPointInActiveQuadrant_mode4(Point2D p) {
    	Point2D tl, bl, tr, br;
        tl = new Point2D(getX(), getDrawY());
        bl = new Point2D(getX(), getDrawY() + getDrawHeight());
        tr = new Point2D(getX() + getWidth(), getDrawY());
        br = new Point2D(getX() + getWidth(), getDrawY() + getDrawHeight());

        if(isPointInArea(new Point2D(tl.getX() - handleW, tl.getY() - handleH), tl, p)) {
        	return Quadrents.qII;
        }
        else if(isPointInArea(new Point2D(bl.getX() - handleW, bl.getY()), new Point2D(bl.getX(), bl.getY() + handleH), p)) {
        	return Quadrents.qIII;
        }
        else if(isPointInArea(new Point2D(tr.getX(), tr.getY() - handleH), new Point2D(tr.getX() + handleW, tr.getY()), p)) {
        	return Quadrents.qI;
        }
        else if(isPointInArea(br, new Point2D(br.getX() + handleW, br.getY() + handleH), p)) {
        	return Quadrents.qIV;
        }
        
        return Quadrents.qUnk;
    }
  
    
    public Quadrents isPointInActiveQuadrant(double x, double y) {
        return isPointInActiveQuadrant(new Point2D(x, y));
    }
    
    
    /**
     * Classifies a point as a corner, an edge band, the centre or eUnk for the current mode;
     * setCursorForRegion turns the result into a cursor.
     */
    public Edges isPointOnEdge(Point2D p) {
    	Edges edges = null;
    	if(mode == 1) {
    		edges = isPointOnEdge_mode1(p);
    	}
    	else if(mode == 2) {
    		edges = isPointOnEdge_mode2(p);
    	}
    	else if(mode == 3) {
    		edges = isPointOnEdge_mode3(p);
    	}
    	else if(mode == 4) {
    		edges = isPointOnEdge_mode4(p);
    	} 
    	return edges;
    }
    
	
	/**
     * Defines position of cursor relative to the border of quad, using handle-sized bands along the border
     *
     * @return an {@link Edges} object {@code Edges.e...}
     */
    private Edges isPointOnEdge_mode1(Point2D p) {
    	double x = getX();
    	double y = getDrawY();
    	double width = getWidth();
    	double height = getDrawHeight();
        Point2D tl, bl, tr, br;
        tl = new Point2D(x, y);
        bl = new Point2D(x, y + height);
        tr = new Point2D(x + width, y);
        br = new Point2D(x + width, y + height);

        // Corner squares are tested before the bands because each band runs the full length of its
        // edge and would otherwise claim the corners. For a rectangle at (0,0) sized 100 by 50,
        // point (3,3) is eTopLeft, (3,25) eLeft, (50,3) eTop and (50,25) eCentre.
        if(isPointInArea(tl, new Point2D(tl.getX() + handleW, tl.getY() + handleH), p)) {
        	return Edges.eTopLeft;
        }
        else if(isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), new Point2D(bl.getX() + handleW, bl.getY()), p)) {
        	return Edges.eBottomLeft;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), new Point2D(tr.getX(), tr.getY() + handleH), p)) {
        	return Edges.eTopRight;
        }
        else if(isPointInArea(new Point2D(br.getX() - handleW, br.getY() - handleH), br, p)) {
        	return Edges.eBottomRight;
        }
        else if(isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
        	return Edges.eLeft;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
        	return Edges.eRight;
        }
        else if(isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
        	return Edges.eTop;
        }
        else if(isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
        	return Edges.eBottom;
        }
        else if(isPointInArea(tl, br, p)) {
        	return Edges.eCentre;
        }

        return Edges.eUnk;
    }
    

    /**
     * Mode 2 uses the outside corner squares from isPointInActiveQuadrant_mode2. When the width is
     * under 32, the left and right bands move outside the rectangle and any point inside it
     * returns eCentre, so a narrow rectangle can be moved from anywhere within it.
     */
    private Edges isPointOnEdge_mode2(Point2D p) {
    	double x = getX();
        double y = getDrawY();
        double w = getWidth();
        double h = getDrawHeight();
        
        Point2D tl, bl, tr, br;
        tl = new Point2D(x, y);
        bl = new Point2D(x, y + h);
        tr = new Point2D(x + w, y);
        br = new Point2D(x + w, y + h);

        if(isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), new Point2D(tl.getX(), tl.getY() + handleH), p)) {
        	return Edges.eTopLeft;
        }
        else if(isPointInArea(new Point2D(bl.getX() - handleW, bl.getY() - handleH), bl, p)) {
        	return Edges.eBottomLeft;
        }
        else if(isPointInArea(tr, new Point2D(tr.getX() + handleW, tr.getY() + handleH), p)) {
        	return Edges.eTopRight;
        }
        else if(isPointInArea(new Point2D(br.getX(), br.getY() - handleH), new Point2D(br.getX() + handleW, br.getY()), p)) {
        	return Edges.eBottomRight;
        }
        else if(w < startModeChangeW) {
        	if(isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), bl, p)) {
            	return Edges.eLeft;
            }
            else if(isPointInArea(tr, new Point2D(br.getX() + handleW, br.getY()), p)) {
            	return Edges.eRight;
            }
            else if(isPointInArea(tl, br, p)) {
            	return Edges.eCentre;
            }
        }
        // These inner bands, laid out as in mode 1, are reached only when the guarded block above
        // did not return.
        if(isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
        	return Edges.eLeft;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
        	return Edges.eRight;
        }
        else if(isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
        	return Edges.eTop;
        }
        else if(isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
        	return Edges.eBottom;
        }
        else if(isPointInArea(tl, br, p)) {
        	return Edges.eCentre;
        }
        
        return Edges.eUnk; 
    }

    
    /**
     * Mode 3 mirrors mode 2 vertically: outside corner squares above and below, then, when the
     * drawn height is under 32, top and bottom bands outside the rectangle and eCentre for any
     * point inside. Because h is the drawn height, under FIT_TO_LOCAL_LIMITS the guard compares
     * the canvas height, so for a canvas of 32 or more the inner bands decide.
     */
    private Edges isPointOnEdge_mode3(Point2D p) {
    	final double w = getWidth();
    	final double h = getDrawHeight();
    	final double x = getX();
    	final double y = getDrawY();
    	
    	Point2D tl = new Point2D(x, y);
        Point2D bl = new Point2D(x, y + h);
        Point2D tr = new Point2D(x + w, y);
        Point2D br = new Point2D(x + w, y + h);

        if(isPointInArea(new Point2D(tl.getX(), tl.getY() - handleH), new Point2D(tl.getX() + handleW, tl.getY()), p)) {
        	return Edges.eTopLeft;
        }
        else if(isPointInArea(bl, new Point2D(bl.getX() + handleW, bl.getY() + handleH), p)) {
        	return Edges.eBottomLeft;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY() - handleH), tr, p)) {
        	return Edges.eTopRight;
        }
        else if(isPointInArea(new Point2D(br.getX() - handleW, br.getY()), new Point2D(br.getX(), br.getY() + handleH), p)) {
        	return Edges.eBottomRight;
        }
        else if(h < startModeChangeH) {
        	// The top band spans x to x + w and y - 8 to y; the bottom band spans y + h to y + h +
        	// 8.
        	if(isPointInArea(new Point2D(tl.getX(), tr.getY() - handleH), tr, p)) {
            	return Edges.eTop;
            }
            else if(isPointInArea(bl, new Point2D(br.getX(), br.getY() + handleH), p)) {
            	return Edges.eBottom;
            }
            else if(isPointInArea(tl, br, p)) {
            	return Edges.eCentre;
            }
        }
        if(isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
        	return Edges.eLeft;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
        	return Edges.eRight;
        }
        else if(isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
        	return Edges.eTop;
        }
        else if(isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
        	return Edges.eBottom;
        }
        else if(isPointInArea(tl, br, p)) {
        	return Edges.eCentre;
        }
        
        return Edges.eUnk; 
    }

    
    /**
     * Mode 4 uses the diagonal outside corner squares. When both the width and the drawn height
     * are under 32, all four bands lie outside and any inside point is eCentre; otherwise the
     * inner bands apply.
     */
    private Edges isPointOnEdge_mode4(Point2D p) { 
        final double w = getWidth();
        final double h = getDrawHeight();
        final double x = getX();
        final double y = getDrawY();
        
        Point2D tl = new Point2D(x, y);
        Point2D bl = new Point2D(x, y + h);
        Point2D tr = new Point2D(x + w, y);
        Point2D br = new Point2D(x + w, y + h);

        if(isPointInArea(new Point2D(tl.getX() - handleW, tl.getY() - handleH), tl, p)) {
        	return Edges.eTopLeft;
        }
        else if(isPointInArea(new Point2D(bl.getX() - handleW, bl.getY()), new Point2D(bl.getX(), bl.getY() + handleH), p)) {
        	return Edges.eBottomLeft;
        }
        else if(isPointInArea(new Point2D(tr.getX(), tr.getY() - handleH), new Point2D(tr.getX() + handleW, tr.getY()), p)) {
        	return Edges.eTopRight;
        }
        else if(isPointInArea(br, new Point2D(br.getX() + handleW, br.getY() + handleH), p)) {
        	return Edges.eBottomRight;
        }
        else if(w < startModeChangeW && h < startModeChangeH) {
        	if(isPointInArea(new Point2D(tl.getX() - handleW, tl.getY()), bl, p)) {
            	return Edges.eLeft;
            }
            else if(isPointInArea(tr, new Point2D(br.getX() + handleW, br.getY()), p)) {
            	return Edges.eRight;
            }
            else if(isPointInArea(new Point2D(tl.getX(), tr.getY() - handleH), tr, p)) {
            	return Edges.eTop;
            }
            else if(isPointInArea(bl, new Point2D(br.getX(), br.getY() + handleH), p)) {
            	return Edges.eBottom;
            }
            else if(isPointInArea(tl, br, p)) {
            	return Edges.eCentre;
            }
        }
        if(isPointInArea(tl, new Point2D(bl.getX() + handleW, bl.getY()), p)) {
        	return Edges.eLeft;
        }
        else if(isPointInArea(new Point2D(tr.getX() - handleW, tr.getY()), br, p)) {
        	return Edges.eRight;
        }
        else if(isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + handleH), p)) {
        	return Edges.eTop;
        }
        else if(isPointInArea(new Point2D(bl.getX(), bl.getY() - handleH), br, p)) {
        	return Edges.eBottom;
        }
        else if(isPointInArea(tl, br, p)) {
        	return Edges.eCentre;
        }
        
        return Edges.eUnk; 
    }

    /**
     * Chooses and stores a cursor for the point. FIT_TO_ALL_TIME_LIMITS allows resizing in both
     * directions, so each edge maps to its own resize cursor. Otherwise only horizontal resizing
     * is offered: top, bottom and centre mean move, and each left or right piece maps to a W or E
     * resize.
     */
    public Cursor setCursorForRegion(Point2D point) {
    	ScaleMode scaleMode = scaleModeSupplier.get();
    	boolean fullRangeOfMotion = (scaleMode == ScaleMode.FIT_TO_ALL_TIME_LIMITS);
    	
        Edges edge = isPointOnEdge(point);
        if(fullRangeOfMotion) {
            switch (edge) {
            	case eBottom -> setCursor(Cursor.S_RESIZE);
                case eBottomLeft -> setCursor(Cursor.SW_RESIZE);
                case eBottomRight -> setCursor(Cursor.SE_RESIZE);
                case eLeft -> setCursor(Cursor.W_RESIZE);
                case eRight -> setCursor(Cursor.E_RESIZE);
                case eTop -> setCursor(Cursor.N_RESIZE);
                case eTopLeft -> setCursor(Cursor.NW_RESIZE);
                case eTopRight -> setCursor(Cursor.NE_RESIZE);
                case eCentre -> setCursor(Cursor.MOVE);
                default -> setCursor(Cursor.DEFAULT);
            }
            
        }
        else {
            switch (edge) {
	        	case eBottom,
	        		eTop,
	                eCentre -> setCursor(Cursor.MOVE);
	            case eBottomLeft,
	            	eLeft, 
	            	eTopLeft -> setCursor(Cursor.W_RESIZE);
	            case eBottomRight,
	            	eRight, 
	            	eTopRight -> setCursor(Cursor.E_RESIZE);
                default -> setCursor(Cursor.DEFAULT);
            }
        }
        
        // Grab circles override the edge result, and where their squares overlap the later check
        // wins. The left and right circles apply in both scale modes, the lower and upper ones
        // only with full range of motion, and none of them check whether the handles are showing.
        if(isPointAtGrabHandleCircle_Left(point.getX(), point.getY())) {
    		setCursor(Cursor.W_RESIZE);
    	}
    	if(isPointAtGrabHandleCircle_Right(point.getX(), point.getY())) {
    		this.setCursor(Cursor.E_RESIZE);
    	}
    	if(isPointAtGrabHandleCircle_Lower(point.getX(), point.getY()) && fullRangeOfMotion) {
    		this.setCursor(Cursor.S_RESIZE);
    	}
    	if(isPointAtGrabHandleCircle_Upper(point.getX(), point.getY()) && fullRangeOfMotion) {
    		this.setCursor(Cursor.N_RESIZE);
    	}
        return this.getCursor();
    }
    
	public Cursor getCursor() {
		return cursor;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
     * Sets the dimensions of the quad
     *
     * @param b1 - The 1st bound {@link Point2D} position
     * @param b2 - The 2nd bound {@link Point2D} position
     */
    @Override
    public void setDimensions(Point2D b1, Point2D b2) {
        // The mode is recomputed after the superclass stores the new bounds, since updateMode
        // reads the stored size.
        super.setDimensions(b1, b2);
        updateMode();
    }

    /**
     * Picks the mode by comparing the stored width and height with 32; for example 40 by 10 gives
     * mode 3 and 10 by 40 gives mode 2. The four branches cover every ordinary pair, while a NaN
     * size matches none and leaves the mode unchanged.
     */
    public void updateMode() {
    	double w = getWidth();
    	double h = getHeight();

        if(w >= startModeChangeW && h >= startModeChangeH) {
        	this.mode = 1;
        }
        else if(w < startModeChangeW && h >= startModeChangeH) {
        	this.mode = 2;
        }
        else if(w >= startModeChangeW && h < startModeChangeH) {
        	this.mode = 3;
        }
        else if(w < startModeChangeW && h < startModeChangeH) {
        	this.mode = 4;
        }
    }
    
    /**
     * Returns the top-left and bottom-right in drawn coordinates, so under FIT_TO_LOCAL_LIMITS the
     * y values are 0 and the canvas height whatever the stored y.
     */
    public Point2D[] getStartEndPoints() {
    	Point2D[] retVal = new Point2D[2];
    	double x = getX();
    	double y = getDrawY();
    	retVal[0] = new Point2D(x, y);
    	retVal[1] = new Point2D(x + getWidth(), y + getDrawHeight());
    	return retVal;
    }
    
    /**
     * Width as the difference of the two corner x values, which equals getWidth() apart from
     * floating-point rounding.
     */
    public double getHighlightAreaWidth() {
       	Point2D[] pts = this.getStartEndPoints();							// start and end points
    	return pts[1].getX() - pts[0].getX();
    }

    /**
     * Sets the position of a {@link EcnDragNavigation} to a new position
     *
     * @param source - The {@link Point2D} start position
     * @param destination - The {@link Point2D} final position
     */
    public void setPosition(Point2D source, Point2D destination) {
    	setX(source.getX());											// Sets the X coord of the top and left edges of obj
        setY(source.getY());											// Sets the Y coord of the top-left and top-right corners
        // Height and width are passed on as computed, so a destination above or left of the source
        // gives a negative value. Each setter reruns updateMode, with the width setter running
        // last.
        setHeight(destination.getY() - source.getY());
        setWidth(destination.getX() - source.getX());
    }

    /**
     * Adjusts the x coordinate & width of the quad
     *
     * @param x - The new {@link EcnDragNavigation} x position
     * @param width - The new {@link EcnDragNavigation} width
     */
    public void adjustXAndWidth(double x, double width) {
        // Width is set first so updateMode sees the new size; setX is not overridden here and does
        // not affect the mode.
        setWidth(width);
        setX(x);
    }

    /**
     * Adjusts the y coordinate & height of the quad
     *
     * @param y - The new {@link EcnDragNavigation} y position
     * @param height - The new {@link EcnDragNavigation} height
     */
    public void adjustYHeight(double y, double height) {
        // Same order as adjustXAndWidth: the size setter reruns updateMode, then the position is
        // set.
        setHeight(height);
        setY(y);
    }

    
    /**
     * Maximise the height/y of the rectangle marker on the canvas
     * @param maxHeight - The canvas height
     */
    public void maximiseYHeight(double maxHeight) {
        // Spans from y = 0 down to maxHeight.
        adjustYHeight(0, maxHeight);
    }

    
	/**
	 * Under FIT_TO_LOCAL_LIMITS the rectangle is pinned to the top of the canvas whatever its
	 * stored y. The switch has no default, so the language requires these two cases to cover every
	 * ScaleMode constant.
	 */
	private double getDrawY() {
		return switch (scaleModeSupplier.get()) {
			case FIT_TO_LOCAL_LIMITS -> 0;
			case FIT_TO_ALL_TIME_LIMITS -> getY();
		};
	}
	
	/**
	 * Paired with getDrawY: the full canvas height under FIT_TO_LOCAL_LIMITS, the stored height
	 * otherwise. The drawing and hit-test code above uses these instead of getY and getHeight.
	 */
	private double getDrawHeight() {
		return switch (scaleModeSupplier.get()) {
			case FIT_TO_LOCAL_LIMITS -> parentCanvas.getHeight();
			case FIT_TO_ALL_TIME_LIMITS -> getHeight();
		};
	}
}
