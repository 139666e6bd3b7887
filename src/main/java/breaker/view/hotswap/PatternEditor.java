/*
 * Builds a JavaFX editor for a list of glitch patterns, each a row of binary segments, with a list
 * pane on the left and a segment editor on the right. Picking an item in the list calls
 * setPattern, which stores the current pattern and redraws the name field, every segment button
 * and the summary waveform through refreshAll. Each edit (segment click, range set or rename)
 * changes the shared current pattern in place and then calls the registered
 * PatternChangeListeners. Segment and range edits also pass the pattern to the BreakerController.
 * Add, clone, delete, import and export work on the shared ObservableList and report their outcome
 * in one status label below both panes.
 */
package breaker.view.hotswap;

import breaker.controller.BreakerController;
import breaker.model.state.GlitchPattern;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

public class PatternEditor {

    private static final Logger LOGGER = Logger.getLogger( PatternEditor.class.getName() );

    /**
     * Side length in pixels of each segment's label and indicator squares; column heights, the
     * scroll pane's minimum height and the summary canvas height are all derived from it.
     */
    private static final int INDICATOR_DIMENSION = 32;

    /**
     * Normal and hover backgrounds for segment buttons; the title variants also make the index
     * label bold, so both the hover and the exit handler must set the bold form.
     */
    private static final String BACKGROUND_STYLE        = "-fx-background-color : -fx-elsano-color-002;";
    private static final String HOVER_BACKGROUND_STYLE  = "-fx-background-color: rgb( 22, 149, 195 )";
    private static final String TITLE_BACKGROUND_STYLE = "-fx-font-weight : bold; -fx-background-color : -fx-elsano-color-002;";
    private static final String TITLE_HOVER_BACKGROUND_STYLE  = "-fx-font-weight : bold; -fx-background-color: rgb( 22, 149, 195 )";

    private static final String DEFAULT_PATTERN_NAME = "New Pattern";

    private static final String VALIDATION_ERROR_CLASS = "validationErrorInput";

    private final GridPane outerPane;

    /**
     * Holds one segment button per bit position, in index order; refreshAll walks it to redraw
     * them all.
     */
    private final List<PatternSegmentButton> buttons;

    private final BreakerController breakerController;

    /**
     * The pattern being edited, shared by the name listener, the range buttons, the segment
     * buttons and the summary panel; it is null whenever the list selection is cleared, and
     * refreshAll then draws nothing.
     */
    private GlitchPattern pattern;

    private final TextField nameField;

    private final PatternSummaryPanel patternSummaryPanel;

    private final List<PatternChangeListener> patternChangeListeners = new ArrayList<>();

    /**
     * Folder of the last chosen import or export file, used as the chooser's start folder; it
     * stays null until the first import or export and falls back to the user's home folder while
     * it is null or no longer a directory.
     */
    private File lastImportExportDir = null;

    /**
     * Builds the whole view in one pass and selects an initial pattern at the end. Selecting it
     * fires the selection listener, so the editor is filled only after every control exists.
     */
    public PatternEditor( ObservableList<GlitchPattern> patternList, BreakerController breakerController ) {

        this.breakerController = breakerController;

        outerPane = new GridPane();
        outerPane.setVgap( 10.0 );
        outerPane.setHgap( 10.0 );
        outerPane.setStyle( "-fx-background-color : -fx-elsano-color-002;" );
        outerPane.setPadding( new Insets( 10.0 ) );

        String stylesheet = this.getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
        outerPane.getStylesheets().add( stylesheet );


        // Splits the outer grid 40/60 between the list side and the editor side.
        ColumnConstraints leftColumn = new ColumnConstraints();
        leftColumn.setPercentWidth( 40.0D );
        ColumnConstraints rightColumn = new ColumnConstraints();
        rightColumn.setPercentWidth( 60.0D );
        outerPane.getColumnConstraints().addAll( leftColumn, rightColumn );

        GridPane listContainer = new GridPane();
        listContainer.setVgap( 10.0 );
        listContainer.setHgap( 10.0 );

        // Five equal growing columns, one per action button in row 1; the list above spans all
        // five.
        for (int i = 0; i < 5; i++) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setHgrow( Priority.ALWAYS );
            columnConstraints.setHalignment( HPos.CENTER );
            listContainer.getColumnConstraints().add( columnConstraints );
        }

