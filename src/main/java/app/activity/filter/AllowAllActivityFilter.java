/*
 * Filter whose test passes every activity, including null, without inspecting it.
 */
package app.activity.filter;

import android.app.Activity;

public class AllowAllActivityFilter implements ActivityFilter {
    public boolean allows(Activity activity) {
        return true;
    }
}
