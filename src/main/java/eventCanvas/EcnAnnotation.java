/*
 * Draws one annotation on a chart canvas as a coloured icon, with optional wrapped text and a
 * vertical line, and lets the user hover over it, click it, drag it and right-click it. draw
 * stores the icon's last drawn position in drawHitboxX and drawHitboxY. Every mouse filter
 * hit-tests against those fields, so a hit test always uses the most recent draw. A press or
 * drag-detect on the icon saves the pre-drag position, a drag then rewrites the annotation's y
 * position or start record number, and the context menu's Undo Drag restores the saved values.
 * Hovering over the icon builds a popup with the title, the type, the time and the description.
 */
package eventCanvas;

import chart2d.FXChart2d;

import annotations.Annotation;
import annotations.AnnotationData;
import annotations.AnnotationDialog;
import annotations.AnnotationIconUtil;
import annotations.AnnotationTypes;
import annotations.Annotations;

import application.ChartWindowController;
import application.Globals;

import timeline.DurationStringFormat;

import com.elsano.qc.utils.StringUtilities;
import com.elsano.qc.utils.Utilities;

import chartUtils.QFontMetrics;

import java.time.Duration;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Popup;

import properties.ConfigManager;

public class EcnAnnotation extends EventCanvasNode
{
    /**
     * Only the family of this font is used; draw builds a bold font of this family, sized from the
     * application font settings.
     */
    private static final Font DEFAULT_FONT = new Font("Monospaced", 12.0D);
    /**
     * Width in characters at which draw wraps the annotation text on the canvas.
     */
    public static final int MAX_CHART_TITLE_CHARACTERS = 30;

    /**
     * Visible record-number window set by setRange; draw and isStartInRange skip the annotation
     * when its start lies outside this window.
     */
    private long minXRecNo =0L;
    private long maxXRecNo =0L;
    /**
     * When false, the icon is always drawn at the top edge and vertical drags leave the stored y
     * position unchanged.
     */
    private boolean useYPosition =false;
    private boolean showText=true, showLine=false;
    public DoubleProperty sourceZoomProperty = new SimpleDoubleProperty(0.0D);

    public static Annotations annotations;
    private final AnnotationDialog annotationDialog;
    private final FXChart2d containingChart;
    /**
     * Base colours for each annotation type; a registered user type on the annotation overrides
     * them.
     */
    private final ObjectProperty<Color> annotationColor, commentColor;
    private final TextFlow popupContent;
    private final Annotation annotation;
    private final ContextMenu contextMenu;
    private final CheckMenuItem toggleTextItem;
    /**
     * Decides the drag axis: when selected, a drag moves y only; when cleared, it moves only the
     * start record number.
     */
    private final CheckMenuItem togglePositionLocked;
    /**
     * Hover popup that holds popupContent; auto-hide closes it once it loses focus.
     */
    private final Popup additionalTextPopup;

    //position saved before the last drag; Long.MAX_VALUE and -1 mean nothing saved
    private final LongProperty lastPreDragRecordNumber = new SimpleLongProperty(Long.MAX_VALUE);
    /**
     * A missing y position is saved as 1.0, which draws at the top just like a null one, so only
     * -1 marks the empty state.
     */
    private final DoubleProperty lastPreDragYPosition = new SimpleDoubleProperty(-1.D);

    /**
     * Icon position from the last draw call: x is the icon's horizontal centre and y its top edge,
     * both in canvas pixels.
     */
    private double drawHitboxX, drawHitboxY;
    /**
     * Set when a press or drag-detect lands on the icon and cleared on any release; MOUSE_DRAGGED
     * moves the annotation only while it is set.
     */
    private boolean isDragging = false;

