package edu.sc.geography.regionalization.art;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.regionalization.IDPair;
import edu.sc.geography.regionalization.Measure;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Splits a tree one cut at a time into up to maxRegNum regions and keeps, per level, the region
 * label of each data object.
 */
public class TreePartitionFTArtCompact 
{
  public static final int NO_FINETUNING =0;
  public static final int MONOTONE_TUNING=111;
  public static final int FULL_FINETUNING=222;
	   
  /**position i is the id of the ith data object that is being partitioned*/
  protected int  [] global_ordering; 
  /**all edges in ARG, edge (i, j), i<j, with id in global_edges*/
  protected IDPair [] global_edges;
  
  /**Total number of regions*/
  protected int maxRegNum;//=k;
  
  protected double minregionpop;

  protected double [] controlPop;//size of objects
  
  /**A data object has two attr: ID and Pop*/
  protected BasicCell [] datacells;
  
  protected float [][] dissimilaritymatrix;//TODO: Float to double
  
  protected Hashtable[] contiguity;
  
  protected Regionalization reg;
  protected int finetuning_type;
  protected Measure measure;
  /**Final regionalization result represented in data IDs.*/
  protected int [][] regresult; ///region_{matrix id}, ragion_{regionsize}, data id
  protected double [] measurereduction;///sst reduction
  protected double [] measurereExpected; //expected modularity
  protected double [] totalMeasure;//unexplained variation, size= #cut
  protected boolean printresult;
  
  SystemOutputNonstatic output;

  public TreePartitionFTArtCompact(BasicCell[] cells, 
      float [][]dissimilarityMatrix, Hashtable[]contiguity, 
      Regionalization reg, //MST regionalization
      Measure partitionMeasure, double [] controlPop, 
      double minpopulation, 
      int maxRegNum, boolean printResult,
      int finetuning_type,
      boolean startPartitionRightaway,
      SystemOutputNonstatic output)
  {
    // A null matrix is not checked. Otherwise it must be square with one row per contiguity entry,
    // or the constructor throws IllegalArgumentException.
    if(dissimilarityMatrix!=null)
    //test matrix size
    if(dissimilarityMatrix.length!=dissimilarityMatrix[0].length
        || contiguity.length!=dissimilarityMatrix.length)
    {
      System.err.println("Input matrix is wrong. ");
      throw new IllegalArgumentException("Input matrix is wrong. ");
    }
    
    datacells=cells;
    dissimilaritymatrix=dissimilarityMatrix;
    this.maxRegNum=maxRegNum;
    this.controlPop=controlPop;
    minregionpop=minpopulation;
    this.contiguity=contiguity;
    this.reg=reg;
    measure=partitionMeasure;
    // Receives this object before the tuning type, print flag and output are set.
    measure.initializeBeforePartition(this);
    this.finetuning_type=finetuning_type;
    printresult=printResult;
    this.output=output;
    if(startPartitionRightaway)
      startPartitioning();
  }
  
