package icc;

/**
 * Called with the outcome of a certificate signing request; success flags the result.
 */
public interface CsrResponseListener {
  void onCSRResponse(int transactionId, String identityProof, String errorMessage, String additionalInfo, boolean success);
}
