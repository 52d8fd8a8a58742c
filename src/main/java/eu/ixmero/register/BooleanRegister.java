/*
 * Keeps a one-bit register value as a primitive boolean that starts false. It is refreshed by
 * ReadAction callbacks that convert a character result to a boolean and then store it, updating
 * the timestamp and notifying listeners.
 */
package eu.ixmero.register;

import eu.ixmero.action3.ReadAction;
import eu.ixmero.utils.Log;

/**
 * Implementation of the {@link eu.ixmero.register.Register} class
 * for the {@link java.lang.Boolean} bits.
 */
public final class BooleanRegister extends Register<Boolean> {
    
    private boolean value;
    
    public BooleanRegister(final String controllerName, final RegisterType type, final int address) {
        super(controllerName, type, address);
    }

    /**
     * A null result is dropped with a warning, so the previous value and timestamp stay unchanged.
     */
    private void storeValue(final Boolean newValue) {
        if(newValue == null) {
            Log.warn("Can't store null value");
            return;
        }
        updateTimestamp();
        this.value = newValue;
        notifyListeners();
    }

    public final Boolean getValue() {
        return value;
    }

    @Override
    public final ReadAction writeRequest() {
        if(getController() != null) {
            ReadAction action = new ReadAction(getId());

            action.setCallback(result -> {
                // Any nonzero character counts as true: code 1 gives true, code 0 gives false.
                if(action.awaitResult() != null)
                    storeValue((Character) action.awaitResult() != 0);
                return null;
            });

            // The action is sent only when a controller exists; otherwise null is returned.
            getController().executeRequest(action);
            return action;
        }
        return null;
    }

    @Override
    public final ReadAction readRequest() {
        ReadAction action = new ReadAction(getId());
        action.setCallback(result -> {
            if(action.awaitResult() != null)
                storeValue((Character) action.awaitResult() != 0);
            return null;
        });
        // Returned unsent, so the caller decides when it runs.
        return action;
    }

    @Override
    public final int getBits() {
        return 1;
    }

}