        ListView<GlitchPattern> patternListView = new ListView<>( patternList );

        // Cells render a pattern by its name; editing is off, so the converter's fromString is
        // never reached by normal use.
        patternListView.setCellFactory( listView -> {
            TextFieldListCell<GlitchPattern> cell = new TextFieldListCell<>();
            cell.setConverter( new StringConverter<GlitchPattern>() {
                @Override
                public String toString( GlitchPattern object ) {
                    return ( object != null ) ? object.getName() : "<unnamed>";
                }

                @Override
                public GlitchPattern fromString( String string ) {
                    throw new UnsupportedOperationException( "Can't convert a string to a glitch pattern" );
                }
            } );

            return cell;
        } );
        // Drives the editor from the list: every selection change, including one to null, goes
        // through setPattern and refreshAll.
        patternListView.getSelectionModel().selectedItemProperty().addListener(
            ( observable, oldValue, newValue ) -> setPattern( newValue )
        );

        ScrollPane patternListScroll = new ScrollPane( patternListView );
        patternListScroll.setFitToWidth( true );
        
        listContainer.add( patternListScroll, 0, 0, 5, 1 );

        Label fileFaultLabel = new Label();
        fileFaultLabel.setWrapText( true );

        // Add clears the status label and delegates to doAdd, which picks a free name and selects
        // the new item.
        Button addButton = new Button();
        Image addImage = new Image( this.getClass().getResource("/application/icons/add_20dp.png").toExternalForm() );
        ImageView addImageView = new ImageView( addImage );
        addImageView.setFitWidth( 20 );
        addImageView.setFitHeight( 20 );
        addButton.setGraphic( addImageView );
        addButton.setTooltip( new Tooltip( "Add a new pattern" ) );
        addButton.setOnAction( event -> {
            fileFaultLabel.setText( "" );

            PatternEditor.doAdd( patternListView );
        } );

        Button cloneButton = new Button();
        Image cloneImage = new Image( this.getClass().getResource("/application/icons/content_copy_20dp.png").toExternalForm() );
        ImageView cloneImageView = new ImageView( cloneImage );
        cloneImageView.setFitWidth( 20 );
        cloneImageView.setFitHeight( 20 );
        cloneButton.setGraphic( cloneImageView );
        cloneButton.setTooltip( new Tooltip( "Clone the selected pattern" ) );
        // Clones by writing the selected pattern to its binary string and parsing it back at the
        // same length, which yields a separate object. If parsing returns null, nothing is added.
        // The copy gets a case-insensitive unique name, for example "Foo" becomes "Foo 2" when
        // "Foo" exists.
        cloneButton.setOnAction( event -> {
            GlitchPattern selectedItem = patternListView.getSelectionModel().getSelectedItem();

            if ( selectedItem != null ) {
                GlitchPattern duplicate = GlitchPattern.fromLittleEndianBinaryString(
                    selectedItem.toLittleEndianBinaryString(),
                    selectedItem.length()
                );

                if ( duplicate != null ) {
                    String name = selectedItem.getName();
                    name = getUniqueName( patternList, name );

                    duplicate.setName( name );
                    patternList.add( duplicate );

                    patternListView.getSelectionModel().select( duplicate );
                }
            }
        } );

        Button removeButton = new Button();
        Image removeImage = new Image( this.getClass().getResource("/application/icons/delete_20dp.png").toExternalForm() );
        ImageView removeImageView = new ImageView( removeImage );
        removeImageView.setFitWidth( 20 );
        removeImageView.setFitHeight( 20 );
        removeButton.setGraphic( removeImageView );
        removeButton.setTooltip( new Tooltip( "Delete the selected pattern" ) );
        // Removes the selected item, then selects the first remaining one, or adds a fresh default
        // pattern when the list is empty, so a pattern is selected again afterwards.
        removeButton.setOnAction( event -> {
            fileFaultLabel.setText( "" );

            GlitchPattern removePattern = patternListView.getSelectionModel().getSelectedItem();
            patternList.remove( removePattern );

            if ( !patternList.isEmpty() ) {
                patternListView.getSelectionModel().selectFirst();
            } else {
                // create a default pattern to start from
                PatternEditor.doAdd( patternListView );
            }
        } );

