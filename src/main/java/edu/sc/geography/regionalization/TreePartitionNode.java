/*
 * Represents one subtree during partitioning and, when constructed, tests every one of its edges
 * as a cut to find the best measure difference. For each edge, a depth-first trace collects the
 * ids on each side. Cuts that leave either side's controlPop total below the owner's minregionpop
 * are skipped. The remaining cuts have their edges split between the two sides and are scored by
 * the owner's Measure. The winning ordering and edge lists are kept so that getTwoSubTrees can
 * later build and cache the two child nodes, and nodes compare by their best score so the owner's
 * sorted pool can choose what to cut next.
 */
package edu.sc.geography.regionalization;

import java.util.Vector;

/**
 *	This class TreePartitionNode is a node of a binary tree
 */
public class TreePartitionNode implements Comparable {
	
	/**
	 * Holds an Integer sentinel when no cut qualifies: MAX_VALUE when minimizing, MIN_VALUE
	 * otherwise. Either way, such nodes sort to the end of the pool that the owner picks from
	 * last.
	 */
	private double _bestmeasure;	//measure value of the best cut
	/**
	 * Holds the measure's second value for the winning cut, or the starting sentinel when the
	 * measure returns only one value or no cut qualifies.
	 */
	private double _totalMeasureBeforeCut;
	
	//local here indicates a variable changes as the tree changes
	private int[] localDataIds;
	
	private IDPair[] localEdges;		//edges of this subtree
	
	/**
	 * The left side's ids fill the first bestcut slots and the right side's follow, each in
	 * ascending id order. Stays null when no cut qualifies.
	 */
	private int[] orderingAfterBestCut;
	private IDPair[] edgesLeftAfterBestCut;
	private IDPair[] edgesRightAfterBestCut;
	
	private int bestcut;
	private IDPair edgeToCut;
	
	TreePartition tr;
	
	TreePartitionNode[]  subtrees;
	
	public TreePartitionNode(int[] local_dataids, IDPair[] local_edges, TreePartition tr) 
	throws Exception 
	{
		// The arrays are copied, but the IDPair objects in them are shared.
		localDataIds = new int[local_dataids.length]; 
		System.arraycopy(local_dataids, 0, localDataIds, 0, local_dataids.length);		
		
		localEdges = new IDPair[local_edges.length];
		System.arraycopy(local_edges, 0, localEdges, 0, local_edges.length);
		
		this.tr = tr;
		
		double[] temp = findBestCut();
		_bestmeasure = temp[0];
		_totalMeasureBeforeCut = temp[1];
	}
	
	protected TreePartitionNode[]  getTwoSubTrees()
	throws Exception
	{	
		// Children are built once and cached, so later calls such as the owner's relabeling pass
		// get the same objects. Returns null when findBestCut found no qualifying edge.
		if (subtrees != null)
			return subtrees;
		
		if(orderingAfterBestCut != null)
		{
			int[] branchOrderingLeft = new int[bestcut];
			System.arraycopy(orderingAfterBestCut, 0, branchOrderingLeft,0, bestcut);
			
			 int[] branchOrderingRight = new int[localDataIds.length - bestcut];
			 System.arraycopy(orderingAfterBestCut, bestcut, branchOrderingRight,0, branchOrderingRight.length);
			 
		    // Each child runs its own full best-cut search during construction.
		    TreePartitionNode tree1 = new TreePartitionNode(branchOrderingLeft, edgesLeftAfterBestCut, tr);
		    TreePartitionNode tree2 = new TreePartitionNode(branchOrderingRight, edgesRightAfterBestCut, tr);
		    
		    subtrees = new TreePartitionNode[] {tree1, tree2};
		}
		
		return subtrees;		
	}
	
	public double getMeasureIfCut()
	{
		return _bestmeasure;
	}
	
	public double getTotalMeasureBeforeCut()
	{
		return _totalMeasureBeforeCut;
	}
	
	public int[] getLocalIds()
	{
		return localDataIds;
	}
		
