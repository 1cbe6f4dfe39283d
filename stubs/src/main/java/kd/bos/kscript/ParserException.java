// Stand-in for the kd.bos host: a formula script could not be parsed.
package kd.bos.kscript;

public class ParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}
}
