/*
 * Builds two channels in memory, a three-sample short series carrying name and timing parameters
 * and a pair of 2x2 byte frames, stores both for shot 1 of EXAMPLE through DBstorer.puts, then
 * reads them back with Retriever.get_raw and prints samples, parameters, time and frames.
 */
import java.util.Arrays;
import java.util.List;

import rentaria.ArcData;
import rentaria.DBstorer;
import rentaria.Retriever;

/** Stores two channels of shot 1 of diagnostic EXAMPLE and reads them back. */
public class Example {

	public static void main(String[] args) {
		ArcData coil = new ArcData();
		coil.setData(new short[] { 100, 200, 300 });
		coil.addParam("SignalName", "coil");
		coil.addParam("StartTiming", 0.5);
		coil.addParam("ClockCycle", 0.001);

		ArcData camera = new ArcData();
		// Sets the frame element type and the 2x2 shape before any frame is added; each frame
		// below is two rows of two bytes.
		camera.initFrames("INT8", 2, 2);
		camera.addFrame(new byte[][] { { 1, 2 }, { 3, 4 } });
		camera.addFrame(new byte[][] { { 5, 6 }, { 7, 8 } });

		DBstorer.puts(1, 0, "EXAMPLE", "", "RAW", Arrays.asList(coil, camera));

		// Index 0 is then read as the coil series and index 1 as the camera frames, so this relies
		// on the channels coming back in the order they were stored.
		List<ArcData> channels = new Retriever().get_raw("EXAMPLE", 1, 0, 0, 0);
		ArcData samples = channels.get(0);
		System.out.println("values: " + Arrays.toString(samples.shortVal()));
		for (String name : samples.namesOfParam()) {
			System.out.println("param " + name + " = " + samples.stringParam(name) + " (type " + samples.typeOfParam(name) + ")");
		}
		System.out.println("time: " + Arrays.toString(samples.time()));
		ArcData frames = channels.get(1);
		for (int f = 0; f < frames.num(); f++) {
			System.out.println("frame " + f + ": " + Arrays.deepToString(frames.byteFrame(f)));
		}
	}
}
