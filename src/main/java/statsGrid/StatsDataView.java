/*
 * Wraps a stream source's view so that statistics can be read over a range of record numbers. The
 * constructor only marks the object valid when createView(0) returns a view. In that case it also
 * keeps lastRecordProperty in step with the view's last record number each time the source's
 * FX-synced size changes. groupedSourceDataBufferLists sends a stats-flagged read request and
 * blocks the calling thread until the reply arrives. shutdown detaches the listener and closes the
 * view in the background.
 */
package statsGrid;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.ReadRequestBlock;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDetails;
import dataSource.StreamSource;
import dataSource.StreamSourceView;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsDataView {
	private static final Logger LOGGER = LoggerFactory.getLogger(StatsDataView.class);

	private final StreamSourceView dataView;
	private final StreamSource streamSource;				// Data Source
	/**
	 * Becomes true only when the constructor obtained a non-null view; every accessor below
	 * dereferences dataView directly.
	 */
	private boolean isValid = false;							// is this stream source ready to plot data.
	public LongProperty lastRecordProperty = new SimpleLongProperty(0);

	private ChangeListener<Number> FXSyncListener = null;
	/**
	 * The same queue is handed to every read request, and the caller then takes the reply from it,
	 * one reply per request.
	 */
	private final LinkedBlockingQueue<GroupedSourceDataBufferLists> readReplyQ = new LinkedBlockingQueue<>();
	
	private SourceDataBufferListErrorCode readRequestErrorCode;
	/**
	 * Shared with the read request so that progress can be polled through getProgressPercentage;
	 * it is reset to 0 at the start of each request.
	 */
	private final AtomicInteger progressPercentage = new AtomicInteger();

	public StatsDataView(StreamSource streamSource) {
		this.streamSource = streamSource;
		dataView = streamSource.createView(0);
		if(dataView != null) {
			// The listener is stored in a field so that shutdown can remove exactly this instance
			// later.
			streamSource.streamSizeFXSynced.addListener(FXSyncListener = new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					lastRecordProperty.set(dataView.getLastRecordNumber());
				}
			});
			streamSource.initFXSync();

			setValid(true);
		}
	}

	public GroupedSourceDataBufferLists groupedSourceDataBufferLists(long startRecNo, long endRecNo) {
		DeviceChannels deviceChannels = streamSource.getDeviceChannels();

		long recLength = endRecNo - startRecNo;
		int buffSize = 1024;
		// Asks for 1024 output buckets across the range, so records 0 to 10240 give a zoom of 10.0
		// records per bucket.
		double zoom = (double) recLength/buffSize;
		progressPercentage.set(0);
		BufferDataStats[] bufferDataStats = BufferDataStats.makeArrayBufferDataStatsFull(deviceChannels.size());
		ReadRequestBlock rrb = new ReadRequestBlock(readReplyQ, buffSize, zoom, deviceChannels, startRecNo, -1, bufferDataStats, -1, -1, progressPercentage);
		rrb.statsFlag = true;
		dataView.readData(rrb);

		GroupedSourceDataBufferLists dataBufferGroupList = null;
		
		try {
			// Blocks until a reply is put on the queue; if interrupted, null is returned and
			// readRequestErrorCode keeps the value from the previous request.
			dataBufferGroupList = readReplyQ.take();
		} catch (InterruptedException exception) {
			LOGGER.error("Error during group data read", exception );
			return null;
		}
		
		// Keeps the reply's error code so that callers can inspect it through
		// getReadRequestErrorCode after the call.
		readRequestErrorCode = dataBufferGroupList.errorCode;
		return dataBufferGroupList;
	}
	
	public AtomicInteger getProgressPercentage() {
		return progressPercentage;
	}
	
	public void shutdown() {
		if(FXSyncListener != null) {
			try {
				// Any exception thrown while removing the listener is ignored, so the view
				// shutdown below still runs.
				streamSource.streamSizeFXSynced.removeListener(FXSyncListener);
			} catch(Exception e) {}
		}
		
		if(dataView != null) {
			// Runs shutdownNoDelete on the common pool, so shutdown returns without waiting for
			// the view to close.
			CompletableFuture.runAsync(dataView::shutdownNoDelete);
		}
	}
	
	public long getFirstRecordNumber() { return dataView.getFirstRecordNumber(); }
	/**
	 * The first record number is multiplied by the sample period, which is in nanoseconds, and the
	 * result is converted to microseconds.
	 */
	public long getFirstRecordTimeUS() { return getFirstRecordNumber() * streamSource.getSamplePeriod_nS() / 1000; }
	
	public boolean isValid() { return isValid; }
	public void setValid(boolean isValid) { this.isValid = isValid; }

	public SourceDetails[] getDetails() { return dataView.getDetails(); }
	
	public SourceDataBufferListErrorCode getReadRequestErrorCode() { return readRequestErrorCode; }
}
