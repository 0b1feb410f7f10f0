/*
 * Collects the MessageType values handed to addMessageType in a set, shared through a lazily built
 * instance.
 */
package icc;

import java.util.HashSet;
import java.util.Set;

public class ForegroundTracker {
  private final Set<MessageType> messageTypes;
  private static ForegroundTracker instance = null;

  public ForegroundTracker() {
    messageTypes = new HashSet<MessageType>();
  }

  public static ForegroundTracker getInstance() {
    if (instance == null) {
      instance = new ForegroundTracker();
    }
    return instance;
  }

  public void addMessageType(MessageType messageType) {
    // Null types are dropped and repeats collapse in the set; the lock on the set guards
    // concurrent adds.
    if (messageType != null) {
      synchronized (messageTypes) {
        messageTypes.add(messageType);
      }
    }
  }

}
