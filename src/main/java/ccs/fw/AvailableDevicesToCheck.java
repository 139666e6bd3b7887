package ccs.fw;

import ccs.CCSController;
import ccs.CCSData;
import ccs.CommonConnectionTVEntry;
import ccs.InfoOptions;

import commands.CmdStruct;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import properties.ConfigManager;

import qis.QISManager;

/**
 * Class responsible for checking whether any of the devices available to connect have available firmware updates
 * - Checks are run on a background thread whenever the device list changes
 *
 *
 */
public class AvailableDevicesToCheck {

    /**************************************
     * Private Fields
     *************************************/
    private final CCSController ccsController; // the controller operating the connection screen
    /**
     * Starts at -1, meaning no session start recorded yet; it is set on the first check call, or
     * reset whenever the 24 hour branch fires.
     */
    private long sessionStartUTC_S; // session time when the app starts up. Used to support checking for fw updates during the first 5 minutes of a session (instead of every 24 hours)

    /**
     * A key present with a null value means the device was checked and needs no update. Keys are
     * never removed, so each serial is queried at most once per instance. The map is written by one
     * background check at a time and copied before being read on the FX thread.
     */
    private final Map<String, VersionBlock> devicesChecked; // map of devices that have already been checked and their associated VersionBlock result/s, e.g. SN145501 -> VersionBlock.


    /**
     * Registers the device list listener straight away, so every later change to the controller's
     * device list triggers a check.
     */
    public AvailableDevicesToCheck (CCSController ccsController) {

        this.ccsController = ccsController;

        sessionStartUTC_S = -1;

        this.devicesChecked = new HashMap <> ();

        addListeners ();
    }


    /**
     * Every list change starts its own async check on the common pool; the checks run one at a
     * time, so a serial is recorded before the next check looks at it.
     */
    private void addListeners () {

        ccsController.getDeviceList ().addListener (new ListChangeListener <String> () {

            @Override public void onChanged (ListChangeListener.Change <? extends String> c) {

                CompletableFuture.runAsync ( () -> checkAvailableDevicesForFWUpdates ());
            }


        });

    }

    /**
     * For each of the available devices retrieve it's firmware version information and identify those which require an update.
     * - Only checks devices NOT already checked
     * - if the screen is launched for a new connection then no check is made
     */
    private synchronized void checkAvailableDevicesForFWUpdates () {

        //---If launched screen is for a new connection then don't look for firmware updates as user cannot use this connection screen to connect
        if (CCSData.getInstance().launchType == CCSData.LaunchType.NEW_CONNECTION) return;

        //---Only check for firmware updates every 24 hours or if it's the first time scanning this session
        boolean checkForFWUpdates = isCheckForFWUpdates ();
        // Returns before any network or device query when neither the 24 hour window nor the first
        // 5 minutes of the session applies.
        if (checkForFWUpdates == false) return;


        //---Obtain list of devices requiring update
        Map <String, VersionBlock> devicesRequiringUpdate = check ();
        Map <String, VersionBlock> devicesCheckedSnapshot = new HashMap <> (devicesChecked);


        //---No new firmware updates found thus reapply the state of devices already checked as requiring an update
        JavaFXUtilities.runOnFxThread ( () -> {

            // With no new updates found, rows already known to need an update are marked again.
            // Presumably the rows were rebuilt after a list change and lost their state.
            if (devicesRequiringUpdate.isEmpty ()) {

                for (Map.Entry <String, VersionBlock> entry : devicesCheckedSnapshot.entrySet ()) {

                    String deviceName = entry.getKey ();
                    VersionBlock versionBlock = entry.getValue ();

                    if (versionBlock != null) {

                        // Assumes every checked serial still has a row; a device that has left the
                        // list would give a null row here unless that lookup guards against it.
                        CommonConnectionTVEntry rowEntry = ccsController.getRowFromSerialNumber (deviceName);

                        rowEntry.setState (InfoOptions.FW_UPDATE);

                        rowEntry.setInfoButtonVersionBlock (versionBlock);
                    }
                    //---If it doesn't require an update then do nothing!!
                }
            }

            //---Update device statuses to include 'Firmware Update Required', set info button content and makes it visible
            else {

                // Only devices found in this pass are marked. Earlier hits are not reapplied when
                // at least one new update was found.
                for (Map.Entry <String, VersionBlock> entry : devicesRequiringUpdate.entrySet ()) {

                    String deviceName = entry.getKey ();
                    VersionBlock versionBlock = entry.getValue ();

                    CommonConnectionTVEntry rowEntry = ccsController.getRowFromSerialNumber (deviceName);

                    rowEntry.setState (InfoOptions.FW_UPDATE);

                    rowEntry.setInfoButtonVersionBlock (versionBlock);
                }

            }

        });
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    }


