/*
 * Builds a nine-unit migration data set in a temporary working folder, runs the two Blondel
 * clustering programs on it, and checks that the printed clusters separate the units that have
 * strong flows with each other. writeData must run before each program, because both programs read
 * the grid copy and the flow list from the folder it fills.
 */
package edu.sc.geography.regionalization.art;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.sc.geography.regionalization.MainInFolder;

class BlondelClusteringTest {

	@TempDir
	Path dir;

	/** The grid under data/ (the data folder of the working directory) with strong flows inside two groups. */
	void writeData() throws Exception {
		Path folder = dir.resolve("data/migrationdata/TransformedToList");
		MainInFolder.copyGrid(folder.resolve("continental_cnty_simplified"), "shp", "shx", "dbf", "csv");
		StringBuilder flows = new StringBuilder("origin,destination,flow\n");
		for (int i = 0; i < 9; i++)
			for (int k = 0; k < 9; k++)
				if (i != k)
					flows.append("a" + i + ",a" + k + "," + ((i % 3 == 2) == (k % 3 == 2) ? 40 : 2) + "\n");
		Files.writeString(folder.resolve("continental_cnty_Migrationflows_list.csv"), flows);
	}

	@Test
	void clustersTheFlowsIntoTheTwoGroups() throws Exception {
		writeData();
		String out = MainInFolder.run(dir, BlondelClustering.class);
		assertTrue(out.contains("#clusters:\t2"), out);
		// Cluster 1 of 2 must list exactly the units whose flows among themselves are 40.
		assertTrue(out.contains("Cluster 1/2:, 2, 5, 8"), out);
		assertTrue(out.contains("Modularity (faster calculation)"), out);
	}

	@Test
	void constrainedVariantChecksTheSameClusters() throws Exception {
		writeData();
		String out = MainInFolder.run(dir, BlondelClusteringConstrained.class);
		assertTrue(out.contains("Cluster 1/2:, 2, 5, 8"), out);
		assertTrue(out.contains("Modularity (faster calculation)"), out);
	}
}
