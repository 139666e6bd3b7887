package breaker.controller;

/**
 * By registering a {@link ErrorListener} you can listen for errors
 */
public interface ErrorListener {

    /**
     * Notify a certain error
     *
     * @param errorMessage the message for the error
     */
    void notifyError(String errorMessage);
}
