/*
 * Holds one frame's channel number, frame number, byte length, image type text and X/Y sizes. The
 * second constructor copies them out of the JNA holders and the native string buffer that
 * RetrieveLib.frame_info has just filled.
 */
package rentaria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

class RetFrameInfo {
	int     chNo;
	int     frNo;
	long    byteLength;
	String  imageType;
	int     frameX;
	int     frameY;

	/**
	 * The int byte length is widened into the long field.
	 */
	RetFrameInfo(int chno, int frameno, int byte_length, String image_type, int frame_x, int frame_y) {
		chNo = chno;
		frNo = frameno;
		byteLength = byte_length;
		imageType = image_type;
		frameX = frame_x;
		frameY = frame_y;
	}

	RetFrameInfo(int chno, int frameno, LongByReference byte_length, Pointer image_type,
			IntByReference frame_x, IntByReference frame_y) {
		chNo = chno;
		frNo = frameno;
		byteLength = byte_length.getValue();
		imageType = image_type.getString(0);
		frameX = frame_x.getValue();
		frameY = frame_y.getValue();
	}

}
