package edu.sc.geography.ordering;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicEdge;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Linear ordering from the minimum spanning tree of a distance matrix.
 * <p>
 * Every pair of items is an edge weighted by the matrix. The edges are taken
 * shortest first (Kruskal); an edge whose ends lie in two different chains
 * joins them, so each merge of the tree is a GenericChain merge and the leaf
 * order and encodings come from GenericChain.deriveOrderingAndEncoding, as in
 * the regionalization classes.
 */
public class LinearOrderingMST {

	private float[][] distMatrix;

	// the n-1 tree edges, in the order they joined the tree (shortest first)
	private GenericEdge[] treeEdges;

	private int[] orderings;
	private double[] encodings;

	public LinearOrderingMST() {
	}

	/**
	 * @param m
	 *            n x n distances; for a pair i < k the edge length is m[i][k]
	 */
	public void setDistanceMatrix(float[][] m) {
		distMatrix = m;
	}

	/**
	 * Build the minimum spanning tree and derive the linear ordering and the
	 * encodings.
	 * 
	 * @return the tree edges, in the order they joined the tree
	 */
	public GenericEdge[] getOrderredEdges() {
		int n = distMatrix.length;

		BasicCell[] cells = new BasicCell[n];
		for (int i = 0; i < n; i++) {
			cells[i] = new BasicCell(i);
			GenericOrderableInstanceInfo pinfo = new GenericOrderableInstanceInfo(cells[i]);
			pinfo.chain = new GenericChain(cells[i]);
			cells[i].setInfoObject(pinfo);
		}

		// every pair is a candidate edge
		BasicEdge[] edges = new BasicEdge[n * (n - 1) / 2];
		int e = 0;
		for (int i = 0; i < n; i++) {
			for (int k = i + 1; k < n; k++) {
				edges[e++] = new BasicEdge(cells[i], cells[k], distMatrix);
			}
		}
		Arrays.sort(edges, Comparator.comparingDouble(BasicEdge::getLength));

		treeEdges = new GenericEdge[n - 1];
		GenericChain root_chain = null;
		int count = 0;
		for (e = 0; e < edges.length && count < n - 1; e++) {
			GenericChain parentOrg = GenericChain.findTopParent(edges[e].getOrg());
			GenericChain parentDest = GenericChain.findTopParent(edges[e].getDest());

			// ends already in one chain: the edge would close a cycle
			if (parentOrg != parentDest) {
				treeEdges[count++] = edges[e];
				root_chain = new GenericChain(parentOrg, parentDest, edges[e]);
			}
		}

		GenericOrderableInstance[] orderedPoints = GenericChain.deriveOrderingAndEncoding(root_chain, n);
		orderings = new int[n];
		encodings = new double[n];
		for (int i = 0; i < n; i++) {
			orderings[i] = orderedPoints[i].getId();
			encodings[i] = orderedPoints[i].getEncoding();
		}

		return treeEdges;
	}

	/**
	 * @return the item ids in linear order
	 */
	public int[] getOrderingResult() {
		return orderings;
	}

	/**
	 * @return the encoding of each position of the ordering: 0 for the first,
	 *         then growing by the length of the tree edge that joined the
	 *         chains on either side of the gap
	 */
	public double[] getEncodingResult() {
		return encodings;
	}

	/**
	 * @return the n-1 edges of the minimum spanning tree
	 */
	public GenericEdge[] getTreeEdges() {
		return treeEdges;
	}
}
