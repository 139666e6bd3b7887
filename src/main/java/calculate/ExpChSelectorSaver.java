/*
 * Loads and saves a channel selection together with its expression as .qexp files through JavaFX
 * file dialogs, with ExpSaver doing the file reading and writing. Loading reads the file, refills
 * the ChannelSelector with each key and its (group, channel, unit), and then puts the expression
 * into the ExpressionEditor; saving collects the same data from those two controls and writes it.
 * Both methods share the last used directory, so each dialog opens where the previous one left
 * off.
 */
package calculate;

import com.elsano.qc.channelFunctions.ExpSaver;
import com.elsano.qc.channelFunctions.ExpSaver.KeyGroupChannelUnit;
import com.elsano.qc.jfxutils.controls.ExpressionEditor;
import com.elsano.qc.utils.pairs.OSErrorPair;
import com.elsano.qc.utils.triples.GrpChUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import utils.javafx.controls.ChannelSelector;

public class ExpChSelectorSaver
{
	private final ChannelSelector channelSelector;
	private final ExpressionEditor expressionEditor;
	/**
	 * Owner window for both file dialogs and for every error alert.
	 */
	private final Stage ownerStage;

	/**
	 * Parent directory of the last file picked in either dialog. It is null until a file is
	 * chosen, and it is ignored if it no longer exists.
	 */
	private File prevDir;

	public ExpChSelectorSaver(Stage ownerStage,
			ChannelSelector channelSelector,
			ExpressionEditor expressionEditor)
	{
		this.ownerStage = ownerStage;
		this.channelSelector = channelSelector;
		this.expressionEditor = expressionEditor;
	}

	public void loadExpFromFile()
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Expression File");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("Elsano Expression Files", "*.qexp"));
		if (prevDir != null && prevDir.exists())
		{
			fileChooser.setInitialDirectory(prevDir);
		}

		// A null result means the user cancelled the dialog, so nothing is changed.
		File selectedFile = fileChooser.showOpenDialog(ownerStage);
		if (selectedFile == null)
			return;

		prevDir = new File(selectedFile.getParent());

		ExpSaver expSaver = new ExpSaver();
		// The expression and channel list are read from expSaver only after this error check
		// passes.
		OSErrorPair<Boolean> loadOK = expSaver.load(selectedFile);
		if (loadOK.isError())
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(ownerStage);
			alert.setTitle("Expression Load Error");
			alert.setHeaderText("Expression Load Error");
			String message = "An error occurred loading the expression from a .qexp file";
			alert.setContentText(message);
			alert.showAndWait();
			return;
		}

		// The selector is cleared first, so a successful load leaves only the file's channels
		// selected.
		channelSelector.clearSelectedChannelsListView();

		String expression = expSaver.getExpression();
		List<KeyGroupChannelUnit> channels = expSaver.getChannels();
		for (KeyGroupChannelUnit channel : channels)
		{
			GrpChUnit grpChUnit = new GrpChUnit(channel.getGroup(), channel.getChannel(), channel.getUnit());
			String key = channel.getKey();
			// A false result means the channel is not one of the device's channels. Loading stops
			// at the first such channel, which leaves the channels added so far in the selector
			// and the editor's expression unchanged.
			boolean addOK = channelSelector.addSelectedChannel(grpChUnit, key);
			if (!addOK)
			{
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.initOwner(ownerStage);
				alert.setTitle("Expression Load Error");
				alert.setHeaderText("Expression Load Error");
				String message = "The loaded (" + grpChUnit.getChannel() + "," + grpChUnit.getGroup()
						+ ") is not one of the device channels.\n";
				message += "Either select a different saved expression or edit the current expression";
				alert.setContentText(message);
				alert.showAndWait();
				return;
			}
		}

		// This is reached only after every loaded channel was added.
		expressionEditor.setExpression(expression);
	}

	public void saveExpToFile()
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save Expression File");
		fileChooser.getExtensionFilters().add(new ExtensionFilter("Elsano Expression Files", "*.qexp"));
		if (prevDir != null && prevDir.exists())
		{
			fileChooser.setInitialDirectory(prevDir);
		}

		File selectedFile = fileChooser.showSaveDialog(ownerStage);
		if (selectedFile == null)
			return;

		prevDir = new File(selectedFile.getParent());

		List<KeyGroupChannelUnit> channels = new ArrayList<>();
		// Each entry maps a user key to its (group, channel, unit). The key is stored with the
		// channel so that loading can pass it back to addSelectedChannel.
		Map<String, GrpChUnit> selectedChannels = channelSelector.selectedChannelsMap();
		for (Entry<String, GrpChUnit> selectedChannel : selectedChannels.entrySet())
		{
			String key = selectedChannel.getKey();
			GrpChUnit grpChUnit = selectedChannel.getValue();
			String group = grpChUnit.getGroup();
			String channel = grpChUnit.getChannel();
			String unit = grpChUnit.getUnit();
			KeyGroupChannelUnit keyGrpCh = new KeyGroupChannelUnit(key, group, channel, unit);
			channels.add(keyGrpCh);
		}

		String expression = expressionEditor.getExpression();

		ExpSaver expSaver = new ExpSaver(channels, expression);

		OSErrorPair<Boolean> saveOK = expSaver.save(selectedFile);
		// Only the error is reported; prevDir has already been updated to the chosen folder.
		if (saveOK.isError())
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(ownerStage);
			alert.setTitle("Expression Save Error");
			alert.setHeaderText("Expression Save Error");
			String message = "An error occurred saving the expression to a .qexp file";
			alert.setContentText(message);
			alert.showAndWait();
		}
	}
}
