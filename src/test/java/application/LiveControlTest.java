/*
 * Drives the chart window of a connected module from JUnit tests. Each test works a control on the
 * FX thread, then either asks the module through the fixture's command executor and checks the
 * reply, or reads the recording folders the stream leaves. Before each test the module is
 * connected and the chart controller is read from Globals; after each test it is disconnected and
 * reset to its default state. The static helpers at the end share one pattern: UI work goes
 * through fx, which runs a callable on the FX thread and waits up to 20 s, state changes are
 * polled by waitFor, and nodes are found by a depth-first lookup that also enters titled pane
 * content.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commands.CmdStruct;

import annotations.Annotation;
import annotations.Annotations;

import appPreferences.PreferencesWindow;

import application.chartWindow.tabPanes.PatternRunHandler;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.controls.autoanno.AutoAnnotationTableRowEntry;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTable;
import application.chartWindow.tabPanes.controls.tableview.TableRowEntry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.EndRecordingAction;
import properties.UserConfigManager;

import testsupport.QisFixture;

/**
 * Live control of the stand-in's module through the chart window the program opens for it:
 * the toolbar, the tabs, their dialogs and the Device and Windows menus, checked
 * against what the module then holds and what the recordings contain.
 */
@ExtendWith(QisFixture.class)
class LiveControlTest {

	/**
	 * Device address used in the connect command and as the prefix of every query sent by ask.
	 */
	private static final String MODULE = "TCP::QTL2843-01-001";

	/**
	 * Set again in every connect, since the controller is taken from Globals after each
	 * connection.
	 */
	private ChartWindowController chart;

	@BeforeEach
	void connect() {
		// The connect reply must be exactly the two lines OK and the prompt, or the test fails
		// before any control is touched.
		assertEquals(List.of("OK", ">"), QisFixture.command("$module connect device=" + MODULE));
		// The cast fails with ClassCastException if the global chart window is not a
		// ChartWindowController at this point.
		chart = (ChartWindowController) Globals.chartWindowClass;
	}

	@AfterEach
	void disconnect() {
		// The reply is not checked, so the default-state reset below runs whatever the disconnect
		// returns.
		QisFixture.command("$module disconnect");
		// the module keeps its settings between connections: start the next test from its default state
		ask("CONFig:DEFault STATE");
	}

	@Test
	void aStoppedRecordingIsKeptOrDeletedAsChosenInTheStopDialog() throws Exception {
		AppConfigManager appConfig = ConfigManager.getInstance().getAppConfigManager();
		EndRecordingAction action = appConfig.getEndRecordingAction();
		// PROMPT makes every stop open the Stream Stop dialog; the finally puts back the saved
		// action even when an assertion fails.
		appConfig.setEndRecordingAction(EndRecordingAction.PROMPT);
		try {
			// Three recordings: the first is kept, the second is marked for deletion on close, and
			// the third is answered only with OK.
			Path kept = record("Keep the recording");
			Path deleted = record("Delete the recording when it is closed");
			record("OK");
			// the next recording closes the last one, deleting it if that was chosen
			waitFor(() -> !Files.exists(deleted), "the deleted recording to go");
			assertTrue(Files.isDirectory(kept), "kept recording " + kept);
			// the kept recording holds the module's 5 V rail, in mV, for every record streamed
			int[] volts = channel(kept, 0);
			assertTrue(volts.length > 100, volts.length + " records");
			assertEquals(5000, volts[volts.length / 2], 2);
		} finally {
			appConfig.setEndRecordingAction(action);
		}
	}

	@Test
	void preTriggerAndTriggerChannelSetOnTheRecordingTabReachTheModule() throws Exception {
		Node tab = chart.getTabManager().recordingTabPane().getContentNode();
		Spinner<?> preTrigger = byId(tab, "preTriggerSpin");
		CheckBox triggerChannel = byId(tab, "recordTriggerStateCB");
		fx(() -> {
			// typed, then committed as leaving the field does
			preTrigger.getEditor().setText("25");
			// increment first commits the editor text to the spinner's value, and a step of 0 then
			// leaves that value unchanged.
			preTrigger.increment(0);
			// fire flips the check box, which the test expects to switch the module's trigger
			// channel on.
			triggerChannel.fire();
			return null;
		});
		// fx has already waited for the handlers, so the pre-trigger is read at once; the trigger
		// mode is polled because it may arrive after fx returns.
		assertEquals("25", ask("record:trigger:pre?"));
		waitFor(() -> ask("stream mode trigger?").equals("on"), "the trigger channel to be enabled");
	}

