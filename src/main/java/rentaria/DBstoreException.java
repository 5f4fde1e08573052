/*
 * Unchecked error that carries a native status code, with a message joining the native library's
 * text for that code and the caller's context.
 */
package rentaria;

public class DBstoreException extends java.lang.RuntimeException
{
    private static final long serialVersionUID = 1L;

    private int code;

    public DBstoreException(int code, String message) {
	super(DBstoreLib.RLib.INSTD.dbsErrorMessage(code)+": "+message);
	this.code = code;
    }
    
    public int getCode() { return code; }
}
