/*
 * Holds one block of measurement data, either a single flat sample buffer or a list of equal-sized
 * 2-D frames, together with a parameter set and the settings for a time axis. The typed setData
 * overloads copy a Java array into native JNA memory and hand it to setSamples. For frames,
 * initFrames must be called first and then addFrame once per frame. Samples and frames exclude
 * each other and can each be set only once per object. Typed getters delegate to the sample or
 * frame holder, time() builds a time axis from picosecond values, and the static helpers map image
 * type names to byte sizes.
 */
package rentaria;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.NoSuchElementException;

import javax.print.attribute.UnmodifiableSetException;

public class ArcData {
	/**
	 * Marks time info as absent: time() and timeFloat() return null while timeStatus holds this
	 * value, and the public constructor always sets it.
	 */
	protected static final int TIMEINFO_NOT_SET = -1;
	/**
	 * Picoseconds per second, in integer and double form. Start time and interval are held as
	 * whole picoseconds and divided by the double form when the time axis is built.
	 */
	protected static final long SEC2PICO = 1000000000000L;
	protected static final double dSEC2PICO = 1000000000000.0;
	
	/**
	 * True only after initFrames. It makes num() count frames and is what addFrame requires.
	 */
	private boolean isFrame;
	protected ArcSamples dataSamples;
	protected ArcFrames dataFrames;
	protected ArcParameters dataParams;
	/**
	 * Either TIMEINFO_NOT_SET or the value given to a package constructor; the code here only
	 * compares it against TIMEINFO_NOT_SET.
	 */
	private int timeStatus;
	/**
	 * Start time and sampling interval, both in picoseconds.
	 */
	private long pStartTime;
	private long pSamplingInterval;
	/**
	 * Explicit number of time points; -1 means time() uses num() instead.
	 */
	private long numOfTimes;
	
	/**
	 * An object built here has an empty parameter set, no data and no time info, so time() and
	 * timeFloat() return null for it.
	 */
	public ArcData() {
		dataParams = new ArcParameters();
		dataSamples = null;
		dataFrames = null;
		isFrame = false;
		timeStatus = TIMEINFO_NOT_SET;
		pStartTime = 0;
		pSamplingInterval = 0;
		numOfTimes = -1;
	}
	
