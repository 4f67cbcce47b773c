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

	/** Write coordinates1.csv and matrix1.csv of the stops in the temp folder and load them. */
	RoutingExperiment load(double[][] stops) throws IOException {
		StringBuilder coords = new StringBuilder("id,x,y\n");
		StringBuilder matrix = new StringBuilder("id");
		for (int i = 0; i < stops.length; i++)
			matrix.append("," + i);
		matrix.append("\n");
		for (int i = 0; i < stops.length; i++) {
			coords.append(i + "," + stops[i][0] + "," + stops[i][1] + "\n");
			matrix.append(i);
			for (double[] s : stops)
				matrix.append("," + Math.hypot(stops[i][0] - s[0], stops[i][1] - s[1]));
			matrix.append("\n");
		}
		Files.writeString(dir.resolve("coordinates1.csv"), coords);
		Files.writeString(dir.resolve("matrix1.csv"), matrix);

		RoutingExperiment routing = new RoutingExperiment();
		routing.loadDataAndDistantMatrix(dir + "/", 1, stops.length);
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
		RoutingExperiment routing = load(STOPS);

		assertEquals(179.0, routing.ydata[3]); // y is mirrored: 180 - 1
		assertEquals(Math.sqrt(5), routing.distMatrix[0][3], 1e-12);

		routing.findRouteSimple();
		assertVisitsEveryStopOnce(routing.route);
	}

	@Test
	void linearOrderingGivesARouteThroughEveryStop() throws IOException {
		RoutingExperiment routing = load(STOPS);

		routing.findRouteWithLinearOrdering();
		assertVisitsEveryStopOnce(routing.route);
	}

	/**
	 * Stops equally spaced on a circle and numbered out of order, so the tree edges tie: the
	 * optimal leaf ordering of their merge tree is the circle.
	 */
	@Test
	void linearOrderingOnACircleGivesTheCircleTour() throws IOException {
		int n = 20;
		double[][] stops = new double[n][];
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * (i * 7 % n) / n;
			stops[i] = new double[] { 60 * Math.cos(a), 60 * Math.sin(a) };
		}
		RoutingExperiment routing = load(stops);

		routing.findRouteWithLinearOrdering();
		double length = 0;
		for (int i = 1; i < routing.route.length; i++)
			length += routing.distMatrix[routing.route[i - 1]][routing.route[i]];
		assertEquals(n * routing.distMatrix[0][3], length, 1e-6); // stop 3 is next to stop 0
	}
}
