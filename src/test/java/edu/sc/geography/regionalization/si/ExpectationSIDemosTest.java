/*
 * Runs the main of each listed ExpectationSI demo by reflection with System.out captured. It
 * checks that the output shows the actual flows and either the region measure matrix or the
 * flow-expectation difference, since the demos print one or the other.
 */
package edu.sc.geography.regionalization.si;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The demo mains on the embedded 15-unit flows in two regions. FLOW_Adjusted, RAW and
 * FLOW_Symmetric_Adj run ExpectationSI_FLOW like the FLOW demo.
 */
class ExpectationSIDemosTest {

	@ParameterizedTest
	@ValueSource(strings = { "FLOW", "POP", "POPii", "FLOWipfp" })
	void demoPrintsExpectedAndActualFlowsAndTheRegionMeasures(String model) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			// The cast to Object passes null as main's single String[] argument. Uncast, invoke
			// would take null as an empty argument list and fail on main's one parameter.
			Class.forName("edu.sc.geography.regionalization.si.ExpectationSI_" + model)
					.getMethod("main", String[].class).invoke(null, (Object) null);
		} finally {
			// The stream is restored in finally, so a demo that throws does not leave System.out
			// pointing at the buffer.
			System.setOut(old);
		}
		String out = bytes.toString();
		assertTrue(out.contains("Actual Flows:"), out);
		assertTrue(out.contains("Measure Matrix for Regions:") || out.contains("Flow-Expection Difference"), out);
	}
}
