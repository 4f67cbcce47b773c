/*
 * Writes a chain contiguity of areas 0..244 into the working folder, runs EmpiricalBayesSmoother
 * in its own JVM there, and checks that its console gives one leading line then 245 rates.
 */
package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmpiricalBayesSmootherTest {

	@TempDir
	Path dir;

	@Test
	void printsALocalRateForEachOfThe245Areas() throws Exception {
		// areas 0..244 in a chain
		StringBuilder ctg = new StringBuilder("id1,id2\n");
		for (int i = 1; i < 245; i++)
			ctg.append(i - 1 + "," + i + "\n");
		// The smoother names this relative path, which resolves inside the working folder that
		// MainInFolder gives it.
		Files.createDirectories(dir.resolve("c:/temp"));
		Files.writeString(dir.resolve("c:/temp/newengland_pasal.ctg"), ctg);

		String[] lines = MainInFolder.run(dir, EmpiricalBayesSmoother.class).split("\n");
		// 246 lines: one leading line plus one rate for each of the 245 areas.
		assertEquals(246, lines.length);
		for (int i = 1; i < lines.length; i++) {
			double rate = Double.parseDouble(lines[i]);
			assertEquals(true, rate >= 0 && rate < 0.001, lines[i]);
		}
	}
}
