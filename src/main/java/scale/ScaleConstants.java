package scale;

//Constants used for chart scales
public class ScaleConstants {

    //Default maximum number of ticks
    public static final int DEFAULT_MAX_TICKS = 10;

    //Margin as a fraction of the full scale
    public static final double FULL_SCALE_MARGIN = 0.1;

    /**
     * Not meant to be instantiated.
     */
    private ScaleConstants() {
    }
}
