package dataSource;

import dataSource.buffers.SourceDataBuffer;

public class PixelPerfectReduction {

	private double[] data;
	private int dataLength;

	private double reqDataPoints;

	private long start;
	private int bandIdx;

	private int bandOffset;

	private int bandSize;
	private int lowerBandSize, upperBandSize;			//for handling multizoom
	public final static int stripeLength = 4;

	private BufferDataStats bufferDataStats = null;

	private int useUpperBandCount;

	private boolean stackUppderBandsToLHS = false;

	private double reqZoom, zoomTotaliser;			//multizoom using the actual zoom constant and an accumulator
	private int bandSizeTotaliser;

	public PixelPerfectReduction(){}

	public void initialise(SourceDataBuffer sdb, int bandSize, boolean normaliseStart, BufferDataStats bufferDataStats){
		// -1 marks a single-zoom request, so updateBandSize keeps returning the fixed band size.
		upperBandSize = -1;		//indicate to getNextPPStripe that this is a single-zoom request
		lowerBandSize = -1;
		this.bandSize = bandSize;
		commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
	}

	public void initialise(SourceDataBuffer sdb, int reqDataLength, double zoom, boolean normaliseStart, BufferDataStats bufferDataStats){

		//calc band sizes
		reqZoom = zoom;
		zoomTotaliser = 0;
		bandSizeTotaliser = 0;
		// Non-integer zooms mix two band widths, e.g. zoom 2.5 gives lower bands of 2 and upper
		// bands of 3 records.
		lowerBandSize = (int)Math.floor(zoom);
		upperBandSize = (int)Math.ceil(zoom);
		dataLength = sdb.getValidDataElementLen();
		// Integer division by the stripe length: a request of 2000 values gives 500 pixels, and a
		// length not divisible by 4 drops its remainder.
		reqDataPoints = reqDataLength / stripeLength;			//divide by stripelen to establish req no pixels

		if(stackUppderBandsToLHS){
			
			//multiband, stacking upper bands to left of view
	
			int remainder = (int) (dataLength - (reqDataPoints * lowerBandSize));
	
			if(remainder <= 0){
				useUpperBandCount = 0;									//avoids overbanding a request that's too small for the zoom
				bandSize = lowerBandSize;
			}else{
				// Enough upper bands to absorb the records left over, e.g. 1010 records at 500
				// pixels of 2 leaves 10, so ceil(10/3) = 4 bands of 3 go first.
				useUpperBandCount = (int)Math.ceil((double)remainder/upperBandSize);
				bandSize = upperBandSize;
			}
			
		}else{
			
			//multiband, spreading any need for upper bands evenly along dataset
			
			bandSize = lowerBandSize;
		}

		bandOffset = 0;

		commonInit(sdb, bandSize, normaliseStart, bufferDataStats);
	}

	private void commonInit(SourceDataBuffer sdb, int bandSize, boolean normaliseStart, BufferDataStats bufferDataStats){
		data = sdb.getDataDouble();
		dataLength = sdb.getValidDataElementLen();
		this.bufferDataStats = bufferDataStats;

		if(sdb.getStartRecNumber() < 0){
			this.start = 0;
		}else{
			this.start = sdb.getStartRecNumber();
		}

		bandOffset = 0;

		if(normaliseStart){
			// Aligns the first band to a multiple of bandSize in absolute record numbers, e.g.
			// start 1003 with band 4 gives bandIdx 3, so the first stripe covers only the last
			// record of that band.
			this.bandIdx = (int)(start % bandSize);
		}else{
			this.bandIdx = 0;
		}

		localMinMax.clearAll();

	}

	private double[] retVal = new double[stripeLength];
	private final BufferDataStatsMinMax localMinMax = new BufferDataStatsMinMax();