	@Test
	void theRepeatCountShownWhenCountIsPickedOnThePatternsTabReachesTheModule() throws Exception {
		Node tab = chart.getTabManager().patternsTabPane().getContentNode();
		ChoiceBox<String> mode = byId(tab, "patternRepeatModeCB");
		Spinner<Integer> count = byId(tab, "patternRepeatCountSpin");
		fx(() -> { mode.setValue("COUNT"); return null; });
		// A fixed wait for the mode change to reach the module, after which the spinner's shown
		// value, read on the FX thread, must equal the module's repeat count.
		Thread.sleep(500);
		assertEquals(String.valueOf(fx(count::getValue)), ask("PATtern:REPeat?"));
	}

	@Test
	void stopAtEndLeavesTheModuleInTheManualPatternTriggerShown() throws Exception {
		Node tab = chart.getTabManager().patternsTabPane().getContentNode();
		ButtonBase run = byId(tab, "patternRunPatternBtn");
		ButtonBase stopAtEnd = byId(tab, "patternStopAtEndBtn");
		// Both presses run in one FX runnable, so no other FX event runs between Run and Stop at
		// End.
		fx(() -> { run.fire(); stopAtEnd.fire(); return null; });
		assertEquals("OFF", ask("pat:trig:ext?"));
	}

	@Test
	void runPressedAgainRightAfterStopNowLeavesNoPatternPollingOnceTheRunEnds() throws Exception {
		// Gives the 5V pattern a 500 ms step, so a run lasts long enough to be stopped and
		// restarted.
		ask("sig:5v:pat:add 500ms 4800");
		PatternsTabPane patterns = chart.getTabManager().patternsTabPane();
		ButtonBase run = byId(patterns.getContentNode(), "patternRunPatternBtn");
		ButtonBase stopNow = byId(patterns.getContentNode(), "patternStopNowBtn");
		fx(() -> { run.fire(); return null; });
		Thread.sleep(200);   // the first poll has seen the run
		// Stop Now and a second Run in the same runnable, with no FX event between them.
		fx(() -> { stopNow.fire(); run.fire(); return null; });
		// The run button becomes enabled again once the run has ended.
		waitFor(() -> !fxQuiet(run::isDisabled), "the run to end");
		// Both fields are private, so reflection with setAccessible reads the handler's poll
		// scheduler.
		Field handler = PatternsTabPane.class.getDeclaredField("patternRunHandler");
		Field scheduler = PatternRunHandler.class.getDeclaredField("scheduler");
		handler.setAccessible(true);
		scheduler.setAccessible(true);
		ScheduledThreadPoolExecutor polls = (ScheduledThreadPoolExecutor) scheduler.get(handler.get(patterns));
		// Every poll still queued must be cancelled; an empty queue also passes, since allMatch on
		// no elements is true.
		assertTrue(polls.getQueue().stream().allMatch(poll -> ((Future<?>) poll).isCancelled()));
	}

	@Test
	void theRecordingFolderChosenInThePreferencesHoldsTheNextRecording(@TempDir Path folder) throws Exception {
		UserConfigManager userConfig = ConfigManager.getInstance().getUserConfigManager();
		// The field to edit is found by its text: the TextField that shows exactly this
		// preference.
		String before = userConfig.getRecordingDirectoryPreference();
		try {
			fx(() -> {
				PreferencesWindow.showWindow();
				Stage preferences = PreferencesWindow.getInstance().getStage();
				// If no field shows that text, lookup returns null and setText throws inside fx,
				// which surfaces as an ExecutionException.
				lookup(preferences.getScene().getRoot(), TextField.class, field -> before.equals(field.getText())).setText(folder.toString());
				click(preferences, "OK");
				return null;
			});
			// A window still showing after OK would mean the folder was refused.
			assertFalse(fx(() -> PreferencesWindow.getInstance().getStage().isShowing()));
			Path recording = record(null);
			assertEquals(folder, recording.getParent());
			// The last button of the toolbar's recording-directory container carries the current
			// path in its tooltip.
			String tooltip = fx(() -> ((Button) chart.toolbarRecordingDirContainer.getChildren().getLast()).getTooltip().getText());
			assertTrue(tooltip.endsWith("Recording Directory: " + recording), tooltip);
		} finally {
			// Both the preference and the next recording root are put back, so later recordings go
			// to the old folder.
			userConfig.setRecordingDirectoryPreference(before);
			userConfig.setNextRecordingRootPath(before);
		}
	}