	/**
	 * Each single-argument setData overload passes the whole array length to its two-argument
	 * form.
	 */
	public void setData( byte[] data ) {
		setData( data, data.length );
		return ;
	}
	/**
	 * Copies the first length bytes into native memory and stores them as INT8 samples; a length
	 * above the array size is clamped, so the whole array is taken. The buffer gets at least one
	 * byte because JNA Memory rejects a zero size, while the recorded byte length stays 0 for an
	 * empty array. Through setSamples this throws UnmodifiableSetException if samples or frames
	 * already exist.
	 */
	public void setData( byte[] data, int length ) {
		int dsize = length;
		if ( data.length < length ) {
			dsize = data.length;
		}
		long bsize = dsize * Byte.BYTES;
		Pointer binary_data = new Memory( Math.max( bsize, 1 ) );
		binary_data.write( 0, data, 0, dsize );
		
		setSamples( "INT8", binary_data, bsize );
		return ;
	}
	public void setData( short[] data ) {
		setData( data, data.length );
		return ;
	}
	/**
	 * Same as the byte version with two bytes per element: 5 shorts give bsize 10 and type INT16.
	 */
	public void setData( short[] data, int length ) {
		int dsize = length;
		if ( data.length < length ) {
			dsize = data.length;
		}
		long bsize = dsize * Short.BYTES;
		Pointer binary_data = new Memory( Math.max( bsize, 1 ) );
		binary_data.write( 0, data, 0, dsize );
		
		setSamples( "INT16", binary_data, bsize );
		return ;
	}
	public void setData( int[] data ) {
		setData( data, data.length );
		return ;
	}
	/**
	 * Four bytes per element, stored as INT32.
	 */
	public void setData( int[] data, int length ) {
		int dsize = length;
		if ( data.length < length ) {
			dsize = data.length;
		}
		long bsize = dsize * Integer.BYTES;
		Pointer binary_data = new Memory( Math.max( bsize, 1 ) );
		binary_data.write( 0, data, 0, dsize );
		
		setSamples( "INT32", binary_data, bsize );
		return ;
	}
	public void setData( long[] data ) {
		setData( data, data.length );
		return ;
	}
	/**
	 * Eight bytes per element, stored as INT64.
	 */
	public void setData( long[] data, int length ) {
		int dsize = length;
		if ( data.length < length ) {
			dsize = data.length;
		}
		long bsize = dsize * Long.BYTES;
		Pointer binary_data = new Memory( Math.max( bsize, 1 ) );
		binary_data.write( 0, data, 0, dsize );
		
		setSamples( "INT64", binary_data, bsize );
		return ;
	}
	public void setData( float[] data ) {
		setData( data, data.length );
		return ;
	}
	/**
	 * Four bytes per element, stored as FLT32.
	 */
	public void setData( float[] data, int length ) {
		int dsize = length;
		if ( data.length < length ) {
			dsize = data.length;
		}
		long bsize = dsize * Float.BYTES;
		Pointer binary_data = new Memory( Math.max( bsize, 1 ) );
		binary_data.write( 0, data, 0, dsize );
		
		setSamples( "FLT32", binary_data, bsize );
		return ;
	}
	public void setData( double[] data ) {
		setData( data, data.length );
		return ;
	}
	/**
	 * Eight bytes per element, stored as FLT64.
	 */
	public void setData( double[] data, int length ) {
		int dsize = length;
		if ( data.length < length ) {
			dsize = data.length;
		}
		long bsize = dsize * Double.BYTES;
		Pointer binary_data = new Memory( Math.max( bsize, 1 ) );
		binary_data.write( 0, data, 0, dsize );
		
		setSamples( "FLT64", binary_data, bsize );
		return ;
	}
	/**
	 * Switches the object to frame mode and must come before any addFrame, while neither samples
	 * nor frames exist. The element size used by later addFrame checks comes from image_type:
	 * "INT16" gives 2 bytes, so only short[][] frames are accepted after that.
	 */
	public void initFrames( String image_type, int frame_x, int frame_y ) throws UnmodifiableSetException {
		if ( dataSamples != null ) {
			throw new UnmodifiableSetException( "Already samples" );
		}
		if ( dataFrames != null ) {
			throw new UnmodifiableSetException( "Already frames" );
		}
		
		isFrame = true;
		dataFrames = new ArcFrames( image_type, frame_x, frame_y );
		return ;
	}
	/**
	 * Checks a 2-D frame against the initialized geometry, packs its rows back to back into one
	 * native buffer and appends it. The error message tells "never initialized" apart from
	 * "holding samples instead". Rows are checked inside the copy loop, but the frame is appended
	 * only after every row passes, so a bad row adds nothing.
	 */
	public void addFrame( byte[][] data ) throws IllegalStateException {
		if ( isFrame == false ) {
			String mes = "Not initialize frame format.";
			if ( dataSamples != null ) {
				mes = "Not frame format.";
			}
			throw new IllegalStateException( mes );
		}
		// Byte.BYTES is 1, so byte[][] frames fit only a one-byte image type such as INT8 or
		// GRAY8.
		if ( dataFrames.bytesPerSample != Byte.BYTES ) {
			throw new IllegalStateException( "Element size is missmatch with initialize frame." );
		}
		int ysize = data.length;
		int xsize = dataFrames.xSize;
		// data.length is the row count and must equal ySize; each row's length must equal xSize.
		if ( dataFrames.ySize != ysize ) {
			throw new IllegalStateException( "Y array size is missmatch with initialize frame." );
		}
		long bsize = xsize * ysize * Byte.BYTES;
		Pointer binary_data = new Memory( bsize );
		for ( int idx = 0; idx < ysize; idx++ ) {
			if ( data[idx].length != xsize ) {
				throw new IllegalStateException( "X array size is missmatch with initialize frame." );
			}
			// Row idx starts at byte idx*xsize*elementSize; with xsize 4 and shorts, row 2 starts
			// at byte 16.
			binary_data.write( idx * xsize * Byte.BYTES, data[idx], 0, xsize );
		}
		addFrame( binary_data, bsize );
		
		return ;
	}
	/**
	 * Same checks and layout as the byte[][] version, for two-byte image types.
	 */
	public void addFrame( short[][] data ) throws IllegalStateException {
		if ( isFrame == false ) {
			String mes = "Not initialize frame format.";
			if ( dataSamples != null ) {
				mes = "Not frame format.";
			}
			throw new IllegalStateException( mes );
		}
		if ( dataFrames.bytesPerSample != Short.BYTES ) {
			throw new IllegalStateException( "Element size is missmatch with initialize frame." );
		}
		int ysize = data.length;
		int xsize = dataFrames.xSize;
		if ( dataFrames.ySize != ysize ) {
			throw new IllegalStateException( "Y array size is missmatch with initialize frame." );
		}
		long bsize = xsize * ysize * Short.BYTES;
		Pointer binary_data = new Memory( bsize );
		for ( int idx = 0; idx < ysize; idx++ ) {
			if ( data[idx].length != xsize ) {
				throw new IllegalStateException( "X array size is missmatch with initialize frame." );
			}
			binary_data.write( idx * xsize * Short.BYTES, data[idx], 0, xsize );
		}
		addFrame( binary_data, bsize );
		
		return ;
	}
	/**
	 * Same checks and layout as the byte[][] version, for four-byte image types.
	 */
	public void addFrame( int[][] data ) throws IllegalStateException {
		if ( isFrame == false ) {
			String mes = "Not initialize frame format.";
			if ( dataSamples != null ) {
				mes = "Not frame format.";
			}
			throw new IllegalStateException( mes );
		}
		if ( dataFrames.bytesPerSample != Integer.BYTES ) {
			throw new IllegalStateException( "Element size is missmatch with initialize frame." );
		}
		int ysize = data.length;
		int xsize = dataFrames.xSize;
		if ( dataFrames.ySize != ysize ) {
			throw new IllegalStateException( "Y array size is missmatch with initialize frame." );
		}
		long bsize = xsize * ysize * Integer.BYTES;
		Pointer binary_data = new Memory( bsize );
		for ( int idx = 0; idx < ysize; idx++ ) {
			if ( data[idx].length != xsize ) {
				throw new IllegalStateException( "X array size is missmatch with initialize frame." );
			}
			binary_data.write( idx * xsize * Integer.BYTES, data[idx], 0, xsize );
		}
		addFrame( binary_data, bsize );
		
		return ;
	}
	/**
	 * Same checks and layout as the byte[][] version, for eight-byte image types.
	 */
	public void addFrame( long[][] data ) throws IllegalStateException {
		if ( isFrame == false ) {
			String mes = "Not initialize frame format.";
			if ( dataSamples != null ) {
				mes = "Not frame format.";
			}
			throw new IllegalStateException( mes );
		}
		if ( dataFrames.bytesPerSample != Long.BYTES ) {
			throw new IllegalStateException( "Element size is missmatch with initialize frame." );
		}
		int ysize = data.length;
		int xsize = dataFrames.xSize;
		if ( dataFrames.ySize != ysize ) {
			throw new IllegalStateException( "Y array size is missmatch with initialize frame." );
		}
		long bsize = xsize * ysize * Long.BYTES;
		Pointer binary_data = new Memory( bsize );
		for ( int idx = 0; idx < ysize; idx++ ) {
			if ( data[idx].length != xsize ) {
				throw new IllegalStateException( "X array size is missmatch with initialize frame." );
			}
			binary_data.write( idx * xsize * Long.BYTES, data[idx], 0, xsize );
		}
		addFrame( binary_data, bsize );
		
		return ;
	}
	/**
	 * Converts seconds to picoseconds by multiplying by 1e12 and truncating toward zero, so 0.001
	 * s becomes 1,000,000,000 ps. numOfTimes stays -1, so the length of the time axis follows
	 * num().
	 */
	ArcData( double start_time, double sampling_interval, int time_status, ArcParameters params ) {
		pStartTime = (long)( start_time * dSEC2PICO );
		pSamplingInterval = (long)( sampling_interval * dSEC2PICO );
		dataParams = params;
		dataSamples = null;
		dataFrames = null;
		isFrame = false;
		
		timeStatus = time_status;
		
		numOfTimes = -1;
	}
	/**
	 * Takes start and interval already in picoseconds, plus a fixed count of time points that
	 * time() uses instead of num() unless it is -1.
	 */
	ArcData( long start_time, long sampling_interval, long num_times, int time_status, ArcParameters params ) {
		pStartTime = start_time;
		pSamplingInterval = sampling_interval;
		numOfTimes = num_times;
		dataParams = params;
		dataSamples = null;
		dataFrames = null;
		isFrame = false;
		
		timeStatus = time_status;
	}
	/**
	 * Single entry point for sample data. The same exclusivity checks as initFrames mean an object
	 * holds either one sample block or frames, never both and never a second sample block.
	 */
	protected void setSamples( String image_type, Pointer binary_data, long bytes_length ) throws UnmodifiableSetException {
		if ( dataSamples != null ) {
			throw new UnmodifiableSetException( "Already samples" );
		}
		if ( dataFrames != null ) {
			throw new UnmodifiableSetException( "Already frames" );
		}
		
		isFrame = false;

		dataSamples = new ArcSamples( image_type, binary_data, bytes_length );
		return ;
	}
	
