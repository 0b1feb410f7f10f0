package app.callback.holder;

/**
 * A callback holder to hold an instance of BooleanCallback.
 *
 */
public class CallbackHolder {

    /**
     * The boolean callback.
     */
    private BooleanCallback callback;

    /**
     * Construct.
     */
    public CallbackHolder(final BooleanCallback callback) {
        // No null check, so a null callback is stored as given.
        this.callback = callback;
    }

    /**
     * Get the boolean callback.
     *
     * @return  The BooleanCallback instance.
     */
    public BooleanCallback getCallback() {
        return this.callback;
    }

    /**
     * Set the BooleanCallback instance.
     *
     * @param   callback    The instance.
     */
    public void setCallback(final BooleanCallback callback) {
        // Replaces the held callback. Read it through getCallback each time rather than keeping an
        // earlier copy.
        this.callback = callback;
    }
}
