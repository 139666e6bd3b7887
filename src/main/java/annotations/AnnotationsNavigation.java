/*
 * Builds a side panel that shows a scrolling list of annotations and comments above a "Types"
 * panel of visibility checkboxes. A listener on the Annotations property moves a list listener
 * from the old Annotations object to the new one. Each backing-list change queues a rebuild of
 * orderedAnnotationsList, which holds the non-deleted annotations sorted by start record number.
 * Each change to that ordered list redraws the list rows, which are cached per annotation, and
 * redraws the type panel. Listeners on each annotation react to deletion, position, visibility and
 * type changes. The type panel's checkboxes summarize visibility and set it for all annotations,
 * per built-in type, or per custom marker.
 */
package annotations;

import application.ChartWindowController;

import color.ChannelIndicatorLabel;
import color.ColorManager;
import color.ColorPropertyProvider;
import color.ColoredElement;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

import properties.ConfigManager;
import properties.ControlFont;

import utils.listeners.QChangeListener;

/**
 * Registered as a font listener in the constructor, so changedSimple runs when the application
 * fonts change.
 */
public class AnnotationsNavigation implements QChangeListener<ControlFont> { 
    private final ChartWindowController chartWindowController;
    private final GridPane outerContainer;
    /**
     * Single-column grid with a 5px vertical gap, holding one row per annotation; redrawList
     * clears and refills it.
     */
    private final GridPane annotationListContainer = new GridPane(0, 5);
    private final TypeControls typeControls = new TypeControls();
    private final ObjectProperty<Annotations> annotations;
    /**
     * Holds the annotations that drive the list rows, the checkbox counts, the visibility toggles
     * and the search; syncList fills it with non-deleted annotations in ascending start record
     * order.
     */
    private final ObservableList<Annotation> orderedAnnotationsList = FXCollections.observableArrayList();
    private final Function<Long, Duration> timeProvider;
    private final BiConsumer<Annotation, Boolean> scrollToAnnotationHandler;
    public LongProperty userSelectedRecordNumber = new SimpleLongProperty(0L);
    private final AnnotationsTabPopOver annotationsTabPopOver;
    private final Popup annotationTextPopup;
    private final AnnotationDialog editAnnotationDialog;
    private final EditAnnotationMarkerDialog editAnnotationMarkerDialog;
    private final Consumer<Annotation> annotationDeleter;
    private final Consumer<Long> jumpToAnnotationHandler;
    /**
     * Caches one row per annotation so the node and its expanded or collapsed state survive
     * redraws; redrawList prunes it to the ordered list, and scrolling and show/hide look rows up
     * here.
     */
    private final Map<Annotation, AnnotationListItem> listItemMap = new ConcurrentHashMap<>();
    private final ListChangeListener<? super Annotation> backingListChangeListener;
    /**
     * True while a rebuild is waiting on the FX thread, so a burst of backing-list changes
     * collapses into one rebuild.
     */
    private final AtomicBoolean syncQueued = new AtomicBoolean();
    private final AnnotationListSearch annotationListSearch;
    /**
     * Keeps the exact listener instances attached to each annotation so syncList can remove them
     * again; a listener can only be detached with the same object that was added.
     */
    private final Map<Annotation, AnnotationItemListeners> itemListenersMap = new ConcurrentHashMap<>();