        // A single chooser is shared by import and export, so each action sets its own title and
        // start folder before opening the dialog.
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter bounceFileExtensionFilter = new FileChooser.ExtensionFilter("Bounce file", "*.bounce");
        FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Files", "*.*");
        fileChooser.getExtensionFilters().addAll( bounceFileExtensionFilter, allFilter );
        fileChooser.setSelectedExtensionFilter( bounceFileExtensionFilter );

        Button importButton = new Button();
        Image importImage = new Image( this.getClass().getResource("/application/icons/folder_20dp.png").toExternalForm() );
        ImageView importImageView = new ImageView( importImage );
        importImageView.setFitWidth( 20 );
        importImageView.setFitHeight( 20 );
        importButton.setGraphic( importImageView );
        importButton.setTooltip( new Tooltip( "Import a pattern from file" ) );
        // Import reads the whole file, trims each line, joins the lines and removes all remaining
        // whitespace, so "0101\n 1100" becomes "01011100" before parsing. The pattern name is the
        // file name without ".bounce", made unique. A parse result of null shows the format
        // message and returns; the try-with-resources still closes the reader, and the last folder
        // is not updated.
        importButton.setOnAction( event -> {
            if ( lastImportExportDir != null && lastImportExportDir.isDirectory() ) {
                fileChooser.setInitialDirectory( lastImportExportDir );
            } else {
                fileChooser.setInitialDirectory( new File( System.getProperty( "user.home" ) ) );
            }
            fileFaultLabel.setText( "" );
            
            fileChooser.setTitle( "Import bounce file" );

            // The dialog needs the window of the scene this pane is shown in, so the pane must be
            // attached to a shown scene before these buttons are used.
            File selectedFile = fileChooser.showOpenDialog( outerPane.getScene().getWindow() );

            if ( selectedFile != null ) {
                try (BufferedReader reader = new BufferedReader( new FileReader( selectedFile ) )) {
                    String content = reader.lines().map( String::trim ).collect( Collectors.joining() ).replaceAll( "\\s", "" );
                    
                    String name = selectedFile.getName();
                    name = name.replace( ".bounce", "" ).trim();
                    name = getUniqueName( patternList, name );

                    GlitchPattern importedPattern = GlitchPattern.fromLittleEndianBinaryString( content, GlitchPattern.DEFAULT_NUMBER_OF_BITS );

                    if ( importedPattern == null ) {
                        fileFaultLabel.setText( "File content is not a valid bounce file consisting of 112 characters of 0 or 1" );
                        return;
                    }

                    importedPattern.setName( name );
                    patternList.add( importedPattern );
                    fileFaultLabel.setText( "Successfully imported " + selectedFile.getName() );

                    patternListView.getSelectionModel().select( importedPattern );

                    // Stored only after a successful import, so the next dialog opens in the same
                    // folder.
                    this.lastImportExportDir = selectedFile.getParentFile();
                } catch (IOException e) {
                    LOGGER.log( Level.WARNING, "Failed to read bounce file", e );
                    fileFaultLabel.setText( "Failed to read selected bounce file" );
                }
            }
        } );

        Button exportButton = new Button();
        Image exportImage = new Image( this.getClass().getResource("/application/icons/ic_save_black_18dp.png").toExternalForm() );
        ImageView exportImageView = new ImageView( exportImage );
        exportImageView.setFitWidth( 20 );
        exportImageView.setFitHeight( 20 );
        exportButton.setGraphic( exportImageView );
        exportButton.setTooltip( new Tooltip( "Export the selected pattern as a file" ) );
        // Export needs a selected item and writes its binary string as the whole file content. It
        // refuses an existing file that cannot be written to. Any other write error is logged and
        // reported in the status label.
        exportButton.setOnAction( event -> {
            if ( lastImportExportDir != null && lastImportExportDir.isDirectory() ) {
                fileChooser.setInitialDirectory( lastImportExportDir );
            } else {
                fileChooser.setInitialDirectory( new File( System.getProperty( "user.home" ) ) );
            }
            fileFaultLabel.setText( "" );

            GlitchPattern selectedItem = patternListView.getSelectionModel().getSelectedItem();

            if ( selectedItem == null ) {
                fileFaultLabel.setText( "No pattern is selected for export" );
                return;
            }

            fileChooser.setTitle( "Export " + selectedItem.getName() + " bounce file" );
            // Suggests "<name>.bounce" as the file name, matching the extension that import
            // removes to recover the name.
            fileChooser.setInitialFileName( selectedItem.getName() + ".bounce" );

            File selectedFile = fileChooser.showSaveDialog( outerPane.getScene().getWindow() );

            if ( selectedFile != null ) {
                if ( selectedFile.exists() && !selectedFile.canWrite() ) {
                    fileFaultLabel.setText( "Unable to write to selected file" );
                    return;
                }

                String fileContent = selectedItem.toLittleEndianBinaryString();

                try (BufferedWriter writer = new BufferedWriter( new FileWriter( selectedFile ) )) {
                    writer.write( fileContent );

                    fileFaultLabel.setText( "Successfully exported " + selectedFile.getName() );
                } catch (IOException e) {
                    LOGGER.log( Level.WARNING, "Failed to write bounce file", e );
                    fileFaultLabel.setText( "Failed to write bounce file" );
                }

                // Placed after the try block, so the folder is remembered whenever a file was
                // chosen, whether or not the write succeeded.
                this.lastImportExportDir = selectedFile.getParentFile();
            }
        } );

