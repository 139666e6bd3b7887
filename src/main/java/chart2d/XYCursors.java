/*
 * Builds two vertical drag cursors labelled A and B and two horizontal ones labelled C and D on
 * the chart's content pane. Each cursor takes its colour from a provider property and is
 * recoloured whenever that property changes. Dragging an X cursor turns its position into a record
 * number through the chart, and any change of that number requests a redraw. Dragging a Y cursor
 * converts its vertical offset into a value on each Y axis, but only after a shared axis group
 * identifier has been checked and, if needed, replaced. Callers can read the cursor lists and hide
 * or show the cursors in bulk.
 */
package chart2d;

import channelValues.XWidget;
import channelValues.YWidget;

import chartAxis.ChAxis;
import chartAxis.ChYAxis;

import color.ColorPropertyProvider;
import color.ColoredElement;

import chartUtils.Chart2dInnerRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import utils.javafx.QTooltip;

public class XYCursors {

    private final FXChart2d chart2d;
    private final List<XWidget> xCursors = new ArrayList<>();
    private final List<YWidget> yCursors = new ArrayList<>();
    /**
     * Starts empty. An empty value means no group is selected, and validateSelectedAxisIdentifier
     * replaces it on the next Y drag.
     */
    private final StringProperty commonYAxisIdentifier = new SimpleStringProperty("");
    private final ColorPropertyProvider colorPropertyProvider;

    /**
     * The colour provider must be read before the create methods run, since both read it. X
     * cursors reach the pane before Y cursors.
     */
    public XYCursors(FXChart2d chart2d) {
        this.chart2d = chart2d;
        colorPropertyProvider = chart2d.getColorPropertyProvider();
        createXCursors();
        createYCursors();
    }

    private void createXCursors() {
        Chart2dInnerRect irect = chart2d.getChart2dInnerRect();
        Pane pane = chart2d.getContent();
        XWidget xCursorWidget_1 = new XWidget(irect, -5, 4, "A");
        ObjectProperty<Color> cursorAColorProperty = colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_A);
        xCursorWidget_1.setLineColor(cursorAColorProperty);
        // The listener passes the property itself again rather than newValue, so the widget
        // re-reads the current colour each time it changes.
        cursorAColorProperty.addListener((observable, oldValue, newValue) -> {
            xCursorWidget_1.setLineColor(cursorAColorProperty);
        });
        xCursorWidget_1.setColor(cursorAColorProperty);