    /**
     * Method to check the devices available to connect to for firmware updates
     * -
     * @return Map
     */
    private Map <String, VersionBlock> check () {

        //---Map of devices requiring updates to return
        Map <String, VersionBlock> ccsEntriesRequiringUpdate = new HashMap <> ();

        // Blocks this background thread until the server answers; the response lines are parsed
        // per serial below.
        CmdStruct listCommand = new CmdStruct ("$list details extended");
        QISManager.getInstance ().getQISIOServerBlocking ().executeCommand (listCommand);

        List <String> listDetailsExtended = listCommand.response;



        //---Copy the list of tvEntryListObv within a synchronized block
        ObservableList <CommonConnectionTVEntry> ccsEntriesObs = ccsController.getTvEntryListObv ();
        ObservableMap <String, List <String>> scanErrors = ccsController.getScanErrors ();

        CopyOnWriteArrayList <CommonConnectionTVEntry> ccsEntries;
        // Copies the list so the loop does not iterate the live ObservableList while the FX thread
        // changes it. The lock is on this object, so it only excludes other callers that lock the
        // same instance.
        synchronized (this) {

            List <CommonConnectionTVEntry> snapshot = new ArrayList <> (ccsEntriesObs);
            ccsEntries = new CopyOnWriteArrayList <> (snapshot);
        }
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


        //---For each ccsEntry in list of available devices to connect to
        for (CommonConnectionTVEntry ccsEntry : ccsEntries) {

            String serialNum = ccsEntry.getSerialNo ();

            //---If the device has no serial number then cannot check firmware
            if (serialNum.equals ("NO_SERIAL")) continue;

            //---If device has already been checked move to next ccsEntry!
            if (devicesChecked.containsKey (serialNum) == true) continue;

            //---Skip devices present in scanErrors as this indicates the device connection is 'dead'
            if (scanErrors.containsKey (serialNum) == true) continue;


            //---extract device's FPGA and firmware version numbers
            String[] fpga_fw_version_strings = fpga_fw_version_strings (listDetailsExtended, serialNum);

            // Index 0 is FPGA and index 1 is processor/firmware, matching the order in
            // fpga_fw_version_strings.
            String fpgaVersionString = fpga_fw_version_strings[0];
            String fwVersionString = fpga_fw_version_strings[1];

            //--If KCBox may lack these values, if so skip device!!!
            if (fpgaVersionString == null) continue;

            if (fpgaVersionString.equals ("NA")) continue;

            if ((fwVersionString == null)) continue;

            if (fwVersionString.equals ("NA")) continue;


            //---Create a FWChecker for the device
            FWChecker fwChecker = new FWChecker (serialNum, fpgaVersionString, fwVersionString);
            // One HTTP request per unchecked device, run in sequence on this thread; each may take
            // up to 20 s connect plus 20 s response.
            HttpResponse <String> httpRequest = fwChecker.fwSearch ();


            //---Verify response is valid
            if (httpRequest == null) return ccsEntriesRequiringUpdate;

            int statusCode = httpRequest.statusCode ();
            // A null or non-200 response ends the whole pass and returns only the updates found so
            // far. The failing device is not recorded, so it is retried on the next pass.
            if (statusCode != 200) return ccsEntriesRequiringUpdate;

            String htmlPage = httpRequest.body ();


            //---Identify most recent release
            VersionBlock latestVersionBlock = fwChecker.latestVersionBlock (htmlPage);


            //---If device isn't in hash map insert deviceName -> null
            if (latestVersionBlock == null) {

                // Nothing parseable was found for this part number, so it is stored as null and
                // the site is not queried again for this serial.
                if (devicesChecked.containsKey (serialNum) == false) devicesChecked.put (serialNum, null);

                continue;
            }


            //---Extract ccsEntry's existing fpga and firmware version numbers
            double ccsEntry_fpgaVersionNumber = VersionBlock.fpgaVersionNumber (fpgaVersionString);
            // Parsing rules live in VersionBlock; a newer value in either field marks the device
            // as needing an update.
            double ccsEntry_fwVersionNumber = VersionBlock.fwVersionNumber (fwVersionString);

            //---Compare ccsEntry existing version numbers with latest version numbers
            boolean requiresUpdate = false;

            if (ccsEntry_fpgaVersionNumber < latestVersionBlock.fpgaVersionNumber ()) requiresUpdate = true;

            if (ccsEntry_fwVersionNumber   < latestVersionBlock.fwVersionNumber ())   requiresUpdate = true;


            //---If the device is out of date then add to return map
            if (requiresUpdate) ccsEntriesRequiringUpdate.put (serialNum, latestVersionBlock);


            //---If device isn't already contained in devicesChecked map add it now with corresponding latest VersionBlock if device requires update or null if it doesn't
            if (devicesChecked.containsKey (serialNum) == false) {

                // The map keeps the latest block only for devices that need an update, which the
                // FX-thread reapply loop depends on.
                if (requiresUpdate) devicesChecked.put (serialNum, latestVersionBlock);

                    //---add null if it doesn't require update
                else devicesChecked.put (serialNum, null);
            }

        }
        //   ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

        return ccsEntriesRequiringUpdate;
    }

