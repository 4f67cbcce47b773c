package edu.sc.geography.SOM;

import java.awt.BorderLayout;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jh9gpz.ai.neural.som_lvq.MtEntries;

/**
 * Trains a self-organising map (SOM) on a rectangular grid and computes its U-matrix. The panel
 * shows the training progress. Training runs on its own thread; when it is done, the change
 * listeners are told on the event thread, and SomVis takes the trained map from getThis().
 */
public class SomUmat extends JPanel {

	private static final long serialVersionUID = 4309587617403186475L;

	/**
	 * Training steps per map node (one step = one entry presented to the map).
	 */
	private static final int STEPS_PER_NODE = 500;

	/**
	 * Fixed seed, so the same entries always give the same map (and the same colours).
	 */
	private static final long SEED = 1L;

	// the training vectors [entry][dimension]
	private float[][] vectors;

	// The trained map, read by SomVis. Node (r, c) is codebook[r * cols + c].
	int rows, cols;
	float[][] codebook;
	// U-matrix: the mean distance from node (r, c) to its grid neighbours, umat[r][c]
	float[][] umat;
	// quantization error of the map before and after training
	double initialError, finalError;

	private JLabel statusLabel = new JLabel(" SOM: no data");
	private JProgressBar progressBar = new JProgressBar(0, 100);

	public SomUmat() {
		setLayout(new BorderLayout());
		progressBar.setStringPainted(true);
		add(statusLabel, BorderLayout.NORTH);
		add(progressBar, BorderLayout.CENTER);
	}

	public SomUmat getThis() {
		return this;
	}

	public void setInputData(MtEntries e) {
		vectors = e.getVectors();
		statusLabel.setText(" SOM: " + vectors.length + " entries");
		progressBar.setValue(0);
	}

	/**
	 * Trains on the entries set last, off the event thread; the change event follows on the event
	 * thread when the map is ready.
	 */
	public void startTraining() {
		final float[][] data = vectors;
		statusLabel.setText(" Training the SOM on " + data.length + " entries ...");
		new Thread(new Runnable() {
			public void run() {
				train(data);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						statusLabel.setText(" SOM " + rows + " x " + cols
								+ ", quantization error " + String.format("%.4f", initialError)
								+ " -> " + String.format("%.4f", finalError));
						progressBar.setValue(100);
						fireStateChanged(new ChangeEvent(SomUmat.this));
					}
				});
			}
		}).start();
	}

	/**
	 * Sequential SOM training. The map is a square of about 5 * sqrt(n) nodes, started from
	 * random vectors within the range of the entries. Each step moves the best matching node of a random entry and its
	 * grid neighbours towards the entry, with a Gaussian neighbourhood; learning rate and radius
	 * shrink linearly over the steps.
	 */
	void train(float[][] data) {
		int n = data.length;
		int dim = data[0].length;
		int side = Math.max(2, (int) Math.round(Math.sqrt(5 * Math.sqrt(n))));
		int nodes = side * side;
		Random random = new Random(SEED);

		// random start inside the range of each dimension
		float[] min = data[0].clone(), max = data[0].clone();
		for (float[] v : data) {
			for (int d = 0; d < dim; d++) {
				min[d] = Math.min(min[d], v[d]);
				max[d] = Math.max(max[d], v[d]);
			}
		}
		float[][] w = new float[nodes][dim];
		for (int k = 0; k < nodes; k++)
			for (int d = 0; d < dim; d++)
				w[k][d] = min[d] + random.nextFloat() * (max[d] - min[d]);
		double error0 = quantizationError(data, w);

		int steps = STEPS_PER_NODE * nodes;
		double radius0 = side / 2.0;
		int percent = 0;
		for (int t = 0; t < steps; t++) {
			double left = 1.0 - (double) t / steps;
			double alpha = 0.01 + 0.49 * left;
			double radius = 0.5 + (radius0 - 0.5) * left;
			float[] v = data[random.nextInt(n)];
			int bmu = bestMatchingNode(v, w);
			int br = bmu / side, bc = bmu % side;
			// nodes beyond three radii are left alone: their share is below 1%
			int reach = (int) Math.ceil(3 * radius);
			for (int r = Math.max(0, br - reach); r <= Math.min(side - 1, br + reach); r++) {
				for (int c = Math.max(0, bc - reach); c <= Math.min(side - 1, bc + reach); c++) {
					double g2 = (r - br) * (r - br) + (c - bc) * (c - bc);
					double h = alpha * Math.exp(-g2 / (2 * radius * radius));
					float[] wk = w[r * side + c];
					for (int d = 0; d < dim; d++)
						wk[d] += h * (v[d] - wk[d]);
				}
			}
			if (t * 100L / steps > percent) {
				percent = (int) (t * 100L / steps);
				final int p = percent;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setValue(p);
					}
				});
			}
		}

		// U-matrix over the 4-neighbourhood
		float[][] u = new float[side][side];
		for (int r = 0; r < side; r++) {
			for (int c = 0; c < side; c++) {
				double sum = 0;
				int count = 0;
				int[][] nbs = { { r - 1, c }, { r + 1, c }, { r, c - 1 }, { r, c + 1 } };
				for (int[] nb : nbs) {
					if (nb[0] < 0 || nb[0] >= side || nb[1] < 0 || nb[1] >= side)
						continue;
					sum += Math.sqrt(squaredDistance(w[r * side + c], w[nb[0] * side + nb[1]]));
					count++;
				}
				u[r][c] = (float) (sum / count);
			}
		}

		rows = side;
		cols = side;
		codebook = w;
		umat = u;
		initialError = error0;
		finalError = quantizationError(data, w);
	}

	/**
	 * Index of the node whose vector is nearest (Euclidean) to v.
	 */
	static int bestMatchingNode(float[] v, float[][] w) {
		int best = 0;
		double min = Double.MAX_VALUE;
		for (int k = 0; k < w.length; k++) {
			double d = squaredDistance(v, w[k]);
			if (d < min) {
				min = d;
				best = k;
			}
		}
		return best;
	}

	/**
	 * Mean distance from each entry to its best matching node.
	 */
	static double quantizationError(float[][] data, float[][] w) {
		double sum = 0;
		for (float[] v : data)
			sum += Math.sqrt(squaredDistance(v, w[bestMatchingNode(v, w)]));
		return sum / data.length;
	}

	private static double squaredDistance(float[] a, float[] b) {
		double s = 0;
		for (int d = 0; d < a.length; d++)
			s += (a[d] - b[d]) * (a[d] - b[d]);
		return s;
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	protected void fireStateChanged(ChangeEvent e) {
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(e);
	}
}
