/*
 * Runs the archive round trip end to end. DBstorer writes one shot once, before all tests, and
 * Retriever reads it back by channel number, by signal name, as voltage, as frames, over a sample
 * or frame range, and with its derived time axis. Tests that need other content write their own
 * shot numbers above SHOT, so the shared shot never changes. Other tests cover opening a shot
 * directly, failed stores, version strings and read errors.
 */
package rentaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stores shots with DBstorer and reads them back with Retriever, through the stand-in archive under target/. */
public class ArchiveTest {

	private static final String DIAG = "TEST";
	/**
	 * Shot 1000 is written only by storeShot and then read by several tests; SHOT+1, +2, +3, +8
	 * and +9 each belong to a single test, and SHOT+7 is never written.
	 */
	private static final int SHOT = 1000;
	private static final short[] COIL = { 10, 20, 30, 40 };
	private static final double[] PROBE = { 1.5, -2.5, 3.5 };

	/** Channel 1 "coil" (INT16, voltage and timing), channel 2 (FLT64, no parameters), channel 3 "camera" (INT16 frames). */
	@BeforeClass
	public static void storeShot() {
		ArcData coil = new ArcData();
		coil.setData(COIL);
		coil.addParam("SignalName", "coil");
		coil.addParam("VoltageScale", 0.5);
		coil.addParam("VoltageOffset", -1.0);
		coil.addParam("StartTiming", 2.0);
		coil.addParam("ClockCycle", 0.25);
		ArcData probe = new ArcData();
		probe.setData(PROBE);
		ArcData camera = new ArcData();
		camera.initFrames("INT16", 2, 2);
		for (short f = 0; f < 3; f++) {
			camera.addFrame(new short[][] { { f, 1 }, { 2, 3 } });
		}
		camera.addParam("SignalName", "camera");
		camera.addParam("StartTiming", 0.1);
		camera.addParam("ClockCycle", 0.01);
		// The null entry is skipped and takes no channel number, so coil is stored as channel 1,
		// probe as 2 and camera as 3.
		DBstorer.puts(SHOT, 0, DIAG, "", "RAW", Arrays.asList(coil, probe, null, camera));
	}

	@Test
	public void readsChannelsByNumber() {
		Retriever retriever = new Retriever();
		List<ArcData> all = retriever.get_raw(DIAG, SHOT, 0, 0, 0);
		// With 0, 0 as the last two arguments the call returns all three stored channels; the null
		// never became one.
		assertEquals(3, all.size());
		assertArrayEquals(COIL, all.get(0).shortVal());
		assertEquals("coil", all.get(0).stringParam("SignalName"));
		// VoltageScale was added as a double, so it comes back with type code 6.
		assertEquals(6, all.get(0).typeOfParam("VoltageScale"));
		assertEquals(0.5, all.get(0).doubleParam("VoltageScale"), 0.0);
		assertArrayEquals(PROBE, all.get(1).doubleVal(), 0.0);
		assertEquals(0, all.get(1).numOfParam());

		// Channels come back in the order requested, not in channel order.
		List<ArcData> listed = retriever.get_raw(DIAG, SHOT, 0, new int[] { 2, 1 });
		assertArrayEquals(PROBE, listed.get(0).doubleVal(), 0.0);
		assertArrayEquals(COIL, listed.get(1).shortVal());
		assertArrayEquals(PROBE, retriever.get_raw(DIAG, SHOT, 0, 2).doubleVal(), 0.0);
	}

	@Test
	public void readsChannelsBySignalName() {
		Retriever retriever = new Retriever(5000);
		assertArrayEquals(COIL, retriever.get_raw(DIAG, SHOT, 0, "coil").shortVal());
		// Names are matched against each channel's SignalName parameter; camera comes first as
		// asked and holds its 3 frames.
		List<ArcData> named = retriever.get(DIAG, SHOT, 0, new String[] { "camera", "coil" }, Retriever.TYPE_RAW);
		assertEquals(3, named.get(0).num());
		assertArrayEquals(COIL, named.get(1).shortVal());
	}

