/*
 * Binds the native retrieve library through JNA and wraps some of its calls into Java value
 * objects. Each static helper allocates by-reference holders and fixed-size native buffers, passes
 * them with an open descriptor rtr_d to a native function, and turns a nonzero status into an
 * exception. It then builds a Ret* object from the outputs that were filled. The helpers take
 * rtr_d as given and never open or close it. The two timing helpers treat the statuses accepted by
 * retrieve_t_ignore as "no timing" and return a status-only RetTimeInfo instead of throwing.
 */
package rentaria;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.util.LinkedHashMap;
import java.util.Map;

class RetrieveLib {

	/**
	 * These are the status codes that retrieve_t_ignore accepts. TIMING_UNCLEAR is the only
	 * negative one.
	 */
	protected static final int WRONG_PARAMETER = 10;
	protected static final int NOT_SUPPORTED_DTS_INFO = 53;
	protected static final int NO_DTS_LINK_DATA = 54;
	protected static final int NO_DTS_HOSTID = 56;
	protected static final int TIMING_UNCLEAR = -132;
	/**
	 * NAME_LEN is the byte size of every name buffer that the timing helpers allocate.
	 */
	protected static final int NAME_LEN = 33;


	/**
	 * JNA maps each method to the native function of the same name. Pointer arguments are buffers
	 * that the caller allocates and the native side fills, and ByReference arguments carry scalar
	 * results back.
	 */
	public interface RLib extends Library {

		/**
		 * The library name differs only in case: an os.name containing "window" loads "Retrieve",
		 * and any other system loads "retrieve". JNA then maps that base name to the platform's
		 * library file name.
		 */
		final String libname = (System.getProperty("os.name").toLowerCase().contains("window")) ? "Retrieve" : "retrieve";
	    /**
	     * INSTR is loaded once, when RLib is initialized. If the library cannot be loaded, the
	     * first use of RLib throws, and this includes building a RetrieveException.
	     */
	    RLib INSTR = (RLib) Native.loadLibrary(libname, RLib.class);


		int retrieveOpenWait(String diag, String server, int shot_number, short subshot_number, int wait_time);

		int retrieveOpenDirectWait(String diag, String server, String disk_path, int shot_number,
				short subshot_number, int first_option, int wait_time);

		int retrieveShotInfo(
				final int rtr_d,
				IntByReference n_channel,
				ShortByReference s_year,
				ShortByReference s_month,
				ShortByReference s_day,
				ShortByReference s_hour,
				ShortByReference s_min,
				ShortByReference s_sec,
				Pointer          management,
				Pointer          comment,
				int              comment_size,
				Pointer          server_name);

		int retrieveChInfo_ex(
				final int        rtr_d,
	      		final int        ch_id,
				LongByReference  data_len,
				LongByReference  comp_len,
				ShortByReference param_count,
				ShortByReference data_type,
				Pointer          image_type,
				ShortByReference value_len,
				ShortByReference is_nframe,
				Pointer          management,
				Pointer          comment,
				int              comment_size);

		int retrieveChInfo2_ex(
				final int        rtr_d,
				String           ch_name,
				LongByReference  data_len,
				LongByReference  comp_len,
				ShortByReference param_count,
				ShortByReference data_type,
				Pointer          image_type,
				ShortByReference value_len,
				ShortByReference is_nframe,
				Pointer          management,
				Pointer          comment,
				int              comment_size,
				IntByReference   ch_id);

		int retrieveChData_ex(final int rtr_d, final int ch_id, Pointer pdata, long table_size,
	      		LongByReference ret_size);


		int retrieveChV_ex(final int rtr_d, final int ch_id, Pointer pdata, long table_size,
	      		LongByReference ret_size, int option);

		int retrieveChVsynthesizedNumber(final int rtr_d, final int ch_id);

		int retrieveChParam(final int rtr_d, final int ch_id, final int param_id, Pointer pname, Pointer pvalue, IntByReference ptype);

		int retrieveFrameInfo_ex(final int rtr_d, final int ch_id, final int frame_no,
	      		LongByReference data_len, Pointer image_type,
	      		IntByReference num_x, IntByReference num_y);

		int retrieveFrameData_ex(final int rtr_d, final int ch_id, final int frame_no,
	      		Pointer pdata, long table_size, LongByReference ret_size);

		int retrieveClose(final int rtr_d);

		String retrieveVersion();

