package eu.ixmero.info;

/**
 * Defines the different permissions that can the user have.
 */
public enum Access {

    /**
     * toString() returns the display text, not the constant name, so it cannot be fed back into
     * valueOf().
     */
    DEFAULT("Default"), NONE("None"), READ_ONLY("Read only"), READ_WRITE("Read and write");
    
    private String text;
    
    private Access(String text)
    {
    	this.text = text;
    }
    
    public final String toString()
    {
    	return text;
    }
}
