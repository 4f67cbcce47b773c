/*
 * Writes an in-flow, population and out-flow table for the nine-unit inANDout grid in a temporary
 * folder, runs redcapSTATflow, and checks the region file and p-value file written beside the
 * inputs.
 */
package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class redcapSTATflowTest {

	@TempDir
	Path dir;

	@Test
	void netMigrationRegionsAndPValuesAreWritten() throws Exception {
		Path folder = dir.resolve("C:/_DATA/migration89_08/COUNTY Migration/SaTScan/inANDout");
		MainInFolder.copyGrid(folder.resolve("inANDout"), "shp", "shx", "dbf", "ctg");
		// column 5 in-flow, 6 population, 8 out-flow; the right column (a2, a5, a8) gains people
		int[] in = { 5000, 5200, 21000, 4800, 5100, 26000, 4900, 5000, 24000 };
		int[] pop = { 500000, 600000, 450000, 550000, 500000, 650000, 475000, 525000, 575000 };
		int[] out = { 6000, 6100, 5000, 5900, 6000, 5200, 6100, 5900, 5100 };
		StringBuilder csv = new StringBuilder("ID,x1,x2,x3,x4,inflow,pop,x7,outflow\n");
		for (int i = 0; i < 9; i++)
			csv.append("a" + i + ",0,0,0,0," + in[i] + "," + pop[i] + ",0," + out[i] + "\n");
		Files.writeString(folder.resolve("inANDout.csv"), csv);

		assertTrue(MainInFolder.run(dir, redcapSTATflow.class).contains("DONE!!!"));

		List<String> regions = Files.readAllLines(folder.resolve("WARD_1000000_Reg500_new_measure.csv"));
		assertEquals("ObjectID,regions1,regions2,regions3", regions.get(0));
		assertEquals("a2,0,1,1", regions.get(3));
		assertEquals("a1,0,0,2", regions.get(2));
		List<String> pvalues = Files.readAllLines(folder.resolve("WARD_1000000_Reg500_new_measure_pvalue.csv"));
		assertEquals("RegionID,Reg_1,Reg_2,Reg_3,Min", pvalues.get(0));
		// The p-value file has a header plus one row per unit, so 10 lines.
		assertEquals(10, pvalues.size());
	}
}
