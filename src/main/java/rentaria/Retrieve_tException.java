/*
 * Runtime exception for timing lookups that keeps the status code and writes it into the message
 * as "code=N".
 */
package rentaria;

public class Retrieve_tException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private int code;

    public Retrieve_tException(int code, String message) {
        super("code=" + code + ": " + message);
        this.code = code;
    }

    public int getCode() {
    	return code;
    }

}
