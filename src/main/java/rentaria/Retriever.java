/*
 * Wraps a native retrieval library, reached through RLib.INSTR and RetrieveLib helpers, to open a
 * descriptor for a diagnostic, shot and subshot and read its channels into ArcData objects. The
 * instance keeps one descriptor in rtrDes, together with the diagnostic, shot, subshot, range type
 * and range it was opened with. Each get overload reuses that descriptor when all five match.
 * Otherwise it opens a temporary descriptor and closes it in its finally block. Every read goes
 * through get_ch, which fetches channel info and parameters, then copies either image frames or
 * sample data, optionally converted to float or double volts. Callers must open before get_ch
 * runs; close, also run from finalize, releases the native descriptor.
 */
package rentaria;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Retriever extends RetrieveLib {

    /**
     * Reported by version() together with the version string the native library returns.
     */
    final public static String  version = "19.0.0";

    /**
     * Conversion codes accepted by the get methods; any value other than TYPE_VOLT_FLOAT or
     * TYPE_VOLT_DOUBLE is treated as TYPE_RAW.
     */
    final public static int TYPE_VOLT_FLOAT = 1;
    final public static int TYPE_VOLT_DOUBLE = 2;
    final public static int TYPE_RAW = 0;
    
    /**
     * Range type codes handed to the native open along with the range string; the shorter
     * overloads pass RANGE_UNSET with a null range.
     */
    final public static int RANGE_UNSET = 0;
    final public static int RANGE_EXP = 1;
    final public static int RANGE_TRIG = 2;
    final public static int RANGE_SAMPLES = 3;
    final public static int RANGE_FRAMES = 4;


    /**
     * Passed unchanged to both native open calls; the constructor comments give the meaning of -1,
     * 0 and positive values.
     */
    private int transTimeout=0;
    /**
     * A non-empty server or path switches open to the direct call, which receives neither the
     * range type nor the range.
     */
    private String transServer="";
    private String transPath="";
    /**
     * In direct mode this port goes to the open call; otherwise a non-zero value is set as the
     * test port before opening.
     */
    private int transPort=0;
    /**
     * Descriptor from the last native open. Only positive values are treated as open, and close
     * resets it to 0; a failed open leaves the negative status here.
     */
    private int rtrDes=0;
    /**
     * Set by a get call that had to open the descriptor itself, so that call's finally block knows
     * to close it again.
     */
    private boolean selfOpen=false;

    /**
     * Key of the currently open descriptor, compared field by field by the get methods. It is
     * updated only after a successful open.
     */
    private String rtrDiag="";
    private int rtrShot=0;
    private int rtrSubShot = 0;
    private int rtrRangeType = RANGE_UNSET;
    private String rtrRange = null;

    /** Common Constructor.
        transferTimeout<br> = 0 : Use a socket library internal timeout value.<br>
        transferServer<br> : Not be used.<br>
        transferPath<br> : Not be used.<br>
        transferPort<br> : Not be used.<br>
    */
    public Retriever()
    {
        // Empty server and path make open take the range-aware path with the library's default
        // timeout.
        transTimeout=0;
        transServer="";
        transPath="";
        transPort=0;

        rtrDes=0;
        selfOpen=false;

        rtrDiag="";
        rtrShot=0;
        rtrSubShot = 0;
        rtrRangeType = RANGE_UNSET;
        rtrRange = null;

    }

    /** Common Constructor with transfer timeout
        @param  transferTimeout<br> = -1 : Not use transfer timeout.<br>
                                    > 0 : Connect server and Wait for timeout (ms).<br>
                                    = 0 : Use a socket library internal timeout value.<br>
    */
    public Retriever(int transferTimeout) {
        transTimeout=transferTimeout;
        transServer="";
        transPath="";
        transPort=0;

        rtrDes=0;
        selfOpen=false;

        rtrDiag="";
        rtrShot=0;
        rtrSubShot = 0;
        rtrRangeType = RANGE_UNSET;
        rtrRange = null;
    }


    /** Direct Constructor.
        @param  transferServer<br> = "" : Local Path: use transferPath.<br>
                                    = "(ServerName)" : Server Name.<br>
        @param transferPath<br> = "" : Use transferServer address.<br>
                                = "(Path Name)" : Leading path of data.<br>
        @param transferPort<br>=0 : Default port number.<br>
                                    =-1 : HTTP mode.<br>
                                    =(port number) : Use designated port number.<br>
    */
    public Retriever(int transferTimeout, String transferServer, String transferPath, int transferPort) {
        // Server, path and port are kept for every later open call; a non-empty server or path
        // selects the direct open.
        transTimeout=transferTimeout;
        transServer=transferServer;
        transPath=transferPath;
        transPort=transferPort;

        rtrDes=0;
        selfOpen=false;

        rtrDiag="";
        rtrShot=0;
        rtrSubShot = 0;
        rtrRangeType = RANGE_UNSET;
        rtrRange = null;
    }


    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            destruction();
        }
    }
    private void destruction() {
        close();
    }

    public static String version() {
        // Appends the native version in brackets, giving "19.0.0 [" + native string + "]".
        return version+" ["+RLib.INSTR.retrieveVersion()+"]";
    }

    /** Close */
    public void close() {
        // Resetting to 0 makes a second close a no-op and tells the get methods that nothing is
        // open.
        if(rtrDes>0) {
            RLib.INSTR.retrieveClose(rtrDes);
            rtrDes=0;
        }
    }
    
    /** Open
        @param  diagnostic Diagnostic name (Like A30)
        @param  shot Shot Number
        @param  subshot Sub Shot Number
        @exception  RetrieveException
    */
    public void open(String diag, int shot, int subshot) throws RetrieveException
    { open(diag, shot, subshot, RANGE_UNSET,null); }
    
    /** Open
        @param diagnostic name (Like A30)
        @param shot number
        @param subshot number
        @param range_type: RANGE_*
        @param range: like "1-1000", "2-2.0-4.0" etc.
        @exception  RetrieveException
    */
    public void open(String diag, int shot, int subshot, int range_type, String range) throws RetrieveException
    {
        // Releases any earlier descriptor first, so at most one is held per instance even when the
        // new open fails.
        close();
        String except_mes;
        // Direct path: range_type and range are not passed, so a range given here has no effect on
        // the data read.
        if( !transServer.equals("") || !transPath.equals("") ) {
            rtrDes=RLib.INSTR.retrieveOpenDirectWait(
                        diag,
                        transServer,
                        transPath,
                        shot,
                        (short)subshot,
                        transPort,
                        transTimeout);
            except_mes="retrieveOpenDirectWait";
        } else {
            // The test port is set only on this path and only when non-zero, before the open that
            // should use it.
            if( transPort != 0 ) {
                RLib.INSTR.retrieve_SetTestPort(transPort);
            }
            rtrDes=RLib.INSTR.retrieveOpenWaitWithRange(
                        diag,
                        "",
                        shot,
                        (short)subshot,
                        transTimeout,
                        range_type,
                        range);
            except_mes="retrieveOpenWaitWithRange";
        }
        // On failure the exception carries the native status and the name of the call that failed.
        // The stored key stays unchanged, but rtrDes is below 1, so the next get reopens.
        if(rtrDes<0) throw new RetrieveException(rtrDes,except_mes);
        // The key is recorded only after success, so the reuse check in the get methods matches
        // only a descriptor that really opened.
        rtrDiag = diag;
        rtrShot = shot;
        rtrSubShot = subshot;
        rtrRangeType = range_type;
        rtrRange = range;
    }
    
    /** Bundle Obtain Data (More Thread Safe).
        @param diagnostic Diagnostic name (Like A30)
        @param shot Shot Number
        @param subshot Sub Shot Number
        @param start Start Channel No( <= end Channel)
        @param end End Channel No
        @return List<ArcData>
        @exception  RetrieveException
    */
    public List<ArcData> get(String diag, int shot, int subshot, int start_channel, int end_channel, int conv_type)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, start_channel, end_channel, conv_type, RANGE_UNSET, null); }
    public List<ArcData> get_raw(String diag, int shot, int subshot, int start_channel, int end_channel)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, start_channel, end_channel, TYPE_RAW, RANGE_UNSET, null); }
    public List<ArcData> get(String diag, int shot, int subshot, int start_channel, int end_channel, int conv_type,
                             int range_type, String range)
    throws RetrieveException,IndexOutOfBoundsException
    {

        // Normalizes the conversion; for example, conv_type 5 becomes TYPE_RAW with volt_convert
        // false, so get_ch reads raw bytes.
        boolean volt_convert = true;
        if((TYPE_VOLT_FLOAT != conv_type)&&(TYPE_VOLT_DOUBLE != conv_type)) {
            conv_type = TYPE_RAW;
            volt_convert = false;
        }
        List<ArcData> list = new ArrayList<ArcData>();
        try {
            selfOpen=false;
            // Reopens when nothing is open or any key field differs. Objects.equals lets a null
            // range match a stored null.
            if(  (1 > rtrDes)
               ||(!diag.equals(rtrDiag))
               ||(shot != rtrShot)
               ||(subshot != rtrSubShot)
               ||(range_type != rtrRangeType)
               ||(!Objects.equals(range, rtrRange)) ) {
                open(diag, shot, subshot, range_type, range);
                // A descriptor opened earlier by an explicit open() call is neither marked here
                // nor closed by this method.
                selfOpen=true;
            }

            RetShotInfo sinfo= RetrieveLib.shot_info(rtrDes);
            int st = start_channel;
            int en = end_channel;
            // A value of 0 means default: a start of 0 becomes 1 and an end of 0 becomes the last
            // channel. With 8 channels, 0..0 reads 1..8. After the swap, 5..2 reads 2..5.
            if (start_channel == 0) {st=1;}
            if (end_channel == 0) {en=sinfo.nChannel;}
            if (st > en) {int st_tmp=st; st=en; en=st_tmp;}

            for(int ch=st; ch<en+1; ch++) {
                // The bound is checked per channel, so earlier channels are read before the
                // exception and the partial list is discarded. Negative numbers are not checked
                // here.
                if(ch>sinfo.nChannel) throw new IndexOutOfBoundsException("Channel Number");
                list.add(get_ch(ch, null, volt_convert, conv_type));
            }

        } finally {
            // Runs on success and on exception, closing only what this call opened.
            if(selfOpen) close();
        }
        return list;
    }

    /** Bundle Obtain Data (More Thread Safe).
        @param diagnostic Diagnostic name (Like A30)
        @param shot Shot Number
        @param subshot Sub Shot Number
        @param channel(int[]) Channel Number
        @return List<ArcData>
        @exception  RetrieveException
    */
    public List<ArcData> get(String diag, int shot, int subshot, int[] channel, int conv_type)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, channel, conv_type, RANGE_UNSET, null); }
    public List<ArcData> get_raw(String diag, int shot, int subshot, int[] channel)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, channel, TYPE_RAW, RANGE_UNSET, null); }
    /**
     * Reads channels in array order, reading duplicates again. No 0 default or swap applies, and
     * only the upper bound is checked.
     */
    public List<ArcData> get(String diag, int shot, int subshot, int[] channel, int conv_type,
                             int range_type, String range)
    throws RetrieveException,IndexOutOfBoundsException
    {
        boolean volt_convert = true;
        if((TYPE_VOLT_FLOAT != conv_type)&&(TYPE_VOLT_DOUBLE != conv_type)) {
            conv_type = TYPE_RAW;
            volt_convert = false;
        }
        List<ArcData> list = new ArrayList<ArcData>();
        try {
            selfOpen=false;
            if(  (1 > rtrDes)
               ||(!diag.equals(rtrDiag))
               ||(shot != rtrShot)
               ||(subshot != rtrSubShot)
               ||(range_type != rtrRangeType)
               ||(!Objects.equals(range, rtrRange)) ) {
                open(diag, shot, subshot, range_type, range);
                selfOpen=true;
            }

            RetShotInfo sinfo= RetrieveLib.shot_info(rtrDes);

            int ch=0;
            for(int idx=0; idx<channel.length; idx++) {
                ch=channel[idx];
                // The check happens before each read, so channels after an out-of-range entry are
                // never fetched.
                if(ch>sinfo.nChannel) throw new IndexOutOfBoundsException("Channel Number");
                list.add(get_ch(ch, null, volt_convert, conv_type));
            }

        } finally {
            if(selfOpen) close();
        }
        return list;
    }
    
    /** Bundle Obtain Data by Signal name (More Thread Safe).
        @param diagnostic Diagnostic name (Like A30)
        @param shot Shot Number
        @param subshot Sub Shot Number
        @param signal_name(String[]) Signal name
        @return List<ArcData>
        @exception  RetrieveException
    */
    public List<ArcData> get(String diag, int shot, int subshot, String[] signal_name, int conv_type)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, signal_name, conv_type, RANGE_UNSET, null); }
    public List<ArcData> get_raw(String diag, int shot, int subshot, String[] signal_name)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, signal_name, TYPE_RAW, RANGE_UNSET, null); }
    public List<ArcData> get(String diag, int shot, int subshot, String[] signal_name, int conv_type,
                             int range_type, String range)
    throws RetrieveException,IndexOutOfBoundsException
    {

        boolean volt_convert = true;
        if((TYPE_VOLT_FLOAT != conv_type)&&(TYPE_VOLT_DOUBLE != conv_type)) {
            conv_type = TYPE_RAW;
            volt_convert = false;
        }
        List<ArcData> list = new ArrayList<ArcData>();
        try {
            selfOpen=false;
            if(  (1 > rtrDes)
               ||(!diag.equals(rtrDiag))
               ||(shot != rtrShot)
               ||(subshot != rtrSubShot)
               ||(range_type != rtrRangeType)
               ||(!Objects.equals(range, rtrRange)) ) {
                open(diag, shot, subshot, range_type, range);
                selfOpen=true;
            }

            RetrieveLib.shot_info(rtrDes);

            for(int idx=0; idx<signal_name.length; idx++) {
                // Channel 0 is passed with a name; get_ch resolves the channel by name whenever
                // the name is non-null.
                list.add(get_ch(0, signal_name[idx], volt_convert, conv_type));
            }

        } finally {
            if(selfOpen) close();
        }
        return list;
    }

    /** Bundle Obtain Data (More Thread Safe).
        @param diagnostic Diagnostic name (Like A30)
        @param shot Shot Number
        @param subshot Sub Shot Number
        @param channel Channel Number
        @return ArcData
        @exception  RetrieveException
    */
    public ArcData get(String diag, int shot, int subshot, int channel, int conv_type)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, channel, conv_type, RANGE_UNSET, null); }
    public ArcData get_raw(String diag, int shot, int subshot, int channel)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, channel, TYPE_RAW, RANGE_UNSET, null); }
    public ArcData get(String diag, int shot, int subshot, int channel, int conv_type,
                       int range_type, String range)
    throws RetrieveException,IndexOutOfBoundsException
    {
        // Rejects 0 because the range overload treats 0 as a default: channel 0 would otherwise
        // read channels 1 through the last one.
        if(channel <= 0) throw new IndexOutOfBoundsException("Channel Number");

        List<ArcData> list = get(diag, shot, subshot, channel, channel, conv_type,
                                 range_type, range);
        // start and end are equal, so the list holds exactly one entry.
        return list.get(0);
    }
    
    /** Bundle Obtain Data by Signal name (More Thread Safe).
        @param diagnostic Diagnostic name (Like A30)
        @param shot Shot Number
        @param subshot Sub Shot Number
        @param signal_name Signal name
        @return ArcData
        @exception  RetrieveException
    */
    public ArcData get(String diag, int shot, int subshot, String signal_name, int conv_type)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, signal_name, conv_type, RANGE_UNSET, null); }
    public ArcData get_raw(String diag, int shot, int subshot, String signal_name)
    throws RetrieveException,IndexOutOfBoundsException
    {  return get(diag, shot, subshot, signal_name, TYPE_RAW, RANGE_UNSET, null); }
    public ArcData get(String diag, int shot, int subshot, String signal_name, int conv_type,
                       int range_type, String range)
    throws RetrieveException,IndexOutOfBoundsException
    {

        // Same normalization as the other overloads: unknown codes read raw data.
        boolean volt_convert = true;
        if((TYPE_VOLT_FLOAT != conv_type)&&(TYPE_VOLT_DOUBLE != conv_type)) {
            conv_type = TYPE_RAW;
            volt_convert = false;
        }
        ArcData ret = null;
        try {
            selfOpen=false;
            if(  (1 > rtrDes)
               ||(!diag.equals(rtrDiag))
               ||(shot != rtrShot)
               ||(subshot != rtrSubShot)
               ||(range_type != rtrRangeType)
               ||(!Objects.equals(range, rtrRange)) ) {
                open(diag, shot, subshot, range_type, range);
                selfOpen=true;
            }
            RetrieveLib.shot_info(rtrDes);

            // Unlike the channel overloads, no channel bound is checked; lookup by name is left to
            // get_ch.
            ret = get_ch(0, signal_name, volt_convert, conv_type);

        } finally {
            if(selfOpen) close();
        }
        return ret;
    }
    
    /**
     * Needs an open descriptor in rtrDes. It looks a channel up by name when one is given,
     * otherwise by number, then uses the library's chNo for every later call.
     */
    ArcData get_ch(int channel, String signal_name, boolean volt_convert, int array_type) throws RetrieveException
    {
        int sts=0;
        
        RetChInfo cinfo = null;
        if(signal_name == null) {
            cinfo = RetrieveLib.ch_info(rtrDes, channel);
        } else {
            cinfo = RetrieveLib.ch_info(rtrDes, signal_name);
        }
        
        // The parameters are fetched before branching, so frame, sample and empty results all
        // carry them.
        ArcParameters cparams = RetrieveLib.ch_params(
                                    rtrDes,
                                    cinfo.chNo,
                                    cinfo.paramCount);

        //-----------	frame case		----------------------------
        ArcData arcd;
        // A non-zero frame count selects image frame data, and the method returns from this branch
        // without reaching the sample code below.
        if( cinfo.isNframe != 0 ){
            RetTimeInfo tinfo = RetrieveLib.time_info(rtrDes, cinfo.chNo);
            // Time info is used only when its status is 0; otherwise the ArcData gets zero timing
            // and TIMEINFO_NOT_SET.
            if(tinfo.retrieve_tStatus == 0) {
                arcd = new ArcData(
                            tinfo.startTiming,
                            tinfo.samplingCycle,
                            tinfo.numOfTimes,
                            tinfo.retrieve_tStatus,
                            cparams);
            } else {
                arcd = new ArcData(
                            0.0,0.0,ArcData.TIMEINFO_NOT_SET,cparams);
            }

            // Defaults to frames 1 through the frame count and is replaced by the library's begin
            // and end numbers when that query returns 0. The long values are cast to int.
            int bframe = 1;
            int eframe = cinfo.isNframe;
            LongByReference begin_no = new LongByReference();
            LongByReference end_no = new LongByReference();

            sts=RetrieveLib.RLib.INSTR.retrieveGetRetrieveNo(rtrDes,
                                                              cinfo.chNo,
                                                              begin_no,
                                                              end_no);
            if(sts == 0) {
                bframe = (int)begin_no.getValue();
                eframe = (int)end_no.getValue();
            }
            // Info for the first frame sets the image type, the dimensions and the buffer size
            // used for every frame in the loop.
            RetFrameInfo finfo = RetrieveLib.frame_info(rtrDes,
                                                         cinfo.chNo,
                                                         bframe);
            arcd.initFrames(finfo.imageType,finfo.frameX,finfo.frameY);

            LongByReference get_length = new LongByReference();
            for(int f=bframe;f<=eframe;f++) {
                // A fresh buffer of byteLength per frame. The length actually received, not
                // byteLength, is passed to addFrame.
                Pointer frdata = new Memory(finfo.byteLength);
                sts=RetrieveLib.RLib.INSTR.retrieveFrameData_ex(rtrDes,
                                                                 cinfo.chNo,
                                                                 f,
                                                                 frdata,
                                                                 finfo.byteLength,
                                                                 get_length);
		        // A negative status aborts the whole channel, dropping frames already added.
		        if(sts < 0) throw new RetrieveException(sts,"retrieveFrameData_ex");

                arcd.addFrame(frdata, get_length.getValue());
            }
            return arcd;
        }

        //-----------	normal case		----------------------------
        if( cinfo.bytesLength > 0 ){
            Pointer chdata = null;

            if(volt_convert) {
                LongByReference get_length = new LongByReference();
                // A synthesized number of 0 means no voltage conversion is attempted. Otherwise
                // the buffer is dataLength/syn_num elements, so 1000 and 2 as float give 500 × 4 =
                // 2000 bytes, using integer division.
                int syn_num = RetrieveLib.RLib.INSTR.retrieveChVsynthesizedNumber(rtrDes,
                                                                                   cinfo.chNo);
                if(syn_num != 0) {
                    if(TYPE_VOLT_FLOAT == array_type){
                        chdata = new Memory(cinfo.dataLength/syn_num*Float.BYTES);
                    } else {
                        chdata = new Memory(cinfo.dataLength/syn_num*Double.BYTES);
                    }
                    sts=RetrieveLib.RLib.INSTR.retrieveChV_ex(
                                rtrDes,
                                cinfo.chNo,
                                chdata,
                                cinfo.dataLength,
                                get_length,
                                array_type);
                }
                // Falls back to a raw byte read when no conversion was attempted or the conversion
                // call returned -122. Any other negative conversion status throws in the else
                // branch.
                if( (syn_num == 0) || (-122 == sts )) {
                    // no conversion
                    chdata = new Memory(cinfo.bytesLength);
                    sts=RetrieveLib.RLib.INSTR.retrieveChData_ex(
                                rtrDes,
                                cinfo.chNo,
                                chdata,
                                cinfo.bytesLength,
                                get_length);
                    if(sts < 0) throw new RetrieveException(sts,"retrieveChData_ex");
                } else {
                    if(sts < 0) throw new RetrieveException(sts,"retrieveChV_ex");
                    // cinfo is changed so setSamples sees the converted buffer: 500 floats read
                    // gives type FLT32 and 2000 bytes.
                    if(TYPE_VOLT_FLOAT == array_type){
                        cinfo.imageType="FLT32";
                        cinfo.bytesLength=get_length.getValue()*Float.BYTES;
                    } else {
                        cinfo.imageType="FLT64";
                        cinfo.bytesLength=get_length.getValue()*Double.BYTES;
                    }
                }
            } else {
                LongByReference get_length = new LongByReference();
                // Raw read: the buffer is exactly the channel's byte length reported in cinfo.
                chdata = new Memory(cinfo.bytesLength);
                sts=RetrieveLib.RLib.INSTR.retrieveChData_ex(
                            rtrDes,
                            cinfo.chNo,
                            chdata,
                            cinfo.bytesLength,
                            get_length);
                if(sts < 0) throw new RetrieveException(sts,"retrieveChData_ex");
            }
            // Time info is fetched after the data and its status is passed through to ArcData as
            // is, whatever its value.
            RetTimeInfo tinfo = RetrieveLib.time_info(rtrDes, cinfo.chNo);
            
            arcd = new ArcData(
                            tinfo.startTiming,
                            tinfo.samplingCycle,
                            tinfo.numOfTimes,
                            tinfo.retrieve_tStatus,
                            cparams);
                            
            // Receives the raw type and length, or the float type and length rewritten above.
            arcd.setSamples(
                            cinfo.imageType,
                            chdata,
                            cinfo.bytesLength);
                            
        } else {
            // No bytes means no time query: zero timing, TIMEINFO_NOT_SET and a null buffer of
            // length 0.
            arcd = new ArcData(
                                        0.0,
                                        0.0,
                                        ArcData.TIMEINFO_NOT_SET,
                                        cparams);
            arcd.setSamples(
                        cinfo.imageType,
                        null,
                        0L);
        }
        return arcd;
    }
}
