/*
 * Wraps a QISSocketConnection, sends text commands to QIS and exposes the results to JavaFX code.
 * executeCommand returns early when the connection is down, then forwards the command and scans
 * the reply for a device communication fault so it can show a dialog. While polling is on, a
 * single-thread scheduler runs refreshDeviceList and then refreshScanErrors once a second. Each
 * issues a command, drops the last reply line and pushes the result into an observable list or map
 * on the FX thread, where bound UI can react. shutdown stops polling, closes the socket and stops
 * the scheduler, in that order.
 */
package qis;

import commands.CmdStruct;

import application.userMessages.UserMessageDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elsano.qc.jfxutils.JavaFXUtilities;

import deviceControl.DeviceCommandInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QISIOServer implements DeviceCommandInterface
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QISIOServer.class);

    private final QISSocketConnection connection;
    /**
     * A single thread means the two refreshes in one poll run one after the other and never
     * overlap with the next poll.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Changed only inside runOnFxThread, so listeners attached by UI code are called on the FX
     * thread.
     */
    private final ObservableList<String> deviceList = FXCollections.observableArrayList();
    /**
     * Keys are the device names found in the scan-errors JSON, and each value is that device's
     * list of error strings.
     */
    private final ObservableMap<String, List<String>> scanErrors = FXCollections.observableHashMap();
    /**
     * Null while polling is off; enableDevicePolling uses null or cancelled as the sign that a new
     * schedule is needed.
     */
    private ScheduledFuture<?> devicePollFuture;

    public QISIOServer(QISSocketConnection connection)
    {
        this.connection = connection;
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Refreshes the device list. It will execute the list command and update the
     * {@code deviceList} observable list on the JavaFX thread.
     */
    private void refreshDeviceList()
    {
        if (!isConnected())
        {
            return;
        }
        CmdStruct cmd = new CmdStruct();
        cmd.command = "$list details extended";
        executeCommand(cmd);
        // The reply is copied before the last line is dropped, so cmd.response itself is not
        // changed. An empty reply gives an empty list, which clears deviceList.
        List<String> entries = new ArrayList<>(cmd.response);
        if (!entries.isEmpty())
        {
            entries.removeLast();
        }
        JavaFXUtilities.runOnFxThread(() ->
        {
            // Comparing first avoids a clear followed by addAll when nothing changed, so list
            // listeners are not fired on every one-second poll.
            if (!deviceList.equals(entries))
            {
                deviceList.clear();
                deviceList.addAll(entries);
            }
        });
    }

    private void refreshScanErrors()
    {
        if (!isConnected())
        {
            return;
        }
        CmdStruct cmd = new CmdStruct();
        cmd.command = "$scanerrors";
        executeCommand(cmd);
        List<String> entries = new ArrayList<>(cmd.response);
        if (!entries.isEmpty())
        {
            entries.removeLast();
        }
        // The reply lines are joined with newlines so that JSON spread over several lines parses
        // as one document.
        String jsonString = String.join("\n", entries);
        try
        {
            // If the text is not a JSON object, the parse or the getAsJsonObject cast throws and
            // is caught below, so scanErrors keeps its previous contents for that poll.
            JsonObject parsed = JsonParser.parseString(jsonString).getAsJsonObject();

            JavaFXUtilities.runOnFxThread(() ->
            {
                // The keys are copied first because removing entries while iterating the map's
                // live key set would throw ConcurrentModificationException.
                Set<String> existingDeviceErrors = new HashSet<>(scanErrors.keySet());
                existingDeviceErrors.forEach(device ->
                {
                    if (!parsed.has(device))
                    {
                        scanErrors.remove(device);
                    }
                });
                // Each device value is read as an array of strings and put as a new list. Every
                // listed device is therefore replaced on every poll, even when its errors are
                // unchanged.
                parsed.entrySet().forEach(entry ->
                {
                    String device = entry.getKey();
                    List<String> errors = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(error -> errors.add(error.getAsString()));
                    scanErrors.put(device, errors);
                });
            });
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to parse scan errors JSON", e);
        }
    }

    public void showQISTerminal()
    {
        if (!isConnected())
        {
            return;
        }
        CmdStruct cmd = new CmdStruct();
        cmd.command = "$showterminal";
        executeCommand(cmd);
    }

    public void showQISTerminal(String command)
    {
        if (!isConnected())
        {
            return;
        }
        CmdStruct cmd = new CmdStruct();
        // The extra text goes after a single space in the same command line.
        cmd.command = "$showterminal " + command;
        executeCommand(cmd);
    }

    public void hideQISTerminal()
    {
        if (!isConnected())
        {
            return;
        }
        CmdStruct cmd = new CmdStruct();
        cmd.command = "$hideterminal";
        executeCommand(cmd);
    }

    public boolean isQISTerminalShowing()
    {
        if (!isConnected())
        {
            return false;
        }
        CmdStruct cmd = new CmdStruct();
        cmd.command = "$isterminalshowing";
        executeCommand(cmd);
        // With no reply the terminal counts as hidden; otherwise only the first line is checked,
        // ignoring case, against YES.
        if(cmd.response.isEmpty())
        {
            return false;
        }
        String response = cmd.response.getFirst();
        return response.equalsIgnoreCase("YES");
    }

    public void shutdownQIS()
    {
        if (!isConnected())
        {
            return;
        }
        CmdStruct cmd = new CmdStruct();
        cmd.command = "$shutdown";
        executeCommand(cmd);
    }

    public void shutdown()
    {
        // Polling is stopped before the socket is closed so that no new refresh starts against a
        // closing connection. scheduledExecutorService.shutdown() lets a task that is already
        // running finish rather than interrupting it.
        enableDevicePolling(false);
        connection.forceClose();
        scheduledExecutorService.shutdown();
    }

    public boolean isConnected()
    {
        return connection.isValid() && connection.socketIsOpen();
    }

    public void enableDevicePolling(boolean enable)
    {
        if (enable)
        {
            // Calling this with true while a schedule is active does nothing, so polling is never
            // scheduled twice.
            if (devicePollFuture == null || devicePollFuture.isCancelled())
            {
                // An initial delay of 0 runs the first refresh at once. With scheduleAtFixedRate,
                // a run that takes longer than a second delays the next one instead of overlapping
                // it.
                devicePollFuture = scheduledExecutorService.scheduleAtFixedRate(() ->
                {
                    refreshDeviceList();
                    refreshScanErrors();
                }, 0, 1, TimeUnit.SECONDS);
            }
        }
        else
        {
            if (devicePollFuture != null)
            {
                // cancel(false) does not interrupt a refresh that is in progress, so one last
                // update may still reach the FX thread after polling is disabled.
                devicePollFuture.cancel(false);
                devicePollFuture = null;
            }
        }
    }

    @Override
    public void executeCommand(CmdStruct cmd)
    {
        if (!isConnected())
        {
            // The failure is reported as a reply line instead of an exception, so callers that
            // read cmd.response see it like any other QIS reply.
            cmd.response.add("Fail: No QIS connection found\r\n>");
            return;
        }
        connection.executeCommand(cmd);

        if (!cmd.response.isEmpty())
        {
            // Check for Device Communication Fault in response
            boolean deviceCommsFault = cmd.response.stream()
                                                   .anyMatch(s -> s.contains("Device Communication Fault"));

            if (deviceCommsFault)
            {
                LOGGER.warn("Device Communication Fault detected in response");
                // The duplicate and show behaviours passed here govern how this dialog is handled
                // when faults repeat across commands, which can happen once a second while
                // polling.
                UserMessageDialog.showError("Device Communication Fault", """
                        A fault occurred while communicating with the device.
                        
                        This may be due to a physical connection fault, a network issue or a problem with the device itself.
                        QPS may no longer reflect the correct state of the device.
                        
                        Attempting to reconnect to the device might resolve the issue, but if the problem persists please check the device and its connections.
                        """, UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        }
    }

    /**
     * Uses the connection's bulk data path and skips the communication-fault scan that
     * executeCommand performs.
     */
    public void executeBulkDataCommand(CmdStruct cmd)
    {
        if (!isConnected())
        {
            cmd.response.add("Fail: No QIS connection found\r\n>");
            return;
        }
        connection.executeBulkDataCommand(cmd);
    }

    /**
     * Returns the live observable list itself; it should be changed only through the polling
     * above.
     */
    public ObservableList<String> getDeviceList()
    {
        return deviceList;
    }

    public ObservableMap<String, List<String>> getScanErrors()
    {
        return scanErrors;
    }
}
