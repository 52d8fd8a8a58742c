package eu.ixmero.info;

/**
 * This enum serves for controlling on how to handle the change. 
 */
public enum ChangeType {
    /**
     * A group re-raises its children's change types unchanged to its own listeners.
     */
    GENERAL,
    MAPPING,
    GUI_ONLY,
}
