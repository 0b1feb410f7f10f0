package tasks;

import android.os.AsyncTask;

/** Base of the data-collection tasks: runs its work off the main thread and returns nothing. */
public abstract class BackgroundTask extends AsyncTask<Object, Void, Void> {
}
