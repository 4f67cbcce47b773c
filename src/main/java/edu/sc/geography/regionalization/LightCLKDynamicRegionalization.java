/*
 * Builds a contiguity-constrained complete-linkage hierarchy over cells and derives a
 * one-dimensional ordering and encoding from it. setDataInstancesDynamic computes all pairwise
 * distances, walks every pair edge in sorted order and merges two clusters only when they are
 * adjacent and the edge length has reached their complete-linkage distance, tracking membership in
 * a representatives array and updating adjacency and distances after each merge. Each merge
 * records one original contiguity edge and joins the two chains; the root chain then gives the
 * ordered points, ordering and encoding returned by the getters, which stay null until this method
 * runs.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicEdge;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;
import edu.sc.geography.ordering.GenericOrderableInstanceInfo;

import java.util.Arrays;
import java.util.Date;

/**
 * Contiguity-constrained complete-linkage (CLK) regionalization.
 *
 */
public class LightCLKDynamicRegionalization {
	private static final double NULLVALUE = Integer.MIN_VALUE;
	public static boolean debug = false;

	private transient GenericEdge[] CompleteLinkageEdges = null;
	private transient GenericOrderableInstance[] orderedPoints = null;
	private transient GenericChain root_chain = null;

	private int[] orderings;
	private double[] encodings;