    /**
     * Builds the context menu and the hover popup. onGoToAnnotation receives this annotation for
     * Show in Tab, and onPositionCursor receives cursor index 0 or 1 with the annotation's start
     * record number.
     */
    public EcnAnnotation(Canvas parentCanvas, AnnotationDialog annotationDialog,
                         FXChart2d containingChart, ObjectProperty<Color> annotationColor,
                         ObjectProperty<Color> commentColor, Annotation annotation,
                         Consumer<Annotation> onGoToAnnotation,
                         BiConsumer<Integer, Long> onPositionCursor)
    {
        super(parentCanvas);
        this.annotationDialog = annotationDialog;
        this.containingChart = containingChart;
        this.annotationColor = annotationColor;
        this.commentColor = commentColor;
        this.annotation = annotation;
        contextMenu = new ContextMenu();

        MenuItem changeTypeItem = new MenuItem();
        changeTypeItem.setOnAction(event -> {
            //toggle annotation type
            AnnotationTypes replacementType = (annotation.getAnnotationType() == AnnotationTypes.ANNOTATION ?AnnotationTypes.COMMENT :AnnotationTypes.ANNOTATION);
            annotation.setAnnotationType(replacementType);
        });

        MenuItem resetPositionItem = new MenuItem("Undo Drag");
        resetPositionItem.setOnAction(event -> {
            //reset y position
            if (lastPreDragYPosition.get() != -1.D)
            {
                Double value = lastPreDragYPosition.get();
                // A saved 1.0 stands for a y position that was null before the drag, so it is
                // restored as null.
                if (value == 1.D) value = null;
                annotation.setyPosition(value);
                // Resetting a property to its marker fires the listeners below, which disable Undo
                // Drag once both properties are empty.
                lastPreDragYPosition.set(-1.D);
            }

            //reset x position
            if (lastPreDragRecordNumber.get() != Long.MAX_VALUE)
            {
                annotation.setStartRecordNumber(lastPreDragRecordNumber.get());
                lastPreDragRecordNumber.set(Long.MAX_VALUE);
            }
        });
        // Starts disabled because no drag has been saved yet.
        resetPositionItem.setDisable(true);

        // Both listeners compute the same condition, so whichever property changes last leaves the
        // item in the right state.
        lastPreDragYPosition.addListener((ChangeListener<Number>)(observable, oldValue, newValue)-> {
            //disable if no pre-drag position is saved
            boolean value = (lastPreDragYPosition.get() == -1.D) && (lastPreDragRecordNumber.get() == Long.MAX_VALUE);
            resetPositionItem.setDisable(value);
        });
        lastPreDragRecordNumber.addListener((observable, oldValue, newValue) -> {
            //disable if no pre-drag position is saved
            boolean value = (lastPreDragYPosition.get() == -1.D) && (lastPreDragRecordNumber.get() == Long.MAX_VALUE);
            resetPositionItem.setDisable(value);
        });

        // setShowText keeps this item in sync with showText, so the checkbox and the flag agree
        // whichever side changes.
        toggleTextItem = new CheckMenuItem("Show Text");
        toggleTextItem.setSelected(true);
        toggleTextItem.setOnAction(event -> {
            //toggle text visibility
            showText = ((CheckMenuItem)event.getSource()).isSelected();
        });

        MenuItem editItem = new MenuItem("Edit Annotation...");
        editItem.setOnAction(event -> onEdit());

        togglePositionLocked = new CheckMenuItem("Time Locked");
        // Selected by default, so drags start in y-only mode; setPositionLocked changes it from
        // outside.
        togglePositionLocked.setSelected(true);

        MenuItem deleteItem = new MenuItem("Delete");
        // Only flags the annotation; draw and the mouse filters then ignore it through isDeleted.
        deleteItem.setOnAction(event -> annotation.setDeleted(true));

        MenuItem showInRHSItem = new MenuItem("Show in Tab");
        showInRHSItem.setOnAction(event -> onGoToAnnotation.accept(annotation));

        MenuItem repositionCursorA = new MenuItem("Place Cursor A here");
        repositionCursorA.setOnAction(event -> onPositionCursor.accept(0, annotation.getStartRecordNumber()));

        MenuItem repositionCursorB = new MenuItem("Place Cursor B here");
        repositionCursorB.setOnAction(event -> onPositionCursor.accept(1, annotation.getStartRecordNumber()));

        contextMenu.getItems().addAll(editItem, changeTypeItem, deleteItem, resetPositionItem, showInRHSItem, new SeparatorMenuItem(), repositionCursorA, repositionCursorB, new SeparatorMenuItem(), toggleTextItem, togglePositionLocked);
        // The type-toggle item is renamed just before the menu shows, so it names the type a click
        // will switch to.
        contextMenu.setOnShowing(event ->
        {
            //update change type name
            updateChangeTypeName(annotation.getAnnotationType(), changeTypeItem);

        });

        additionalTextPopup = new Popup();
        additionalTextPopup.setAutoHide(true);
        popupContent = new TextFlow();
        popupContent.setStyle("-fx-background-color: -fx-focus-color; -fx-border-color: #000000; -fx-border-width: 1px; -fx-padding: 5px;");
        // Caps the popup width at 300 px so long descriptions wrap inside the TextFlow.
        popupContent.setMaxWidth(300);
        additionalTextPopup.getContent().add(popupContent);
    }

