package icc;

/**
 * Base class of ICC exceptions.
 */
public class BaseIccException extends Exception {
}
