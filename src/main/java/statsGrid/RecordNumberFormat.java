/*
 * Turns a record number into display text; the divider picks the form and can be changed after
 * construction through setDivider.
 */
package statsGrid;

public class RecordNumberFormat
	{

	private int divider = 0;
	
	public RecordNumberFormat(int divider)
		{
		this.divider = divider;
		}
	
	
	public int getDivider()
		{
		return divider;
		}


	public void setDivider(int divider)
		{
		this.divider = divider;
		}


	public String format(long recNo,long samplePeriod_nS)
		{
		String s;
		
		// Example: divider 0, record 1500 and period 20 give "30,000 nS" in a comma-grouping
		// locale; -1 shows the record number alone, and any divider outside -1 to 3 yields the
		// error text.
		switch (divider)
			{
			case -1:
				s = String.format("%,d", recNo);
				break;
			case 0:
				s = String.format("%,d", recNo * samplePeriod_nS) + " nS";
				break;
			case 1:
				s = String.format("%,d", recNo * samplePeriod_nS) + " \u00b5S";
				break;
			case 2:
				s = String.format("%,d", recNo * samplePeriod_nS) + " mS";
				break;
			case 3:
				s = String.format("%,d", recNo * samplePeriod_nS) + " S";
				break;
			default:
				s = "Bad number format";
			}

		return s;
		}
	
	}