    /**
     * Method to check if it's the app's first scan this session for firmware updates or if firmware updates needs to be checked
     * -- Checks firmware updates during the first 5 minutes of this app session
     * -- Checks every 24 hours otherwise
     *
     * @return boolean
     */
    private boolean isCheckForFWUpdates () {

        // Stored seconds timestamp from the app config, compared against the current epoch
        // seconds.
        long lastFWUpdateCheckUTC_S = ConfigManager.getInstance ().getAppConfigManager ().getLastFWUpdateCheckUTC_S ();

        long nowUTC_S = TimeUnit.MILLISECONDS.toSeconds (System.currentTimeMillis ());

        long elapsedTime = nowUTC_S - lastFWUpdateCheckUTC_S;

        //---Check Every 24 Hours (i.e. 86400 S)
        if (elapsedTime > 86400) {

            // The new timestamp is persisted before the check runs, so a failed network check
            // still counts toward the next 24 hours.
            ConfigManager.getInstance ().getAppConfigManager ().setLastFWUpdateCheckUTC_S (nowUTC_S);

            // Restarts the 5 minute window from this check, so scans for the next 300 s also run.
            sessionStartUTC_S = nowUTC_S;

            return true;
        }

        //---At this point it hasn't been 24 hours since the last check, so keep checking during the first 5 minutes of this app session
        if (sessionStartUTC_S == -1) sessionStartUTC_S = nowUTC_S;

        // For example, a session start of 1000 and now of 1250 gives 250 s, which is below 300, so
        // the check runs.
        long sessionTime_S = nowUTC_S - sessionStartUTC_S;

        //---Check within the first 5 Minutes (i.e. 300 S) otherwise don't check
        if (sessionTime_S < 300) return true;

        // After 300 s no checks run until the stored timestamp is over 86400 s old.
        return false;
    }


