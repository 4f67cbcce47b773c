/*
 * Captures what the two compact SSD demo mains print and checks that both report the same SSD
 * differences for the cuts at 3 and 5.
 */
package edu.sc.geography.regionalization.mv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MeasureMV_SSD_CompactTest {

	/**
	 * Swaps System.out for an autoflushing buffer while main runs and puts the old stream back in
	 * finally, so a demo that throws does not leave later output redirected.
	 */
	static String output(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	void compactDemosPrintTheSsdOfBothCuts() {
		// the same 8 weighted values as the plain SSD demo, so the same differences
		for (String out : new String[] { output(() -> MeasureMV_SSD_Compact.main(null)),
				output(() -> MeasureMV_SSD_CompactBachi.main(null)) }) {
			assertTrue(out.contains("ssd diff (cut=3) = -1.6218941482179106"), out);
			assertTrue(out.contains("ssd diff (cut=5) = -1.615552423765348"), out);
		}
	}
}