    private void onEdit()
    {
        annotationDialog.showEdit(annotation);
    }

    private void updateChangeTypeName(AnnotationTypes newValue, MenuItem changeTypeItem)
    {
        // For ANNOTATION the item offers COMMENT, and for COMMENT it offers ANNOTATION.
        switch (newValue)
        {
            case ANNOTATION: changeTypeItem.setText("Change to " + AnnotationTypes.COMMENT.getText()); break;
            case COMMENT: changeTypeItem.setText("Change to " + AnnotationTypes.ANNOTATION.getText()); break;
        }
    }

    public Annotation getAnnotation()
    {
        return annotation;
    }

    public void setRange(long minXRecNo, long maxXRecNo)
    {
        this.minXRecNo = minXRecNo;
        this.maxXRecNo = maxXRecNo;
    }

    /**
     * Also sets the visibility to true or false based on range inclusion.
     */
    public boolean isStartInRange()
    {
        // Hiding out-of-range nodes here makes isHidden true for them, so the mouse filters skip
        // annotations outside the window.
        boolean inRange = annotation.isStartInRange(minXRecNo, maxXRecNo);
        setVisible(inRange);
        return inRange;
    }

    public void setUseYPosition(boolean useYPosition)
    {
        this.useYPosition = useYPosition;
    }

    public void setShowLine(boolean value){ this.showLine = value; }

    public void setShowText(boolean value)
    {
        this.showText = value;
        // Updating the check item keeps the context menu consistent with a change made in code.
        toggleTextItem.setSelected(value);
    }

    /**
     * Returns the type's base colour, replaced by the user type's text colour when the annotation
     * names a registered user type; an unknown user type keeps the base colour.
     */
    public Color getTextColor()
    {
        //gets the right color relative to type
        Color color = switch (annotation.getAnnotationType()) {
            case ANNOTATION -> annotationColor.get();
            case COMMENT -> commentColor.get();
        };

        String userType = annotation.getUserType();
        if ((userType != null) && AnnotationData.getInstance().userTypes.getUserTypeObjects().containsKey(userType))
        {
            color = Annotations.stringToColor(AnnotationData.getInstance().userTypes.getSpecificType(userType).getTypeTextColor());
        }

        return color;
    }

