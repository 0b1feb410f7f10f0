/*
 * Empty type that adaptors accept through setListener.
 */
package app.zenbedex;

public interface AdaptorListener {
}
