/*
 * Keeps one lazily created, non-modal status window that collects error, warning and information
 * messages until the user dismisses them. The static entry points queue their work with JavaFX
 * utilities' runOnFxThread; there show either unhides matching PASSIVE entries or adds a new entry
 * according to the duplicate rule, then decides whether to raise the window. The userMessages list
 * and the alertContainer children are kept in step, but nodes are inserted at index 0 (newest on
 * top) while the list grows at its end (oldest first). A change listener on the list swaps the
 * empty-list label in or out and pushes visible error, warning and info flags plus the latest
 * visible header to registered listeners. PASSIVE entries are hidden on dismissal and unhidden
 * when sent again, while ACTIVE entries are removed.
 */
package application.userMessages;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Singleton whose private constructor builds the Stage from FXML, so the first getInstance call
 * runs initializeUI and carries JavaFX's rule that a Stage is created on the application thread.
 */
public class UserMessageDialog {
    private static final Logger LOGGER = Logger.getLogger(UserMessageDialog.class.getName());

    public static final String ERROR_STYLE_CLASS = "error";

    public static final String WARNING_STYLE_CLASS = "warning";

    public static final String INFORMATION_STYLE_CLASS = "information";

    /**
     * Set once by initialize and read through getInstance; isShowing checks it directly so that
     * asking never creates the window.
     */
    private static UserMessageDialog INSTANCE = null;

    /**
     * When false, show returns before anything is queued, so messages sent meanwhile are dropped
     * rather than stored for later.
     */
    private boolean showUserMessages = true;

    /**
     * Time the window was last opened or closed through doOk; each UserMessage compares its own
     * time with it when highlights are toggled.
     */
    private Date lastShownDate;
    private Stage stage;
    private UserMessageDialogController controller;
    private final Label emptyListLabel = new Label("There are currently no status messages to deal with");
    /**
     * Synchronized list wrapped as observable so every add or remove fires the listener set up in
     * initializeUI; it holds hidden PASSIVE entries as well as visible ones.
     */
    private final ObservableList<UserMessage> userMessages = FXCollections.observableList(Collections.synchronizedList(new ArrayList<>()));
    private VBox topContainer;

    /**
     * Consulted only after the entry has been added or unhidden, to decide whether the window is
     * raised.
     */
    public static enum DialogShowBehaviour {
        /**
         * Never show this message, but add it to the list of messages to be viewed when the dialog
         * is manually opened
         */
        DO_NOT_SHOW,
        /**
         * Show the dialog when a message arrives, unless the message is regarded as a duplicate
         * according to the applicable {@link DuplicateBehaviour}
         */
        SHOW_IF_NOT_DUPLICATE,
        /**
         * Show each message as it arrives, whether duplicate or not.
         */
        ALWAYS_SHOW
    }

    /**
     * A duplicate is any entry for which UserMessage.hasSameMessage matches header, content and
     * style class, hidden entries included.
     */
    public static enum DuplicateBehaviour {
        /**
         * Ignore anything that looks like a duplicate of a currently displayed error.
         */
        IGNORE,
        /**
         * Replace any duplicates, moving the message to the top of the list
         */
        REPLACE,
        /**
         * Retain all messages, including duplicates
         */
        RETAIN
    }

    /**
     * Read by onDismiss to choose between hiding and removing, and by show to route a message
     * through showPassiveAlerts first.
     */
    public static enum NotificationBehaviour {
        /**
         * Dismissing the message REMOVES it from the list.
         */
        ACTIVE,
        /**
         * Dismissing the message HIDES it from the list.
         */
        PASSIVE
    }

    /**
     * Notified on every list change and also on PASSIVE hide or unhide, which change visibility
     * without changing the list.
     */
    private final List<HasMessagesListener> hasVisibleMessagesListeners = new ArrayList<>();
    private Label latestNotificationLabel;
    /**
     * When true, waitForQPSToInitialise shows the window at once instead of polling for the main
     * controller.
     */
    private boolean isCCS = false;

    private UserMessageDialog() {
        lastShownDate = new Date();
        initializeUI();
    }

    private static synchronized boolean isInitialized()  {
        return INSTANCE != null;
    }

    private static synchronized void initialize() {
        INSTANCE = new UserMessageDialog();
    }

    public static UserMessageDialog getInstance() {
        if (! isInitialized())  {
            initialize();
        }
        return INSTANCE;
    }

