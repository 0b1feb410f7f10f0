/*
 * Plain mutable fields; nothing sets defaults, so unset fields stay null.
 */
package icc;

import java.util.Map;

/**
 * Parameters of an ICC request.
 */
public final class RequestParams {
  public String destination;
  public String action;
  public String payload;
  public String token;
  public ProtocolVersion protocolVersion;
  public MessageType messageType;
  public Map<String, Object> extras;
}
