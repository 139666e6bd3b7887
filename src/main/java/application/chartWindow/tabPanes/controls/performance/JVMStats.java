/*
 * Publishes JVM heap and non-heap memory figures as JavaFX properties that a timer refreshes from
 * the platform MemoryMXBean at the interval given to the constructor. Polling starts as soon as
 * the object is built and runs until shutdown stops the timer. The heap percentage is a binding
 * over the used and max properties, so it updates whenever either one changes.
 */
package application.chartWindow.tabPanes.controls.performance;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

import utils.javafx.QAnimationTimer;

public class JVMStats {

   private final LongProperty heapUsed = new SimpleLongProperty();
   private final LongProperty heapCommitted = new SimpleLongProperty();
   private final LongProperty heapMax = new SimpleLongProperty();
   private final DoubleProperty heapUsedOfMaxPercentage = new SimpleDoubleProperty();

   private final LongProperty nonHeapUsed = new SimpleLongProperty();
   private final LongProperty nonHeapCommitted = new SimpleLongProperty();

   private QAnimationTimer timer;


   public JVMStats(double updateIntervalSeconds) {
      configureMonitor(updateIntervalSeconds);
   }


   private void configureMonitor(double updateIntervalSeconds) {

      // --------------------------------------------------------------------------------
      // Bind heap used of max percentage.
      // --------------------------------------------------------------------------------

      LongProperty[] heapPercentageDependencies = {heapUsed, heapMax};
      // Percentage of the heap maximum in use: 256 MiB used of 1024 MiB max gives 25.0. Before the
      // first update both values are 0, giving NaN, and a max reported as -1 (undefined) gives a
      // negative value.
      heapUsedOfMaxPercentage.bind(Bindings.createDoubleBinding(() -> 100 * (heapUsed.getValue().doubleValue() / heapMax.getValue()
            .doubleValue()), heapPercentageDependencies));

      // --------------------------------------------------------------------------------
      // Create and start timer to update the properties in this class.
      // --------------------------------------------------------------------------------

      MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
      // Each update reads one heap snapshot and one non-heap snapshot and copies their fields into
      // the properties; for non-heap, only used and committed are kept.
      timer = new QAnimationTimer(updateIntervalSeconds) {
         @Override
         public void handleUpdate(long nowNS) {

            MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
            heapUsed.set(heapMemoryUsage.getUsed());
            heapCommitted.set(heapMemoryUsage.getCommitted());
            heapMax.set(heapMemoryUsage.getMax());

            MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
            nonHeapUsed.set(nonHeapMemoryUsage.getUsed());
            nonHeapCommitted.set(nonHeapMemoryUsage.getCommitted());
         }
      };
      timer.start();
   }


   public LongProperty heapUsedProperty() {
      return heapUsed;
   }


   public LongProperty heapCommittedProperty() {
      return heapCommitted;
   }


   public LongProperty heapMaxProperty() {
      return heapMax;
   }


   public DoubleProperty heapUsedOfMaxPercentageProperty() {
      return heapUsedOfMaxPercentage;
   }


   public LongProperty nonHeapUsedProperty() {
      return nonHeapUsed;
   }


   public LongProperty nonHeapCommittedProperty() {
      return nonHeapCommitted;
   }


   /**
    * Stops polling; the properties keep their last values and the percentage binding stays in
    * place.
    */
   public void shutdown() {
      timer.stop();
   }
}
