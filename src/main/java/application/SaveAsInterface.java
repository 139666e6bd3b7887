package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface SaveAsInterface {

        /**
         * Both save methods return a String.
         */
        String saveAllData();

        String saveAndOpen();
        
		// Interface defining method to enable/disable menu item.
		ReadOnlyBooleanProperty canSave();
        
}