	@Test
	void aSampleTimePickedOnTheToolbarReachesTheModule() throws Exception {
		// The first combo box of the toolbar's sample time control.
		ComboBox<String> sampleTime = chart.getSampleTimeController().getSampleTimeControl().getComboBox(0);
		fx(() -> {
			// The popup is opened while the item is selected and then closed, as a user would do
			// with the list.
			sampleTime.show();
			sampleTime.getSelectionModel().select("10mS");
			sampleTime.hide();
			return null;
		});
		waitFor(() -> ask("stream mode resample?").equals("10mS"), "the module to resample at 10 ms");
	}

	@Test
	void aThresholdTriggerLevelAndPolarityReachTheModule() throws Exception {
		Stage window = openThresholdTriggers();
		// The predicate accepts any table, so this is the first TableView found in the window.
		TableView<?> table = lookup(window.getScene().getRoot(), TableView.class, t -> true);
		int row = fx(() -> rowOf(table, "5V Voltage"));
		// Level is committed before Polarity, each as a separate cell commit on the FX thread.
		commit(table, row, "Level", "4500");
		commit(table, row, "Polarity", "FALLING");
		waitFor(() -> ask("trigger:V:5V:polarity?").equals("FALLING"), "the 5V voltage polarity");
		// once the edit has settled the module keeps the level, and the row shows it on with its unit
		fx(() -> null);
		assertEquals(List.of("4500mV", "ON"), List.of(ask("trigger:V:5V:threshold?"), ask("trigger:V:5V:ENAble?")));
		// Row values are channel name, level, unit, polarity and enabled flag, in that order.
		assertEquals(List.of("5V Voltage", "4500", "mV", "FALLING", "TRUE"), fx(() -> ((TableRowEntry) table.getItems().get(row)).getRowValues()));
		fx(() -> { window.close(); return null; });
	}

	@Test
	void anAutoAnnotationRuleMarksEachRecordWhereTheSignalMeetsIt() throws Exception {
		// Rule on the 5V voltage: at or above 5002 mV, with no limit on the count.
		addAutoAnnotation("voltage", "5V", ">=", "5002", "No Limit");
		Path recording = record(null);
		int[] volts = channel(recording, 0);
		// The path is passed with a trailing separator; 1_000_000 is passed on unchanged.
		Annotations annotations = new Annotations(recording + File.separator, 1_000_000);
		assertTrue(annotations.loadFromFile());
		List<Long> marked = annotations.getSortedAnnotationList().stream().map(Annotation::getStartRecordNumber).toList();
		// every record where the 5 V rail rises to 5002 mV, and no other
		List<Long> rising = new ArrayList<>();
		// A rising crossing counts record r when it meets 5002 mV and record r-1 does not; e.g.
		// 5001, 5002, 5003, 5001, 5002 gives records 1 and 4. Starting at 1 means record 0 is
		// never counted.
		for (int r = 1; r < volts.length; r++) {
			if (volts[r] >= 5002 && volts[r - 1] < 5002) {
				rising.add((long) r);
			}
		}
		// More than five crossings are required, so two empty lists cannot make the equality pass.
		assertTrue(rising.size() > 5, rising.toString());
		assertEquals(rising, marked);
	}

