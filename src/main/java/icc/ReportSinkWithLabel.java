/*
 * Extends ReportSink with entry removal, lookups, TargetInfo updates, an open check, key flushing,
 * StringBuffer comparison and a label; it does not redeclare countItems.
 */
package icc;

public interface ReportSinkWithLabel extends ReportSink
{
    @Override
    void record(final String node, final int sequenceNumber);
    
    @Override
    String getIdentifier();
    
    void removeEntry(final String code);
    
    String resolve(final String remoteAddress);
    
    void applyUpdate(final boolean successful, final String code, final int error, final TargetInfo target);
    
    boolean isOpen();
    
    void flushKey(final String policyXml);
    
    boolean compareBuffers(final StringBuffer target, final StringBuffer container);
    
    String getLabel();
}
