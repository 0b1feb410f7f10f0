/*
 * Receives an integer result for an IccTarget.
 */
package icc;

import app.activation.IccTarget;

public interface TargetResultListener
{
    void onTargetResult(IccTarget target, int result);
}
