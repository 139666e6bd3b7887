package application.chartWindow.tabPanes.controls;

import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import java.text.DecimalFormat;

/**
 * The {@link SampleAveraging} class implementation
 */
public class SampleAveraging
{
	/**
	 * Sample-rate divisor for every time conversion; zero would divide by zero and give infinite
	 * or NaN times.
	 */
	private int baseRateHZ;
	/**
	 * Held in microseconds; 0 until set, as the single-argument constructor leaves it unset.
	 */
	private double sampleTimeUS;
	/**
	 * Defaults to 3, the upper end of the range the setters enforce.
	 */
	private int numberDecimalPlaces = 3;

	/**
	 * Sets the current sample rate
	 * @param baseRateHZ - The base rate in Hz
	 */
	public SampleAveraging( int baseRateHZ )
	{
		this.baseRateHZ = baseRateHZ;
	}

	/**
	 * Sets the current sample rate and the averaging sample time
	 * @param baseRateHZ - The base rate in Hz
	 * @param sampleTimeUS - The current sample time (in microseconds)
	 */
	public SampleAveraging(int baseRateHZ, double sampleTimeUS )
	{
		this.baseRateHZ = baseRateHZ;
		this.sampleTimeUS = sampleTimeUS;
	}

	/**
	 * Sets the current base rate (in Hz), sample time (in microseconds), and number of decimal places (0-3) for the
	 * formatting
	 * @param baseRateHZ - The base rate in Hz
	 * @param sampleTimeUS - The current sample time (in microseconds)
	 * @param numberDecimalPlaces - The number decimal places to support
	 * @throws IllegalArgumentException if numberDecimalPlaces is < 0 or > 3
	 */
	public SampleAveraging(int baseRateHZ, double sampleTimeUS, int numberDecimalPlaces) throws IllegalArgumentException
	{
		// Range check runs before any field is set, so a rejected call leaves no half-built
		// instance.
		if ( numberDecimalPlaces < 0 || numberDecimalPlaces > 3 )
			throw new IllegalArgumentException("Argument numberDecimalPlaces should be in the range [0:3]" );

		this.baseRateHZ = baseRateHZ;
		this.sampleTimeUS = sampleTimeUS;
		this.numberDecimalPlaces = numberDecimalPlaces;
	}

	/**
	 * Returns the current base rate in Hz
	 * @return {@link int}
	 */
	public int getBaseRateHz()
	{
		return baseRateHZ;
	}

	/**
	 * Sets the Base Rate in Hz
	 * @param baseRateHZ - The base rate in Hz
	 */
	public void setBaseRateHz(int baseRateHZ)
	{
		this.baseRateHZ = baseRateHZ;
	}

	/**
	 * Returns the sample time in microseconds
	 * @return {@link double}
	 */
	public double getSampleTimeUS()
	{
		return sampleTimeUS;
	}

	/**
	 * Sets the averaging sample time in microseconds
	 * @param sampleTimeUS - The current sample time (in microseconds)
	 */
	public void setSampleTimeUS(double sampleTimeUS)
	{
		this.sampleTimeUS = sampleTimeUS;
	}

	/**
	 * Returns the number of decimal places configured
	 * @return {@link int}
	 */
	public int getNumberDecimalPlaces()
	{
		return numberDecimalPlaces;
	}

	/**
	 * Sets the number of decimal places for formatting numbers
	 * @param numberDecimalPlaces - The number of decimal places (0-3)
	 * @throws IllegalArgumentException if numberDecimalPlaces is < 0 or > 3
	 */
	public void setNumberDecimalPlaces(int numberDecimalPlaces)  throws IllegalArgumentException
	{
		// Same [0:3] range as the constructor; format() only has patterns for 1 to 3 places.
		if ( numberDecimalPlaces < 0 || numberDecimalPlaces > 3 )
			throw new IllegalArgumentException("Argument numberDecimalPlaces should be in the range [0:3]" );

		this.numberDecimalPlaces = numberDecimalPlaces;
	}

	/**
	 * Returns the sample time representation
	 * @return {@link String}
	 */
	public String sampleTimeUnitString()
	{
		return sampleTimeUnitString_double();
	}

