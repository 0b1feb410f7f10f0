package icc;

/**
 * An {@link IccException} with a generic error type.
 */
public final class GeneralIccException extends IccException {
  /************************************************************
   * Constructors
   ************************************************************/
  public GeneralIccException() {
    // Code 1 with mechanism code 0, so getMessage returns just "Generic error".
    super(IccException.ErrorCode.SERVICES_GENERAL);
  }
}
