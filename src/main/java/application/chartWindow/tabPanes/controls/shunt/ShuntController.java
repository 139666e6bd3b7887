/*
 * Base for shunt controllers that keeps three listener lists plus the latest error state. Its
 * protected notify methods update that state and call the listeners in registration order, on the
 * calling thread. Subclasses supply getShuntState and applyShuntSettings.
 */
package application.chartWindow.tabPanes.controls.shunt;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ShuntController {

    /**
     * Listeners run on whichever thread notifies; in FixtureShuntController that is usually a
     * CompletableFuture worker thread.
     */
    private final List<ShuntControllerErrorStateListener> errorStateListeners = new ArrayList<>();

    private final List<ShuntControllerApplyCompleteListener> applyListeners = new ArrayList<>();

    private final List<ShuntControllerActionRequiredListener> actionRequiredListeners = new LinkedList<>();

    /**
     * Mirrors the last notifyErrorStateUpdated or clearError call; isInErrorState and getLastError
     * read it.
     */
    private boolean inErrorState = false;

    private String lastError = "";

    public abstract ShuntState getShuntState();

    public abstract void applyShuntSettings(ShuntState shuntState);

    /**
     * Forwards the message only; unlike errors, nothing is stored.
     */
    protected void notifyActionRequired(String message){
        actionRequiredListeners.forEach(listener -> listener.notifyActionRequired(message));
    }

    public void addShuntControllerActionRequiredListener(ShuntControllerActionRequiredListener listener){
        actionRequiredListeners.add(listener);
    }

    /**
     * Removes every registered listener; later notifications reach none until new ones are added.
     */
    public void clearShuntControllerActionRequiredListeners(){
        actionRequiredListeners.clear();
    }

    /**
     * Stores the state before calling listeners, so a listener that calls getLastError sees the
     * new message.
     */
    protected void notifyErrorStateUpdated(boolean inErrorState, String error){
        this.inErrorState = inErrorState;
        this.lastError = error;
        errorStateListeners.forEach(listener -> listener.notifyErrorStateUpdated(inErrorState, error));
    }

    public void addShuntControllerErrorStateListener(ShuntControllerErrorStateListener listener){
        errorStateListeners.add(listener);
    }

    public void clearShuntControllerErrorStateListeners(){
        errorStateListeners.clear();
    }

    protected void notifyApplyCompleted(boolean success){
        applyListeners.forEach(shuntControllerApplyCompleteListener -> shuntControllerApplyCompleteListener.notifyApplyComplete(success));
    }

    public void addShuntControllerApplyCompleteListener(ShuntControllerApplyCompleteListener listener){
        applyListeners.add(listener);
    }

    public void clearShuntControllerApplyCompleteListeners(){
        applyListeners.clear();
    }

    /**
     * Resets the fields without calling listeners, unlike notifyErrorStateUpdated(false, "").
     */
    protected void clearError(){
        this.inErrorState = false;
        this.lastError = "";
    }

    public boolean isInErrorState() {
        return inErrorState;
    }

    public String getLastError() {
        return lastError;
    }

    public interface ShuntControllerErrorStateListener{
        void notifyErrorStateUpdated(boolean inErrorState, String error);
    }

    public interface ShuntControllerApplyCompleteListener{
        void notifyApplyComplete(boolean success);
    }

    public interface ShuntControllerActionRequiredListener{
        void notifyActionRequired(String message);
    }
}
