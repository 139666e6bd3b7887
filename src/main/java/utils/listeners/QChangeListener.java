package utils.listeners;

/**
 * @param <T>
 * This generic listener can be called back with a type-T parameter
 **/

@FunctionalInterface

public interface QChangeListener<T>
{
	/**
	 * Called once per fire with the value passed to fire, which may be null.
	 */
	public void changedSimple(T t);	
}
