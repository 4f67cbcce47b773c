/*
 * Fills a temporary folder with the north-eastern grid, its contiguity file and a table of one
 * population column plus 518 case columns. It then runs BatchRedcapStatCopy and checks the region
 * and p-value files written under own/old/temp_6000/LLR. The LLR folder is created before the run,
 * so the test supplies the whole tree the program works in.
 */
package edu.sc.geography.regionalization.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.geography.regionalization.MainInFolder;

/**
 * BatchRedcapStat runs the same chain over 759 outcome columns; the copy covers 36 of them.
 */
class BatchRedcapStatCopyTest {

	@TempDir
	Path dir;

	@Test
	void highRiskRegionsAndPValuesForEachOutcome() throws Exception {
		Path folder = dir.resolve("C:/_DATA/CancerData/SatScan");
		MainInFolder.copyGrid(folder.resolve("NorthEasternUS"), "shp", "shx", "dbf");
		MainInFolder.copyGrid(folder.resolve("NortheeaternUS_re_contiguity"), "ctg");
		Files.createDirectories(folder.resolve("own/old/temp_6000/LLR"));
		// column 1 population, columns 2..519 cases; the right column (a2, a5, a8) has 3 times the rate
		Random random = new Random(7);
		StringBuilder csv = new StringBuilder("ID,pop");
		for (int c = 2; c < 520; c++)
			csv.append(",c" + c);
		for (int i = 0; i < 9; i++) {
			int pop = 150000 + 2000 * i;
			csv.append("\na" + i + "," + pop);
			for (int c = 2; c < 520; c++)
				csv.append("," + (int) (pop * (i % 3 == 2 ? 0.003 : 0.001) * (0.8 + 0.4 * random.nextDouble())));
		}
		Files.writeString(folder.resolve("own/temp_6000.csv"), csv + "\n");

		assertTrue(MainInFolder.run(dir, BatchRedcapStatCopy.class).contains("DONE!!!"));

		Path llr = folder.resolve("own/old/temp_6000/LLR");
		// The test expects 72 files, which is twice the 36 outcomes the copy covers.
		assertEquals(72, llr.toFile().list().length);
		List<String> regions = Files.readAllLines(llr.resolve("LLR_EBS_high_500.csv"));
		for (int i : new int[] { 2, 5, 8 })
			assertTrue(regions.get(i + 1).startsWith("a" + i + ",0,1,"), regions.get(i + 1));
		List<String> pvalues = Files.readAllLines(llr.resolve("LLR_EBS_high_500_pvalue.csv"));
		assertTrue(pvalues.get(0).startsWith("RegionID,Reg_1,") && pvalues.get(0).endsWith(",Min"));
		assertEquals("0.01", pvalues.get(3).split(",")[2]);
	}
}
