/*
 * Opens windows through the Help menu and checks their text, finds a log entry in the log viewer,
 * and checks that status messages are listed and that an uncaught exception leads through its
 * notification to a report. The main window is opened once before all tests, and each window is
 * found by its title through ProgramWindow.window. Numbers such as 4711 and 4712 tag the entries a
 * test makes, so they can be told apart from others made earlier in the run. Tests hide the
 * windows and dismiss the messages they open so later tests start without them.
 */
package application;

import static application.ProgramWindow.all;
import static application.ProgramWindow.cell;
import static application.ProgramWindow.menuItem;
import static testsupport.QisFixture.onFx;
import static application.ProgramWindow.waitFor;
import static application.ProgramWindow.window;
import static application.ProgramWindow.waitForText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.logging.LogEntriesTableRow;
import application.notification.exceptions.NotificationHandler;
import application.userMessages.UserMessageDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;

import utils.CommonFiles;

import testsupport.QisFixture;

/**
 * The Help menu's windows, the log viewer and the user messages of the program's main window.
 */
@ExtendWith(QisFixture.class)
class HelpLogAndMessagesTest {

	@BeforeAll
	static void openProgram() throws Exception {
		ProgramWindow.chart();
	}

	private static String text(Node root) {
		// The texts of all Text nodes under root, in traversal order and joined without a
		// separator, so checks look for substrings.
		return all(root).stream().filter(Text.class::isInstance).map(n -> ((Text) n).getText()).collect(Collectors.joining());
	}

	/** Fires the Help menu item; the text of the window it opens. */
	private static String open(String item, String title) throws Exception {
		// The item is fired on the FX thread, and the window it opens is then found by its title.
		onFx(() -> {
			menuItem("Help", item).fire();
			return null;
		});
		Window opened = window(title);
		return onFx(() -> text(opened.getScene().getRoot()));
	}

	@Test
	void theLogViewerListsWhatTheProgramLogs() throws Exception {
		open("Log Viewer...", "Real-Time Logger");
		Window viewer = window("Real-Time Logger");
		Thread.sleep(20);   // entries from before the viewer opened are not shown
		// Logged through slf4j under ChartWindowController's logger after the viewer is open.
		LoggerFactory.getLogger(ChartWindowController.class).warn("log viewer check 4711");
		TableView<?> qpsTable = onFx(() -> (TableView<?>) all(viewer.getScene().getRoot()).stream()
				.filter(TableView.class::isInstance).findFirst().orElseThrow());
		// The table is polled as the string "true" until some row's event is the logged text.
		waitForText("true", () -> String.valueOf(qpsTable.getItems().stream()
				.anyMatch(row -> "log viewer check 4711".equals(((LogEntriesTableRow) row).getEvent()))));
		onFx(() -> {
			viewer.hide();
			return null;
		});
	}

	@Test
	void helpWindowsOpenWithTheirContents() throws Exception {
		assertTrue(open("About...", "About QPS [1.0.0]").contains("QIS Properties\nVersion: 1.0\n"));   // as the instrument server reports it

		String whatsNew = open("What's New...", "What's New in Elsano Power Studio, Version 1.0.0");
		File whatsNewFile = new File(CommonFiles.getApplicationDirectoryFile(), "whats-new.txt");
		for (String line : Files.readAllLines(whatsNewFile.toPath())) {
			// Each line of whats-new.txt, with "***" removed and trimmed, must be in the window's
			// text; the line itself is the failure message.
			assertTrue(whatsNew.contains(line.replace("***", "").trim()), line);
		}

		open("Keyboard Shortcuts...", "Keyboard Shortcuts");
		Window shortcuts = window("Keyboard Shortcuts");
		GridPane keys = onFx(() -> (GridPane) shortcuts.getScene().getRoot().lookup("#gpKeymap"));
		// The row labelled " Zoom x scaling", column 1.
		assertEquals(" + / -", onFx(() -> cell(keys, " Zoom x scaling", 1)));

		// Help > Command Reference opens this file: it describes every command $help lists
		String reference = Files.readString(new File(CommonFiles.getApplicationDirectoryFile(), "qps-command-reference.html").toPath());
		// Worked: a line "Command: $help Description: …" yields "$help", since substring(9) skips
		// the 9 characters of "Command: " and stops before " Description:".
		List<String> commands = QisFixture.command("$help").stream()
				.filter(line -> line.startsWith("Command: ")).map(line -> line.substring(9, line.indexOf(" Description:"))).toList();
		// More than 60 commands, so an empty or cut list cannot pass the loop below without
		// checking anything.
		assertTrue(commands.size() > 60);
		commands.forEach(command -> assertTrue(reference.contains(command), command));
	}