    /**
     * Same selection as getTextColor, but it takes the user type's icon colour instead of its text
     * colour.
     */
    public Color getAnnotationColor()
    {
        Color color = switch (annotation.getAnnotationType())
        {
            case ANNOTATION -> annotationColor.get();
            case COMMENT -> commentColor.get();
        };
        String userType = annotation.getUserType();
        if ((userType != null) && AnnotationData.getInstance().userTypes.getUserTypeObjects().containsKey(userType))
        {
            color = Annotations.stringToColor(AnnotationData.getInstance().userTypes.getSpecificType(userType).getTypeColor());
        }

        return color;
    }
    @Override
    public void draw(GraphicsContext gc)
    {
        // Returning early leaves drawHitboxX and drawHitboxY at their values from the previous
        // draw.
        if (annotation.isDeleted() || !annotation.isVisible())
            return;

        if (!annotation.isStartInRange(minXRecNo, maxXRecNo)) return;

        //gets the right color relative to type
        gc.setFill(getAnnotationColor());
        // The icon and the line are drawn at 70% opacity; the text below resets the alpha to 1.
        gc.setGlobalAlpha(0.7);

        //draw icon
        drawHitboxX = getX();
        // The y position is a fraction of the canvas height measured from the bottom; without one,
        // or with useYPosition off, the icon sits at the top edge (0 px).
        if (useYPosition)
        {
            if (annotation.getyPosition() != null)
            {
                drawHitboxY = screenPixelsFromBottom(annotation.getyPosition(), parentCanvas.getHeight());
            }
            else
            {
                drawHitboxY = 0.D;
            }
        }
        else
        {
            drawHitboxY = 0.D;
        }

        double canvasHeight = gc.getCanvas().getHeight();
        double canvasWidth = gc.getCanvas().getWidth();
        gc.setStroke(getAnnotationColor());
        gc.setLineWidth(annotation.getAnnotationLineWidth());
        // The line starts 15 px down, at the icon's bottom, and spans one full canvas height, so
        // it runs past the bottom edge when the icon is lower down.
        if (showLine)
        {
            gc.strokeLine(drawHitboxX, drawHitboxY + 15.D, drawHitboxX, drawHitboxY + canvasHeight);
        }

        // Shifted 7.5 px left so the 15 px icon is centred on the annotation's x; isPointInIcon
        // tests the same box.
        AnnotationIconUtil.drawAnnotationIcon(gc, annotation.getAnnotationType(), drawHitboxX - 7.5D, drawHitboxY, getAnnotationColor());

        //draw text
        gc.setLineWidth(annotation.getAnnotationLineWidth());
        if (showText)
        {
            gc.setFill(getTextColor());
            gc.setGlobalAlpha(1.0D);
            // Uses the configured annotation font size, but never less than 13.
            int fontSize = Math.max((int) ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations").getSize(), 13);
            Font font = Font.font(DEFAULT_FONT.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, fontSize);
            gc.setFont(font);
            gc.setLineWidth(1.D);
            gc.setTextAlign(TextAlignment.LEFT);

            double yOffset = 10.D; //offset between icon and text
            double yBase = drawHitboxY + 15.D; //bottom of icon

            // The text lines are joined, then rewrapped at 30 characters; if wrapping fails, the
            // plain joined lines are used instead.
            String title = String.join("\n", annotation.getText());
            try
            {
                title = StringUtilities.wrapStringCharacterWise(title, MAX_CHART_TITLE_CHARACTERS);
            } catch (IllegalArgumentException e) //occurs when one word exceeds MAX_CHART_TITLE_CHARACTERS
            {
                title = String.join("\n", annotation.getText());
            }
            // Width and height are measured on the final title, after any wrapping, and drive the
            // placement checks below.
            double textWidth = QFontMetrics.computeStringWidth(font, title);
            double textHeight = QFontMetrics.computeStringHeight(font, title);

            //draw beside (to the right) of icon
            double textX = drawHitboxX + 5.D;
            // Example: an icon at x=780 on an 800 px canvas with 100 px of text gives 785+100 >
            // 800, so textX becomes 780-5-100 = 675.
            if (textX + textWidth > canvasWidth)
            {
                //out of bounds to the right, flip to other side
                textX = drawHitboxX - 5.D - textWidth;
            }

            /*
             draw with top left corner starting at base of icon + yOffset. this puts it safely beneath the annotation
             (may overlap other annotations, but we want to know by the text that there is something there, and
             anyway if yOffset is decreased it may overlap the icon
            */
            double textY = yBase + yOffset;
            // Example: icon top 300 on a 400 px canvas with 90 px of text gives yBase 315 and
            // textY 325; since 415 > 400, textY becomes 315-90 = 225.
            if ((textY + textHeight) > canvasHeight)
            {
                //out of bounds to the bottom, put it above the icon
                textY = yBase - textHeight;
            }

            /*
             There is still a chance the text goes above or overlaps the icon if the graph is tiny and the text is decently large.
            */
            gc.fillText(title, textX, textY);
        }
    }

    /**
     * The hit box is the 15x15 square that draw paints: for drawHitboxX=100 and drawHitboxY=0 it
     * spans x 92.5 to 107.5 and y 0 to 15, edges included.
     */
    private boolean isPointInIcon(double x, double y)
    {
        boolean pointInIcon = false;

        // Calculate the bounding box of the icon
        double hitX = drawHitboxX - 7.5D;
        double hitY = drawHitboxY;

        // Check if the point is within the bounding box
        if (x >= hitX && x <= hitX + 15.D && y >= hitY && y <= hitY + 15.D)
            pointInIcon = true;

        return pointInIcon;
    }

    private boolean isHidden()
    {
        // Here, visibility comes from isStartInRange through setVisible, not from the annotation's
        // own visible flag that draw checks.
        return annotation.isDeleted() || !isVisible();
    }

    @Override
    public boolean filter_MOUSE_MOVED(MouseEvent event, boolean previousUse)
    {
        if (isHidden())
        {
            return false;
        }

        boolean pointInIcon = isPointInIcon(event.getX(), event.getY());

        if (pointInIcon && !previousUse)
        {
            //building content
            popupContent.getChildren().clear();

            //title
            boolean hasTitle = false;
            String title = "";
            List<String> annotationTextList = annotation.getText();
            if (annotationTextList != null && !annotationTextList.isEmpty())
            {
                title = String.join("\n", annotationTextList).trim();
                hasTitle = !title.isEmpty();
            }

            //subtitle
            Duration time = containingChart.xToTime(containingChart.xFromRecNumber(annotation.getStartRecordNumber()));
            DurationStringFormat timeFormat = new DurationStringFormat(ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision());
            boolean showAsHms = ConfigManager.getInstance().getUserConfigManager().getXAxisDisplayAsHHMMSS();

            // In HH:MM:SS mode the formatter is given the unit hms and no suffix is appended;
            // otherwise the configured unit name follows the number.
            String timeUnit = showAsHms ? "hms" : ConfigManager.getInstance().getUserConfigManager().getXAxisTimeUnits().getUnit();
            String timeString = timeFormat.prettyStringFromDuration(time, timeUnit);
            if (!showAsHms) timeString += " " + timeUnit;

            //short text (type at time)
            String typeSummary = annotation.getAnnotationType().getText();
            // A user type, when set, is appended after a slash.
            if (annotation.getUserType() != null) typeSummary += " / " + annotation.getUserType();
            String subtitle = typeSummary + " at " + timeString;

            //is description text present
            boolean hasDescription = false;
            String description = "";
            List<String> additionalText = annotation.getAnnotationTextField().getAdditionText();
            if (additionalText != null && !additionalText.isEmpty())
            {
                description = String.join("\n", additionalText).trim();
                hasDescription = !description.isEmpty() ;
            }

            //add title if title
            if (hasTitle)
            {
                Text titleText = new Text(title + "\n");
                titleText.setFill(Color.WHITE);
                titleText.setFont(Font.font("Helvetica", FontWeight.BOLD, 14));
                popupContent.getChildren().add(titleText);
            }
            //always add subtitle

            Text subtitleText = new Text(subtitle);
            subtitleText.setFill(Color.WHITE);
            subtitleText.setFont(Font.font("Helvetica", FontPosture.ITALIC, 12));
            popupContent.getChildren().add(subtitleText);

            //add description if present
            if (hasDescription)
            {
                Text descriptionText = new Text("\n\n" + description);
                descriptionText.setFill(Color.WHITE);
                descriptionText.setFont(Font.font("Helvetica", 12));
                popupContent.getChildren().add(descriptionText);
            }

            //popup is owned by the inner chart pane of the chart window
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            Pane chartInnerPane = chartWindowController.getInnerChartWinChartPane();

            // Showing the popup only when it is hidden keeps it where the hover began, rather than
            // moving it with the cursor.
            if (!additionalTextPopup.isShowing())
            {
                //screen coordinates, placed just below the icon
                double screenX = event.getScreenX() ;
                // 17 px below the cursor: the 15 px icon height plus a 2 px gap.
                double screenY = event.getScreenY() + 15.D + 2.D;
                additionalTextPopup.show(chartInnerPane, screenX, screenY);
            }
            return true;
        }

        // Close popup if not hovering over the point
        if (additionalTextPopup.isShowing())
        {
            additionalTextPopup.hide();
        }
        return false;
    }

    @Override
    public void filter_MOUSE_CLICKED(MouseEvent event)
    {
        if (isHidden())
        {
            return;
        }

        // Any click on the icon is consumed so the chart underneath ignores it; only a click count
        // of 2 opens the editor.
        if (isPointInIcon(event.getX(), event.getY()))
        {
            if (event.getClickCount() == 2)
            {
                //double-click to edit the annotation
                onEdit();
            }
            event.consume();
        }
    }

    @Override
    public void filter_MOUSE_PRESSED(MouseEvent event)
    {
        if (isHidden())
        {
            return;
        }
        if (isPointInIcon(event.getX(), event.getY()))
        {
            // Consumed for every button so the chart does not handle the press; secondary presses
            // are left to the release handler, which opens the context menu.
            event.consume();
            if (!event.isPopupTrigger() && !event.getButton().equals(MouseButton.SECONDARY))
            {
                onStartDragging(event);
            }
        }
    }

    @Override
    public void filter_MOUSE_RELEASED(MouseEvent event)
    {
        if (isHidden()) return;

        // Any release ends a drag, even one that finishes off the icon.
        isDragging = false;

        if (contextMenu.isShowing())
        {
            // Hide the context menu when the drag is completed
            contextMenu.hide();
        }

        if (isPointInIcon(event.getX(), event.getY()))
        {
            // Check if it's a right-click (secondary button)
            if (event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY))
            {
                //convert to screen coordinates
                Point2D pnt = getParentCanvas().localToScreen(event.getX(), event.getY());

                contextMenu.show(getParentCanvas(), pnt.getX(), pnt.getY());
                event.consume();
            }
        }
    }