		/**
		 * RetrieveException calls this to get the text for a status code.
		 */
		String retrieveErrorMessage(int err_code);



		int retrieveGetDTSinfox(
				final String    diag,
				final int       shot_number,
				final short     ubSubshot_number,
				final short     channel_number,
				final short     channel_number2,
				final String    userOptions,
				Pointer         dts_system_code,
				Pointer         dts_server,
				Pointer         dts_hostid,
				ShortByReference trig_pulse_index,
				ShortByReference sampling_index,
				IntByReference  dts_user,
				IntByReference  Numbers_of_data,
				Pointer         int_clk,
				IntByReference  dmy_pre_samplings,
				IntByReference  dmy_sampling_interval,
				IntByReference  dmy_clk_hostid,
				Pointer		dmy_clk_moduleid
				);

		int retrieveGetDTSdatax2(
				final String    shotfileditemdata,
				final String    dts_system_code,
				final String    dts_hostid,
				final String    dts_module,
				final String    trig_pulse_index,
				final String    clk_source,
				final String    clk_hostid,
				final String    clk_moduleid,
				final String    sampling_index,
				IntByReference  dts_user,
				final int       array_size,
				final int       shot_No,
				final short     subshot_No,
				final String    int_clk,
				final String    ext_clk,
				final String    pre_samp_No,
				final String    last_samp_No,
				final long      samp0_No0,
				final short     kind,
				final int       option,
				Pointer         dts_retrieve,
				Pointer         clock_cycle,
				Pointer         trigger_timing
				);

		int GetDTSinfoFromChParameters(short param_count, Pointer param_names, Pointer param_values, int dts_pos,
				IntByReference shot, ShortByReference sub_shot,
				Pointer            dts_source,
				Pointer            dts_hostid,
				Pointer            dts_module,
				Pointer            trig_channel,
				Pointer            clk_source,
				Pointer            clk_hostid,
				Pointer            clk_module,
				Pointer            clk_channel,
				IntByReference     dts_user,
				IntByReference     array_size,
				Pointer            clk_ext_int,
				Pointer            internal_clock,
				Pointer            sampling_interval,
				Pointer            pre_sampling,
				LongByReference    last_count);

		int retrieveGetDTSinfoFromRetrieve(int rtr_d, int rtr_type, Pointer rtr, int dts_pos,
				IntByReference real_ch_no, IntByReference shot, ShortByReference sub_shot,
				Pointer            dts_source,
				Pointer            dts_hostid,
				Pointer            dts_module,
				Pointer            trig_channel,
				Pointer            clk_source,
				Pointer            clk_hostid,
				Pointer            clk_module,
				Pointer            clk_channel,
				IntByReference     dts_user,
				IntByReference     array_size,
				Pointer            clk_ext_int,
				Pointer            internal_clock,
				Pointer            sampling_interval,
				Pointer            pre_sampling,
				LongByReference    last_count);

		int cleanup_byte_array(Pointer pvalue);

		int cleanup_short_array(Pointer pvalue);

		int cleanup_int_array(Pointer pvalue);

		int cleanup_long_array(Pointer pvalue);

		void retrieve_SetTestPort(int port);

		int retrieveOpenWaitWithRange(String diag, String server, int shot_number, short subshot_number, int wait_time, int range_type, String range);


		int retrieveTimeInfo(int rtr_d, int ch_id,
				Pointer dts_source,
				Pointer dts_hostid,
				Pointer dts_module,
				Pointer trig_channel,
				Pointer clk_source,
				Pointer clk_hostid,
				Pointer clk_module,
				Pointer clk_channel,
				IntByReference dts_user,
				Pointer clk_ext_int,
				LongByReference array_size,
				Pointer samp_cycle,
				Pointer trig_delay,
				Pointer samp0_time,
				int option);

		int retrieveTimeData(int rtr_d, int ch_id,
				Pointer retrieveNo,
				long numOfRetrieveNo,
				LongByReference realNumOfRetrieveNo,
				int option);

		int retrieveGetRetrieveNo(
				final int        rtr_d,
				final int        ch_id,
				LongByReference  RetrieveNo_Start,
				LongByReference  RetrieveNo_End);

		int retrieveGetRetrievePseudoNo(
				final int        rtr_d,
				final int        ch_id,
				LongByReference  RetrieveNo_Start,
				LongByReference  RetrieveNo_End);

	}

