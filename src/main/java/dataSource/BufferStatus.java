package dataSource;

/**
 * State of a view's data buffer as it passes between the reader and the chart:
 * FREE, then FILLING by a read, READY for drawing, EMPTYING while drawn, EMPTY, and FREE again.
 * LOCKED holds it while the view is being set up.
 */
public class BufferStatus {

	private enum State { FREE, LOCKED, FILLING, READY, EMPTYING, EMPTY }

	/**
	 * volatile, so a state set by one thread is seen by another without locking; the setters
	 * accept any transition in any order.
	 */
	private volatile State state = State.FREE;

	public void setFree() { state = State.FREE; }

	public void setLocked() { state = State.LOCKED; }

	public void setFilling() { state = State.FILLING; }

	public void setReady() { state = State.READY; }

	public void setEmptying() { state = State.EMPTYING; }

	public void setEmpty() { state = State.EMPTY; }

	public boolean isFree() { return state == State.FREE; }

	public boolean isReady() { return state == State.READY; }

	public boolean isEmptying() { return state == State.EMPTYING; }

	public boolean isEmpty() { return state == State.EMPTY; }
}
