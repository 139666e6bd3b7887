/*
 * Gives RecordingDuration a 0.2 s maximum while recording. It checks that when the limit is
 * reached, the stream-toggle callback is called with startRecording false, even though the stream
 * state still reads STOPPED.
 */
package application.chartWindow.tabPanes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import application.StreamControlProperties;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RecordingDurationTest {

	@Test
	void reachingTheMaximumTimeAsksForAStopWhateverTheStreamStateReads() throws Exception {
		// the stream state still reads STOPPED, as it does once a stop is under way
		StreamControlProperties streamControlProperties = new StreamControlProperties();
		CompletableFuture<Boolean> start = new CompletableFuture<>();
		// The future keeps the startRecording flag of the first toggle request.
		streamControlProperties.setOnToggleStream((userInteraction, startRecording) -> start.complete(startRecording));

		RecordingDuration recordingDuration = new RecordingDuration(streamControlProperties);
		recordingDuration.setMaximumRecordingTimeSet(true);
		recordingDuration.setMaximumRecordingTimeAndUnits(0.2, "SECS");
		recordingDuration.setRecordingState(true);
		try {
			// The 5 s wait leaves ample slack over the 0.2 s limit, and shutdown runs whether or
			// not the request arrived.
			assertEquals(false, start.get(5, TimeUnit.SECONDS));
		} finally {
			recordingDuration.shutdown();
		}
	}
}