        listContainer.addRow( 1, addButton, cloneButton, removeButton, importButton, exportButton );

        outerPane.add( listContainer, 0, 0 );

        // With editing off, names change only through the name field, and single selection keeps
        // exactly one pattern driving the editor.
        patternListView.setEditable( false );
        patternListView.getSelectionModel().setSelectionMode( SelectionMode.SINGLE );

        {
            GridPane editorContainer = new GridPane();
            editorContainer.setHgap( 10 );
            editorContainer.setVgap( 10 );

            // Three columns: label, field, and a third column that alone grows, so spanning
            // controls stretch with the window.
            for (int i = 0; i < 3; i++) {
                ColumnConstraints columnConstraints = new ColumnConstraints();
                Priority priority = ( i != 2 ) ? Priority.NEVER : Priority.ALWAYS;
                columnConstraints.setHgrow( priority );
                editorContainer.getColumnConstraints().add( columnConstraints );
            }

            int editorRow = 0;

            Label nameLabel = new Label( "Name" );
            nameField = new TextField();
            // Renames the current pattern as the user types. The text is trimmed and compared
            // case-insensitively with every other pattern's name; the current pattern is excluded,
            // so retyping its own name is allowed. On a clash the error style class is added once
            // and the name stays unchanged. Otherwise the class is removed, the list cells are
            // refreshed to show the new name and the listeners are told; the controller is not
            // called here.
            nameField.textProperty().addListener( ( observable, oldValue, newValue ) -> {
                String updatedName = newValue.trim();

                boolean duplicateName = patternList.stream()
                    .filter( glitchPattern -> !glitchPattern.equals( pattern ) )
                    .map( GlitchPattern::getName )
                    .anyMatch( s -> s.equalsIgnoreCase( updatedName ) );

                if ( duplicateName ) {
                    if ( !nameField.getStyleClass().contains(VALIDATION_ERROR_CLASS) ) {
                        nameField.getStyleClass().add( VALIDATION_ERROR_CLASS );
                    }
                    return;
                }

                nameField.getStyleClass().remove( VALIDATION_ERROR_CLASS );

                // refreshAll also sets this field's text, which runs this listener again whenever
                // the text differs from what is shown.
                pattern.setName( updatedName );
                patternListView.refresh();

                notifyAllPatternChangeListener();
            } );
            nameField.setTooltip( new Tooltip( "Sets a unique name for this pattern" ) );
            editorContainer.add( nameLabel, 0, editorRow );
            editorContainer.add( nameField, 1, editorRow, 2, 1 );

            editorRow++;

            Label explainerLabel1 = new Label( "Click on a line segment to change its value:" );
            editorContainer.add( explainerLabel1, 0, editorRow, 3, 1 );

            editorRow++;

            // The segment row sits in a scroll pane anchored left and right, so a row wider than
            // the editor scrolls sideways instead of widening the layout.
            AnchorPane scrollContainer = new AnchorPane();
            {
                ScrollPane editorScrollPane = new ScrollPane();

                AnchorPane.setLeftAnchor( editorScrollPane, 0d );
                AnchorPane.setRightAnchor( editorScrollPane, 0d );
                scrollContainer.getChildren().add( editorScrollPane );

                editorScrollPane.setFitToHeight( true );
                editorScrollPane.setFitToWidth( true );
                // Three stacked 32-pixel rows give 96 pixels per segment column; the extra 30 is
                // added to that height.
                editorScrollPane.setMinHeight( INDICATOR_DIMENSION * 3 + 30 );

                buttons = new ArrayList<>();
                GridPane patternPane = new GridPane();
                // Segment i sits in grid column i and shows i + 1 as its label. Its callback is
                // refreshAll, because toggling one bit also changes the vertical edge drawn on the
                // next segment.
                for (int i = 0; i < GlitchPattern.DEFAULT_NUMBER_OF_BITS; i++) {
                    PatternSegmentButton button = new PatternSegmentButton( i, this::refreshAll );
                    buttons.add( button );

                    Node buttonNode = button.getNode();
                    Tooltip.install( buttonNode, new Tooltip( "Click to change this segment to the opposite of its current value" ) );

                    patternPane.add( buttonNode, i, 0 );
                }

                patternPane.setStyle( BACKGROUND_STYLE );
                editorScrollPane.setContent( patternPane );
            }

            editorContainer.add( scrollContainer, 0, editorRow, 3, 1 );
            editorRow++;

            Label explainerLabel2 = new Label( "Or set a range between 1 and 112 (inclusive):" );
            editorContainer.add( explainerLabel2, 0, editorRow++, 3, 1 );
            {
                // Both spinners use 1-based inclusive positions from 1 to the bit count; start
                // defaults to the first position and end to the last.
                Spinner<Integer> startRangeSpinner = new Spinner<>( 1, GlitchPattern.DEFAULT_NUMBER_OF_BITS, 1, 1 );
                // An editable Spinner keeps typed text uncommitted until Enter; stepping by zero
                // on focus change makes the value match the text before a range button reads it.
                startRangeSpinner.focusedProperty().addListener(
                    ( observable, oldValue, newValue ) -> startRangeSpinner.increment( 0 ) // commit the typed value
                );
                startRangeSpinner.setEditable( true );
                startRangeSpinner.setTooltip( new Tooltip( "Sets the start of the range that you want to change (inclusive)" ) );
                editorContainer.add( new Label( "Start Range" ), 0, editorRow );
                editorContainer.add( startRangeSpinner, 1, editorRow, 2, 1 );

                editorRow++;

                Spinner<Integer> endRangeSpinner = new Spinner<>( 1, GlitchPattern.DEFAULT_NUMBER_OF_BITS, GlitchPattern.DEFAULT_NUMBER_OF_BITS, 1 );
                endRangeSpinner.focusedProperty().addListener(
                    ( observable, oldValue, newValue ) -> endRangeSpinner.increment( 0 ) // commit the typed value
                );
                endRangeSpinner.setEditable( true );
                endRangeSpinner.setTooltip( new Tooltip( "Sets the end of the range that you want to change (inclusive)" ) );
                editorContainer.add( new Label( "End Range" ), 0, editorRow );
                editorContainer.add( endRangeSpinner, 1, editorRow, 2, 1 );

                editorRow++;

                editorContainer.add( new Label( "Set Range" ), 0, editorRow );
                Button highButton = new Button( "High" );
                // Converts the 1-based inclusive range to 0-based indices: start 3, end 5 sets
                // indices 2, 3 and 4. If start is after end, the loop does nothing, but the
                // refresh, the notify and the controller call still run.
                highButton.setOnAction( event -> {
                    int startRange = startRangeSpinner.getValue() - 1;
                    int endRange = endRangeSpinner.getValue();
                    for (int i = startRange; i < endRange; i++) {
                        pattern.setValue( i, true );
                    }

                    // Order: redraw the editor, inform the listeners, then send the changed
                    // pattern to the controller. A segment click follows the same order.
                    refreshAll();

                    notifyAllPatternChangeListener();

                    breakerController.applyGlitchPatternChanges( pattern );
                } );
                highButton.setTooltip( new Tooltip( "Click to set all the segments included in the range to high" ) );
                editorContainer.add( highButton, 1, editorRow );

                Button lowButton = new Button( "Low" );
                // Same range conversion as High, but clears each bit in the range.
                lowButton.setOnAction( event -> {
                    int startRange = startRangeSpinner.getValue() - 1;
                    int endRange = endRangeSpinner.getValue();
                    for (int i = startRange; i < endRange; i++) {
                        pattern.setValue( i, false );
                    }

                    refreshAll();

                    notifyAllPatternChangeListener();

                    breakerController.applyGlitchPatternChanges( pattern );
                } );
                lowButton.setTooltip( new Tooltip( "Click to set all the segments included in the range to low" ) );
                editorContainer.add( lowButton, 2, editorRow );
            }

            editorRow++;

            {
                Label patternSummaryLabel = new Label( "Pattern" );
                patternSummaryLabel.setStyle( "-fx-font-weight : bold;" );
                editorContainer.add( patternSummaryLabel, 0, editorRow, 3, 1 );
                editorRow++;

                // The summary canvas lives in a plain Pane so its width can be bound to the pane's
                // width, which the grid sets when the editor is resized.
                Pane patternSummaryPanelContainer = new Pane();
                patternSummaryPanel = new PatternSummaryPanel( patternSummaryPanelContainer );
                Tooltip.install( patternSummaryPanelContainer, new Tooltip( "Shows the whole pattern" ) );
                patternSummaryPanelContainer.getChildren().add( patternSummaryPanel.canvas );

                editorContainer.add( patternSummaryPanelContainer, 0, editorRow, 3, 1 );
            }

            editorRow++;

            outerPane.add( editorContainer, 1, 0 );
        }

