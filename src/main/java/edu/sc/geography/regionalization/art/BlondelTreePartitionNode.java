/*
 * Splits a set of spatial units into two regions and builds a tree of such splits, one node at a
 * time. The constructor first copies this node's slice of the shared flow and expectation matrices
 * held by the BlondelTreePartition. It then groups the units into clusters with BlondelClustering,
 * asks the partition's reg object for a tree over the clusters, and cuts the tree edge that gives
 * the best measure value. When fine tuning is on, it alternates rounds at cluster level and at
 * unit level: each round moves groups across the cut and keeps the best prefix of moves, and each
 * unit-level gain is followed by re-clustering each side. getTwoSubTrees turns the cut into two
 * child nodes that run the same constructor, and compareTo ranks nodes by their measure
 * difference. Every node overwrites the partition's scratch matrices and uses one static stack, so
 * nodes are built one after another.
 */
package edu.sc.geography.regionalization.art;

import edu.sc.geography.art.ArticulationPointDetection;
import edu.sc.geography.art.Vertex;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.regionalization.IDPair;
import edu.sc.geography.regionalization.Measure;
import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.regionalization.si.ExpectationSI_BLONDEL;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.Stack;
import edu.sc.geography.util.SystemOutput;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;


/**
 * Comparable by _measureDiffAfterBestCut, so sorting nodes puts the smallest measure difference
 * first.
 */
public class BlondelTreePartitionNode implements Comparable {

	/**
	 * Sorted global ids of this node's units. A unit's local id is its index here, and every local
	 * id used below, in cluster members, vertex ids and neighbor lists, indexes this array.
	 */
	private int[] globalIDsLocalOrder;
	/**
	 * Local ids of the units in each cluster, indexed by cluster id. After an improving unit-level
	 * round it is replaced by the re-clustered left clusters followed by the right ones.
	 */
	private int[][] clusterMembers;
	/**
	 * Global-id copy of clusterMembers, filled only when a unit-level round improves and the
	 * clusters are rebuilt.
	 */
	private int[][] clusterMembersGlobalId;
	/**
	 * Best measure difference found for cutting this node. When no cut exists it holds the worst
	 * value for the measure's direction: positive infinity when minimizing, negative infinity when
	 * maximizing.
	 */
	private double _measureDiffAfterBestCut;
	/**
	 * Total measure before the cut, taken from the second value findBestCut returns.
	 */
	private double _totalMeasureBeforeCut;

	/**
	 * Cluster ids in cut order: positions before bestcut form the left region and the rest form
	 * the right region.
	 */
	private int[] orderedClusterIdsAfterBestCut;
	/**
	 * Unit-level cut order as local ids. It is rebuilt from the cluster order at the start of each
	 * unit-level round and rewritten by findBestSequenceToMove when moves are kept.
	 */
	private int[] orderedLocalIdsAfterBestCut;
	/**
	 * Global-id twin of orderedLocalIdsAfterBestCut, always filled position by position with it.
	 */
	private int[] orderedGlobalIdsAfterBestCut;

	/**
	 * Size of the left side of the cut. It counts clusters at cluster level and units while a
	 * unit-level round runs. It stays -1 for a node holding one unit or producing one cluster,
	 * which isCutable reports as not cutable.
	 */
	private int bestcut = -1;
	private BlondelTreePartition tr;
	private BlondelTreePartitionNode[] subtrees;
	/**
	 * 0 turns fine tuning off; 111 also makes fineTune stop at the first move that is worse than
	 * the move before it.
	 */
	private int finetuningType = 0;
	/**
	 * Static, so one setting serves every node: it chooses subset expectations over the global
	 * expectation matrix throughout.
	 */
	public static boolean trueHierarchy = false;
	private SystemOutputNonstatic output;
	/**
	 * 1 selects tabu search with an iteration cap. 2 lets each unit lead a move at most once and
	 * stops when no candidate is left or too many units have moved.
	 */
	public static int stoppingRule;
	/**
	 * Tabu tenure bounds, recomputed from percentLow and percentHigh at the start of each round by
	 * truncating count times percent.
	 */
	static int tabuTenureLow;
	static int tabuTenureHigh;
	/**
	 * Multiplied by the unit or cluster count, it sizes the move history arrays and, under
	 * stopping rule 1, caps the iterations of one fineTune pass.
	 */
	static int tabuK = 5;
	static float percentLow = 0.15f;
	static float percentHigh = 0.15f;

	private BlondelClustering bc = new BlondelClustering();
	ExpectationSI_BLONDEL ex = new ExpectationSI_BLONDEL();
	boolean randomInitialization = false;
	Random rand = new Random();

	/**
	 * Neighbor lists by local id, passed to the clustering; null when the partition has no
	 * contiguity table.
	 */
	Vector<Integer>[] nodeNeighbors = null;

	/**
	 * Builds the node and, unless it holds one unit or the clustering yields one cluster, finds
	 * its best cut at once. The steps below run in order, and each one reads fields set by the
	 * step before it.
	 */
	public BlondelTreePartitionNode(int[] global_dataids,
			BlondelTreePartition tr, int finetuning_type, SystemOutputNonstatic output) throws Exception {
		this.tr = tr;
		finetuningType = finetuning_type;
		this.output = output;

		// A single unit cannot be split: it gets the worst measure value, and bestcut stays -1.
		if (global_dataids.length == 1) {
			globalIDsLocalOrder = new int[] { global_dataids[0] };
			if (tr.measure.isToMinimizeForPartition()) {
				_measureDiffAfterBestCut = Double.POSITIVE_INFINITY;
			} else {
				_measureDiffAfterBestCut = Double.NEGATIVE_INFINITY;
			}
			return;
		}

		// The sort works in place on the caller's array, so global_dataids and globalIDsLocalOrder
		// hold the same order from here on.
		Arrays.sort(global_dataids);
		globalIDsLocalOrder = new int[global_dataids.length];
		System.arraycopy(global_dataids, 0, globalIDsLocalOrder, 0,
				global_dataids.length);

		// The node's flows go into the top-left corner of the partition's shared scratch matrix,
		// which each node's constructor overwrites.
		for (int i = 0; i < globalIDsLocalOrder.length; i++) {
			for (int j = 0; j < globalIDsLocalOrder.length; j++) {
				tr.flowMatrixBlondel[i][j] = tr.flowMatrix[globalIDsLocalOrder[i]][globalIDsLocalOrder[j]];
			}
		}

		int hashsize = 0;
		if (tr.contiguity != null) {

			nodeNeighbors = new Vector[globalIDsLocalOrder.length];
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				hashsize += tr.contiguity[globalIDsLocalOrder[i]].size();
			}
			// Average neighbor count plus one, used only as an initial Vector capacity. For
			// example, 3 units with 2, 4 and 3 neighbors give 9/3+1 = 4.
			hashsize = hashsize / globalIDsLocalOrder.length + 1;
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				nodeNeighbors[i] = new Vector(hashsize);
			}