	@Test
	public void convertsToVoltageWhereTheChannelCan() {
		Retriever retriever = new Retriever();
		// Voltage is the raw value times VoltageScale plus VoltageOffset: 10 * 0.5 - 1 = 4, 20 *
		// 0.5 - 1 = 9, and so on.
		assertArrayEquals(new float[] { 4, 9, 14, 19 }, retriever.get(DIAG, SHOT, 0, 1, Retriever.TYPE_VOLT_FLOAT).floatVal(), 0f);
		assertArrayEquals(new double[] { 4, 9, 14, 19 }, retriever.get(DIAG, SHOT, 0, 1, Retriever.TYPE_VOLT_DOUBLE).doubleVal(), 0.0);
		// The probe has no scale or offset, so a float voltage request returns its stored doubles
		// unchanged.
		assertArrayEquals(PROBE, retriever.get(DIAG, SHOT, 0, 2, Retriever.TYPE_VOLT_FLOAT).doubleVal(), 0.0);
	}

	@Test
	public void readsFrames() {
		ArcData camera = new Retriever().get_raw(DIAG, SHOT, 0, 3);
		assertTrue(camera.IsFrame());
		assertEquals(3, camera.num());
		assertArrayEquals(new short[][] { { 1, 1 }, { 2, 3 } }, camera.shortFrame(1));
		assertArrayEquals(new short[][] { { 2, 1 }, { 2, 3 } }, camera.shortFrames()[2]);
	}

	@Test
	public void buildsTheTimeAxisFromTheTiming() {
		Retriever retriever = new Retriever();
		// The time of sample i, counted from 0, is StartTiming + i * ClockCycle; for the last coil
		// sample that is 2.0 + 3 * 0.25 = 2.75.
		assertArrayEquals(new double[] { 2.0, 2.25, 2.5, 2.75 }, retriever.get_raw(DIAG, SHOT, 0, 1).time(), 1e-12);
		assertArrayEquals(new float[] { 2.0f, 2.25f, 2.5f, 2.75f }, retriever.get_raw(DIAG, SHOT, 0, 1).timeFloat(), 1e-6f);
		// Frames get one time each in the same way, for example 0.1 + 2 * 0.01 = 0.12.
		assertArrayEquals(new double[] { 0.1, 0.11, 0.12 }, retriever.get_raw(DIAG, SHOT, 0, 3).time(), 1e-12);
		// without timing, samples count seconds from 1
		assertArrayEquals(new double[] { 1, 2, 3 }, retriever.get_raw(DIAG, SHOT, 0, 2).time(), 0.0);
	}

	@Test
	public void readsARangeOfSamplesOrFrames() {
		Retriever retriever = new Retriever();
		// Sample ranges count from 1 and include both ends, so "2-3" picks 20 and 30, at times 2.0
		// + 1 * 0.25 and 2.0 + 2 * 0.25.
		ArcData samples = retriever.get(DIAG, SHOT, 0, 1, Retriever.TYPE_RAW, Retriever.RANGE_SAMPLES, "2-3");
		assertArrayEquals(new short[] { 20, 30 }, samples.shortVal());
		assertArrayEquals(new double[] { 2.25, 2.5 }, samples.time(), 1e-12);

		// A range past the last frame is cut there: "2-9" over 3 frames gives frames 2 and 3,
		// stored at index 1 and 2.
		ArcData frames = retriever.get(DIAG, SHOT, 0, 3, Retriever.TYPE_RAW, Retriever.RANGE_FRAMES, "2-9");
		assertEquals(2, frames.num());
		assertArrayEquals(new short[][] { { 1, 1 }, { 2, 3 } }, frames.shortFrame(0));
		assertArrayEquals(new double[] { 0.11, 0.12 }, frames.time(), 1e-12);
	}

	@Test
	public void opensDirectlyAndReusesAnOpenShot() {
		String root = System.getenv("ARCHIVE_ROOT");
		// The third constructor argument takes the root from ARCHIVE_ROOT and the shot is read
		// from there; a root that lacks the shot raises RetrieveException.
		assertArrayEquals(COIL, new Retriever(0, "", root, 0).get_raw(DIAG, SHOT, 0, 1).shortVal());
		assertThrows(RetrieveException.class, () -> new Retriever(0, "", root + "/elsewhere", 0).get_raw(DIAG, SHOT, 0, 1));

		// an open shot is read as it was opened, until it is closed
		DBstorer.put(SHOT + 1, 0, DIAG, "", "RAW", samples(new short[] { 1 }));
		Retriever retriever = new Retriever();
		retriever.open(DIAG, SHOT + 1, 0);
		// This second put overwrites SHOT+1 while the retriever holds it open.
		DBstorer.put(SHOT + 1, 0, DIAG, "", "RAW", samples(new short[] { 2 }));
		assertArrayEquals(new short[] { 1 }, retriever.get_raw(DIAG, SHOT + 1, 0, 1).shortVal());
		assertArrayEquals(new short[] { 1 }, retriever.get_raw(DIAG, SHOT + 1, 0, 1).shortVal());
		retriever.close();
		// Only after close does a read see the value written later.
		assertArrayEquals(new short[] { 2 }, retriever.get_raw(DIAG, SHOT + 1, 0, 1).shortVal());
	}

