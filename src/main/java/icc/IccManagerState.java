package icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Holds a state-machine number behind synchronized accessors and maps it to a readable name for
 * logging. setState stores first and logs through toString afterwards, so the logged name is the
 * one just set.
 */
public class IccManagerState {
  // -----------
  // Class Fields
  // -----------
  private static final String TAG = "IccManagerState";

  // -----------
  // Instance
  // -----------
  private int state = 0;

  /**
   * (Synchronized) Get Method to provide internal state machine/behaviour information.
   * 
   * @return
   *         internal <code>int</code> representing state machine state.
   */
  public synchronized int getState() {
    return state;
  }

  /**
   * (Synchronized) Sets the state and logs it.
   * 
   * @param newState
   *          the new variable state
   */
  public synchronized void setState(int newState) {
    state = newState;

    // toString runs under the same lock here, so the logged name matches the value just stored.
    GTLog.DBGPRINTF(16, TAG, "setIccManagerState( ) = " + this.toString() + "\n");
  }

  @Override
  public String toString() {
    String description;
    // Numbers 0 through 9 have names, 0 being Idle, the starting value; any other number yields
    // null, which the concatenation in setState logs as "null".
    switch (state) {
    case 0:
      description = "IccManagerState::Idle";
      break;
    case 1:
      description = "IccManagerState::IntentWaiting";
      break;
    case 2:
      description = "IccManagerState::IntentProcessing";
      break;
    case 3:
      description = "IccManagerState::IntentSending";
      break;
    case 4:
      description = "IccManagerState::WaitingResponse";
      break;
    case 5:
      description = "IccManagerState::IdleFrontRequestReceived";
      break;
    case 6:
      description = "IccManagerState::IntentFrontWaiting";
      break;
    case 7:
      description = "IccManagerState::IntentStreamPushWaiting";
      break;
    case 8:
      description = "IccManagerState::IntentStreamAuthConReqWaiting";
      break;
    case 9:
      description = "IccManagerState::IntentStreamNormalConReqWaiting";
      break;
    default:
      description = null;
      break;
    }
    return description;
  }
}
