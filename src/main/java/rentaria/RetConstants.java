/*
 * Integer codes for channel parameter value types and the strings that name image sample types.
 * PTYPE_STRING_VAL shares the value 1 with PTYPE_STRING_SVAL, and the private constructor blocks
 * instantiation.
 */
package rentaria;

class RetConstants {


	/**
	 * These codes are matched against the type that retrieveChParam reports, in
	 * RetrieveLib.ch_params.
	 */
	public static final int PTYPE_STRING_SVAL = 1;
	public static final int PTYPE_BYTE_SVAL   = 2;

	public static final int PTYPE_SHORT_SVAL  = 3;
	public static final int PTYPE_INT_SVAL    = 4;
	public static final int PTYPE_FLOAT_SVAL  = 5;
	public static final int PTYPE_DOUBLE_SVAL = 6;
	public static final int PTYPE_LONG_SVAL   = 7;

	public static final int PTYPE_STRING_VAL = 1;

	public static final String IMAGE_BYTE = "INT8";
	public static final String IMAGE_SHORT = "INT16";
	public static final String IMAGE_INT = "INT32";
	public static final String IMAGE_LONG = "INT64";
	public static final String IMAGE_FLOAT = "FLT32";
	public static final String IMAGE_DOUBLE = "FLT64";

	private RetConstants() {
	}

}
