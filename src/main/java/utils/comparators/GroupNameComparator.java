/*
 * Compares group names ignoring case, putting voltage, current, digital and power first in that
 * fixed order and all other names after them in text order.
 */
package utils.comparators;

import java.util.Comparator;

public class GroupNameComparator
    implements Comparator<String> {


    /**
     * Empty body; calling it has no effect.
     */
    public void clear() {

    }


    @Override
    public int compare(final String s1, final String s2) {
        int result;
        // If either name is null the result is 0.
        if (s1 != null && s2 != null) {
            final String s1Lower = s1.toLowerCase();
            final String s2Lower = s2.toLowerCase();

            // Straight equals test
            if (s1Lower.equals(s2Lower)) {
                return 0;
            }

            // Both names were lowercased above, so "Power" counts as one of the four.
            if (isVADW(s1Lower, s2Lower)) {
                result = compare_VADW(s1Lower, s2Lower);
            } else if (is_VADW(s1Lower) && !is_VADW(s2Lower)) {
                result = -1;
            } else if (!is_VADW(s1Lower) && is_VADW(s2Lower)) {
                result = 1;
            } else {
                result = s1Lower.compareTo(s2Lower);
            }
        } else {
            result = 0;
        }
        return result;
    }


    protected boolean isVADW(final String s1, final String s2) {
        if (is_VADW(s1) && is_VADW(s2)) {
            return true;
        } else {
            return false;
        }
    }


    protected boolean is_VADW(final String s) {
        if (s.equals("voltage") || s.equals("current") || s.equals("digital") || s.equals("power")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Expects two different lowercased names from the four, ranked voltage, current, digital,
     * power. Example: digital against current hits the digital branch and returns 1.
     */
    protected int compare_VADW(final String s1, final String s2) {
        if (s1.equals(s2)) {
            return 0;
        }
        if (s1.equals("voltage")) {
            return -1;
        } else if (s1.equals("current")) {
            if (s2.equals("voltage")) {
                return 1;
            } else if (s2.equals("digital") || s2.equals("power")) {
                return -1;
            }
        } else if (s1.equals("digital")) {
            if (s2.equals("voltage") || s2.equals("current")) {
                return 1;
            } else if (s2.equals("power")) {
                return -1;
            }
        } else if (s1.equals("power")) {
            if (s2.equals("voltage") || s2.equals("current") || s2.equals("digital")) {
                return 1;
            }
        }

        return 0;
    }
}
