/*
 * Exception carrying an ErrorCode, and optionally a lower-level error number and mechanism name,
 * whose getMessage text comes from the code's entry in a fixed message table. ErrorCode numbers
 * run from 1 to 15 in declaration order and index MESSAGES one below the number, so the table
 * order must follow the constants. GeneralIccException is the form fixed to SERVICES_GENERAL.
 */
package icc;

/**
 * Base exception for ICC errors.
 *
 */
public class IccException extends BaseIccException {
  /************************************************************
   * Nested classes
   ************************************************************/
  public enum ErrorCode {
    /**
     * The number passed to each constant is its position counted from 1; describe relies on this
     * to pick the message, so inserting a constant means renumbering and adding a table entry at
     * the same place.
     */
    SERVICES_GENERAL(1),
    SERVICES_APP_NOT_FOUND(2),
    SERVICES_NOT_ALLOWED(3),
    SERVICES_INVALID_PARAMS(4),
    SERVICES_METHOD_NOT_FOUND(5),
    SERVICES_SERVICE_NOT_FOUND(6),
    SERVICES_SERVICE_VERSION_NOT_FOUND(7),
    SERVICES_CERTIFICATE_NOT_FOUND(8),
    SERVICES_METHOD_DISABLED(9),
    SERVICES_VERSION_DISABLED(10),
    SERVICES_SERVICE_DISABLED(11),
    SERVICES_ENTERPRISE_USER_NOT_MATCH(12),
    SERVICES_IN_USE(13),
    SERVICES_NULL_CONNECTION(14),
    SERVICES_SENDING_APP_IN_BACKGROUND(15);

    /************************************************************
     * Class variables
     ************************************************************/
    private static String[] MESSAGES = new String[] {
        /* SERVICES_GENERAL */"Generic error",
        /* SERVICES_APP_NOT_FOUND */"Requested application not found",
        /* SERVICES_NOT_ALLOWED */"This service is not allowed",
        /* SERVICES_INVALID_PARAMS */"Parameters are not correct",
        /* SERVICES_METHOD_NOT_FOUND */"Method not found",
        /* SERVICES_SERVICE_NOT_FOUND */"Requested service not found",
        /* SERVICES_SERVICE_VERSION_NOT_FOUND */"Name of unsupported type provided",
        /* SERVICES_CERTIFICATE_NOT_FOUND */"Certificate not found, is a signing request in progress ?",
        /* SERVICES_METHOD_DISABLED */"Method disabled",
        /* SERVICES_VERSION_DISABLED */"Version disabled",
        /* SERVICES_SERVICE_DISABLED */"Service disabled",
        /* SERVICES_ENTERPRISE_USER_NOT_MATCH */"Enterprise user number does not match",
        /* SERVICES_IN_USE */"Service in use",
        /* SERVICES_NULL_CONNECTION */"Connection is NULL",
        /* SERVICES_SENDING_APP_IN_BACKGROUND */"Sending application in background"
    };

    /************************************************************
     * Instance attributes
     ************************************************************/
    private final int code;

    /************************************************************
     * Constructors
     * 
     * @param code
     ************************************************************/
    private ErrorCode(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    /************************************************************
     * Member functions
     ************************************************************/
    public String describe() {
      // Table index is the code minus one: SERVICES_NOT_ALLOWED, code 3, reads MESSAGES[2], "This
      // service is not allowed".
      return MESSAGES[code - 1];
    }
  }

  /************************************************************
   * Instance attributes
   ************************************************************/
  private ErrorCode errorType;
  /**
   * Zero marks no mechanism error; getMessage then omits the mechanism part.
   */
  private int code = 0;
  private String mechanism = null;

  /************************************************************
   * Constructors
   * 
   * @param errorType
   ************************************************************/
  public IccException(ErrorCode errorType) {
    this.errorType = errorType;
  }

  /**
   * Records a lower-level error number and the mechanism name; a nonzero number makes getMessage
   * append the mechanism.
   */
  public IccException(ErrorCode errorType, int mechanismError, String mechanism) {
    this.errorType = errorType;
    this.code = mechanismError;
    this.mechanism = mechanism;
  }

  /************************************************************
   * Member functions
   ************************************************************/
  /**
   * Get the error type associated with this exception.
   * 
   * @return {@link ErrorCode} value
   */
  public ErrorCode getErrorType() {
    return errorType;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Throwable#getMessage()
   */
  @Override
  public String getMessage() {
    // With code 0 only the type text is returned; otherwise, for SERVICES_IN_USE with mechanism
    // error 7 and mechanism "svc", the result is "Service in use (Mechanism level: svc)". The
    // number itself never appears in the text.
    return this.code == 0 ? this.errorType.describe() : this.errorType.describe() + " (Mechanism level: "
        + this.mechanism + ")";
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Throwable#toString()
   */
  @Override
  public String toString() {
    // Prefixes the getMessage text, so the mechanism part is carried here too.
    return "GT_ICCException: " + getMessage();
  }
}
