package icc;

/**
 * Redeclares the three ReportSink methods unchanged and adds entry, binding, level and connection
 * operations.
 */
public interface ExtendedReportSink extends ReportSink
{
    @Override
    void record(final String p0, final int p1);
    
    @Override
    String getIdentifier();
    
    @Override
    int countItems(final String p0);
    
    void removeEntry(final String p0);
    
    String resolve(final String p0);
    
    void applyUpdate(final boolean p0, final String p1, final int p2, final TargetInfo p3);
    
    boolean isEnabled();
    
    String findEntry(final String p0);
    
    void bindValue(final String p0, final String p1);
    
    boolean isConnected();
    
    void setLevel(final int p0);
}
