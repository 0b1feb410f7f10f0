/*
 * Lists the ICC message types, each with the wire name used when sending and parsing it;
 * fromWireName turns a received name back into its constant. Inter-device types use names starting
 * with "!", the others use the constant's own name. A static block builds a name lookup map and a
 * response-to-request pairing for the four request/response exchanges.
 */
package icc;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of the types of possible interactions with the ICC.
 */
public enum MessageType {

  /************************************************************
   * Enumeration values
   ************************************************************/
  CON_REQ("CON_REQ", MessageKind.Request),
  CON_RESP("CON_RESP", MessageKind.Response),
  ACT_REQ("ACT_REQ", MessageKind.Request),
  ACT_RESP("ACT_RESP", MessageKind.Response),
  STREAM_PUSH("STREAM_PUSH", MessageKind.Default),
  FRONT("FRONT", MessageKind.Request),
  FRONT_RESP("FRONT_RESP", MessageKind.Response),
  CSR_REQ("CSR_REQ", MessageKind.Request),
  CSR_RESP("CSR_RESP", MessageKind.Response),
  REAUTH_REQ("REAUTH_REQ", MessageKind.Request),
  REAUTH_RESP("REAUTH_RESP", MessageKind.Response),
  /* Inter device internal message types definitions start here */
  INTER_DEVICE_CON_REQ("!interd_con_req", MessageKind.Default),
  INTER_DEVICE_CON_RESP("!interd_con_resp", MessageKind.Response),
  INTER_DEVICE_CONTROL("!interd_control", MessageKind.Default),
  INTER_DEVICE_POLICY("!interd_policy", MessageKind.Default),
  INTER_DEVICE_ACT("!interd_act", MessageKind.Default),
  INTER_DEVICE_DATA("!interd_data", MessageKind.Default),
  INTER_DEVICE_PING("!interd_ping", MessageKind.Default),
  ERROR("ERROR", MessageKind.Response);

  /************************************************************
   * Nested classes
   ************************************************************/
  private enum MessageKind {
    Request, Response, Default
  }

  /************************************************************
   * Class variables
   ************************************************************/
  private static final Map<String, MessageType> BY_WIRE_NAME;
  /**
   * Maps each response type to the request it answers.
   */
  private static final Map<MessageType, MessageType> RESPONSE_TO_REQUEST;

  /************************************************************
   * Instance attributes
   ************************************************************/
  private String wireName;

  /************************************************************
   * Constructors
   * 
   * @param wireName
   ************************************************************/
  private MessageType(String wireName, MessageKind kind) {
    this.wireName = wireName;
  }

  /************************************************************
   * Static constructors and initialisers
   ************************************************************/
  static {
    BY_WIRE_NAME = new HashMap<String, MessageType>();
    RESPONSE_TO_REQUEST = new HashMap<MessageType, MessageType>();

    // Each wire name is distinct, so every constant gets its own map entry; a duplicate name would
    // make the later constant replace the earlier.
    for (MessageType type : MessageType.values()) {
      BY_WIRE_NAME.put(type.getWireName(), type);
    }

    // Only the CON, ACT, CSR and REAUTH pairs are recorded; FRONT_RESP, INTER_DEVICE_CON_RESP and
    // ERROR have no request entry.
    RESPONSE_TO_REQUEST.put(CON_RESP, CON_REQ);
    RESPONSE_TO_REQUEST.put(ACT_RESP, ACT_REQ);
    RESPONSE_TO_REQUEST.put(CSR_RESP, CSR_REQ);
    RESPONSE_TO_REQUEST.put(REAUTH_RESP, REAUTH_REQ);
  }

  /************************************************************
   * Member functions
   ************************************************************/
  public String getWireName() {
    return wireName;
  }

  public static MessageType fromWireName(String wireName) {
    // Linear match on the exact wire name, case sensitive: "CON_REQ" gives CON_REQ, while
    // "con_req" or null gives null, so callers must handle null.
    for (MessageType type : MessageType.values()) {
      if (type.wireName.equals(wireName)) {
        return type;
      }
    }
    return null;
  }
}