    public boolean isCCS() {
        return isCCS;
    }

    public void setCCS(boolean ccs) {
        this.isCCS = ccs;
    }

    public static void hideDialog() {
        JavaFXUtilities.runOnFxThread(() -> getInstance().hide());
    }

    /**
     * The short overloads of showError, showWarning and showInfo use RETAIN, ALWAYS_SHOW and
     * ACTIVE, so each call adds a new entry and raises the window.
     */
    public static void showError(String headerText, String content) {
        showError(headerText, content, DuplicateBehaviour.RETAIN, DialogShowBehaviour.ALWAYS_SHOW, NotificationBehaviour.ACTIVE);
    }

    public static void showError(String headerText, String content, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
        showError(headerText, content, Collections.emptyMap(), duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    public static void showError(String headerText, String content, Map<String, EventHandler<ActionEvent>> additionalButtonActions, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
        show(headerText, content, ERROR_STYLE_CLASS, additionalButtonActions, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    public static void showWarning(String headerText, String content) {
        showWarning(headerText, content, DuplicateBehaviour.RETAIN, DialogShowBehaviour.ALWAYS_SHOW, NotificationBehaviour.ACTIVE);
    }

    public static void showWarning(String headerText, String content, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
        showWarning(headerText, content, Collections.emptyMap(), duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    public static void showWarning(String headerText, String content, Map<String, EventHandler<ActionEvent>> additionalButtonActions, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
        show(headerText, content, WARNING_STYLE_CLASS, additionalButtonActions, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    public static void showInfo(String headerText, String content) {
        showInfo(headerText, content, DuplicateBehaviour.RETAIN, DialogShowBehaviour.ALWAYS_SHOW, NotificationBehaviour.ACTIVE);
    }

    public static void showInfo(String headerText, String content, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
        showInfo(headerText, content, Collections.emptyMap(), duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    public static void showInfo(String headerText, String content, Map<String, EventHandler<ActionEvent>> additionalButtonActions, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour dialogShowBehaviour, NotificationBehaviour notificationBehaviour) {
        show(headerText, content, INFORMATION_STYLE_CLASS, additionalButtonActions, duplicateBehaviour, dialogShowBehaviour, notificationBehaviour);
    }

    /**
     * Raises the window with whatever is in the list; when it is empty the user sees the
     * empty-list label.
     */
    public static void showExisting() {
        JavaFXUtilities.runOnFxThread(() -> getInstance().show());
    }

    private static void show(String headerText, String content, String styleClass, Map<String, EventHandler<ActionEvent>> additionalButtonActions, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour showBehaviour, NotificationBehaviour notificationBehaviour) {
        show(headerText, content, styleClass, additionalButtonActions, duplicateBehaviour, showBehaviour, notificationBehaviour, null);
    }

    /**
     * Example: showWarning("Disk", "Low", REPLACE, SHOW_IF_NOT_DUPLICATE, ACTIVE) while an
     * identical warning exists removes the old entry, adds the new one on top, gets true back from
     * addAlertDetails and so leaves the window unraised.
     */
    public static void show(String headerText, String content, String styleClass, Map<String, EventHandler<ActionEvent>> additionalButtonActions, DuplicateBehaviour duplicateBehaviour, DialogShowBehaviour showBehaviour, NotificationBehaviour notificationBehaviour, Runnable extraDismissAction) {
        // Checked on the calling thread before queuing, so a message is lost if showing is
        // switched off at that moment.
        if (! getInstance().isShowUserMessages()) return;
        JavaFXUtilities.runOnFxThread(() -> {
            // Starts true so that a PASSIVE re-send that only unhid entries counts as a duplicate
            // and SHOW_IF_NOT_DUPLICATE does not raise the window.
            boolean duplicate = true;
            UserMessageDialog instance = getInstance();
            // For a PASSIVE message, any existing entry with the same header, content and style
            // class makes this true, whatever its own behaviour; then no new entry is added and the
            // matches are unhidden.
            final boolean passive = notificationBehaviour == NotificationBehaviour.PASSIVE
                    && instance.showPassiveAlerts(headerText, content, styleClass, notificationBehaviour);
            if (!passive) {
                duplicate = instance.addAlertDetails(headerText, content, styleClass, additionalButtonActions, duplicateBehaviour, notificationBehaviour, extraDismissAction);
            }
            switch (showBehaviour) {
                case DO_NOT_SHOW -> {
                    //No Op
                }
                case SHOW_IF_NOT_DUPLICATE -> {
                    if (!duplicate) {
                        instance.show();
                    }
                }
                case ALWAYS_SHOW -> {
                    instance.show();
                }
            }
        });
    }

    private void hide() {
        stage.hide();
    }

    public static void removeError(String headerText, String content) {
        remove(headerText, content, ERROR_STYLE_CLASS);
    }

    public static void removeWarning(String headerText, String content) {
        remove(headerText, content, WARNING_STYLE_CLASS);
    }

    public static void removeInfo(String headerText, String content) {
        remove(headerText, content, INFORMATION_STYLE_CLASS);
    }

    /**
     * Matches on header alone, ignoring case, across every style class and content, then closes
     * the window if nothing is left.
     */
    public static void removeAllMatchingHeader(String headerText) {
        JavaFXUtilities.runOnFxThread(() -> {
            UserMessageDialog instance = getInstance();
            // A snapshot list is taken so that removing entries inside forEach does not change the
            // stream's source.
            List<UserMessage> removeMessages = instance.userMessages.stream().filter(userMessage -> userMessage.getHeaderText().equalsIgnoreCase(headerText)).toList();
            if (!removeMessages.isEmpty()) {
                removeMessages.forEach(userMessage -> {
                    instance.controller.alertContainer.getChildren().remove(userMessage.getNode());
                    instance.userMessages.remove(userMessage);
                });
            }
            // Hidden PASSIVE entries still count as list members, so their presence keeps the
            // window open.
            if (instance.userMessages.isEmpty() && instance.stage.isShowing()) {
                instance.hide();
            }
        });
    }

    public static boolean isShowing() {
        return isInitialized() && getInstance().stage.isShowing();
    }

    public static void bringToFrontIfShowing() {
        if (isShowing()) {
            getInstance().bringToFront();
        }
    }

    /**
     * Unlike removeAllMatchingHeader, an entry goes only when header, content and style class all
     * match through hasSameMessage.
     */
    private static void remove(String headerText, String content, String styleClass) {
        JavaFXUtilities.runOnFxThread(() -> {
            UserMessageDialog instance = getInstance();
            List<UserMessage> removeMessages = instance.userMessages.stream().filter(userMessage -> userMessage.hasSameMessage(headerText, content, styleClass)).collect(Collectors.toList());
            if (!removeMessages.isEmpty()) {
                removeMessages.forEach(userMessage -> {
                    instance.controller.alertContainer.getChildren().remove(userMessage.getNode());
                    instance.userMessages.remove(userMessage);
                });
            }
            if (instance.userMessages.isEmpty() && instance.stage.isShowing()) {
                instance.hide();
            }
        });
    }

    /**
     * If the FXML cannot be read, the IOException is logged and the method returns before the
     * close handler, buttons and list listener are wired, leaving controller unset.
     */
    private void initializeUI() {
        final URL url = getClass().getResource("/application/userMessages/UserMessageDialogController.fxml");
        final FXMLLoader fxmlLoader = new FXMLLoader();
        // A class loader is set only when none is set yet, so one already chosen elsewhere is
        // kept.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        }
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            topContainer = fxmlLoader.load(url.openStream());
            Scene scene = new Scene(topContainer);
            // requireNonNull turns a missing stylesheet into a NullPointerException, which the
            // IOException handler does not catch.
            scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
            scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
            scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());
            stage = new Stage();
            stage.getIcons().addAll(Globals.applicationIcons);
            stage.setTitle("Status Messages");
            stage.setScene(scene);
            // The owner is also used by showWhenReady to place the window on the same screen as
            // the main stage.
            stage.initOwner(Globals.primaryStage);
            stage.initModality(Modality.NONE);
            stage.setResizable(false);
            stage.setOnShown(event -> bringToFront());
            stage.setAlwaysOnTop(false);
            controller = fxmlLoader.getController();
        } catch (IOException e) {
            LOGGER.severe("Failed to load layout for User Message Dialog");
            return;
        }
        // Closing from the title bar goes through doOk, so lastShownDate is stamped just as with
        // the OK button.
        stage.setOnCloseRequest(event -> doOk());
        controller.okButton.setOnAction(event -> doOk());
        controller.okButton.setDefaultButton(true);
        controller.dismissAllButton.setOnAction(event -> clearAll());
        final HBox emptyLabelContainer = new HBox(emptyListLabel);
        emptyLabelContainer.setAlignment(Pos.CENTER);
        emptyLabelContainer.setPadding(new Insets(20));
        emptyListLabel.setWrapText(true);
        emptyListLabel.getStyleClass().add("noMessageLabel");
        // The empty-list placeholder goes ahead of the FXML children and starts present, matching
        // the empty list at startup.
        topContainer.getChildren().add(0, emptyLabelContainer);
        userMessages.addListener((ListChangeListener<UserMessage>) c -> {
            boolean hasMessages = ! userMessages.isEmpty();
            final ObservableList<Node> children = topContainer.getChildren();
            if (hasMessages) {
                children.remove(emptyLabelContainer);
                controller.messageScrollPane.setVisible(true);
            } else {
                // The contains check keeps the placeholder from being inserted twice when several
                // removals leave the list empty.
                if (!children.contains(emptyLabelContainer)) {
                    children.add(0, emptyLabelContainer);
                    controller.messageScrollPane.setVisible(false);
                }
            }
            notifyHasVisibleMessagesListener();
        });
        controller.messageScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
    }

    /**
     * The current always-on-top flag is read first, then the stage is forced on top, brought
     * forward and focused, and a separate runOnFxThread call afterwards puts the flag back.
     */
    private void bringToFront() {
        boolean currentOnTop = stage.isAlwaysOnTop();
        JavaFXUtilities.runOnFxThread(() -> {
            stage.setAlwaysOnTop(true);
            stage.toFront();
            stage.requestFocus();
        });
        JavaFXUtilities.runOnFxThread(() -> {
            stage.setAlwaysOnTop(currentOnTop);
        });
    }

    /**
     * Each flag counts only visible entries, so hidden PASSIVE messages do not light up error,
     * warning or info indicators.
     */
    private void notifyHasVisibleMessagesListener() {
        hasVisibleMessagesListeners.forEach(listener -> {
            listener.notifyHasMessages(hasErrors(userMessages), hasWarnings(userMessages), hasInfos(userMessages));
        });
        if (latestNotificationLabel != null) {
            latestNotificationLabel.setText(getLatestVisibleMessage());
        }
    }

    private synchronized void show() {
        waitForQPSToInitialise();
    }

    /**
     * An already open window is only brought forward, so highlights and lastShownDate stay as they
     * were.
     */
    private synchronized void showWhenReady() {
        if (stage.isShowing()) {
            bringToFront();
        } else {
            // Highlights are toggled before lastShownDate is reset, so each message is compared
            // with the previous open or close time.
            toggleNewMessageHighlight();
            lastShownDate = new Date();
            //Position the window on the same screen as the owner.
            final Window owner = stage.getOwner();
            if (owner != null && owner.isShowing()) {
                stage.setX(owner.getX());
                stage.setY(owner.getY());
            }
            // centerOnScreen centres on the screen the window currently sits on, which the owner
            // coordinates just set have chosen.
            stage.centerOnScreen();
            stage.show();
        }
    }

    /**
     * With no main controller, or when isCCS is set, the window opens at once; otherwise a
     * background thread polls getIsShown before queuing showWhenReady.
     */
    private void waitForQPSToInitialise()   {
        if (Globals.qpsMainController == null) {
            showWhenReady();
            return;
        }
        if (isCCS) {
            showWhenReady();
            return;
        }
        Thread thread = new Thread(() -> {
            int threadSleep_mS = 500 ;
            int maxDelay_mS = 5000 ;
            // 5000 / 500 gives 10; the loop breaks once counter exceeds 10, so the wait is at most
            // 11 sleeps (about 5.5 seconds) before showing anyway.
            int whileLoopCounterMax = maxDelay_mS / threadSleep_mS ;
            int counter = 0 ;
            while (! Globals.qpsMainController.getIsShown())    {
                try {
                    Thread.sleep(threadSleep_mS);
                } catch (InterruptedException exception)    {
                    // An interruption ends the thread with this exception, so showWhenReady is not
                    // queued for that call.
                    throw new RuntimeException(exception) ;
                }
                counter++ ;
                if (counter > whileLoopCounterMax)  {
                    break ;
                }
            }
            JavaFXUtilities.runOnFxThread(this::showWhenReady);
        });
        thread.start();
    }

    public boolean isShowUserMessages() {
        return showUserMessages;
    }

    public void setShowUserMessages(boolean show) {
        showUserMessages = show;
    }

    private void toggleNewMessageHighlight() {
        userMessages.forEach(userMessage -> userMessage.toggleNewMessageHighlight(lastShownDate));
    }

    /**
     * Used by OK, the close request, clearAll and the last ACTIVE dismissal; the new date becomes
     * the baseline for the next highlight pass.
     */
    private synchronized void doOk() {
        stage.close();
        lastShownDate = new Date();
    }

    /**
     * Returns whether any match existed before insertion, whatever the behaviour; IGNORE returns
     * true without adding anything, REPLACE drops all matches first, RETAIN keeps them.
     */
    private synchronized boolean addAlertDetails(String headerText, String content, String styleClass, Map<String, EventHandler<ActionEvent>> additionalButtonActions, DuplicateBehaviour duplicateBehaviour, NotificationBehaviour notificationBehaviour, Runnable extraDismissAction) {
        List<UserMessage> removeMessages = userMessages.stream().filter(userMessage -> userMessage.hasSameMessage(headerText, content, styleClass))
                .toList();
        switch (duplicateBehaviour) {
            case RETAIN -> {
                /*no-op*/
            }
            case REPLACE -> {
                removeMessages.forEach(userMessage -> {
                    controller.alertContainer.getChildren().remove(userMessage.getNode());
                    userMessages.remove(userMessage);
                });
            }
            case IGNORE -> {
                if (! removeMessages.isEmpty()) {
                    return true;
                }
            }
            // With this case a null duplicateBehaviour acts like RETAIN rather than making the
            // switch throw.
            case null -> {
                /*no-op*/
            }
        }
        final Date triggerDate = new Date();
        final UserMessage message = new UserMessage(triggerDate, headerText, content, styleClass, additionalButtonActions, notificationBehaviour, extraDismissAction);
        final Node messageNode = message.getNode();
        VBox.setMargin(messageNode, new Insets(5.0));
        // The dismiss handler captures this exact message and node, so onDismiss never has to
        // search by text.
        message.setDismissAction(event -> onDismiss(message, messageNode));
        // Index 0 puts the newest node on top on screen, while the add below appends to the end of
        // the list.
        controller.alertContainer.getChildren().add(0, messageNode);
        userMessages.add(message);
        return !removeMessages.isEmpty();
    }

    /**
     * Holds both the instance monitor and the list's own lock while scanning; returns true when
     * any match exists, visible or not.
     */
    public synchronized boolean showPassiveAlerts(String headerText, String content, String styleClass, NotificationBehaviour notificationBehaviour) {
        boolean hasHidden;
        synchronized (userMessages) {
            List<UserMessage> hiddenMessages = userMessages.stream().filter(userMessage -> userMessage.hasSameMessage(headerText, content, styleClass))
                    .collect(Collectors.toList());
            // Only a PASSIVE caller unhides matches; an ACTIVE caller with a match still gets true.
            if (notificationBehaviour == NotificationBehaviour.PASSIVE) {
                hiddenMessages.forEach(userMessage -> {
                    controller.alertContainer.getChildren().stream()
                            .filter(node -> node == userMessage.getNode())
                            .findFirst()
                            .ifPresent(node -> {
                                node.setManaged(true);
                                node.setVisible(true);
                            });
                    // The UserMessage is marked visible as well as its node, so hasErrors,
                    // hasWarnings, hasInfos and getLatestVisibleMessage count it again.
                    userMessages.get(userMessages.indexOf(userMessage)).setVisible(true);
                });
                // Unhiding does not change list membership, so the change listener stays silent
                // and listeners must be told here.
                notifyHasVisibleMessagesListener();
            }
            hasHidden = !hiddenMessages.isEmpty();
        }
        return hasHidden;
    }

    /**
     * The extra dismiss action runs first for both kinds; a PASSIVE entry stays in the list
     * hidden, and an ACTIVE one is removed.
     */
    private void onDismiss(UserMessage message, Node messageNode) {
        if (message.getExtraDismissAction() != null) {message.getExtraDismissAction().run();}
        if (message.getNotificationBehaviour() == NotificationBehaviour.PASSIVE) {
            controller.alertContainer.getChildren().stream()
                    .filter(node -> node == messageNode)
                    .findFirst()
                    .ifPresent(node -> {
                        // Unmanaging the node takes it out of the VBox layout, so a hidden entry
                        // leaves no blank gap.
                        node.setManaged(false);
                        node.setVisible(false);
                    });
            userMessages.get(userMessages.indexOf(message)).setVisible(false);
            // As with unhiding, only visibility changes here, so the listeners are notified
            // directly.
            notifyHasVisibleMessagesListener();
        } else {
            controller.alertContainer.getChildren().remove(messageNode);
            userMessages.remove(message);
            if (userMessages.isEmpty()) {
                // Removing the last ACTIVE entry closes the window through doOk.
                doOk();
            }
        }
    }

    /**
     * Iterates over a copy because ACTIVE dismissals remove from userMessages; the final doOk
     * closes the window even when hidden PASSIVE entries remain.
     */
    public synchronized void clearAll() {
        final List<UserMessage> userMessagesTemp = new ArrayList<>(userMessages);
        for (UserMessage message : userMessagesTemp) {
            onDismiss(message, message.getNode());
        }
        doOk();
    }

    /**
     * Listeners add up, but the label is a single field, so each registration replaces the label
     * set by the one before.
     */
    private void addMessagesListener(HasMessagesListener listener, Label latestNotificationLabel) {
        hasVisibleMessagesListeners.add(listener);
        this.latestNotificationLabel = latestNotificationLabel;
    }

    public static void addHasVisibleMessagesListener(HasMessagesListener listener, Label latestNotificationLabel) {
        getInstance().addMessagesListener(listener, latestNotificationLabel);
    }

    /**
     * The list grows at its end, so the last visible entry is the most recent; with none visible
     * the result is an empty string.
     */
    private String getLatestVisibleMessage() {
        final List<UserMessage> visibleMessages = userMessages.stream().filter(UserMessage::isVisible).toList();
        if (! visibleMessages.isEmpty()) {
            return visibleMessages.getLast().getHeaderText();
        }
        return "";
    }

    /**
     * Content comes oldest first and includes hidden entries; an empty list yields null rather
     * than an empty list.
     */
    public List<String> getAllContent() {
        int size = userMessages.size();
        List<String> allContent = new ArrayList<>();
        if (size > 0) {
            for (UserMessage userMessage : userMessages) {
                allContent.add(userMessage.getContent());
            }
            return allContent;
        } else {
            return null;
        }
    }

    /**
     * Counts hidden PASSIVE entries too, unlike hasErrors, hasWarnings and hasInfos.
     */
    public boolean hasMessages() {
        int size = userMessages.size();
        return size > 0;
    }

    /**
     * Goes through getInstance, so calling it before any message exists creates the window.
     */
    public static boolean hasErrors() {
        return hasErrors(getInstance().userMessages);
    }

    /**
     * Style classes are compared ignoring case, and only entries whose visible flag is set are
     * counted.
     */
    private static boolean hasErrors(ObservableList<UserMessage> userMessages) {
        return userMessages.stream().anyMatch(userMessage -> userMessage.isVisible() && userMessage.getStyleClass().equalsIgnoreCase(ERROR_STYLE_CLASS));
    }

    public static boolean hasWarnings() {
        return hasWarnings(getInstance().userMessages);
    }

    private static boolean hasWarnings(ObservableList<UserMessage> userMessages) {
        return userMessages.stream().anyMatch(userMessage -> userMessage.isVisible() && userMessage.getStyleClass().equalsIgnoreCase(WARNING_STYLE_CLASS));
    }

    public static boolean hasInfos() {
        return hasInfos(getInstance().userMessages);
    }

    private static boolean hasInfos(ObservableList<UserMessage> userMessages) {
        return userMessages.stream().anyMatch(userMessage -> userMessage.isVisible() && userMessage.getStyleClass().equalsIgnoreCase(INFORMATION_STYLE_CLASS));
    }

    /**
     * Receives all three visible-message flags together on each list change and on each PASSIVE
     * hide or unhide.
     */
    public interface HasMessagesListener {
        void notifyHasMessages(boolean hasErrors, boolean hasWarnings, boolean hasInfos);
    }
}
