/*
 * Runs the same greedy tree-cutting scheme as TreePartition. Here the root
 * TreePartitionNodeFTArtHutest is built from a contiguity table plus either data cells or a
 * dissimilarity matrix, and takes a fine-tuning mode. The constructor stores the inputs,
 * initializes the Measure, and partitions at once only when asked; otherwise startPartitioning
 * must be called before any getter returns data. startPartitioning keeps a pool of candidate
 * subtrees re-sorted after each split and cuts the first or last entry each round. It tells the
 * Measure of every split and records the measure change per level, the tree ID of each cut tree,
 * and every id's region label per level. All text goes to the supplied SystemOutputNonstatic.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.util.Arrays;
import java.util.Hashtable;

public class TreePartitionFTArtHutest {
	
	/**
	 * These are codes for finetuning_type, used here only to pick the header line. Any value other
	 * than the two tuning codes prints the no-fine-tuning header.
	 */
	public static final int NO_FINETUNING = 0;
	public static final int MONOTONE_TUNING = 111;
	public static final int FULL_FINETUNING = 222;
	
	protected int[] global_ordering;
	protected IDPair[] global_edges;
	protected int maxRegNum;
	protected double[] minregionpop;
	protected double[][] controlPop;
	protected BasicCell[] datacells;
	protected float[][] dissimilaritymatrix;
	protected Hashtable[] contiguity;
	protected Regionalization reg;
	protected int finetuning_type;
	
	protected Measure measure;
	protected int operLogic;
	
	protected int[][] regresult;	
	protected double[] measurereduction;			//measure reduction when partitioning  	
	protected double[] measurereExpected;			//Expected measure for comparing different sub-trees
	protected double[] totalMeasure;				//total measure when level i 
	protected boolean printresult;
	protected boolean singletree;
	/**
	 * Entry k-1 holds the tree ID of the subtree split by cut k. When only one region results, it
	 * holds the root's tree ID instead.
	 */
	protected int[][][] regTreeID;
	SystemOutputNonstatic output;
	
	public TreePartitionFTArtHutest(BasicCell[] cells, float[][] dissimilarityMatrix, Hashtable[] contiguity, Regionalization reg,
			Measure partitionMeasure, double[][] controlPop, double[] minpopulation, int operLogic,
			int maxRegNum, boolean printResult, int finetuning_type, boolean startPartitionRightaway,
			SystemOutputNonstatic output, boolean singletree) {
	
		// Rejects a non-square matrix or a contiguity table of another size. The check is skipped
		// when no matrix is given.
		if (dissimilarityMatrix!=null && (dissimilarityMatrix.length!=dissimilarityMatrix[0].length || contiguity.length!=dissimilarityMatrix.length))
		{
			System.err.println("Input matrix is wrong. ");
			throw new IllegalArgumentException("Input matrix is wrong. ");
		}	
				
		this.datacells = cells;

		dissimilaritymatrix = dissimilarityMatrix;
		this.maxRegNum = maxRegNum;
		this.controlPop = controlPop;
		this.minregionpop = minpopulation;
		this.contiguity = contiguity;		
		this.reg = reg;
		this.measure = partitionMeasure;		
		// Runs before finetuning_type, printresult, output, singletree and operLogic are assigned,
		// so those still hold their default values during this call.
		measure.initializeBeforePartition(this);
		
		this.finetuning_type = finetuning_type;
		
		this.printresult = printResult;
		this.output = output;
		this.singletree = singletree;
		this.operLogic = operLogic;
		
		// When false, regresult, totalMeasure and the other results stay null until
		// startPartitioning is called.
		if(startPartitionRightaway)
			this.startPartitioning();
	}
	
	public void startPartitioning()
	{		
//**** Partitioning ****//	

//prepare ordering:
		int[] ordering = new int[contiguity.length];
		if (datacells != null) {
			for (int i = 0; i < datacells.length; i++) {
				ordering[i] = datacells[i].getId();
			}
		} else {// using dissimilarity matrices
			for (int i = 0; i < contiguity.length; i++) {
				ordering[i] = i; // starting from 0.
			}
		}
		
//Partition trees:
		TreePartitionNodeFTArtHutest[] subtreePool = new TreePartitionNodeFTArtHutest[maxRegNum + 1]; // pool for partitioned subtrees
																						// & unpartitioned subtrees
		TreePartitionNodeFTArtHutest[] subtreeUsed = new TreePartitionNodeFTArtHutest[maxRegNum]; // partitioned
																				// subtrees
		TreePartitionNodeFTArtHutest root = null;
		try {
			if(finetuning_type==FULL_FINETUNING)
				output.println("Clustering, Partitioning, and FULL Fine Tuning:");
			else if(finetuning_type==TreePartitionFTArtHutest.MONOTONE_TUNING)
				output.println("Clustering, Partitioning, and MONOTONE Fine Tuning:");
			else
				output.println("Clustering and Partitioning (NO fine tuning): ");
			
			// Reports only the first entry of minregionpop, truncated to an int.
			output.println("Region Size >=" + Integer.toString((int)minregionpop[0]));	
			output.println("\n# of reigons = 1");
			root = new TreePartitionNodeFTArtHutest(ordering, this, finetuning_type, output);
			
		} catch (Exception ee) // this should never happen
		{
			ee.printStackTrace();
			// Returns with every result field still null.
			return;
		}
		
		subtreePool[0] = root;
		int numOfCandidateTrees = 1;
		measurereduction = new double[maxRegNum];
		totalMeasure = new double[maxRegNum];
		measurereduction[0] = 0;
		totalMeasure[0] = root.getTotalMeasureBeforeCut();

		TreePartitionNodeFTArtHutest nextTreeToCut = null;

		// Slot k-1 gets the tree ID of the tree picked at cut k, even when that tree proves
		// uncuttable. Only the first maxRegNum-1 slots are copied out afterwards, so that entry is
		// dropped when the run stops early.
		int[][][] temp_regTreeID = new int[maxRegNum - 1][][];

		// Partitioning trees:
		for (int k = 1; k < maxRegNum; ++k) {
			// Same pick rule as TreePartition: the first entry when minimizing, with the last
			// entry moved into its slot, otherwise the last entry.
			if (measure.isToMinimizeForPartition()) {
				nextTreeToCut = subtreePool[0];
				subtreePool[0] = subtreePool[numOfCandidateTrees - 1];
			} else {
				nextTreeToCut = subtreePool[numOfCandidateTrees - 1];
			}
			
			temp_regTreeID[k - 1] = nextTreeToCut.getTreeID();
			
			// There are two stop checks, isCutable before splitting and a null split after. Either
			// one sets the field maxRegNum to k, which trims regTreeID, the printed table and the
			// label table.
			if (!nextTreeToCut.isCutable())
			{
				output.println("Only " + k + " regions can be found with minimum size constraint = " + minregionpop[0]);
				maxRegNum = k;
				break; // TODO: continue?
			}
			subtreeUsed[k] = nextTreeToCut;

			TreePartitionNodeFTArtHutest[] twotrees = null;
			try {
				output.println("# of reigons = " + (k+1));
				twotrees = nextTreeToCut.getTwoSubTrees();
				if (twotrees == null) {
					output.println("Only " + k + " regions can be found with minimum size constraint = " + minregionpop[0]);
					maxRegNum = k;
					break; // TODO: continue?
				}
				measure.addPartition(this, twotrees[0].getOrderedGlobalIds(), twotrees[1].getOrderedGlobalIds());
			} catch (Exception ee) {
				ee.printStackTrace();
				output.println("Only " + k + " regions can be found; partitioning stopped at this level.");
				maxRegNum = k;
				break;
			}

			
			subtreePool[numOfCandidateTrees - 1] = twotrees[0];
			subtreePool[numOfCandidateTrees] = twotrees[1];
			numOfCandidateTrees++;			
			Arrays.sort(subtreePool, 0, numOfCandidateTrees);
			
			// Slots after an early stop stay 0 in both measure arrays.
			measurereduction[k] = subtreeUsed[k].getMeasureDiffIfCut();
			
			totalMeasure[k] = totalMeasure[k - 1] + measurereduction[k];
			
		}

		regTreeID = new int[maxRegNum - 1][][];

		// potential set of trees:
		for (int k = 0; k < (maxRegNum - 1); k++) //from 1 cut to n regions
		{
			regTreeID[k] = temp_regTreeID[k];
		}

		//special arrangement when only one region
		if (maxRegNum == 1) {
			regTreeID = new int[1][][];
			regTreeID[0] = root.getTreeID();
		}
		
		output.println("\n" + this.reg + " Regionalizaiton.\nLevel\tMeasure\tMeaureReduction" + "\tExepctedModularity");
		for (int k = 0; k < maxRegNum; k++)
			output.println("Cut (" + (k) + ")" + "\t" + totalMeasure[k] + "\t" + measurereduction[k]);

		// Labels start at 0. At cut t, the second half's ids get label t in columns t onward, and
		// later cuts overwrite these for their own second halves. With three regions, an id split
		// off at cut 2 reads 0,x,2, where x is 1 if it was also in cut 1's second half and 0
		// otherwise.
		int[][] mapresults = new int[contiguity.length][maxRegNum];
		for (int i = 0; i < mapresults.length; i++)
			for (int k = 0; k < mapresults[0].length; k++)
				mapresults[i][k] = 0; // color starts from 0
		
		int[] ids = null;
		int id = -1;
		for (int t = 1; t < maxRegNum; t++) // cut
		{
			TreePartitionNodeFTArtHutest subtree;
			try {
				subtree = subtreeUsed[t].getTwoSubTrees()[1];
			} catch (Exception ee) {
				ee.printStackTrace();
				return;
			}
			ids = subtree.getLocalIds();
			for (int i = 0; i < ids.length; i++) {
				// These ids index rows of the table, so they must lie below contiguity.length.
				id = ids[i]; // real ids

				for (int k = t; k < mapresults[id].length; k++)
					mapresults[id][k] = t;
			}
		}

		regresult = mapresults;
		if (printresult)
			printResult();
	}
	

	public double[] getTotalMeasure()
	{
		return totalMeasure;
	}
	
	public int[][][] getRegTreeID() {
		return regTreeID;
	}

	/**
	 * Prints one header column per level, named after reg and numbered from 1, then one row per
	 * id.
	 */
	private void printResult() {
		output.println();
		output.print("DATAID");
		for (int c = 0; c < regresult[0].length; c++)
			output.print("\t" + reg.toString() + (c + 1));

		for (int r = 0; r < regresult.length; r++) {
			output.println();
			output.print(r + "");
			for (int c = 0; c < regresult[r].length; c++) {
				output.print("\t" + (regresult[r][c]));
			}
		}
		output.println();
	}

	public int[][] getResult()
	{
		return regresult;
	}
	
	public double[] getMeasureReduction()
	{
		return measurereduction;
	}
}
