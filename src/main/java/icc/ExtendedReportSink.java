/*
 * Widens ReportSink with entry removal, address lookups, updates about a TargetInfo, enable and
 * connection checks, and a level setter; the three inherited methods are redeclared unchanged.
 */
package icc;

public interface ExtendedReportSink extends ReportSink
{
    @Override
    void record(final String node, final int sequenceNumber);
    
    @Override
    String getIdentifier();
    
    @Override
    int countItems(final String node);
    
    void removeEntry(final String code);
    
    String resolve(final String remoteAddress);
    
    void applyUpdate(final boolean successful, final String code, final int error, final TargetInfo target);
    
    boolean isEnabled();
    
    String findEntry(final String remoteAddress);
    
    void bindValue(final String policyXml, final String remoteId);
    
    boolean isConnected();
    
    void setLevel(final int level);
}
