/*
 * Empty marker interface whose simple name ActivationSession uses as its log tag.
 */
package app.zenbedex;

public interface ActivationMarker {
}