	/**
	 * Returns the sample time representation
	 * @param integer - If set to true, the conversion is an integer value. Set to false for floating point conversion.
	 * @return {@link String}
	 */
	public String sampleTimeUnitString(boolean integer)
	{
		String timeString;
		if(integer)
			timeString = sampleTimeUnitString_int();
		else
			timeString = sampleTimeUnitString_double();
		return timeString;
	}

	/**
	 * Returns the sample time representation as an integer
	 * @return {@link String}
	 */
	private String sampleTimeUnitString_int()
	{
		ObjectObjectPair<Double, String> pair = reduceTime(sampleTimeUS, "uS");
		// Truncates rather than rounds, so 1.9 mS displays as "1mS".
		int timInt = (int)(double)pair.getP();
		return timInt + pair.getQ();
	}

	/**
	 * Returns the sample time representation as floating point
	 * @return {@link String}
	 */
	private String sampleTimeUnitString_double()
	{
		ObjectObjectPair<Double, String> pair = reduceTime(sampleTimeUS, "uS");
		String timeFormatted = format(pair.getP());
		return timeFormatted + pair.getQ();
	}

	/**
	 * Sets the current sampling time from the HW Recording average time command
	 * @param recAve - The recave hardware string
	 * @throws IllegalArgumentException if the Rec:Ave string is an invalid or unsupported format
	 */
	public void fromRecAve( final String recAve )  throws IllegalArgumentException
	{
		// Only the text before the first colon is the averaging token; a string with no colon is
		// rejected.
		int colonIndex = recAve.indexOf(":");
		if ( colonIndex == -1 )
			throw new IllegalArgumentException("Invalid Rec:Ave string" );

		String preColon = recAve.substring(0, colonIndex);
		preColon = preColon.trim();
		// Overwrites the stored sample time; a token that is not a number makes parseInt throw
		// NumberFormatException here.
		sampleTimeUS = hwAveragingToSampleTimeUS(preColon);
	}

	/**
	 * Converts the HW Averaging string (ie 1, 1024, 16k) to the associated sample time in micro seconds.
	 * @param hwAveraging The HW averaging string
	 * @return {@link double}
	 */
	public double hwAveragingToSampleTimeUS(String hwAveraging) throws IllegalArgumentException
	{
		String numberSamples = hwAveragingToNumberSamples(hwAveraging);
		// Unknown suffixes pass through unchanged, so "64k" or "abc" throws NumberFormatException.
		double rateUS = Integer.parseInt(numberSamples);
		// A sample count of 0 is treated as one sample, so the time never drops to zero.
		if ( rateUS == 0.0 )
			rateUS = 1.0;
		// Example: 16k at a 250000 Hz base rate gives 16384 / 250000 * 1e6 = 65536 uS.
		rateUS /= baseRateHZ;
		rateUS *= 1000000.0f;
		return rateUS;
	}
	
	/**
	 * Convert the HW Averaging string (ie 1, 1024, 16k,..) into the associated number of samples
	 * @param hwAveraging - The HwAveraging string
	 * @return {@link String}
	 */
	public String hwAveragingToNumberSamples( final String hwAveraging )
	{
		// Only 1k to 32k are mapped; any other string, plain numbers included, is returned as is.
		String numberSamples = hwAveraging;
		// 1k to 32k sample counts
		if (hwAveraging.equals("1k"))
		{
			numberSamples = "1024";
		}
		else if (hwAveraging.equals("2k"))
		{
			numberSamples = "2048";
		}
		else if (hwAveraging.equals("4k"))
		{
			numberSamples = "4096";
		}
		else if (hwAveraging.equals("8k"))
		{
			numberSamples = "8192";
		}
		else if (hwAveraging.equals("16k"))
		{
			numberSamples = "16384";
		}
		else if (hwAveraging.equals("32k"))
		{
			numberSamples = "32768";
		}
		return numberSamples;
	}
	
