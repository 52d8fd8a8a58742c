/*
 * Listener registration contract that InfoRegistrator implements.
 */
package eu.ixmero.info;

public interface InfoRegistratorInterface {
    void addListener(InfoListener listener);

    void removeListener(InfoListener listener);

    boolean hasListeners();
}
