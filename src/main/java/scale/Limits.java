/*
 * Tracks a value range for a scale in two forms: minimum and maximum are widened to include zero,
 * while the WithoutForceZero pair keeps the raw values. For example, new Limits(3, 8) stores
 * minimum 0, maximum 8 and raw minimum 3. The IfSmaller and IfLarger methods only ever widen the
 * range.
 */
package scale;

import java.util.Objects;

public class Limits {

    private double minimum;
    private double maximum;
    private double minimumWithoutForceZero;
    private double maximumWithoutForceZero;

    public Limits(double minimum, double maximum) {
        this.minimum = Math.min(0, minimum);
        this.minimumWithoutForceZero = minimum;
        this.maximum = Math.max(0, maximum);
        this.maximumWithoutForceZero = maximum;
    }


    public double getMinimum() {
        return minimum;
    }

    public boolean setMinimum(double minimum) {
        // change compares the stored minimum with the raw argument, before clamping.
        boolean change = this.minimum != minimum;
        this.minimum = Math.min(0, minimum);
        this.minimumWithoutForceZero = minimum;
        return change;
    }

    public boolean setMinimumIfSmaller(double testMinimum) {
        // The raw and forced bounds move independently. With minimum 0 and raw 3, a test of 1
        // lowers the raw minimum to 1 but returns false. Only a test below the forced minimum,
        // which is never above 0, counts as a change.
        if (testMinimum < minimumWithoutForceZero) minimumWithoutForceZero = testMinimum;
        if (testMinimum < minimum) {
            minimum = Math.min(0, testMinimum);
            return true;
        } else {
            return false;
        }
    }

    public double getMaximum() {
        return maximum;
    }

    public boolean setMaximum(double maximum) {
        boolean change = this.maximum != maximum;
        this.maximum = Math.max(0, maximum);
        this.maximumWithoutForceZero = maximum;
        return change;
    }

    public boolean setMaximumIfLarger(double testMaximum) {
        // Mirrors setMinimumIfSmaller: only a test above the forced maximum, which is never below
        // 0, returns true.
        if (testMaximum > maximumWithoutForceZero) maximumWithoutForceZero = testMaximum;
        if (testMaximum > maximum) {
            maximum = Math.max(0, testMaximum);
            return true;
        } else {
            return false;
        }
    }


    public double getMinimumWithoutForceZero() {
        return minimumWithoutForceZero;
    }

    public double getMaximumWithoutForceZero() {
        return maximumWithoutForceZero;
    }


    /**
     * Only the zero-forced bounds take part, so limits that differ just in raw values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Limits limits = (Limits) o;
        return Double.compare(minimum, limits.minimum) == 0 &&
                Double.compare(maximum, limits.maximum) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(minimum, maximum);
    }

    @Override
    public String toString() {
        return "Limits{" +
                "minimum=" + minimum +
                ", maximum=" + maximum +
                ", minimumWithoutForceZero=" + minimumWithoutForceZero +
                ", maximumWithoutForceZero=" + maximumWithoutForceZero +
                '}';
    }
}
