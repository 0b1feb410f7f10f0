/*
 * Declares a single yes-or-no test on a given activity.
 */
package app.activity.filter;

import android.app.Activity;

public interface ActivityFilter {
    boolean allows(Activity activity);
}