    /**
     * Create an AnnotationsNavigation object which displays a list of annotations and comments and allows
     * visibility for each to be toggled.
     * @param chartWindowController the ChartWindowController instance
     * @param annotations the annotations object
     */
    public AnnotationsNavigation(ChartWindowController chartWindowController, ObjectProperty<Annotations> annotations) {
        this.chartWindowController = chartWindowController;
        outerContainer = new GridPane(10, 5);
        this.annotations = annotations;
        // Edit dialog shared by the list rows and the search, which opens it through showEdit.
        editAnnotationDialog = new AnnotationDialog(chartWindowController.getMainChartWindowLocationManager(), true);
        editAnnotationMarkerDialog = new EditAnnotationMarkerDialog();
        // create the main grid
        outerContainer.setPadding(Insets.EMPTY);

        // One column that takes all spare width, so both titled panes span the panel.
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        outerContainer.getColumnConstraints().add(columnConstraints);

        // create the list of annotations
        RowConstraints annotationListRowConstraints = new RowConstraints();
        // The list row absorbs all spare height, while the types row below stays at a fixed share.
        annotationListRowConstraints.setVgrow(Priority.ALWAYS);
        annotationListRowConstraints.setValignment(VPos.TOP);
        annotationListRowConstraints.setFillHeight(true);

        // create the list of types
        RowConstraints typeListRowConstraints = new RowConstraints();
        // The types row is pinned at 33% of the grid height and never grows.
        typeListRowConstraints.setPercentHeight(33);
        typeListRowConstraints.setVgrow(Priority.NEVER);
        typeListRowConstraints.setValignment(VPos.TOP);

        // Row 0 holds the annotation list and row 1 holds the type controls, matching the addRow
        // calls below.
        outerContainer.getRowConstraints().addAll(annotationListRowConstraints, typeListRowConstraints);

        // create the container which will hold the items
        ColumnConstraints annotationListContainerColumn = new ColumnConstraints();
        annotationListContainerColumn.setHgrow(Priority.ALWAYS);
        annotationListContainer.getColumnConstraints().add(annotationListContainerColumn);
        
        // wrap the annotations list container in a scroll pane
        annotationListContainer.setBackground(Background.fill(Color.BLACK));
        // Fit-to-width and fit-to-height stretch the grid to the viewport;
        // scrollToAnnotationHandler later reads this pane's viewport and content heights to set
        // the scroll value.
        ScrollPane annotationListScrollPane = new ScrollPane(annotationListContainer);
        annotationListScrollPane.setFitToHeight(true);
        annotationListScrollPane.setFitToWidth(true);
        annotationListScrollPane.setBackground(Background.fill(Color.BLACK));
        annotationListScrollPane.setPadding(Insets.EMPTY);

        // Anchoring all four sides at 0 makes the scroll pane fill the sizer, so it resizes with
        // the titled pane.
        AnchorPane annotationListSizer = new AnchorPane();
        AnchorPane.setTopAnchor(annotationListScrollPane, 0d);
        AnchorPane.setLeftAnchor(annotationListScrollPane, 0d);
        AnchorPane.setRightAnchor(annotationListScrollPane, 0d);
        AnchorPane.setBottomAnchor(annotationListScrollPane, 0d);
        annotationListSizer.setPadding(Insets.EMPTY);
        annotationListSizer.getChildren().add(annotationListScrollPane);
        annotationListSizer.setBackground(Background.fill(Color.BLACK));
        var tpAnnotations = createTitledPane("Annotations", annotationListSizer);
        
        // annotations titled pane to anchor pane to get it to take up and resize to all the available space
        AnchorPane.setTopAnchor(tpAnnotations, 0d);
        AnchorPane.setLeftAnchor(tpAnnotations, 0d);
        AnchorPane.setBottomAnchor(tpAnnotations, 0d);
        AnchorPane.setRightAnchor(tpAnnotations, 0d);
        AnchorPane annotationSizingContainer = new AnchorPane(tpAnnotations);
        // A height of -1 is the computed-size constant, so the preferred height comes from the
        // content.
        annotationSizingContainer.setPrefHeight(-1d);
        // annotation list to outer container
        outerContainer.addRow(0, annotationSizingContainer);
        
        // turn the type controls into a titled pane
        var tpAnnoTypes = createTitledPane("Types", typeControls.topContainer);

        // Titled pane to anchor pane to get it to take up and resize to all the available space
        AnchorPane.setTopAnchor(tpAnnoTypes, 0d);
        AnchorPane.setLeftAnchor(tpAnnoTypes, 0d);
        AnchorPane.setBottomAnchor(tpAnnoTypes, 0d);
        AnchorPane.setRightAnchor(tpAnnoTypes, 0d);
        AnchorPane typeSizingContainer = new AnchorPane(tpAnnoTypes);
        typeSizingContainer.setPrefHeight(-1d);
        // add the type controls to the container
        outerContainer.addRow(1, typeSizingContainer);

        // The pop-over receives this object so it can work with the panel's controller and list.
        annotationsTabPopOver = new AnnotationsTabPopOver(this);

        // create the popup used to display the full annotations/comment text
        annotationTextPopup = new Popup();
        // Auto-hide closes the text popup when the user clicks elsewhere.
        annotationTextPopup.setAutoHide(true);
        // Starts with empty text; the same label is reused for every annotation shown in the
        // popup.
        Label popupContent = new Label("");
        popupContent.setStyle("-fx-background-color: -fx-focus-color; -fx-border-color: #000000; -fx-border-width: 1px; -fx-padding: 5px; -fx-text-fill: white;");
        annotationTextPopup.getContent().add(popupContent);
        // The property can change on any thread, so the swap of listeners and the resync run on
        // the FX thread; old and new values are both passed so the listener can be moved over.
        annotations.addListener((observable, oldValue, newValue) -> JavaFXUtilities.runOnFxThread(() -> onAnnotationsObjectSet(oldValue, newValue)));
        // Setting the deleted flag first lets an attached deletion listener remove the entry; the
        // explicit remove then changes nothing, and covers annotations that have no listener yet.
        annotationDeleter = annotation -> {
            annotation.setDeleted(true);
            orderedAnnotationsList.remove(annotation);
        };
        // Moves the chart to the given record number through the controller.
        jumpToAnnotationHandler = (Long value) -> chartWindowController.gotoRecNumber(value);
        // Converts a record number to an elapsed Duration through the chart's location manager;
        // list rows and the search use it to show times.
        timeProvider = recordNumber -> chartWindowController.getMainChartWindowLocationManager().toDuration(recordNumber);
        // Any change to the backing list empties the ordered list and rebuilds it on the FX thread
        // from the current Annotations object. If no Annotations object is set, the list is simply
        // left empty.
        // Changes that arrive while a rebuild is still queued share it, so annotations added many
        // times a second (auto-annotation rules) do not flood the FX thread.
        backingListChangeListener = change -> {
            // getAndSet returns the old flag, so only the change that turns it from false to true
            // schedules a rebuild, and later changes return early.
            if (syncQueued.getAndSet(true)) return;
            JavaFXUtilities.runOnFxThread(() -> {
                // The flag is cleared before the list is read, so a change that arrives during
                // this rebuild queues another one instead of being lost.
                syncQueued.set(false);
                Annotations currentAnnotations = annotations.get();
                if(currentAnnotations != null) {
                    syncList(currentAnnotations.getAnnotationList());
                } else {
                    orderedAnnotationsList.clear();
                }
            });
        };
        // Fires on every structural change, so in syncList the clear, the add and the sort each
        // redraw the rows and the type panel.
        orderedAnnotationsList.addListener((ListChangeListener<Annotation>) c -> {
            redrawList();
            typeControls.redrawPanel();
        });
        ConfigManager.getInstance().getAppConfigManager().getAppFonts().addListener(this);
        // The initial draw happens before any Annotations object arrives, so it shows the
        // empty-list message and a type panel with zero counts.
        redrawList();
        typeControls.redrawPanel();
        // Passing true also moves the chart to the annotation's start record; the list itself is
        // scrolled either way.
        scrollToAnnotationHandler = (annotation, scrollChart) -> {
            if(scrollChart) {
                // jump to the annotation
                jumpToAnnotationHandler.accept(annotation.getStartRecordNumber());
            }
            // scroll to the annotation
            AnnotationListItem listItem = listItemMap.get(annotation);
            if(listItem != null) {
                Node node = listItem.getNode();
                // The aim is to center the row's bottom edge in the viewport: y is that edge in
                // content coordinates, compared against half the viewport height.
                double heightViewPort = annotationListScrollPane.getViewportBounds().getHeight();
                double heightScrollPane = annotationListScrollPane.getContent().getBoundsInLocal().getHeight();
                double y = node.getBoundsInParent().getMaxY();
                // Rows near the top cannot be centered, so the list scrolls to the top.
                if (y < heightViewPort / 2) {
                    annotationListScrollPane.setVvalue(0);
                } else if (y >= heightViewPort / 2 & y <= heightScrollPane - heightViewPort / 2) {
                    // The scroll value 0..1 spans the scrollable distance, which is content height
                    // minus viewport height; for a viewport of 200, content of 1000 and y = 600,
                    // the value is (600 − 100) / 800 = 0.625, which shows 500..700 with y in the
                    // middle.
                    annotationListScrollPane.setVvalue((y - heightViewPort / 2) / (heightScrollPane - heightViewPort));
                } else if (y >= heightScrollPane - heightViewPort / 2) {
                    // Rows within half a viewport of the end cannot be centered, so the list
                    // scrolls to the bottom.
                    annotationListScrollPane.setVvalue(1d);
                }
                // Expands the row so its details are visible after the jump.
                listItem.toggleDetails(true);
            }
        };
        // The search gets the live ordered list, the scroll handler, the time provider, the edit
        // dialog, the deleter and a callback that expands or collapses a set of rows; annotations
        // without a cached row are skipped.
        annotationListSearch = new AnnotationListSearch(orderedAnnotationsList, scrollToAnnotationHandler, timeProvider,
                editAnnotationDialog::showEdit, annotationDeleter, (annotationSubCollection, show) -> annotationSubCollection.forEach(annotation -> {
                    AnnotationListItem item = listItemMap.get(annotation);
                    if(item != null) {
                        item.toggleDetails(show);
                    }
                }));
    }