    /**
     * Extracts a device's FPGA and FW version numbers from the list $list detailed extended cmd
     * --
     *
     * @param listDetailsExtended
     * @param serialNum
     *
     * @return array
     */
    private String[] fpga_fw_version_strings (List <String> listDetailsExtended, String serialNum) {

        // A null entry means that value was not found; the caller skips the device in that case.
        String[] versionStrings = new String [] { null, null };

        // The last matching line wins, because each match overwrites the earlier values.
        for (String line : listDetailsExtended) {


            // This is a plain substring match, so one serial that is a prefix of another can match
            // the wrong line.
            if (line.contains (serialNum) == false) continue;


            //---extract Firmware i.e. Processor info
            int processorIndex = line.indexOf ("Processor:");
            int fpgaIndex = line.indexOf ("FPGA:");

            //---Example SN142310 | QTL1999-01-008 PL018 Rev0 AA, Processor:4.7, FPGA:1.21 NCM of 1 Modules
            //---Example T7 BIDB - modules not connected thus no processor or FPGA values: "SN183080 | QTL1999-04-011 (Processor:1.9,Vsys:1.18) - BIDB-Pac Rev:A (FPGA:1.4) BIDB-Pac Rev:A (FPGA:1.4) NCBIDB of 2 Modules"
            //---so processor is only read when both Processor and FPGA text are present!!!

            //---Check that processor and fpga strings retrieved
            if ((processorIndex != -1) && (fpgaIndex != -1)) {

                // Looks for a comma between "Processor:" and "FPGA:". In "Processor:4.7,
                // FPGA:1.21" the comma falls after 4.7, so this branch takes the text between
                // "Processor:" and that comma.
                int commaIndex = line.indexOf (",", processorIndex, fpgaIndex);
                if (commaIndex == -1) {

                    //---If no comma simply trim text
                    String processor = line.substring (processorIndex + "Processor:".length (), fpgaIndex).trim ();

                    // Without a comma the trimmed value is stored; an "NA" value is skipped by the
                    // caller.
                    versionStrings[ 1 ] = processor;
                }
                else {

                    //---if comma, exclude comma from text
                    String processor = line.substring (processorIndex + "Processor:".length (), commaIndex).trim ();

                    versionStrings[ 1 ] = processor;
                }
            }




            //---Extract fpga
            if (fpgaIndex ==- 1) continue;

            // The search starts at "FPGA:". For "FPGA:1.21 NCM of 1 Modules" there is no comma, so
            // the first word after the key is stored.
            int commaIndex = line.indexOf (",", fpgaIndex);
            if (commaIndex == -1) {

                //---If no comma simply trim text
                String fpga = line.substring (fpgaIndex + "FPGA:".length ()).trim ().split ("\\s+")[ 0 ];

                //---Case where device is not connected but is part of KCBox
                versionStrings[ 0 ] = fpga;
            }
            else {

                //---if comma, exclude comma from text
                String fpga = line.substring (fpgaIndex + "FPGA:".length (), commaIndex).trim ();

                versionStrings[ 0 ] = fpga;
            }

        }


        // Returns {fpga, processor}.
        return versionStrings;
    }
    /**
     * Extracts a device's FPGA and FW version numbers from a response to an array of Strings containing the numbers
     * - Example response array list entries:
     * -- >NAElsano Intelligent Test Solutions$version
     * -- >FPGA: 1.23
     * -- >Processor: 4.4
     *
     * @param cmdResponse
     */
    private String[] extract_fpga_fw_version_strings (List <String> cmdResponse) {

        // Same layout, {fpga, processor}, with each value taken after the first colon on its line.
        String[] versionStrings = new String[2];

        for (String responseLine : cmdResponse) {


            // Only one-key-per-line responses are expected; a line holding both keys would get the
            // same value in both slots.
            if (responseLine.contains ("FPGA")) {

                int colonIndex = responseLine.indexOf (":");
                if (colonIndex != -1) {

                    String versionNumber = responseLine.substring (colonIndex + 1).trim ();

                    versionStrings[0] = versionNumber;
                }

            }

            if (responseLine.contains ("Processor")) {

                int colonIndex = responseLine.indexOf (":");
                if (colonIndex != -1) {

                    String versionNumber = responseLine.substring (colonIndex + 1).trim ();

                    versionStrings[1] = versionNumber;
                }

            }

         }


        return versionStrings;
    }

}
