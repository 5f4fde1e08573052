/*
 * Holds one native frame block with its byte length, and reads it back as rows of x elements, one
 * Java array per row, starting from offset 0. The row count is capped at what the block holds:
 * min(y, blockLength / (x × element size)). An empty block gives null. DBstorer takes the pointer
 * and length through the protected getters to write each frame.
 */
package rentaria;

import com.sun.jna.Pointer;

class Frame
{
    private Pointer blockBinary;
    private long blockLength; // BYTES

    Frame (Pointer data, long byte_length)
    {
	blockBinary = data;
	blockLength = byte_length;
    }

    protected Pointer getBlockBinary () { return blockBinary; }
    protected long getBlockLength () { return blockLength; }

    byte[][] byteFrame (int x, int y)
    {
	long offset;
	int array_y;
	int size_y;
	byte[][] ret;
	
	if (0L == blockLength) return null;

	// For example, 1000 bytes with x=300 gives 3 full rows, so y=5 returns 3 rows and the last 100
	// bytes are left unread.
	size_y = (int)(blockLength/x); // narrowing conversion
	array_y = y > size_y ? size_y : y;
	ret = new byte[array_y][];
	offset = 0L;
	
	for (int i = 0; i < array_y; i++) {
	    ret[i] = blockBinary.getByteArray(offset, x);
	    offset += x;
	}
	
	return ret;
    }

    short[][] shortFrame (int x, int y)
    {
	long offset;
	int array_y;
	int size_y;
	int byte_x;
	short[][] ret;
	
	if (0L == blockLength) return null;

	// Bytes per row; with a 1000-byte block and x=100, each row is 200 bytes, so at most 5 rows.
	byte_x = x*Short.BYTES;
	size_y = (int)(blockLength/byte_x);
	array_y = y > size_y ? size_y : y;
	ret = new short[array_y][];
	offset = 0L;
	
	for (int i = 0; i < array_y; i++) {
	    ret[i] = blockBinary.getShortArray(offset, x);
	    // Advancing by the byte width, not by x, keeps each row aligned to its element size.
	    offset += byte_x;
	}
	
	return ret;
    }

    int[][] intFrame (int x, int y)
    {
	long offset;
	int array_y;
	int size_y;
	int byte_x;
	int[][] ret; 
	
	if (0L == blockLength) return null;

	byte_x = x*Integer.BYTES;
	size_y = (int)(blockLength/byte_x);
	array_y = y > size_y ? size_y : y;
	ret = new int[array_y][];	
	offset = 0L;
	
	for (int i = 0; i < array_y; i++) {
	    ret[i] = blockBinary.getIntArray(offset, x);
	    offset += byte_x;
	}
	
	return ret;
    }

    long[][] longFrame (int x, int y)
    {
	long offset;
	int array_y;
	int size_y;
	int byte_x;
	long[][] ret;
	
	if (0L == blockLength) return null;

	byte_x = x*Long.BYTES;
	size_y = (int)(blockLength/byte_x);
	array_y = y > size_y ? size_y : y;
	ret = new long[array_y][];
	offset = 0L;
	
	for (int i = 0; i < array_y; i++) {
	    ret[i] = blockBinary.getLongArray(offset, x);
	    offset += byte_x;
	}
	
	return ret;
    }
}
