package icc;

/**
 * Listener of the internal state of the {@link IccController}
 */
public interface StateListener {
  /**
   * Implementor to provide internal state machine/behaviour information.
   * 
   * @param iccState
   *          the current state of the internal state machine.
   */
  void onStateUpdate(IccManagerState iccState);
}