	@Test
	void aWarningGivenTwiceIsListedTwice() throws Exception {
		UserMessageDialog.showWarning("Disk check 4712", "Only 2 MB left");
		UserMessageDialog.showWarning("Disk check 4712", "Only 2 MB left");   // kept, as RETAIN says
		Window messages = window("Status Messages");
		List<Node> listed = onFx(() -> all(messages.getScene().getRoot()).stream()
				.filter(n -> "innerContainer".equals(n.getId()) && "Disk check 4712".equals(((Label) n.lookup("#headerLabel")).getText()))
				.distinct().toList());
		// Two distinct entries show the repeated warning was kept as its own entry and not merged.
		assertEquals(2, listed.size());
		onFx(() -> {
			// Both entries dismissed, so later tests do not find them.
			listed.forEach(n -> ((Button) n.lookup("#dismissButton")).fire());
			return null;
		});
	}

	@Test
	void aUserMessageIsListedAndAnUncaughtErrorIsReported() throws Exception {
		UserMessageDialog.showWarning("Disk check 4711", "Only 1 MB left");
		Window messages = window("Status Messages");
		Node latest = onFx(() -> Globals.primaryStage.getScene().getRoot().lookup("#latestNotification"));
		waitFor(() -> "Disk check 4711".equals(((Label) latest).getText()));
		Node message = onFx(() -> all(messages.getScene().getRoot()).stream()
				.filter(n -> "innerContainer".equals(n.getId()) && "Disk check 4711".equals(((Label) n.lookup("#headerLabel")).getText()))
				.findFirst().orElseThrow());
		assertEquals("Only 1 MB left", onFx(() -> ((Label) message.lookup("#contentLabel")).getText()));
		onFx(() -> {
			((Button) message.lookup("#dismissButton")).fire();
			return null;
		});
		// Dismissing the message moves the main window's latest notification away from it.
		waitFor(() -> !"Disk check 4711".equals(((Label) latest).getText()));

		// one notification at a time: one that an error earlier in the run left is shown out first (42 s at most)
		long shownOut = System.currentTimeMillis() + 45_000;
		while (NotificationHandler.getInstance().isNotificationShowing() && System.currentTimeMillis() < shownOut) {
			Thread.sleep(200);
		}
		Thread failing = new Thread(() -> {
			throw new IllegalStateException("failure 4711");
		}, "failing-thread");
		failing.start();
		// The exception escapes the thread's run, and join returns only after the thread has
		// ended.
		failing.join();
		// the notification, clicked, opens the report of the error
		waitForText("true", () -> String.valueOf(Window.getWindows().stream()
				.anyMatch(w -> w instanceof PopupWindow && text(w.getScene().getRoot()).contains("Unexpected Application Exception"))));
		onFx(() -> {
			PopupWindow popup = (PopupWindow) Window.getWindows().stream()
					.filter(w -> w instanceof PopupWindow && text(w.getScene().getRoot()).contains("Unexpected Application Exception"))
					.findFirst().orElseThrow();
			// The first node of the popup that handles mouse clicks takes the click.
			Node bar = all(popup.getScene().getRoot()).stream().filter(n -> n.getOnMouseClicked() != null).findFirst().orElseThrow();
			// A primary-button click marked as still since the press, like a click made without
			// moving the mouse.
			Event.fireEvent(bar, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, true, null));
			return null;
		});
		Window reportWindow = window("Unexpected Application Exception");
		String report = onFx(() -> ((TextArea) all(reportWindow.getScene().getRoot()).stream()
				.filter(TextArea.class::isInstance).findFirst().orElseThrow()).getText());
		// The report names both the exception's message and the thread it was thrown in.
		assertTrue(report.contains("failure 4711") && report.contains("failing-thread"), report);
	}
}
