/*
 * Base sink: record a node with a sequence number, identify itself, count items.
 */
package icc;

public interface ReportSink
{
    void record(final String node, final int sequenceNumber);
    
    String getIdentifier();
    
    int countItems(final String node);
}
