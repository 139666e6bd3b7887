/*
 * Represents one row's region cell in the statistics grid, built around an annotation whose start
 * record number marks where the range begins. init ties the row to a real annotation and mirrors
 * its start, deleted flag and text into JavaFX properties; initDefaultStart and initDefaultEnd
 * build synthetic "Recording Start" and "Recording End" annotations instead, the end one following
 * an outside LongProperty. DataRange sets each row's range end from the next row's start through
 * setRangeEndRecordNumber. Per-channel statistics arrive through setCompletedReadDataBufferList,
 * which bumps a counter property so listeners can refresh. Times are record numbers multiplied by
 * the sample period held in annotations.
 */
package statsGrid;

import Channels.ChannelInfoRecord;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import com.elsano.qc.utils.UnitsFormatRecord;

import dataSource.BufferDataStatsFull;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class RegionCellData extends CellDataBase
	{
	/**
	 * JavaFX CSS inline style that left-aligns text and centres it vertically.
	 */
	public static final String textStyle 	= "-fx-alignment: CENTER-LEFT;";

	/**
	 * Annotation whose start record number is this row's range start; it stays null until init or
	 * one of the initDefault methods runs, and the string getters return "ERROR" while it is null.
	 */
	public Annotation dummyAnno 				= null;
	public Annotations annotations 			= null;

	/**
	 * Set only through initDefaultStart; DataRange's comparator places such a row ahead of any
	 * other row with the same start.
	 */
	private boolean defaultStart 				= false;
	/**
	 * Set only through initDefaultEnd; it blanks the end and duration strings and is the only case
	 * in which setRangeStartRecordNumber takes effect.
	 */
	private boolean defaultEnd 					= false;

	/**
	 * Mirrors the annotation's own deleted flag through the listener added in addHandlers.
	 */
	private final BooleanProperty deletedProperty = new SimpleBooleanProperty(false); 	//!< Indicates if the annotation has been deleted, causes UI update
	/**
	 * Once addStartRecNoHandler binds it to the annotation, calling set on it throws, so init
	 * writes the value before binding.
	 */
	private final LongProperty startRecordNumberProperty = new SimpleLongProperty(-1); // indicates the start record number
	/**
	 * -1 means no end has been computed yet; invalidate puts it back to -1.
	 */
	private final LongProperty rangeEndRecordNumberProperty = new SimpleLongProperty(-1);
	/**
	 * A counter rather than a flag, so every completed read changes the value and fires listeners,
	 * even for repeated reads.
	 */
	private final IntegerProperty dataReadCompleteProperty = new SimpleIntegerProperty(0); // indicates that the data has been fully read in, need to update statistics
	/**
	 * Copies the annotation's own text-change counter, whose listener also recomputes the summary
	 * text.
	 */
	private final IntegerProperty textChangedProperty = new SimpleIntegerProperty(0); // forces the formatting to be redone

	
	/**
	 * Decides how getRecNoAsTimeString renders a time; the no-argument constructor leaves it
	 * unset.
	 */
	private RecordNumberFormat recordNumberFormat;

	/**
	 * Once initTaskTerminate sets it, nothing in this class sets it back to false.
	 */
	private boolean taskTerminate = false;
	
	// formatted start time, end time and summary text
	private final StringProperty observableStartTimeProperty = new SimpleStringProperty();
	private final StringProperty observableEndTimeProperty = new SimpleStringProperty();
	/**
	 * Updated only by the text-change listener from addHandlers, so rows built by the initDefault
	 * methods never fill it.
	 */
	private final StringProperty observableTextProperty = new SimpleStringProperty();
	
	/**
	 * The row has no annotation yet, so init or an initDefault method must run before any
	 * record-number getter is used.
	 */
	public RegionCellData(RecordNumberFormat recordNumberFormat)
		{
		this.recordNumberFormat = recordNumberFormat;	
		}
	
	/**
	 * Same as the one-argument constructor followed by init, so the row starts out tracking the
	 * given annotation.
	 */
	public RegionCellData(RecordNumberFormat recordNumberFormat,Annotations annotations,Annotation anno)
		{
		this.recordNumberFormat = recordNumberFormat;	
		
		init(annotations, anno);	
		}

	public RegionCellData()
		{
		
		}
	
	//------------------------------------------------------------------------------------------
	// Initializes the helper class
	//------------------------------------------------------------------------------------------
	public void init(Annotations annotations, Annotation anno)
		{
		this.annotations = annotations;
		dummyAnno = anno;
		
		// Seeds the start property before addHandlers binds it, because set on a bound property
		// throws.
		getStartRecordNumberProperty().set(dummyAnno.getStartRecordNumber());

		addHandlers();
		}
	
	//------------------------------------------------------------------------------------------
	// Marks that the task should terminate
	//------------------------------------------------------------------------------------------
	public void initTaskTerminate()
		{
		taskTerminate = true;
		}
	
	//------------------------------------------------------------------------------------------
	// checks whether task terminate was called
	//------------------------------------------------------------------------------------------
	public boolean isTaskTerminate()
		{
		return taskTerminate;
		}
	
	//------------------------------------------------------------------------------------------
	// Initialises this row with a virtual start point
	//------------------------------------------------------------------------------------------
	public void initDefaultStart(Annotations annotations, long datasetStartRecNo)
		{
		// No handlers are added here, so the start property keeps the value set below and is not
		// bound to the synthetic annotation.
		this.annotations = annotations;
		setDefaultStart(true);
		getStartRecordNumberProperty().set(datasetStartRecNo);
		// The annotation is built after the property is set, so later changes to its start are not
		// mirrored into this row's start property.
		dummyAnno = new Annotation(AnnotationTypes.ANNOTATION, datasetStartRecNo, -1, "Recording Start");
		}
	
	//------------------------------------------------------------------------------------------
	// The statistics for the region cells
	//------------------------------------------------------------------------------------------
	private final List<List<RegionCellChannelStats>> regionCellChannelStatsLists = new ArrayList<List<RegionCellChannelStats>>();
	
	//------------------------------------------------------------------------------------------
	// Used to return the statistics list for this object
	//------------------------------------------------------------------------------------------
	public List<List<RegionCellChannelStats>> getRegionCellChannelStatsLists()
		{
		return regionCellChannelStatsLists;
		}
	
	protected void setCompletedReadDataBufferList(int idx,SourceDataBufferList readDataBufferList)
		{
		// Pads with nulls so that index idx exists; for example, with size 1 and idx 3 it adds
		// three nulls, making size 4.
		while (regionCellChannelStatsLists.size() <= idx)
			{
			regionCellChannelStatsLists.add(null);
			}
		
		List<RegionCellChannelStats> rccsl = new ArrayList<RegionCellChannelStats>(readDataBufferList.bufferList.size());
		
		// Removing and reinserting at idx keeps the size unchanged, so this replaces the slot
		// rather than shifting later lists.
		regionCellChannelStatsLists.remove(idx);
		regionCellChannelStatsLists.add(idx, rccsl);
		
		for (SourceDataBuffer sdb : readDataBufferList.bufferList)
			{
			rccsl.add(new RegionCellChannelStats(sdb));
			}

		// Signalled only after the new list is filled, so listeners read the complete statistics
		// for this index.
		setDataReadComplete();
		}
	
	//------------------------------------------------------------------------------------------
	// Initialises this row with a virtual end point
	//------------------------------------------------------------------------------------------
	private LongProperty endRecNo;
	/**
	 * Kept so that unbindProperties can detach it from the outside end-of-recording property.
	 */
	private EndRecNoListener endRecNoListener = null;
	
	/**
	 * Copies each new end-of-recording number into the synthetic annotation's start; being a
	 * static class, it holds only that annotation and not the enclosing row.
	 */
	private static class EndRecNoListener implements ChangeListener<Number>
		{
		private final Annotation dummyEndOfRecordingAnno;
		
		public EndRecNoListener(Annotation dummyAnno)
			{
			this.dummyEndOfRecordingAnno = dummyAnno;
			}
		
		@Override
		public void changed(ObservableValue<? extends Number> observable,Number oldRecNo, Number newRecNo)
			{	
			// Through the binding made in addStartRecNoHandler, this also updates the row's start
			// property and its formatted start time.
			dummyEndOfRecordingAnno.setStartRecordNumber(newRecNo.longValue());
			}
		}
	
	/**
	 * Makes this row track the end of the recording: the synthetic annotation starts at endRecNo's
	 * current value and then follows it through the listener.
	 */
	public void initDefaultEnd(Annotations annotations,LongProperty endRecNo)
		{
		this.annotations = annotations;
		setDefaultEnd(true);
			{
			this.endRecNo = endRecNo;
			dummyAnno = new Annotation(AnnotationTypes.ANNOTATION, endRecNo.get(), -1, "Recording End");
						
			endRecNoListener = new EndRecNoListener(dummyAnno);
			
			endRecNo.addListener(endRecNoListener);
			}
		
		// Only the start binding is added; the deleted and text listeners that init installs are
		// not needed for a synthetic annotation.
		addStartRecNoHandler();
		}

	//------------------------------------------------------------------------------------------
	// Gets the current time as a string
	//------------------------------------------------------------------------------------------
	private String getRecNoAsTimeString(long recNo)
		{
		
			{
			long dt_nS = 0;
			if (annotations != null)
				{
				// The value read here is the sample period in nS.
				// If there are no annotations it falls back to 0, so every time formats as 0.
				dt_nS = annotations.getSamplePeriod_nS();
				}	
			
			// Example: with divider -1, record 1234567 formats as "1,234,567" whatever the sample
			// period is.
			return recordNumberFormat.format(recNo, dt_nS);
			}
		}

	//------------------------------------------------------------------------------------------
	// Gets the current time as a string
	//------------------------------------------------------------------------------------------
	public String getRecNoAsTimeString()
		{
		return getRecNoAsTimeString(dummyAnno.getStartRecordNumber());
		}
	
	//------------------------------------------------------------------------------------------
	// Gets the current time as a string
	//------------------------------------------------------------------------------------------
	private String getRecNoAsTimeStringRaw(long recNo)
		{
		// This needs annotations to be non-null; unlike the formatted variant, there is no
		// fallback here.
		return Long.toString(recNo * annotations.getSamplePeriod_nS());
		}

	//------------------------------------------------------------------------------------------
	// Gets the current time as a string
	//------------------------------------------------------------------------------------------
	public String getRecNoAsTimeStringRaw()
		{
		return getRecNoAsTimeStringRaw(dummyAnno.getStartRecordNumber());
		}
	
	//------------------------------------------------------------------------------------------
	// Gets the current formatted name (and value)
	//------------------------------------------------------------------------------------------
	@Override
	public String getFormattedValueString()
		{
		// Puts the formatted start time and the summary text on separate lines.
		return getValueString("\n");
		}

	//------------------------------------------------------------------------------------------
	// Gets the current formatted name (and value)
	//------------------------------------------------------------------------------------------
	public String getValueString(String seperator)
		{
		if (dummyAnno == null)
			{
			// The two "ERROR" parts keep the same two-part shape as the normal result.
			return "ERROR" + seperator + "ERROR";
			}
		else
			{
			return getRecNoAsTimeString() + seperator + getAnnotationSummary();
			}
		}

	//------------------------------------------------------------------------------------------
	// Gets the start time as a raw string
	//------------------------------------------------------------------------------------------
	public String getStartRecNoAsTimeRaw()
		{
		if (dummyAnno == null)
			{
			return "ERROR";
			}
		else
			{
			return getRecNoAsTimeStringRaw();
			}
		}

	//------------------------------------------------------------------------------------------
	// Gets the end time as a raw string
	//------------------------------------------------------------------------------------------
	public String getEndRecNoAsTimeRaw()
		{
		if (dummyAnno == null)
			{
			return "ERROR";
			}
		else
			{
			if (isDefaultEnd())
				{
				// A default end row has no real range end, so the end cell is blank.
				return " ";
				}
			else
				{
				// Until DataRange assigns an end, this uses -1 and so yields the negated sample
				// period.
				return getRecNoAsTimeStringRaw(getRangeEndRecordNumber());
				}
			}
		}
	
	//------------------------------------------------------------------------------------------
	// Gets the first non-empty line of the annotation text
	//------------------------------------------------------------------------------------------
	public String getAnnotationSummary()
		{
		if (dummyAnno != null)
			{
			List<String> text = dummyAnno.getText();
			// Returns the first line that is not empty, or an empty string when every line is
			// empty or there are no lines.
			return text.stream().filter(s -> !s.isEmpty()).findFirst().orElse("");
			}
		else
			{
			return "ERROR";
			}
		}

	//------------------------------------------------------------------------------------------
	// Gets the start record number as the sort value
	//------------------------------------------------------------------------------------------
	@Override
	public double getValue()
		{
		// Rows without an annotation sort as if they started at record 0.
		return dummyAnno == null ? 0 : dummyAnno.getStartRecordNumber();
		}

	//------------------------------------------------------------------------------------------
	// Compare method to sort items
	//------------------------------------------------------------------------------------------
	@Override
	public int compareTo(CellDataBase arg0)
		{
		// Orders cells by start record number, so rows sort in time order.
		return Double.compare(getValue(), arg0.getValue());
		}
	
	//------------------------------------------------------------------------------------------
	// Gets the start record number
	//------------------------------------------------------------------------------------------
	public long getRangeStartRecordNumber()
		{
		// Requires an annotation; the null checks in the string getters do not cover this method.
		return dummyAnno.getStartRecordNumber();
		}

	//------------------------------------------------------------------------------------------
	// Sets the start
	//------------------------------------------------------------------------------------------
	public void setRangeStartRecordNumber(long value)
		{
		// amend bottom values only
		
		if (defaultEnd)
			{
			// Only default end rows accept a new start; on any other row the call does nothing,
			// which is why DataRange's copy of shared starts changes only such rows.
			observableStartTimeProperty.set(getRecNoAsTimeString(value));
			// Setting the annotation's start also fires the bound start property's listener, which
			// formats the same time again.
			dummyAnno.setStartRecordNumber(value);
			}
		}
	
	//------------------------------------------------------------------------------------------
	// This adds the event handlers to the object
	//------------------------------------------------------------------------------------------
	private void addHandlers()
		{
		addStartRecNoHandler();
		
		// annotation has been deleted..
		
		dummyAnno.getDeletedProperty().addListener(
				(observable,oldValue,newValue) ->
					{ 
					// Forwards deletion so the grid can react without watching the annotation
					// directly.
					deletedProperty.set(newValue);
					});

		dummyAnno.getTextChangedProperty().addListener(
				(observable,oldValue,newValue) ->
					{ 
					// Copying the counter value first means that listeners on this row's text
					// counter fire even though the summary itself is recomputed on the next line.
					getTextChangedProperty().set(newValue.intValue());
					observableTextProperty.set(getAnnotationSummary());
					});
		}
		
	//------------------------------------------------------------------------------------------
	// This adds the start recno handler
	//------------------------------------------------------------------------------------------
	private void addStartRecNoHandler()
		{
		// The binding comes before the listener, so the listener reacts only to later changes and
		// the formatted start time stays unset until the first one.
		getStartRecordNumberProperty().bind(dummyAnno.getStartRecordNumberProperty());
		
		getStartRecordNumberProperty().addListener(
				(observable,oldValue,newValue) ->
					{ 
					observableStartTimeProperty.set(getRecNoAsTimeString(newValue.longValue()));
					});
		
		
		}
	
	//------------------------------------------------------------------------------------------
	// This invalidates the current time to get records from
	//------------------------------------------------------------------------------------------
	public void invalidate()
		{
		// -1 marks the end as unknown; it goes through the setter so that the formatted end text
		// is updated too.
		setRangeEndRecordNumber((long) -1);
		}

	public BooleanProperty getDeletedProperty()
		{
		return deletedProperty;
		}

	public LongProperty getStartRecordNumberProperty()
		{
		return startRecordNumberProperty;
		}

	// marks that the text has changed
	public IntegerProperty getTextChangedProperty()
		{
		return textChangedProperty;
		}

	public boolean isDefaultStart()
		{
		return defaultStart;
		}

	private void setDefaultStart(boolean defaultStart)
		{
		this.defaultStart = defaultStart;
		}

	public boolean isDefaultEnd()
		{
		return defaultEnd;
		}

	private void setDefaultEnd(boolean defaultEnd)
		{
		this.defaultEnd = defaultEnd;
		}

	public LongProperty getRangeEndRecordNumberProperty()
		{
		return rangeEndRecordNumberProperty;
		}

	public long getRangeEndRecordNumber()
		{
		return rangeEndRecordNumberProperty.get();
		}

	
	public void setRangeEndRecordNumber(long value)
		{
		// The text is formatted before the property changes, so listeners on the end property
		// already find matching text.
		observableEndTimeProperty.set(getRecNoAsTimeString(value));
		rangeEndRecordNumberProperty.set(value);
		}

	//--------------------------------------------------------------------------------
	// Gets the property that controls if a statistics read has completed
	//--------------------------------------------------------------------------------
	public IntegerProperty getDataReadCompleteProperty()
		{
		return dataReadCompleteProperty;
		}

	public void setDataReadComplete()
		{
		// Each call adds one; listeners compare by value, so every call produces a change event.
		dataReadCompleteProperty.set(dataReadCompleteProperty.get()+1);
		}

	public void unbindProperties()
		{
		// Only rows built with initDefaultEnd registered this listener.
		if (endRecNo != null)
			{
			endRecNo.removeListener(endRecNoListener);
			}
		
		// Unbinding a property that is not bound has no effect, so every property can be unbound
		// here regardless of how the row was built.
		dataReadCompleteProperty.unbind();
		deletedProperty.unbind();
		rangeEndRecordNumberProperty.unbind();
		startRecordNumberProperty.unbind();
		textChangedProperty.unbind();
		}

	public long getRecNoAsTimeLong(long recNo)
		{
		// Time is in the sample period's units; for example, record 1000 with a 20000 nS period
		// gives 20,000,000 nS. annotations must be set.
		return recNo * annotations.getSamplePeriod_nS();
		}
	
	public String getStartRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord)
		{
		if (unitsFormatRecord == null)
			{
			return getStartRecNoAsTimeRaw();
			}
		else
			{
			// Converted to double because UnitsFormatRecord.format takes a double.
			double rn = getRecNoAsTimeLong(dummyAnno.getStartRecordNumber());
			
			return unitsFormatRecord.format(rn);
			}
		}
	
	public String getEndRecNoAsTimeRaw(UnitsFormatRecord unitsFormatRecord)
		{
		if (unitsFormatRecord == null)
			{
			return getEndRecNoAsTimeRaw();
			}
		else
			{
			if (dummyAnno == null)
				{
				return "ERROR";
				}
			else
				{
				if (isDefaultEnd())
					{
					return " ";
					}
				else
					{
					double rn = getRecNoAsTimeLong(getRangeEndRecordNumber());
					
					return unitsFormatRecord.format(rn);
					}
				}
			}
		}
	
	private long getDuration()
		{
		// Length in records; for example, start 100 and end 350 give 250.
		return getRangeEndRecordNumber() - getRangeStartRecordNumber();
		}
	
	public String getDurationAsTimeRaw()
		{
		if (dummyAnno == null)
			{
			return "ERROR";
			}
		else
			{
			if (isDefaultEnd())
				{
				return " ";
				}
			else
				{
				// Converts the record count of the range into a raw time string, such as 250
				// records at 20 nS giving "5000".
				return getRecNoAsTimeStringRaw(getRangeEndRecordNumber() - getRangeStartRecordNumber());
				}
			}
		}

	public String getDurationAsTimeRaw(UnitsFormatRecord unitsFormatRecord)
		{
		if (unitsFormatRecord == null)
			{
			return getDurationAsTimeRaw();
			}
		else
			{
			if (dummyAnno == null)
				{
				return "ERROR";
				}
			else
				{
				if (isDefaultEnd())
					{
					return " ";
					}
				else
					{
					// Same duration as the raw variant, but formatted in the units the caller
					// passes.
					double rn = getRecNoAsTimeLong(getDuration());
					
					return unitsFormatRecord.format(rn);
					}
				}
			}
		}
	
	/**
	 * Statistics for one channel over a span of records, starting from one buffer and extended by
	 * append.
	 */
	public static class RegionCellChannelStats
		{
		public BufferDataStatsFull statsProp;
		public ChannelInfoRecord cir;
		public String name;
		public String group;
		public long startRecordNo;
		public long endRecordNo;
		
		public RegionCellChannelStats(SourceDataBuffer sdb)
			{
			cir = sdb.getChanelDefinition();
			name = cir.name;
			group = cir.getGroup();
			// The cast requires the buffer's statistics object to be a BufferDataStatsFull.
			statsProp = (BufferDataStatsFull) sdb.bufferDataStats;
			startRecordNo = sdb.getStartRecNumber();
			endRecordNo = sdb.getEndRecNumber();
			}

		public void append(SourceDataBuffer sdb)
			{
			// The start stays at the first buffer's start; only the end moves forward, and the
			// appended statistics are merged in.
			this.endRecordNo = sdb.getEndRecNumber();
			
			BufferDataStatsFull sbdStats = (BufferDataStatsFull) sdb.bufferDataStats;
			
			statsProp.merge(sbdStats);
			}
		
		public long getSampleTime_nS()
			{
			return cir.getSampleTime_nS();
			}
		}
	}
