// Stand-in for the kd.bos host: the host's base runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
	public KDException(String message) {
		super(message);
	}
}