        // The tooltip shows the same letter as the cursor label.
        QTooltip cursor1Tooltip = new QTooltip("A");
        QTooltip.install(xCursorWidget_1, cursor1Tooltip);
        xCursors.add(xCursorWidget_1);
        XWidget xCursorWidget_2 = new XWidget(irect, -5, -1, "B");
        ObjectProperty<Color> cursorBColorProperty = colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_B);
        xCursorWidget_2.setLineColor(cursorBColorProperty);
        cursorBColorProperty.addListener((observable, oldValue, newValue) -> {
            xCursorWidget_2.setLineColor(cursorBColorProperty);
        });
        xCursorWidget_2.setColor(cursorBColorProperty);

        QTooltip cursor2Tooltip = new QTooltip("B");
        QTooltip.install(xCursorWidget_2, cursor2Tooltip);
        xCursors.add(xCursorWidget_2);
        // Handlers and pane attachment run only after both cursors are in the list, so A and B get
        // identical behaviour.
        for (XWidget xw: xCursors) {
            setXCursorEvents(xw);
            xw.addToPane(pane);
        }
    }

    private void setXCursorEvents(XWidget xCursor) {
        xCursor.setOnMousePressed(event -> {
            // A press with the secondary button held does not call beginDrag.
            if (!event.isSecondaryButtonDown()) {
                xCursor.beginDrag(event);
            }
        });
        xCursor.setOnMouseDragged(event -> {
            double xPos = event.getSceneX();
            // The dragging flag is set on every drag event and cleared only on release.
            xCursor.setDragging(true);
            xCursor.doDrag(xPos);
            double position = xCursor.getPosition();
            // The chart maps the widget's position to a record number, which is stored on the
            // widget. The listener below then asks for a redraw when that number changes.
            long calculatedRecNumber = chart2d.xToRecNumber(position);
            xCursor.setCalculatedRecNumber(calculatedRecNumber);
        });
        xCursor.setOnMouseReleased(event -> {
            xCursor.setDragging(false);
        });
        xCursor.getCalculatedRecNumberProperty().addListener((observable, oldValue, newValue) -> {
            chart2d.setNeedRedraw();
        });
    }

    private void createYCursors() {
        Chart2dInnerRect irect = chart2d.getChart2dInnerRect();
        Pane pane = chart2d.getContent();
        // Both Y cursors start at the same offset: the inner rectangle's top less half the widget
        // height.
        YWidget yCursorWidget_1 = new YWidget(irect, -10, irect.getTop() - YWidget.getHalfHeight());
        ObjectProperty<Color> cursorCColorProperty = colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_C);
        yCursorWidget_1.setLineColor(cursorCColorProperty);
        cursorCColorProperty.addListener((observable, oldValue, newValue) -> {
            yCursorWidget_1.setLineColor(cursorCColorProperty);
        });
        yCursorWidget_1.setColor(cursorCColorProperty);

        QTooltip cursor1Tooltip = new QTooltip("C");
        QTooltip.install(yCursorWidget_1, cursor1Tooltip);
        yCursors.add(yCursorWidget_1);
        YWidget yCursorWidget_2 = new YWidget(irect, -10, irect.getTop() - YWidget.getHalfHeight());
        ObjectProperty<Color> cursorDColorProperty = colorPropertyProvider.getElementColorAsProperty(ColoredElement.CURSOR_D);
        yCursorWidget_2.setLineColor(cursorDColorProperty);
        cursorDColorProperty.addListener((observable, oldValue, newValue) -> {
            yCursorWidget_2.setLineColor(cursorDColorProperty);
        });
        yCursorWidget_2.setColor(cursorDColorProperty);

        QTooltip cursor2Tooltip = new QTooltip("D");
        QTooltip.install(yCursorWidget_2, cursor2Tooltip);
        yCursors.add(yCursorWidget_2);
        for (YWidget yw: yCursors) {
            setYCursorEvents(yw);
            // Y widgets are added directly as pane children, while X widgets attach themselves
            // through addToPane.
            pane.getChildren().add(yw);
        }
    }

    private void setYCursorEvents(YWidget yCursor) {
        yCursor.setOnMousePressed(event -> {
            if (!event.isSecondaryButtonDown()) {
                yCursor.beginDrag(event);
            }
        });
        yCursor.setOnMouseDragged(event -> {
            // The drag is driven by scene Y, but the value conversion reads translateY, the offset
            // that doDrag leaves on the widget.
            yCursor.doDrag(event.getSceneY());
            double position = yCursor.getTranslateY();
            updateCursorAxisValues(yCursor, position);
        });
        // Any change of translateY triggers a full redraw, including changes that do not come from
        // a drag, and not just setNeedRedraw.
        yCursor.translateYProperty().addListener((observable, oldValue, newValue) -> {
            chart2d.fullRedrawNeeded();
        });
    }

    /** updates the Y cursor values according to the scales of current visible Y axes
     *
     * @param yCursor the dragged Y cursor, the one moved by the user
     * @param position from translateYProperty in pixels
     */
    public void updateCursorAxisValues(YWidget yCursor, double position) {
        // Validation may rewrite commonYAxisIdentifier. If it comes back empty because no Y axis
        // has series to show, no values are touched, but a redraw is still requested.
        String selectedAxisIdentifier = validateSelectedAxisIdentifier(); // tested valid identifier or default
        if (!selectedAxisIdentifier.isEmpty()) {
            chart2d.yAxisList.getOrderedAxisList()
                    .stream()
                    .filter(chAxis -> (chAxis instanceof ChYAxis))
                    .forEach(chAxis -> {
                        String axisIdentifier = chAxis.getGroupName();
                        if (chAxis.hasAnySeriesToShow()){
                            // The scale turns the pixel position into an axis value using the axis
                            // bounding-box height. Values are keyed by group name, and axes with
                            // nothing to show have their entry cleared instead.
                            double axisValue = chAxis.getScale().getValue(position, chAxis.getBoundingBox().getHeight());
                            yCursor.putAxisValue(axisIdentifier, axisValue);
                        } else {
                            yCursor.clearAxisValue(axisIdentifier);
                        }
                    });
        }
        chart2d.setNeedRedraw();
    }

    private String validateSelectedAxisIdentifier() {
        // We need also to check if the reference axis belongs to a group:
        String selectedAxisIdentifier = getCommonYAxisIdentifier();
        // This copy exists because the lambda below needs an effectively final variable, while
        // selectedAxisIdentifier is reassigned later.
        String testIdentifier = selectedAxisIdentifier;
        // Null is checked because the setter accepts any string. This test accepts any listed axis
        // with series and a matching group name, while the fallback only picks ChYAxis instances.
        boolean invalidIdentifier = (selectedAxisIdentifier == null || selectedAxisIdentifier.isEmpty() ||
                chart2d.yAxisList.getOrderedAxisList()
                .stream()
                .noneMatch(chAxis ->
                        chAxis.hasAnySeriesToShow() && chAxis.getGroupName().equals(testIdentifier)));
        if (invalidIdentifier) {
            // take first valid axis
            Optional<String> selectedAxisIdentifierOptional = chart2d.yAxisList.getOrderedAxisList()
                    .stream()
                    .filter(chAxis -> (chAxis instanceof ChYAxis) && chAxis.hasAnySeriesToShow())
                    .map(ChAxis::getGroupName)
                    .findFirst();
            // Example: if the identifier is empty and the ordered axes are a Y axis in group g1
            // with no series, then a Y axis in group g2 with series, the result is "g2".
            selectedAxisIdentifier = selectedAxisIdentifierOptional.orElse("");
            // The result is written back, even when it is empty, so property listeners see it and
            // the next call can skip the fallback.
            setCommonYAxisIdentifier(selectedAxisIdentifier);
        }
        return selectedAxisIdentifier;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this object's
     * cursors.
     */
    public List<XWidget> getXCursors() {
        return xCursors;
    }

    public List<YWidget> getYCursors() {
        return yCursors;
    }

    /**
     * Only X cursors are hidden here. showAllCursors restores both kinds.
     */
    public void hideXCursors() {
        for (XWidget xCursor : xCursors) {
            xCursor.hide();
        }
    }

    public void hideYCursors() {
        for (YWidget yCursor : yCursors) {
            yCursor.hide();
        }
    }

    public void showAllCursors() {
        for (XWidget xCursor : xCursors) {
            xCursor.show();
        }
        for (YWidget yCursor : yCursors) {
            yCursor.show();
        }
    }

    public String getCommonYAxisIdentifier() {
        return commonYAxisIdentifier.get();
    }

    public StringProperty commonYAxisIdentifierProperty() {
        return commonYAxisIdentifier;
    }

    /**
     * Setting a value does not recompute Y cursor values; that happens on the next drag. A null or
     * unmatched value is replaced at the next validation.
     */
    public void setCommonYAxisIdentifier(String commonYAxisIdentifier) {
        this.commonYAxisIdentifier.set(commonYAxisIdentifier);
    }
}
