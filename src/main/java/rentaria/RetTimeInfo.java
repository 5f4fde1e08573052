/*
 * Holds a timing result: a status, a start time and a sampling cycle in picoseconds, and a sample
 * count that is -1 when none is given. The constructors accept seconds, raw picoseconds,
 * picoseconds shifted by a first sample number, or only a status.
 */
package rentaria;

class RetTimeInfo {
	protected int retrieve_tStatus;
	protected long startTiming;
	protected long samplingCycle;
	protected long numOfTimes;

	protected static final long SEC2PICO = 1000000000000L;

	RetTimeInfo(double start_timing, double sampling_cycle) {
		retrieve_tStatus = 0;
		startTiming = (long) (start_timing * SEC2PICO);
		samplingCycle = (long) (sampling_cycle * SEC2PICO);
		numOfTimes = -1;
	}

	RetTimeInfo(long start_timing, long sampling_cycle, long num_times) {
		retrieve_tStatus = 0;
		startTiming = start_timing;
		samplingCycle = sampling_cycle;
		numOfTimes = num_times;
	}

	RetTimeInfo(long start_timing, long sampling_cycle, long num_times, long begin_no) {
		retrieve_tStatus = 0;
		// The start moves forward by begin_no - 1 cycles. For example, start 1000, cycle 10 and
		// begin_no 5 give 1000 + 4*10 = 1040, while begin_no 1 leaves the start unchanged.
		startTiming = (start_timing + ((begin_no - 1) * sampling_cycle));
		samplingCycle = sampling_cycle;
		numOfTimes = num_times;
	}

	RetTimeInfo(int status) {
		retrieve_tStatus = status;
		startTiming = 0;
		samplingCycle = SEC2PICO;
		numOfTimes = -1;
	}

}
