/*
 * Stand-in for the host platform's unchecked exception.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
}
