package edu.sc.geography.regionalization.si;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The flows are made with a gravity law, F = 50 * Po^0.8 * Pd^0.6 * d^-1.5, so
 * each model, once calibrated, must give them back as its expectations.
 */
class ExpectationSI_GRAVITYTest {

	// centres of 2x2 squares; the model's own distance of such a square is 1.5
	static final double[][] CENTRES = { { 0, 0 }, { 10, 0 }, { 0, 7 }, { 12, 9 }, { 5, 20 } };
	static final float[] POP = { 100, 250, 80, 400, 150 };
	static final int N = CENTRES.length;

	static Shape[] shapes() {
		Shape[] s = new Shape[N];
		for (int i = 0; i < N; i++)
			s[i] = new Rectangle2D.Double(CENTRES[i][0] - 1, CENTRES[i][1] - 1, 2, 2);
		return s;
	}

	static float[][] flows() {
		float[][] f = new float[N][N];
		for (int i = 0; i < N; i++)
			for (int j = 0; j < N; j++) {
				double d = i == j ? 1.5 : (float) Math.hypot(CENTRES[i][0] - CENTRES[j][0], CENTRES[i][1] - CENTRES[j][1]);
				f[i][j] = (float) (50 * Math.pow(POP[i], 0.8) * Math.pow(POP[j], 0.6) * Math.pow(d, -1.5));
			}
		return f;
	}

	static void assertGivesFlowsBack(ExpectationSI model, double tolerance) {
		float[][] f = flows();
		model.setUnitShapes(shapes());
		model.setFlowData(f, POP);
		for (int i = 0; i < N; i++)
			for (int j = 0; j < N; j++)
				assertEquals(i == j ? 0 : f[i][j], model.getBetweenUnitExpectation(i, j), tolerance * f[i][j], i + "->" + j);
	}

	@Test
	void gravityModelFitsPopulationsAndDistance() {
		assertGivesFlowsBack(new ExpectationSI_GRAVITYprim(), 1e-4);
	}

	@Test
	void singlyConstrainedModelFitsEachOrigin() {
		assertGivesFlowsBack(new ExpectationSI_GRAVITYsin(), 1e-4);

		// an origin with fewer than three flows out cannot be fitted: it expects none
		float[][] f = flows();
		Arrays.fill(f[4], 0);
		f[3][1] = f[3][2] = 0;
		ExpectationSI_GRAVITYsin model = new ExpectationSI_GRAVITYsin();
		model.setUnitShapes(shapes());
		model.setFlowData(f, POP);
		for (int j = 0; j < N; j++) {
			assertEquals(0, model.getBetweenUnitExpectation(4, j), 4 + "->" + j);
			assertEquals(0, model.getBetweenUnitExpectation(3, j), 3 + "->" + j);
			assertEquals(j == 0 ? 0 : f[0][j], model.getBetweenUnitExpectation(0, j), 1e-4 * f[0][j], 0 + "->" + j);
		}
	}

	@Test
	void doublyConstrainedModelFitsDistanceAndBalancesTotals() {
		// the balancing stops once no factor moves by more than 1
		assertGivesFlowsBack(new ExpectationSI_GRAVITYdou(), 5e-3);
	}
}