	@Test
	void anAutoAnnotationRuleOpenedForEditingIsSavedWithItsOwnValues() throws Exception {
		addAutoAnnotation("voltage", "5V", ">=", "5001", "No Limit");
		Node tab = chart.getTabManager().triggeringTabPane().getContentNode();
		// Posted without waiting, so the test thread is free to wait for the dialog that Edit
		// opens.
		Platform.runLater(() -> {
			// The rules table is the one whose first item is an AutoAnnotationTableRowEntry;
			// selectLast picks the rule just added.
			TableView<?> rules = lookup(tab, TableView.class, t -> !t.getItems().isEmpty() && t.getItems().getFirst() instanceof AutoAnnotationTableRowEntry);
			rules.getSelectionModel().selectLast();
			lookup(tab, Button.class, button -> "Edit".equals(button.getText())).fire();
		});
		Stage dialog = window("Trigger Auto-Annotation - Edit");
		fx(() -> { click(dialog, "OK"); return null; });
		assertFalse(fx(dialog::isShowing), "the unchanged rule was refused as a duplicate of itself");
	}

	@Test
	void aRecordingProfileSavedOnTheRecordingTabLoadsItsChannelsBackOntoTheModule() throws Exception {
		ChannelFunctionsTable synthetic = addSyntheticChannel();
		Path profile = saveProfile();
		try {
			// The saved file must name the Dbl channel.
			assertTrue(Files.readString(profile).contains("Dbl"), "the saved profile");
			// Clearing the table also removes the channel on the module, as the next query
			// confirms.
			fx(() -> { synthetic.clearTable(); return null; });
			assertEquals("No Created Channels", ask("stream created channels?"));
			loadProfile();
			// After loading, both the table row and the module's created channel are back.
			assertEquals(List.of("Dbl scale[chan(5V,Voltage), 2]"), syntheticRows(synthetic));
			assertEquals("chan(Dbl,Voltage) scale(chan(5V,Voltage),2)", ask("stream created channels?"));
		} finally {
			Files.delete(profile);
			fx(() -> { synthetic.clearTable(); return null; });
		}
	}

	@Test
	void settingsThatCannotApplyAreRefusedAndLeaveTheCurrentOnesInPlace(@TempDir Path folder) throws Exception {
		// a recording folder that does not exist
		Path before = Path.of(ConfigManager.getInstance().getUserConfigManager().getNextRecordingRootPath());
		Platform.runLater(() -> {
			PreferencesWindow.showWindow();
			Stage preferences = PreferencesWindow.getInstance().getStage();
			// The path field is found by the current root path and pointed at a subfolder that
			// does not exist.
			lookup(preferences.getScene().getRoot(), TextField.class, field -> before.toString().equals(field.getText())).setText(folder.resolve("missing").toString());
			click(preferences, "OK");
		});
		Stage refused = window("Invalid Preferences Setting");
		fx(() -> {
			// Dismiss the refusal, then cancel the Preferences window so nothing is applied.
			click(refused, "OK");
			click(PreferencesWindow.getInstance().getStage(), "Cancel");
			return null;
		});
		// The next recording still lands in the old folder.
		assertEquals(before, record(null).getParent());
		// a recording profile of another module
		ChannelFunctionsTable synthetic = addSyntheticChannel();
		Path profile = saveProfile();
		try {
			// The profile's device target is changed to another model, so loading it must not
			// change anything.
			Files.writeString(profile, Files.readString(profile).replace("<DeviceTarget>QTL2843", "<DeviceTarget>QTL9999"));
			loadProfile();
			// The row added before saving is still the only row, so the load was refused.
			assertEquals(List.of("Dbl scale[chan(5V,Voltage), 2]"), syntheticRows(synthetic));
		} finally {
			Files.delete(profile);
			fx(() -> { synthetic.clearTable(); return null; });
		}
	}

	@Test
	void theSyntheticChannelDialogsCommandPreviewFollowsTheEntriesWithoutErrors() throws Exception {
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that reach the default handler, including those thrown on the FX thread, are
		// collected here rather than printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			Node tab = chart.getTabManager().recordingTabPane().getContentNode();
			Platform.runLater(() -> lookup(tab, Button.class, button -> "Add".equals(button.getText())).fire());
			Node root = window("Edit Synthetic Channel").getScene().getRoot();
			TextField factor = byId(root, "valueInput");
			TextArea preview = lookup(root, TextArea.class, area -> true);
			// select picks the first choice box that offers 12V and selects 12V in it.
			fx(() -> { ((TextField) byId(root, "nameSelector")).setText("Dbl"); factor.setText("2"); select(root, "12V", "12V"); return null; });
			// Polled because the preview may update after the entries change.
			waitFor(() -> fxQuiet(preview::getText).contains("scale(2,chan(12V,v))"), "the preview");
			fx(() -> { factor.setText("3"); return null; });
			waitFor(() -> fxQuiet(preview::getText).contains("scale(3,chan(12V,v))"), "the preview of the new factor");
			fx(() -> { click(root.getScene().getWindow(), "Cancel"); return null; });
		} finally {
			// The previous default handler is restored before the list is checked.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), thrown);
	}