	public IDPair[] getLocalEdges()
	{
		return localEdges;
	}

	public IDPair getCuttedEdge()
	{
		return edgeToCut;
	}
	
	public int compareTo(Object o)
	{
		// Orders nodes ascending by best-cut measure, with equal values comparing as 0.
		if(_bestmeasure <((TreePartitionNode)o).getMeasureIfCut())
			return -1;
		else if(_bestmeasure >((TreePartitionNode)o).getMeasureIfCut())
			return 1;
		else
		{
			return 0;		
		}			
	}
	
	/** 
	 *  find the best cut of this tree, which has the minimum or maximum value depending on the measure
	 */
	private double[] findBestCut() throws Exception {
		int[] tempOrdering = new int[localDataIds.length];
		IDPair[] tempEdgesLeft = new IDPair[localEdges.length];
		IDPair[] tempEdgesRight = new IDPair[localEdges.length];

		int[] currentBestOrdering = new int[localDataIds.length];
		IDPair[] currentBestEdgesLeft = new IDPair[localEdges.length];
		IDPair[] currentBestEdgesRight = new IDPair[localEdges.length];

		int countEdgesLeft = -1;
		int countEdgesRight = -1;

		int tempBestCut = -1;
		IDPair tempEdgeToCut = null;
		
		double totalMeasureBeforeCut;
		double bestMeasureCut;
		// Starts from the worst value for the direction so that the first qualifying cut wins. The
		// comparisons are strict, so on a tie the earliest edge is kept.
		if(tr.measure.isToMinimizeForPartition())
		{
			totalMeasureBeforeCut = Integer.MAX_VALUE;
			bestMeasureCut = Integer.MAX_VALUE;
		}
		else
		{
			totalMeasureBeforeCut = Integer.MIN_VALUE;
			bestMeasureCut = Integer.MIN_VALUE;
		}

		// find max id
		int maxid = -1;
		double totalpop = 0;
		double[] population = tr.controlPop;
		for (int i = 0; i < localDataIds.length; i++) {
			totalpop += population[localDataIds[i]];
			if (localDataIds[i] > maxid) {
				maxid = localDataIds[i];
			}
		}

		// get adjacency list
		Vector[] nodeNeighbors = new Vector[maxid + 1];
		for (int edge = 0; edge < localEdges.length; edge++) {
			int oid = localEdges[edge].oid;
			int did = localEdges[edge].did;

			if (nodeNeighbors[oid] == null)
				nodeNeighbors[oid] = new Vector(10);
			if (nodeNeighbors[did] == null)
				nodeNeighbors[did] = new Vector(10);
			nodeNeighbors[oid].add(new Integer(did));
			nodeNeighbors[did].add(new Integer(oid));

		}

		boolean[] flags = new boolean[maxid + 1];
		int count;
		int tempCut = -1;

		// Ids reachable from oid without passing through did form the left side. For example, on
		// the path 1-2-3 with edge (2,3), the left side is {1,2} and tempCut is 2.
		for (int e = 0; e < localEdges.length; e++) {
			int oid = localEdges[e].oid;
			int did = localEdges[e].did;

			int countLeft, countRight;

			// Tree one
			for (int i = 0; i < flags.length; i++)
				flags[i] = false;

			traceSubGraph(oid, did, nodeNeighbors, flags);
			count = 0;
			double pop = 0;
			for (int i = 0; i < flags.length; i++) {
				if (flags[i]) {
					tempOrdering[count] = i;
					count++;
					pop += population[i];
				}
			}
			tempCut = count;
			// can ignore it if pop is smaller than minregionpop
			if (pop < tr.minregionpop)
				continue; // go to next edge
			
			// Tree two
			if (!(totalpop - pop < tr.minregionpop)) {
				for (int i = 0; i < flags.length; i++)
					flags[i] = false;
				traceSubGraph(did, oid, nodeNeighbors, flags);
				for (int i = 0; i < flags.length; i++) {
					if (flags[i]) {
						tempOrdering[count] = i;
						count++;
					}
				}

				// In a tree, the two traces together reach every id exactly once. Any other count
				// means the edges do not form one connected tree over these ids.
				if (count != localDataIds.length) {
					throw new Exception(
							"count != localOrdering.length: " + count + "/" + localDataIds.length);
				}

				// set edges
				for (int i = 0; i < flags.length; i++)
					flags[i] = false;

				for (int i = 0; i < tempCut; i++)
					flags[tempOrdering[i]] = true;

				countLeft = 0;
				countRight = 0;

				for (int i = 0; i < localEdges.length; i++) {
					if (flags[localEdges[i].oid] && flags[localEdges[i].did]) {
						tempEdgesLeft[countLeft++] = localEdges[i];
					} else if (!flags[localEdges[i].oid]
							&& !flags[localEdges[i].did]) {
						tempEdgesRight[countRight++] = localEdges[i];
					}
				}
				
				// The indices passed mark the left side as tempOrdering positions 0 to tempCut and
				// the right side as tempCut to the end. The result carries the difference first
				// and optionally a total second.
				double[] temp = tr.measure.calculateMeasureDifferenceIfCut(tempOrdering, 0, tempCut, tempCut, localDataIds.length);
				double measureValue = temp[0];				
				if ((tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut) || 
						(!tr.measure.isToMinimizeForPartition() && measureValue > bestMeasureCut) ) {
					// record the best cut to date
					tempBestCut = tempCut;
					tempEdgeToCut = localEdges[e];

					// Copied because the temp buffers are overwritten by the next edge's trial.
					System.arraycopy(tempOrdering, 0, currentBestOrdering, 0, localDataIds.length);
					System.arraycopy(tempEdgesLeft, 0, currentBestEdgesLeft, 0,	countLeft);
					System.arraycopy(tempEdgesRight, 0, currentBestEdgesRight, 0, countRight);

					countEdgesLeft = countLeft;
					countEdgesRight = countRight;
					bestMeasureCut = measureValue;
					if(temp.length > 1) //save total measure
						totalMeasureBeforeCut = temp[1];		
				}
			}
		}

		// Trimmed copies of the winning edge lists become the children's edges.
		if (tempBestCut != -1) {
			bestcut = tempBestCut;
			edgeToCut = tempEdgeToCut;
			orderingAfterBestCut = currentBestOrdering ;
			edgesLeftAfterBestCut = new IDPair[countEdgesLeft];
			System.arraycopy(currentBestEdgesLeft, 0, edgesLeftAfterBestCut, 0, countEdgesLeft);
			edgesRightAfterBestCut = new IDPair[countEdgesRight];			
			System.arraycopy(currentBestEdgesRight, 0, edgesRightAfterBestCut, 0, countEdgesRight);
			return new double[]{bestMeasureCut, totalMeasureBeforeCut};
		}
		else
		{			
			// With no qualifying cut, both values are the direction's sentinel and
			// orderingAfterBestCut stays null.
			if(tr.measure.isToMinimizeForPartition())
				return new double[]{Integer.MAX_VALUE, Integer.MAX_VALUE};
			else
				return new double[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
		}
	}

	/**
	 * Recursive depth-first marking of root's component that never enters ignoreId. In a tree,
	 * this excludes exactly the far side of the tested edge.
	 */
	private void traceSubGraph(int root, int ignoreId, Vector[] nodeNeighbors, boolean[] flagResult)
	{
		int nn = nodeNeighbors[root].size();
		int neighbor;
		flagResult[root] = true;
		for (int i = 0; i < nn; i++) {
			neighbor = ((Integer) nodeNeighbors[root].elementAt(i)).intValue();
			if (neighbor == ignoreId || flagResult[neighbor])
				continue;
			flagResult[neighbor] = true;
			traceSubGraph(neighbor, ignoreId, nodeNeighbors, flagResult);
		}
	}
}
