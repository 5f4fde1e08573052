/*
 * Checks ArcData in memory, with no archive involved. Sample arrays are set in one call, while
 * frame arrays are sized by initFrames and then grown one frame at a time. Parameters are stored
 * by name with numeric type codes, and frames that do not fit are refused.
 */
package rentaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcDataTest {

	@Test
	public void buildsSamplesFramesAndParameters() {
		ArcData ints = new ArcData();
		ints.setData(new int[] { 7, -8, 9 });
		assertFalse(ints.IsFrame());
		assertEquals(3, ints.num());
		assertArrayEquals(new int[] { 7, -8, 9 }, ints.intVal());
		// Samples set in memory carry no time axis.
		assertNull(ints.time());

		ArcData doubles = new ArcData();
		doubles.setData(new double[] { 1.5, -2.25 });
		assertArrayEquals(new double[] { 1.5, -2.25 }, doubles.doubleVal(), 0.0);

		ArcData frames = new ArcData();
		short[][] first = { { 1, 2, 3 }, { 4, 5, 6 } };
		short[][] second = { { -1, -2, -3 }, { -4, -5, -6 } };
		// initFrames takes width and then height, so each frame here is 2 rows of 3 values, and
		// num() counts frames rather than values.
		frames.initFrames("INT16", 3, 2);
		frames.addFrame(first);
		frames.addFrame(second);
		assertTrue(frames.IsFrame());
		assertEquals(2, frames.num());
		assertArrayEquals(new short[][][] { first, second }, frames.shortFrames());
		assertArrayEquals(second, frames.shortFrame(1));

		frames.addParam("SignalName", "coil");
		frames.addParam("Gain", 12);
		assertEquals(2, frames.numOfParam());
		assertEquals("coil", frames.stringParam("SignalName"));
		// A string parameter reports type code 1 and an int reports 4; ArchiveTest shows a double
		// reports 6.
		assertEquals(1, frames.typeOfParam("SignalName"));
		assertEquals(12, frames.intParam("Gain"));
		assertEquals(4, frames.typeOfParam("Gain"));
	}

	@Test
	public void refusesFramesThatDoNotFit() {
		ArcData samples = new ArcData();
		samples.setData(new short[] { 1, 2 });
		// addFrame is refused on an ArcData filled by setData, whatever shape the frame has.
		IllegalStateException on_samples = assertThrows(IllegalStateException.class, () -> samples.addFrame(new short[][] { { 1, 2 } }));
		assertEquals("Not frame format.", on_samples.getMessage());

		ArcData frames = new ArcData();
		frames.initFrames("INT16", 2, 2);
		// A frame with 1 row against the 2 declared rows is rejected before it is kept, so the
		// frame count stays 0.
		IllegalStateException rows = assertThrows(IllegalStateException.class, () -> frames.addFrame(new short[][] { { 1, 2 } }));
		assertEquals("Y array size is missmatch with initialize frame.", rows.getMessage());
		assertEquals(0, frames.num());
	}
}