	/**
	 * Appends a raw frame buffer without checking its size against the frame geometry; the typed
	 * overloads make those checks before they delegate here.
	 */
	protected void addFrame( Pointer binary_data, long bytes_length ) throws IllegalStateException {
		if ( isFrame == true ) {
			dataFrames.add_frame( binary_data, bytes_length );
			return ;
		}
		else {
			String mes = "Not initialize frame format.";
			if ( dataSamples != null ) {
				mes = "Not frame format.";
			}
			throw new IllegalStateException( mes );
		}
	}
	
	/**
	 * Each addParam overload forwards the key and value to the shared parameter set, chosen by the
	 * static type of the value.
	 */
	public void addParam( String key, String val ) {
		dataParams.put( key, val );
		return ;
	}
	public void addParam( String key, byte val ) {
		dataParams.put( key, val );
		return ;
	}
	public void addParam( String key, short val ) {
		dataParams.put( key, val );
		return ;
	}
	public void addParam( String key, int val ) {
		dataParams.put( key, val );
		return ;
	}
	public void addParam( String key, long val ) {
		dataParams.put( key, val );
		return ;
	}
	public void addParam( String key, float val ) {
		dataParams.put( key, val );
		return ;
	}
	public void addParam( String key, double val ) {
		dataParams.put( key, val );
		return ;
	}

	
	
	
	
