package eu.ixmero.register;

import eu.ixmero.action3.ReadAction;
import eu.ixmero.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class serves for holding and managing all {@link Register}
 * in the application. The database is static and completely global.
 */
public final class RegisterDatabase {
    
    /** The database with registers separated by controller IDs. */
    static Map<String, Map<String, Register<?>>> database = new ConcurrentHashMap<>();
    
    /**
     * Returns the register from the database, creating it if it does not exist yet.
     * The implementation (boolean or character) is determined by the type.
     * @param controllerId the controller ID to create the register on
     * @param type the type of the register
     * @param address the index of the bits
     * @return the existing or created register (holds listeners for the data)
     */
    public static synchronized Register<?> createRegister(final String controllerId, final RegisterType type, final int address) {
        // Within one controller, a type and address pair maps to one key, so repeated calls return
        // the same instance and its listeners.
        String regId = Register.createId(type, address);
        Map<String, Register<?>> registers = database.get(controllerId);
        // The method is synchronized, so two callers cannot both create the map for a new
        // controller and lose one of them.
        if(registers == null) {
            registers = new ConcurrentHashMap<>();
            database.put(controllerId, registers);
        }
        Register<?> register = registers.get(regId);
        if(register == null) {
            register = newRegister(controllerId, type, address);
            registers.put(register.getId(), register);
        }
        return register;
    }
    
    // Registers with the bit count of RW_BITS hold booleans, all others characters.
    private static Register<?> newRegister(final String controllerId, final RegisterType type, final int address) {
        if(type == null)
            return null;
        else if(type.bits == RegisterType.RW_BITS.bits)
            return new BooleanRegister(controllerId, type, address);
        else
            return new CharacterRegister(controllerId, type, address);
    }

    /**
     * Clears (unbinds) all registers and removes all the listeners.
     */
    public static void clearAll()
    {
    	Log.info("Clearing RegisterDatabase");
    	// Listeners are removed before the maps are cleared, so a read callback that completes
    	// later notifies nobody.
    	for (Map<String, Register<?>> controllerMap : database.values())
    	{
    		for (Register<?> register : controllerMap.values())
    		{
    			register.removeAllListeners();
    		}
    		
    		controllerMap.clear();
    	}
    	
    	database.clear();
    }
    
    /**
     * Returns a mapping from the bit id to the read action of all the bits for the
     * controller that is specified by the parameter.
     * @param controller the controller whose registers are read
     * @return the status map (mapping bit id to action) for the controller
     */
    public static Map<String, ReadAction> getAllValues(final String controller) {
        // Null or unknown controllers get Collections.emptyMap(), which cannot be modified.
        if(controller == null)
            return Collections.emptyMap();
        Map<String, Register<?>> bits = database.get(controller);
        if(bits == null || bits.isEmpty())
            return Collections.emptyMap();
        Map<String, ReadAction> out = new HashMap<>();
        for(Map.Entry<String, Register<?>> entry : bits.entrySet()) {
            // Each entry is a fresh, not yet enqueued action keyed by the register key; its
            // callback stores the value when it completes.
            out.put(entry.getKey(), entry.getValue().readRequest());
        }
        return out;
    }
    
}
