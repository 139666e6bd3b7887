/*
 * Drives DeviceDataPoll with a lambda device that records each command it is sent and blocks on a
 * "gate" command. Entries can therefore be queued while the poll thread is held, and their send
 * order then depends only on queue priority. Latches signal when the gate is reached and when
 * three or four commands have been sent. The short sleep lets any unwanted extra send show up
 * before the exact list comparison. A UIUpdater is created on the FX thread, which is why the
 * toolkit is started first.
 */
package deviceControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commands.CmdStruct;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device poll thread sends user actions before one-off reads, and those before the regular
 * polls, which wait while polling is disabled; an entry already queued is not sent twice.
 */
class DeviceDataPollTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit is already running
        }
    }

    /**
     * The handler only sends the command. Its GUI update does nothing, and it returns no
     * completion property.
     */
    private static DataPollEntry entry(String command) {
        return new DataPollEntry(new DataPollEntry.DataPollEntryHandler() {
            @Override
            public void executePoll(DeviceCommandInterface dci) {
                dci.executeCommand(new CmdStruct(command));
            }

            @Override
            public void executeGUIUpdate() {
            }

            @Override
            public IntegerProperty getGUIUpdateCompleteProperty() {
                return null;
            }
        }, false, null);
    }

    @Test
    void actionsGoFirstAndPollsWaitWhileDisabled() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        CountDownLatch gateReached = new CountDownLatch(1);
        CountDownLatch gateOpen = new CountDownLatch(1);
        CountDownLatch threeSent = new CountDownLatch(3);
        CountDownLatch fourSent = new CountDownLatch(4);
        // "gate" holds the poll thread until gateOpen is released, for at most 5 s. Every command,
        // the gate included, is added to sent and counts down both latches.
        DeviceCommandInterface device = cmd -> {
            if (cmd.command.equals("gate")) {
                gateReached.countDown();
                try {
                    gateOpen.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            sent.add(cmd.command);
            threeSent.countDown();
            fourSent.countDown();
        };
        CompletableFuture<UIUpdater> uiUpdater = new CompletableFuture<>();
        // The UIUpdater is created on the FX thread through runLater, and get waits at most 5 s
        // for it.
        Platform.runLater(() -> uiUpdater.complete(new UIUpdater()));
        DeviceDataPoll deviceDataPoll = new DeviceDataPoll(device, uiUpdater.get(5, TimeUnit.SECONDS));

        deviceDataPoll.setPollEnable(false);
        deviceDataPoll.addAsInteractive(entry("gate"));
        // Waiting until the thread is stuck inside the gate ensures that all four entries below
        // are queued before any of them can be sent.
        assertTrue(gateReached.await(5, TimeUnit.SECONDS));
        DataPollEntry action = entry("sig:5v:volt 3300");
        deviceDataPoll.addAsDataPoll(entry("run:int?"));
        deviceDataPoll.addAsInteractiveResponse(entry("sig:5v:volt?"));
        // The same action object is added twice; the expected list holds it only once.
        deviceDataPoll.addAsInteractive(action);
        deviceDataPoll.addAsInteractive(action);
        gateOpen.countDown();

        assertTrue(threeSent.await(5, TimeUnit.SECONDS));
        // Gives the thread time to send a duplicate or the disabled poll, either of which would
        // make the exact comparison fail.
        Thread.sleep(200);
        assertEquals(List.of("gate", "sig:5v:volt 3300", "sig:5v:volt?"), sent);

        // Enabling polling releases the queued "run:int?" as the fourth and last send.
        deviceDataPoll.setPollEnable(true);
        assertTrue(fourSent.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("gate", "sig:5v:volt 3300", "sig:5v:volt?", "run:int?"), sent);
        deviceDataPoll.stop();
    }
}
