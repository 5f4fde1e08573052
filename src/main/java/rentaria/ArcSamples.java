/*
 * Wraps a native memory block of samples together with its image-type string and byte length, and
 * copies it out as a Java array of the matching element width. Each typed reader except byteVal
 * first asks ArcData whether the image type fits that width. It then divides the byte length by
 * the element size to get the element count before copying from offset 0. DBstorer reads the
 * pointer, length and type fields directly and passes them to the native write.
 */
package rentaria;

import com.sun.jna.Pointer;

class ArcSamples
{
    protected String imageType;
    protected Pointer blockBinary;
    /**
     * A length of 0 makes every reader return null rather than an empty array.
     */
    protected long blockLength; // BYTES
    /**
     * The width ArcData reports for imageType, fixed when set runs; zero makes num return 0.
     */
    private int bytesPerSample;

    ArcSamples (String image_type, Pointer data, long bytes_length)
    {
	set(image_type, data, bytes_length);
    }

    /**
     * The superclass finalizer runs first, and destruction runs even if it throws.
     */
    protected void finalize () throws Throwable
    {
	try {
	    super.finalize();
	}
	finally {
	    destruction();
	}
    }

    private void destruction ()
    {
    }

    /**
     * No type check is done, so this returns the raw bytes of any type; a 12-byte block of ints
     * gives 12 bytes.
     */
    byte[] byteVal ()
    {
	long val_length;

	if (0L == blockLength) return null;

	// A count above Integer.MAX_VALUE cannot size a Java array, so it is rejected before the int
	// cast.
	if ((val_length = blockLength/Byte.BYTES) > Integer.MAX_VALUE)
	    throw new NegativeArraySizeException("byteVal length: "+(int)val_length+" true:"+val_length);

	return blockBinary.getByteArray(0, (int)val_length);
    }

    short[] shortVal () throws IllegalStateException
    {
	long val_length;

	if (! ArcData.IsShort(imageType)) throw new IllegalStateException("ImageType of data is "+imageType);

	if (0L == blockLength) return null;

	// Integer division drops leftover bytes: a 7-byte block yields 3 shorts.
	if ((val_length = blockLength/Short.BYTES) > Integer.MAX_VALUE)
	    throw new NegativeArraySizeException("byteVal length: "+(int)val_length+" true:"+val_length);

	return blockBinary.getShortArray(0, (int)val_length);
    }

    int[] intVal () throws IllegalStateException
    {
	long val_length;

	if (! ArcData.IsInt(imageType)) throw new IllegalStateException("ImageType of data is "+imageType);

	if (0L == blockLength) return null;

	if ((val_length = blockLength/Integer.BYTES) > Integer.MAX_VALUE)
	    throw new NegativeArraySizeException("byteVal length: "+(int)val_length+" true:"+val_length);

	return blockBinary.getIntArray(0, (int)val_length);
    }

    long[] longVal () throws IllegalStateException
    {
	long val_length;

	if (! ArcData.IsLong(imageType)) throw new IllegalStateException("ImageType of data is "+imageType);

	if (0L == blockLength) return null;

	if ((val_length = blockLength/Long.BYTES) > Integer.MAX_VALUE)
	    throw new NegativeArraySizeException("byteVal length: "+(int)val_length+" true:"+val_length);

	return blockBinary.getLongArray(0, (int)val_length);
    }

    float[] floatVal () throws IllegalStateException
    {
	long val_length;

	if (! ArcData.IsFloat(imageType)) throw new IllegalStateException("ImageType of data is "+imageType);

	if (0L == blockLength) return null;

	if ((val_length = blockLength/Float.BYTES) > Integer.MAX_VALUE)
	    throw new NegativeArraySizeException("byteVal length: "+(int)val_length+" true:"+val_length);

	return blockBinary.getFloatArray(0, (int)val_length);
    }

    double[] doubleVal () throws IllegalStateException
    {
	long val_length;

	if (! ArcData.IsDouble(imageType)) throw new IllegalStateException("ImageType of data is "+imageType);

	if (0L == blockLength) return null;

	if ((val_length = blockLength/Double.BYTES) > Integer.MAX_VALUE)
	    throw new NegativeArraySizeException("byteVal length: "+(int)val_length+" true:"+val_length);

	return blockBinary.getDoubleArray(0, (int)val_length);
    }

    Pointer valPointer ()
    {
	return blockBinary;
    }

    long num ()
    {
	if (bytesPerSample == 0) return 0;
	// For example, 24 bytes at 8 bytes per sample gives 3.
	return blockLength/bytesPerSample;
    }

    private void set (String image_type, Pointer data, long bytes_length)
    {
	imageType   = image_type;
	blockBinary = data;
	blockLength = bytes_length;
	// bytesPerSample is derived only here, from the type passed in.
	bytesPerSample = ArcData.ToBytesPerSample(imageType);
    }
}