	/** A channel computed on the module, added as the automation command adds it. */
	private ChannelFunctionsTable addSyntheticChannel() throws Exception {
		// Only the first reply line is checked.
		assertEquals("OK", QisFixture.command("$stream channel add synthetic channel=chan(Dbl,Voltage) function=scale(chan(5V,Voltage),2)").getFirst());
		ChannelFunctionsTable synthetic = chart.getTabManager().recordingTabPane().getSyntheticChannelsControl().getChannelFunctionsTable();
		// Waits until the automation command shows up as one row in the Recording tab's table.
		waitFor(() -> synthetic.numberTablesRows() == 1, "the synthetic channel row");
		return synthetic;
	}

	private static List<String> syntheticRows(ChannelFunctionsTable synthetic) throws Exception {
		// Each row becomes name, a space, then the function name followed directly by its argument
		// list, e.g. Dbl scale[chan(5V,Voltage), 2].
		return fx(() -> synthetic.getTable().getItems().stream()
				.map(row -> row.getChannelName() + " " + row.getFunctionName() + row.getFunctionArguments()).toList());
	}

	/** Saves the recording profile from the Recording tab to the file the dialog proposes. */
	private Path saveProfile() throws Exception {
		Node tab = chart.getTabManager().recordingTabPane().getContentNode();
		// The path is built from the profile directory and the file name the dialog is expected to
		// propose.
		Path profile = Path.of(ConfigManager.getInstance().getUserConfigManager().getRecordingProfileDirectoryPath(), "QTL2843-01.rcf");
		Platform.runLater(() -> lookup(tab, Button.class, button -> "Save".equals(button.getText())).fire());
		Stage save = window("Save Recording Profile");
		fx(() -> { click(save, "OK"); return null; });
		return profile;
	}

	/** Loads the user's (only) profile on the Recording tab. */
	private void loadProfile() throws Exception {
		Node tab = chart.getTabManager().recordingTabPane().getContentNode();
		fx(() -> { lookup(tab, Button.class, button -> "Load".equals(button.getText())).fire(); return null; });
		Stage load = window("Record Configuration Selection");
		fx(() -> {
			TabPane tabs = lookup(load.getScene().getRoot(), TabPane.class, t -> true);
			// The tab whose title starts with Custom; orElseThrow fails the test if there is none.
			Tab custom = tabs.getTabs().stream().filter(t -> t.getText().startsWith("Custom")).findFirst().orElseThrow();
			tabs.getSelectionModel().select(custom);
			// Selects the first row, which is the only saved profile.
			lookup(custom.getContent(), TableView.class, t -> true).getSelectionModel().select(0);
			click(load, "Load");
			return null;
		});
	}

	@Test
	void theDeviceMenuResetsTheModuleToItsDefaultOrFactoryStateAndResetsFaults() throws Exception {
		Spinner<?> preTrigger = byId(chart.getTabManager().recordingTabPane().getContentNode(), "preTriggerSpin");
		// Maps each menu item text to the title of its confirmation dialog; Map.of gives no fixed
		// order, so the two resets may run in either order.
		Map<String, String> confirmations = Map.of("Reset To Default State", "Confirm Resetting of the Device to Default State",
				"Reset To Factory State", "Confirm Resetting of the Device to Factory Settings");
		for (var reset : confirmations.entrySet()) {
			fx(() -> {
				// The pre-trigger is set to 40 before each reset, so a reset to 0 can be seen.
				preTrigger.getEditor().setText("40");
				preTrigger.increment(0);
				return null;
			});
			assertEquals("40", ask("record:trigger:pre?"));
			MenuItem item = menuItem(reset.getKey());
			// declined, then confirmed
			for (String answer : List.of("No", "Yes")) {
				// Posted without waiting, so the test can find and answer the confirmation.
				Platform.runLater(item::fire);
				Stage confirm = window(reset.getValue());
				fx(() -> { click(confirm, answer); return null; });
				fx(() -> null); // the menu action has finished
				// No must leave 40 in place, and Yes must bring it back to 0.
				assertEquals(answer.equals("No") ? "40" : "0", ask("record:trigger:pre?"));
			}
			// Comparing with Integer.valueOf(0) turns a null spinner value into false instead of
			// an exception.
			waitFor(() -> Integer.valueOf(0).equals(preTrigger.getValue()), "the tab to show the module's pre-trigger");
		}
		MenuItem resetFaults = menuItem("Reset Faults");
		fx(() -> { resetFaults.fire(); return null; });
		// After Reset Faults the module reports its fault state as reset.
		assertEquals("reset", ask("conf:fault?"));
	}

