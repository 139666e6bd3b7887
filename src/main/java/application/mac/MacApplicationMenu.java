/*
 * On macOS only, moves the main controller's menu bar into the system menu bar and builds the
 * application menu: it adds Check For Updates and Settings entries and attaches handlers to the
 * default About, Hide and Quit items. The constructor only captures the menu bar. initialiseMenu
 * must run before resetMenuName has any effect, and the isInitialised flag makes repeated
 * initialisation a no-op.
 */
package application.mac;

import appBase.AboutDialog;
import appBase.CheckForUpdatesDialog;

import appPreferences.PreferencesWindow;

import application.Globals;
import application.qpsMainController;

import com.elsano.qc.utils.OS;

import de.jangassen.MenuToolkit;

import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import properties.ConfigManager;

/**
 * Create the Mac application menu that appears in the Mac's
 * global system menu bar.
 */

public class MacApplicationMenu {
	
	/** The main controller */
	protected qpsMainController mainController;
	
	/** The menu bar */
	protected MenuBar tbMenuBar;
	
	/** The application menu */
	protected Menu macApplicationMenu;
	
	/** Is initialised */
	private boolean isInitialised;
	
	
    /**
     * Mac Application Menu.
     * 
     * @param mainController    The main controller
     */
    public MacApplicationMenu(qpsMainController mainController) {
        
        this.mainController = mainController;
        tbMenuBar = mainController.getTbMenuBar();
        isInitialised = false;
    }
    
    
    /**
     * Initialise menu.
     */
    public void initialiseMenu() {
    	
	    // Off macOS nothing is built, and a second call returns early so the extra items are not
	    // inserted twice.
	    if (!OS.isMac()) return;
	    if (isInitialised) return;
	    
	    tbMenuBar.setUseSystemMenuBar(true);
    	MenuToolkit toolkit = MenuToolkit.toolkit();
    	macApplicationMenu = toolkit.createDefaultApplicationMenu("QPS");
    	toolkit.setApplicationMenu(macApplicationMenu);
    	
    	MenuItem updatesMenuItemItem = new MenuItem("Check For Updates...");
    	updatesMenuItemItem.setOnAction((event) -> { CheckForUpdatesDialog.showWindow(); });
    	// Inserting at fixed positions 1 to 4 places these entries directly after the first
    	// default item, and each add shifts the later default items down by one.
    	macApplicationMenu.getItems().add(1, updatesMenuItemItem);
    	macApplicationMenu.getItems().add(2, new SeparatorMenuItem());
    	
    	MenuItem settingsMenuItemItem = new MenuItem("Settings...");
    	settingsMenuItemItem.setOnAction((event) -> { PreferencesWindow.showWindow(); });
    	macApplicationMenu.getItems().add(3, settingsMenuItemItem);
    	macApplicationMenu.getItems().add(4, new SeparatorMenuItem());
    	
    	ObservableList<MenuItem> menuItems = macApplicationMenu.getItems();
    	MenuItem aboutMenuitem = null;
    	MenuItem hideQPSMenuitem = null;
    	MenuItem quitMenuitem = null;
    	// Items are found by text prefix rather than by position, so the inserted entries don't
    	// disturb the lookup. If several items match a prefix, the last one wins; a prefix that
    	// matches nothing leaves its variable null, and that item gets no handler.
    	for (MenuItem menuItem : menuItems) {
    		
    		if (menuItem == null) continue;
    		
    		String menuItemText = menuItem.getText();
    		if (menuItemText == null) continue;
    		
    		if (menuItemText.startsWith("About")) {
    			aboutMenuitem = menuItem;
    		}
    		
    		if (menuItemText.startsWith("Hide QPS")) {
    			hideQPSMenuitem = menuItem;
    		}
    		
       		if (menuItemText.startsWith("Quit")) {
    			quitMenuitem = menuItem;
    		}
    	}
    	
    	if (aboutMenuitem != null) {
	    	aboutMenuitem.setOnAction((event) -> { AboutDialog.showWindow(); });
    	}
    	
    	if (hideQPSMenuitem != null) {
    		hideQPSMenuitem.setOnAction((event) -> { Globals.primaryStage.setIconified(true); });
    	}
    	
    	if (quitMenuitem != null) {
    		quitMenuitem.setOnAction((event) -> { 
    			// Window properties are saved before shutdown, and the stage is closed last.
    			ConfigManager.getInstance().getAppConfigManager().setClosingWindowProperties(Globals.primaryStage);
    	        mainController.shutdown();
    			Globals.primaryStage.close();
    		});
    	}
    	
    	isInitialised = true;
    }
  

    /**
     * Reset the application menu name.
     */
	public void resetMenuName() {

		if (!OS.isMac()) return;
		if (!isInitialised) return;
		
		// Only the text of the existing menu is set again; no items are rebuilt.
		macApplicationMenu.setText("QPS");
	}
}
