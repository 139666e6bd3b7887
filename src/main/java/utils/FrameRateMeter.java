package utils;

import com.elsano.qc.utils.MovingStats;

import javafx.animation.AnimationTimer;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A helpful utility for checking the number of times
 * per second that JavaFX is being updated.
 */
public class FrameRateMeter {
  /**
   * These fields are static, so one shared meter serves the whole application.
   */
  private static long frameTime = 0;

  /**
   * FPS = frames per second for JavaFX UI
   */
  public static DoubleProperty fps = new SimpleDoubleProperty(0);

  private static MovingStats fpsAverage = new MovingStats();

  private static int outputCounter = 0;

  /**
   * Call to create underlying AnimationTimer and begin
   * calculating and publishing frame updates.
   */
  public static void startFrameRateMeter() {
    // Seeds the first frame interval so that the first handle() call has a start time.
    frameTime = System.nanoTime();
    AnimationTimer frameRateMeter = new AnimationTimer() {

      @Override
      public void handle(long now) {
        long oldFrameTime = frameTime;
        frameTime = now;
        // Two pulses with the same timestamp give 0, which makes the rate Infinity and pushes the
        // average to Infinity.
        long elapsedNanos = now - oldFrameTime;
        long elapsedNanosPerFrame = elapsedNanos;
        double frameRate = 1e9 / elapsedNanosPerFrame;
        fps.set(frameRate);

        fpsAverage.addValue(frameRate);

        ++outputCounter;
        // Prints roughly every 100 frames to stdout. Each call to startFrameRateMeter starts
        // another timer that shares these counters.
        if (outputCounter % 100 == 0) {
          System.out.println("average fps: " + fpsAverage.mean());
        }
      }

    };

    frameRateMeter.start();
  }


}
