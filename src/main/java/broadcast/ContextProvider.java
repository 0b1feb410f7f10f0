/*
 * Single-method source of an Android Context for code that needs one.
 */
package broadcast;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
