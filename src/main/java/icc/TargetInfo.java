/*
 * Holds a single public, mutable name; no constructor sets it.
 */
package icc;

public class TargetInfo {

  public String name;
}
