/*
 * Holds a shot's channel count, its date and time as separate short fields, and the management,
 * comment and server strings. The first constructor takes plain values. The second unpacks the JNA
 * holders and native buffers that RetrieveLib.shot_info passes to retrieveShotInfo, so it is only
 * meaningful after that call has filled them.
 */
package rentaria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

class RetShotInfo {
	protected int nChannel;
	protected short sYear;
	protected short sMonth;
	protected short sDay;
	protected short sHour;
	protected short sMin;
	protected short sSec;

	protected String managementStr;

	protected String commentStr;

	protected String serverStr;

	RetShotInfo(int n_channel, short year, short month, short day, short hour, short min, short sec, String management,
			String comment, String server) {
		nChannel = n_channel;

		sYear = year;
		sMonth = month;
		sDay = day;
		sHour = hour;
		sMin = min;
		sSec = sec;

		managementStr = management;
		commentStr = comment;
		serverStr = server;
	}

	RetShotInfo(IntByReference n_channel, ShortByReference year, ShortByReference month, ShortByReference day,
			ShortByReference hour, ShortByReference min, ShortByReference sec,
			Pointer management, Pointer comment, Pointer server) {
		nChannel = n_channel.getValue();

		sYear = year.getValue();
		sMonth = month.getValue();
		sDay = day.getValue();
		sHour = hour.getValue();
		sMin = min.getValue();
		sSec = sec.getValue();

		// Each getString(0) copies text from offset 0 up to the first NUL byte into a Java String,
		// so later changes to the buffer do not affect the stored value.
		managementStr = management.getString(0);
		commentStr = comment.getString(0);

		serverStr = server.getString(0);
	}
}