	@Test
	void theQisTerminalMenuOpensTheServersTerminal() throws Exception {
		try {
			MenuItem terminal = menuItem("QIS Terminal");
			fx(() -> { terminal.fire(); return null; });
			assertTrue(QisFixture.qis().isQISTerminalShowing());
		} finally {
			// The terminal is hidden even when the assertion fails.
			QisFixture.qis().hideQISTerminal();
		}
	}

	@Test
	void mistypedSettingsReachTheModuleOnlyAsValidOnes() throws Exception {
		// a pre-trigger beyond 100 % is sent as 100 %
		Spinner<?> preTrigger = byId(chart.getTabManager().recordingTabPane().getContentNode(), "preTriggerSpin");
		fx(() -> {
			preTrigger.getEditor().setText("150");
			preTrigger.increment(0);
			return null;
		});
		// 150 is clamped to 100 before it is sent.
		assertEquals("100", ask("record:trigger:pre?"));
		// a level that is no number switches the channel's threshold trigger off
		Stage window = openThresholdTriggers();
		TableView<?> table = lookup(window.getScene().getRoot(), TableView.class, t -> true);
		int row = fx(() -> rowOf(table, "5V Current"));
		commit(table, row, "Level", "300000");
		// A numeric level is sent in µA, e.g. 300000 becomes 300000uA.
		waitFor(() -> ask("trigger:A:5V:threshold?").equals("300000uA"), "the 5V current threshold");
		// Text that is not a number clears the threshold to 0uA and turns the trigger off.
		commit(table, row, "Level", "abc");
		waitFor(() -> ask("trigger:A:5V:threshold?").equals("0uA"), "the threshold to be cleared");
		waitFor(() -> ask("trigger:A:5V:ENAble?").equals("OFF"), "the trigger to be switched off");
		fx(() -> { window.close(); return null; });
		// a sample time that is no time is not sent
		ComboBox<String> sampleTime = chart.getSampleTimeController().getSampleTimeControl().getComboBox(0);
		fx(() -> {
			sampleTime.show();
			// abc is not a valid time, so nothing should be sent to the module.
			sampleTime.getSelectionModel().select("abc");
			sampleTime.hide();
			return null;
		});
		// A fixed wait, since a command that never arrives cannot be polled for; resample must
		// still be off.
		Thread.sleep(300);
		assertEquals("off", ask("stream mode resample?"));
	}

	@Test
	void aModuleStreamingForAnotherClientIsTakenOverOnlyWhenTheUserAgrees() throws Exception {
		// Starts a stream over the fixture's own command channel, so the module is already
		// streaming for another client.
		ask("rec stream");
		try {
			// Each press of Record opens Stream Error: Cancel first leaves the stream alone, and
			// Take Over then starts it.
			for (String answer : List.of("Cancel", "Take Over")) {
				toggleRecord();
				Stage dialog = window("Stream Error");
				fx(() -> { click(dialog, answer); return null; });
			}
			waitFor(() -> chart.getIsStreamRunningProperty().get(), "the stream to run after the take-over");
			toggleRecord();
			waitFor(() -> !chart.getIsStreamRunningProperty().get(), "the stream to stop");
		} finally {
			// Ends the other client's recording even if the test fails.
			ask("rec terminate");
		}
	}