    @Override
    public void filter_DRAG_DETECTED(MouseEvent event)
    {
        if (isHidden())
        {
            return;
        }
        // onStartDragging checks the icon hit box itself, so a drag-detect off the icon does
        // nothing.
        onStartDragging(event);
    }

    private void onStartDragging(MouseEvent event)
    {
        // Saves the position before any movement; a null y is stored as 1.0 because -1 is the
        // empty marker and 1.0 draws at the top, as null does.
        if (isPointInIcon(event.getX(), event.getY()))
        {
            isDragging = true;

            //save from before drag position
            lastPreDragRecordNumber.set(annotation.getStartRecordNumber());
            Double value = annotation.getyPosition();
            if (value == null) value =1.D;
            lastPreDragYPosition.set(value);

            event.consume();
        }
    }

    @Override
    public void filter_MOUSE_DRAGGED(MouseEvent event)
    {
        if (isHidden())
        {
            return;
        }

        //hide popup box if one is shown
        additionalTextPopup.hide();

        /*
        time locked: a drag started on the icon moves only the y position.
        unlocked: a drag moves only the x position (time).
        */

        boolean isUnlocked = !togglePositionLocked.isSelected();
        if (isDragging && !isUnlocked) //only if the drag was started on the icon
        {
            drag(event, false, true);
        }
        // Unlocked mode moves x only for a drag begun on the icon, like the locked mode.
        if (isDragging && isUnlocked) //any y value considered
        {
            // Only the x axis changes here, so the start record number follows the cursor.
            drag(event, true, false);
            event.consume();
        }
    }