    /**
     * Moves the backing-list listener from the old Annotations object to the new one; a null new
     * value only detaches it.
     */
    private void onAnnotationsObjectSet(Annotations oldValue, Annotations newValue) {
        if (oldValue != null) {
            // Detaching stops changes in the replaced object from triggering rebuilds of this
            // panel.
            oldValue.getObservableAnnotationList().removeListener(backingListChangeListener);
        }
        if (newValue != null) {
            ObservableList<Annotation> unorderedAnnotationList = newValue.getObservableAnnotationList();
            unorderedAnnotationList.addListener(backingListChangeListener);
            // Syncs immediately rather than waiting for a list change, because a newly set object
            // may already hold annotations.
            syncList(unorderedAnnotationList);
        }
    }

    /**
     * Rebuilds the ordered list from a backing list: detaches the per-annotation listeners,
     * refills and filters the list, prunes listener sets for vanished annotations, reattaches
     * listeners and sorts.
     */
    private void syncList(ObservableList<Annotation> unorderedAnnotationList) {
        // Listeners come off before the refill because the same instances are added again below;
        // without this step each sync would stack another copy on every annotation that stays in
        // the list.
        orderedAnnotationsList.forEach(annotation -> {
            AnnotationItemListeners itemListeners = itemListenersMap.get(annotation);
            if(itemListeners != null) {
                annotation.getDeletedProperty().removeListener(itemListeners.deletionListener);
                annotation.getStartRecordNumberProperty().removeListener(itemListeners.startRecordNumberListener);
                annotation.getVisibleProperty().removeListener(itemListeners.visibleListener);
                annotation.userTypeChangeProperty().removeListener(itemListeners.userTypeListener);
                annotation.getAnnotationTypeProperty().removeListener(itemListeners.typeListener);
            }
        });
        orderedAnnotationsList.clear();
        // Annotations flagged as deleted are left out of the ordered list.
        orderedAnnotationsList.addAll(unorderedAnnotationList.stream().filter(annotation -> !annotation.isDeleted()).toList());
        // Listener sets for annotations that are no longer listed are dropped; sets for the ones
        // that remain are reused.
        Set<Annotation> removableListeners = itemListenersMap.keySet().stream().filter(annotation -> !orderedAnnotationsList.contains(annotation)).collect(Collectors.toSet());
        removableListeners.forEach(itemListenersMap::remove);
        orderedAnnotationsList.forEach(annotation -> {
            // computeIfAbsent builds a listener set once per annotation, so the instances match
            // the ones removed on the next sync.
            AnnotationItemListeners listeners = itemListenersMap.computeIfAbsent(annotation, itemAnnotation -> {
                // Fires on any change of the deleted flag and removes the annotation from the
                // ordered list, which triggers a redraw.
                ChangeListener<Boolean> deletionListener = (observable, oldValue, newValue) -> orderedAnnotationsList.remove(annotation);
                // Moving an annotation re-sorts the whole list, so its row moves to its new
                // position.
                ChangeListener<Number> startRecordNumberListener = (observable, oldValue, newValue) ->
                        orderedAnnotationsList.sort(Comparator.comparing(Annotation::getStartRecordNumber));
                // Visibility, marker and type changes only affect the checkbox summary, so they
                // just recount.
                ChangeListener<Boolean> visibleListener = (observable, oldValue, newValue) -> typeControls.refreshCheckBoxes();
                ChangeListener<Number> userTypeListener = (observable, oldValue, newValue) -> typeControls.refreshCheckBoxes();
                ChangeListener<AnnotationTypes> typeListener = (observable, oldValue, newValue) -> typeControls.refreshCheckBoxes();
                return new AnnotationItemListeners(deletionListener, startRecordNumberListener, visibleListener, userTypeListener, typeListener);
            });
            annotation.getDeletedProperty().addListener(listeners.deletionListener);
            annotation.getStartRecordNumberProperty().addListener(listeners.startRecordNumberListener);
            annotation.getVisibleProperty().addListener(listeners.visibleListener);
            annotation.userTypeChangeProperty().addListener(listeners.userTypeListener);
            annotation.getAnnotationTypeProperty().addListener(listeners.typeListener);
        });
        // Sorts by ascending start record; starts 300, 100, 200 become 100, 200, 300, and because
        // the sort is stable, equal starts keep their backing-list order.
        orderedAnnotationsList.sort(Comparator.comparing(Annotation::getStartRecordNumber));
    }