	public boolean IsFrame() {
		return isFrame;
	}
	
	/**
	 * Returns 0 before any data is set; otherwise it returns the frame count in frame mode or the
	 * sample count from ArcSamples.
	 */
	public long num() {
		if ( dataSamples == null && dataFrames == null ) {
			return 0;
		}
		if ( isFrame == true ) {
			return dataFrames.num();
		}
		return dataSamples.num();
	}
	
	/**
	 * The sample getters check only that samples exist and leave type handling to ArcSamples.
	 * Frame mode keeps dataSamples null, so in that mode all of them throw.
	 */
	public byte[] byteVal() throws UnsupportedOperationException {
		if ( dataSamples == null ) {
			throw new UnsupportedOperationException( "Data is not samples or not set." );
		}
		return dataSamples.byteVal();
	}
	
	public short[] shortVal() throws UnsupportedOperationException {
		if ( dataSamples == null ) {
			throw new UnsupportedOperationException( "Data is not samples or not set." );
		}
		return dataSamples.shortVal();
	}
	
	public int[] intVal() throws UnsupportedOperationException {
		if ( dataSamples == null ) {
			throw new UnsupportedOperationException( "Data is not samples or not set." );
		}
		return dataSamples.intVal();
	}
	
	public long[] longVal() throws UnsupportedOperationException {
		if ( dataSamples == null ) {
			throw new UnsupportedOperationException( "Data is not samples or not set." );
		}
		return dataSamples.longVal();
	}
	