	private static MenuItem menuItem(String text) throws Exception {
		return fx(() -> {
			MenuBar bar = lookup(Globals.primaryStage.getScene().getRoot(), MenuBar.class, b -> true);
			// ArrayDeque used as a queue: pop takes from the head and addAll appends submenu items
			// to the tail, so menus are searched breadth-first and the first item with that text
			// wins.
			Deque<MenuItem> items = new ArrayDeque<>(bar.getMenus());
			while (!items.isEmpty()) {
				MenuItem item = items.pop();
				if (text.equals(item.getText())) {
					return item;
				}
				if (item instanceof Menu menu) {
					items.addAll(menu.getItems());
				}
			}
			// Thrown inside fx, so it reaches the caller wrapped in an ExecutionException.
			throw new AssertionError("no menu item " + text);
		});
	}

	/** Adds a value rule through the Triggering tab's Add dialog, as the user fills it in. */
	private void addAutoAnnotation(String group, String channel, String condition, String value, String count) throws Exception {
		Node tab = chart.getTabManager().triggeringTabPane().getContentNode();
		Platform.runLater(() -> lookup(tab, Button.class, button -> "Add".equals(button.getText())).fire());
		Stage dialog = window("Trigger Auto-Annotation - Add");
		fx(() -> {
			Node root = dialog.getScene().getRoot();
			// The group and channel boxes are each found by offering the very item that is then
			// selected.
			select(root, group, group);
			select(root, channel, channel);
			// Only a visible Value Condition pane is taken, skipping a hidden pane with the same
			// title.
			TitledPane valuePane = lookup(root, TitledPane.class, pane -> "Value Condition".equals(pane.getText()) && pane.isVisible());
			lookup(valuePane, TextField.class, field -> true).setText(value);
			// The condition box is found by offering >= and the count box by offering No Limit;
			// then the requested values are selected.
			select(valuePane, ">=", condition);
			select(valuePane, "No Limit", count);
			click(dialog, "OK");
			return null;
		});
		// A dialog still open after OK means the rule was refused.
		assertFalse(fx(dialog::isShowing), "the rule was refused");
	}

	/** Selects an item in the first choice box under root that offers the given item. */
	@SuppressWarnings("unchecked")
	private static void select(Node root, String offered, String item) {
		// Raw ChoiceBox, hence the unchecked selection; if no box offers the item, lookup returns
		// null and this throws NullPointerException.
		lookup(root, ChoiceBox.class, box -> box.getItems().contains(offered)).getSelectionModel().select(item);
	}

	private Stage openThresholdTriggers() throws Exception {
		Node tab = chart.getTabManager().triggeringTabPane().getContentNode();
		fx(() -> {
			lookup(tab, Button.class, button -> "Configure".equals(button.getText())).fire();
			return null;
		});
		// Configure returns inside fx, and the window is then awaited from the test thread.
		return window("Threshold Trigger");
	}

	private static int rowOf(TableView<?> table, String channel) {
		for (int i = 0; i < table.getItems().size(); i++) {
			// Matches on the first row value, the channel name; must run on the FX thread, as
			// callers do through fx.
			if (((TableRowEntry) table.getItems().get(i)).getRowValues().getFirst().equals(channel)) {
				return i;
			}
		}
		// Fails the test when the channel is missing, rather than returning -1.
		throw new AssertionError(channel + " not in the table");
	}

	/** Commits a value into a cell as the cell editor does when the user presses Enter. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void commit(TableView table, int row, String column, String value) throws Exception {
		fx(() -> {
			// The column is found by its header text.
			TableColumn col = (TableColumn) table.getColumns().stream().filter(c -> column.equals(((TableColumn) c).getText())).findFirst().orElseThrow();
			// Fires an edit-commit CellEditEvent on the column, which runs its commit handler
			// without opening an editor; the value is always passed as a String.
			Event.fireEvent(col, new TableColumn.CellEditEvent(table, new TablePosition(table, row, col), TableColumn.editCommitEvent(), value));
			return null;
		});
	}

	/**
	 * Records for about half a second and stops; with a choice, answers the stop dialog (the
	 * end-recording action Prompt) with it.
	 */
	private Path record(String choice) throws Exception {
		toggleRecord();
		waitFor(() -> chart.getIsStreamRunningProperty().get(), "the stream to run");
		// The archive path is read only once the stream runs, so it names this recording.
		Path recording = Path.of(chart.getStreamSource().getRwFileSource().getFullArchivePath());
		Thread.sleep(500);
		toggleRecord();
		// A non-null choice is clicked in the Stream Stop dialog, then OK.
		if (choice != null) {
			Stage dialog = window("Stream Stop");
			fx(() -> {
				click(dialog, choice);
				click(dialog, "OK");
				return null;
			});
		}
		waitFor(() -> !chart.getIsStreamRunningProperty().get(), "the stream to stop");
		Thread.sleep(1000);   // recordings are named to the second: the next one gets its own folder
		return recording;
	}