    /**
     * Drops cached rows for annotations that are gone, then refills the grid in list order,
     * reusing cached rows and creating new ones as needed.
     */
    private void redrawList() {
        Set<Annotation> removeItems = listItemMap.keySet().stream()
                .filter(annotationListItem -> !orderedAnnotationsList.contains(annotationListItem))
                .collect(Collectors.toSet());
        removeItems.forEach(listItemMap::remove);
        // All rows are removed and re-added, so grid row indices always follow the current sort
        // order.
        annotationListContainer.getChildren().clear();
        // With an empty list, only the message goes into row 0, because the loop below adds
        // nothing.
        if(orderedAnnotationsList.isEmpty()) {
            Label emptyListLabel = new Label("No annotations or comments have been added yet");
                emptyListLabel.setWrapText(true);
                emptyListLabel.setStyle("-fx-text-fill: -fx-elsano-color-001;");
                emptyListLabel.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
                HBox noMarkersContainer = new HBox(emptyListLabel);
                noMarkersContainer.setPadding(new Insets(5));
                annotationListContainer.addRow(0, noMarkersContainer);
        }
        int row = 0;
        for(Annotation annotation:orderedAnnotationsList) {
            // computeIfAbsent keeps an existing row, along with its detail state, and only builds
            // rows for new annotations.
            AnnotationListItem item = listItemMap.computeIfAbsent(annotation, listAnnotation -> new AnnotationListItem(listAnnotation, jumpToAnnotationHandler, timeProvider, editAnnotationDialog, annotationDeleter));
            annotationListContainer.addRow(row, item.getNode());
            // Each redraw refreshes the row's content, so edits made to an annotation show up even
            // when its row is reused.
            item.refreshContent();
            row++;
        }
    }

    /**
     * Calls {@link AnnotationListItem#refreshContent()} on all items
     */
    public void refreshAnnotationListItems() {
        // Only rows cached by the last redraw are refreshed; annotations without a row are not
        // touched.
        listItemMap.values().forEach(AnnotationListItem::refreshContent);
    }


    /**
     * Builds a titled pane that cannot be collapsed and has no animation, so the sections always
     * stay open.
     */
    private TitledPane createTitledPane(String title, Node content) {
        TitledPane retVal = new TitledPane();
        retVal.setText(title);
        retVal.setContent(content);
        retVal.setAnimated(false);
        retVal.setCollapsible(false);
        return retVal;
    }   
   
    /**
     * Get the controller instance
     * @return the ChartWindow controller instance
     */
    public ChartWindowController getChartWindowController() {
        return chartWindowController;
    }

    /**
     * Get the PopOver which can be used to display and edit {@link Annotation} details
     * @return the AnnotationsTabPopOver instance
     */
    public AnnotationsTabPopOver getAnnotationsTabPopOver() {
        return annotationsTabPopOver;
    }

    /**
     * Sets whether all {@link AnnotationListItem} instances will display the details or whether they are collapsed.
     * @param show show the details or not
     */
    public void setShowDetailAllItems(boolean show) {
        // Applies to every cached row, including rows that the search has expanded or collapsed
        // one by one.
        listItemMap.values().forEach(item -> item.toggleDetails(show));
    }

    @Override
    public void changedSimple(ControlFont o) {
        // Fonts are read when nodes are built, so both the list and the type panel are rebuilt on
        // the FX thread to apply the new fonts.
        JavaFXUtilities.runOnFxThread(() -> {
            redrawList();
            typeControls.redrawPanel();
        });
    }

    /**
     * Get the JavaFX control that this class generates and manages
     * @return the GridPane instance
     */
    public GridPane getPane()
    {
        return outerContainer;
    }

    /**
     * Get the search system for the list generated here
     * @return the {@link AnnotationListSearch} instance managing the annotations list
     */
    public AnnotationListSearch getAnnotationListSearch() {
        return annotationListSearch;
    }

    /**
     * Scroll to the annotation in the list
     * @param annotation the annotation
     */
    public void scrollToAnnotation(Annotation annotation) {
        // Passes false, so only the list scrolls and the chart position stays unchanged.
        scrollToAnnotationHandler.accept(annotation, false);
    }

    /**
     * Groups the five listener instances attached to one annotation so syncList can detach each of
     * them later.
     */
    private record AnnotationItemListeners(ChangeListener<Boolean> deletionListener,
                                           ChangeListener<Number> startRecordNumberListener,
                                           ChangeListener<Boolean> visibleListener,
                                           ChangeListener<Number> userTypeListener,
                                           ChangeListener<AnnotationTypes> typeListener) {
    }
    
    /**
     * Builds the Types panel, whose rows are All, Annotations, Comments and one row per custom
     * marker, and keeps each checkbox consistent with the visibility of the annotations it covers.
     */
    private class TypeControls {
        private final Image deleteImage;
        private final Image editImage;
        private final GridPane typeGrid;
        private final GridPane markerGrid;
        private final ScrollPane scrollPane;
        private final GridPane outerGrid;
        private final AnchorPane topContainer;
        /**
         * This field and the other checkbox and state fields below are replaced on every
         * redrawPanel call.
         */
        private CheckBox allCheckbox;
        /**
         * True while refreshCheckBoxes writes checkbox states; the toggle methods check it, so
         * those writes do not feed back into annotation visibility, and a nested refresh is
         * skipped.
         */
        private boolean pauseUpdates = false;
        private CheckBox annotationCheckBox;
        private CheckBox commentCheckBox;
        /**
         * Maps each marker name to its checkbox; refreshCheckBoxes looks checkboxes up by name to
         * apply the per-marker counts.
         */
        private final Map<String, CheckBox> markerCheckboxes = new ConcurrentHashMap<>();
        private ObjectProperty<CheckboxState> allStateProperty;
        private ObjectProperty<CheckboxState> annotationStateProperty;
        private ObjectProperty<CheckboxState> commentStateProperty;
        /**
         * Maps each marker name to its combined state property; onChangeMarkerCheckbox reads the
         * state from here.
         */
        private final Map<String, ObjectProperty<CheckboxState>> markerStateProperties = new ConcurrentHashMap<>();
        private final Background hoverBackground = Background.fill(Color.DARKGREY.deriveColor(0,1,1,.5));
        /**
         * A single stored instance, so redrawPanel can remove it before adding it and keep exactly
         * one attached to the user-type map.
         */
        private final MapChangeListener<String, UserTypeObject> userTypesListener = change -> refreshMarkers();

