package nl.q42.soundfocus;

/**
 * Implemented by whatever needs to refresh after the set of productions changes.
 */
public interface ProductionsChangeListener {

    /**
     * Called when the productions change
     */
    void onProductionsChange();

}