	public void setDataInstancesDynamic(BasicCell[] cells, short[][] constraintGraphOriginal, String[] names) {
		int size = constraintGraphOriginal.length;
		// Works on a copy because adjacency between merged clusters is written into it, while
		// constraintGraphOriginal still tells which cell pairs truly touch.
		short[][] constraintGraph = new short[size][size];
		for (int i = 0; i < size; i++)
			for (int k = 0; k < size; k++) {
				constraintGraph[i][k] = constraintGraphOriginal[i][k];
			}

		Date date = new Date();
		long timestart = date.getTime();
		synchronized (cells) {
			int n = cells.length;
			GenericOrderableInstanceInfo pinfo = null;
			GenericOrderableInstance p = null;

			int count = 0;
			BasicEdge[] edges = new BasicEdge[(n - 1) * n / 2];
			// Sized for up to n*100 contiguous pairs.
			BasicEdge[] connEdges = new BasicEdge[n * 100];
			int numConnEdges = 0;
			double[][] distances = new double[n][n];
			for (int i = 0; i < n; i++) {
				p = cells[i];
				p.setInfoObject(null);
				pinfo = new GenericOrderableInstanceInfo(p);
				pinfo.chain = new GenericChain(p);
				p.setInfoObject(pinfo);
				for (int k = i + 1; k < n; k++) {
					edges[count] = new BasicEdge(cells[i], cells[k]);
					if (constraintGraphOriginal[cells[i].getId()][cells[k].getId()] == 1) {
						connEdges[numConnEdges] = edges[count];
						numConnEdges++;
					}
					distances[cells[i].getId()][cells[k].getId()] = edges[count].getLength();
					distances[cells[k].getId()][cells[i].getId()] = edges[count].getLength();
					count++;
				}
			}
			Arrays.sort(edges);
			Arrays.sort(connEdges, 0, numConnEdges);
			CompleteLinkageEdges = new GenericEdge[n - 1];

			// representatives[i] is the id of the cluster holding point i; a merge relabels every
			// point of the d cluster to the o representative.
			int[] representatives = new int[n];
			for (int i = 0; i < n; i++) {
				representatives[i] = i;
			}

			count = 0;
			int oidrep = -1;
			int didrep = -1;
			BasicEdge edge = null;
			GenericChain po = null;
			GenericChain pd = null;
			int totalvisits = 0;
			for (int eee = 0; eee < edges.length; eee++) {
				totalvisits++;

				// take the next shortest edge, to find
				// two neighboring data instances and connect them in CLK..
				edge = edges[eee];
				GenericOrderableInstance o = edge.getOrg();
				GenericOrderableInstance d = edge.getDest();
				int od = o.getId();
				int dd = d.getId();
				oidrep = representatives[od];
				didrep = representatives[dd];
				// The do-while(false) block lets each skip condition leave with break and still
				// reach the count check below.
				do {
					if (constraintGraph[oidrep][didrep] == 0) { // no path?
						break;
					}
					if (oidrep == didrep) {
						break;
					}
					// Complete-linkage distance between the two clusters, their largest point
					// distance; shorter edges are skipped so the merge happens at that longest
					// edge, e.g. point distances 2, 3 and 5 merge at the edge of length 5.
					double minDistance = distances[oidrep][didrep];
					if (edge.getLength() < minDistance) {
						break;
					}

					po = findTopParent(o);
					pd = findTopParent(d);
					try {
						if (po == pd) {
							throw new Exception("### should not reach here (po == pd?)");
						}
					} catch (Exception ee) {
						ee.printStackTrace();
						break;
					}

					if (debug) {
						System.out.println("\t\t><" + names[od] + " -> " + names[dd]);
					}
					// Records the first sorted original contiguity edge linking the two clusters
					// as the tree edge; count only grows here, so it counts recorded tree edges.
					for (int iii = 0; iii < numConnEdges; iii++) {
						totalvisits++;
						GenericEdge connEdge = connEdges[iii];
						int connOid = connEdge.getOrg().getId();
						int connDid = connEdge.getDest().getId();
						int connOidrep = representatives[connOid];
						int connDidrep = representatives[connDid];
						if (((connOidrep == oidrep && connDidrep == didrep) || (connOidrep == didrep && connDidrep == oidrep))
								&& constraintGraphOriginal[connOid][connDid] == 1) {
							CompleteLinkageEdges[count++] = connEdge;
							if (debug) {
								System.out.println("*** " + names[connOid] + " -> " + names[connDid]);
							}
							break;
						}
					}
					root_chain = new GenericChain(po, pd, edge);

					for (int ppp = 0; ppp < n; ppp++) {
						int temp = representatives[ppp];
						// Any cluster adjacent to either part becomes adjacent to the merged
						// cluster, which keeps oidrep as its id.
						if (constraintGraph[temp][didrep] == 1 || constraintGraph[temp][oidrep] == 1) {
							constraintGraph[temp][oidrep] = 1;
							constraintGraph[oidrep][temp] = constraintGraph[temp][oidrep];
						}
						if (temp == didrep) {
							representatives[ppp] = oidrep;
						} else if (temp != oidrep) {
							// Complete-linkage update: the merged cluster's distance to another
							// cluster is the larger of its parts' distances, e.g. 4 and 7 give 7.
							if (distances[temp][oidrep] < distances[temp][didrep]) {
								distances[temp][oidrep] = distances[temp][didrep];
								distances[oidrep][temp] = distances[temp][didrep];
							}
						}
					}
					if (count % 500 == 0) {
						System.out.println(count);
					}
				} while (false);
				if (count == n - 1) {
					break;
				}
			}
			if (count < n - 1) {
				System.out.println(count + " (count < n-1) " + (n - 1) + "???? " + "Not all points included in the result. ");
			}
			// Reports the exponent k for which totalvisits equals n to the k; n = 100 with
			// 1,000,000 visits gives 3.
			System.out.println("Dynamic CLK Time Complexity = " + (Math.log(totalvisits) / Math.log(n)) + "\ttotalvisits=" + totalvisits);

			orderedPoints = GenericChain.deriveOrderingAndEncoding(root_chain, n);
			orderings = new int[orderedPoints.length];
			encodings = new double[orderedPoints.length];
			for (int i = 0; i < orderings.length; i++) {
				orderings[i] = orderedPoints[i].getId();
				encodings[i] = orderedPoints[i].getEncoding();
			}
		}

		date = new Date();
		long timeend = date.getTime();
		System.out.println("Dynamic CLK time used (milliseconds): " + (timeend - timestart));
	}

	/**
	 * Walks parent links up to the root chain; points in the same cluster reach the same root.
	 */
	private GenericChain findTopParent(GenericOrderableInstance p) {
		GenericChain parent = ((GenericOrderableInstanceInfo) p.getInfoObject()).chain;
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		return parent;
	}

	public GenericEdge[] getCompleteLinkageEdges() {
		return this.CompleteLinkageEdges;
	}

	public GenericOrderableInstance[] getOrderedPoints() {
		return this.orderedPoints;
	}

	public int[] getOrderingResult() {
		return orderings;
	}

	public double[] getEncodingResult() {
		return encodings;
	}

}