	/**
	 * Fills a RetShotInfo for an open descriptor. The management and server buffers are 32 bytes
	 * each, and the comment buffer is 128 bytes, with 128 also passed as comment_size. A nonzero
	 * status throws RetrieveException before any output is read.
	 */
	static RetShotInfo shot_info(int rtr_d) throws RetrieveException {
		IntByReference n_channel = new IntByReference();
		ShortByReference year = new ShortByReference();
		ShortByReference month = new ShortByReference();
		ShortByReference day = new ShortByReference();
		ShortByReference hour = new ShortByReference();
		ShortByReference min = new ShortByReference();
		ShortByReference sec = new ShortByReference();
		int comment_s = 128;
		Pointer management_a = new Memory(32);
		Pointer comment_a = new Memory(comment_s);
		Pointer server_a = new Memory(32);

		int sts;
		sts = RLib.INSTR.retrieveShotInfo(rtr_d, n_channel,
				year, month, day, hour, min, sec,
				management_a, comment_a, comment_s, server_a);
		if (sts != 0)
			throw new RetrieveException(sts, "Error: retrieveShotInfo");

		return new RetShotInfo(n_channel, year, month, day, hour, min, sec, management_a, comment_a, server_a);
	}

	/**
	 * Looks up a channel by number through retrieveChInfo_ex, and the input number is stored as
	 * the RetChInfo channel number. The image type and management buffers are 32 bytes, and the
	 * comment buffer is 128 bytes, since a byte's native size is 1. The comment size is also
	 * passed to the call.
	 */
	static RetChInfo ch_info(int rtr_d, int ch_no) throws RetrieveException {

		LongByReference data_length = new LongByReference();
		LongByReference comp_length = new LongByReference();
		ShortByReference param_count = new ShortByReference();
		ShortByReference data_type = new ShortByReference();

		Pointer image_type = new Memory(32);
		ShortByReference value_len = new ShortByReference();
		ShortByReference is_nframe = new ShortByReference();
		Pointer management = new Memory(32);
		int comment_size = 128;
		Pointer comment =new Memory(comment_size * Native.getNativeSize(Byte.TYPE));
		int sts;

		sts = RLib.INSTR.retrieveChInfo_ex(rtr_d, ch_no, data_length, comp_length, param_count, data_type, image_type, value_len, is_nframe, management, comment, comment_size);
		if (sts != 0) {
			throw new RetrieveException(sts, "retrieveChInfo");
		}

		return new RetChInfo(ch_no, data_length, comp_length, param_count, data_type, image_type, value_len, is_nframe, management, comment);
	}

	/**
	 * Works like the numeric lookup but goes by signal name through retrieveChInfo2_ex. That call
	 * also returns the channel number the name resolves to, and this returned number is what goes
	 * into RetChInfo.
	 */
	static RetChInfo ch_info(int rtr_d, String signal_name) throws RetrieveException {

		LongByReference data_length = new LongByReference();
		LongByReference comp_length = new LongByReference();
		ShortByReference param_count = new ShortByReference();
		ShortByReference data_type = new ShortByReference();

		Pointer image_type = new Memory(32);
		ShortByReference value_len = new ShortByReference();
		ShortByReference is_nframe = new ShortByReference();
		Pointer management = new Memory(32);
		int comment_size = 128;
		Pointer comment =new Memory(comment_size * Native.getNativeSize(Byte.TYPE));
		IntByReference ch_no = new IntByReference();
		int sts;

		sts = RLib.INSTR.retrieveChInfo2_ex(rtr_d, signal_name, data_length, comp_length, param_count, data_type, image_type, value_len, is_nframe, management, comment, comment_size, ch_no);
		if (sts != 0) {
			throw new RetrieveException(sts, "retrieveChInfo2");
		}

		return new RetChInfo(ch_no.getValue(), data_length, comp_length, param_count, data_type, image_type, value_len, is_nframe, management, comment);
	}


	/**
	 * Reads one frame's byte length, image type and X/Y sizes. The channel and frame numbers are
	 * passed unchanged into RetFrameInfo, and a nonzero status throws.
	 */
	static RetFrameInfo frame_info(int rtr_d, int ch_no, int frame_no) throws RetrieveException {

		LongByReference data_length = new LongByReference();

		IntByReference frame_x = new IntByReference();
		IntByReference frame_y = new IntByReference();
		Pointer image_type = new Memory(32);
		int sts;

		sts = RLib.INSTR.retrieveFrameInfo_ex(rtr_d, ch_no, frame_no,
				data_length,
				image_type,
				frame_x,
				frame_y);
		if (sts != 0)
			throw new RetrieveException(sts, "retrieveFrameInfo_ex");

		return new RetFrameInfo(ch_no, frame_no, data_length, image_type, frame_x, frame_y);
	}


