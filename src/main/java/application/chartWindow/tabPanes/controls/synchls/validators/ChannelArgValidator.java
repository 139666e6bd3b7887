/*
 * Checks a channel function table row: isValid gives the verdict and getReason a reason string.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;

public interface ChannelArgValidator {
    boolean isValid(ChannelFunctionsTableRowEntry item);

    String getReason();
}
