package utils.listeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @param <T>
 * This class is used as a holding pen for many functional listeners
 * then supports a function to sequentially fire (signal) the listeners
 **/

public class QChangeHandler<T>
{
	/**
	 * A copy-on-write list lets a listener add or remove listeners while fire is iterating without
	 * a ConcurrentModificationException; the change applies from the next fire.
	 */
	private List<QChangeListener<T>> list;
	
	public QChangeHandler()
	{
		list = new CopyOnWriteArrayList<QChangeListener<T>>();
	}

	public void addListener(QChangeListener<T> cl)
	{
		list.add(cl);
	}
	
	public void removeListener(QChangeListener<T> cl)
	{
		// Removal goes by equals, so a lambda must be removed with the same reference that was
		// added.
		list.remove(cl);
	}
	
	public void fire(T t)
	{
		// Listeners run in the order they were added, on the calling thread, and an exception from
		// one stops the rest.
		for(QChangeListener<T>cl:list)
		{
			cl.changedSimple(t);
		}
	}
	
}