	/**
	 * Reads parameters 0 to param_num-1 in order and returns their value text and type codes keyed
	 * by name, with LinkedHashMap keeping the native order. The same two 64-byte buffers and type
	 * holder are reused for every index, so each value is copied into a String before the next
	 * call. A repeated name overwrites the earlier entry but keeps its first position. A param_num
	 * of zero or less gives empty maps.
	 */
	static ArcParameters ch_params(int rtr_d, int ch_no, int param_num) throws RetrieveException {
		int no;
		int sts = 0;
		Map<String, String> map_val = new LinkedHashMap<>();
		Map<String, Integer> map_typ = new LinkedHashMap<>();

		Pointer param_name = new Memory(64);
		Pointer param_value = new Memory(64);
		IntByReference param_type = new IntByReference();

		for (no = 0; no < param_num; no++) {
			sts = RLib.INSTR.retrieveChParam(rtr_d, ch_no, no, param_name, param_value, param_type);
			// On any failing index, the partly filled maps are cleared and no partial result is
			// returned.
			if (sts != 0) {
				map_val.clear();
				map_typ.clear();
				throw new RetrieveException(sts, "retrieveChParam");
			}
			int ptype_tmp = param_type.getValue();
			// An integer type is widened one step when its text does not fit that width, so the
			// reported type can hold the value. For example, type 3 with "40000" exceeds 32767 and
			// is reported as 4, and type 2 with "200" becomes 3. Text that is not a whole number
			// makes the parse throw NumberFormatException. All other codes pass through unchanged.
			switch (ptype_tmp) {
			case RetConstants.PTYPE_INT_SVAL:
				long lval = Long.parseLong(param_value.getString(0));
				if (lval > Integer.MAX_VALUE || lval < Integer.MIN_VALUE) {
					ptype_tmp = RetConstants.PTYPE_LONG_SVAL;
				}
				break;

			case RetConstants.PTYPE_SHORT_SVAL:
				int ival = Integer.parseInt(param_value.getString(0));
				if (ival > Short.MAX_VALUE || ival < Short.MIN_VALUE) {
					ptype_tmp = RetConstants.PTYPE_INT_SVAL;
				}
				break;

			case RetConstants.PTYPE_BYTE_SVAL:
				short bval = Short.parseShort(param_value.getString(0));
				if (bval > Byte.MAX_VALUE || bval < Byte.MIN_VALUE) {
					ptype_tmp = RetConstants.PTYPE_SHORT_SVAL;
				}
				break;

			default:
			}
			map_val.put(param_name.getString(0), param_value.getString(0));
			map_typ.put(param_name.getString(0), ptype_tmp);
		}

		return new ArcParameters(map_val, map_typ);
	}

