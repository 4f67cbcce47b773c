package edu.sc.geography.ordering;

/**
 * Optimal leaf ordering of a merge tree.
 * <p>
 * A merge tree allows many leaf orders: the two chains of every merge may
 * come in either order. Among those, this class finds the one with the
 * smallest sum of distances between neighbours in the order, by dynamic
 * programming over the tree: for every merge and every pair of leaves i (in
 * one chain) and j (in the other), the cheapest order of the merged leaves
 * that starts at i and ends at j.
 * <p>
 * The tree is read back from a linear ordering (as made by
 * GenericChain.deriveOrderingAndEncoding): every gap between two neighbours
 * was made by one merge, and the gap made last in a run of leaves is the last
 * merge of that run. Given the tree edges in the order they joined the tree,
 * each gap is ranked by its edge; else by the gap between the encodings, the
 * length of the merge, which cannot tell apart merges of equal length.
 */
public class OptimalLeafOrdering {

	private float[][] matrix;
	private int[] ordering;
	private String orderingMethodName;

	// cost[i][j]: shortest order of the smallest subtree holding leaves i and
	// j that starts at i and ends at j
	private double[][] cost;
	// in that order, the last leaf of the part holding i and the first of the
	// part holding j
	private int[][] endOfFirst;
	private int[][] startOfSecond;

	private int[] result;

	// rank of the merge that made the gap before each position
	private double[] gap;

	public OptimalLeafOrdering() {
	}

	/**
	 * Find the optimal leaf ordering.
	 * 
	 * @param ordering
	 *            leaf ids in linear order
	 * @param encoding
	 *            encoding of each position of the ordering
	 * @param tree
	 *            the tree edges (GenericEdge[]) in the order they joined the
	 *            tree, or null to read the tree from the encodings
	 * @param matrix
	 *            distances between leaves, by id
	 * @param name
	 *            name of the method that made the ordering
	 */
	public void setData(int[] ordering, double[] encoding, Object tree, float[][] matrix, String name) {
		this.ordering = ordering;
		this.matrix = matrix;
		orderingMethodName = name + " + optimal leaf ordering";

		int n = ordering.length;
		cost = new double[matrix.length][matrix.length];
		endOfFirst = new int[matrix.length][matrix.length];
		startOfSecond = new int[matrix.length][matrix.length];

		gap = new double[n];
		if (tree instanceof GenericEdge[]) {
			int[] pos = new int[matrix.length];
			for (int p = 0; p < n; p++)
				pos[ordering[p]] = p;
			// first position of the chain holding each position
			int[] start = new int[n];
			for (int p = 0; p < n; p++)
				start[p] = p;
			GenericEdge[] edges = (GenericEdge[]) tree;
			for (int k = 0; k < edges.length; k++) {
				int a = start[pos[edges[k].getOrg().getId()]];
				int b = start[pos[edges[k].getDest().getId()]];
				int second = Math.max(a, b);
				gap[second] = k;
				for (int p = second; p < n && start[p] == second; p++)
					start[p] = Math.min(a, b);
			}
		} else {
			for (int p = 1; p < n; p++)
				gap[p] = encoding[p] - encoding[p - 1];
		}

		int split = orderSubtree(0, n - 1);

		// the cheapest order of the whole tree: from a leaf on one side of the
		// last merge to a leaf on the other
		int bestStart = ordering[0], bestEnd = ordering[0];
		double best = Double.MAX_VALUE;
		for (int a = 0; a < n; a++) {
			for (int b = 0; b < n; b++) {
				int i = ordering[a], j = ordering[b];
				if ((a < split) != (b < split) && cost[i][j] < best) {
					best = cost[i][j];
					bestStart = i;
					bestEnd = j;
				}
			}
		}

		result = new int[n];
		unfold(bestStart, bestEnd, 0);
	}

	/**
	 * @return the optimal leaf ordering, as leaf ids
	 */
	public int[] getOrderingResult() {
		return result;
	}

	/**
	 * @return the name of the method that made the input ordering, followed by
	 *         "+ optimal leaf ordering"
	 */
	public String getOrderingMethodName() {
		return orderingMethodName;
	}

	/**
	 * Fill cost for the subtree whose leaves are at positions lo..hi of the
	 * ordering.
	 * 
	 * @return the first position after the subtree's last merge
	 */
	private int orderSubtree(int lo, int hi) {
		if (lo == hi)
			return lo;

		// the gap made last is the last merge; with equal gaps the later one
		int split = lo + 1;
		for (int p = lo + 1; p <= hi; p++) {
			if (gap[p] >= gap[split])
				split = p;
		}

		int firstSplit = orderSubtree(lo, split - 1);
		int secondSplit = orderSubtree(split, hi);

		join(lo, firstSplit, split - 1, split, secondSplit, hi);
		join(split, secondSplit, hi, lo, firstSplit, split - 1);
		return split;
	}

	/**
	 * Cheapest orders that run through the subtree at positions a1..a2 first,
	 * then through the subtree at b1..b2. aSplit and bSplit are the last
	 * merges of the two subtrees.
	 */
	private void join(int a1, int aSplit, int a2, int b1, int bSplit, int b2) {
		double[] viaL = new double[matrix.length];
		int[] viaK = new int[matrix.length];

		for (int a = a1; a <= a2; a++) {
			int i = ordering[a];

			// for each l: the best end k of the first subtree, then the step k->l;
			// an order of a subtree from i ends on the other side of its last merge
			int[] ends = otherSide(a1, aSplit, a2, a);
			for (int b = b1; b <= b2; b++) {
				int l = ordering[b];
				viaL[l] = Double.MAX_VALUE;
				for (int c = ends[0]; c <= ends[1]; c++) {
					int k = ordering[c];
					double d = cost[i][k] + matrix[k][l];
					if (d < viaL[l]) {
						viaL[l] = d;
						viaK[l] = k;
					}
				}
			}

			for (int b = b1; b <= b2; b++) {
				int j = ordering[b];
				cost[i][j] = Double.MAX_VALUE;
				int[] starts = otherSide(b1, bSplit, b2, b);
				for (int c = starts[0]; c <= starts[1]; c++) {
					int l = ordering[c];
					double d = viaL[l] + cost[l][j];
					if (d < cost[i][j]) {
						cost[i][j] = d;
						endOfFirst[i][j] = viaK[l];
						startOfSecond[i][j] = l;
					}
				}
			}
		}
	}

	/**
	 * Positions on the other side of the last merge of the subtree lo..hi from
	 * position pos; a single leaf is its own other side.
	 * 
	 * @return {first, last} position
	 */
	private int[] otherSide(int lo, int split, int hi, int pos) {
		if (lo == hi)
			return new int[] { lo, hi };
		return pos < split ? new int[] { split, hi } : new int[] { lo, split - 1 };
	}

	/**
	 * Write the order from leaf i to leaf j into result from position pos.
	 * 
	 * @return the next free position
	 */
	private int unfold(int i, int j, int pos) {
		if (i == j) {
			result[pos] = i;
			return pos + 1;
		}
		pos = unfold(i, endOfFirst[i][j], pos);
		return unfold(startOfSecond[i][j], j, pos);
	}
}