        private TypeControls() {
            // The outer grid starts with typeGrid in row 0 and markerGrid in row 1, then is
            // wrapped in a scroll pane anchored to fill topContainer.
            outerGrid = new GridPane(0,0);
            ColumnConstraints outerGridColumn = new ColumnConstraints();
            outerGridColumn.setHgrow(Priority.ALWAYS);
            outerGrid.getColumnConstraints().add(outerGridColumn);
            outerGrid.setBackground(Background.fill(Color.BLACK));
            typeGrid = new GridPane(0,0);
            typeGrid.setBackground(Background.fill(Color.BLACK));
            outerGrid.addRow(0, typeGrid);
            markerGrid = new GridPane(0,0);
            markerGrid.setBackground(Background.fill(Color.BLACK));
            outerGrid.addRow(1, markerGrid);
            outerGrid.setPadding(Insets.EMPTY);
            scrollPane = new ScrollPane(outerGrid);
            scrollPane.setFitToWidth(true);
            scrollPane.setFitToHeight(true);
            scrollPane.setBackground(Background.fill(Color.BLACK));
            scrollPane.setPadding(Insets.EMPTY);
            topContainer = new AnchorPane();
            AnchorPane.setTopAnchor(scrollPane, 0d);
            AnchorPane.setLeftAnchor(scrollPane, 0d);
            AnchorPane.setRightAnchor(scrollPane, 0d);
            AnchorPane.setBottomAnchor(scrollPane, 0d);
            topContainer.getChildren().add(scrollPane);
            topContainer.setPadding(Insets.EMPTY);
            topContainer.setBackground(Background.fill(Color.BLACK));
            deleteImage = new Image(getClass().getResource("/application/icons/delete_20dp.png").toExternalForm(),
                    14d, 14d, true, true);
            // Icons are loaded at 14x14, keeping their aspect ratio, with smooth scaling.
            editImage = new Image(getClass().getResource("/application/icons/edit_24dp_000000.png").toExternalForm(),
                    14d, 14d, true, true);
        }

