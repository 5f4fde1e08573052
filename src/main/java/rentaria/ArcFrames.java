/*
 * Keeps frames of one shared geometry (image type, xSize, ySize) as a list of native buffers
 * wrapped in Frame objects. ArcData creates it in initFrames and appends through add_frame. The
 * typed getters first check that the requested element size matches the image type, then pass the
 * shared dimensions to each Frame to unpack its buffer.
 */
package rentaria;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

class ArcFrames {

	protected String imageType;
	protected int xSize;
	protected int ySize;
	/**
	 * Derived once from imageType in the constructor; every typed getter here, and ArcData's typed
	 * addFrame, compares against it.
	 */
	protected int bytesPerSample;

	/**
	 * One entry per appended frame, in append order, which is the order the index getters use.
	 */
	private List<Frame> frameList;
	ArcFrames( String image_type, int x_size, int y_size ) {
		this.imageType = image_type;
		this.xSize = x_size;
		this.ySize = y_size;
		this.bytesPerSample = ArcData.ToBytesPerSample( this.imageType );
		this.frameList = new ArrayList<Frame>();
	}
	/**
	 * Does no size check; ArcData's typed addFrame overloads check the dimensions before anything
	 * reaches here.
	 */
	void add_frame( Pointer frame_binary, long byte_length ) {
		frameList.add( new Frame( frame_binary, byte_length ) );
	}
	
	long num() {
		return frameList.size();
	}

	/**
	 * Whole-set getters reject a mismatched element size with IllegalStateException, return null
	 * when no frame was added, and otherwise fill one slot per frame in list order.
	 */
	byte[][][] byteVal() throws IllegalStateException {
		if ( Byte.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		
		int frame_num = (int)this.num();
		if ( frame_num == 0 ) {
			return null;
		}
		byte[][][] frame_array = new byte[frame_num][][];
		for ( int f = 0; f < frame_num; f++ ) {
			frame_array[f] = frameList.get(f).byteFrame( xSize, ySize );
		}
		return frame_array;
	}
	short[][][] shortVal() throws IllegalStateException {
		if ( Short.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		
		int frame_num = (int)this.num();
		if ( frame_num == 0 ) {
			return null;
		}
		short[][][] frame_array = new short[frame_num][][];
		for ( int f = 0; f < frame_num; f++ ) {
			frame_array[f] = frameList.get(f).shortFrame( xSize, ySize );
		}
		return frame_array;
	}
	int[][][] intVal() throws IllegalStateException {
		if ( Integer.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		
		int frame_num = (int)this.num();
		if ( frame_num == 0 ) {
			return null;
		}
		int[][][] frame_array = new int[frame_num][][];
		for ( int f = 0; f < frame_num; f++ ) {
			frame_array[f] = frameList.get(f).intFrame( xSize, ySize );
		}
		return frame_array;
	}
	long[][][] longVal() throws IllegalStateException {
		if ( Long.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		
		int frame_num = (int)this.num();
		if ( frame_num == 0 ) {
			return null;
		}
		long[][][] frame_array = new long[frame_num][][];
		for ( int f = 0; f < frame_num; f++ ) {
			frame_array[f] = frameList.get(f).longFrame( xSize, ySize );
		}
		return frame_array;
	}
	/**
	 * Index getters check the element size first and then the range 0..num()-1, so a mismatched
	 * type is reported even for a bad index.
	 */
	byte[][] byteFrame( int index ) throws IllegalStateException, ArrayIndexOutOfBoundsException {
		if ( Byte.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		if ( index < 0 || index >= this.num() ) {
			throw new ArrayIndexOutOfBoundsException( "Index(" + index + ") is too small or too large. (" + this.num() + " frames" );
		}

		return frameList.get(index).byteFrame( xSize, ySize );
	}
	short[][] shortFrame( int index ) throws IllegalStateException, ArrayIndexOutOfBoundsException {
		if ( Short.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		if ( index < 0 || index >= this.num() ) {
			throw new ArrayIndexOutOfBoundsException( "Index(" + index + ") is too small or too large. (" + this.num() + " frames" );
		}
		return frameList.get(index).shortFrame( xSize, ySize );
	}
	int[][] intFrame( int index ) throws IllegalStateException, ArrayIndexOutOfBoundsException {
		if ( Integer.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		if ( index < 0 || index >= this.num() ) {
			throw new ArrayIndexOutOfBoundsException( "Index(" + index + ") is too small or too large. (" + this.num() + " frames" );
		}
		return frameList.get(index).intFrame( xSize, ySize );
	}
	long[][] longFrame( int index ) throws IllegalStateException, ArrayIndexOutOfBoundsException {
		if ( Long.BYTES != this.bytesPerSample ) {
			throw new IllegalStateException( "ImageType of data is " + this.imageType );
		}
		if ( index < 0 || index >= this.num() ) {
			throw new ArrayIndexOutOfBoundsException( "Index(" + index + ") is too small or too large. (" + this.num() + " frames" );
		}
		return frameList.get(index).longFrame( xSize, ySize );
	}
	/**
	 * Returns the stored byte length of one frame; for a bad index, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	long getBlockLength(int frame_idx) {
		if ( frameList == null ) {
			return 0;
		}
		return frameList.get(frame_idx).getBlockLength();
	}
	/**
	 * Returns the native buffer of one frame; for a bad index, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	Pointer getBlockBinary(int frame_idx) {
		if ( frameList == null ) {
			return null;
		}
		return frameList.get(frame_idx).getBlockBinary();
	}
}
