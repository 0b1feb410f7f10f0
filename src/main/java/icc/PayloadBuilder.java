/*
 * Turns a JSON payload into buffer contents, with offset, tag and error returned through holders.
 */
package icc;

import app.device.compat.GrowableByteBuffer;

public interface PayloadBuilder {
  boolean prepareBody(String payloadJson, GrowableByteBuffer result, IntHolder offsetHolder, IntHolder tagHolder, StringBuilder error);
}
