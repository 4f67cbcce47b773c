/*
 * Splits a set of units into 1, 2, 3 … regions by building a clustering tree over contiguous units
 * and then deleting its tree edges from the end of the edge list. startPartitioning maps the units
 * to local indices in sorted id order, builds a symmetric local contiguity table, passes either
 * the cells or a dissimilarity matrix to the Regionalization, and reads back its tree edges.
 * cutFirstTree then finds the connected components level by level. It stops at the first level
 * where some region falls below minregionpop, and the levels kept become the columns of regresult.
 */
package edu.sc.geography.regionalization.art;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.regionalization.IDPair;
import edu.sc.geography.regionalization.Measure;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.si.MeasureSI;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class PureClusteringTreePartition {

	public static final int NO_FINETUNING=0;
	public static final int MONOTONE_TUNING=111;
	public static final int FULL_FINETUNING=222;

	protected int[] global_ordering;
	protected IDPair[] global_edges;
	protected int maxRegNum;
	protected double minregionpop;
	protected double[] controlPop;
	protected BasicCell[] datacells;
	protected float[][] dissimilaritymatrix;
	protected Hashtable[] contiguity;
	protected Regionalization reg;


	protected Measure measure;

	/**
	 * Row i is the unit at position i of the sorted id array; column j holds each unit's region
	 * label when there are j+1 regions.
	 */
	private int[][] regresult;
	private float[] measurereduction;
	private float[] totalMeasure;

	private boolean printresult;

	SystemOutputNonstatic output;

	/**
	 * constructor
	 * @param cells	n data cells, including attributes
	 * @param dissimilarityMatrix dissimilarity matrix among data cells
	 * @param minpopulation	lower bound of region size
	 * @param maxRegNum	upper bound of the number of regions
	 * @param reg	algorithm used to generate initial regions
	 */
	public PureClusteringTreePartition(
			BasicCell[] cells,
			float[][] dissimilarityMatrix,
			Hashtable[] contiguity,
			Regionalization reg,
			Measure partitionMeasure,
			double[] controlPop,
			double minpopulation,
			int maxRegNum,
			boolean printResult,
			boolean startPartitionRightaway, SystemOutputNonstatic output) {
		// A non-square matrix, or one that does not match contiguity, is rejected. An empty matrix
		// throws on the [0] access.
		if( (dissimilarityMatrix!=null)
				&&(dissimilarityMatrix.length != dissimilarityMatrix[0].length || contiguity.length != dissimilarityMatrix.length)){
			System.err.println("Input matrix is wrong. ");
			throw new IllegalArgumentException("Input matrix is wrong. ");
		}


		this.datacells= cells;
		this.dissimilaritymatrix = dissimilarityMatrix;
		this.maxRegNum = maxRegNum;
		this.controlPop = controlPop;
		this.minregionpop = minpopulation;
		this.contiguity = contiguity;
		this.reg=reg;
		this.measure=partitionMeasure;
		// This runs before printresult and output are assigned, so the measure sees those fields
		// still unset.
		this.measure.initializeBeforePartition(this);
		this.printresult = printResult;
		this.output = output;

		// Partitioning comes last because it reads every field assigned above.
		if (startPartitionRightaway) startPartitioning();
	}

	public void startPartitioning(){

		//1. find global index for candidate sub regions.
		int[] global_dataids = new int[contiguity.length];
		if(datacells!=null){
			for (int i=0;i<datacells.length;i++){
				global_dataids[i]= datacells[i].getId();
			}
		}
		else{
			for (int i=0;i<contiguity.length;i++){
				global_dataids[i]= i;
			}
		}
		// A single unit cannot be split, so totalMeasure gets the worst value for the measure's
		// direction and regresult stays null.
		if (global_dataids.length==1){
			totalMeasure = new float[1];
			if (measure.isToMinimizeForPartition()) {
				totalMeasure[0]=Float.POSITIVE_INFINITY;
			}
			else{
				totalMeasure[0]=Float.NEGATIVE_INFINITY;
			}
			return;
		}

		//Sort dataids, get global contiguity matrix and neighbor lists
		Arrays.sort(global_dataids);
		Hashtable[] contiguityMatrix = new Hashtable[global_dataids.length];
		Vector[] geoNeighbors= new Vector[global_dataids.length];


		int hashsize = 0;
		for (int i=0; i<global_dataids.length; i++){
			hashsize = hashsize + contiguity[global_dataids[i]].size();
		}
		// This is the average neighbour count plus one; for example, 10 units with 40 neighbour
		// entries give 5, so each table starts with capacity 25.
		hashsize = hashsize/global_dataids.length+1;

		//initialize neighbor table
		for (int i=0; i<global_dataids.length; i++){
			contiguityMatrix[i] = new Hashtable(hashsize*5);
			geoNeighbors[i]=new Vector(hashsize);
		}
		Integer val = new Integer(1);

		// Each pair is tested once with k>i and stored both ways, so the local table is symmetric
		// even if the input lists a neighbour on only one side.
		for (int i=0; i<global_dataids.length; i++){
			for (int k=i+1; k<global_dataids.length; k++){
				if ( contiguity[global_dataids[i]].containsKey(global_dataids[k]) ) {
					contiguityMatrix[i].put(k,val);
					contiguityMatrix[k].put(i,val);
					geoNeighbors[i].add(k);
					geoNeighbors[k].add(i);
				}
			}
		}


		//2. call clustering
		output.println("\tHierarchical Clustering with "+reg+" ...");
			// Without cells, the matrix path is used, and it needs a dissimilarity matrix.
			if (datacells==null){
				if(dissimilaritymatrix==null) {
					System.out.println("NO DATA, neither multivariate data nor dissimilairty matrix. ");
					return;
				}
				float[][] dissimilarity = new float[global_dataids.length][global_dataids.length];
				for (int i=0; i<dissimilarity.length; i++){
					for (int k=i+1; k<dissimilarity.length; k++){
						// The diagonal stays 0 because k starts at i+1.
						dissimilarity[i][k]=this.dissimilaritymatrix[global_dataids[i]][global_dataids[k]];
						dissimilarity[k][i]=dissimilarity[i][k];
					}
				}

        // On this path the measure must be a MeasureSI, or the cast throws ClassCastException.
        double[][] exMatrix= ((MeasureSI) this.measure).getBetweenUnitExpectationMatrix(global_dataids,false);
        double[][] flowMatrix= ((MeasureSI) this.measure).getBetweenUnitFlowMatrix(global_dataids);
        reg.setDataByMatrix(contiguityMatrix, dissimilarity,null,exMatrix,flowMatrix);
			}
			else{
				BasicCell[] cells= new BasicCell[global_dataids.length];
				for (int i=0; i<global_dataids.length; i++){
					cells[i]= (BasicCell)datacells[global_dataids[i]];
					// changeID modifies the caller's cell objects so that their ids become local
					// indices.
					cells[i].changeID(i);
				}
				reg.setDataByInstances(cells, contiguityMatrix,null);
			}
		reg.getOrderingResult();
		GenericEdge[] treeEdges= reg.getTreeEdges();
		IDPair[] localEdges = new IDPair[treeEdges.length];
		for (int k=0; k<treeEdges.length; k++){
			//local Ids
			localEdges[k] = new IDPair(treeEdges[k].getOrg().getId(),treeEdges[k].getDest().getId(),k);
		}

		//convert to tree and partition
		output.println("\tTree Partitioning ...");

		cutFirstTree(localEdges,global_dataids, measure);

    if(printresult)
      printResult();
	}


	private void cutFirstTree(IDPair[] localEdges, int[] globalIds, Measure measure){
		int[] flags = new int[globalIds.length]; //local ids
		Vector[] tempNeighbors = new Vector[globalIds.length];
		for (int i=0; i<globalIds.length; i++){
			tempNeighbors[i] = new Vector(5);
		}
		int clusterNum ;
		// clusterNum is the smaller of maxRegNum and the unit count.
		if (maxRegNum>globalIds.length) clusterNum = globalIds.length;
		else clusterNum = maxRegNum;
		int[][] reg = new int[flags.length][clusterNum];

		//test for n clusters
		double[]pop= new double[clusterNum];
		boolean enoughPop = true;
		int n ;
		for (n=1; n<=clusterNum; n++){
			//get neighbor list without the last n-1 tree edges
			for (int i=0; i<globalIds.length; i++){
				tempNeighbors[i]=new Vector(5);
			}
			// Keeping the first length-n+1 edges drops the last n-1. With 5 units and 4 tree
			// edges, n=1 keeps all 4, and n=3 keeps edges 0 and 1, leaving three components.
			for (int e=0; e<localEdges.length-n+1; e++){
				//neighbor list
				int oid=localEdges[e].oid;
				int did=localEdges[e].did;
				tempNeighbors[oid].add(did);
				tempNeighbors[did].add(oid);
			}

			//n sub regions
			Arrays.fill(flags, -999);
			int regCnt=0;
			for (int i=0; i<globalIds.length; i++){
				// Each unit still marked -999 starts a new label regCnt, which is passed to
				// traceSubGraph; the count check below relies on that call labelling the whole
				// component.
				if (flags[i]==-999){
					//cluster it
					TreePartitionNodeFTArt.traceSubGraph(i,-1,tempNeighbors,flags,regCnt,-999);
					regCnt++;
				}
			}
			//check if find n sub regions
			if (regCnt!=n){
			  //should not happen
				System.err.println("something is wrong");
				break;
			}

			//check constraint
			Arrays.fill(pop,0);
			// pop is indexed by region label, which is below n and so below clusterNum.
			for (int i=0; i<flags.length; i++){
				pop[flags[i]]+=controlPop[i];
			}

			for (int i=0; i<regCnt; i++){
				if (pop[i]<minregionpop){
					enoughPop = false;
					break;
				}
			}


			//store results
			if(enoughPop==false){
				// Breaking here leaves n at the failing level, so only levels 1 to n-1 are kept.
				break;
			}
			else{
				for(int i=0; i<reg.length; i++){
					reg[i][n-1]=flags[i];
				}
			}

		}

		//re-org regresult
		regresult = new int[flags.length][n-1];
		for (int i=0; i<regresult.length; i++){
			for (int j=0; j<(n-1); j++){
				regresult[i][j] = reg[i][j];
			}
		}

	}


	public float[] getTotalMeasure(){
		return totalMeasure;
	}


    private void printResult(){
    output.println();
    output.print("DATAID");
    for (int c=0;c<regresult[0].length ;c++ ){
    	output.print("\t" + reg +(c+1));
    }
    for(int r=0;r<regresult.length;r++){
    	output.println();
    	output.print(r+"");

		for (int c=0;c<regresult[r].length ;c++ ){
    		output.print("\t" + regresult[r][c]);
    	}
    }
    output.println();
  }

  /**
   * Get partition result.
   * @return int[][] 	one row per data unit, one column per number of regions holding the region id
   */
  public int[][] getResult(){
  	return regresult;
  }

	public float[] getMeasureReduction(){
		return measurereduction;
	}

}
