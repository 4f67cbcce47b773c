/*
 * Runs demo main methods with System.out captured and checks that known numbers appear in their
 * output. It also makes two direct calls: a likelihood ratio for a zone with no cases, and a
 * MeasureMV_SSD switch that must match a plain cut.
 */
package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.sc.geography.regionalization.mv.MeasureMV_SSD;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The demo mains print results worked out from their embedded data.
 */
class DemoMainsTest
{
	interface Main
	{
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an in-memory stream, restores it in finally even when main throws, and
	 * strips carriage returns.
	 */
	private static String output(Main main) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			main.run();
		}
		finally
		{
			System.setOut(old);
		}
		return bytes.toString().replace("\r", "");
	}

	@Test
	void test() throws Exception
	{
		// The class is written fully qualified because the simple name Test refers to the imported
		// JUnit annotation.
		assertTrue(output(() -> edu.sc.geography.regionalization.Test.main(null)).contains("3\n1\n6\n7"));
	}

	@Test
	void likelihoodRate() throws Exception
	{
		assertTrue(output(() -> likelihoodRate.main(null)).contains("0.05398822461441455"));
		// no cases in a zone of 100 out of 100 in 1000: 100 ln(100/900) - 100 ln 0.1, not NaN
		assertEquals(100 * Math.log(10 / 9.0), new likelihoodRate().cal_low_poisson_likelihood_ratio(0.0, 100, 100, 1000), 1e-9);
	}

	@Test
	void measureSSD() throws Exception
	{
		String out = output(() -> MeasureMV_SSD.main(null));
		assertTrue(out.contains("ssd diff (cut=3) = -1.6218941482179106"));
		assertTrue(out.contains("ssd diff (cut=5) = -1.615552423765348"));

		// fine tuning on the weighted data: moving 3 and 4 from B to A gives the cut=5 difference
		MeasureMV_SSD ssd = new MeasureMV_SSD();
		// Eight one-variable objects with per-object weights, in value groups 0 to 2, 3 to 4 and 5
		// to 7.
		ssd.setData(new double[][] {{0.1}, {0.1}, {0.1}, {0.59}, {0.59}, {1}, {1}, {1}}, null,
				new double[][] {{100, 100, 100, 60, 60, 600, 600, 600}});
		int[] ids = {0, 1, 2, 3, 4, 5, 6, 7};
		int[][] candidacy = new int[8][];
		candidacy[3] = new int[] {3, 4};
		// Element 1 of the switch result, which starts from the split at 3 with candidacy[3]
		// offering ids 3 and 4, must equal element 0 of the cut at 5.
		assertEquals(ssd.calculateMeasureDifferenceIfCut(ids, 0, 5, 5, 8)[0],
				ssd.findBestObjectToSwitch(ids, 0, 3, 3, 8, candidacy, false, -1, -1)[1], 1e-9);
	}

	@Test
	void measureLLR() throws Exception
	{
		String out = output(() -> MeasureMV_LLR.main(null));
		assertTrue(out.contains("8.001554579121091"));
		assertTrue(out.contains("20.494060176845892"));
	}
}
