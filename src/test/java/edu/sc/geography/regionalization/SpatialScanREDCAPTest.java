package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpatialScanREDCAPTest {

	@TempDir
	Path dir;

	@Test
	void plantedClusterGetsTheLowestPValues() throws Exception {
		// a 6x6 grid of units "u0".."u35" (unit r*6+c), 2600 people each; column 1 is the
		// population and column 28 the cases: 30 per unit, 90 in the 2x2 block u7, u8, u13, u14
		Set<Integer> cluster = Set.of(7, 8, 13, 14);
		StringBuilder csv = new StringBuilder("ID,pop");
		for (int c = 2; c <= 28; c++)
			csv.append(",v" + c);
		StringBuilder ctg = new StringBuilder("id1,id2\n");
		for (int i = 0; i < 36; i++) {
			csv.append("\nu" + i + ",2600" + ",0".repeat(26) + "," + (cluster.contains(i) ? 90 : 30));
			if (i % 6 < 5)
				ctg.append("u" + i + ",u" + (i + 1) + "\n");
			if (i < 30)
				ctg.append("u" + i + ",u" + (i + 6) + "\n");
		}
		Path data = dir.resolve("C:/_DATA/CancerData/test");
		Path out = data.resolve("Mar21/pvalue/16_4polygon/hierarchy");
		Files.createDirectories(out);
		Files.createDirectories(data.resolve("Jan15"));
		Files.writeString(data.resolve("Mar21/cancer1000_16_pop_20000.csv"), csv + "\n");
		Files.writeString(data.resolve("Jan15/TP1000_1m_reduced_contiguity.ctg"), ctg);

		assertTrue(MainInFolder.run(dir, SpatialScanREDCAP.class).contains("Done!"));

		// 20 unit and LLR files of the first replications, the regions, the p-values, the maxima
		assertEquals(43, out.toFile().list().length);
		assertTrue(Files.exists(out.resolve("WARD_SO_10000_cancer27_random20_LLR.csv")));
		assertEquals(1000, Files.readAllLines(out.resolve("WARD_SO_10000_cancer27_permutate_lambda.csv")).size());
		// the first cut splits off the cluster
		List<String> regions = Files.readAllLines(out.resolve("SO_WARD_10000_cancer27.csv"));
		assertTrue(regions.get(0).startsWith("ObjectID,SmoothedRate,regions1,regions2,"));
		String clusterRegion = regions.get(8).split(",")[3];
		for (int i = 0; i < 36; i++)
			assertEquals(cluster.contains(i), regions.get(i + 1).split(",")[3].equals(clusterRegion));
		// Poisson high at the finest level: only the cluster is significant
		List<String> pvalues = Files.readAllLines(out.resolve("WARD_SO_10000_cancer27_pvalue.csv"));
		assertTrue(pvalues.get(0).startsWith("RegionID,Poisson_high_"));
		for (int i = 0; i < 36; i++) {
			double p = Double.parseDouble(pvalues.get(i + 1).split(",")[1]);
			assertTrue(cluster.contains(i) ? p > 0 && p < 0.05 : p > 0.5, "unit " + i + ": p = " + p);
		}
	}
}
