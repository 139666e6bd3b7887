package application.chartWindow.tabPanes.controls.autoanno;

import com.elsano.channels.ChannelManager;

import java.util.Map;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import utils.pairs.StringPair;

/**
 * Table of the trigger auto-annotations, one row per rule, filtered by the group and channel chosen
 * in the control. Its buttons open the add/edit dialog or delete and clear rules.
 */
public class TriggerAutoAnnoTable
{
	/**
	 * Last id handed to a new rule; the dialog increments it before each add.
	 */
	protected static int rowCounter = 0;

	protected final TriggerAutoAnnoControl triggerAutoAnnoControl;
	protected final TableView<AutoAnnotationTableRowEntry> table;

	private final ChannelManager channelManager;
	private final AutoAnnotationManager autoAnnotationManager;

	public TriggerAutoAnnoTable(TriggerAutoAnnoControl triggerAutoAnnoControl, ChannelManager channelManager,
								AutoAnnotationManager autoAnnotationManager)
	{
		this.triggerAutoAnnoControl = triggerAutoAnnoControl;
		this.channelManager = channelManager;
		this.autoAnnotationManager = autoAnnotationManager;

		table = new TableView<>();
		table.setPrefHeight(200);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

		// One popup cell object supplies the cell factory for all four columns.
		AutoAnnoPopupTextFieldTableCell<AutoAnnotationTableRowEntry, String> popupCell = new AutoAnnoPopupTextFieldTableCell<>(this);
		table.getColumns().add(column("Group", "group", popupCell));
		table.getColumns().add(column("Channel", "channel", popupCell));
		table.getColumns().add(column("Condition", "condition", popupCell));
		table.getColumns().add(column("Annotation", "annotation", popupCell));
	}

	private TableColumn<AutoAnnotationTableRowEntry, String> column(String title, String property,
			AutoAnnoPopupTextFieldTableCell<AutoAnnotationTableRowEntry, String> popupCell)
	{
		TableColumn<AutoAnnotationTableRowEntry, String> column = new TableColumn<>(title);
		// PropertyValueFactory finds the value by this name on the row entry. A name that does not
		// match gives empty cells, not an error.
		column.setCellValueFactory(new PropertyValueFactory<>(property));
		column.setCellFactory(popupCell.forTableColumnWithPopup());
		// Cells are never edited in place. Rules change only through the dialog the buttons open.
		column.setEditable(false);
		return column;
	}

	/**
	 * Wires the control's add, edit, delete and clear buttons; the buttons must exist by now.
	 */
	protected void createButtonHandlers()
	{
		// -1 because a new rule has no id yet. The dialog takes the next id from rowCounter.
		triggerAutoAnnoControl.addButton.setOnAction(event ->
				new TriggerAutoAnnotationDialog(this, TriggerAutoAnnotationDialog.AddEditMode.ADD, -1, channelManager).show());

		triggerAutoAnnoControl.editButton.setOnAction(event -> {
			AutoAnnotationTableRowEntry selectedRow = table.getSelectionModel().getSelectedItem();
			// With nothing selected the button does nothing.
			if (selectedRow != null) {
				new TriggerAutoAnnotationDialog(this, TriggerAutoAnnotationDialog.AddEditMode.EDIT, selectedRow.getId(), channelManager).show();
			}
		});

		triggerAutoAnnoControl.deleteButton.setOnAction(event -> {
			AutoAnnotationTableRowEntry selectedRow = table.getSelectionModel().getSelectedItem();
			if (selectedRow == null) {
				return;
			}
			int id = selectedRow.getId();
			// When no group and channel is found for the id, only the table row is removed.
			StringPair groupChannel = triggerAutoAnnoControl.groupChannelFromID(id);
			if (groupChannel != null) {
				// The key has the form "group:channel", e.g. "Power:V1", and must match the keys
				// of the manager's map.
				String key = groupChannel.getKey() + ":" + groupChannel.getValue();
				GroupChannelAnnotations groupChannelAnnotations = triggerAutoAnnoControl.getGroupChannelAnnotations(key);
				groupChannelAnnotations.removeAutoAnnotation(id);
				// A group and channel left without rules is dropped.
				if (groupChannelAnnotations.size() == 0) {
					autoAnnotationManager.getGroupChannelAnnotations().remove(key);
				}
			}
			// The row leaves the table even when no stored rule matched its id.
			table.getItems().remove(selectedRow);
		});

		triggerAutoAnnoControl.clearButton.setOnAction(event -> {
			triggerAutoAnnoControl.clearGroupChannelAnnotations();
			table.getItems().clear();
		});
	}

	/**
	 * Shows the rules of the given group and channel; "All" matches every group or channel.
	 */
	protected void update(String group, String channel)
	{
		// The table is rebuilt from scratch, so its row order follows the map's iteration order.
		table.getItems().clear();
		for (Map.Entry<String, GroupChannelAnnotations> entry : autoAnnotationManager.getGroupChannelAnnotations().entrySet()) {
			GroupChannelAnnotations groupChannelAnnotations = entry.getValue();
			// group and channel must not be null. "All" is compared with case, while names are
			// compared ignoring case.
			boolean groupMatches = group.equals("All") || group.equalsIgnoreCase(groupChannelAnnotations.getGroup());
			boolean channelMatches = channel.equals("All") || channel.equalsIgnoreCase(groupChannelAnnotations.getChannel());
			if (groupMatches && channelMatches) {
				for (AutoAnnotation autoAnnotation : groupChannelAnnotations.getAutoAnnotations()) {
					table.getItems().add(autoAnnotation.toTableRow(groupChannelAnnotations.getGroup(), groupChannelAnnotations.getChannel()));
				}
			}
		}
	}

	protected void addRow(AutoAnnotationTableRowEntry rowEntry)
	{
		table.getItems().add(rowEntry);
	}

	/**
	 * @return the row with this id, or null when the table has none
	 */
	protected AutoAnnotationTableRowEntry getRow(int id)
	{
		// Linear scan. If two rows share an id, the first one wins.
		for (AutoAnnotationTableRowEntry row : table.getItems()) {
			if (row.getId() == id) {
				return row;
			}
		}
		return null;
	}

	protected void refreshTable()
	{
		// Redraws the cells, e.g. after a row entry was changed in place rather than replaced.
		table.refresh();
	}
}
