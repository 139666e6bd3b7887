/*
 * Callback interface whose single method is called when a provider's colors change.
 */
package color;

public interface ColorProviderListener {
    void notifyChange();
}