	public float[] floatVal() throws UnsupportedOperationException {
		if ( dataSamples == null ) {
			throw new UnsupportedOperationException( "Data is not samples or not set." );
		}
		return dataSamples.floatVal();
	}
	
	public double[] doubleVal() throws UnsupportedOperationException {
		if ( dataSamples == null ) {
			throw new UnsupportedOperationException( "Data is not samples or not set." );
		}
		return dataSamples.doubleVal();
	}
	
	/**
	 * The frame getters throw when frames were never initialized. ArcFrames then rejects a getter
	 * whose element size differs from the image type, and returns null when no frame has been
	 * added.
	 */
	public byte[][][] byteFrames() throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.byteVal();
	}
	
	public short[][][] shortFrames() throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.shortVal();
	}
	
	public int[][][] intFrames() throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.intVal();
	}
	
	public long[][][] longFrames() throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.longVal();
	}
	
	/**
	 * Single-frame getters; ArcFrames throws ArrayIndexOutOfBoundsException for an index outside
	 * 0..num()-1.
	 */
	public byte[][] byteFrame( int index ) throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.byteFrame( index );
	}
	
	public short[][] shortFrame( int index ) throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.shortFrame( index );
	}
	
	public int[][] intFrame( int index ) throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.intFrame( index );
	}
	
	public long[][] longFrame( int index ) throws UnsupportedOperationException {
		if ( dataFrames == null ) {
			throw new UnsupportedOperationException( "Data is not frames or not set." );
		}
		return dataFrames.longFrame( index );
	}

	/**
	 * Builds the time axis in seconds from the picosecond start and interval. Element i is (start
	 * + interval*(i+1)) / 1e12, so the first point lies one interval after the start: start 0 and
	 * interval 1e9 ps give 0.001, 0.002 and so on. Returns null when there are no points or time
	 * info is not set.
	 */
	public double[] time() throws NegativeArraySizeException {
		long cnt = numOfTimes;
		if ( -1 == numOfTimes ) {
			cnt = num();
		}
		
		if ( 0 == cnt || TIMEINFO_NOT_SET == timeStatus ) {
			return null;
		}
		// A count above Integer.MAX_VALUE cannot size an array; the message shows both the
		// truncated int and the real long.
		if ( cnt > Integer.MAX_VALUE || 0 > cnt ) {
			throw new NegativeArraySizeException( "time count:" + (int)cnt + " true:" + cnt );
		}
		double[] taxis = new double[(int)cnt];
		
		for ( int i = 0 ; i < cnt; i++ ) {
			// The sum stays in long picoseconds, and only the final division is done in double.
			taxis[i] = ( pStartTime + pSamplingInterval * (i+1) ) / dSEC2PICO;
		}
				
		return taxis;
	}
	/**
	 * Same axis as time(), with each element narrowed to float after the double division, so large
	 * times lose precision.
	 */
	public float[] timeFloat() throws NegativeArraySizeException {
		long cnt = numOfTimes;
		if ( -1 == numOfTimes ) {
			cnt = num();
		}
		
		if ( 0 == cnt || TIMEINFO_NOT_SET == timeStatus ) {
			return null;
		}
		if ( cnt > Integer.MAX_VALUE || 0 > cnt ) {
			throw new NegativeArraySizeException( "time count:" + (int)cnt + " true:" + cnt );
		}
		float[] taxis = new float[(int)cnt];
		
		for ( int i = 0 ; i < cnt; i++ ) {
			taxis[i] = (float)( ( pStartTime + pSamplingInterval * (i+1) ) / dSEC2PICO );
		}
				
		return taxis;
	}
	
	/**
	 * Returns 0 when dataParams is null; the accessors after it delegate straight to
	 * ArcParameters.
	 */
	public int numOfParam() {
		if ( dataParams == null ) {
			return 0;
		}
		return dataParams.numOfParam();
	}
	public int typeOfParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.typeOfParam( key );
	}
	public String[] namesOfParam() {
		return dataParams.namesOfParam();
	}
	public String stringParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.stringParam( key );
	}
	public byte byteParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.byteParam( key );
	}
	public short shortParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.shortParam( key );
	}
	public int intParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.intParam( key );
	}
	public long longParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.longParam( key );
	}
	public float floatParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.floatParam( key );
	}
	public double doubleParam( String key ) throws NullPointerException, NoSuchElementException {
		return dataParams.doubleParam( key );
	}
	
	/**
	 * Derives bytes per sample from an image type name by finding a bit count and rounding it up
	 * to whole bytes. After "INT"/"FLT" or "GRAY"/"GREY" only digits may follow: "FLT32" gives
	 * (32+7)/8 = 4 and "GRAY12" gives 2, while any other text makes Integer.parseInt throw
	 * NumberFormatException. Names containing "YUV" count as 16 bits, and any other name
	 * containing R, G and B counts as 32 bits.
	 */
	public static int ToBytesPerSample( String image_type ) {

		int val = 0;
		
		int pos = image_type.indexOf( "INT" );
		if( -1 == pos ) {
			pos = image_type.indexOf( "FLT" );				
		}
		if ( -1 != pos ) {
			val = Integer.parseInt( image_type.substring( pos + 3 ) );
		}
		else {
			pos = image_type.indexOf( "GRAY" );
			if ( -1 == pos ) {
				pos = image_type.indexOf( "GREY" );
			}
			if ( -1 != pos ) {
				val = Integer.parseInt( image_type.substring( pos + 4 ) );
			}
			else {
				if ( -1 != image_type.indexOf( "YUV" ) ) {
					val = 16;
				}
				else {
					int rgb_r = image_type.indexOf( "R" );
					int rgb_g = image_type.indexOf( "G" );
					int rgb_b = image_type.indexOf( "B" );
					if ( (-1 != rgb_r) && (-1 != rgb_g) && (-1 != rgb_b) ) {
						val = 32;
					}
				}
			}
		}
		// ※変換できない場合、0が返る
		return (val + 7) / 8;
	}

	/**
	 * Maps a bit length to the smallest integer type name that holds it, so 12 bits gives INT16; 0
	 * or less, and anything above 64, fall back to INT8.
	 */
	public static String ToImageType( int valuelen ) {
		if ( 9 > valuelen ) {
			return "INT8";
		}
		if ( 17 > valuelen ) {
			return "INT16";
		}
		if ( 33 > valuelen ) {
			return "INT32";
		}
		if ( 65 > valuelen ) {
			return "INT64";
		}
		return "INT8";
	}

	/**
	 * Exact, case-sensitive match, so "GRAY8" returns false here even though ToBytesPerSample
	 * gives it one byte; the other Is* checks work the same way.
	 */
	public static boolean IsByte(String image_type) {
		return image_type.equals( "INT8" );
	}

	public static boolean IsShort(String image_type) {
		return image_type.equals( "INT16" );
	}

	public static boolean IsInt(String image_type) {
		return image_type.equals( "INT32" );
	}

	public static boolean IsLong(String image_type) {
		return image_type.equals( "INT64" );
	}

	public static boolean IsFloat(String image_type) {
		return image_type.equals( "FLT32" );
	}

	public static boolean IsDouble(String image_type) {
		return image_type.equals( "FLT64" );
	}

}
