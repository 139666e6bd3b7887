/*
 * Holds a sample engine's stream type, base sample rate and hardware averaging options, and turns
 * the rate into a sample period in microseconds.
 */
package measure;

import java.util.ArrayList;
import java.util.List;

public class SampleEngine {
	
	public enum StreamType {
		PPM ("PPM"),
    	UNKNOWN("UNKNOWN");
	
		private final String streamType;
		
		StreamType(String streamType) {
			this.streamType = streamType;
		}

		@SuppressWarnings("hiding")
		public String getStreamType() {
			return streamType;
		}
		
		/**
		 * Only the exact, case-sensitive string PPM maps to PPM, and anything else gives UNKNOWN.
		 */
		public static StreamType makeStreamType(String streamType) {
			StreamType sType = UNKNOWN;
			if (streamType.equals("PPM"))
				sType =	PPM;
			return sType;
		}
	};
	
    protected StreamType streamType;
    protected long baseRate;
	protected List<String> hwAveraging;
	
	
	public SampleEngine() {
		this.streamType = StreamType.UNKNOWN;
		this.baseRate = 0;
		this.hwAveraging = new ArrayList<String>();
	}
	
	/**
	 * The list reference is kept as given, so the caller and getHwAveraging share one list.
	 */
	public SampleEngine (StreamType streamType, long baseRate, List<String> hwAveraging) {
		this.streamType = streamType;
		this.baseRate = baseRate;
		this.hwAveraging = hwAveraging;
	}

	public StreamType getStreamType() {
		return streamType;
	}

	public long getBaseRate() {
		return baseRate;
	}

	public List<String> getHwAveraging() {
		return hwAveraging;
	}
	
	/**
	 * Period is 1e6 / baseRate truncated, so a rate of 3 gives 333333.33 and then 333333, and a
	 * zero rate returns -1.
	 */
	public int baseRateUS() {
		if (baseRate == 0)
			return -1;
		double t  = (1.0/(double)baseRate);
		t = t * 1000000.0;
		return (int)t;
	}
	
}
