/*
 * Public entry point for storing ArcData items as numbered channels of one native session. It
 * opens the session with shot, subshot, diagnostic and data type, stores each non-null item, and
 * then closes. If a runtime exception occurs anywhere, it aborts the session and rethrows. Frame
 * items go through open-frame, one write per frame and close-frame, which also carries the
 * parameters; other items use a single write with the sample block. The single-item put stores its
 * item as channel 1.
 */
package rentaria;

import java.util.List;

public class DBstorer extends DBstoreLib
{
    /**
     * Java-side version string; version() appends the native library's own version to it.
     */
    public static final String version = "19.0.0";

    public static String version ()
    {
	return version+" ["+RLib.INSTD.dbsVersion()+"]";
    }

    public static void puts (int shot, int subshot, String diag, String mail_address, String data_type, List<ArcData> arc_data_array) throws RuntimeException
    {
	ArcData chdata;
	int dbs_d = 0;
	int ch = 1;

	// A null or empty list returns before any session is opened.
	if (arc_data_array == null || arc_data_array.size() == 0) return;

	try {
	    dbs_d = DBstoreLib.dbstore_open(mail_address, diag, shot, subshot, data_type);
	    for (int idx = 0; idx < arc_data_array.size(); idx++) {
		chdata = arc_data_array.get(idx);
		// ch is incremented only after a stored item, so [a, null, b] stores a as channel 1 and b
		// as channel 2 with no gap.
		if (chdata == null) continue;
		if (chdata.IsFrame()) {
		    DBstoreLib.dbstore_open_frame(dbs_d, ch, chdata.dataFrames.xSize, chdata.dataFrames.ySize, chdata.dataFrames.imageType);
		    for (int fr = 0; fr < chdata.dataFrames.num(); fr++) {
			// Frames are numbered from 1, so a 3-frame item writes frames 1, 2 and 3.
			DBstoreLib.dbstore_write_frame_ex(dbs_d, ch, fr+1, chdata.dataFrames.getBlockLength(fr), chdata.dataFrames.getBlockBinary(fr));
		    }
		    // Parameters are sent only at frame close, after every frame has been written.
		    DBstoreLib.dbstore_close_frame(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams);
		}
		else {
		    DBstoreLib.dbstore_write(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams, chdata.dataSamples.blockLength, chdata.dataSamples.blockBinary, chdata.dataSamples.imageType);
	    }
		++ch;
	    }

	    // Close is reached only after every channel succeeded.
	    DBstoreLib.dbstore_close(dbs_d);
	}
	catch (DBstoreException ex) {
	    DBstoreLib.dbstore_abort(dbs_d);
	    throw ex;
	}
	catch (RuntimeException ex) {
	    DBstoreLib.dbstore_abort(dbs_d);
	    throw ex;
	}
    }

    /**
     * Same flow as the List overload, for an array.
     */
    public static void puts (int shot, int subshot, String diag, String mail_address, String data_type, ArcData [] arc_data_array) throws RuntimeException
    {
	ArcData chdata;
	int dbs_d = 0;
	int ch = 1;

	if (arc_data_array == null || arc_data_array.length == 0) return;

	try {
	    dbs_d = DBstoreLib.dbstore_open(mail_address, diag, shot, subshot, data_type);
	    for (int idx = 0; idx < arc_data_array.length; idx++) {
		chdata = arc_data_array[idx];
		if (chdata == null) continue;
		if (chdata.IsFrame()) {
		    DBstoreLib.dbstore_open_frame(dbs_d, ch, chdata.dataFrames.xSize, chdata.dataFrames.ySize, chdata.dataFrames.imageType);
		    for (int fr = 0; fr < chdata.dataFrames.num(); fr++) {
			DBstoreLib.dbstore_write_frame_ex(dbs_d, ch, fr+1, chdata.dataFrames.getBlockLength(fr), chdata.dataFrames.getBlockBinary(fr));
		    }
		    DBstoreLib.dbstore_close_frame(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams);
		}
		else {
		    DBstoreLib.dbstore_write(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams, chdata.dataSamples.blockLength, chdata.dataSamples.blockBinary, chdata.dataSamples.imageType);
		}
		++ch;
	    }

	    DBstoreLib.dbstore_close(dbs_d);
	}
	catch (DBstoreException ex) {
	    DBstoreLib.dbstore_abort(dbs_d);
	    throw ex;
	}
	catch (RuntimeException ex) {
	    DBstoreLib.dbstore_abort(dbs_d);
	    throw ex;
	}
    }

    /**
     * Stores one item as channel 1, with the same open, write, close and abort-on-failure steps.
     */
    public static void put (int shot, int subshot, String diag, String mail_address, String data_type, ArcData arc_data) throws RuntimeException
    {
	int dbs_d = 0;

	if (arc_data == null) return;

	try {
	    dbs_d = DBstoreLib.dbstore_open(mail_address, diag, shot, subshot, data_type);
	    if (arc_data.IsFrame()) {
		DBstoreLib.dbstore_open_frame(dbs_d, 1, arc_data.dataFrames.xSize, arc_data.dataFrames.ySize, arc_data.dataFrames.imageType);
		for (int fr = 0; fr < arc_data.dataFrames.num(); fr++) {
		    DBstoreLib.dbstore_write_frame_ex(dbs_d, 1, fr+1, arc_data.dataFrames.getBlockLength(fr), arc_data.dataFrames.getBlockBinary(fr));
		}
		DBstoreLib.dbstore_close_frame(dbs_d, 1, arc_data.dataParams.dataParams, arc_data.dataParams.typeParams);
	    }
	    else {
		DBstoreLib.dbstore_write(dbs_d, 1, arc_data.dataParams.dataParams, arc_data.dataParams.typeParams, arc_data.dataSamples.blockLength, arc_data.dataSamples.blockBinary, arc_data.dataSamples.imageType);
	    }

	    DBstoreLib.dbstore_close(dbs_d);
	}
	catch (DBstoreException ex) {
	    DBstoreLib.dbstore_abort(dbs_d);
	    throw ex;
	}
	catch (RuntimeException ex) {
	    DBstoreLib.dbstore_abort(dbs_d);
	    throw ex;
	}
    }
}
