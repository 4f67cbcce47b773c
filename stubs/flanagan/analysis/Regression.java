/*
 * Stand-in for flanagan.analysis.Regression from Michael Thomas Flanagan's Java
 * scientific library, which no package registry serves. Only the members the
 * gravity expectation models (ExpectationSI_GRAVITYdou, _GRAVITYprim,
 * _GRAVITYsin) call are here: the two constructors, linear(), linearGeneral()
 * and getBestEstimates(). The fits are ordinary (or weighted) least squares
 * solved through the normal equations.
 */
package flanagan.analysis;

import java.util.Arrays;

/**
 * Multiple linear regression by least squares.
 */
public class Regression {

	private double[][] xData; // [variable][point]
	private double[] yData;
	private double[] weights; // null: every point weighs 1
	private double[] bestEstimates;

	/**
	 * One x variable, with a weight per point. The weighted fit minimises
	 * sum(w[i] * (y[i] - fit[i])^2), so a larger weight pulls harder.
	 */
	public Regression(double[] xData, double[] yData, double[] weights) {
		this.xData = new double[][] { xData };
		this.yData = yData;
		this.weights = weights;
	}

	/**
	 * Several x variables, all points weighing the same.
	 * 
	 * @param xData
	 *            xData[variable][point]
	 */
	public Regression(double[][] xData, double[] yData) {
		this.xData = xData;
		this.yData = yData;
	}

	/**
	 * Fit y = c0 + c1*x1 + ... + ck*xk. The estimates are the intercept c0 then
	 * one coefficient per x variable.
	 */
	public void linear() {
		int n = yData.length;
		double[][] cols = new double[xData.length + 1][];
		cols[0] = new double[n];
		Arrays.fill(cols[0], 1.0);
		System.arraycopy(xData, 0, cols, 1, xData.length);
		bestEstimates = leastSquares(cols);
	}

	/**
	 * Fit y = c1*x1 + ... + ck*xk, without an intercept. The estimates are one
	 * coefficient per x variable.
	 */
	public void linearGeneral() {
		bestEstimates = leastSquares(xData);
	}

	/**
	 * @return the coefficients of the last fit
	 */
	public double[] getBestEstimates() {
		return bestEstimates;
	}

	/**
	 * Solve the normal equations (X'WX) c = X'Wy by Gaussian elimination with
	 * partial pivoting.
	 */
	private double[] leastSquares(double[][] cols) {
		int m = cols.length;
		double[][] a = new double[m][m + 1];
		for (int p = 0; p < yData.length; p++) {
			double w = weights == null ? 1 : weights[p];
			for (int r = 0; r < m; r++) {
				for (int c = 0; c < m; c++) {
					a[r][c] += w * cols[r][p] * cols[c][p];
				}
				a[r][m] += w * cols[r][p] * yData[p];
			}
		}

		for (int k = 0; k < m; k++) {
			int pivot = k;
			for (int r = k + 1; r < m; r++) {
				if (Math.abs(a[r][k]) > Math.abs(a[pivot][k]))
					pivot = r;
			}
			double[] t = a[k];
			a[k] = a[pivot];
			a[pivot] = t;
			for (int r = k + 1; r < m; r++) {
				double f = a[r][k] / a[k][k];
				for (int c = k; c <= m; c++) {
					a[r][c] -= f * a[k][c];
				}
			}
		}

		double[] coef = new double[m];
		for (int k = m - 1; k >= 0; k--) {
			double s = a[k][m];
			for (int c = k + 1; c < m; c++) {
				s -= a[k][c] * coef[c];
			}
			coef[k] = s / a[k][k];
		}
		return coef;
	}
}
