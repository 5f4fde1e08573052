/*
 * Records a channel's metadata returned by native calls, built either from plain values or from
 * JNA by-reference outputs and native string pointers. Both constructors fall back to the image
 * type ArcData derives from valueLen when none is given. They then derive dataLength as a sample
 * count: the byte length divided by the bytes per sample for that type.
 */
package rentaria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

class RetChInfo
{
    protected int chNo;
    protected long bytesLength;
    protected long compLength;
    protected short paramCount;
    protected short dataType;
    protected String imageType;
    protected short valueLen;
    protected short isNframe;
    protected String managementStr;
    protected String commentStr;
    protected long dataLength;

    /**
     * The int lengths widen into the long fields.
     */
    RetChInfo (int chno, int data_length, int comp_length, short param_count, short data_type, String image_type, short value_len, short is_nframe, String management, String comment)
    {
	chNo           = chno;
	bytesLength    = data_length;
	compLength     = comp_length;
	paramCount     = param_count;
	dataType       = data_type;
	valueLen       = value_len;
	isNframe       = is_nframe;
	managementStr  = management;
	commentStr     = comment;
	if (image_type == null || image_type.equals("")) {
	    imageType = ArcData.ToImageType(valueLen);
	}
	else {
	    imageType = image_type;
	}
	// For example, 400 bytes at 4 bytes per sample gives a dataLength of 100.
	dataLength = bytesLength / ArcData.ToBytesPerSample(imageType);
    }

    RetChInfo (int chno, LongByReference data_length, LongByReference comp_length, ShortByReference param_count, ShortByReference data_type, Pointer image_type, ShortByReference value_len, ShortByReference is_nframe, Pointer management, Pointer comment)
    {
	chNo           = chno;
	bytesLength    = data_length.getValue();
	compLength     = comp_length.getValue();
	paramCount     = param_count.getValue();
	dataType       = data_type.getValue();
	// getString(0) reads the C string starting at the pointer, and the same is done for management
	// and comment.
	imageType      = image_type.getString(0);
	valueLen       = value_len.getValue();
	isNframe       = is_nframe.getValue();
	managementStr  = management.getString(0);
	commentStr     = comment.getString(0);
	// An empty native string is treated as no image type, and the type is taken from valueLen
	// instead.
	if (imageType == null || imageType.equals("")) {
	    imageType  = ArcData.ToImageType(valueLen);
	}
	dataLength = bytesLength / ArcData.ToBytesPerSample(imageType);
    }
}
