/*
 * Holds a channel's value range and format as strings for XML binding, and derives from them a
 * data type and the span of values that a given bit width can express.
 */
package dataSource;

import Channels.ChannelDataType;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "channelDataSpecification")
public class ChannelDataSpecification
{
	public String maxValue;
	public String minValue;
	public String requiredBits;
	public String precision;
	public String type;
	public String source;

	private Double greatestDataDiff;

	public ChannelDataSpecification()
	{
	}

	public ChannelDataSpecification(String maxValue, String minValue, String requiredBits, String precision, String type)
	{
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.requiredBits = requiredBits;
		this.precision = precision;
		this.type = type;
	}

	@XmlTransient
	public Double getGreatestDataDiff()
	{
		synchronized (this)
		{
			// Once computed, the result is cached, so later changes to requiredBits do not alter
			// it; a failure is not cached and is retried on the next call.
			if (greatestDataDiff == null)        // calculate and cache
			{
				if (requiredBits == null)
				{
					return null;
				}

				String bitsString = requiredBits.trim();
				if (bitsString.isEmpty())
				{
					return null;
				}

				try
				{
					int bits = Integer.parseInt(bitsString);
					// The span runs from -2^(bits-1) to 2^(bits-1)-1, so 8 bits gives 127 - (-128)
					// = 255. powExact throws ArithmeticException on int overflow, for example with
					// 32 bits, and that case returns null.
					int powValue = Math.powExact(2, bits - 1);

					// compute as an int
					int greatest = powValue - 1 - (-1 * powValue);

					greatestDataDiff = (double) greatest;
				}
				catch (NumberFormatException | ArithmeticException e)
				{
					return null;
				}
			}
		}

		return greatestDataDiff;
	}

	public ChannelDataType dataTypeFromMaxValue()
	{
		double maxTValue;

		try
		{
			maxTValue = Double.parseDouble(maxValue);
		}
		catch (NumberFormatException exception)
		{
			return ChannelDataType.makeUnknown();
		}

		ChannelDataType dataType;
		// Picks the first type whose maximum covers the parsed value: 200 exceeds Byte.MAX_VALUE
		// of 127 and gives short. Values beyond Long.MAX_VALUE give float, and only values beyond
		// Float.MAX_VALUE, or NaN, give double.
		if (maxTValue <= Byte.MAX_VALUE)
		{
			dataType = ChannelDataType.makeByte();
		}
		else if (maxTValue <= Short.MAX_VALUE)
		{
			dataType = ChannelDataType.makeShort();
		}
		else if (maxTValue <= Integer.MAX_VALUE)
		{
			dataType = ChannelDataType.makeInt();
		}
		else if (maxTValue <= Long.MAX_VALUE)
		{
			dataType = ChannelDataType.makeLong();
		}
		else if (maxTValue <= Float.MAX_VALUE)
		{
			dataType = ChannelDataType.makeFloat();
		}
		else
		{
			dataType = ChannelDataType.makeDouble();
		}

		return dataType;
	}
}
