/*
 * Callback receiving a human-readable error message from a controller.
 */
package device.controller;

public interface ErrorListener {

    void notifyError(String error);
}
