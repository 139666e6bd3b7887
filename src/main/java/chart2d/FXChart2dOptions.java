/*
 * Bundles the display and behaviour settings a chart reads, mostly as public mutable fields with
 * defaults. Annotations are the exception: they sit behind a setter that flips
 * annotationsChangeToggle, so listeners on that property learn of each replacement.
 */
package chart2d;

import statsGrid.StatsGridController;

import annotations.Annotations;

import java.text.NumberFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.image.Image;

import utils.TimeFormatDuration;
import utils.TimeFormatRecord;

public class FXChart2dOptions {
	
	public boolean labels = true;
	public boolean xAxisBottom = true;
	public boolean fullXAxisLabels = true;
	public boolean midXAxisLabel = false;
	public boolean calcStatistics = false;
	public boolean dragGesture = false;
	public boolean dragNavigation = false;
	public NumberFormat xAxisTimeFormat = NumberFormat.getInstance();
	private Annotations annotations = null;
	public BooleanProperty annotationsChangeToggle = new SimpleBooleanProperty();
	public Image annotationIcon;
	public Image commentIcon;
	public StatsGridController statsGridController;
	public TimeFormatRecord timeFormatRecord = null;
	public TimeFormatDuration timeFormatDuration = null;
	public long recordingStartDateTime_nS = -1;
	
	public Annotations getAnnotations() {
		return this.annotations;
	}
	public void setAnnotations(Annotations annotations) {		
		this.annotations = annotations;
		// Inverting rather than setting true changes the property value on every call, so a change
		// event fires even when the same annotations object is set again.
		this.annotationsChangeToggle.set(!this.annotationsChangeToggle.get());
	}
}
