package chart2d;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.AnimationTimer;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class ChartProgressIndicator extends StackPane {
	
	private int progressIndicatorResetCount = 10;
	
	private boolean isProgressIndicatorArmed = true;
	
	/**
	 * Field initialisers run in order, so this reads the reset count of 10 set just above.
	 */
	private int progressIndicatorCount = this.getProgressIndicatorResetCount();
	
	private boolean showProgressIndicator = false;
	
	ProgressIndicator progressIndicator = new ProgressIndicator();
	
	/**
	 * Stored as percent times 100, e.g. 1234 shows as "12.3".
	 */
	private final AtomicInteger progressPercentage_x100 = new AtomicInteger();
	
	boolean useProgressPercentage = false;
	
	private Label label = new Label("69.0%");	
	
	AnimationTimer animationTimer;
	
	public ChartProgressIndicator() {
	
		this.setLayoutX(0);
		this.setLayoutY(0);
		this.setMinHeight(40);
		this.setMinWidth(40);
		this.setPrefHeight(80);
		this.setPrefWidth(80);
		this.setMaxHeight(80);
		this.setMaxWidth(80);

		progressIndicator.setStyle("-fx-progress-color: white;");
		label.setTextFill(Color.WHITE);
		
		// Label is added after the indicator so it is drawn on top.
		this.getChildren().setAll(new Node[] { progressIndicator, label });	
		
		this.startAnimationTimer();
	}
	
	private static final DecimalFormat df = new DecimalFormat("0.0");
	
	private void startAnimationTimer() {
		
    	// start an Animation Timer to update the percentage label every frame
		animationTimer = new AnimationTimer() {
		
		    @SuppressWarnings("synthetic-access")
			@Override
		    public void handle(long now) {
		    	// Runs every frame on the FX thread; the atomic value lets another thread set
		    	// progress without locking.
		    	if (useProgressPercentage) {
		    		label.setText(df.format((float)getProgressPercentage_x100().get()/100.0));
		    	} else {
		    		label.setText("");
		    	}
		    }
		};
		animationTimer.start();		
	}

	/**
	 * Stops the per-frame label update; called when the chart is shut down.
	 */
	public void stopAnimationTimer() {
		animationTimer.stop();
	}

	public void promote(double size, double transX, double transY) {
		
		this.setPrefHeight(size);
		this.setPrefWidth(size);
		this.translateXProperty().set(transX);
		this.translateYProperty().set(transY);
		this.toFront();
		this.setVisible(true);
	}
	
	/**
	 * call this every time a command is sent to the device to generate the progress indicator
	 * the indicator is armed, and will show after 'count=progressIndicatorResetCount' ticks 
	 * @param useProgressPercentage 
	 * 
	 * @see tickleProgressIndicator
	 * @see disarmProgressIndicator
	 * @see progressIndicatorResetCount
	 */
	public void armProgressIndicator(boolean useProgressPercentage) {
		
		this.useProgressPercentage = useProgressPercentage;
		
		// With a reset count of zero or less, re-arming while already armed keeps the current
		// count and show state, so a shown indicator stays shown.
		if (this.isProgressIndicatorArmed() && this.getProgressIndicatorResetCount() <= 0) {
			return;
		}
		
		if (this.useProgressPercentage) {
			this.getProgressPercentage_x100().set(0);
		}
		this.setProgressIndicatorArmed(true);
		this.setProgressIndicatorCount(this.getProgressIndicatorResetCount());
		this.setShowProgressIndicator(false);
	}

	/**
	 * this will force the progress indicator to be shown
	 */
	@SuppressWarnings("unused")
	private void showProgressIndicator() {
		this.setProgressIndicatorArmed(true);
		this.setProgressIndicatorCount(0);
		this.setShowProgressIndicator(true);
	}
	
	/**
	 * call this every time a command returns  with success to help disarm the progress indicator
	 * 
	 * @see tickleProgressIndicator
	 * @see progressIndicatorResetCount
	 */
	public void disarmProgressIndicator() {
		this.setProgressIndicatorArmed(false);
		this.setProgressIndicatorCount(this.getProgressIndicatorResetCount());
		this.setShowProgressIndicator(false);
	}

	/**
	 * call this after the armProgressIndicator has been called and only if no command response has come back from the device. Will decrement the count, until show is true.
	 */
	public void tickleProgressIndicator() {
		if (!this.isProgressIndicatorArmed()) {
			return;
		}
		// Each tick counts down; only once the count reaches zero does show become true, e.g. 10
		// ticks after arming, then show on the 11th.
		if (this.getProgressIndicatorCount() > 0) {
			this.setProgressIndicatorCount(this.getProgressIndicatorCount() - 1);
		} else {
			this.setShowProgressIndicator(true);
		}
	}
	
	public boolean isShowProgressIndicator() {
		return this.showProgressIndicator;
	}

	/**
	 * Turning show on does not make the node visible; only promote does that, while turning it off
	 * always hides it.
	 */
	public void setShowProgressIndicator(boolean showProgressIndicator) {
		this.showProgressIndicator = showProgressIndicator;
		if (!this.showProgressIndicator){
			this.setVisible(false);
		}
	}

	/**
	 * 
	 * @return true = progress indicator count being measured, false = not measuring
	 */
	public boolean isProgressIndicatorArmed() {
		return this.isProgressIndicatorArmed;
	}

	public void setProgressIndicatorArmed(boolean isProgressIndicatorArmed) {
		this.isProgressIndicatorArmed = isProgressIndicatorArmed;
	}

	/**
	 * 
	 * @return the current count
	 */
	public int getProgressIndicatorCount() {
		return this.progressIndicatorCount;
	}

	/**
	 * sets the counter before showing the progress indicator 
	 * 
	 * @param progressIndicatorCount
	 */
	public void setProgressIndicatorCount(int progressIndicatorCount) {
		this.progressIndicatorCount = progressIndicatorCount;
	}
	
	/**
	 * @return the count the indicator is reset to when armed or disarmed
	 * @see progressIndicatorCount
	 */
	public int getProgressIndicatorResetCount() {
		return this.progressIndicatorResetCount;
	}

	public void setProgressIndicatorResetCount(int progressIndicatorResetCount) {
		this.progressIndicatorResetCount = progressIndicatorResetCount;
	}

	public AtomicInteger getProgressPercentage_x100() {
		return progressPercentage_x100;
	}
}
