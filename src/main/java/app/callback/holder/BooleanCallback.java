package app.callback.holder;

/**
 * A boolean callback.
 *
 */
public interface BooleanCallback {

    /**
     * A change in state observed.
     * @param   active  The new active state.
     */
    void onStateChanged(boolean active);

}