			// Two units are neighbors when the first unit's global contiguity table contains the
			// second; each pair found adds both directions.
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {
					if (tr.contiguity[globalIDsLocalOrder[i]]
							.containsKey(globalIDsLocalOrder[k])) {
						nodeNeighbors[i].add(k);
						nodeNeighbors[k].add(i);
					}
				}
			}
		}

		double sumEx = 0;
		double sumFlow = 0;
		// With trueHierarchy the clustering gets no expectation matrix; otherwise it gets this
		// node's slice of the global expectations.
		if (trueHierarchy) {

			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				for (int j = 0; j < globalIDsLocalOrder.length; j++) {
					tr.globalExMatrixBlondel[i][j] = tr.globalExMatrix[globalIDsLocalOrder[i]][globalIDsLocalOrder[j]];
					if (i != j) {
						sumEx += tr.globalExMatrixBlondel[i][j];
						sumFlow += tr.flowMatrixBlondel[i][j];
					}
				}
			}
			bc.setFlowData(tr.flowMatrixBlondel, globalIDsLocalOrder.length,
					true, 0, nodeNeighbors, null);
		} else {
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				for (int j = 0; j < globalIDsLocalOrder.length; j++) {
					tr.globalExMatrixBlondel[i][j] = tr.globalExMatrix[globalIDsLocalOrder[i]][globalIDsLocalOrder[j]];
					if (i != j) {
						sumEx += tr.globalExMatrixBlondel[i][j];
						sumFlow += tr.flowMatrixBlondel[i][j];
					}
				}
			}
			bc.setFlowData(tr.flowMatrixBlondel, globalIDsLocalOrder.length,
					true, 0, nodeNeighbors, tr.globalExMatrixBlondel);
		}

		// When clustering leaves a single cluster there is nothing to cut, so this node is marked
		// like a single unit.
		if (bc.clusterCount == 1) {
			if (tr.measure.isToMinimizeForPartition()) {
				_measureDiffAfterBestCut = Double.POSITIVE_INFINITY;
			} else {
				_measureDiffAfterBestCut = Double.NEGATIVE_INFINITY;
			}

			return;
		}

		// From here on the measure works on clusters: ex holds cluster-to-cluster flows and
		// expectations, so between-unit calls on the measure take cluster ids.
		double[][] clusterExMatrix = bc.expectations;
		double[][] clusterFlowMatrix = bc.newflows;
		clusterMembers = bc.finalClusterMembers;
		int[] dataClusterIDs = bc.dataClusterIDs;

		ex.setFlowandExpecation(clusterFlowMatrix, clusterExMatrix,
				clusterFlowMatrix.length);
		tr.measure.setData(ex);

		// Two clusters are adjacent when any member of one is contiguous with any member of the
		// other. The Hashtable keeps a cluster pair from being added twice to the Vector lists.
		Hashtable[] clusterContiguityMatrix = new Hashtable[bc.clusterCount];
		Vector[] clusterGeoNeighbors = new Vector[bc.clusterCount];
		for (int i = 0; i < bc.clusterCount; i++) {
			clusterContiguityMatrix[i] = new Hashtable(bc.clusterCount);
			clusterGeoNeighbors[i] = new Vector(bc.clusterCount);
		}
		Vector[] geoNeighbors = new Vector[globalIDsLocalOrder.length];
		if (tr.contiguity != null) {
			hashsize = 0;
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				hashsize += tr.contiguity[globalIDsLocalOrder[i]].size();
			}
			hashsize = hashsize / globalIDsLocalOrder.length + 1;
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				geoNeighbors[i] = new Vector(hashsize);
			}
		} else {
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				geoNeighbors[i] = new Vector(globalIDsLocalOrder.length);
			}
		}
		Integer val = new Integer(1);
		if (tr.contiguity != null) {

			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {
					if (tr.contiguity[global_dataids[i]]
							.containsKey(global_dataids[k])) {
						geoNeighbors[i].add(k);
						geoNeighbors[k].add(i);
						int clusterI = dataClusterIDs[i];
						int clusterK = dataClusterIDs[k];
						if (clusterI != clusterK
								&& !clusterContiguityMatrix[clusterI]
										.containsKey(clusterK)) {
							clusterContiguityMatrix[clusterI].put(clusterK, val);
							clusterContiguityMatrix[clusterK].put(clusterI, val);
							clusterGeoNeighbors[clusterI].add(clusterK);
							clusterGeoNeighbors[clusterK].add(clusterI);
						}
					}
				}
			}
		} else {
			for (int i = 0; i < bc.clusterCount; i++) {
				for (int k = i + 1; k < bc.clusterCount; k++) {
					clusterContiguityMatrix[i].put(k, val);
					clusterContiguityMatrix[k].put(i, val);
					clusterGeoNeighbors[i].add(k);
					clusterGeoNeighbors[k].add(i);
				}
			}
			for (int i = 0; i < globalIDsLocalOrder.length; i++) {
				for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {
					geoNeighbors[i].add(k);
					geoNeighbors[k].add(i);
				}
			}
		}

		// Labels the connected components of the cluster adjacency graph 0, 1, and so on. A
		// cluster labeled above 0 lies outside cluster 0's component and is reported below.
		int[] flags = new int[bc.clusterCount];
		Arrays.fill(flags, -999);
		int comCnt = 0;
		for (int i = 0; i < bc.clusterCount; i++) {
			if (flags[i] == -999) {
				traceSubGraph(i, -1, clusterGeoNeighbors, flags, comCnt, -999);
				comCnt++;
			}
		}
		orderedClusterIdsAfterBestCut = new int[clusterFlowMatrix.length];
		for (int i = 0; i < bc.clusterCount; i++) {
			if (flags[i] > 0) {
				System.out.println("isolated: " + i);
			}
			if (clusterContiguityMatrix[i].isEmpty()) {
				System.out.println("Cluster " + i + "is isolated");
			}
		}

		// The starting cut is a random permutation cut halfway. When randomInitialization is
		// false, findBestCut replaces it if it finds a tree edge that meets the population limit.
		for (int i = 0; i < clusterFlowMatrix.length; i++) {
			orderedClusterIdsAfterBestCut[i] = i;
		}
		MathUtil.randomize(orderedClusterIdsAfterBestCut, 0,
				clusterFlowMatrix.length, rand);

		bestcut = clusterFlowMatrix.length / 2;

		if (!randomInitialization) {

			output.println("\tHierarchical Clustering with " + tr.reg + " ...");
			// Dissimilarity is symmetric and sums the between-cluster measure in both directions;
			// for example, values 2 and 3 give 5 in both cells.
			float[][] dissimilarity = new float[bc.clusterCount][bc.clusterCount];
			for (int i = 0; i < dissimilarity.length; i++) {
				for (int k = i + 1; k < dissimilarity[0].length; k++) {
					dissimilarity[i][k] = dissimilarity[k][i] = (float) tr.measure
							.calculateBetweenUnitMeasure(i, k)
							+ (float) tr.measure.calculateBetweenUnitMeasure(k,
									i);
				}
			}
			// For measures flagged this way the values are reversed as max minus value, so the
			// largest becomes 0; for example, with max 9 a value of 5 becomes 4. The diagonal is
			// set to 0.
			if (tr.measure.isDissimillarityForClustering()) {
				float max = Integer.MIN_VALUE;
				for (int i = 0; i < dissimilarity.length; i++) {
					for (int j = i; j < dissimilarity[0].length; j++) {
						if (max < dissimilarity[i][j]) {
							max = dissimilarity[i][j];
						}
					}
				}
				for (int i = 0; i < dissimilarity.length; i++) {
					dissimilarity[i][i] = 0;
					for (int j = i + 1; j < dissimilarity[0].length; j++) {
						dissimilarity[i][j] = max - dissimilarity[i][j];
						dissimilarity[j][i] = dissimilarity[i][j];
					}
				}
			}
			// The reg object builds a tree over the clusters from adjacency and dissimilarity. Its
			// edges are then kept as IDPairs and as neighbor lists for findBestCut.
			tr.reg.setDataByMatrix(clusterContiguityMatrix, dissimilarity, null,
					clusterExMatrix, clusterFlowMatrix);
			tr.reg.getOrderingResult();
			GenericEdge[] treeEdges = tr.reg.getTreeEdges();
			IDPair[] localEdges = new IDPair[treeEdges.length];
			Vector[] treeNeighbors = new Vector[bc.clusterCount];
			for (int i = 0; i < bc.clusterCount; i++) {
				treeNeighbors[i] = new Vector(5);
			}

			for (int k = 0; k < treeEdges.length; k++) {
				localEdges[k] = new IDPair(treeEdges[k].getOrg().getId(),
						treeEdges[k].getDest().getId(), k);
				treeNeighbors[localEdges[k].oid].add(localEdges[k].did);
				treeNeighbors[localEdges[k].did].add(localEdges[k].oid);
			}
			output.println("\tTree Partitioning to optimize measure ...");
			double[] temp = findBestCut(localEdges, treeNeighbors);
			_measureDiffAfterBestCut = temp[0];
			_totalMeasureBeforeCut = temp[1];

		}

		if (finetuningType != 0
				&& orderedClusterIdsAfterBestCut != null) {
			int iterationCount = 0;
			int len = globalIDsLocalOrder.length;
			orderedLocalIdsAfterBestCut = new int[len];
			orderedGlobalIdsAfterBestCut = new int[len];

			int[] copyOrderedLocalIds = new int[len];
			int[] copyOrderedGlobalIds = new int[len];
			// One slot per possible move, len*tabuK in all, for the moved groups and the measure
			// value after each move.
			int[][] movedIds = new int[len * tabuK][];
			double[] measureDiffIfCut = new double[len * tabuK];
			int[][] candidates = new int[len][];
			Vertex[] vertices = new Vertex[len];
			boolean improved = false;
			// firstRound forces the first unit-level round to run even if the cluster-level round
			// gained nothing; after that the loop continues only while a round improves.
			boolean firstRound = true;

			// odd rounds tune at cluster level, even rounds at unit level
			do {
				iterationCount++;
				if (iterationCount % 2 == 0) {
					firstRound = false;
					Arrays.fill(movedIds, null);
					Arrays.fill(measureDiffIfCut, Double.NaN);
					Arrays.fill(candidates, null);

					tabuTenureLow = (int) (len * percentLow);
					tabuTenureHigh = (int) (len * percentHigh);

					// Expands the cluster order into a unit order: members of left clusters fill
					// the front and right clusters follow, so leftSize becomes the unit-level cut.
					// For example, left clusters of 3 and 2 units and a right cluster of 4 give a
					// cut at 5 of 9 units.
					int leftSize = 0;
					int totalSize = 0;
					for (int i = 0; i < orderedClusterIdsAfterBestCut.length; i++) {
						if (i < bestcut) {
							System.arraycopy(
									clusterMembers[orderedClusterIdsAfterBestCut[i]],
									0, orderedLocalIdsAfterBestCut, leftSize,
									clusterMembers[orderedClusterIdsAfterBestCut[i]].length);
							leftSize += clusterMembers[orderedClusterIdsAfterBestCut[i]].length;
							totalSize = leftSize;
						} else {
							System.arraycopy(
									clusterMembers[orderedClusterIdsAfterBestCut[i]],
									0, orderedLocalIdsAfterBestCut, totalSize,
									clusterMembers[orderedClusterIdsAfterBestCut[i]].length);
							totalSize += clusterMembers[orderedClusterIdsAfterBestCut[i]].length;
						}
					}
					for (int i = 0; i < len; i++) {
						orderedGlobalIdsAfterBestCut[i] = globalIDsLocalOrder[orderedLocalIdsAfterBestCut[i]];
					}
					// Kept so the cluster-level cut can be restored if this round finds nothing
					// better.
					int clusterBestcut = bestcut;
					bestcut = leftSize;

					System.arraycopy(orderedLocalIdsAfterBestCut, 0,
							copyOrderedLocalIds, 0, len);
					System.arraycopy(orderedGlobalIdsAfterBestCut, 0,
							copyOrderedGlobalIds, 0, len);
					for (int i = 0; i < len; i++) {
						vertices[i] = new Vertex(copyOrderedLocalIds[i],
								copyOrderedGlobalIds[i]);
					}
					// Switches the measure to unit-level data over global ids: either the global
					// flow and expectation matrices, or, with trueHierarchy, the flow-adjustment
					// data limited to this node's units.
					if (!trueHierarchy) {
						for (int i = 0; i < globalIDsLocalOrder.length; i++) {
							for (int j = 0; j < globalIDsLocalOrder.length; j++) {
								tr.tempExMatrix[globalIDsLocalOrder[i]][globalIDsLocalOrder[j]] = tr.globalExMatrixBlondel[i][j];
							}
						}
						for (int i = 0; i < globalIDsLocalOrder.length; i++) {
							for (int j = 0; j < globalIDsLocalOrder.length; j++) {
								if (Double.compare(
										tr.tempExMatrix[i][j],
										tr.globalExMatrix[i][j]) != 0) {
									tr.measure.setData(tr.exDataLevel);
								}
							}
						}
						tr.exDataLevel.setFlowandExpecation(tr.globalFlowMatrix,
								tr.globalExMatrix, tr.globalFlowMatrix.length);

						tr.measure.setData(tr.exDataLevel);
					} else {
						tr.measure.setData(tr.exFlowAdj);
						tr.measure.processFlowMatrixSubset(globalIDsLocalOrder);
					}

					// fineTune records every tentative move and its measure value;
					// findBestSequenceToMove then applies only the best prefix of those moves to
					// the unit order.
					fineTune(iterationCount, vertices, bestcut, tr.measure,
							geoNeighbors, candidates, movedIds,
							measureDiffIfCut, false);
					improved = findBestSequenceToMove(movedIds,
							measureDiffIfCut,
							tr.measure.isToMinimizeForPartition(), false,
							globalIDsLocalOrder);

					// After a gain, each side is re-clustered on its own, so the next
					// cluster-level round works on clusters that never cross the cut.
					if (improved) {
						int rightSize = len - bestcut;
						// Each side's neighbor lists are indexed by position within that side:
						// left positions run 0..bestcut-1, and right positions are shifted down by
						// bestcut.
						Vector[] leftNodeNeighbors = new Vector[bestcut];
						Vector[] rightNodeNeighbors = new Vector[rightSize];
						if (tr.contiguity != null) {
							for (int i = 0; i < bestcut; i++) {
								leftNodeNeighbors[i] = new Vector(hashsize);
							}
							for (int i = 0; i < bestcut; i++) {
								for (int k = i + 1; k < bestcut; k++) {
									int globalI = globalIDsLocalOrder[orderedLocalIdsAfterBestCut[i]];
									int globalK = globalIDsLocalOrder[orderedLocalIdsAfterBestCut[k]];
									if (tr.contiguity[globalI]
											.containsKey(globalK)) {
										leftNodeNeighbors[i].add(k);
										leftNodeNeighbors[k].add(i);
									}
								}
							}
							for (int i = 0; i < rightSize; i++) {
								rightNodeNeighbors[i] = new Vector(hashsize);
							}
							for (int i = 0; i < rightSize; i++) {
								for (int k = i + 1; k < rightSize; k++) {
									int globalI = globalIDsLocalOrder[orderedLocalIdsAfterBestCut[i + bestcut]];
									int globalK = globalIDsLocalOrder[orderedLocalIdsAfterBestCut[k + bestcut]];
									if (tr.contiguity[globalI]
											.containsKey(globalK)) {
										rightNodeNeighbors[i].add(k);
										rightNodeNeighbors[k].add(i);
									}
								}
							}
						} else {
							for (int i = 0; i < bestcut; i++) {
								leftNodeNeighbors[i] = new Vector(bestcut);
							}
							for (int i = 0; i < bestcut; i++) {
								for (int k = i + 1; k < bestcut; k++) {
									leftNodeNeighbors[i].add(k);
									leftNodeNeighbors[k].add(i);
								}
							}
							for (int i = 0; i < rightSize; i++) {
								rightNodeNeighbors[i] = new Vector(rightSize);
							}
							for (int i = 0; i < rightSize; i++) {
								for (int k = i + 1; k < rightSize; k++) {
									rightNodeNeighbors[i].add(k);
									rightNodeNeighbors[k].add(i);
								}
							}
						}

						int[][] leftClusterMembers = null;
						// A one-unit side is its own cluster. A larger side is copied into the
						// scratch matrices by position and clustered, and the member positions the
						// clustering returns are mapped back to local ids in place.
						if (bestcut != 1) {
							for (int i = 0; i < bestcut; i++) {
								for (int j = 0; j < bestcut; j++) {
									tr.tempflowMatrix[i][j] = tr.flowMatrixBlondel[orderedLocalIdsAfterBestCut[i]][orderedLocalIdsAfterBestCut[j]];
									if (trueHierarchy) {
										tr.tempExMatrix[i][j] = tr.measure.ex
												.getBetweenUnitExpectationFromSubset(
														orderedLocalIdsAfterBestCut[i],
														orderedLocalIdsAfterBestCut[j]);
									} else {
										tr.tempExMatrix[i][j] = tr.globalExMatrixBlondel[orderedLocalIdsAfterBestCut[i]][orderedLocalIdsAfterBestCut[j]];
									}
								}
							}
							bc.setFlowData(tr.tempflowMatrix, bestcut, true, 0,
									leftNodeNeighbors, tr.tempExMatrix);

							leftClusterMembers = bc.finalClusterMembers;
							for (int i = 0; i < leftClusterMembers.length; i++) {
								for (int j = 0; j < leftClusterMembers[i].length; j++) {
									leftClusterMembers[i][j] = orderedLocalIdsAfterBestCut[leftClusterMembers[i][j]];
								}
							}

						} else {
							leftClusterMembers = new int[1][1];
							leftClusterMembers[0][0] = orderedLocalIdsAfterBestCut[0];
						}
						int[][] rightClusterMembers = null;
						if (rightSize != 1) {
							for (int i = bestcut; i < len; i++) {
								for (int j = bestcut; j < len; j++) {
									tr.tempflowMatrix[i - bestcut][j - bestcut] = tr.flowMatrixBlondel[orderedLocalIdsAfterBestCut[i]][orderedLocalIdsAfterBestCut[j]];
									if (trueHierarchy) {
										tr.tempExMatrix[i - bestcut][j
												- bestcut] = tr.measure.ex
												.getBetweenUnitExpectationFromSubset(
														orderedLocalIdsAfterBestCut[i],
														orderedLocalIdsAfterBestCut[j]);
									} else {
										tr.tempExMatrix[i - bestcut][j
												- bestcut] = tr.globalExMatrixBlondel[orderedLocalIdsAfterBestCut[i]][orderedLocalIdsAfterBestCut[j]];
									}
								}
							}
							bc.setFlowData(tr.tempflowMatrix, rightSize, true,
									0, rightNodeNeighbors, tr.tempExMatrix);

							rightClusterMembers = bc.finalClusterMembers;
							for (int i = 0; i < rightClusterMembers.length; i++) {
								for (int j = 0; j < rightClusterMembers[i].length; j++) {
									rightClusterMembers[i][j] = orderedLocalIdsAfterBestCut[rightClusterMembers[i][j]
											+ bestcut];
								}
							}
						} else {
							rightClusterMembers = new int[1][1];
							rightClusterMembers[0][0] = orderedLocalIdsAfterBestCut[bestcut];
						}
						// Left clusters get ids 0..L-1 and right clusters L onward, so the
						// identity order with bestcut = L reproduces the cut.
						int clusterCnt = leftClusterMembers.length
								+ rightClusterMembers.length;
						orderedClusterIdsAfterBestCut = new int[clusterCnt];
						for (int i = 0; i < clusterCnt; i++) {
							orderedClusterIdsAfterBestCut[i] = i;
						}
						bestcut = leftClusterMembers.length;

						clusterMembers = new int[clusterCnt][];
						clusterMembersGlobalId = new int[clusterCnt][];
						for (int i = 0; i < leftClusterMembers.length; i++) {
							clusterMembers[i] = new int[leftClusterMembers[i].length];
							System.arraycopy(leftClusterMembers[i], 0,
									clusterMembers[i], 0,
									leftClusterMembers[i].length);

							clusterMembersGlobalId[i] = new int[clusterMembers[i].length];
							for (int j = 0; j < clusterMembers[i].length; j++) {
								clusterMembersGlobalId[i][j] = globalIDsLocalOrder[clusterMembers[i][j]];
							}
						}
						for (int i = 0; i < rightClusterMembers.length; i++) {
							clusterMembers[i + leftClusterMembers.length] = new int[rightClusterMembers[i].length];
							System.arraycopy(rightClusterMembers[i], 0,
									clusterMembers[i
											+ leftClusterMembers.length], 0,
									rightClusterMembers[i].length);
							clusterMembersGlobalId[i
									+ leftClusterMembers.length] = new int[clusterMembers[i
									+ leftClusterMembers.length].length];
							for (int j = 0; j < clusterMembers[i
									+ leftClusterMembers.length].length; j++) {
								clusterMembersGlobalId[i
										+ leftClusterMembers.length][j] = globalIDsLocalOrder[clusterMembers[i
										+ leftClusterMembers.length][j]];
							}
						}
						// Rebuilds cluster-level flows and expectations from the measure's region
						// functions over global ids, then points the measure back at cluster data
						// for the next cluster-level round.
						clusterFlowMatrix = new double[clusterCnt][clusterCnt];
						clusterExMatrix = new double[clusterCnt][clusterCnt];
						for (int i = 0; i < clusterCnt; i++) {
							for (int j = 0; j < clusterCnt; j++) {
								if (i == j) {
									clusterFlowMatrix[i][j] = tr.measure.ex
											.getWithinRegionFlow(
													clusterMembersGlobalId[i],
													0,
													clusterMembersGlobalId[i].length);
								} else {
									clusterFlowMatrix[i][j] = tr.measure.ex
											.getBetweenRegionFlow(
													clusterMembersGlobalId[i],
													0,
													clusterMembersGlobalId[i].length,
													clusterMembersGlobalId[j],
													0,
													clusterMembersGlobalId[j].length);
								}
								if (trueHierarchy) {
									if (i == j) {
										clusterExMatrix[i][j] = tr.measure.ex
												.getWithinRegionExpectationFromSubset(
														clusterMembersGlobalId[i],
														0,
														clusterMembersGlobalId[i].length);
									} else {
										clusterExMatrix[i][j] = tr.measure.ex
												.getBetweenRegionExpectationFromSubset(
														clusterMembersGlobalId[i],
														0,
														clusterMembersGlobalId[i].length,
														clusterMembersGlobalId[j],
														0,
														clusterMembersGlobalId[j].length);
									}
								} else {
									if (i == j) {
										clusterExMatrix[i][j] = tr.measure.ex
												.getWithinRegionExpectation(
														clusterMembersGlobalId[i],
														0,
														clusterMembersGlobalId[i].length);
									} else {
										clusterExMatrix[i][j] = tr.measure.ex
												.getBetweenRegionExpectation(
														clusterMembersGlobalId[i],
														0,
														clusterMembersGlobalId[i].length,
														clusterMembersGlobalId[j],
														0,
														clusterMembersGlobalId[j].length);
									}
								}
							}
						}
						ex.setFlowandExpecation(clusterFlowMatrix,
								clusterExMatrix, clusterCnt);
						tr.measure.setData(ex);

						clusterGeoNeighbors = new Vector[clusterCnt];
						for (int i = 0; i < clusterCnt; i++) {
							clusterGeoNeighbors[i] = new Vector(clusterCnt);
						}
						// Two clusters are adjacent when some member pair is contiguous. The inner
						// break and the check on n stop scanning a pair at the first contact, so
						// each pair is added once.
						if (tr.contiguity != null) {

							for (int i = 0; i < clusterCnt; i++) {
								for (int k = i + 1; k < clusterCnt; k++) {
									for (int m = 0; m < clusterMembers[i].length; m++) {
										int n = 0;
										for (; n < clusterMembers[k].length; n++) {
											if (tr.contiguity[globalIDsLocalOrder[clusterMembers[i][m]]]
													.containsKey(globalIDsLocalOrder[clusterMembers[k][n]])) {
												clusterGeoNeighbors[i].add(k);
												clusterGeoNeighbors[k].add(i);
												break;
											}
										}
										if (n < clusterMembers[k].length) {
											break;
										}
									}
								}
							}
						} else {
							for (int i = 0; i < clusterCnt; i++) {
								for (int k = i + 1; k < clusterCnt; k++) {
									clusterGeoNeighbors[i].add(k);
									clusterGeoNeighbors[k].add(i);
								}
							}
						}
					} else {
						// No gain: the cluster order was not changed, so restoring the
						// cluster-level cut keeps the cluster state consistent.
						bestcut = clusterBestcut;
					}
				} else {
					// Cluster-level round: vertex ids and global ids are both cluster ids, because
					// the measure's data is indexed by cluster here.
					int clusterCnt = clusterFlowMatrix.length;
					int[] copyOrderedLocalClusterIds = new int[clusterCnt];
					int[][] movedClusterIds = new int[clusterCnt * tabuK][];
					double[] clusterMeasureDiffIfCut = new double[clusterCnt
							* tabuK];
					int[][] clusterCandidates = new int[clusterCnt][];
					Vertex[] clusterVertices = new Vertex[clusterCnt];

					tabuTenureLow = (int) (clusterCnt * percentLow);
					tabuTenureHigh = (int) (clusterCnt * percentHigh);

					output.println("\tFine tuning the tree partitioning ");
					Arrays.fill(movedClusterIds, null);
					Arrays.fill(clusterMeasureDiffIfCut, Double.NaN);
					Arrays.fill(clusterCandidates, null);

					System.arraycopy(orderedClusterIdsAfterBestCut, 0,
							copyOrderedLocalClusterIds, 0, clusterCnt);
					for (int i = 0; i < clusterCnt; i++) {
						clusterVertices[i] = new Vertex(
								copyOrderedLocalClusterIds[i],
								copyOrderedLocalClusterIds[i]);
					}
					fineTune(iterationCount, clusterVertices, bestcut,
							tr.measure, clusterGeoNeighbors, clusterCandidates,
							movedClusterIds, clusterMeasureDiffIfCut, true);
					improved = findBestSequenceToMove(movedClusterIds,
							clusterMeasureDiffIfCut,
							tr.measure.isToMinimizeForPartition(), true, null);
				}
			} while (firstRound || improved);
		}
	}

	/**
	 * Timing totals in milliseconds, summed across all nodes: configtime is added in fineTune and
	 * artictime in configureCandidates.
	 */
	static Date date = new Date();
	static double finetuneTime = 0;
	static double configtime = 0;
	static double switchtime = 0;
	static double artictime = 0;

	/**
	 * Runs one local-search pass over a two-sided order. Each step builds movable groups, filters
	 * them by population and tabu state, asks the measure for the best group to switch, applies
	 * it, and reorders the vertices so the left region stays before the cut. Every move is
	 * recorded even when it worsens the measure, and the caller picks which prefix to keep.
	 */
	@SuppressWarnings("rawtypes")
	private void fineTune(int iterationCount, Vertex[] vertices, int bestcut,
			Measure measure, Vector[] neighbors, int[][] localcandidates,
			int[][] moveHistory, double[] measureDiffIfCut,
			boolean isClusterLevel) {

		int[] regionFlags = new int[vertices.length];
		int[][] candidacy = new int[vertices.length][];

		for (int i = 0; i < vertices.length; i++) {
			// regionFlags is indexed by id: -1 means left of the cut, 1 means right.
			regionFlags[vertices[i].id] = (i < bestcut ? -1 : 1);
		}

		int n = vertices.length;
		double[] globalPops = tr.controlPop;
		double[] pops = new double[n];
		// Population per id; at cluster level it is the sum of the members' control population.
		for (int i = 0; i < n; i++) {
			if (isClusterLevel) {
				for (int j = 0; j < clusterMembers[i].length; j++) {
					pops[i] += globalPops[globalIDsLocalOrder[clusterMembers[i][j]]];
				}
			} else {
				pops[i] = globalPops[globalIDsLocalOrder[i]];
			}
		}
		boolean[] popIsEnough = new boolean[n];

		int[] orderedGlobalIds = new int[n];
		for (int i = 0; i < n; i++) {
			orderedGlobalIds[i] = vertices[i].globalID;
		}

		// The measure must implement MeasureForFineTuning, or the cast fails. setInitialMeasure
		// fixes the starting split, which updateMeasure then changes move by move.
		MeasureForFineTuning m = (MeasureForFineTuning) measure;
		m.setInitialMeasure(orderedGlobalIds, 0, bestcut, bestcut,
				orderedGlobalIds.length, trueHierarchy);

		int objectSwitched = 0;
		int[] lastmove = null;
		int[] lastmoveGlobalID = null;

		long configtimeStart = 0;
		long configtimeEnd = 0;

		long switchtimeStart = 0;
		long switchtimeEnd = 0;
		int iterations = 0;

		int[] tabuCnt = new int[n];
		for (int i = 0; i < n; i++)
			Arrays.fill(tabuCnt, 0);
		int[] tabuTenure = new int[n];
		for (int i = 0; i < n; i++)
			Arrays.fill(tabuTenure, 0);

		// nonImproveMoveCount counts moves since the best recorded one; maxNIMC keeps its largest
		// value for the report at the end.
		int nonImproveMoveCount = 0;
		int bestMoveSoFar = 0;
		int maxNIMC = 0;

		while (true) {
			if (stoppingRule == 1) {
				iterations++;
				// Stops after n*tabuK iterations, which also keeps objectSwitched inside the
				// history arrays, or after more than n moves in a row without a new best.
				if (iterations >= n * tabuK || nonImproveMoveCount > n) {
					break;
				}
				// Tabu aging: a unit moved in the last iteration has a count of 1, set in
				// configureCandidates. The count grows by one per iteration and drops to 0,
				// freeing the unit, when it reaches that unit's tenure.
				for (int i = 0; i < tabuCnt.length; i++) {
					if (tabuCnt[i] > 0) {
						tabuCnt[i]++;
					}
					if (tabuCnt[i] >= tabuTenure[i]) {
						tabuCnt[i] = 0;
					}
				}
			}

			date = new Date();
			configtimeStart = date.getTime();

			configureCandidates(vertices, regionFlags, neighbors, lastmove,
					localcandidates, tabuCnt, tabuTenure);
			date = new Date();
			configtimeEnd = date.getTime();
			configtime += configtimeEnd - configtimeStart;

			enforceRegionPopConstraint(localcandidates, pops, regionFlags,
					tr.minregionpop, popIsEnough);

			// Rule 2 stops when no unit can move, or once the moved count exceeds both 500 and
			// n/(2*iterationCount). For example, with n = 2000 in round 2, the pass stops when 501
			// units have moved.
			if (stoppingRule == 2) {

				int countcandidate = 0;
				int countmoved = 0;
				for (int i = 0; i < localcandidates.length; i++) {
					if (localcandidates[i] != null
							&& localcandidates[i][0] != Integer.MAX_VALUE
							&& popIsEnough[i]) {

						countcandidate++;
					} else if (localcandidates[i] != null
							&& localcandidates[i][0] == Integer.MAX_VALUE) {
						countmoved++;
					}
				}

				if (countcandidate == 0
						|| (countmoved > n / (2.0f * iterationCount) && countmoved > 500)) {
					break;
				}

			}

			// candidacy is indexed by position, the order the measure sees. A group is offered
			// only if it exists, its leader is not marked as moved or tabu, and it passes the
			// population check. At unit level its ids are turned into global ids.
			for (int i = 0; i < candidacy.length; i++) {
				if (localcandidates[vertices[i].id] != null
						&& localcandidates[vertices[i].id][0] != Integer.MAX_VALUE
						&& tabuCnt[vertices[i].id] <= 0
						&& popIsEnough[vertices[i].id]) {
					candidacy[i] = new int[localcandidates[vertices[i].id].length];
					System.arraycopy(localcandidates[vertices[i].id], 0,
							candidacy[i], 0, candidacy[i].length);

					if (!isClusterLevel) {
						for (int c = 0; c < candidacy[i].length; c++) {
							candidacy[i][c] = globalIDsLocalOrder[candidacy[i][c]];
						}
					}
				} else {
					candidacy[i] = null;

				}
			}

			// Returns null when no move is possible, which ends the pass; otherwise result[0] is
			// the chosen vertex's position and result[1] the measure difference after the move.
			double[] result = m.findBestObjectToSwitch(orderedGlobalIds, 0,
					bestcut, bestcut, orderedGlobalIds.length, candidacy,
					trueHierarchy, -1, -1);

			if (result == null)
				break;

			// Adding 0.1 keeps a position stored as, for example, 2.9999999 from truncating to 2.
			int bestObjectToMove = (int) (result[0] + 0.1);
			int bestID = vertices[bestObjectToMove].id;

			double measuredifferenceIfCut = result[1];

			// From the second move on, the new value is compared with the previous and best
			// recorded ones: type 111 stops at the first move worse than the one before, and a new
			// best resets the counter used by stopping rule 1.
			if (objectSwitched > 0) {
				if (((measure.isToMinimizeForPartition() && measuredifferenceIfCut > measureDiffIfCut[objectSwitched - 1]) || (!measure
						.isToMinimizeForPartition() && measuredifferenceIfCut < measureDiffIfCut[objectSwitched - 1]))
						&& finetuningType == 111) {
					System.out
							.println("\t\tMono Tuning (maximizing: " + objectSwitched + " moves");

					break;
				}
				if (measure.isToMinimizeForPartition()
						&& measuredifferenceIfCut < measureDiffIfCut[bestMoveSoFar]
						|| !measure.isToMinimizeForPartition()
						&& measuredifferenceIfCut > measureDiffIfCut[bestMoveSoFar]) {
					bestMoveSoFar = objectSwitched;
					if (maxNIMC < nonImproveMoveCount) {
						maxNIMC = nonImproveMoveCount;
					}
					nonImproveMoveCount = 0;
				} else {
					nonImproveMoveCount++;
				}
			}

			// lastmove keeps local or cluster ids so that configureCandidates can mark its leader
			// on the next step, while the measure is updated with the ids it works on.
			lastmove = localcandidates[bestID];
			lastmoveGlobalID = new int[lastmove.length];
			for (int i = 0; i < candidacy[bestObjectToMove].length; i++) {
				lastmoveGlobalID[i] = candidacy[bestObjectToMove][i];
			}

			// A vertex left of the cut moves to the right region, and a vertex right of it moves
			// to the left.
			boolean fromAtoB;
			if (bestObjectToMove < bestcut) {
				fromAtoB = true;
			} else {
				fromAtoB = false;
			}
			m.updateMeasure(orderedGlobalIds, fromAtoB, lastmoveGlobalID,
					trueHierarchy);

			moveHistory[objectSwitched] = localcandidates[bestID];
			measureDiffIfCut[objectSwitched] = measuredifferenceIfCut;
			objectSwitched++;

			// Flags are rebuilt from the current vertex order, which already reflects earlier
			// moves, before the new group is flipped.
			for (int i = 0; i < vertices.length; i++) {
				regionFlags[vertices[i].id] = (i < bestcut ? -1 : 1);
			}

			// flip the region of every unit in the moved group
			for (int i = 0; i < localcandidates[bestID].length; i++) {
				int localid = localcandidates[bestID][i];
				regionFlags[localid] = 0 - regionFlags[localid];
			}

			// reorder vertices so that the negative region precedes the cut
			int positive = bestcut - 1;
			boolean processed = false;
			for (int i = 0; i < bestcut; i++) {
				if (regionFlags[vertices[i].id] > 0) {
					processed = true;
					for (int j = positive; j >= i; j--) {
						positive--;
						if (regionFlags[vertices[j].id] < 0) {
							Vertex tempver = vertices[j];
							vertices[j] = vertices[i];
							vertices[i] = tempver;
							break;
						}
					}
				}
			}
			bestcut = positive + 1;

			if (!processed) {
				positive = bestcut;
				for (int i = bestcut; i < regionFlags.length; i++) {
					if (regionFlags[vertices[i].id] < 0) {
						if (regionFlags[vertices[positive].id] > 0) {
							Vertex tempver = vertices[positive];
							vertices[positive] = vertices[i];
							vertices[i] = tempver;
						}
						positive++;
					}
				}

				bestcut = positive;
			}

			// Refreshes the global-id order the measure reads on the next step.
			for (int i = 0; i < n; i++) {
				orderedGlobalIds[i] = vertices[i].globalID;
			}

			if (debug) {
				for (int i = 0; i < localcandidates[bestID].length; i++) {
					System.out
							.print("\t\t-"
									+ globalIDsLocalOrder[localcandidates[bestID][i]]);
				}
				System.out.println();
			}

		}

		System.out.println("Max number of non-improvement moves: "
				+ maxNIMC);
	}

	/**
	 * Computes, for each id, the group that would move if that unit switched sides: the unit
	 * alone, or the unit together with the units an articulation-point search attaches to it.
	 * Vertices get within-region edges by position before the search and are reset afterwards, so
	 * the next call starts clean.
	 */
	@SuppressWarnings("rawtypes")
	private void configureCandidates(Vertex[] vertices, int[] regionids,
			Vector[] neighbors, int[] lastmove, int[][] tempcandidacy,
			int[] tabuCnt, int[] tabuTenure) {
		int nEdges = 0;
		Vector[] nbsWithinRegion = new Vector[neighbors.length];
		int[] lookupLocalID = new int[vertices.length];
		// Vertex edge lists use positions, so this maps each id to its position.
		for (int j = 0; j < vertices.length; j++) {
			lookupLocalID[vertices[j].id] = j;
		}
		for (int i = 0; i < vertices.length; i++) {

			int vid = vertices[i].id;
			nbsWithinRegion[vid] = new Vector(5);
			for (int e = 0; e < neighbors[vid].size(); e++) {
				int nb = (Integer) neighbors[vid].elementAt(e);
				if (regionids[vid] == regionids[nb]) {
					nbsWithinRegion[vid].add(nb);
					vertices[i].addToEList(lookupLocalID[nb]);
					// Each within-region edge is counted from both ends, hence the halving passed
					// to the search.
					nEdges++;
				}
			}
		}

		checkRegionContiguity(regionids, neighbors, nbsWithinRegion);

		if (lastmove != null) {
			int mid = lastmove[0];

			if (stoppingRule == 2) {
				// Integer.MAX_VALUE marks a unit that has already been moved
				tempcandidacy[mid] = new int[] { Integer.MAX_VALUE };
			} else if (stoppingRule == 1) {

				// The leader of the last move gets tabu count 1 and a random tenure between
				// tabuTenureLow and tabuTenureHigh inclusive; for example, 30 units at 0.15 give 4
				// for both bounds, so the tenure is 4.
				tabuCnt[mid]++;
				Random r = new Random();
				tabuTenure[mid] = r.nextInt(tabuTenureHigh - tabuTenureLow + 1)
						+ tabuTenureLow;

			}
		}

		Date d = new Date();
		long start = d.getTime();
		// The search starts from the first and the last vertex, which lie on opposite sides of the
		// cut whenever both sides are non-empty, so each region's within-region graph gets
		// searched.
		ArticulationPointDetection dfs = new ArticulationPointDetection(vertices);
		dfs.numEdges = (nEdges / 2);
		dfs.doArticPointDFS(vertices[0]);
		dfs.resetDfsCounter();
		dfs.doArticPointDFS(vertices[vertices.length - 1]);
		d = new Date();
		long end1 = d.getTime();
		dfs.findAssociatedCom();
		d = new Date();
		long end2 = d.getTime();

		artictime += end1 - start;

		// Ids marked as moved keep their marker; every other id is rebuilt. Only a unit with at
		// least one neighbor in the other region gets a group, and a unit with no neighbor in its
		// own region gets none.
		for (int i = 0; i < vertices.length; i++) {
			int id = vertices[i].id;
			if (tempcandidacy[id] == null
					|| tempcandidacy[id][0] != Integer.MAX_VALUE) {

				tempcandidacy[id] = null;
				// a boundary unit moves together with the units its removal would cut off
				for (int y = 0; y < neighbors[id].size(); y++) {
					int nb = (Integer) neighbors[id].elementAt(y);
					if (regionids[id] == regionids[nb])
						continue;
					if (vertices[i].artic) {
						tempcandidacy[id] = new int[vertices[i].aCount + 1];
						tempcandidacy[id][0] = id;

						for (int j = 0; j < vertices[i].aCount; j++) {
							tempcandidacy[id][j + 1] = vertices[i].aList[j].id;
						}

					} else {
						tempcandidacy[id] = new int[] { id };
					}

					break;
				}
				if (nbsWithinRegion[id] == null
						|| nbsWithinRegion[id].size() == 0) {
					tempcandidacy[id] = null;
				}
			}
		}

		// Clears edge lists and articulation state so later calls can reuse the same Vertex
		// objects.
		for (int i = 0; i < vertices.length; i++) {
			vertices[i].reset();
			vertices[i].clear();

			if (vertices[i].artic) {
				vertices[i].setArtic(false);
			}
		}

	}

	/**
	 * Marks each id whose group can leave its region without dropping that region below
	 * minregionpop; ids with no group or with a moved marker pass here. Region totals count only
	 * flags of ±1. Example: a left region of 100 with limit 30 and a group of 75 leaves 25, so the
	 * group fails.
	 */
	@SuppressWarnings("unused")
	private void enforceRegionPopConstraint(int[][] localcandidates,
			double[] population, int[] regionflags, double minregionpop,
			boolean[] passPopContraint) {

		double pPop = 0;
		double nPop = 0;
		for (int i = 0; i < regionflags.length; i++) {
			if (regionflags[i] > 0) {
				pPop += population[i];
			} else if (regionflags[i] < 0) {
				nPop += population[i];
			}
		}
		// Only reported; the flags below are still computed.
		if (pPop < minregionpop || nPop < minregionpop) {
			System.out.println("###ERROR: region pop < threshold "
					+ minregionpop);
		}
		for (int c = 0; c < localcandidates.length; c++) {
			passPopContraint[c] = true;
			if (localcandidates[c] != null
					&& localcandidates[c][0] != Integer.MAX_VALUE) {
				double movepop = 0;
				for (int i = 0; i < localcandidates[c].length; i++) {
					int id = localcandidates[c][i];
					movepop += population[id];
				}
				if (regionflags[c] < 0 && nPop - movepop < minregionpop) {
					passPopContraint[c] = false;
				} else if (regionflags[c] > 0 && pPop - movepop < minregionpop) {
					passPopContraint[c] = false;
				}
			}
		}

	}

	/**
	 * Scans the recorded moves up to the first empty slot and keeps the prefix whose value is
	 * best, provided it beats the current value by more than 1e-7; a later equal value does not
	 * replace an earlier one. It then replays that prefix on the stored order, rebuilds the order
	 * with the left region first, and recomputes the measure as a check.
	 */
	private boolean findBestSequenceToMove(int[][] movedIds,
			double[] measureDiffIfCut, boolean smallerBetter,
			boolean isClusterLevel, int[] global_dataids) {
		double newMeasureDiff = _measureDiffAfterBestCut;
		boolean improved = false;
		int lastmove = -1;

		// Example, minimizing from 10 with recorded values 9.5, 8 and 8.2: the best prefix is the
		// first two moves, so lastmove is 1 and the new value is 8.
		if (smallerBetter) {
			for (int i = 0; i < measureDiffIfCut.length; i++) {
				if (movedIds[i] == null)
					break;
				double temp = measureDiffIfCut[i];
				if (temp < newMeasureDiff - 0.0000001) {
					newMeasureDiff = temp;
					lastmove = i;
					improved = true;
				}
			}
		} else {
			for (int i = 0; i < measureDiffIfCut.length; i++) {
				if (movedIds[i] == null)
					break;
				double temp = measureDiffIfCut[i];
				if (temp > newMeasureDiff + 0.0000001) {
					newMeasureDiff = temp;
					lastmove = i;
					improved = true;
				}
			}
		}
		if (improved) {
			output.print("\t\t" + (lastmove + 1) + " moves; measure difference = "
					+ (newMeasureDiff - _measureDiffAfterBestCut)
					+ ", newMeasureDiff=" + newMeasureDiff + "\n");
			int[] regionids;
			// fineTune worked on copies, so the stored order still gives each id's side before any
			// of the moves.
			if (isClusterLevel) {
				regionids = new int[orderedClusterIdsAfterBestCut.length];
				for (int i = 0; i < regionids.length; i++) {
					regionids[orderedClusterIdsAfterBestCut[i]] = (i < bestcut ? -1
							: 1);
				}
			} else {
				regionids = new int[orderedLocalIdsAfterBestCut.length];
				for (int i = 0; i < regionids.length; i++) {
					regionids[orderedLocalIdsAfterBestCut[i]] = (i < bestcut ? -1
							: 1);
				}
			}

			// A unit moved twice within the prefix flips back to its original side.
			for (int i = 0; i <= lastmove; i++) {
				for (int m = 0; m < movedIds[i].length; m++) {
					int mid = movedIds[i][m];
					regionids[mid] *= -1;
				}
			}
			// Left ids fill the front in ascending id order and right ids fill from the back, so
			// the right side ends up in descending id order.
			int positive = 0;
			int negative = 0;
			for (int i = 0; i < regionids.length; i++) {
				if (isClusterLevel) {
					if (regionids[i] < 0) {
						orderedClusterIdsAfterBestCut[negative] = i;
						negative++;
					} else {
						positive++;
						orderedClusterIdsAfterBestCut[regionids.length
								- positive] = i;
					}
				} else {
					if (regionids[i] < 0) {
						orderedLocalIdsAfterBestCut[negative] = i;
						orderedGlobalIdsAfterBestCut[negative] = global_dataids[i];
						negative++;
					} else {
						positive++;
						orderedLocalIdsAfterBestCut[regionids.length
								- positive] = i;
						orderedGlobalIdsAfterBestCut[regionids.length
								- positive] = global_dataids[i];
					}
				}
			}

			if (negative + positive != regionids.length) {
				SystemOutput.err("Error in processing the fine tuning result");
			}
			bestcut = negative;
			double measureDiff = 0;
			// At cluster level the measure gets cluster ids and at unit level global ids, matching
			// the data it was given for the round.
			if (isClusterLevel) {
				measureDiff = tr.measure.calculateMeasureDifferenceIfCut(
						orderedClusterIdsAfterBestCut, 0, bestcut, bestcut,
						regionids.length)[0];
			} else {
				measureDiff = tr.measure.calculateMeasureDifferenceIfCut(
						orderedGlobalIdsAfterBestCut, 0, bestcut, bestcut,
						regionids.length)[0];
			}

			double error = measureDiff - newMeasureDiff;

			// Warns when the replayed cut differs from the recorded value by more than 0.01.
			if (Math.abs(error) > 0.01) {
				System.out.println("###WARNING: TP measure reduction calculation is off by: "
						+ error);
			}
			_measureDiffAfterBestCut = newMeasureDiff;
			return improved;
		}
		return improved;
	}

	/**
	 * Builds the two child nodes once and caches them: units of clusters before bestcut go left
	 * and the rest go right, mapped to global ids. Each child's constructor runs clustering, tree
	 * cutting and fine tuning on its own units, so this call does the work for the next level.
	 */
	protected BlondelTreePartitionNode[] getTwoSubTrees() throws Exception {

		if (subtrees != null)
			return subtrees;
		int n = orderedClusterIdsAfterBestCut.length;
		if (orderedClusterIdsAfterBestCut != null) {
			int leftSize = 0;
			int rightSize = 0;
			for (int i = 0; i < n; i++) {
				if (i < bestcut) {
					leftSize += clusterMembers[orderedClusterIdsAfterBestCut[i]].length;
				} else {
					rightSize += clusterMembers[orderedClusterIdsAfterBestCut[i]].length;
				}
			}
			int[] dataIdsLeft = new int[leftSize];
			int[] dataIdsRight = new int[rightSize];
			leftSize = 0;
			rightSize = 0;
			for (int i = 0; i < n; i++) {
				if (i < bestcut) {
					System.arraycopy(
							clusterMembers[orderedClusterIdsAfterBestCut[i]], 0,
							dataIdsLeft, leftSize,
							clusterMembers[orderedClusterIdsAfterBestCut[i]].length);
					leftSize += clusterMembers[orderedClusterIdsAfterBestCut[i]].length;
				} else {
					System.arraycopy(
							clusterMembers[orderedClusterIdsAfterBestCut[i]], 0,
							dataIdsRight, rightSize,
							clusterMembers[orderedClusterIdsAfterBestCut[i]].length);
					rightSize += clusterMembers[orderedClusterIdsAfterBestCut[i]].length;
				}
			}
			// The two sides together must hold every unit of this node.
			if ((leftSize + rightSize) != globalIDsLocalOrder.length) {
				System.err.println("branching wrong...");
			}
			for (int i = 0; i < dataIdsLeft.length; i++) {
				dataIdsLeft[i] = globalIDsLocalOrder[dataIdsLeft[i]];
			}
			for (int i = 0; i < dataIdsRight.length; i++) {
				dataIdsRight[i] = globalIDsLocalOrder[dataIdsRight[i]];
			}

			BlondelTreePartitionNode tree1 = new BlondelTreePartitionNode(
					dataIdsLeft, tr, finetuningType, output);
			BlondelTreePartitionNode tree2 = new BlondelTreePartitionNode(
					dataIdsRight, tr, finetuningType, output);
			subtrees = new BlondelTreePartitionNode[] { tree1, tree2 };
		}
		return subtrees;
	}

	/**
	 * Copies of the two children's global ids; returns null until getTwoSubTrees has run.
	 */
	public int[][] getTwoRegions() {
		if (subtrees == null)
			return null;
		int[][] tworegions = new int[2][];
		int len1 = subtrees[0].getGlobalIds().length;
		int len2 = subtrees[1].getGlobalIds().length;
		tworegions[0] = new int[len1];
		tworegions[1] = new int[len2];
		System.arraycopy(subtrees[0].getGlobalIds(), 0, tworegions[0], 0, len1);
		System.arraycopy(subtrees[1].getGlobalIds(), 0, tworegions[1], 0, len2);
		return tworegions;
	}


	public double getMeasureDiffIfCut() {
		return _measureDiffAfterBestCut;
	}

	public double getTotalMeasureBeforeCut() {
		return _totalMeasureBeforeCut;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes this node.
	 */
	public int[] getGlobalIds() {
		return globalIDsLocalOrder;
	}

	/**
	 * Ascending by measure difference; the cast throws for an argument that is not a node. Ties,
	 * including two equal infinities, return 0.
	 */
	@Override
	public int compareTo(Object o) {
		if (_measureDiffAfterBestCut < ((BlondelTreePartitionNode) o)
				.getMeasureDiffIfCut())
			return -1;
		if (_measureDiffAfterBestCut > ((BlondelTreePartitionNode) o)
				.getMeasureDiffIfCut())
			return 1;
		return 0;
	}

	/**
	 * A bestcut below 1 means no cut was set, as for single-unit and single-cluster nodes.
	 */
	protected boolean isCutable() {
		if (bestcut < 1) {
			return false;
		}
		return true;
	}

	/**
	 * Tries cutting each tree edge in breadth-first order starting from the last edge, with the
	 * side holding the edge's oid as the left part. Cuts that leave either side below the minimum
	 * population are skipped, and only a strictly better value wins, so ties keep the earlier
	 * edge. On success it sets bestcut and the cluster order; otherwise it returns the worst value
	 * twice.
	 */
	@SuppressWarnings("rawtypes")
	private double[] findBestCut(IDPair[] localEdges, Vector[] neighbors)
			throws Exception {
		int n = neighbors.length;
		int[] orderedLocalIds = new int[n];
		int[] currentBestLocalOrdering = new int[n];
		int tempBestCut = -1;
		double[] temp = null;

		double totalMeasureBeforeCut;
		double bestMeasureCut;

		if (tr.measure.isToMinimizeForPartition()) {
			totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
			bestMeasureCut = Double.POSITIVE_INFINITY;
		} else {
			totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
			bestMeasureCut = Double.NEGATIVE_INFINITY;
		}

		double totalpop = 0;
		double[] population = new double[n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < clusterMembers[i].length; j++) {
				population[i] += tr.controlPop[globalIDsLocalOrder[clusterMembers[i][j]]];
			}
			totalpop += population[i];
		}

		// Two passes build each node's list of incident edge indices: the first counts them and
		// the second fills them.
		int[] countEdges = new int[n];
		for (int e = localEdges.length - 1; e >= 0; e--) {
			int nodeId = localEdges[e].oid;
			countEdges[nodeId]++;
			nodeId = localEdges[e].did;
			countEdges[nodeId]++;
		}
		int[][] nodeEdges = new int[n][];
		for (int i = 0; i < n; i++) {
			nodeEdges[i] = new int[countEdges[i]];
		}
		countEdges = new int[n];
		for (int e = localEdges.length - 1; e >= 0; e--) {
			int nodeId = localEdges[e].oid;
			nodeEdges[nodeId][countEdges[nodeId]++] = e;
			nodeId = localEdges[e].did;
			nodeEdges[nodeId][countEdges[nodeId]++] = e;
		}
		// order the tree edges breadth-first, starting from the last edge
		int[] bfOrderedEdges = new int[localEdges.length];
		bfOrderedEdges[0] = localEdges.length - 1;
		boolean[] processed = new boolean[localEdges.length];
		processed[localEdges.length - 1] = true;
		int cursor = 0;
		int bfOrder = 1;
		int edgeIdx = 0;
		// Each edge taken from the queue adds the unseen edges at both of its endpoints, so edges
		// next to those already listed come next.
		while (bfOrder < localEdges.length) {
			edgeIdx = bfOrderedEdges[cursor];
			int nodeId = localEdges[edgeIdx].oid;
			for (int a = 0; a < countEdges[nodeId]; a++) {
				if (!processed[nodeEdges[nodeId][a]]) {
					processed[nodeEdges[nodeId][a]] = true;
					bfOrderedEdges[bfOrder++] = nodeEdges[nodeId][a];
				}
			}
			nodeId = localEdges[edgeIdx].did;
			for (int a = 0; a < countEdges[nodeId]; a++) {
				if (!processed[nodeEdges[nodeId][a]]) {
					processed[nodeEdges[nodeId][a]] = true;
					bfOrderedEdges[bfOrder++] = nodeEdges[nodeId][a];
				}
			}
			cursor++;
		}


		int[] flags = new int[n];
		int tempCut = -1;
		int bestEdge = -1;
		int edgeEvaluated = 0;

		for (int e = 0; e < bfOrderedEdges.length; e++) {
			int oid = localEdges[bfOrderedEdges[e]].oid;
			int did = localEdges[bfOrderedEdges[e]].did;

			int count = 0;
			double pop = 0;
			Arrays.fill(flags, -999);
			// Ignoring did blocks the removed edge, and since a tree has no other path, this marks
			// exactly the oid side.
			traceSubGraph(oid, did, neighbors, flags, 1, -999);
			for (int i = 0; i < flags.length; i++) {
				if (flags[i] == 1) {
					orderedLocalIds[count] = i;
					count++;
					pop += population[i];
				}
			}
			tempCut = count;

			if (pop < tr.minregionpop || (totalpop - pop) < tr.minregionpop) {
				continue;
			}

			edgeEvaluated++;

			Arrays.fill(flags, -999);
			traceSubGraph(did, oid, neighbors, flags, 1, -999);
			for (int i = 0; i < flags.length; i++) {
				if (flags[i] == 1) {
					orderedLocalIds[count] = i;
					count++;
				}
			}
			// The two sides must cover all n clusters; a shortfall means the tree edges do not
			// reach every cluster.
			if (count != n) {
				throw new Exception("count != localOrdering.length: " + count
						+ "/" + n);
			}
			temp = tr.measure.calculateMeasureDifferenceIfCut(orderedLocalIds,
					0, tempCut, tempCut, n);
			double measureValue = temp[0];
			if (tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut
					|| !tr.measure.isToMinimizeForPartition()
					&& measureValue > bestMeasureCut) {
				tempBestCut = tempCut;
				System.arraycopy(orderedLocalIds, 0,
						currentBestLocalOrdering, 0, n);
				bestMeasureCut = measureValue;

				if (temp.length > 1) {
					totalMeasureBeforeCut = temp[1];
				}
				bestEdge = e;
			}

		}
		System.out.println("bestEdge = " + bestEdge +", evaluated: "+ edgeEvaluated);
		if (tempBestCut != -1) {
			bestcut = tempBestCut;
			orderedClusterIdsAfterBestCut = currentBestLocalOrdering;
			return new double[] { bestMeasureCut, totalMeasureBeforeCut };
		}

		if (tr.measure.isToMinimizeForPartition()) {
			return new double[] { Double.POSITIVE_INFINITY,
					Double.POSITIVE_INFINITY };
		} else {
			return new double[] { Double.NEGATIVE_INFINITY,
					Double.NEGATIVE_INFINITY };
		}
	}

	/**
	 * Turns on the region connectivity check and the printing of each move in fineTune.
	 */
	private boolean debug = false;

	/**
	 * Active only with debug: takes the first pair of adjacent units in different regions as seeds
	 * and ends the process if the within-region graphs grown from them do not reach every unit.
	 */
	@SuppressWarnings("rawtypes")
	private void checkRegionContiguity(int[] regionids, Vector[] neighbors,
			Vector[] nbsWithinRegion) {
		if (debug) {

			int seed1 = -1, seed2 = -1;
			for (int i = 0; i < neighbors.length; i++) {
				for (int e = 0; e < neighbors[i].size(); e++) {
					int nb = (Integer) neighbors[i].elementAt(e);
					if (regionids[i] != regionids[nb]) {
						seed1 = i;
						seed2 = nb;
						break;
					}
				}
				if (seed1 != -1)
					break;
			}
			boolean connected = checkRegionConnectivity(seed1, seed2,
					nbsWithinRegion);
			if (!connected) {
				System.out.flush();
				output.err("one of the two regions is not connected!\n");
				System.out.println();
				for (int i = 0; i < regionids.length; i++) {
					System.out.println(regionids[i]);
				}
				System.out.println("Exit.");
				System.exit(0);
			}
		}
	}

	/**
	 * One stack shared by all nodes and all traceSubGraph calls.
	 */
	private static Stack stack = new Stack(3000);

	/**
	 * Iterative depth-first fill on the shared stack: it sets fillValue on the root and on every
	 * node reachable from it whose flag still equals nullValue, never entering ignoreId. Flags are
	 * set on pop, so a node can be pushed more than once, and popping it again only rewrites the
	 * same value. Callers reset flags to nullValue first.
	 */
	@SuppressWarnings("rawtypes")
	protected static void traceSubGraph(int root, int ignoreId,
			Vector[] nodeNeighbors, int[] flags, int fillValue, int nullValue) {
		if (stack.size() != 0)
			System.err.print("Stack is not empty!");
		stack.pushIn(root);
		while (stack.size() > 0) {
			int obj = (Integer) stack.popOut();
			flags[obj] = fillValue;
			int nn = nodeNeighbors[obj].size();
			for (int i = 0; i < nn; i++) {
				int neighbor = (Integer) nodeNeighbors[obj].elementAt(i);
				if (neighbor != ignoreId && flags[neighbor] == nullValue) {
					stack.pushIn(neighbor);
				}
			}
		}
	}

	/**
	 * Recursive fill limited to a subset: flags are indexed by subset position, and a neighbor of
	 * root is marked and followed only if it appears among the first setsize subset entries with
	 * its flag still nullValue.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private static void traceSubset(int root, Vector[] nodeNeighbors,
			int[] subset, int setsize, int[] flags, int fillValue, int nullValue) {

		int nn = nodeNeighbors[root].size();
		for (int i = 0; i < nn; i++) {
			int neighbor = (Integer) nodeNeighbors[root].elementAt(i);
			for (int s = 0; s < setsize; s++) {
				if (neighbor == subset[s] && flags[s] == nullValue) {
					flags[s] = fillValue;
					traceSubset(subset[s], nodeNeighbors, subset, setsize,
							flags, fillValue, nullValue);
				}
			}
		}
	}

	/**
	 * Fills the within-region graph from one seed in each region, labeling units with the seed id.
	 * Within-region lists never cross regions, so both regions are connected exactly when no unit
	 * is left at -999.
	 */
	@SuppressWarnings("rawtypes")
	private boolean checkRegionConnectivity(int seed1, int seed2,
			Vector[] nbsWithinRegion) {
		int[] flags = new int[nbsWithinRegion.length];
		int nullValue = -999;
		Arrays.fill(flags, nullValue);

		traceSubGraph(seed1, -1, nbsWithinRegion, flags, seed1, nullValue);

		traceSubGraph(seed2, -1, nbsWithinRegion, flags, seed2, nullValue);

		boolean connected = true;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] == nullValue) {
				connected = false;
				break;

			}
		}
		return connected;
	}

}
