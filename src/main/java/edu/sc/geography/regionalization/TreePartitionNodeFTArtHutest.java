/*
 * Splits a set of spatial units into two by cutting one edge of a spanning tree over them, picking
 * the edge whose removal best improves the partition measure while both sides meet the population
 * limits. The first constructor builds local contiguity, hands the data to the regionalizer in tr
 * and takes back its ordering and tree edges. The second constructor receives tree edges already
 * in global ids. Both then call findBestCut, which fills bestcut and the ordering after the cut.
 * getTwoSubTrees turns the two sides into child nodes, and compareTo lets callers rank nodes by
 * their best cut value.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.regionalization.si.MeasureSI;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.Stack;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class TreePartitionNodeFTArtHutest implements Comparable {

	/**
	 * Sentinel constants; NULLINT sits one below Integer.MAX_VALUE so the two never collide.
	 */
	private static final int MOVED = Integer.MAX_VALUE;
	private static final int NULLINT = MOVED - 1;

	private boolean debug = false;

	/**
	 * Index is the local id and value is the global id; every local-to-global translation in this
	 * class goes through this array.
	 */
	private int[] globalIDsLocalOrder;
	/**
	 * One row per tree edge, holding the global ids of its two endpoints.
	 */
	protected int[][] treeID;

	/**
	 * Best cut value, or the worst value for the measure's direction (positive infinity when
	 * minimizing, negative otherwise) when the node has one unit or no edge passes the population
	 * constraints.
	 */
	private double _measureDiffAfterBestCut;
	private double _totalMeasureBeforeCut;
	/**
	 * After a cut, entries before bestcut form one side and the rest form the other side.
	 */
	private int[] orderedLocalIdsAfterBestCut;
	private int[] orderedGlobalIdsAfterBestCut;
	/**
	 * Size of the first side of the best cut; -1 means no cut was chosen, which disables
	 * getTwoRegions, getTwoSubTrees and isCutable.
	 */
	private int bestcut = -1;
	private TreePartitionFTArtHutest tr;
	/**
	 * Child nodes, built once on demand and cached.
	 */
	private TreePartitionNodeFTArtHutest[] subtrees;
	private int finetuningType = 0;
	/**
	 * When true, the measure is treated as MeasureSI and the subset-based calculations replace the
	 * whole-data ones.
	 */
	public static boolean trueHierarchy = false;
	private SystemOutputNonstatic output;
	protected GenericEdge[] treeEdges;

	public static int stoppingRule;

	static int tabuTenureLow;
	static int tabuTenureHigh;
	static int tabuK = 5;
	static float percentLow = 0.15f;
	static float percentHigh = 0.15f;

	public TreePartitionNodeFTArtHutest(
			int[] global_dataids,
			TreePartitionFTArtHutest tr,
			int finetuning_type,
			SystemOutputNonstatic output) throws Exception {
		int n = global_dataids.length;
		globalIDsLocalOrder = new int[n];
		// The ids are copied, so the caller's array is not referenced by this node.
		System.arraycopy(global_dataids, 0, globalIDsLocalOrder, 0, n);
		this.tr = tr;
		this.finetuningType = finetuning_type;
		this.output = output;

		// A single unit cannot be cut, so bestcut stays -1 and no tree is built.
		if (n == 1) {
			orderedGlobalIdsAfterBestCut = new int[] { global_dataids[0] };
			orderedLocalIdsAfterBestCut = new int[1];
			if (tr.measure.isToMinimizeForPartition()) {
				_measureDiffAfterBestCut = Double.POSITIVE_INFINITY;
			} else {
				_measureDiffAfterBestCut = Double.NEGATIVE_INFINITY;
			}
			return;
		}

		Hashtable[] contiguityMatrix = new Hashtable[globalIDsLocalOrder.length];
		Vector[] geoNeighbors = new Vector[globalIDsLocalOrder.length];
		int hashsize = 0;
		for (int i = 0; i < globalIDsLocalOrder.length; i++) {
			hashsize += tr.contiguity[globalIDsLocalOrder[i]].size();
		}
		// Average neighbour count plus one, used only to size the tables. For example, 3 units
		// with 4, 6 and 2 neighbours give 12/3+1 = 5, so each Hashtable starts at capacity 25 and
		// each Vector at 5.
		hashsize = hashsize / globalIDsLocalOrder.length + 1;
		for (int i = 0; i < globalIDsLocalOrder.length; i++) {
			contiguityMatrix[i] = new Hashtable(hashsize * 5);
			geoNeighbors[i] = new Vector(hashsize);
		}

		// This runs before the ...FromSubset and expectation-matrix calls further down.
		if (trueHierarchy) {
			MeasureSI m = (MeasureSI) tr.measure;
			m.processFlowMatrixSubset(globalIDsLocalOrder);
		}

		Integer val = new Integer(1);
		// Each unordered pair is tested once, against the global contiguity of the first unit, and
		// is recorded in both directions using local indices.
		for (int i = 0; i < globalIDsLocalOrder.length; i++) {
			for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {
				if (tr.contiguity[globalIDsLocalOrder[i]].containsKey(globalIDsLocalOrder[k])) {
					contiguityMatrix[i].put(k, val);
					contiguityMatrix[k].put(i, val);
					geoNeighbors[i].add(k);
					geoNeighbors[k].add(i);
				}
			}
		}

		output.println("\tHierarchical Clustering with " + tr.reg + " ...");

		// Three data cases are handled: cell instances, a dissimilarity matrix, or neither. In the
		// last case the constructor returns with no tree and bestcut of -1.
		if (tr.datacells != null) {
			BasicCell[] cells = new BasicCell[n];
			for (int i = 0; i < n; i++) {
				cells[i] = tr.datacells[globalIDsLocalOrder[i]];
				// Renumbers the shared cell objects to local ids in place, so the tree edges the
				// regionalizer returns carry local ids. This changes the entries of tr.datacells.
				cells[i].changeID(i);
			}
			tr.reg.setDataByInstances(cells, contiguityMatrix, null);
		} else if (tr.dissimilaritymatrix == null) {
			System.out.println("NO DATA, neither multivariate data nor dissimilairty matrix. ");

			return;
		} else { //dissimilarity matrix
			// The diagonal stays 0 from array initialisation.
			float[][] dissimilarity = new float[n][n];
			if (!trueHierarchy) {
				for (int i = 0; i < n; i++) {
					for (int k = i + 1; k < n; k++) {
						dissimilarity[i][k] = tr.dissimilaritymatrix[globalIDsLocalOrder[i]][globalIDsLocalOrder[k]];
						dissimilarity[k][i] = dissimilarity[i][k];
					}
				}
			} else {
				//create dissimilarity matrix
				float max = -2.1474836E9f;
				for (int i = 0; i < n; i++) {
					for (int k = i + 1; k < n; k++) {
						// Adding both directions makes the matrix symmetric even when the measure
						// between two units is not.
						dissimilarity[i][k] = dissimilarity[k][i] = (float) ((MeasureSI) tr.measure).calculateBetweenUnitMeasureFromSubset(globalIDsLocalOrder[i], globalIDsLocalOrder[k])//both directions, to account for asymmetry
				            + (float) ((MeasureSI) tr.measure).calculateBetweenUnitMeasureFromSubset(globalIDsLocalOrder[k], globalIDsLocalOrder[i]);  
						if (max < dissimilarity[i][k]) {
							max = dissimilarity[i][k];
						}
					}
				}
				// Turns a similarity into a non-negative distance by subtracting it from the
				// largest value. For example, pair values 2, 5 and 9 become 7, 4 and 0, so the
				// most similar pair becomes the closest.
				if (!tr.measure.isDissimillarityForClustering()) //convert to "dissimilarity" measure (a positive measure)
				{
					for (int i = 0; i < n; i++) {
						dissimilarity[i][i] = 0;
						for (int j = i + 1; j < n; j++) {
							dissimilarity[i][j] = max - dissimilarity[i][j];
							dissimilarity[j][i] = dissimilarity[i][j];
						}
					}
				}
			}
			// In this branch tr.measure must be a MeasureSI even when trueHierarchy is false,
			// because of these casts.
			double[][] exMatrix = ((MeasureSI) tr.measure).getBetweenUnitExpectationMatrix(globalIDsLocalOrder,
					trueHierarchy);
			double[][] flowMatrix = ((MeasureSI) tr.measure).getBetweenUnitFlowMatrix(globalIDsLocalOrder);
			tr.reg.setDataByMatrix(contiguityMatrix, dissimilarity, null, exMatrix, flowMatrix);
		}

		// This regionalizer ordering becomes the localIds array that findBestCut walks.
		int[] orderedLocalIds = tr.reg.getOrderingResult();
		treeEdges = tr.reg.getTreeEdges();

		//get edges (id is local ids)
		treeID = new int[treeEdges.length][2];
		IDPair[] localEdges = new IDPair[treeEdges.length];
		Vector[] treeNeighbors = new Vector[n]; // neighbors won't change throughout
		for (int i = 0; i < n; i++) {
			treeNeighbors[i] = new Vector(5);
		}
		System.out.println("Tree Edges: ");
		for (int k = 0; k < treeEdges.length; k++) {
			// Endpoint ids here are local indices, because of the cell renumbering or the matrix
			// indices.
			localEdges[k] = new IDPair((treeEdges[k].getOrg()).getId(), (treeEdges[k].getDest()).getId(), k);
			
			treeNeighbors[localEdges[k].oid].add(localEdges[k].did);
			treeNeighbors[localEdges[k].did].add(localEdges[k].oid);
			
			// treeID keeps global ids, translated through globalIDsLocalOrder.
			treeID[k][0] = globalIDsLocalOrder[localEdges[k].oid];
			treeID[k][1] = globalIDsLocalOrder[localEdges[k].did];
			}

		output.println("\tTree Partitioning to optimize measure ...");

		double[] temp = findBestCut(orderedLocalIds, localEdges, treeNeighbors, globalIDsLocalOrder);
		if (temp != null) {
			_measureDiffAfterBestCut = temp[0];
			_totalMeasureBeforeCut = temp[1];
			System.out.println(temp[0]);
		}

	}

	/**
	 * Used for child nodes when a single tree is kept: the edges come from the parent and are
	 * expressed in global ids.
	 */
	public TreePartitionNodeFTArtHutest(
			GenericEdge[] globalTreeEdges,
			int[] global_dataids,
			TreePartitionFTArtHutest tr,
			int finetuning_type,
			SystemOutputNonstatic output) throws Exception {
		int n = global_dataids.length;
		globalIDsLocalOrder = new int[n];
		System.arraycopy(global_dataids, 0, globalIDsLocalOrder, 0, n);
		this.tr = tr;
		this.finetuningType = finetuning_type;
		this.output = output;
		treeEdges = globalTreeEdges;

		if (n == 1) {
			orderedGlobalIdsAfterBestCut = new int[] { global_dataids[0] };
			orderedLocalIdsAfterBestCut = new int[1];
			if (tr.measure.isToMinimizeForPartition()) {
				_measureDiffAfterBestCut = Double.POSITIVE_INFINITY;
			} else {
				_measureDiffAfterBestCut = Double.NEGATIVE_INFINITY;
			}
			return;
		}

		int[] localIds = new int[n];
		// The lookup array is sized to the largest global id plus one. Only slots for this node's
		// units are filled, so every edge endpoint must belong to this node.
		int maxGlobalId = MathUtil.getMax(globalIDsLocalOrder);
		int[] globalToLocalId = new int[maxGlobalId + 1];
		for (int i = 0; i < n; i++) {
			localIds[i] = i;
			globalToLocalId[globalIDsLocalOrder[i]] = i;
		}

		//get edges (id is local ids)
		treeID = new int[treeEdges.length][2];
		IDPair[] localEdges = new IDPair[treeEdges.length];
		Vector[] treeNeighbors = new Vector[n]; // neighbors won't change throughout
		for (int i = 0; i < n; i++) {
			treeNeighbors[i] = new Vector(5);
		}
		System.out.println("Tree Edges: ");

		for (int k = 0; k < treeEdges.length; k++) {
			// Edge endpoints are already global ids here, so they are stored without translation.
			treeID[k][0] = treeEdges[k].getOrg().getId();
			treeID[k][1] = treeEdges[k].getDest().getId();

			int localO = globalToLocalId[treeEdges[k].getOrg().getId()];
			int localD = globalToLocalId[treeEdges[k].getDest().getId()];
			localEdges[k] = new IDPair(localO, localD, k);
			treeNeighbors[localO].add(localD);
			treeNeighbors[localD].add(localO);
		}
		output.println("\tTree Partitioning to optimize measure ...");

		// The local ids are simply 0 to n-1, in the order of global_dataids.
		double[] temp = findBestCut(localIds, localEdges, treeNeighbors, globalIDsLocalOrder);
		if (temp != null) {
			_measureDiffAfterBestCut = temp[0];
			_totalMeasureBeforeCut = temp[1];
			System.out.println(temp[0]);
		}
	}

	/**
	 * Tries every tree edge as a cut. Removing one edge of a tree leaves two components: the oid
	 * side is listed first and the did side after it. The method returns {best measure, total
	 * measure before cut}, or two worst-value infinities when no edge satisfies the population
	 * rule.
	 */
	private double[] findBestCut(
			int[] localIds,
			IDPair[] localEdges,
			Vector[] treeNeighbors,
			int[] globalIds) throws Exception {

		int[] orderedLocalIds = new int[localIds.length];
		int[] orderedGlobalIds = new int[localIds.length];
		int[] currentBestLocalOrdering = new int[localIds.length];
		int[] currentBestGlobalOrdering = new int[localIds.length];

		//evaluate every edge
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

		// The total of each control population over all units of this node, used to get the other
		// side's population by subtraction.
		double[] totalpop = new double[tr.minregionpop.length];
		double[][] population = tr.controlPop;
		for (int i = 0; i < localIds.length; i++) {
			for (int k = 0; k < totalpop.length; k++) {
				totalpop[k] += population[globalIds[localIds[i]]][k];
			}
		}

		// Builds per-node incident edge lists in two passes: count the degrees, then fill the
		// lists. For example, edges 0:(0,1) and 1:(1,2) give counts [1,2,1].
		int[] countEdges = new int[localIds.length];
		for (int e = localEdges.length - 1; e >= 0; e--) {
			int nodeId = localEdges[e].oid;
			countEdges[nodeId]++;
			nodeId = localEdges[e].did;
			countEdges[nodeId]++;
		}

		int[][] nodeEdges = new int[localIds.length][];
		for (int i = 0; i < localIds.length; i++) {
			nodeEdges[i] = new int[countEdges[i]];
		}

		// The counters restart at zero as fill cursors. After this loop they equal the degrees
		// again, which the breadth-first loop relies on.
		countEdges = new int[localIds.length];
		for (int e = localEdges.length - 1; e >= 0; e--) {
			int nodeId = localEdges[e].oid;
			nodeEdges[nodeId][countEdges[nodeId]++] = e;
			nodeId = localEdges[e].did;
			nodeEdges[nodeId][countEdges[nodeId]++] = e;
		}

		// breadth-first ordering of the edges, starting from the last one
		int[] bfOrderedEdges = new int[localEdges.length];
		bfOrderedEdges[0] = localEdges.length - 1; //anchored
		boolean[] processed = new boolean[localEdges.length];
		processed[localEdges.length - 1] = true;
		int cursor = 0;
		int bfOrder = 1;
		int edgeIdx = 0;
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

		int[] flags = new int[localIds.length];
		int count;
		int tempCut = -1;
		int bestEdge = -1;
		int edgeEvaluated = 0;
		double pop[] = new double[tr.minregionpop.length];

		// Edges are evaluated in breadth-first order, so ties in the measure go to the edge met
		// earliest in this walk.
		for (int e = 0; e < bfOrderedEdges.length; e++) {
			int oid = localEdges[bfOrderedEdges[e]].oid;
			int did = localEdges[bfOrderedEdges[e]].did;
			count = 0;

			for (int k = 0; k < pop.length; k++) {
				pop[k] = 0;
			}

			//create subgraph -- oid
			Arrays.fill(flags, -999);
			// Floods from oid while refusing to step onto did. In a tree, did is reachable from
			// oid only through the cut edge, so this marks exactly the oid side.
			traceSubGraph(oid, did, treeNeighbors, flags, 1, -999);
			for (int i = 0; i < flags.length; i++) {
				if (flags[i] == 1) {
					orderedLocalIds[count] = i;
					orderedGlobalIds[count] = globalIds[i];
					count++;
					for (int k = 0; k < pop.length; k++) {
						pop[k] += population[globalIds[i]][k];
					}
				}
			}
			// The oid side's size, used as the split position in the ordering.
			tempCut = count;

			boolean constSatflag = true;
			// With operLogic 0, every control variable must reach the minimum (>=) on both sides.
			// Otherwise at least one variable must strictly exceed it on both sides. For example,
			// with a minimum of 100 a side of exactly 100 passes the first rule but not the
			// second.
			if (tr.operLogic == 0) {
				for (int k = 0; k < pop.length; k++) {
					if (pop[k] < tr.minregionpop[k] || totalpop[k] - pop[k] < tr.minregionpop[k]) {
						constSatflag = false;
					}
				}
			} else {
				constSatflag = false;
				for (int k = 0; k < pop.length; k++) {
					if (pop[k] > tr.minregionpop[k] && totalpop[k] - pop[k] > tr.minregionpop[k]) {
						constSatflag = true;
					}
				}
			}

			if (constSatflag) {
				edgeEvaluated++;
				//create subgraph -- did
				Arrays.fill(flags, -999);
				// The did side is appended after the oid side, completing the ordering.
				traceSubGraph(did, oid, treeNeighbors, flags, 1, -999);
				for (int i = 0; i < flags.length; i++) {
					if (flags[i] == 1) {
						orderedLocalIds[count] = i;
						orderedGlobalIds[count] = globalIds[i];
						count++;
					}
				}

				// Both sides together must cover every unit of the node, otherwise the tree walk
				// was inconsistent.
				if (count != localIds.length) {
					throw new Exception("count != localOrdering.length: " + count + "/" + localIds.length);
				}

				//evaluate measure
				if (trueHierarchy) {
					MeasureSI m = (MeasureSI) tr.measure;
					// The two sides are passed as index ranges [0,tempCut) and [tempCut,n) of the
					// same ordering.
					temp = m.calculateMeasureDifferenceIfCutFromSubset(orderedGlobalIds, 0, tempCut, tempCut,
							localIds.length);
				} else {
					temp = tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIds, 0, tempCut, tempCut,
							localIds.length);
				}

				double measureValue = temp[0];
				//store the best
				if ((tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut)
						|| (!tr.measure.isToMinimizeForPartition() && measureValue > bestMeasureCut)) {
					tempBestCut = tempCut;
					// Copies are needed because the working arrays are overwritten for the next
					// edge.
					System.arraycopy(orderedLocalIds, 0, currentBestLocalOrdering, 0, localIds.length);
					System.arraycopy(orderedGlobalIds, 0, currentBestGlobalOrdering, 0, localIds.length);
					bestMeasureCut = measureValue;
					// The before-cut total is taken only when the measure returns a second value.
					if (temp.length > 1)
						totalMeasureBeforeCut = temp[1];
					bestEdge = e;
				}
			}
		}

		System.out.println("bestEdge = " + bestEdge + ", evaluated: " + edgeEvaluated);

		// The node's cut fields are set only when some edge passed the constraints.
		if (tempBestCut != -1) {
			bestcut = tempBestCut;
			orderedLocalIdsAfterBestCut = currentBestLocalOrdering;
			orderedGlobalIdsAfterBestCut = currentBestGlobalOrdering;
			return new double[] { bestMeasureCut, totalMeasureBeforeCut };
		}
		if (tr.measure.isToMinimizeForPartition()) {
			return new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		} else {
			return new double[] { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		}

	}

	private void checkRegionContiguity(
			int[] regionids,
			Vector[] neighbors,
			Vector[] nbsWithinRegion) {
		// Runs only in debug mode. It seeds from the first neighbouring pair that lies in
		// different regions, checks that both regions are connected, and ends the process when
		// they are not.
		if (debug) {
			int seed1 = -1;
			int seed2 = -1;
			for (int i = 0; i < neighbors.length; i++) {
				for (int e = 0; e < neighbors[i].size(); e++) {
					int nb = (Integer) neighbors[i].elementAt(e);
					if (regionids[i] != regionids[nb]) {
						seed1 = i;
						seed2 = nb;
						break;
					}
				}
				if (seed1 != -1) {
					break;
				}
			}

			boolean connected = checkRegionConnectivity(seed1, seed2, nbsWithinRegion);
			if (!connected) {
				System.out.flush();
				output.err("one of the two regions is not connected!\n");
				//debug
				System.out.println();
				for (int i = 0; i < regionids.length; i++) {
					System.out.println(regionids[i]);
				}
				System.out.println("Exit.");
				System.exit(0); //debug
			}
		}
	}

	private static Stack stack = new Stack(3000);

	/**
	 * Iterative depth-first flood over a shared static stack. It marks with fillValue every node
	 * reachable from root without passing through ignoreId, visiting only nodes still flagged
	 * nullValue. Marking happens on pop, so a node may be pushed twice; the repeat only re-marks
	 * it.
	 */
	protected static void traceSubGraph(
			int root,
			int ignoreId,
			Vector[] nodeNeighbors,
			int[] flags,
			int fillValue,
			int nullValue)
	{
		// The stack is static and shared by every call and instance, so leftover entries from an
		// earlier call are reported here.
		if (stack.size() != 0) {
			System.err.print("Stack is not empty!");
		}
		stack.pushIn(root);
		
		while (stack.size() > 0) {
			int obj = (Integer) stack.popOut();
			flags[obj] = fillValue;
			int nn = nodeNeighbors[obj].size();
			for (int i = 0; i < nn; i++) {
				int neighbor = (Integer) nodeNeighbors[obj].elementAt(i);
				if ((neighbor != ignoreId) && (flags[neighbor] == nullValue)) {
					stack.pushIn(neighbor);
				}
			}
		}

	}

	//Only check connectivity within the subset elements. The subset is a set of index into
	// geographies, and flags[] is indexed as the same as subset[]

	private static void traceSubset(
			int root,
			Vector[] nodeNeighbors,
			int[] subset,
			int setsize,
			int[] flags,
			int fillValue,
			int nullValue)
	{

		// Recursive flood limited to the subset: flags are indexed by subset position, each
		// neighbour is matched by a linear scan of the subset, and the root itself is not flagged.
		int nn = nodeNeighbors[root].size();
		for (int i = 0; i < nn; i++) {
			int neighbor = (Integer) nodeNeighbors[root].elementAt(i);
			for (int s = 0; s < setsize; s++) {
				if ((neighbor == subset[s]) && (flags[s] == nullValue)) {
					flags[s] = fillValue;
					traceSubset(subset[s], nodeNeighbors, subset, setsize, flags, fillValue, nullValue);
				}
			}

		}

	}

	/**
	 * Floods both regions from their seeds over within-region links. Both regions are connected
	 * exactly when no unit keeps the null flag.
	 */
	private boolean checkRegionConnectivity(int seed1, int seed2, Vector[] nbsWithinRegion) {
		int[] flags = new int[nbsWithinRegion.length];
		int nullValue = -999;
		Arrays.fill(flags, nullValue);
		traceSubGraph(seed1, -1, nbsWithinRegion, flags, seed1, nullValue);
		traceSubGraph(seed2, -1, nbsWithinRegion, flags, seed2, nullValue);

		boolean connected = true;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] == nullValue)
			{
				connected = false;
				break;
			}
		}

		return connected;
	}

	/**
	 * get 2 subtree nodes after best cut
	 * if don't do bipartitioning, no subtree nodes.
	 */
	protected TreePartitionNodeFTArtHutest[] getTwoSubTrees() throws Exception {
		// Children are built once; later calls return the cached pair.
		if (subtrees != null) {
			return subtrees;
		}

		if (orderedGlobalIdsAfterBestCut != null && bestcut != -1) {
			int[] branchOrderingLeft = new int[bestcut];
			System.arraycopy(orderedGlobalIdsAfterBestCut, 0, branchOrderingLeft, 0, bestcut);
			int[] branchOrderingRight = new int[orderedGlobalIdsAfterBestCut.length - bestcut];
			System.arraycopy(orderedGlobalIdsAfterBestCut, bestcut, branchOrderingRight, 0, branchOrderingRight.length);

			TreePartitionNodeFTArtHutest tree1;
			TreePartitionNodeFTArtHutest tree2;

			// In single-tree mode each side keeps its own edges. A tree split by one edge leaves
			// size minus one edges per side, so 5 units split 2/3 give 1 and 2 edges.
			if (tr.singletree) {
				GenericEdge[] edgesLeft = new GenericEdge[branchOrderingLeft.length - 1];
				GenericEdge[] edgesRight = new GenericEdge[branchOrderingRight.length - 1];
				regroupEdges(treeEdges, edgesLeft, branchOrderingLeft, edgesRight, branchOrderingRight);
				tree1 = new TreePartitionNodeFTArtHutest(edgesLeft, branchOrderingLeft, tr, finetuningType, output);
				tree2 = new TreePartitionNodeFTArtHutest(edgesRight, branchOrderingRight, tr, finetuningType, output);
			} else {
				tree1 = new TreePartitionNodeFTArtHutest(branchOrderingLeft, tr, finetuningType, output);
				tree2 = new TreePartitionNodeFTArtHutest(branchOrderingRight, tr, finetuningType, output);
			}

			subtrees = new TreePartitionNodeFTArtHutest[] { tree1, tree2 };
		}

		return subtrees;
	}

	// splits the tree edges into the two sides of the cut
	private void regroupEdges(
			GenericEdge[] treeEdges,
			GenericEdge[] edgesLeft,
			int[] globalIdsLeft,
			GenericEdge[] edgesRight,
			int[] globalIdsRight) {

		int maxId = MathUtil.getMax(globalIdsLeft);
		int temp = MathUtil.getMax(globalIdsRight);
		if (maxId < temp) {
			maxId = temp;
		}

		// Marks left units with -1 and right units with 1. An edge goes to a side only when both
		// of its ends carry that side's flag; any other edge counts as cut.
		int[] treeFlags = new int[maxId + 1];
		for (int i = 0; i < globalIdsLeft.length; i++) {
			treeFlags[globalIdsLeft[i]] = -1;
		}
		for (int i = 0; i < globalIdsRight.length; i++) {
			treeFlags[globalIdsRight[i]] = 1;
		}

		int leftCount = 0;
		int rightCount = 0;
		int cutCount = 0;
		for (int i = 0; i < treeEdges.length; i++) {
			int oid = treeEdges[i].getOrg().getId();
			int did = treeEdges[i].getDest().getId();
			if (treeFlags[oid] == -1 && treeFlags[did] == -1) {
				edgesLeft[leftCount++] = treeEdges[i];
			} else if (treeFlags[oid] == 1 && treeFlags[did] == 1) {
				edgesRight[rightCount++] = treeEdges[i];
			} else {
				cutCount++;
			}
		}
		// Exactly one cut edge is expected. A different count only prints a stack trace and does
		// not stop the split.
		try {
			if (cutCount == 0)
				throw new Exception("Didn't find the cut edge?!");
			if (cutCount > 1)
				throw new Exception("Find more than one cut edges?!");
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * get two regions after best cut
	 * if don't do bipartitioning, return null
	 */
	public int[][] getTwoRegions() {
		// Returns the two sides as global-id arrays, or null when no cut was chosen.
		if (orderedGlobalIdsAfterBestCut == null || bestcut == -1)
			return null;

		int[][] tworegions = new int[2][];
		int len1 = bestcut;
		int len2 = orderedGlobalIdsAfterBestCut.length - bestcut;
		tworegions[0] = new int[len1];
		tworegions[1] = new int[len2];
		System.arraycopy(orderedGlobalIdsAfterBestCut, 0, tworegions[0], 0, len1);
		System.arraycopy(orderedGlobalIdsAfterBestCut, len1, tworegions[1], 0, len2);
		return tworegions;
	}

	public double getMeasureDiffIfCut() {
		return _measureDiffAfterBestCut;
	}

	public double getTotalMeasureBeforeCut() {
		return _totalMeasureBeforeCut;
	}

	public int[] getOrderedGlobalIds() {
		return orderedGlobalIdsAfterBestCut;
	}

	/**
	 * Returns the global ids in local order, where the array index is the local id.
	 */
	public int[] getLocalIds() {
		return globalIDsLocalOrder;
	}

	public int[][] getTreeID() {
		return treeID;
	}

	/**
	 * Orders nodes by ascending best cut value; equal values, including a NaN on either side,
	 * compare as 0.
	 */
	@Override
	public int compareTo(Object o) // this is used for sort TreeNodes
	{
		if (_measureDiffAfterBestCut < ((TreePartitionNodeFTArtHutest) o).getMeasureDiffIfCut()) {
			return -1;
		} else if (_measureDiffAfterBestCut > ((TreePartitionNodeFTArtHutest) o).getMeasureDiffIfCut()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Every cut that was found includes oid in its first side, so bestcut is at least 1 exactly
	 * when a cut exists.
	 */
	protected boolean isCutable() {
		if (bestcut < 1) {
			return false;
		} else {
			return true;
		}
	}
}
