package application.chartWindow.tabPanes.controls.performance;

public class PerformanceStatConstants {

   /**
    * The default max number of samples used.
    */
   public static final int DEFAULT_MAX_SAMPLE_COUNT = 50;


   private PerformanceStatConstants() {
   }
}