  public void startPartitioning()
  {
    // The array is sized by contiguity, so datacells must not hold more entries.
    int [] ordering=new int[contiguity.length];
    if (datacells!=null) {
      for(int i=0; i<datacells.length; i++)
      {
        ordering[i]=datacells[i].getId();
      }
    } else {
      for (int i=0; i<contiguity.length; i++) {
        ordering[i]=i;
      }
    }
    
    
    
    // After cut k the first k+1 slots hold the uncut candidates, sorted ascending by their natural
    // order.
    TreePartitionNodeFTArtCompact[] subtreePool = new TreePartitionNodeFTArtCompact[maxRegNum+1];//accomodate extra space for minsort
    TreePartitionNodeFTArtCompact[] subtreeUsed= new TreePartitionNodeFTArtCompact[maxRegNum];

    
    TreePartitionNodeFTArtCompact root=null;//TODO: Exception thorough class variables
    
    TreePartitionNodeFTArtCompact [] twotrees;
    try{
    
    if(finetuning_type==FULL_FINETUNING)
      output.println("Clustering, Paritioning, and FULL Fine Tuning:");
    else if (finetuning_type==MONOTONE_TUNING)
      output.println("Clustering, Paritioning, and MONOTONE Fine Tuning:");
    else
      output.println("Clustering and Paritioning (NO fine tuning): ");
    
    output.println("Region Size >="+ minregionpop);
    output.println("\n# of reigons = 1");
    root= new TreePartitionNodeFTArtCompact(ordering, this, finetuning_type,
        output);
    }catch(Exception ee)
    {
      ee.printStackTrace();
      return;
    }
    subtreePool[0]= root;
    int numOfCandidateTrees=1;
    
    measurereduction= new double[maxRegNum];//reduction of ss
    measurereExpected=new double[maxRegNum];
    totalMeasure=new double[maxRegNum];
    measurereduction[0]=0;
    totalMeasure[0]=root.getTotalMeasureBeforeCut();
    measurereExpected[0]=root.getMeasureExpected();
    
    TreePartitionNodeFTArtCompact nextTreeToCut=null;
    for(int k=1; k<maxRegNum; k++)//cuts
    {
      
      // The chosen tree is removed from the pool. When minimizing, the last entry fills slot 0 and
      // the first half below reuses the last slot. Otherwise the first half overwrites the chosen
      // last entry.
      if(measure.isToMinimizeForPartition())
      {
        nextTreeToCut=subtreePool[0];
        subtreePool[0]=subtreePool[numOfCandidateTrees-1];
      }else
        nextTreeToCut=subtreePool[numOfCandidateTrees-1];
      
      // Only the top candidate is tested; if it is not cuttable, partitioning ends without trying
      // others.
      if(!nextTreeToCut.isCutable())
      {
        output.println("Only "+k+" regions can be found with minimum size constraint = "+ minregionpop);
        // Trims reporting and the result to the levels reached; the arrays stay at their first
        // length.
        maxRegNum=k;
        break;
      }
      subtreeUsed[k]=nextTreeToCut;
      //TODO: cut that is not possible?
      twotrees=null;
      try{
        output.println("# of reigons = "+ (k+1));
        twotrees = nextTreeToCut.getTwoSubTrees();

        if(twotrees==null)//can not be further cut
        {
          output.println("Only "+k+" regions can be found with minimum size constraint = "+ minregionpop);
          maxRegNum=k;
          break;
        }
        
        //update measure semantics after partition
        measure.addPartition(this, twotrees[0].getOrderedGlobalIds(), twotrees[1].getOrderedGlobalIds());
      }catch(Exception ee)
      {
        ee.printStackTrace();
        output.println("Only "+k+" regions can be found; partitioning stopped at this level.");
        maxRegNum=k;
        break;
      }
      
      subtreePool[numOfCandidateTrees-1]=twotrees[0];
      subtreePool[numOfCandidateTrees]=twotrees[1];
      numOfCandidateTrees++;
      
      Arrays.sort(subtreePool, 0, numOfCandidateTrees);
      
      
      measurereduction[k]=subtreeUsed[k].getMeasureDiffIfCut();
      // Running total: the difference is added with its own sign, so 100 and -30 give 70.
      totalMeasure[k]=totalMeasure[k-1]+measurereduction[k];
      measurereExpected[k]=subtreeUsed[k].getMeasureExpected();
    }
    
    //format: measure, measureReduction, ExpMod
    output.println("\n"+reg+" Regionalizaiton.\nLevel\tMeasure\tMeaureReduction\tExepctedModularity");
    for(int k=0; k<maxRegNum;k++)
      output.println("Cut ("+k+")\t"+
          totalMeasure[k]+"\t"+measurereduction[k]
          +"\t"+measurereExpected[k]);
       
    
    //get region IDs
    int[][] mapresults= new int[contiguity.length][maxRegNum];
    for(int i=0; i<mapresults.length; i++)
      for(int k=0; k<mapresults[0].length; k++)
        mapresults[i][k]=0;
    
     int ids[]=null;
     int id=-1;
     TreePartitionNodeFTArtCompact subtree;
     // Cuts are replayed in order: cut t writes label t for the second half from level t onward,
     // and the first half keeps its parent's label. Labels at level k therefore fall in [0, k].
     for(int t=1; t<maxRegNum; t++)//t=km,m=1,...,M
     {
       try{
         // Relies on the same split being returned as in the cutting loop.
         subtree=subtreeUsed[t].getTwoSubTrees()[1];
       }catch(Exception ee)
       {
         ee.printStackTrace();
         return;
       }
       ids=subtree.getLocalIds();
       for(int i=0;i<ids.length;i++)
       {
         id=ids[i];
         // Each local id is used as a row index and must lie in [0, contiguity.length).
         for(int k=t; k<mapresults[id].length; k++)
             mapresults[id][k]=t;//km
       }
     }
    
     regresult= mapresults; 
     if(this.printresult)
       printResult();
  }

  public double[] getTotalMeasure()
  {
    return this.totalMeasure;
  }
    
  private void printResult()
  {
    output.println();
    
    output.print("DATAID");
    // Column c is the level with c+1 regions.
    for(int c=0; c<regresult[0].length; c++)//M
        output.print("\t"+reg.toString()+(c+1));
    
    for(int r=0; r<regresult.length; r++)// n
    {
    output.println();
    output.print(r+"");
    for(int c=0; c<regresult[r].length; c++)
        output.print("\t"+regresult[r][c]);//[n][reg][data id]
    }
    output.println();
  }
  
  /**Two-dimensional integer matrix, dimension = {Number of data objects,
     *  Maximum number of potential regions} = {n, M}
     *   {I_{ij}}, where i in [0, n-1], j in [0, M-1]
     * I_{ij} = id of j-level region to which the ith data object belongs to.
     * ID starts from 0, 1, 2...
     * 
     * Note that the region regionID iswithin [0, regionNum-1], unsequeentialized
     */
  public int[][] getResult()
  {
    // Null when partitioning never ran or ended on an exception.
    return this.regresult;
  }
  
  /**
   *
   * @return double[], SSTreduction for spatial partition
   */
  public double[] getMeasureReduction()
  {
    return this.measurereduction;
  }
  
  
}
