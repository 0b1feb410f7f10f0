/*
 * Receives a certificate signing request result: code, certificate, peer names and success flag.
 */
package icc;

public interface CsrResponseListener {
  void onCSRResponse(int code, String certificate, String application, String sender, boolean success);
}
