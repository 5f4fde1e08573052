/*
 * Binds the native "dbstore" library through JNA and wraps its calls in static helpers that turn
 * negative return codes into DBstoreException. A session opens to get a descriptor, and every
 * later call is keyed by it. Each channel then gets either one write, or an open-frame,
 * frame-write and close-frame sequence, and the session ends with close or abort. DBstorer drives
 * this order. The write and close-frame helpers flatten the parameter maps into parallel key,
 * value and type arrays in map iteration order, using the string type code for any key that has no
 * type.
 */
package rentaria;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;

import java.util.Iterator;
import java.util.Map;

class DBstoreLib
{
    public interface RLib extends Library {
        /**
         * Loaded when RLib is first initialised; DBstoreException uses the same instance for its
         * messages.
         */
        static RLib INSTD = (RLib) Native.loadLibrary("dbstore", RLib.class);

	public int dbsOpen (String mail_address, String diag_name, int shot, short subshot, short data_type);
	public int dbsClose (int dbs_d);
	public int dbsAbort (int dbs_d);
	public String dbsErrorMessage (int perrno);
	public int dbsWrite3_ex (int p_dbsD, int chNo, int paramNum, Pointer paramKeyArray, Pointer paramValArray, Pointer paramTypeArray, long dataLength, Pointer dataLinear, String dataType);
	public int dbsOpenFrame (int p_dbsD, int chNo, int xSize, int ySize, String dataType);
	public int dbsWriteFrame_ex (int p_dbsD, int chNo, int frameNum, long dataLength, Pointer data);
	public int dbsCloseFrame4 (int p_dbsD, int chNo, int paramNum, Pointer paramKeyArray, Pointer paramValArray, Pointer paramTypeArray);
	public String dbsVersion ();
    }

    /**
     * Only "RAW" and "ANA", in any case, are accepted, mapped to 1 and 2; anything else throws
     * with code -1 before any native call. sub_shot is narrowed to short, so 70000 becomes 4464.
     */
    static int dbstore_open (String mail_address, String diag_name, int shot_number, int sub_shot, String data_type)
	throws DBstoreException
    {
	short i_type = 0;
	int dbs_d;

	if (data_type.equalsIgnoreCase("RAW")) {
	    i_type = 1;
	}
	else if (data_type.equalsIgnoreCase("ANA")) {
	    i_type = 2;
	}
	else {
	    throw new DBstoreException(-1, "dbstore_open");
	}

	// A nonnegative result is the session descriptor that every later call needs.
	if ((dbs_d = RLib.INSTD.dbsOpen(mail_address, diag_name, shot_number, (short)sub_shot, i_type)) < 0) {
	    throw new DBstoreException(dbs_d, "dbsOpen");
	}

	return dbs_d;
    }

    static void dbstore_close (int dbs_d) throws DBstoreException
    {
	int ret;

	if ((ret = RLib.INSTD.dbsClose(dbs_d)) < 0) {
	    throw new DBstoreException(ret, "dbsClose");
	}
    }

    /**
     * The native return code is ignored here, so this wrapper raises no DBstoreException.
     */
    static void dbstore_abort (int dbs_d) throws DBstoreException
    {
	RLib.INSTD.dbsAbort(dbs_d);
    }

    static void dbstore_write (int dbs_d, int ch_no, Map<String, String> parameters, Map<String, Integer> types, long data_length, Pointer data, String data_type) throws DBstoreException
    {
	String [] pkeys;
	String [] pvals;
	String [] ptypes;
	int idx, psize, ret;
	Pointer ppkeys, ppvals, pptypes;

	psize = parameters.size();

	pkeys  = new String[psize];
	pvals  = new String[psize];
	ptypes = new String[psize];

	idx = 0;
	Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry<String, String> entry = it.next();

	    String key = entry.getKey();
	    pkeys[idx] = key;
	    pvals[idx] = entry.getValue();
	    if (types.containsKey(key)) {
		// Type codes travel as decimal text in this call, unlike dbstore_close_frame, which packs
		// them as native ints.
		ptypes[idx] = Integer.toString(types.get(key));
	    }
	    else {
		ptypes[idx] = Integer.toString(RetConstants.PTYPE_STRING_SVAL);
	    }

	    idx++;
	}

	// JNA StringArray copies the strings into native memory as a NULL-terminated char* array.
	ppkeys  = new StringArray(pkeys);
	ppvals  = new StringArray(pvals);
	pptypes = new StringArray(ptypes);

	// After the loop idx equals the number of entries, and it is passed as the parameter count.
	if ((ret = RLib.INSTD.dbsWrite3_ex(dbs_d, ch_no, idx, ppkeys, ppvals, pptypes, data_length, data, data_type)) < 0) {
	    throw new DBstoreException(ret, "dbsWrite3_ex");
	}
    }

    static void dbstore_open_frame (int dbs_d, int ch_no, int x_size, int y_size, String data_type) throws DBstoreException
    {
	int ret;

	if ((ret = RLib.INSTD.dbsOpenFrame(dbs_d, ch_no, x_size, y_size, data_type)) < 0) {
	    throw new DBstoreException(ret, "dbsOpenFrame");
	}
    }

    static void dbstore_close_frame (int dbs_d, int ch_no, Map<String, String> parameters, Map<String, Integer> types) throws DBstoreException
    {
	String [] pkeys, pvals;
	Pointer ptypes;
	int idx, psize, ret;
	Pointer ppkeys, ppvals;

	psize = parameters.size();

	pkeys  = new String[psize];
	pvals  = new String[psize];
	// Room for psize ints plus one more, so even with no parameters the block is 4 bytes; the
	// extra slot is not written here.
	ptypes = new Memory((psize + 1) * Integer.BYTES);

	idx = 0;
	Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry<String, String> entry = it.next();

	    String key = entry.getKey();
	    pkeys[idx] = key;
	    pvals[idx] = entry.getValue();
	    if (types.containsKey(key)) {
		// Each code is stored at byte offset idx*4, so the third parameter's type is at offset 8.
		ptypes.setInt(idx*Integer.BYTES, types.get(key));
	    }
	    else {
		ptypes.setInt(idx*Integer.BYTES, RetConstants.PTYPE_STRING_SVAL);
	    }

	    idx++;
	}

	ppkeys = new StringArray(pkeys);
	ppvals = new StringArray(pvals);

	if ((ret = RLib.INSTD.dbsCloseFrame4(dbs_d, ch_no, idx, ppkeys, ppvals, ptypes)) < 0) { 
	    throw new DBstoreException(ret, "dbsCloseFrame4");
	}
    }

    /**
     * The frame number is passed through unchanged; DBstorer numbers frames from 1.
     */
    static void dbstore_write_frame_ex (int dbs_d, int ch_no, int frame_no, long data_length, Pointer data) throws DBstoreException
    {
	int ret;

	if ((ret = RLib.INSTD.dbsWriteFrame_ex(dbs_d, ch_no, frame_no, data_length, data)) < 0) {
	    throw new DBstoreException(ret, "dbsWriteFrame_ex");
	}
    }
}
