/*
 * Holds the data storage version of a recording and the highest version it accepts, and maps
 * versions, channel groups or value ranges to a ChannelDataType. Both constructors set the analog
 * and digital types to double, and the no-argument one also sets both versions to 2.2.
 */
package dataSource;

import Channels.ChannelDataType;

import application.QPSFile;

import com.elsano.qc.utils.pairs.DoubleMinMax;

import java.io.File;

public class DataFormatVersion
{
	private double dataStorageVersion;
	private double maxAcceptableDataStorageVersion;
	private ChannelDataType analogDataType;
	private ChannelDataType digitalDataType;

	public DataFormatVersion()
	{
		initialise();
	}

	public DataFormatVersion(double dataStorageVersion, double maxAcceptableDataStorageVersion)
	{
		this.dataStorageVersion = dataStorageVersion;
		this.maxAcceptableDataStorageVersion = maxAcceptableDataStorageVersion;
		this.analogDataType = ChannelDataType.makeDouble();
		this.digitalDataType = ChannelDataType.makeDouble();
	}

	public void initialise()
	{
		dataStorageVersion = 2.2;
		maxAcceptableDataStorageVersion = 2.2;
		analogDataType = ChannelDataType.makeDouble();
		digitalDataType = ChannelDataType.makeDouble();
	}

	public double getDataStorageVersion()
	{
		return dataStorageVersion;
	}

	public void setDataStorageVersion(double dataStorageVersion)
	{
		this.dataStorageVersion = dataStorageVersion;
	}

	/**
	 * Leaves the version unchanged and returns false when the text does not parse as a number.
	 */
	public boolean setDataStorageVersion(String dataStorageVersion)
	{
		try
		{
			this.dataStorageVersion = Double.parseDouble(dataStorageVersion);
		}
		catch (NumberFormatException exception)
		{
			return false;
		}

		return true;
	}

	public String getDataStorageVersionString()
	{
		return String.valueOf(dataStorageVersion);
	}

	public double getMaxAcceptableDataStorageVersion()
	{
		return maxAcceptableDataStorageVersion;
	}

	public String getMaxAcceptableDataStorageVersionString()
	{
		return String.valueOf(maxAcceptableDataStorageVersion);
	}

	public ChannelDataType getAnalogDataType()
	{
		return analogDataType;
	}

	public void setAnalogDataType(ChannelDataType analogDataType)
	{
		this.analogDataType = analogDataType;
	}

	public ChannelDataType getDigitalDataType()
	{
		return digitalDataType;
	}

	public void setDigitalDataType(ChannelDataType digitalDataType)
	{
		this.digitalDataType = digitalDataType;
	}

	public boolean isValidDataStorageVersion()
	{
		// With the default maximum of 2.2, version 2.1 is valid and 2.3 is not.
		return dataStorageVersion <= maxAcceptableDataStorageVersion;
	}

	/**
	 * Reads the version from the recording directory's QPS file by locating the file, taking its
	 * version line and parsing the number; the maximum acceptable version is not touched.
	 */
	public void setDataFormatVersionFromQPSFile(String recDir)
	{
		File qpsFile = QPSFile.qpsFile(recDir);
		String dsVersionLine = QPSFile.qpsFileDSVersionLine(qpsFile);
		dataStorageVersion = QPSFile.dsVersionNumber(dsVersionLine);
	}

	public ChannelDataType dataTypeFromGroup(String group)
	{
		ChannelDataType dataType;
		// Only exactly 1.0 maps every group to double. From 2.0 up, the Digital group, matched
		// ignoring case, is byte and every other group is double. Any other version, such as 1.5,
		// gives unknown.
		if (dataStorageVersion == 1.0)
		{
			dataType = ChannelDataType.makeDouble();
		}
		else if (dataStorageVersion >= 2.0)
		{
			if (group.equalsIgnoreCase("Digital"))
			{
				dataType = ChannelDataType.makeByte();
			}
			else
			{
				dataType = ChannelDataType.makeDouble();
			}
		}
		else
		{
			dataType = ChannelDataType.makeUnknown();
		}

		return dataType;
	}

	public static ChannelDataType dataTypeFromMinMaxValues(DoubleMinMax minMaxValues)
	{
		double min = minMaxValues.getMin();
		double max = minMaxValues.getMax();

		// Infinite bounds are replaced by 0 and 1, so an open range falls back to the smallest
		// type.
		if (min == Double.NEGATIVE_INFINITY)
		{
			min = 0.0f;
		}
		if (max == Double.POSITIVE_INFINITY)
		{
			max = 1.0f;
		}

		ChannelDataType dataType;
		// Chooses the narrowest type that holds both bounds: min -5 and max 300 fail the byte test
		// and give short. A NaN bound fails every test and gives unknown.
		if (Byte.MIN_VALUE <= min && max <= Byte.MAX_VALUE)
		{
			dataType = ChannelDataType.makeByte();
		}
		else if (Short.MIN_VALUE <= min && max <= Short.MAX_VALUE)
		{
			dataType = ChannelDataType.makeShort();
		}
		else if (Integer.MIN_VALUE <= min && max <= Integer.MAX_VALUE)
		{
			dataType = ChannelDataType.makeInt();
		}
		else if (Long.MIN_VALUE <= min && max <= Long.MAX_VALUE)
		{
			dataType = ChannelDataType.makeLong();
		}
		else if (Float.MIN_VALUE <= min && max <= Float.MAX_VALUE)
		{
			dataType = ChannelDataType.makeFloat();
		}
		else if (Double.MIN_VALUE <= min && max <= Double.MAX_VALUE)
		{
			dataType = ChannelDataType.makeDouble();
		}
		else
		{
			dataType = ChannelDataType.makeUnknown();
		}

		return dataType;
	}
}
