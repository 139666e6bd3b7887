/*
 * Static helpers that turn a record number or a nanosecond count into a label. They print either a
 * number scaled to nS, uS, mS or S, or an HH:MM:SS string built by a temporary TimeFormatRecord.
 * recNoToTime sends the shortHHMMSS unit to recNoToTime_hms and every other unit to
 * formatNanoTime.
 */
package utils;

import com.elsano.qc.utils.TimeUnit;

import java.text.NumberFormat;

import properties.ConfigManager;

public class TimeUtils
{

  private TimeUtils()
  {
  }

  /**
   * Converts record number to time with given period and units.
   *
   * @param recNum           Record number for which time is required
   * @param samplePeriodNS   Sample period in *nS*
   * @param timeUnits        Unit description (nS, uS etc)
   * @param numberFormat     Number format to be printed.
   * @return {@link String}  object containing label.
   */

  public static String recNoToTime(long recNum, long samplePeriodNS, String timeUnits, NumberFormat numberFormat)
          {   String s;

              // equals is called on the unit string, so it must be non-null, and the match is
              // case-sensitive.
              if ( timeUnits.equals(TimeFormatRecordOptions.shortHHMMSS) )
                  s = recNoToTime_hms(recNum, samplePeriodNS);
              else
                  s = formatNanoTime(recNum * samplePeriodNS, timeUnits, numberFormat);

              return s;
          }


  public static String formatNanoTime(long nanoSeconds, String timeUnits, NumberFormat numberFormat)
  {
    String s;
    switch (timeUnits)
      {
              case "nS":
          // nS ignores the supplied format and uses an integer formatter, so no fraction digits
          // appear.
          s = NumberFormat.getIntegerInstance().format(nanoSeconds);
          break;

        case "uS":
          double microSeconds = (double) nanoSeconds / 1000.0;
          s = numberFormat.format(microSeconds);
          break;

        case "mS":
          double milliSeconds = (double) nanoSeconds / 1000000.0;
          s = numberFormat.format(milliSeconds);
          break;

        case "S" :
          double seconds = (double) nanoSeconds / 1000000000.0;
          s = numberFormat.format(seconds);
          break;

        default:
          // Unrecognised unit strings yield null.
          s = null;
      }

    return s;
  }

  public static String recNoToTime_hms(long recNum, long samplePeriod_nS)
    {
        // A new options object, so any setting not set below keeps its default; precision comes
        // from user config and the mode from app config.
        TimeFormatRecordOptions timeFormatRecordOptions = new TimeFormatRecordOptions();

        timeFormatRecordOptions.setTimeBase_nS(samplePeriod_nS);
        timeFormatRecordOptions.setFractionDigits(ConfigManager.getInstance().getUserConfigManager().getXAxisTimePrecision());

        TimeFormatRecord tfr = new TimeFormatRecord(timeFormatRecordOptions);

        tfr.setUseHHMMSS(true);
        tfr.setxAxisMode(ConfigManager.getInstance().getAppConfigManager().getXAxisMode());

        TimeUnit.TimeUnits timeUnits = TimeUnit.TimeUnits.NANOSECONDS;

        // Min and max are both recNum, so element 0 is that record's time; with HH:MM:SS set, a
        // COUNT mode from config makes getFormattedStrings return null.
        tfr.setValues(timeUnits, recNum, recNum);

        String[] fStrings = tfr.getFormattedStrings();

        return fStrings[0];
    }

}
