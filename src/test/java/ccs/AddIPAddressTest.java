/*
 * Shows the AddIPAddress pop-over from a button on a new stage, on the FX thread, and finds its
 * address field, Add button and answer label by CSS lookup. It clicks Add twice, first with a
 * malformed address and then with an address where no module answers. After each click it polls
 * until the label is visible and draws the matching message.
 */
package ccs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.QisFixture.onFx;
import static testsupport.QisFixture.within;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import testsupport.QisFixture;

/**
 * Connection screen > IP Address: an address the instrument server finds no module at is
 * answered on the pop-over's label, after a mistyped address had put another message there.
 */
@ExtendWith(QisFixture.class)
class AddIPAddressTest {

	/**
	 * The label is found by this text before any click, so the pop-over must already hold it as
	 * the label's text when it opens.
	 */
	private static final String NO_MODULE = "Unable to locate a Elsano module";

	@Test
	void anAddressWithNoModuleIsAnsweredOnTheLabel() throws Exception {
		Parent popOver = onFx(() -> {
			Button owner = new Button("IP Address");
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(owner), 300, 100));
			stage.show();
			new AddIPAddress(null).show(owner);
			// The pop-over is a separate window, so it is found among all open windows rather than
			// under the owner's scene.
			return Window.getWindows().stream().filter(PopOver.class::isInstance).findFirst().orElseThrow().getScene().getRoot();
		});
		// The address is typed into the text field inside the combo box.
		TextField address = (TextField) popOver.lookup(".combo-box .text-field");
		Button add = (Button) popOver.lookupAll(".button").stream().filter(b -> "Add".equals(((Button) b).getText())).findFirst().orElseThrow();
		Label answer = (Label) popOver.lookupAll(".label").stream().filter(l -> NO_MODULE.equals(((Label) l).getText())).findFirst().orElseThrow();

		// "1.2.3" has three parts, so it should fail the address format check.
		onFx(() -> click(add, address, "1.2.3"));
		assertTrue(within(1000, () -> answer.isVisible() && "Invalid IP address".equals(shown(answer))));
		onFx(() -> click(add, address, "127.0.0.2"));
		// The wait is longer than for the format check, because this answer depends on the
		// instrument server's lookup of the address.
		assertTrue(within(5000, () -> answer.isVisible() && NO_MODULE.equals(shown(answer))));
	}

	/**
	 * Returns null, so it fits the value-returning form that onFx takes.
	 */
	private static Object click(Button add, TextField address, String text) {
		address.setText(text);
		Point2D at = add.localToScreen(5, 5);
		// Fires a single primary-button MOUSE_CLICKED event straight at the button, with screen
		// coordinates taken from the button's own position.
		add.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, at.getX(), at.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, true, null));
		return null;
	}

	/** The text the label's skin draws. */
	private static String shown(Label label) {
		// Reads the Text node that the skin draws rather than getText(), so the check is on what
		// is shown.
		return ((Text) label.lookup(".text")).getText();
	}
}