	/**
	 * Converts the number of number of samples (HW representation) supplied to the associated sample time.
	 * @param hwSamples - The HW hwSamples string
	 * @return {@link String} or null if the string is not a supported HW sample count
	 */
	public String hwSamplesToTimeUnits( final String hwSamples )
	{
		double time;
		// Only these exact lowercase keys match; "16HW" falls through to null.
		switch (hwSamples)
		{
			// hw samples
			case "0hw":
				// "0hw" is timed as one sample, the same way a zero count is handled in
				// hwAveragingToSampleTimeUS.
				time = 1.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "2hw":
				time = 2.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "4hw":
				time = 4.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "8hw":
				time = 8.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "16hw":
				time = 16.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "32hw":
				time = 32.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "64hw":
				time = 64.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "128hw":
				time = 128.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "256hw":
				time = 256.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "512hw":
				time = 512.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "1khw":
				time = 1024.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "2khw":
				time = 2048.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "4khw":
				time = 4096.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "8khw":
				time = 8192.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "16khw":
				time = 16384.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			case "32khw":
				time = 32768.0 / baseRateHZ;
				time *= 1000000.0f;
				break;
			default:
				time = -1.0;
		}
		
		// -1.0 is the not-found marker; no real case can produce it as base rates here are
		// positive counts.
		if (time == -1.0)
			return null;
		
		// Convert the whole microseconds to a human readable time
		final int timeInt = (int)time;
		return Utilities.timeHumanReadable(timeInt, "uS", numberDecimalPlaces );
	}

	/**
	 * Reduces the time to the smallest HW supported time, ie 1000 uS becomes 1 mS
	 * @param time The time
	 * @param units The time units
	 * @return {@link ObjectObjectPair<Double,String>} of the new time and units.
	 */
	public ObjectObjectPair<Double,String> reduceTime(double time, String units)
	{
		UnitConverter uc;
		// Trim to S, mS, uS, nS
		uc = new UnitConverter(UnitConverter.Unit.nS);
		// Normalises any input unit to nanoseconds first so the steps below always start from the
		// same unit.
		ObjectObjectPair<Double,UnitConverter.Unit> timeNS = uc.convertToBaseUnits(time, UnitConverter.Unit.makeUnit(units));
		time = timeNS.getP();
		units = "nS";
		// Each step divides only while the value is still 1000 or more, so 1500000 nS becomes 1.5
		// mS and seconds are the top unit.
		if (time >= 1000.0f) {time /= 1000.0f; units = "uS";}
		if (time >= 1000.0f) {time /= 1000.0f; units = "mS";}
		if (time >= 1000.0f) {time /= 1000.0f; units = "S";}
		return new ObjectObjectPair<Double,String>(time, units);
	}
	
	/**
	 * Expands the time to the largest HW supported time, ie 1000 mS becomes 1 S
	 * @param time {@link double}
	 * @param units {@link String} representation of the time
	 * @return {@link ObjectObjectPair<Double,String>}
	 */
	public ObjectObjectPair<Double,String> expandTime(double time, String units)
	{
		UnitConverter uc;
		uc = new UnitConverter(UnitConverter.Unit.S);
		ObjectObjectPair<Double,UnitConverter.Unit> timeS = uc.convertToBaseUnits(time, UnitConverter.Unit.makeUnit(units));
		time = timeS.getP();
		units = "S";
		// Uses <= so exactly 1 S also steps down, giving 1000 mS; a 0 input steps all the way to 0
		// nS.
		if (time <= 1.0f) {time *= 1000.0f; units = "mS";}
		if (time <= 1.0f) {time *= 1000.0f; units = "uS";}
		if (time <= 1.0f) {time *= 1000.0f; units = "nS";}
		return new ObjectObjectPair<Double,String>(time, units);
	}

	/**
	 * Formats the double value to a string with an appropriate number of decimal places as required.
	 * @param number The number to format.
	 * @return {@link String}
	 */
	public String format( double number )
	{
		// Whole values print without a decimal point regardless of the configured places.
		if ( Utilities.isInteger(number) )
		{
			final int value = (int) number;
			return String.valueOf(value);
		}

		if ( numberDecimalPlaces ==  0 )
		{
			// Zero places truncates toward zero instead of rounding, e.g. 2.9 gives "2".
			final int value = (int) number;
			return String.valueOf(value);
		}

		String pattern = null;
		if ( numberDecimalPlaces == 1 )
			pattern = "#.#";
		else if ( numberDecimalPlaces == 2)
			pattern = "#.##";
		else if ( numberDecimalPlaces == 3)
			pattern = "#.###";

		// '#' patterns drop trailing zeros, so 1.50 with two places prints as "1.5".
		DecimalFormat df = new DecimalFormat(pattern);
		return df.format(number);
	}
	
