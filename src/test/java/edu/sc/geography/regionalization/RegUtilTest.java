/*
 * Runs RegUtil.main in its own JVM with dialogs shown, through Start, whose DialogDriver answers
 * the two file choosers with a county flow table and a county-to-state table. It then reads the
 * state table the program writes in the working folder.
 */
package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.geography.data.ReadCSVFile;

class RegUtilTest {

	/** RegUtil.main in the working folder, its two choosers answered with flows.csv and states.csv. */
	public static class Start {
		public static void main(String[] args) {
			// The driver is made before RegUtil.main starts, so it is already watching when the
			// first chooser opens; the answers go to the choosers in the order they appear.
			DialogDriver dd = new DialogDriver().choose(new File("flows.csv").getAbsoluteFile())
					.choose(new File("states.csv").getAbsoluteFile());
			RegUtil.main(args);
			dd.close();
			// Ends the JVM with status 0, which MainInFolder.run requires.
			System.exit(0);
		}
	}

	@TempDir
	Path dir;

	// counties c0, c1 lie in state 1, c2 in state 49
	@Test
	void aggregatesCountyFlowsIntoAStateTableWithANamedColumnPerState() throws Exception {
		// The c1-to-c1 cell is empty, so it adds nothing to any sum.
		Files.writeString(dir.resolve("flows.csv"), "id,c0,c1,c2\nc0,1,2,3\nc1,4,,6\nc2,7,8,9\n");
		Files.writeString(dir.resolve("states.csv"), "county,state\nc0,1\nc1,1\nc2,49\n");
		MainInFolder.run(dir, Start.class, "-Djava.awt.headless=false");

		ReadCSVFile table = new ReadCSVFile(dir.resolve("C:\\analyst\\work\\data\\migrationdata\\continental_state_Migrationflows.csv").toFile(), true);
		// One ID column plus 49 state columns; state s lands at row and column index s - 1. State
		// 1 to itself is 1 + 2 + 4 = 7, state 1 to state 49 is 3 + 6 = 9, state 49 to state 1 is 7
		// + 8 = 15, and state 49 to itself is 9.
		assertEquals(50, table.colName.length);
		assertEquals("48", table.colName[49]);
		assertEquals(49, table.rowCount);
		assertArrayEquals(new String[] { "0", "7.0", "9.0" }, new String[] { table.values[0][0], table.values[0][1], table.values[0][49] });
		assertArrayEquals(new String[] { "48", "15.0", "9.0" }, new String[] { table.values[48][0], table.values[48][1], table.values[48][49] });
	}
}
