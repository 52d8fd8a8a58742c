package eu.ixmero.info;

import eu.ixmero.function.BiConsumer;
import eu.ixmero.function.Consumer;

/**
 * Listener base class with empty defaults, so subclasses override only the callbacks they need.
 */
public abstract class InfoListener {

    /**
     * This method is called when something in info is changed
     * @param info which has changed
     * @param type of change
     */
    public void onChange(InfoRegistratorInterface info, ChangeType type) {

    }

    /**
     * This method is called when something in info is changed
     * @param info which has changed
     */
    public void onChange(InfoRegistratorInterface info) {
        // The single-argument form forwards a null change type. The two-argument override has to
        // accept null when reached through this path.
        onChange(info, null);
    }

    /**
     * This method is called when info is disposed or stopped being used
     * @param info which is disposed
     */
    public void onDispose(InfoRegistratorInterface info) {

    }

    /**
     * Creates InfoListener which calls onChange
     * @param onChange lambda action
     * @return InfoListener
     */
    public static InfoListener create(Consumer<InfoRegistratorInterface> onChange) {
        // This variant drops the change type and passes only the info to the consumer.
        return new InfoListener() {
            // Declared final so the lambda stays the only handling for every change.
            @Override
            public final void onChange(InfoRegistratorInterface info, ChangeType type) {
                onChange.accept(info);
            }
        };
    }

    /**
     * Creates InfoListener which calls onChange
     * @param onChange lambda action
     * @return InfoListener
     */
    public static InfoListener create(BiConsumer<InfoRegistratorInterface, ChangeType> onChange) {
        return new InfoListener() {
            @Override
            public final void onChange(InfoRegistratorInterface info, ChangeType type) {
                onChange.accept(info, type);
            }
        };
    }

    /**
     * Creates InfoListener which calls onChange and onDispose
     * @param onChange lambda action
     * @param onDispose lambda action
     * @return InfoListener
     */
    public static InfoListener create(BiConsumer<InfoRegistratorInterface, ChangeType> onChange, Consumer<InfoRegistratorInterface> onDispose) {
        // Only this variant reacts to disposal. The other create variants keep the empty
        // onDispose.
        return new InfoListener() {
            @Override
            public final void onChange(InfoRegistratorInterface info, ChangeType type) {
                onChange.accept(info, type);
            }

            @Override
            public final void onDispose(InfoRegistratorInterface info) {
                onDispose.accept(info);
            }
        };
    }
}
