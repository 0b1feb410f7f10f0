/*
 * Declares a class with no fields or methods, only the default constructor.
 */
package app.stub;

public class EmptyHolder {}