	/**
	 * Gets a channel's timing directly from retrieveTimeInfo. Ignorable statuses return a
	 * status-only RetTimeInfo, other positive statuses throw Retrieve_tException, and other
	 * negative ones throw RetrieveException. On success, the start is shifted by the first
	 * retrieve number that retrieveGetRetrievePseudoNo reports.
	 */
	static RetTimeInfo time_info(int rtr_d, int ch_number) throws RetrieveException, Retrieve_tException {

		Pointer dts_source = new Memory(NAME_LEN);
		Pointer dts_hostid = new Memory(NAME_LEN);
		Pointer dts_moduleid = new Memory(NAME_LEN);
		IntByReference dts_user_define = new IntByReference();
		Pointer clk_ext_int = new Memory(NAME_LEN);

		Pointer clk_source = new Memory(NAME_LEN);
		Pointer clk_hostid = new Memory(NAME_LEN);
		Pointer clk_moduleid = new Memory(NAME_LEN);
		Pointer dts_trig_channel = new Memory(NAME_LEN);
		Pointer dts_clk_channel = new Memory(NAME_LEN);

		LongByReference time_array_size = new LongByReference();
	    // The clock cycle, trigger delay and first-sample time each come back as one native long
	    // in its own buffer. They are passed unconverted to the long RetTimeInfo constructor.
	    Pointer clock_cycle    = new Memory(Native.getNativeSize(Long.TYPE));
		Pointer sampling0timing    = new Memory(Native.getNativeSize(Long.TYPE));
		Pointer trig_delay    = new Memory(Native.getNativeSize(Long.TYPE));

		int sts;

		sts = RLib.INSTR.retrieveTimeInfo(rtr_d, ch_number,
				dts_source,
				dts_hostid,
				dts_moduleid,
				dts_trig_channel,
				clk_source,
				clk_hostid,
				clk_moduleid,
				dts_clk_channel,
				dts_user_define,
				clk_ext_int,
				time_array_size,
				clock_cycle,
				trig_delay,
				sampling0timing,
				-1);

		// This check has to come before the sign tests, because TIMING_UNCLEAR is negative and
		// would otherwise raise RetrieveException.
		if (retrieve_t_ignore(sts)) {
			return new RetTimeInfo(sts);
		}

		if (sts > 0) {
			throw new Retrieve_tException(sts, "retrieveTimeInfo");
		}
		if (sts < 0) {
			throw new RetrieveException(sts, "retrieveTimeInfo");
		}

		LongByReference begin_no = new LongByReference();
		LongByReference end_no = new LongByReference();
		// begin_no starts at 1, so if the call leaves it unchanged, the begin_no - 1 offset in
		// RetTimeInfo is zero.
		begin_no.setValue(1);

		sts = RLib.INSTR.retrieveGetRetrievePseudoNo(rtr_d,
				ch_number,
				begin_no, end_no
				);

		return new RetTimeInfo(
				sampling0timing.getLong(0),
				clock_cycle.getLong(0),
				time_array_size.getValue(),
				begin_no.getValue()
		);
	}


