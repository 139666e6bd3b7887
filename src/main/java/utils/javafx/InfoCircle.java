package utils.javafx;

import com.elsano.qc.utils.pairs.IntIntPair;

import chartUtils.QFontMetrics;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

/**
 * A circular "?" button which opens a popOver with text inside a textArea when clicked.
 */
public class InfoCircle {

    //PROPERTIES
    private final int circleRadius;

    /**
     * Kept separately because the text area is only built in createNode.
     */
    private String textToDisplay;

    private boolean visible = true;

    private Button infoButton;

    private PopOver popOver;
    private final String popOverTitle;
    private final PopOver.ArrowLocation popOverLocation;

    private TextArea textArea;
    private final int textAreaW;
    private final int textAreaH;
    /**
     * Width in pixels above which auto-sized text is wrapped and capped.
     */
    private final int maxTextWBeforeWrap = 500;


    // ===============================================================================================================
    //	CONSTRUCTORS
    // ===============================================================================================================
    /**
     * Constructor with one parameter, using the default radius and an automatically sized text area.
     *
     * @param textToDisplay the textToDisplay to show.
     */
    public InfoCircle(String textToDisplay) {
        circleRadius = 8;
        this.textToDisplay = textToDisplay;

        // -1 in both dimensions selects automatic sizing in setWH.
        this.textAreaW = -1;
        this.textAreaH = -1;

        this.popOverTitle = "";
        this.popOverLocation = PopOver.ArrowLocation.BOTTOM_LEFT;
    }

    public InfoCircle(String textToDisplay, int textAreaW, int textAreaH) {
        this(textToDisplay, 8, textAreaW, textAreaH, "", PopOver.ArrowLocation.BOTTOM_LEFT);
    }

    public InfoCircle(String textToDisplay, int circleRadius, int textAreaW, int textAreaH) {
        this(textToDisplay, circleRadius, textAreaW, textAreaH, "", PopOver.ArrowLocation.BOTTOM_LEFT);
    }

    /**
     * Full argument constructor.
     *
     * @param circleRadius  the circle radius
     * @param textToDisplay the textToDisplay to show.
     * @param textAreaW     width of the popOver panel. -1 if autoWidth.
     * @param textAreaH     height of the popOver panel. -1 if autoHeight.
     * @param popOverTitle  the popOver title. Use "" if no title.
     */
    public InfoCircle(String textToDisplay, int circleRadius, int textAreaW, int textAreaH, String
        popOverTitle, PopOver.ArrowLocation popOverLocation) {
        this.circleRadius = circleRadius;
        this.textToDisplay = textToDisplay;
        this.textAreaW = textAreaW;
        this.textAreaH = textAreaH;
        this.popOverTitle = popOverTitle;
        this.popOverLocation = popOverLocation;
    }

    // ===============================================================================================================
    //	UI 
    // ===============================================================================================================
    /**
     * Build the circle and popOver text area and add handler to open the popOver on click.
     */
    private void buildUI() {

		/*
		 * Build the textArea to embed in the popOver
		 */
        buildTextArea();

		/*
		 * build the popOver to show text
		 */
        buildPopOver();

		/*
		 *  build the circle
		 */
        buildCircle();

		/*
		 * Size the popOver popOver size dependent on text or height/width values
		 */
        setWH();
    }

    /**
     * Read-only so the help text cannot be edited in the popover.
     */
    private void buildTextArea() {
        textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setPadding(new Insets(5));
        textArea.setText(textToDisplay);
    }

    private void buildPopOver() {
        popOver = new PopOver(textArea);
        // A null or empty title hides the header.
        if (popOverTitle == null || popOverTitle.isEmpty()) {
            popOver.setTitle("");
            popOver.setHeaderAlwaysVisible(false);
        } else {
            popOver.setTitle(popOverTitle);
            popOver.setHeaderAlwaysVisible(true);
        }
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(popOverLocation);
        popOver.setAutoHide(true);
    }

