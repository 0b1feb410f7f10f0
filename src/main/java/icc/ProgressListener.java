package icc;

/**
 * Reports progress for a string key as two int values.
 */
public interface ProgressListener
{
    void onProgress(final String p0, final int p1, final int p2);
}