	/**
	 * Derives a channel's timing from DTS link information in up to three native steps. First, for
	 * early shots, retrieveGetDTSinfox fills the DTS and clock identifiers. Next,
	 * retrieveGetDTSinfoFromRetrieve fills or completes them from the open descriptor. Finally,
	 * retrieveGetDTSdatax2 produces a clock cycle and trigger time as doubles, which the seconds
	 * constructor of RetTimeInfo converts. At each step an ignorable status returns a status-only
	 * result, and any other nonzero status throws Retrieve_tException.
	 */
	static RetTimeInfo dts_data_from_retrieve(int rtr_d, String diag, int shot, int sub_shot, int ch_number) throws RetrieveException, Retrieve_tException {

		Pointer dts_source = new Memory(NAME_LEN);
		Pointer dts_hostid = new Memory(NAME_LEN);
		Pointer dts_moduleid = new Memory(NAME_LEN);
		ShortByReference trig_channel = new ShortByReference();
		ShortByReference clk_channel = new ShortByReference();
		IntByReference dts_user_define = new IntByReference();
		IntByReference dmy_array_size = new IntByReference();
		Pointer clk_ext_int = new Memory(NAME_LEN);
		IntByReference dmy_pre_samplings = new IntByReference();
		IntByReference dmy_samp_interval = new IntByReference();
		IntByReference dmy_clk_hostid = new IntByReference();
		Pointer dmy_clk_moduleid = new Memory(NAME_LEN);

		Pointer clk_source = new Memory(NAME_LEN);
		Pointer clk_hostid = new Memory(NAME_LEN);
		Pointer clk_moduleid = new Memory(NAME_LEN);
		Pointer dts_trig_channel = new Memory(NAME_LEN);
		Pointer dts_clk_channel = new Memory(NAME_LEN);

		// need_dts_link is passed to retrieveGetDTSinfoFromRetrieve as dts_pos. It is 1 by default
		// and becomes 0 once retrieveGetDTSinfox has filled the identifier buffers.
		int need_dts_link = 1;
		int sts = 0;

		// shots below this number take their DTS info from retrieveGetDTSinfox
		if ( 56221 > shot) {
			sts = RLib.INSTR.retrieveGetDTSinfox(diag, shot, (short)sub_shot, (short)ch_number, (short)ch_number,
					null,
					dts_source,
					dts_hostid,
					dts_moduleid,
					trig_channel,
					clk_channel,
					dts_user_define,
					dmy_array_size,
					clk_ext_int,
					dmy_pre_samplings,
					dmy_samp_interval,
					dmy_clk_hostid,
					dmy_clk_moduleid
					);
			if(retrieve_t_ignore(sts)) {
				return new RetTimeInfo(sts);
			}
			if (sts != 0) {
				throw new Retrieve_tException(sts, "retrieveGetDTSinfox");
			}
			need_dts_link = 0;
			// The clock source, host and module are copied byte for byte, all NAME_LEN bytes, from
			// the DTS ones. The trigger and clock channel numbers are stored as decimal text
			// because the later calls take them as strings.
			clk_source.write(0, dts_source.getByteArray(0, NAME_LEN), 0, NAME_LEN);
			clk_hostid.write(0, dts_hostid.getByteArray(0, NAME_LEN), 0, NAME_LEN);
			clk_moduleid.write(0, dts_moduleid.getByteArray(0, NAME_LEN), 0, NAME_LEN);
			dts_trig_channel.setString(0, Short.toString(trig_channel.getValue()));
			dts_clk_channel.setString(0, Short.toString(clk_channel.getValue()));
		}

		// ch_type is the native int size, and it is passed as rtr_type along with a one-element
		// buffer holding the channel number.
		final int ch_type = Native.getNativeSize(Integer.TYPE);
		final Pointer ch_pointer = new Memory(ch_type * 1);
		ch_pointer.setInt(0, ch_number);
		IntByReference real_channel = new IntByReference();
		IntByReference dmy_shot_number = new IntByReference();
		ShortByReference dmy_sub_shot_number = new ShortByReference();
		Pointer internal_clock = new Memory(NAME_LEN);
		Pointer sampling_interval = new Memory(NAME_LEN);
		Pointer pre_sampling = new Memory(NAME_LEN);
		LongByReference last_count = new LongByReference();

		sts = RLib.INSTR.retrieveGetDTSinfoFromRetrieve(rtr_d, ch_type, ch_pointer, need_dts_link,
				real_channel,
				dmy_shot_number,
				dmy_sub_shot_number,
				dts_source,
				dts_hostid,
				dts_moduleid,
				dts_trig_channel,
				clk_source,
				clk_hostid,
				clk_moduleid,
				dts_clk_channel,
				dts_user_define,
				dmy_array_size,
				clk_ext_int,
				internal_clock,
				sampling_interval,
				pre_sampling,
				last_count
				);
		if(retrieve_t_ignore(sts)) {
			return new RetTimeInfo(sts);
		}
		if (sts != 0) {
			throw new Retrieve_tException(sts, "retrieveGetDTSinfoFromRetrieve");
		}

		// clockCycle and triggerTiming each receive one native double. The identifier buffers
		// filled earlier are read back as Java strings and passed by value.
		final Pointer clockCycle    = new Memory( Native.getNativeSize(Double.TYPE));
		final Pointer triggerTiming    = new Memory( Native.getNativeSize(Double.TYPE));
		sts = RLib.INSTR.retrieveGetDTSdatax2(null , dts_source.getString(0), dts_hostid.getString(0),
				dts_moduleid.getString(0), dts_trig_channel.getString(0), clk_source.getString(0),
				clk_hostid.getString(0), clk_moduleid.getString(0), dts_clk_channel.getString(0),
				dts_user_define,
				dmy_array_size.getValue(),
				shot,
				(short)sub_shot,
				clk_ext_int.getString(0),
				internal_clock.getString(0), sampling_interval.getString(0),
				pre_sampling.getString(0), last_count.getValue(),
				(short)1,
				1, null,
				clockCycle,
				triggerTiming
				);
		if(retrieve_t_ignore(sts)) {
			return new RetTimeInfo(sts);
		}
		if (sts != 0) {
			throw new Retrieve_tException(sts, "retrieveGetDTSdatax2");
		}

		// The trigger time becomes the start and the clock cycle becomes the sampling cycle, with
		// the count left at -1. For example, 0.5 s and 0.25 s give 500,000,000,000 ps and
		// 250,000,000,000 ps.
		return new RetTimeInfo(
				triggerTiming.getDouble(0),
				clockCycle.getDouble(0));
	}


	/**
	 * Returns true for exactly five statuses, which both timing helpers turn into a status-only
	 * RetTimeInfo instead of an exception. Status 0 is not among them, so success continues on the
	 * normal path.
	 */
	static boolean retrieve_t_ignore(int sts) {
		switch (sts) {
		case TIMING_UNCLEAR:
		case WRONG_PARAMETER:
		case NOT_SUPPORTED_DTS_INFO:
		case NO_DTS_LINK_DATA:
		case NO_DTS_HOSTID:
			return true;
		default:
			return false;
		}
	}

}