        /**
         * Rebuilds the fixed rows on the FX thread: All, Annotations, Comments, a spacer, the
         * marker header with its add button, and the marker grid; then it fills the markers and
         * sets the checkbox states.
         */
        private void redrawPanel() {
            JavaFXUtilities.runOnFxThread(() -> {
                // Both marker maps are emptied here, and refreshMarkers refills them below with
                // the current marker names.
                markerCheckboxes.clear();
                markerStateProperties.clear();
                typeGrid.getChildren().clear();
                typeGrid.getRowConstraints().clear();
                typeGrid.getColumnConstraints().clear();
                ColumnConstraints column = new ColumnConstraints();
                column.setHgrow(Priority.ALWAYS);
                typeGrid.getColumnConstraints().add(column);
                // The same map listener instance is removed and re-added, so only one is ever attached.
                AnnotationData.getInstance().userTypes.getUserTypeObjects().removeListener(userTypesListener);
                AnnotationData.getInstance().userTypes.getUserTypeObjects().addListener(userTypesListener);
                // Colors come as properties from the mutable fallback provider, so the indicator
                // labels can bind to them.
                ColorPropertyProvider colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();
                ObjectProperty<Color> dataBackground = colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
                int row = 0;
                // 'all' check box which checks or unchecks each of the annotation items
                allCheckbox = new CheckBox("All");
                allCheckbox.setStyle("-fx-text-fill: -fx-elsano-color-001;");
                allCheckbox.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
                allCheckbox.setIndeterminate(false);
                allCheckbox.setSelected(false);
                // The listener reacts only when the combined selected or indeterminate state
                // actually changes.
                allStateProperty = createCombinedStateProperty(allCheckbox, ((observable, oldValue, newValue) -> onChangeAllCheckbox()));
                HBox allContainer = new HBox(allCheckbox);
                allContainer.setPadding(new Insets(5));
                typeGrid.addRow(row, allContainer);
                row++;
                ObjectProperty<Color> annotationColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.ANNOTATIONS);
                Label annotationsLabel = createAnnotationIconIndicatorLabel(dataBackground, annotationColor, "", AnnotationTypes.ANNOTATION);
                annotationCheckBox = new CheckBox("Annotations");
                annotationCheckBox.setStyle("-fx-text-fill: -fx-elsano-color-001;");
                annotationCheckBox.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
                annotationCheckBox.setGraphic(annotationsLabel);
                annotationCheckBox.setIndeterminate(false);
                annotationCheckBox.setSelected(false);
                // A state change on this box shows or hides every annotation of type ANNOTATION.
                annotationStateProperty = createCombinedStateProperty(annotationCheckBox, ((observable, oldValue, newValue) -> onChangeTypeCheckbox(AnnotationTypes.ANNOTATION)));
                HBox annotationCheckContainer = new HBox(annotationCheckBox);
                annotationCheckContainer.setPadding(new Insets(5));
                typeGrid.addRow(row, annotationCheckContainer);
                RowConstraints rowConstraints = new RowConstraints();
                rowConstraints.setVgrow(Priority.NEVER);
                typeGrid.getRowConstraints().add(rowConstraints);
                row++;
                ObjectProperty<Color> commentColor = colorPropertyProvider.getElementColorAsProperty(ColoredElement.COMMENTS);
                Label commentsLabel = createAnnotationIconIndicatorLabel(dataBackground, commentColor, "", AnnotationTypes.COMMENT);
                commentCheckBox = new CheckBox("Comments");
                commentCheckBox.setStyle("-fx-text-fill: -fx-elsano-color-001;");
                commentCheckBox.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
                commentCheckBox.setGraphic(commentsLabel);
                commentCheckBox.setIndeterminate(false);
                commentCheckBox.setSelected(false);
                // A state change on this box shows or hides every annotation of type COMMENT.
                commentStateProperty = createCombinedStateProperty(commentCheckBox, ((observable, oldValue, newValue) -> onChangeTypeCheckbox(AnnotationTypes.COMMENT)));
                HBox commentCheckContainer = new HBox(commentCheckBox);
                commentCheckContainer.setPadding(new Insets(5));
                typeGrid.addRow(row, commentCheckContainer);
                rowConstraints = new RowConstraints();
                rowConstraints.setVgrow(Priority.NEVER);
                typeGrid.getRowConstraints().add(rowConstraints);
                row++;
                // padding item
                rowConstraints = new RowConstraints();
                rowConstraints.setVgrow(Priority.NEVER);
                HBox spacer = new HBox();
                spacer.setPadding(new Insets(5));
                typeGrid.getRowConstraints().add(rowConstraints);
                typeGrid.addRow(row, spacer);
                row++;
                // 'markers' label with an add button
                GridPane markerTitlePane = new GridPane(10, 10);
                ColumnConstraints markerTitleCol1 = new ColumnConstraints();
                markerTitleCol1.setHgrow(Priority.ALWAYS);
                ColumnConstraints markerTitleCol2 = new ColumnConstraints();
                markerTitleCol2.setHgrow(Priority.NEVER);
                markerTitlePane.getColumnConstraints().addAll(markerTitleCol1, markerTitleCol2);
                markerTitlePane.setPadding(new Insets(5));
                Label markersLabel = new Label("Custom Markers");
                markersLabel.setStyle("-fx-text-fill: -fx-elsano-color-001; -fx-font-weight : bold;");
                markersLabel.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
                Image addImage = new Image(getClass().getResource("/application/icons/add_20dp.png").toExternalForm(),
                        14d, 14d, true, true);
                Button addMarkerButton = createImageButton(addImage);
                addMarkerButton.setTooltip(new Tooltip("Add a new user marker"));
                // After the add dialog, the counts are redone; a marker that was added changes the
                // user-type map, which triggers refreshMarkers through the map listener.
                addMarkerButton.setOnAction(event -> {
                    editAnnotationMarkerDialog.showAddDialog();
                    refreshCheckBoxes();
                });
                markerTitlePane.addRow(0, markersLabel, addMarkerButton);
                rowConstraints = new RowConstraints();
                rowConstraints.setVgrow(Priority.NEVER);
                typeGrid.getRowConstraints().add(rowConstraints);
                typeGrid.addRow(row, markerTitlePane);
                row++;
                // label for each annotation marker
                rowConstraints = new RowConstraints();
                rowConstraints.setVgrow(Priority.ALWAYS);
                typeGrid.getRowConstraints().add(rowConstraints);
                // Adding markerGrid here moves it out of outerGrid, because a JavaFX node has only
                // one parent; this row is the only one in the panel that grows.
                typeGrid.addRow(row, markerGrid);
                row++;
                refreshMarkers();
                refreshCheckBoxes();
            });
        }

        /**
         * Builds a channel-style indicator label used as the graphic of each custom marker
         * checkbox.
         */
        private Label createIndicatorLabel(ObjectProperty<Color> background, ObjectProperty<Color> foreground) {
            Label label = ChannelIndicatorLabel.createChannelIndicatorLabel("", background, foreground);
            label.setStyle("-fx-text-fill: -fx-elsano-color-001;");
            label.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
            return label;
        }

        /**
         * Builds the icon label for a built-in type; the name is empty, so the label shows only
         * the icon.
         */
        private Label createAnnotationIconIndicatorLabel(ObjectProperty<Color> background, ObjectProperty<Color> foreground, String name, AnnotationTypes type) {
            Label label = new AnnotationIndicatorLabel(name, background, foreground, new SimpleObjectProperty<>(type), true).getLabel();
            label.setStyle("-fx-text-fill: -fx-elsano-color-001;");
            label.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
            return label;
        }

