package edu.sc.geography.regionalization.art;

import edu.sc.geography.regionalization.IDPair;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.si.ExpectationSI_BLONDEL;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW_Adjusted;
import edu.sc.geography.regionalization.si.MeasureSI;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

/**
 *	Partitions a flow network into a growing number of regions by repeatedly cutting tree nodes.
 *
 */
public class BlondelTreePartition{

	public static final int NO_FINETUNING=0;
	public static final int MONOTONE_TUNING=111;
	public static final int FULL_FINETUNING=222;

	protected int[] global_ordering;
	protected IDPair[] global_edges;
	protected int maxRegNum;
	protected double minregionpop;
	protected double[] controlPop;
	protected float[][]flowMatrix;
  protected HashMap<Integer,Float>[] flowTable;
  protected float[][] dissimilaritymatrix;
	protected Hashtable[] contiguity;
	protected Regionalization reg;
	protected int finetuning_type;

	protected MeasureSI measure;

	protected int[][] regresult;
	protected double[] measurereduction;
	protected double[]measurereExpected;
	protected double[]totalMeasure;

	protected boolean printresult;

	private BlondelClustering bc;
  protected double[][] flowMatrixBlondel;
  protected double[][] globalExMatrixBlondel;

  protected double[][] tempflowMatrix;
  protected double[][] tempExMatrix;

  protected double[][]globalFlowMatrix;
  protected double[][]globalExMatrix;


  ExpectationSI_FLOW_Adjusted exFlowAdj=new ExpectationSI_FLOW_Adjusted();
  ExpectationSI_BLONDEL exDataLevel = new ExpectationSI_BLONDEL();

  SystemOutputNonstatic output;



	/**
	 * Constructor.
	 * @param flowMatrix	flows between units
	 * @param contiguity	neighbors of each unit
	 * @param reg	algorithm used to generate initial regions
	 * @param partitionMeasure	measure used to decide the partition
	 * @param controlPop	size of each unit
	 * @param minpopulation	lower bound of region size
	 * @param maxRegNum	upper bound of the number of regions
	 * @param printResult	whether to print the result table
	 * @param finetuning_type	NO_FINETUNING, MONOTONE_TUNING or FULL_FINETUNING
	 * @param startPartitionRightaway	whether to partition in the constructor
	 * @param output	output target
	 */
	public BlondelTreePartition(
			float[][] flowMatrix,
			Hashtable[] contiguity,
			Regionalization reg,
			MeasureSI partitionMeasure,
			double[] controlPop,
			double minpopulation,
			int maxRegNum,
			boolean printResult,
			int finetuning_type,
			boolean startPartitionRightaway, SystemOutputNonstatic output) {
		this.flowMatrix = flowMatrix;
		this.contiguity = contiguity;
		this.maxRegNum = maxRegNum;
		this.controlPop = controlPop;
		this.minregionpop = minpopulation;
		this.reg=reg;
		this.measure=partitionMeasure;
    // The measure is initialized before finetuning_type, printresult and output are assigned, so
    // at that call those fields still hold their defaults.
    measure.initializeBeforePartition(this);
		this.finetuning_type = finetuning_type;
		this.printresult = printResult;
    this.output=output;

    //initialize the internally used matrix
    flowMatrixBlondel=new double[flowMatrix.length][flowMatrix[0].length];
    globalExMatrixBlondel=new double[flowMatrix.length][flowMatrix[0].length];
    tempflowMatrix=new double[flowMatrix.length][flowMatrix[0].length];
    tempExMatrix=new double[flowMatrix.length][flowMatrix[0].length];


		//initialize the flow data of the expectation model
    exFlowAdj.setFlowData(flowMatrix,null);


		// Partitioning runs last so that every field above is already set.
		if (startPartitionRightaway) {
			startPartitioning();
		}
	}