	/**
	 * Converts the number of number of samples supplied to the associated sample time. Only the last white space
	 * delimited value of the supplied string is used; a string without white space returns null.
	 *
	 * @param numberSamples - The command string ending with the number of samples. Such as: 1k, 10000, etc.
	 * @return {@link String}[] of the time and units, or null if it cannot be converted
	 */
	public String[] numberSamplesToTimeUnits(String numberSamples)
	{
		// Trim the string and get the last white space delimited value supplied
		String cmdStr = numberSamples.trim();
		// A single token with no space returns null, so a bare "1k" is not accepted here.
		int lastWSIndex = cmdStr.lastIndexOf(" ");
		if(lastWSIndex == -1 )
			return null;
		cmdStr = cmdStr.substring(lastWSIndex + 1);
		if(cmdStr.isEmpty())
			return null;
		return numberSamplesToTime_from_samples(cmdStr);
	}

	/**
	 * Converts the number of number of samples supplied to the associated sample time.
	 * @param numberSamples - The sample string representations. Such as: 1k, 10000, etc
	 * @return {@link String}[] of the time and units, or null if the number cannot be parsed
	 */
	private String[] numberSamplesToTime_from_samples( final String numberSamples )
	{
		String numSamples = numberSamples;
		// 1k to 32k sample counts
		if ( numSamples.equals("1k") )
		{
			numSamples = "1024";
		}
		else if ( numSamples.equals("2k") )
		{
			numSamples = "2048";
		}
		else if ( numSamples.equals("4k") )
		{
			numSamples = "4096";
		}
		else if ( numSamples.equals("8k") )
		{
			numSamples = "8192";
		}
		else if ( numSamples.equals("16k") )
		{
			numSamples = "16384";
		}
		else if ( numSamples.equals("32k") )
		{
			numSamples = "32768";
		}

		double rateUS = 0.0;

		try
		{
			// Unknown suffixes and decimals fail parsing and yield null instead of throwing.
			rateUS = Integer.parseInt(numSamples);
		}
		catch(NumberFormatException exception)
		{
			return null;
		}

		if (rateUS == 0.0)
			rateUS = 1.0;

		// Example: 1024 samples at 250000 Hz is 4096 uS, above 100, so it is returned as 4.096 mS.
		rateUS /= baseRateHZ;
		rateUS *= 1000000.0f;

		// Convert the time
		double time;
		String units;
		// 100 uS or less stays in microseconds; anything larger is given in milliseconds.
		if ( rateUS <= 100.0 )
		{
			time = rateUS;
			units = "uS";
		}
		else
		{
			time = rateUS / 1000.0;
			units = "mS";
		}

		// String.valueOf gives the raw double text, without the decimal-place formatting used
		// elsewhere.
		String timeStr = String.valueOf(time);
		
		String[] timeUnits = { timeStr, units };
		return timeUnits;
	}

	/**
	 * Extracts the Group ID from the recording averaging command string (ie hw:rec:ave 1 group 127 period 1000000)
	 * @param recAvCmd - The Recording:averaging command
	 * @return {@link int}
	 */
	public static int groupFromRecAvCommand(String recAvCmd)
	{
		recAvCmd = recAvCmd.trim();
		recAvCmd = recAvCmd.toLowerCase();

		boolean isGroupVersion = false;
		// "group" already contains "gro", so the second test alone decides this.
		if ( recAvCmd.contains("group") || recAvCmd.contains("gro"))
			isGroupVersion = true;

		if ( !isGroupVersion )
			return -1;

		int groupIndex = recAvCmd.indexOf("gro");
		if ( groupIndex == -1 )
			return -1;

		// The group value is taken as the token after the word that starts with "gro".
		int wsIndex = recAvCmd.indexOf(" ", groupIndex);
		if ( wsIndex == -1 )
			return -1;

		String subCmd = recAvCmd.substring(wsIndex);
		subCmd = subCmd.trim();
		
		// A following token is required; a group number at the very end of the command gives -1.
		wsIndex = subCmd.indexOf(" ");
		if ( wsIndex == -1 )
			return -1;

		String groupStr = subCmd.substring(0, wsIndex);

		try
		{
			return Integer.parseInt(groupStr);
		}
		catch(NumberFormatException exception)
		{
			// -1 is the result for every missing or non-numeric group.
			return -1;
		}
	}
}
