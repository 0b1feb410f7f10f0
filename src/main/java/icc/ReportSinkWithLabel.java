package icc;

/**
 * Unlike ExtendedReportSink, this does not redeclare countItems, but it still inherits it from
 * ReportSink.
 */
public interface ReportSinkWithLabel extends ReportSink
{
    @Override
    void record(final String p0, final int p1);
    
    @Override
    String getIdentifier();
    
    void removeEntry(final String p0);
    
    String resolve(final String p0);
    
    void applyUpdate(final boolean p0, final String p1, final int p2, final TargetInfo p3);
    
    boolean isOpen();
    
    void flushKey(final String p0);
    
    boolean compareBuffers(final StringBuffer p0, final StringBuffer p1);
    
    String getLabel();
}
