/*
 * Runtime exception that keeps a native status code and prefixes its message with the library's
 * own text for that code.
 */
package rentaria;

public class RetrieveException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int code;

    public RetrieveException(int code, String message) {
    	super(RetrieveLib.RLib.INSTR.retrieveErrorMessage(code) + ": " + message);
    	this.code = code;
    }

    public int getCode() {
    	return code;
    }

}