	/**
	 *
	 * Start partitioning.
	 */
	public  void startPartitioning() {
		//initialize global information
    int[] ordering=new int[flowMatrix.length];
		// Identity ordering: position i is unit i, so the global matrices keep the input order.
		for(int i=0;i<flowMatrix.length;i++) {
			ordering[i]=i;
		}
    globalExMatrix=exFlowAdj.getBetweenUnitExpectationMatrix(ordering,false);

		globalFlowMatrix=new double[flowMatrix.length][flowMatrix[0].length];
		for(int i=0;i<flowMatrix.length;i++) {
			for(int j=0;j<flowMatrix[0].length;j++) {
				globalFlowMatrix[i][j]=flowMatrix[i][j]	;
			}
		}


		// After k cuts the pool holds k+1 trees, at most maxRegNum; subtreeUsed is indexed by cut
		// number from 1, so slot 0 stays empty.
		BlondelTreePartitionNode[] subtreePool=new BlondelTreePartitionNode[maxRegNum+1]; //candidates for further partition
		BlondelTreePartitionNode[] subtreeUsed=new BlondelTreePartitionNode[maxRegNum];  //trees resulting from partition
		BlondelTreePartitionNode root = null;
		try {
			if(finetuning_type==FULL_FINETUNING) {
				output.println("Clustering, Paritioning, and FULL Fine Tuning:");
			} else if(finetuning_type==MONOTONE_TUNING) {
				output.println("Clustering, Paritioning, and MONOTONE Fine Tuning:");
			} else {
				output.println("Clustering and Paritioning (NO fine tuning): ");
			}
			output.println("Region Size >="+minregionpop);
			output.println("\n# of reigons = " + 1);
			root = new BlondelTreePartitionNode(ordering,this,finetuning_type,output);
		} catch(Exception ee){
			ee.printStackTrace();
			return;
		}
		subtreePool[0]=root;
		int numOfCandidateTrees =1;

		measurereduction=new double[maxRegNum];
		measurereExpected=new double[maxRegNum];
		totalMeasure=new double[maxRegNum];

		measurereduction[0] =  0;  //no cut yet, so no change

		totalMeasure[0]= root.getTotalMeasureBeforeCut();

		BlondelTreePartitionNode nextTreeToCut = null;
		for (int k=1; k<maxRegNum ;k++ ){
			// The pool is kept sorted. Minimizing takes the first entry and moves the last one
			// into its slot; otherwise the last entry is taken. Either way slot
			// numOfCandidateTrees-1 is then free for the first subtree.
			if (measure.isToMinimizeForPartition()){
				nextTreeToCut = subtreePool[0];
				subtreePool[0]=subtreePool[numOfCandidateTrees-1];
			}
			else{
				nextTreeToCut = subtreePool[numOfCandidateTrees-1];
			}


			//cut this tree
			if (!nextTreeToCut.isCutable()){
				output.println("Only "+k+" regions can be found with minimum size constraint = " + minregionpop);
				maxRegNum=k;
				break;
			}
			// Kept so that the mapping step below can ask this node again for its subtrees.
			subtreeUsed[k] = nextTreeToCut;
			BlondelTreePartitionNode[] twotrees = null;
			try{
				output.println("# of reigons = " + (k+1));
				twotrees = nextTreeToCut.getTwoSubTrees();
				if(twotrees==null){
					output.println("Only "+k+" regions can be found with minimum size constraint = " + minregionpop);
					maxRegNum=k;
					break;
				}
			} catch(Exception ee){
				ee.printStackTrace();
				output.println("Only "+k+" regions can be found; partitioning stopped at this level.");
				maxRegNum=k;
				break;
			}
			subtreePool[numOfCandidateTrees-1]=twotrees[0];
			subtreePool[numOfCandidateTrees]=twotrees[1];
			numOfCandidateTrees++;
			Arrays.sort(subtreePool, 0, numOfCandidateTrees);

			measurereduction[k] = subtreeUsed[k].getMeasureDiffIfCut();
			// Running sum, e.g. totalMeasure[0]=10 with reductions 2 and -1 gives 12, then 11.
			totalMeasure[k]=totalMeasure[k-1]+measurereduction[k];
		}

		output.println("\n" + reg+" Regionalizaiton." + "\nLevel\t" + "Measure" + "\t" + "MeaureReduction" + "\t" + "ExepctedModularity");
		for (int k=0;k<maxRegNum;k++){
			output.println("Cut (" + k + ")\t" + totalMeasure[k] + "\t" + measurereduction[k] + "\t" +  measurereExpected[k]);
		}

		//update regionalization results
		int[][] mapresults = new int[flowMatrix.length][maxRegNum];
		for(int id=0; id<mapresults.length;id++){
			for (int k=0; k<mapresults[0].length;k++){
				mapresults[id][k]=0; //initialize
			}
		}
		//the second subtree of cut t gets region number t from level t on
		int[] ids = null;
		int id=-1;
		// Cut t writes t into columns t and later for its second subtree; later cuts inside that
		// subtree overwrite those columns. Example with 3 levels: column 0 is all 0, cut 1 marks a
		// group 1 in columns 1 and 2, and cut 2 marks a group 2 in column 2 only.
		for (int t=1; t<maxRegNum; t++){
			BlondelTreePartitionNode subtree ;
			try{
				subtree = subtreeUsed[t].getTwoSubTrees()[1];
			} catch(Exception ee){
				ee.printStackTrace();
				return;
			}

			// Global ids are the row indexes of mapresults.
			ids = subtree.getGlobalIds();
			for(int i=0;i<ids.length;i++){
				id=ids[i];
				for (int k=t;k<mapresults[id].length;k++){
					mapresults[id][k] = t;
				}
			}
		}
		regresult = mapresults;

		if (printresult){
			printResult();
		}
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public double[] getTotalMeasure(){
		return totalMeasure;
	}

    private void printResult(){
    output.println();
    output.print("DATAID");
    for (int c=0;c<regresult[0].length ;c++ ){
    	// Column labels count regions, starting at 1.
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
   * @return int[][] 	one row per data unit, one column per partition level holding the region id
   */
  public int[][] getResult(){
  	return regresult;
  }

	public double[] getMeasureReduction(){
		return measurereduction;
	}

}
