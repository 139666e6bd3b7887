package application.chartWindow.tabPanes;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;

/**
 * Title box at the top of a tab content area.
 * Includes a title label, an (i) info button, an optional search button and
 * an optional configure icon-button.
 */
public class TabTitleBox {

	private final String titleText;
	private final String tooltipText;
	private final Callback<ActionEvent, Void> configureButtonCallback;
	private final Callback<ActionEvent, Void> searchButtonCallback;
	private final boolean addConfigButton;
	private Button configButton;
	private final String configButtonTooltipText;
	private Button searchButton;

	/**
	 * Create title box without a configure button
	 * @param titleText displayed title text
	 * @param tooltipText text of (i) info button
	 */
	public TabTitleBox(String titleText, String tooltipText) {
		// A null configure callback and addConfigButton false keep the configure button out of the
		// layout.
		this.titleText = titleText;
		this.tooltipText = tooltipText;
		this.configureButtonCallback = null;
		this.configButtonTooltipText = "";
		this.searchButtonCallback = null;
		this.addConfigButton = false;
	}

	/**
	 * Create title box with a configure button
	 * @param titleText displayed title text
	 * @param tooltipText text of (i) info button
	 * @param configButtonTooltipText configure button tooltip
	 * @param configureButtonCallback configure button action
	 */
	public TabTitleBox(String titleText, String tooltipText, String configButtonTooltipText, Callback<ActionEvent, Void> configureButtonCallback) {
		this(titleText, tooltipText, configButtonTooltipText, configureButtonCallback, null);
	}

	/**
	 * Always adds the configure button. Pass a null search callback to omit the search button.
	 */
	public TabTitleBox(String titleText, String tooltipText, String configButtonTooltipText, Callback<ActionEvent, Void> configureButtonCallback, Callback<ActionEvent, Void> searchButtonCallback) {
		this.titleText = titleText;
		this.tooltipText = tooltipText;
		this.configButtonTooltipText = configButtonTooltipText;
		this.configureButtonCallback = configureButtonCallback;
		this.searchButtonCallback = searchButtonCallback;
		this.addConfigButton = true;
	}

	/**
	 * Returns null until titleBorderPane() has been called.
	 */
	public Button getConfigButton() {
		return configButton;
	}

	/**
	 * Returns null unless titleBorderPane() was called with a search callback present.
	 */
	public Button getSearchButton() {
		return searchButton;
	}

	/**
	 * Creates title box, call after construction
	 * @return configured title box
	 */
	public BorderPane titleBorderPane() {

		// Create LHS of title bar
		HBox titleHBox = new HBox();
		titleHBox.setPadding(new Insets(3, 5, 3, 5));
		titleHBox.setSpacing(5);
		titleHBox.setStyle("-fx-background-color: -fx-body-color");
		titleHBox.setAlignment(Pos.CENTER_LEFT);
		Label titleLabel = new Label(titleText);
		titleLabel.setTextFill(Color.BLACK);
		titleHBox.getChildren().add(titleLabel);

		// Create RHS of title bar
		Node labelInCircleNode = new InfoCircle(tooltipText).createNode();
		// Missing icon resources fail here with a NullPointerException rather than later as a
		// blank image. The image is scaled to fit 12x12 with its aspect ratio kept and smoothing
		// on.
		String imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/burger-menu.png")).toExternalForm();
		Image image = new Image(imageURL, 12, 12, true, true);
		ImageView view = new ImageView(image);

		// The config button is always built, even by the two-argument constructor, so
		// getConfigButton() returns a button after this call. It is only added to the layout when
		// addConfigButton is true.
		configButton = new Button();
		configButton.setTooltip(new QTooltip(configButtonTooltipText));
		configButton.setGraphic(view);
		// With the two-argument constructor the callback is null. The button is then never shown,
		// so this handler is not reached through the layout.
		configButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEven) {
				configureButtonCallback.call(actionEven);
			}
		});

		HBox rhsHBox = new HBox();
		rhsHBox.setPadding(new Insets(3, 5, 3, 5));
		rhsHBox.setSpacing(5);
		rhsHBox.setStyle("-fx-background-color: -fx-body-color");
		rhsHBox.setAlignment(Pos.CENTER_RIGHT);
		rhsHBox.getChildren().add(labelInCircleNode);

		// The search button exists only when a search callback was given. Otherwise
		// getSearchButton() stays null, even after this call.
		if (searchButtonCallback != null) {
			imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/search_18dp_000000.png")).toExternalForm();
			image = new Image(imageURL, 12, 12, true, true);
			view = new ImageView(image);
			searchButton = new Button();
			searchButton.setGraphic(view);
			searchButton.setOnAction((event) -> {
				searchButtonCallback.call(event);
			});
			rhsHBox.getChildren().add(searchButton);
		}

		// Order on the right side is always info circle, then search, then configure.
		if (addConfigButton) {
			rhsHBox.getChildren().add(configButton);
		}

		// Put the two sides together in a container
		BorderPane borderPane = new BorderPane();
		// The "tab-title-box" style class lets stylesheets target this bar.
		borderPane.getStyleClass().add("tab-title-box");
		BorderPane.setAlignment(titleHBox, Pos.CENTER_RIGHT);
		BorderPane.setAlignment(rhsHBox, Pos.CENTER_RIGHT);
		borderPane.setStyle("-fx-background-color: -fx-body-color");
		borderPane.setLeft(titleHBox);
		borderPane.setRight(rhsHBox);

		return borderPane;
	}
}