	@Test
	public void storesOneChannelOrAnArray() {
		ArcData frame = new ArcData();
		frame.initFrames("INT8", 2, 1);
		frame.addFrame(new byte[][] { { 1, -1 } });
		// A single ArcData passed to put becomes channel 1; this frame channel has no timing, and
		// it comes back with no time axis at all.
		DBstorer.put(SHOT + 2, 0, DIAG, "", "ANA", frame);
		ArcData stored = new Retriever().get_raw(DIAG, SHOT + 2, 0, 1);
		assertArrayEquals(new byte[][] { { 1, -1 } }, stored.byteFrame(0));
		assertNull(stored.time());

		ArcData longs = new ArcData();
		longs.setData(new long[] { Long.MIN_VALUE, 5 });
		ArcData empty = new ArcData();
		empty.setData(new int[0]);
		// The leading null is skipped here too, so longs becomes channel 1, and the empty channel
		// is still stored with 0 samples.
		DBstorer.puts(SHOT + 3, 0, DIAG, "", "RAW", new ArcData[] { null, longs, empty });
		List<ArcData> all = new Retriever().get_raw(DIAG, SHOT + 3, 0, 0, 0);
		assertEquals(2, all.size());
		assertArrayEquals(new long[] { Long.MIN_VALUE, 5 }, all.get(0).longVal());
		assertEquals(0, all.get(1).num());
	}

	@Test
	public void reportsVersions() {
		// Both version strings are 19.0.0 followed by bracketed text.
		assertTrue(Retriever.version().matches("19\\.0\\.0 \\[.+\\]"));
		assertTrue(DBstorer.version().matches("19\\.0\\.0 \\[.+\\]"));
	}

	@Test
	public void abortsAFailedStore() {
		// An unknown data type fails when the store is opened, with code -1 and a message ending
		// in dbstore_open.
		DBstoreException data_type = assertThrows(DBstoreException.class, () -> DBstorer.put(SHOT + 8, 0, DIAG, "", "XYZ", samples(COIL)));
		assertEquals(-1, data_type.getCode());
		assertTrue(data_type.getMessage().endsWith(": dbstore_open"));

		ArcData unknown_image = new ArcData();
		unknown_image.initFrames("XYZ", 1, 1);
		// The first channel is valid, but the unknown frame type of the second fails the whole
		// puts call.
		assertThrows(DBstoreException.class, () -> DBstorer.puts(SHOT + 9, 0, DIAG, "", "RAW", Arrays.asList(samples(COIL), unknown_image)));
		Retriever retriever = new Retriever();
		// Neither failed store leaves a readable shot, not even the valid first channel of SHOT+9.
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, SHOT + 8, 0, 1));
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, SHOT + 9, 0, 1));
	}

	@Test
	public void reportsReadErrors() {
		Retriever retriever = new Retriever();
		RetrieveException missing = assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, SHOT + 7, 0, 1));
		assertEquals("Shot is not in the archive: retrieveOpenWaitWithRange", missing.getMessage());
		// Channels run from 1 to 3 here, so 4 and 0 are index errors rather than archive errors.
		assertThrows(IndexOutOfBoundsException.class, () -> retriever.get_raw(DIAG, SHOT, 0, 4));
		assertThrows(IndexOutOfBoundsException.class, () -> retriever.get_raw(DIAG, SHOT, 0, 0));
		// An unknown signal name and RANGE_EXP with "0-1" are both refused with RetrieveException.
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, SHOT, 0, "nothing"));
		assertThrows(RetrieveException.class, () -> retriever.get(DIAG, SHOT, 0, 1, Retriever.TYPE_RAW, Retriever.RANGE_EXP, "0-1"));
	}

	/**
	 * Wraps raw samples in an ArcData with no parameters, the form put and puts accept.
	 */
	private static ArcData samples(short[] values) {
		ArcData data = new ArcData();
		data.setData(values);
		return data;
	}
}