        /**
         * Rebuilds the marker rows on the FX thread, sorted by name without regard to case; for
         * example "beta", "Alpha", "gamma" appear as Alpha, beta, gamma.
         */
        private void refreshMarkers() {
            JavaFXUtilities.runOnFxThread(() -> {
                markerGrid.getChildren().clear();
                ObservableList<ColumnConstraints> columnConstraints = markerGrid.getColumnConstraints();
                columnConstraints.clear();
                ColumnConstraints column = new ColumnConstraints();
                column.setHgrow(Priority.ALWAYS);
                columnConstraints.add(column);
                int row = 0;
                List<Map.Entry<String, UserTypeObject>> entries = AnnotationData.getInstance().userTypes
                        .getUserTypeObjects().entrySet().stream().sorted(Map.Entry.comparingByKey(String::compareToIgnoreCase)).toList();
                // With no markers defined, a hint row is shown and the loop below adds nothing.
                if(entries.isEmpty()) {
                    Label noMarkersLabel = new Label("No markers have been defined - click the add button to create a new marker");
                    noMarkersLabel.setWrapText(true);
                    noMarkersLabel.setStyle("-fx-text-fill: -fx-elsano-color-001;");
                    noMarkersLabel.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
                    HBox noMarkersContainer = new HBox(noMarkersLabel);
                    noMarkersContainer.setPadding(new Insets(5));
                    markerGrid.addRow(row, noMarkersContainer);
                }
                for(Map.Entry<String, UserTypeObject> entry:entries) {
                    final GridPane entryNode = new GridPane(5, 0);
                    ColumnConstraints entryColumn1 = new ColumnConstraints();
                    entryColumn1.setHgrow(Priority.ALWAYS);
                    ColumnConstraints entryColumn2 = new ColumnConstraints();
                    entryColumn2.setHgrow(Priority.NEVER);
                    entryNode.getColumnConstraints().addAll(entryColumn1, entryColumn2);
                    // A row height of -1 means computed size, so each marker row is as tall as its
                    // wrapped checkbox text.
                    RowConstraints innerRowConstraints = new RowConstraints(-1);
                    entryNode.getRowConstraints().add(innerRowConstraints);
                    entryNode.setPadding(new Insets(5));
                    String name = entry.getKey();
                    UserTypeObject userTypeObject = entry.getValue();
                    ColorPropertyProvider colorPropertyProvider = ColorManager.getInstance().getMutableFallbackColors();
                    ObjectProperty<Color> dataBackground = colorPropertyProvider.getElementColorAsProperty(ColoredElement.DATA_BACKGROUND);
                    // The marker's color is stored as a string and parsed with
                    // Annotations.stringToColor into a fixed property, which is not bound to the
                    // theme.
                    ObjectProperty<Color> foregroundColor = new SimpleObjectProperty<>(Annotations.stringToColor(userTypeObject.getTypeColor()));
                    Label indicatorLabel = createIndicatorLabel(dataBackground, foregroundColor);
                    CheckBox checkBox = new CheckBox(name);
                    checkBox.setGraphic(indicatorLabel);
                    checkBox.setWrapText(true);
                    checkBox.setStyle("-fx-text-fill: -fx-elsano-color-001;");
                    checkBox.setFont(ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations"));
                    checkBox.setIndeterminate(false);
                    checkBox.setSelected(false);
                    // Registered under the marker name, which refreshCheckBoxes and
                    // onChangeMarkerCheckbox use as the key.
                    markerCheckboxes.put(name, checkBox);
                    ObjectProperty<CheckboxState> stateProperty = createCombinedStateProperty(checkBox,
                            (observable, oldValue, newValue) -> onChangeMarkerCheckbox(name));
                    markerStateProperties.put(name, stateProperty);
                    Button editButton = createImageButton(editImage);
                    editButton.setTooltip(new Tooltip("Edit the name and colors of this marker"));
                    editButton.setOnAction(event -> {
                        // The dialog reports whether anything changed; only then are the marker
                        // rows, the counts and the list rows rebuilt to reflect the edit.
                        boolean refreshRequired = editAnnotationMarkerDialog.showEditDialog(annotations.get(), name);
                        if(refreshRequired) {
                            refreshMarkers();
                            refreshCheckBoxes();
                            refreshAnnotationListItems();
                        }
                    });
                    // The edit and delete buttons stay hidden until the pointer is over the row;
                    // the hover handlers below toggle them.
                    editButton.setVisible(false);
                    Button deleteButton = createImageButton(deleteImage);
                    deleteButton.setTooltip(new Tooltip("Delete this marker and remove it from all items"));
                    // Clears the marker from each annotation that has it, then removes the user
                    // type; removing it changes the user-type map, which redraws the marker rows
                    // through the map listener.
                    deleteButton.setOnAction(event -> {
                        // delete from any annotations or comments
                        List<Annotation> matches = annotations.get().getAnnotationList(true).stream().filter(annotation -> Objects.equals(annotation.getUserType(), name)).toList();
                        matches.forEach(annotation -> annotation.setUserType(null));
                        AnnotationData.getInstance().userTypes.removeUserType(name);
                    });
                    deleteButton.setVisible(false);
                    entryNode.addRow(0, checkBox, editButton, deleteButton);
                    // Hovering shows the row's buttons and a translucent grey background, and
                    // leaving hides them again.
                    entryNode.setOnMouseEntered(event -> {
                        editButton.setVisible(true);
                        deleteButton.setVisible(true);
                        entryNode.setBackground(hoverBackground);
                    });
                    entryNode.setOnMouseExited(event -> {
                        editButton.setVisible(false);
                        deleteButton.setVisible(false);
                        entryNode.setBackground(Background.EMPTY);
                    });
                    markerGrid.addRow(row, entryNode);
                    row++;
                }
            });
        }

        /**
         * Counts visible and total annotations for all, per type and per marker in one pass over
         * the ordered list, then sets each checkbox from those counts.
         */
        private void refreshCheckBoxes() {
            JavaFXUtilities.runOnFxThread(() -> {
                if(!pauseUpdates) {
                    pauseUpdates = true;
                    Integer allTypesVisibleCount = 0;
                    Integer annotationVisibleCount = 0;
                    Integer allAnnotationCount = 0;
                    Integer commentsVisibleCount = 0;
                    Integer allCommentsVisibleCount = 0;
                    // Both per-marker maps are keyed by marker name; markers that no listed
                    // annotation uses have no entry here.
                    Map<String, Integer> markerVisibleCounts = new HashMap<>();
                    Map<String, Integer> markerTypeCounts = new HashMap<>();
                    for (Annotation annotation : orderedAnnotationsList) {
                        boolean visible = annotation.isVisible();
                        AnnotationTypes type = annotation.getAnnotationType();
                        String marker = annotation.getUserType();
                        if (visible) {
                            allTypesVisibleCount++;
                        }
                        // A statement switch does not have to cover every constant, so a type
                        // other than these two would add to the overall count only.
                        switch (type) {
                            case COMMENT -> {
                                if (visible) {
                                    commentsVisibleCount++;
                                }
                                allCommentsVisibleCount++; // Make sure to count all comments, regardless of visibility
                            }
                            case ANNOTATION -> {
                                if (visible) {
                                    annotationVisibleCount++;
                                }
                                allAnnotationCount++; // Make sure to count all annotations, regardless of visibility
                            }
                        }
                        // Annotations without a marker do not count toward any marker.
                        if (marker != null) {
                            // count the number of markers visible vs the number in total
                            Integer currentTypeCount = markerTypeCounts.getOrDefault(marker, 0);
                            currentTypeCount++;
                            markerTypeCounts.put(marker, currentTypeCount);
                            if (visible) {
                                Integer currentVisibleCount = markerVisibleCounts.getOrDefault(marker, 0);
                                currentVisibleCount++;
                                markerVisibleCounts.put(marker, currentVisibleCount);
                            }
                        }
                    }
                    // The All box compares visible annotations against the full list size; for
                    // example, 4 of 4 visible gives a checked box and 2 of 4 gives an
                    // indeterminate one.
                    updateCheckBoxState(allCheckbox, allTypesVisibleCount, orderedAnnotationsList.size());
                    updateCheckBoxState(annotationCheckBox, annotationVisibleCount, allAnnotationCount);
                    updateCheckBoxState(commentCheckBox, commentsVisibleCount, allCommentsVisibleCount);
                    markerCheckboxes.forEach((markerName, checkBox) -> {
                        // Markers with no annotations get 0 of 0, which leaves their box
                        // unchecked.
                        updateCheckBoxState(checkBox, markerVisibleCounts.getOrDefault(markerName, 0), markerTypeCounts.getOrDefault(markerName, 0));
                    });
                    pauseUpdates = false;
                }
            });
        }

        /**
         * Case order matters: zero visible always gives unchecked, even when the total is also
         * zero; a visible count equal to the total gives checked; anything else, such as 3 of 5,
         * gives indeterminate.
         */
        private void updateCheckBoxState(CheckBox checkBox, Integer visibleCount, Integer markerCount) {
            switch (visibleCount) {
                case 0 -> {
                    checkBox.setIndeterminate(false);
                    checkBox.setSelected(false);
                }
                case Integer i when i.equals(markerCount) -> {
                    checkBox.setIndeterminate(false);
                    checkBox.setSelected(true);
                }
                default -> {
                    checkBox.setIndeterminate(true);
                    checkBox.setSelected(false);
                }
            }
        }

        private void onChangeAllCheckbox() {
            // An INDETERMINATE state matches no case, so it leaves visibility unchanged.
            switch (allStateProperty.get()) {
                case SELECTED -> toggleAll(true);
                case UNSELECTED -> toggleAll(false);
            }
        }

        /**
         * Does nothing while refreshCheckBoxes is writing states; otherwise each visibility change
         * fires the annotation's visible listener, which asks for a recount.
         */
        private void toggleAll(boolean selected) {
            if (!pauseUpdates) {
                orderedAnnotationsList.forEach(annotation -> annotation.setVisible(selected));
            }
        }

        private void onChangeTypeCheckbox(AnnotationTypes type) {
            // This switch expression must be exhaustive, so it compiles only while ANNOTATION and
            // COMMENT are the only AnnotationTypes constants.
            ObjectProperty<CheckboxState> property = switch (type) {
                case ANNOTATION -> annotationStateProperty;
                case COMMENT -> commentStateProperty;
            };
            switch (property.get()) {
                case SELECTED -> toggleAllByType(true, type);
                case UNSELECTED -> toggleAllByType(false, type);
            }
        }

        private void toggleAllByType(boolean selected, AnnotationTypes type) {
            if(!pauseUpdates) {
                orderedAnnotationsList.stream().filter(annotation -> annotation.getAnnotationType() == type)
                        .forEach(annotation -> annotation.setVisible(selected));
            }
        }

        private void onChangeMarkerCheckbox(String markerName) {
            // Returns null for a name that has no registered state property, and then nothing
            // happens.
            ObjectProperty<CheckboxState> property = markerStateProperties.get(markerName);
            if(property != null) {
                switch (property.get()) {
                    case SELECTED -> toggleAnnotationsWithMarker(markerName, true);
                    case UNSELECTED -> toggleAnnotationsWithMarker(markerName, false);
                }
            }
        }

        private void toggleAnnotationsWithMarker(String markerName, boolean selected) {
            if(!pauseUpdates) {
                // Objects.equals compares names safely even when an annotation has no marker.
                orderedAnnotationsList.stream().filter(annotation -> Objects.equals(markerName, annotation.getUserType()))
                        .forEach(annotation -> annotation.setVisible(selected));
            }
        }

        /**
         * Builds a small image-only button, 18x18 with no padding, for the add, edit and delete
         * actions.
         */
        private Button createImageButton(Image image) {
            Button result = new Button();
            ImageView imageView = new ImageView(image);
            result.setGraphic(imageView);
            result.setPrefHeight(18);
            result.setPrefWidth(18);
            result.setPadding(Insets.EMPTY);
            return result;
        }

        /**
         * Combines a checkbox's selected and indeterminate flags into one state; indeterminate
         * takes priority, otherwise the selected flag decides between SELECTED and UNSELECTED.
         */
        private ObjectProperty<CheckboxState> createCombinedStateProperty(CheckBox checkbox, ChangeListener<CheckboxState> onStateChange) {
            // Starts as UNSELECTED, which matches the unchecked, determinate boxes that the
            // callers build.
            SimpleObjectProperty<CheckboxState> result = new SimpleObjectProperty<>(CheckboxState.UNSELECTED);
            ChangeListener<Boolean> updateStateListener = (observable, oldValue, newValue) -> {
                boolean selected = checkbox.isSelected();
                boolean indeterminate = checkbox.isIndeterminate();
                CheckboxState state = CheckboxState.INDETERMINATE;
                if(!indeterminate) {
                    state = selected?CheckboxState.SELECTED:CheckboxState.UNSELECTED;
                }
                result.set(state);
            };
            // Both flags are watched because either one can change the combined state;
            // onStateChange runs only when the combined value really differs.
            checkbox.selectedProperty().addListener(updateStateListener);
            checkbox.indeterminateProperty().addListener(updateStateListener);
            result.addListener(onStateChange);
            return result;
        }
    }

    /**
     * The three combined checkbox states that createCombinedStateProperty produces.
     */
    private enum CheckboxState{
        SELECTED, INDETERMINATE, UNSELECTED
    }
}