	/**
	 * Returns the next PPR stripe (if available)
	 * @return the stripe, or null when the data is exhausted
	 */
	public double[] getNextPPStripe(long sampleTime_nS){

		boolean needGTE_4 = true;
		int endOffset;
		int currentBandSize;

		// Null once the read position reaches the valid data length, which ends the caller's loop.
		if(bandOffset + bandIdx >= dataLength){
			return null;
		}

		// Must run exactly once per stripe, because the multi-zoom counters advance on each call.
		bandSize = updateBandSize();

		if(bandIdx > 0){
			// A partial first band of four records or fewer is emitted as raw points rather than
			// aggregated, and later bands then start at bandOffset = bandSize - bandIdx.
			if((bandSize - bandIdx <= 4)){
				currentBandSize = bandSize - bandIdx;
				bandIdx = 0;
				getDataLT_4(retVal, currentBandSize);
				bufferDataStats.calcStats(true, retVal, 0, retVal.length, sampleTime_nS);
				bandOffset = currentBandSize;
				needGTE_4 = false;
			}else{
				needGTE_4 = true;
			}
		}

		if(needGTE_4){

			currentBandSize = bandSize - bandIdx;
			endOffset = bandOffset + currentBandSize;

			if(endOffset > dataLength){
				endOffset = dataLength;
			}

			// The tail of the buffer may hold fewer than four records, so those are padded out by
			// repeating the last value.
			if((endOffset - bandOffset) < 4){

				getDataLT_4(retVal, endOffset - bandOffset);
				bufferDataStats.calcStats(true, retVal, 0, retVal.length, sampleTime_nS);
				bandOffset += (endOffset - bandOffset);
				bandIdx = 0;

			}else{

				retVal[0] = data[bandOffset];

				// Turns negative zero into zero so the first point of the stripe always carries a
				// positive sign.
				if(retVal[0] == -0.0){
					retVal[0] = 0;
				}

				// localMinMax is cleared for each stripe so the min and max cover this band only,
				// while bufferDataStats keeps accumulating over the whole buffer.
				localMinMax.clearAll();
				bufferDataStats.calcStats(true, data, bandOffset, Integer.min(endOffset - bandOffset, currentBandSize), sampleTime_nS);
				localMinMax.calcStats(true, data, bandOffset, Integer.min(endOffset - bandOffset, currentBandSize), sampleTime_nS);
				retVal[1] = localMinMax.min;
				retVal[2] = localMinMax.getMax();
				retVal[3] = data[endOffset - 1];

				bandOffset += currentBandSize;
				bandIdx = 0;

			}
		}

		return retVal;
	}

	private int updateBandSize() {
		
		//support multi-zoom, optionally stacking the upper bands to the left of the view
		
		//if this is not a multi-zoom request, then just return the band size passed on init
		
		if(upperBandSize == -1) {
			return bandSize;
		}else {
			if(stackUppderBandsToLHS){
				if(useUpperBandCount <= 0){
					return lowerBandSize;
				}else{
					useUpperBandCount--;
					return upperBandSize;
				}
			}else{
				
				int retBand;
				
				// Spreads the upper bands evenly: whenever the ideal running total passes the
				// total actually used, a wider band catches up. At zoom 2.5 this gives 2,3,2,3...
				if(zoomTotaliser > bandSizeTotaliser) {
					retBand = upperBandSize;
				}else {
					retBand = lowerBandSize;
				}
				
				bandSizeTotaliser += retBand;
				zoomTotaliser += reqZoom;
			
				return retBand;
			}
		}
	}

	private double[] getDataLT_4(double[] retVal, int availableData){

		// Sentinel for slots not filled from data; the loop below replaces it with the previous
		// value.
		retVal[1] = Double.MIN_VALUE;
		retVal[2] = Double.MIN_VALUE;
		retVal[3] = Double.MIN_VALUE;

		retVal[0] = data[bandOffset + bandIdx];

		// Reads past the end of the data are dropped, and the fill loop that follows covers the
		// empty slots.
		try{
			switch(availableData){
			case 2:
				retVal[2] = data[bandOffset + bandIdx + 1];
				break;

			case 3:
				retVal[1] = data[bandOffset + bandIdx + 1];
				retVal[2] = data[bandOffset + bandIdx + 2];
				break;
			}
		}catch(IndexOutOfBoundsException e){

		}

		//fill out any over-run data with the last valid
		for(int i=1; i < retVal.length; i++){
			if(retVal[i] == Double.MIN_VALUE){
				retVal[i] = retVal[i-1];
			}
		}

		return retVal;
	}

	/**
	 * Writes one 4-point stripe into four consecutive buffer slots starting at dataIdx.
	 */
	public static void stripeToBufferListData(SourceDataBuffer sdb, int dataIdx, double[] pprStripe){
					sdb.setValue(dataIdx + 0, pprStripe[0]);
					sdb.setValue(dataIdx + 1, pprStripe[1]);
					sdb.setValue(dataIdx + 2, pprStripe[2]);
					sdb.setValue(dataIdx + 3, pprStripe[3]);
	}
}
