/*
 * Holds the bounds, tick spacing, magnitude factor and tick limit of a chart axis, and converts a
 * pixel row into an axis value. Values are plain fields set through the constructor or setters;
 * the no-argument constructor leaves every field at zero.
 */
package scale;

import java.util.Objects;

public class Scale {

    private double scaleMinimum;
    private double scaleMaximum;
    private double tickSpacing;
    private double magnitudeScaleFactor;
    private int maxTicks;


    public Scale() {
    }

    public Scale(double scaleMinimum, double scaleMaximum, double tickSpacing, double magnitudeScaleFactor, int maxTicks) {
        this.scaleMinimum = scaleMinimum;
        this.scaleMaximum = scaleMaximum;
        this.tickSpacing = tickSpacing;
        this.magnitudeScaleFactor = magnitudeScaleFactor;
        this.maxTicks = maxTicks;
    }


    public void setScaleMinimum(double scaleMinimum) {
        this.scaleMinimum = scaleMinimum;
    }

    public void setScaleMaximum(double scaleMaximum) {
        this.scaleMaximum = scaleMaximum;
    }

    public void setTickSpacing(double tickSpacing) {
        this.tickSpacing = tickSpacing;
    }

    public void setMagnitudeScaleFactor(double magnitudeScaleFactor) {
        this.magnitudeScaleFactor = magnitudeScaleFactor;
    }

    public double getScaleMinimum() {
        return scaleMinimum;
    }

    public double getScaleMaximum() {
        return scaleMaximum;
    }

    public double getTickSpacing() {
        return tickSpacing;
    }

    public double getMagnitudeScaleFactor() {
        return magnitudeScaleFactor;
    }

    public int getMaxTicks() {
        return maxTicks;
    }

    public void setMaxTicks(int maxTicks) {
        this.maxTicks = maxTicks;
    }

    //TODO WRITE TEST
    public double getValue(double pixelIndex, double height) {

        // Linear map from row to value: row 0 gives scaleMaximum and row height gives
        // scaleMinimum, with the result multiplied by magnitudeScaleFactor.
        double value = scaleMaximum * magnitudeScaleFactor;
        // Row 0 skips the division and returns scaleMaximum, times the factor like every other row.
        if (pixelIndex != 0) {
            // Dividing range by height/pixelIndex equals range*pixelIndex/height; e.g. minimum 0,
            // maximum 100, factor 1, height 200 and row 50 give ratio 4 and 100 - 25 = 75.
            double ratio = height / pixelIndex;
            double range = scaleMaximum - scaleMinimum;
            // A height of 0 makes ratio 0 and the quotient infinite, or NaN when the range is also
            // 0.
            value = scaleMaximum - (range / ratio);
            value *= magnitudeScaleFactor;
        }

        return value;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scale scale = (Scale) o;
        // All five fields take part; Double.compare counts NaN equal to NaN and 0.0 different from
        // -0.0.
        return Double.compare(scale.scaleMinimum, scaleMinimum) == 0 &&
                Double.compare(scale.scaleMaximum, scaleMaximum) == 0 &&
                Double.compare(scale.tickSpacing, tickSpacing) == 0 &&
                Double.compare(scale.magnitudeScaleFactor, magnitudeScaleFactor) == 0 &&
                maxTicks == scale.maxTicks;
    }

    @Override
    public int hashCode() {
        return Objects.hash(scaleMinimum, scaleMaximum, tickSpacing, magnitudeScaleFactor, maxTicks);
    }

    @Override
    public String toString() {
        return "Scale{" +
                "scaleMinimum=" + scaleMinimum +
                ", scaleMaximum=" + scaleMaximum +
                ", tickSpacing=" + tickSpacing +
                ", magnitudeScaleFactor=" + magnitudeScaleFactor +
                ", maxTicks=" + maxTicks +
                '}';
    }


}
