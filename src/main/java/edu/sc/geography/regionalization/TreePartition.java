/*
 * Splits a spanning tree of data ids into up to maxRegNum regions by cutting one edge at a time,
 * and does all of this inside the constructor. Each tree edge becomes an IDPair, and the whole
 * tree becomes the root TreePartitionNode. A pool sorted by each node's best-cut measure supplies
 * the next subtree to split: the lowest when the Measure minimizes, otherwise the highest. The two
 * halves of each split go back into the pool, and the removed edge and measure change are logged
 * for each level. At the end, a label table records every id's region at every level.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericEdge;

import java.util.Arrays;

/**
 *	This class is a recursive binary tree partitioning algorithm 
 */
public class TreePartition {

	protected int[] global_ordering;
	protected IDPair[] global_edges;
	protected int maxRegNum;
	protected float minregionpop;
	protected double[] controlPop;
	
	protected boolean printResult;
	
	protected String clusteringMethodName;
	
	protected Measure measure;
	
	private int[][] regresult;	
	private float[] measurereduction;			//measure reduction when partitioning  	
	private float[] totalMeasure;				//total measure when level i 
	private IDPair[] deletedEdges;
	
	public TreePartition(int[] ordering, GenericEdge[] treeEdges, int maxRegNum, 
			boolean printResult, String clusteringMethodName, double[] controlPop, float minregionpop, Measure partitionMeasure) {
	
		IDPair[] allEdges = new IDPair[treeEdges.length];
		for(int k=0; k<treeEdges.length; k++)
		{
			// Keeps the edge's position k in treeEdges beside its two end ids.
			allEdges[k] = new IDPair(treeEdges[k].getOrg().getId(), treeEdges[k].getDest().getId(), k);
		}
		this.global_edges = allEdges;		
		
		this.global_ordering = ordering;
		this.maxRegNum = maxRegNum;
		this.printResult = printResult;
		this.clusteringMethodName = clusteringMethodName;
		this.controlPop = controlPop;
		this.minregionpop = minregionpop;
		this.measure = partitionMeasure;		
		// Must run before the root node is built, because the node's constructor already scores
		// cuts through this measure.
		measure.initializeBeforePartition(this);
//**** Partitioning ****//		
		
		//Partition trees:
		TreePartitionNode[] subtreePool = new TreePartitionNode[maxRegNum+1]; //pool for partitioned subtrees & unpartitioned subtrees 
		// Indexed by cut number from 1, so slot 0 stays empty. The relabeling pass below reads it
		// again.
		TreePartitionNode[] subtreeUsed = new TreePartitionNode[maxRegNum];	//partitioned subtrees 
		
		deletedEdges = new IDPair[maxRegNum];
		
		TreePartitionNode root = null;		
		try
		{
			root = new TreePartitionNode(ordering, allEdges, this);
		}catch (Exception ee) //this should never happen
		{
			ee.printStackTrace();
			// Leaves regresult and both measure arrays null.
			return; 
		}				
		
		subtreePool[0] = root;
		int numOfCandidateTrees = 1;
		
		measurereduction = new float[maxRegNum];
		totalMeasure = new float[maxRegNum];
		measurereduction[0] = 0;
		totalMeasure[0] = (float)root.getTotalMeasureBeforeCut();
		
		TreePartitionNode nextTreeToCut = null;
		
		System.out.println("\n"+ this.clusteringMethodName+ "\nRegionalizaiton.\n Level\tMeasure\tMeaureReduction");
		System.out.flush();
		System.out.println("Cut (" + "0)" + "\t" + totalMeasure[0] + "\t"+ measurereduction[0]);

		for(int k=1; k<maxRegNum; ++k) //cut
		{			
			// Because the pool is sorted ascending, the front holds the lowest best-cut measure
			// and the back the highest. When minimizing, the last entry is moved into slot 0,
			// which frees the last slot for the first new half.
			if (measure.isToMinimizeForPartition()) {
				nextTreeToCut = subtreePool[0];
				subtreePool[0] = subtreePool[numOfCandidateTrees-1];				
			}
			else
			{
				nextTreeToCut = subtreePool[numOfCandidateTrees-1];
			}
			subtreeUsed[k] = nextTreeToCut;						
			
			// Recorded before the split is tried, so on an early stop this slot holds the chosen
			// tree's edge, which is null if it had no qualifying cut.
			deletedEdges[k] = nextTreeToCut.getCuttedEdge();
			
			TreePartitionNode[] twotrees=null;
			try
			{
				twotrees = nextTreeToCut.getTwoSubTrees();
				// Null means no edge of the chosen tree leaves both sides at or above
				// minregionpop. The region count is then capped at k.
				if(twotrees == null)
				{
					System.out.println("Only " + k + " regions can be found with minimum size constraint = "+minregionpop);
					// Assigns the maxRegNum parameter, which sizes the label table below to k
					// columns.
					maxRegNum = k;
					break; //TODO: continue?
				}				
				measure.addPartition(this, twotrees[0].getLocalIds(), twotrees[1].getLocalIds());  
				 
			}catch (Exception ee)
			{
				ee.printStackTrace();
				System.out.println("Only " + k + " regions can be found; partitioning stopped at this level.");
				maxRegNum = k;
				break;
			}
	
			// The first half fills the freed last slot and the second is appended, so the pool
			// grows by one before it is re-sorted.
			subtreePool[numOfCandidateTrees-1] = twotrees[0];
			subtreePool[numOfCandidateTrees] = twotrees[1];
			numOfCandidateTrees++;		
//TODO: change Array to binary heap
			Arrays.sort(subtreePool, 0, numOfCandidateTrees);

			// The chosen tree's best-cut difference is added to the running total. For example, a
			// total of 10.0 and a difference of -2.5 give 7.5 at level k.
			measurereduction[k] = (float)subtreeUsed[k].getMeasureIfCut();			
			totalMeasure[k] = totalMeasure[k-1] + measurereduction[k];
			System.out.println("Cut (" + k + ")" + "\t" + totalMeasure[k] + "\t"+ measurereduction[k]);
		}
		
		//region label of each id
		int[][] mapresults = new int[ordering.length][maxRegNum];
		for(int i=0;i<mapresults.length; i++)
			for(int k=0; k<mapresults[0].length; k++)
				mapresults[i][k] = 1;		//color starts from 1
				
		int[] ids = null;
		int id=-1;
		// Replays the cuts in order. At cut t, every id in the second half gets label t+1 in
		// column t and beyond, and later cuts overwrite those columns for their own second halves.
		// With three regions, an id only in cut 1's second half reads 1,2,2, and one in cut 2's
		// second half reads 1,x,3.
		for(int t=1; t<maxRegNum; t++) //cut
		{
			TreePartitionNode subtree; 
			try
			{
				// Returns the halves cached during the partition loop, so no cut is searched
				// again.
				subtree = subtreeUsed[t].getTwoSubTrees()[1];
			}catch (Exception ee)
			{
			 	ee.printStackTrace();
			 	return;
			}
			ids = subtree.getLocalIds();
			for(int i=0; i<ids.length; i++)
			{
				id = ids[i];
				
				for(int k=t; k<mapresults[id].length; k++)
					mapresults[id][k] = t+1;		
			}			
		}
		
		if(printResult)
		{		
			System.out.print("\nID");
			for(int c=0; c<mapresults[0].length; c++)
				System.out.print("\t" + clusteringMethodName + (c+1));
			
			for(int r=0; r<mapresults.length; r++)
			{
				System.out.print("\n"+ r);
				for(int c=0; c< mapresults[r].length; c++)
				{
					System.out.print("\t" + (mapresults[r][c] ));
				}
			}
		}
		System.out.println();		
				
		regresult = mapresults;
	}
	
	public int[][] getResult()
	{
		return regresult;
	}
	
	public float[] getMeasureReduction()
	{
		return measurereduction;
	}
	public IDPair[] getRemovedEdges()
	{
		return deletedEdges;
	}
}