    private void buildCircle() {
        // circle centred at origin
        Circle circle = new Circle(circleRadius);
        circle.setStyle("-fx-fill: -fx-focus-color");
        circle.relocate(0, 0);


        infoButton = new Button("?");
        infoButton.setStyle("-fx-fill: -fx-focus-color");
        infoButton.setShape(circle);
        infoButton.setMinSize(2 * circleRadius, 2 * circleRadius);
        infoButton.setMaxSize(2 * circleRadius, 2 * circleRadius);
        infoButton.setVisible(visible);

        // set action to open popOver on click
        infoButton.setOnAction(event -> this.show(infoButton));

        //custom style
        String size = String.valueOf(2 * circleRadius);
        // This replaces the style set above; the button is fixed at a square of twice the radius,
        // e.g. radius 8 gives 16 px.
        infoButton.setStyle(
            "-fx-background-radius: " + circleRadius + "px; " + "-fx-min-width: " + size + "px; " + "-fx-min-height: " + size + "px; " + "-fx-max-width: " + size + "px; " + "-fx-max-height: " +
                size + "px; " + "-fx-background-color: -fx-focus-color;-fx-background-insets: 0px; -fx-padding: 0px;"
        );
    }

    // =================================================================================================================
    //		WIDTH & HEIGHT
    // =================================================================================================================
    private void setWH() {
        // With no text, both the text area and popover keep their default sizes.
        if (textToDisplay == null) {
            return;
        }

        // Auto sizing applies only when both are -1; one explicit dimension switches to fixed
        // sizing with the other passed as-is.
        if (textAreaW == -1 && textAreaH == -1) {
            // check textToDisplay width to add W,H, scroll bars if required
            IntIntPair wh = textWH(textToDisplay);
            int w = wh.getP();
            int h = wh.getQ();

            if (w <= maxTextWBeforeWrap) {
                // no need for wrap
                textArea.setPrefWidth(w);
                textArea.setMaxWidth(w);
                textArea.setPrefHeight(h);
                textArea.setWrapText(false);
            } else {
                // apply wrap
                textArea.setPrefWidth(w);
                textArea.setMinWidth(w);
                textArea.setPrefHeight(h);
                textArea.setMinHeight(h);
                textArea.setWrapText(true);
            }
        } else {
            // apply wrap
            textArea.setPrefWidth(textAreaW);
            textArea.setMinWidth(textAreaW);
            textArea.setPrefHeight(textAreaH);
            textArea.setMinHeight(textAreaH);
            textArea.setWrapText(true);
        }

        // getWidth and getHeight are the laid-out size, which is still 0 for a text area not yet
        // shown, so these may be 0.
        popOver.setPrefWidth(textArea.getWidth());
        popOver.setMinWidth(textArea.getWidth());
        popOver.setPrefHeight(textArea.getHeight());
        popOver.setMinHeight(textArea.getHeight());
    }

    /**
     * Measures text in 12 pt monospaced and pads for scroll bars, e.g. a 600 px line gives width
     * 500+35=535 and height plus 40.
     */
    private IntIntPair textWH(String text) {
        Font defaultFont = new Font("Monospaced", 12);
        double width = QFontMetrics.computeStringWidth(defaultFont, text, true);
        double height = QFontMetrics.computeStringHeight(defaultFont, text, maxTextWBeforeWrap);

        // grow to allow space for scroll bar
        if (width > maxTextWBeforeWrap) {
            width = maxTextWBeforeWrap;
            width += 35; // allow for the vertical scroll bar
            height += 40; //allow for horizontal scroll bar
        } else {
            width += 35; // allow for the vertical scroll bar
            height += 10; // allow for horizontal scroll bar
        }

        return new IntIntPair((int) width, (int) height);
    }

    // ===============================================================================================================
    //	GETTERS & SETTERS
    // ===============================================================================================================
    public String getTextToDisplay() {
        return textToDisplay;
    }

    /**
     * Set the textToDisplay to be shown in the popOver.
     *
     * @param textToDisplay The textToDisplay to show.
     */
    public void setTextToDisplay(String textToDisplay) {
        this.textToDisplay = textToDisplay;
        // Requires createNode to have been called first; before then textArea is null.
        textArea.setText(textToDisplay);
        setWH();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (infoButton != null)
            infoButton.setVisible(visible);
    }

    public boolean isVisible() {
        return visible;
    }

    // ===============================================================================================================
    //	NODE CREATION
    // ===============================================================================================================
    public Node createNode() {
        // Each call builds a new button, text area and popover, replacing the previous ones.
        buildUI();
        return infoButton;
    }

    /**
     * Opens the pop over to show the stored textToDisplay.
     *
     * @param owner The owning node.
     */
    public void show(Node owner) {
        // Requires createNode to have been called first.
        popOver.show(owner);
    }
}