    @Override
    public void filter_MOUSE_EXITED(MouseEvent event)
    {
        //hide popup if the mouse leaves this object
        additionalTextPopup.hide();
    }

    private void drag(MouseEvent event, boolean allowDragX, boolean allowDragY)
    {
        //update y position of object
        if (allowDragY && useYPosition)
        {
            // The cursor's y is turned into a fraction of the height measured from the bottom; see
            // convertToGraphPercent.
            double latestY = event.getY();
            annotation.setyPosition(convertToGraphPercent(latestY));
        }

        //update x position of object
        if (allowDragX)
        {
            // The chart maps the cursor's canvas x to a record number, which becomes the new
            // start.
            long recordNumber = containingChart.xToRecNumber(event.getX());
            annotation.setStartRecordNumber(recordNumber);
        }
    }

    /**
     * Converts a fraction measured from the bottom into pixels from the top, clamped to 0.05..1.0:
     * 0.25 on a 400 px canvas gives 400-100 = 300, 0 clamps to 0.05 and gives 380, and 1.0 gives
     * 0, the top edge.
     */
    public double screenPixelsFromBottom(double percent, double screenSize)
    {
        double percentage = Utilities.clamp(percent, 0.05D, 1.0D);
        double percentInPixels =  screenSize * percentage;
        percentInPixels = screenSize - percentInPixels;
        return percentInPixels ;
    }

    /**
     * The inverse of screenPixelsFromBottom without its lower clamp: y=300 on a 400 px canvas
     * gives 1-0.75 = 0.25, and points above or below the canvas clamp to 1 or 0.
     */
    public double convertToGraphPercent(double currentPos)
    {
        double result = 1.D - (currentPos / parentCanvas.getHeight());
        result = Math.min(1.D, result);
        result = Math.max(0.D, result);
        return result;
    }

    /**
     * Sets the Time Locked check item, which picks the drag axis in filter_MOUSE_DRAGGED.
     */
    public void setPositionLocked(boolean locked)
    {
        togglePositionLocked.setSelected(locked);
    }
}
