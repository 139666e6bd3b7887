package appBase;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Controller for the About dialog
 *
 */
public class AboutController
{

	/**
	 * Anchor Pane
	 */
	@FXML
	protected AnchorPane anchorPane;

	/**
	 * VBox
	 */
	@FXML
	protected VBox vbox;

	/**
	 * Button: OK
	 */
	@FXML
	protected Button btnOK;

	/**
	 * Button: Details
	 */
	@FXML
	protected Button btnDetails;

	/**
	 * Split Pane
	 */
	@FXML
	protected SplitPane splitPane;

	/**
	 * Split Pane LHS
	 */
	@FXML
	protected AnchorPane splitPaneLHS;

	/**
	 * Split Pane RHS
	 */
	@FXML
	protected AnchorPane splitPaneRHS;

	/**
	 * Text Flow (est)
	 */
	@FXML
	protected TextFlow textFlowRHS;

	/**
	 * Hyper Link (email)
	 */
	@FXML
	protected Hyperlink hlEmail;

	/**
	 * Hyper Link (website)
	 */
	@FXML
	protected Hyperlink hlWebsite;

	/**
	 * Fields are injected by FXMLLoader when About.fxml is loaded, so field names must match the
	 * fx:id values in that file. The constructor must stay public and take no arguments for the
	 * loader to create it.
	 */
	public AboutController ()
	{
	}

}
