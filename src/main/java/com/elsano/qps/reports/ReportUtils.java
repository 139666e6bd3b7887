/*
 * Formats numbers for report tables using the user's configured display precision.
 */
package com.elsano.qps.reports;

import properties.ConfigManager;

public class ReportUtils
{
    /**
     * Non-finite values give ---; values above 1e8 use exponent notation and all others grouped
     * fixed notation, so with precision 2 in an English locale 123456789 gives 1.23e+08 and 1234.5
     * gives 1,234.50.
     */
    public static String formattedValue(double value)
    {
        String valueToDisplay;
        if(Double.isFinite(value))
        {
            final int valuePrecision = ConfigManager.getInstance()
                                                    .getUserConfigManager()
                                                    .getDisplayValuePrecision();

            if(value > 1e8)
            {
                final String valuePrecisionFormatStr = "%." + valuePrecision + "e";
                valueToDisplay = String.format(valuePrecisionFormatStr, value);
            }
            else
            {
                final String valuePrecisionFormatStr = "%,." + valuePrecision + "f";
                valueToDisplay = String.format(valuePrecisionFormatStr, value);
            }
        }
        else
        {
            valueToDisplay = "---";
        }

        return valueToDisplay;
    }
}