        outerPane.add( fileFaultLabel, 0, 1, 2, 1 );

        // Ensures a pattern to edit: an empty list gets a default named pattern. Either branch
        // selects an item, and the selection listener then loads it through setPattern.
        if ( patternList.isEmpty() ) {
            GlitchPattern defaultPattern = new GlitchPattern();
            defaultPattern.setName( DEFAULT_PATTERN_NAME );
            patternListView.getItems().add( defaultPattern );
            patternListView.getSelectionModel().select( defaultPattern );
        } else {
            patternListView.getSelectionModel().selectFirst();
        }
    }

    /**
     * Adds a new default pattern with the first free variant of the default name, for example "New
     * Pattern 2" when "New Pattern" exists, and selects it so the editor switches to it.
     */
    private static void doAdd( ListView<GlitchPattern> patternListView ) {
        ObservableList<GlitchPattern> existingList = patternListView.getItems();
        String name = getUniqueName( existingList, DEFAULT_PATTERN_NAME );

        GlitchPattern addedPattern = new GlitchPattern();
        addedPattern.setName( name );

        existingList.add( addedPattern );

        patternListView.getSelectionModel().select( addedPattern );
    }

    /**
     * Returns baseName if no existing name matches it ignoring case; otherwise it appends " 2", "
     * 3" and so on. With "A" and "a 2" present, "A" is taken and "A 2" matches "a 2", so the
     * result is "A 3". The suffix is always added to the original baseName, never stacked.
     */
    private static String getUniqueName( ObservableList<GlitchPattern> existingList, String baseName ) {
        List<String> existingNames = existingList.stream()
            .map( glitchPattern -> glitchPattern.getName().toLowerCase() )
            .toList();

        String name = baseName;
        int i = 2;
        while ( existingNames.contains( name.toLowerCase() ) ) {
            name = baseName + " " + i;
            i++;
        }
        return name;
    }

    /**
     * Pushes the current pattern into every view: the name field, each segment button and the
     * summary canvas. It does nothing while no pattern is selected, because every step reads the
     * pattern.
     */
    public void refreshAll() {
        if ( this.pattern != null ) {
            this.nameField.setText( this.pattern.getName() );
            this.buttons.forEach( PatternSegmentButton::refresh );
            this.patternSummaryPanel.refresh();
        }
    }

    public Node getPane() {
        return this.outerPane;
    }

    /**
     * Called from the list selection listener; a null argument leaves the old drawing on screen,
     * because refreshAll skips it.
     */
    public void setPattern( GlitchPattern pattern ) {
        this.pattern = pattern;

        refreshAll();
    }

    /**
     * Listeners are kept in adding order and are never removed; each one receives the live current
     * pattern, not a copy.
     */
    public void addPatternChangeListener( PatternChangeListener listener ) {
        this.patternChangeListeners.add( listener );
    }

    private void notifyAllPatternChangeListener() {
        this.patternChangeListeners.forEach( listener -> listener.notifyPatternChange( this.pattern ) );
    }

    public interface PatternChangeListener {
        void notifyPatternChange( GlitchPattern pattern );
    }

    /**
     * Draws the whole pattern as a square wave across the full canvas width: high bits at y 10.5,
     * low bits at y 40.5, with a vertical stroke wherever a bit differs from the one before it.
     */
    private class PatternSummaryPanel {

        private final Canvas canvas;

        public PatternSummaryPanel( Pane pane ) {
            this.canvas = new Canvas();

            // Binding the width and redrawing on every width change keeps the wave scaled to the
            // available space.
            canvas.widthProperty().bind( pane.widthProperty() );
            canvas.widthProperty().addListener( ( observable, oldValue, newValue ) -> refresh() );

            // 32 + 18 = 50 pixels, tall enough for the low level at 40.5; clearRect below clears
            // the same height.
            canvas.setHeight( INDICATOR_DIMENSION + 18D );
        }

        /**
         * Reads the outer class's current pattern, so it must be called only after a pattern is
         * set; refreshAll is the guarded entry point.
         */
        public void refresh() {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect( 0, 0, canvas.getWidth(), INDICATOR_DIMENSION + 18D );

            gc.setFill( Color.BLACK );
            gc.setStroke( Color.WHITE );
            gc.setLineWidth( 1D );

            // Every bit gets an equal share of the width; for example, a 400-pixel canvas and an
            // 8-bit pattern give 50 pixels per bit.
            final double segmentWidth = canvas.getWidth() / pattern.length();

            boolean lastValue = false;

            // Half-pixel offsets center the 1-pixel strokes on pixel rows and columns, so lines
            // draw crisp instead of blurred over two pixels.
            double nextX = 0.5D;
            for (int i = 0; i < pattern.length(); i++) {
                boolean nextValue = pattern.getValue( i );

                // A level change is drawn as a vertical stroke at the left edge of the new bit.
                // The first bit has no predecessor, so lastValue's starting value is never
                // compared.
                if ( i > 0 && nextValue != lastValue ) {
                    gc.strokeLine( nextX, 10.5D, nextX, 40.5D );
                }
                double nextY = ( nextValue ) ? 10.5D : 40.5D;

                gc.strokeLine( nextX, nextY, nextX + segmentWidth, nextY );

                nextX += segmentWidth;

                lastValue = nextValue;
            }
        }
    }

    /**
     * One clickable column per bit: the 1-based index on top, a small wave piece in the middle and
     * the digit 0 or 1 below. It reads and changes the outer class's current pattern at its fixed
     * bitIndex.
     */
    private class PatternSegmentButton {

        /**
         * Y positions of the horizontal bar within the 32-pixel indicator: 27 for a low bit, 5 for
         * a high bit.
         */
        private static final int ZERO_Y = INDICATOR_DIMENSION - 5;
        private static final int ONE_Y = 5;

        private final int bitIndex;
        private final Runnable onChangeCallback;

        private final Rectangle horizontalLine;
        private final Rectangle verticalLine;

        private final Label valueLabel;

        private final Pane indicatorPane;

        private final VBox container;

        private final Label indexLabel;

        /**
         * Builds the column as a VBox of three fixed 32x32 squares, with fixed sizes so the
         * columns line up in the row. The visible state starts as low with no edge until the first
         * refresh.
         */
        public PatternSegmentButton( int bitIndex, Runnable onChangeCallback ) {
            this.bitIndex = bitIndex;
            this.onChangeCallback = onChangeCallback;

            indexLabel = new Label( Integer.toString( ( bitIndex + 1 ) ) );
            indexLabel.setMinWidth( INDICATOR_DIMENSION );
            indexLabel.setPrefWidth( INDICATOR_DIMENSION );
            indexLabel.setMaxWidth( INDICATOR_DIMENSION );
            indexLabel.setMinHeight( INDICATOR_DIMENSION );
            indexLabel.setPrefHeight( INDICATOR_DIMENSION );
            indexLabel.setMaxHeight( INDICATOR_DIMENSION );
            indexLabel.setTextAlignment( TextAlignment.CENTER );
            indexLabel.setAlignment( Pos.CENTER );
            indexLabel.setStyle( "-fx-font-weight : bold;" );

            {
                indicatorPane = new Pane();
                indicatorPane.setMinWidth( INDICATOR_DIMENSION );
                indicatorPane.setPrefWidth( INDICATOR_DIMENSION );
                indicatorPane.setMaxWidth( INDICATOR_DIMENSION );
                indicatorPane.setMinHeight( INDICATOR_DIMENSION );
                indicatorPane.setPrefHeight( INDICATOR_DIMENSION );
                indicatorPane.setMaxHeight( INDICATOR_DIMENSION );
                indicatorPane.setStyle( BACKGROUND_STYLE );

                horizontalLine = new Rectangle( INDICATOR_DIMENSION, 2D, Color.WHITE );
                horizontalLine.setX( 0 );
                horizontalLine.setY( ZERO_Y );
                indicatorPane.getChildren().add( horizontalLine );

                // A 2-pixel-wide bar of height 24, placed at y 5, so it spans y 5 to 29 and joins
                // the high and low bar positions at the left edge.
                verticalLine = new Rectangle( 2D, INDICATOR_DIMENSION - 8D, Color.WHITE );
                verticalLine.setX( 0 );
                verticalLine.setY( ONE_Y );
                verticalLine.setVisible( false );
                indicatorPane.getChildren().add( verticalLine );
            }

            valueLabel = new Label( "0" );
            valueLabel.setMinWidth( INDICATOR_DIMENSION );
            valueLabel.setPrefWidth( INDICATOR_DIMENSION );
            valueLabel.setMaxWidth( INDICATOR_DIMENSION );
            valueLabel.setMinHeight( INDICATOR_DIMENSION );
            valueLabel.setPrefHeight( INDICATOR_DIMENSION );
            valueLabel.setMaxHeight( INDICATOR_DIMENSION );
            valueLabel.setTextAlignment( TextAlignment.CENTER );
            valueLabel.setAlignment( Pos.CENTER );

            container = new VBox( indexLabel, indicatorPane, valueLabel );
            container.setAlignment( Pos.CENTER );

            // Clicking anywhere in the column toggles the bit; enter and exit switch all three
            // parts between the hover and the normal background.
            container.setOnMouseClicked( event -> doToggle() );
            container.setCursor( Cursor.HAND );
            container.setOnMouseEntered( event -> {
                indexLabel.setStyle( TITLE_HOVER_BACKGROUND_STYLE );
                valueLabel.setStyle( HOVER_BACKGROUND_STYLE );
                indicatorPane.setStyle( HOVER_BACKGROUND_STYLE );
            } );
            container.setOnMouseExited( event -> {
                indexLabel.setStyle( TITLE_BACKGROUND_STYLE );
                valueLabel.setStyle( BACKGROUND_STYLE );
                indicatorPane.setStyle( BACKGROUND_STYLE );
            } );

            container.setMinHeight( INDICATOR_DIMENSION * 3 );
            container.setMaxHeight( INDICATOR_DIMENSION * 3 );
            container.setPrefHeight( INDICATOR_DIMENSION * 3 );
        }

        /**
         * Flips this bit in the shared pattern, then runs the callback (refreshAll), informs the
         * listeners and sends the pattern to the controller.
         */
        private void doToggle() {
            boolean currentValue = pattern.getValue( this.bitIndex );
            pattern.setValue( this.bitIndex, !currentValue );

            onChangeCallback.run();

            notifyAllPatternChangeListener();

            breakerController.applyGlitchPatternChanges( pattern );
        }

        /**
         * Moves the bar to the high or low position and updates the digit. The vertical edge is
         * shown only when the previous bit differs, and the first bit never shows it.
         */
        private void refresh() {
            boolean currentValue = pattern.getValue( this.bitIndex );

            if ( currentValue ) {
                horizontalLine.setY( ONE_Y );
            } else {
                horizontalLine.setY( ZERO_Y );
            }

            if ( bitIndex > 0 ) {
                boolean precedingValue = pattern.getValue( bitIndex - 1 );

                verticalLine.setVisible( precedingValue != currentValue );
            }

            valueLabel.setText( ( currentValue ) ? "1" : "0" );
        }

        private Node getNode() {
            return this.container;
        }
    }
}