	private void toggleRecord() {
		// The toolbar toggle reads Record or Stop depending on the stream, so either label
		// matches; the press is posted without waiting.
		Platform.runLater(() -> lookup(Globals.primaryStage.getScene().getRoot(), ToggleButton.class,
				button -> button.getText().equals("Record") || button.getText().equals("Stop")).fire());
	}

	/** The values of one channel of a recording, as written to its dense data file. */
	static int[] channel(Path recording, int index) throws IOException {
		Path file;
		try (var files = Files.list(recording.resolve("data000"))) {
			// The file name starts with data000_ and the index padded to three digits, e.g. index
			// 2 gives data000_002_; orElseThrow fails when no file matches.
			file = files.filter(f -> f.getFileName().toString().startsWith(String.format("data000_%03d_", index))).findFirst().orElseThrow();
		}
		// ByteBuffer reads big-endian by default; each value is 4 bytes, so a 4002-byte file gives
		// 1000 values and the last 2 bytes are ignored.
		ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file));
		int[] values = new int[buffer.remaining() / 4];
		for (int i = 0; i < values.length; i++) {
			values[i] = buffer.getInt();
		}
		return values;
	}

	static String ask(String query) {
		// The query is prefixed with the module address, the executor fills the struct's response,
		// and only its first line is returned.
		CmdStruct cmd = new CmdStruct(MODULE + " " + query);
		QisFixture.qis().executeCommand(cmd);
		return cmd.response.getFirst();
	}

	/** The showing window with this title, once it appears. */
	static Stage window(String title) throws Exception {
		Stage[] found = new Stage[1];
		// The one-element array lets the lambda hand the found stage out; each poll reads the
		// window list on the FX thread.
		waitFor(() -> (found[0] = fxQuiet(() -> Window.getWindows().stream()
				.filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing())
				.map(w -> (Stage) w).findFirst().orElse(null))) != null, "window " + title);
		return found[0];
	}

	static void click(Window window, String text) {
		// Takes the first ButtonBase whose text matches exactly; if there is none, this throws
		// NullPointerException.
		lookup(window.getScene().getRoot(), ButtonBase.class, button -> text.equals(button.getText())).fire();
	}

	/** The node with this fx:id under root (inside titled panes too). */
	@SuppressWarnings("unchecked")
	static <T extends Node> T byId(Node root, String id) {
		// Matches any node type; the cast is unchecked, so a wrong T fails with ClassCastException
		// at the caller.
		return (T) lookup(root, Node.class, node -> id.equals(node.getId()));
	}

	static <T extends Node> T lookup(Node root, Class<T> type, Predicate<T> test) {
		// Pre-order depth-first: the root is tested first, then each child in order, and the first
		// match is returned.
		if (type.isInstance(root) && test.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				T found = lookup(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		// A titled pane's content is searched when the children gave nothing; other controls are
		// searched only through their children.
		if (root instanceof TitledPane pane && pane.getContent() != null) {
			return lookup(pane.getContent(), type, test);
		}
		return null;
	}

	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		// Queued behind all earlier runnables; get throws TimeoutException after 20 s and wraps an
		// exception from the callable in ExecutionException. Called from the FX thread itself, the
		// task cannot run until get times out.
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	private static <T> T fxQuiet(Callable<T> call) {
		try {
			return fx(call);
		} catch (Exception e) {
			// Wraps checked exceptions so fx can be used inside BooleanSupplier lambdas.
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		// The condition is checked before any sleep, so one that already holds returns at once;
		// otherwise it is polled every 50 ms and fails after 20 s.
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
}
