/*
 * Checks rows whose function is firFilter against the filter sets loaded from the application
 * configuration. The filter name in argument 1 must be loaded, and its recorded sample rate must
 * equal the chart window's current sample rate, expressed as whole microseconds. Rows with any
 * other function pass unchecked. In multi-rate mode the sample rate comes from the group whose
 * channel list contains the source channel named in argument 2. That group is tracked in
 * grpNumber, a field the lambda can assign. Failures show an error dialog and return false, and
 * getReason returns null.
 */
package application.chartWindow.tabPanes.controls.synchls.validators;

import application.ChartWindowController;
import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.ChannelFunctionsTableRowEntry;
import application.sampleTime.SampleTimeControl;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;

import properties.ConfigManager;

public class FilterChannelArgValidator implements ChannelArgValidator{

    /**
     * Index of the sample-rate combo box to read; it is reset to 0 on every isValid call and kept
     * as a field because a lambda cannot assign a local.
     */
    private int grpNumber;
    @Override
    public boolean isValid(ChannelFunctionsTableRowEntry item) {
        String content = "";
        boolean check = true;
        String filterName = "";
        try {
            // A null function name throws here and is handled by the catch block as a
            // function-definition error.
            if (!item.getFunctionName().equals("firFilter")) {
                return true;
            }
            List<String> loadedFilterNames = ConfigManager.getInstance().getAppConfigManager().getFilterNames();
            Map <String, String> filterMap = ConfigManager.getInstance().getAppConfigManager().getFilterMap();
            ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
            SampleTimeControl chartWindowSampleTime = chartWindowController.getSampleTimeController().getSampleTimeControl();
            List<ComboBox<String>> combos = chartWindowSampleTime.comboBoxes();
            // Group 0 is the default, so in single-rate mode the first combo box is always used.
            grpNumber = 0;
            if (chartWindowController.getSampleTimeController().getSampleTimeState().isMultiRate()) {
                Map<Integer, ListView<String>> groupLists = chartWindowSampleTime.getGroupListViews(
                        chartWindowController.getSampleTimeController().getSampleTimeState().isLive(),
                        chartWindowController.getSampleTimeController().getSampleTimeState().isMultiRate());
                if (groupLists!=null) {
                    groupLists.forEach((integer, stringListView) -> {
                        for (String channel: stringListView.getItems()) {
                            // extractString takes the name out of "chan(name,v)" in argument 2,
                            // e.g. "chan(temp1,v)" gives "temp1". If it does not match,
                            // requireNonNull throws into the catch block. Matching is by
                            // substring, so "temp1" also matches "temp10", and when several groups
                            // match, the last one visited wins.
                            if (channel.contains(Objects.requireNonNull(extractString(item.getFunctionArguments().get(2))))) {
                                grpNumber = integer;
                            }
                        }
                    });
                }
            }
            // With no combo boxes there is no sample rate to compare against, so the row is
            // accepted.
            if (combos.size()==0) {
                return true;
            }
            String sampleRate = combos.get(grpNumber).getValue();
            // The combo value becomes an integer microsecond string ending in "us" so it can be
            // compared as text with the filterMap values.
            sampleRate = convertToMicroseconds(sampleRate);
            filterName = "";
            filterName = item.getFunctionArguments().get(1);
            // Both the name lookup and the rate comparison are exact string matches, so a stored
            // rate of "1ms" would never equal a converted "1000us".
            if (loadedFilterNames.contains(filterName)) {
                if (!filterMap.get(filterName).equals(sampleRate)) {
                    content += "Error! Selected synthetic channel sample rate does not match the current sample rate. Please select a different filter set or change the sample rate. \n" +
                            "Name: " + item.getChannelName() + "\n" +
                            "Filter Name: " + filterName + " Sample Rate: " + filterMap.get(filterName);
                    check = false;
                }
            } else {
                content += "Error! The provided filter name does not match a loaded filter set. \n" +
                        "Name: " + item.getChannelName() + "\n" +
                        "Filter Name: " + filterName;
                check = false;
            }
            // The single dialog call reports whichever of the two failure messages was built.
            if (!check) {
                UserMessageDialog.showError("Synthetic firFilter Channel", content,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                    UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
            // A firFilter row that matches its filter set and sample rate is accepted.
            return check;
        } catch (NullPointerException e) {
            // Any NullPointerException above ends here as a generic definition error. Causes
            // include a null function name, an unmatched source argument, or a loaded filter name
            // with no filterMap entry.
            content += "Error! The provided channel contains some errors in the function definition. \n" +
                    "Name: " + item.getChannelName();
            UserMessageDialog.showError("Synthetic firFilter Channel", content,
                UserMessageDialog.DuplicateBehaviour.REPLACE,
                UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                UserMessageDialog.NotificationBehaviour.ACTIVE);
            return false;
        }
    }
    @Override
    public String getReason() {
        // Always null; this validator reports failures only through the dialog.
        return null;
    }

    /**
     * Returns the text between "chan(" and ",v)" at the first match anywhere in input, or null
     * when there is none; a null input makes matcher throw NullPointerException.
     */
    private String extractString(String input) {
        // Define the pattern
        Pattern pattern = Pattern.compile("chan\\(([^,]+),v\\)");

        // Create a matcher with the input and the pattern
        Matcher matcher = pattern.matcher(input);

        // Check if the pattern matches and extract the group if found
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Converts a time string through a UnitConverter set to "uS" and returns the numeric part
     * truncated to an int with "us" appended, e.g. a value of 12.7 becomes "12us".
     */
    private String convertToMicroseconds(String sampleRate) {
        UnitConverter usConverter = new UnitConverter("uS");
        ObjectObjectPair<Double, UnitConverter.Unit> tu_us = usConverter.convertToBaseUnits(sampleRate);
        double t = tu_us.getP();
        UnitConverter.Unit u = tu_us.getQ();
        return (int) t + "us";
    }

}
