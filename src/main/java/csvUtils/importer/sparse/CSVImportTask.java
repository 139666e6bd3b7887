/*
 * Wraps a JavaFX Task that reports import progress. The constructor binds the caller's progress
 * property to the task's progress. Callers store the processed line count through
 * setNumberLinesProcessed, and running the task publishes that count over the stored total as a
 * single progress update.
 */
package csvUtils.importer.sparse;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

public class CSVImportTask extends Task<Void> {

	private final AtomicInteger numberLinesProcessed;
	private final int numberLinesTotal;

	public CSVImportTask(DoubleProperty progressBarProperty, int numberLinesTotal) {

		this.numberLinesTotal = numberLinesTotal;

		numberLinesProcessed = new AtomicInteger(0);
		
		progressBarProperty.bind((ObservableValue) progressProperty());
	}

	public ReadOnlyDoubleProperty getProgressProperty() {
		return this.progressProperty();
	}

	public void setNumberLinesProcessed(int numberLinesProcessed) {
		this.numberLinesProcessed.set(numberLinesProcessed);
	}

	public void stop() {
		cancel();
	}

	@Override
	protected Void call() throws Exception {
		
		// With 250 of 1000 lines stored, progress becomes 0.25.
		updateProgress(numberLinesProcessed.get(), numberLinesTotal);

		return null;
	}
}
