package edu.sc.geography.routing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutingExperimentTest {

	// six stops: two rows of three, one unit apart
	static final double[][] STOPS = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 2, 1 }, { 1, 1 }, { 0, 1 } };

	@TempDir
	Path dir;

	/** Write coordinates1.csv and matrix1.csv in the temp folder and load them. */
	RoutingExperiment load() throws IOException {
		StringBuilder coords = new StringBuilder("id,x,y\n");
		StringBuilder matrix = new StringBuilder("id,0,1,2,3,4,5\n");
		for (int i = 0; i < STOPS.length; i++) {
			coords.append(i + "," + STOPS[i][0] + "," + STOPS[i][1] + "\n");
			matrix.append(i);
			for (double[] s : STOPS)
				matrix.append("," + Math.hypot(STOPS[i][0] - s[0], STOPS[i][1] - s[1]));
			matrix.append("\n");
		}
		Files.writeString(dir.resolve("coordinates1.csv"), coords);
		Files.writeString(dir.resolve("matrix1.csv"), matrix);

		RoutingExperiment routing = new RoutingExperiment();
		routing.loadDataAndDistantMatrix(dir + "/", 1, STOPS.length);
		return routing;
	}

	/** The route starts and ends at its first stop and visits every stop once in between. */
	static void assertVisitsEveryStopOnce(int[] route) {
		assertEquals(route[0], route[route.length - 1]);
		int[] stops = Arrays.copyOf(route, route.length - 1);
		Arrays.sort(stops);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, stops);
	}

	@AfterEach
	void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	void loadsStopsAndBuildsARouteByInsertion() throws IOException {
		RoutingExperiment routing = load();

		assertEquals(179.0, routing.ydata[3]); // y is mirrored: 180 - 1
		assertEquals(Math.sqrt(5), routing.distMatrix[0][3], 1e-12);

		routing.findRouteSimple();
		assertVisitsEveryStopOnce(routing.route);
	}

	@Test
	void linearOrderingGivesARouteThroughEveryStop() throws IOException {
		RoutingExperiment routing = load();

		routing.findRouteWithLinearOrdering();
		assertVisitsEveryStopOnce(routing.route);
	}
}
