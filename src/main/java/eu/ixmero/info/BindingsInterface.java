package eu.ixmero.info;

import eu.ixmero.binding.BindingInfo;

import java.util.List;

/**
 * The bindings interface. This interface has the methods
 * for getting the bindings of the component.
 */
public interface BindingsInterface {

    /**
     * Gets the bindings.
     * 
     * @return 
     *          the list of the bindings
     */
    List<BindingInfo> getBindings();
    
    /**
     * Gets the controller id of the component.
     * 
     * @return
     *          the controller id
     */
    String getControllerId();
        
    /**
     * Sets the controller id of the component.
     * 
     * @param newName
     *          the new controller id
     */
    void setControllerId(String newName);
}
