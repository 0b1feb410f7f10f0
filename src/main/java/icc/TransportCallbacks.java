/*
 * Transport events: data chunks with last-chunk flag, holder-based status dispatch, and status
 * codes.
 */
package icc;

public interface TransportCallbacks {
  void deliverData(byte[] data, String transactionId, boolean lastChunk, int statusCode, String errorMessage);

  void dispatchStatus(IntHolder intHolder, IntHolder intHolder2);

  void reportCode(String transactionId, int statusCode);
}
