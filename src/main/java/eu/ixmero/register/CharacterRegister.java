/*
 * Keeps a 16-bit register value as a char that starts at zero and is replaced by ReadAction
 * callback results. storeValue is synchronized, updates the timestamp first and then notifies
 * listeners.
 */
package eu.ixmero.register;

import eu.ixmero.action3.ReadAction;
import eu.ixmero.utils.Log;

/**
 * Implementation of the {@link eu.ixmero.register.Register} class
 * for the {@link java.lang.Character} bits.
 */
public final class CharacterRegister extends Register<Character> {
    
    private char value;
    
    public CharacterRegister(final String controllerName, final RegisterType type, final int address) {
        super(controllerName, type, address);
    }

    @Override
    public final int getBits() {
        return 16;
    }

    public final Character getValue() {
        return value;
    }

    private synchronized void storeValue(final Character newValue) {
        // A null result is dropped with a warning, so the previous value and timestamp stay
        // unchanged.
        if(newValue == null) {
            Log.warn("Can't store null value");
            return;
        }
        // Unboxing happens before the timestamp update, so the timestamp changes only when a real
        // value will be stored.
        char newCh = newValue;
        updateTimestamp();
        this.value = newCh;
        notifyListeners();
    }

    @Override
    public final ReadAction writeRequest() {
        if(getController() != null) {
            ReadAction action = new ReadAction(getId());

            action.setCallback(result -> {
                if(action.awaitResult() != null)
                    storeValue((Character) action.awaitResult());
                return null;
            });

            // The action is executed only when a controller exists; otherwise null is returned.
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
                storeValue((Character) action.awaitResult());
            return null;
        });
        // Returned without being executed; callers such as RegisterDatabase.getAllValues collect
        // these actions and run them themselves.
        return action;
    }

}
