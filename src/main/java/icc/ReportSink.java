package icc;

/**
 * Records a string with an int, reports an identifier and counts items for a string.
 */
public interface ReportSink
{
    void record(final String p0, final int p1);
    
    String getIdentifier();
    
    int countItems(final String p0);
}
