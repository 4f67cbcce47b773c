/*
 * Splits a set of spatial units into two contiguous regions, and each half can be split again. The
 * constructor maps the units to local indices, builds their local adjacency and passes the data to
 * the shared engine tr.reg to get a spanning tree. findBestCut then removes the tree edge that
 * gives the best measure value while both sides meet tr.minregionpop. When fine-tuning is on,
 * fineTune moves single boundary units between the regions and findBestSequenceToMove keeps the
 * best prefix of those moves, repeating while this improves. getTwoSubTrees builds child nodes
 * from the two sides, and compareTo orders nodes by their value after the cut.
 */
package edu.sc.geography.regionalization.art;

import edu.sc.geography.art.ArticulationPointDetection;
import edu.sc.geography.art.Vertex;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.regionalization.IDPair;
import edu.sc.geography.regionalization.Measure;
import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD_Compact;
import edu.sc.geography.regionalization.si.ExpectationSI;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW_Adjusted;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOWipfp;
import edu.sc.geography.regionalization.si.ExpectationSI_POP;
import edu.sc.geography.regionalization.si.MeasureSI;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY;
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
 * Comparable is used raw: compareTo casts its argument to this class, so nodes are compared only
 * with each other.
 */
public class TreePartitionNodeFTArtCompact
                                  implements Comparable {
  /**
   * Marker stored as the only entry of a unit's candidate array once it may not move again under
   * stoppingRule 2; fineTune and enforceRegionPopConstraint test against Integer.MAX_VALUE, which
   * is this same value.
   */
  private static final int MOVED = Integer.MAX_VALUE;
  private static final int NULLINT = MOVED-1;
  /**
   * Turns on the contiguity check in checkRegionContiguity and the printout of each moved unit.
   */
  private boolean debug = false;

  /**
   * Sorted global ids of this node's units; the index into this array is the unit's local id, so
   * local id i stands for global id globalIDsLocalOrder[i] throughout the class.
   */
  private int[] globalIDsLocalOrder;

  /**
   * Holds the array passed to the constructor. That array is sorted in place and also assigned to
   * globalIDsLocalOrder, so both fields refer to the same sorted array; getMeasureExpected reads
   * it.
   */
  private int[] globalIDsGlobalOrder;

  /**
   * Measure value of the two regions after the best cut and any accepted fine-tuning. A
   * single-unit node gets the worst value (+infinity when minimizing, -infinity when maximizing).
   */
  private double _measureDiffAfterBestCut;

  /**
   * Second value returned by the cut search for the chosen split, kept as returned.
   */
  private double _totalMeasureBeforeCut;

  /**
   * Permutation of local ids whose first bestcut entries form one region and the rest the other;
   * it stays aligned position by position with orderedGlobalIdsAfterBestCut.
   */
  private int[] orderedLocalIdsAfterBestCut;

  private int[] orderedGlobalIdsAfterBestCut;

  /**
   * Number of units in the first block of the stored ordering; -1 means no valid cut, which
   * getTwoSubTrees, getTwoRegions and isCutable all treat as not cut.
   */
  private int bestcut = -1;

  /**
   * Shared partition context, read for contiguity, unit data, the measure, populations and the
   * minimum region population.
   */
  private TreePartitionFTArtCompact tr;

  /**
   * Cache filled by the first getTwoSubTrees call.
   */
  private TreePartitionNodeFTArtCompact[] subtrees;


  /**
   * 0 disables fine-tuning; 111 ends a fineTune pass at the first move worse than the one before;
   * 222 sets the flag passed to findBestCut.
   */
  private int finetuningType = 0;

  /**
   * When true, tr.measure is a MeasureSI working on this node's flow subset, and the subset-based
   * measure calls replace the generic ones.
   */
  public static boolean trueHierarchy = false;

  private SystemOutputNonstatic output;

  /**
   * 1 runs tabu search bounded by iteration and non-improvement counts; 2 lets each unit move at
   * most once per pass. The value is shared by all nodes.
   */
  public static int stoppingRule;


  /**
   * Tenure bounds, recomputed per node before fine-tuning. Both percents are 0.15, so both bounds
   * are floor(0.15*n); for n = 40 both are 6.
   */
  static int tabuTenureLow;
  static int tabuTenureHigh;
   /**
    * Under stoppingRule 1 a pass stops after n*tabuK iterations, and the move-history arrays are
    * sized n*tabuK to match.
    */
   static int tabuK = 5 ;
   static float percentLow = 0.15F;
   static float percentHigh = 0.15F;

  /**
   * All the work of the node runs here: data setup, tree, cut and fine-tuning. Creating a node is
   * therefore the expensive step. global_dataids is sorted in place, so the caller's array changes
   * order.
   */
  public TreePartitionNodeFTArtCompact(int[] global_dataids, TreePartitionFTArtCompact tr, int finetuning_type, SystemOutputNonstatic output)
     throws Exception {
	   globalIDsGlobalOrder=global_dataids;
	  this.tr = tr;
	  this.finetuningType = finetuning_type;
	  this.output = output;
    // A single unit cannot be split. The node stores the trivial ordering, leaves bestcut at -1 so
    // isCutable is false, and records the worst measure value.
    if (global_dataids.length == 1) {
      orderedGlobalIdsAfterBestCut = new int[] {
          global_dataids[0]};
      orderedLocalIdsAfterBestCut = new int[1];
      this.globalIDsLocalOrder = global_dataids;
      if (tr.measure.isToMinimizeForPartition())
        _measureDiffAfterBestCut = Double.POSITIVE_INFINITY;
      else
        _measureDiffAfterBestCut = Double.NEGATIVE_INFINITY;
      return;
    }

    // Sorting fixes the local ids: local id i is the i-th smallest global id. contiguityMatrix,
    // geoNeighbors and the engine results all use these indices.
    Arrays.sort(global_dataids);
    this.globalIDsLocalOrder = global_dataids;

    Hashtable[] contiguityMatrix = new Hashtable[globalIDsLocalOrder.length];
    Vector[] geoNeighbors = new Vector[globalIDsLocalOrder.length];
    // Initial capacity is the average neighbour count plus one; for example, 10 units with 45
    // neighbour entries give 45/10+1 = 5.
    int hashsize = 0;
    for (int i = 0; i < globalIDsLocalOrder.length; i++) {
      hashsize += tr.contiguity[globalIDsLocalOrder[i]].size();
    }
    hashsize = (hashsize / globalIDsLocalOrder.length) + 1;
    for (int i = 0; i < globalIDsLocalOrder.length; i++) {
      contiguityMatrix[i] = new Hashtable(hashsize * 5);
      geoNeighbors[i] = new Vector(hashsize);
    }
    
	// In hierarchy mode the measure is prepared for this subset before any of the subset-based
	// calls below.
	if(trueHierarchy){
		MeasureSI m = (MeasureSI)tr.measure;
	    m.processFlowMatrixSubset(global_dataids);
	}

    Integer val = new Integer(1);
    // Each pair is tested once with i<k and recorded in both directions, so both structures are
    // symmetric; geoNeighbors later serves as the adjacency for fine-tuning.
    for (int i = 0; i < globalIDsLocalOrder.length; i++) {
      for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {

        // tr.contiguity is indexed by global id and keyed by the neighbour's global id.
        if (tr.contiguity[global_dataids[i]].containsKey(global_dataids[k])) {
          contiguityMatrix[i].put(k, val);
          contiguityMatrix[k].put(i, val);
          geoNeighbors[i].add(k);
          geoNeighbors[k].add(i);
        }
      }
    }

    output.println("\tHierarchical Clustering with " + tr.reg + " ...");
      // Multivariate path: the shared cells are renumbered to local ids with changeID so they
      // match the local contiguity keys.
      if (tr.datacells != null) {
        BasicCell[] cells = new BasicCell[global_dataids.length];
        for (int i = 0; i < global_dataids.length; i++) {
          cells[i] = tr.datacells[global_dataids[i]];
          cells[i].changeID(i);
        }
        tr.reg.setDataByInstances(cells, contiguityMatrix, null);
      }
      else if (tr.dissimilaritymatrix != null) {
        float[][] dissimilarity = new float[globalIDsLocalOrder.length][globalIDsLocalOrder.length];

        // Outside hierarchy mode the global dissimilarities are copied for the local pairs; the
        // diagonal stays 0.
        if (!trueHierarchy){
            for (int i = 0; i < globalIDsLocalOrder.length; i++) {
                for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {
                    dissimilarity[i][k] = tr.dissimilaritymatrix[
                      globalIDsLocalOrder[i]][globalIDsLocalOrder[k]];
                    dissimilarity[k][i] = dissimilarity[i][k];
                  }
            }
        }else{

          // Hierarchy mode: a pair's dissimilarity is the subset-based between-unit measure taken
          // in both directions and summed, and max tracks the largest pair value.
          float max = Integer.MIN_VALUE;
          for (int i = 0; i < dissimilarity.length; i++) {
              for (int k = i + 1; k < dissimilarity.length; k++) {

                dissimilarity[i][k] = dissimilarity[k][i]
                        = (float)
                        ( (float) ( (MeasureSI)tr.measure)
                         .calculateBetweenUnitMeasureFromSubset(
                             globalIDsLocalOrder[i], globalIDsLocalOrder[k])
                         + (float) ( (MeasureSI)tr.measure)
                         .calculateBetweenUnitMeasureFromSubset(
                             globalIDsLocalOrder[k], globalIDsLocalOrder[i]));


                if (max < dissimilarity[i][k])
                  max = dissimilarity[i][k];
              }
          }

          // For a similarity measure, values are flipped against the maximum so stronger ties
          // become shorter distances; with max 10, a pair valued 7 becomes 3 and the strongest
          // pair becomes 0.
          if (!tr.measure.isDissimillarityForClustering()) {
              for (int i = 0; i < dissimilarity.length; i++) {
                  dissimilarity[i][i] = 0;
                  for (int j = i + 1; j < dissimilarity[0].length; j++) {
                      dissimilarity[i][j] = max - dissimilarity[i][j];
                      dissimilarity[j][i] = dissimilarity[i][j];
                  }
              }
          }
        }

        // The engine also receives the expectation and flow matrices restricted to the local
        // units.
        double[][] exMatrix = ((MeasureSI)tr.measure).getBetweenUnitExpectationMatrix(globalIDsLocalOrder, trueHierarchy);
        double[][] flowMatrix = ((MeasureSI)tr.measure).getBetweenUnitFlowMatrix(globalIDsLocalOrder);
        tr.reg.setDataByMatrix(contiguityMatrix, dissimilarity, null,
                               exMatrix, flowMatrix);
      }
      else {
        // With neither data source the constructor returns early and bestcut stays -1, so the node
        // cannot be split.
        System.out.println("NO DATA, neither multivariate data nor dissimilairty matrix. ");
        return;
      }
   int[] orderedLocalIds = tr.reg.getOrderingResult();



    // The engine's tree edges use local ids. Each becomes an IDPair tagged with its index, and
    // treeNeighbors is the tree adjacency used to find the two sides of a cut.
    GenericEdge[] treeEdges = tr.reg.getTreeEdges();

    IDPair[] localEdges = new IDPair[treeEdges.length];
    Vector[] treeNeighbors = new Vector[global_dataids.length];
    for (int i = 0; i < global_dataids.length; i++) {
      treeNeighbors[i] = new Vector(5);
    }
    for (int k = 0; k < treeEdges.length; k++) {
      localEdges[k] = new IDPair(treeEdges[k].getOrg().getId(),
                                 treeEdges[k].getDest().getId(),
                                 k);
      treeNeighbors[localEdges[k].oid].add(localEdges[k].did);
      treeNeighbors[localEdges[k].did].add(localEdges[k].oid);
    }
    
 
    
    output.println("\tTree Partitioning to optimize measure ...");
    // Only this flag reaches findBestCut; fine-tuning below still runs for any non-zero type.
    boolean paritialSearchInTreeCut = finetuningType == 222;
    double[] temp = findBestCut(orderedLocalIds, localEdges, treeNeighbors, global_dataids, paritialSearchInTreeCut);
    _measureDiffAfterBestCut = temp[0];
    _totalMeasureBeforeCut = temp[1];
    System.out.println(temp[0]);

    // Fine-tuning runs only when a cut exists. Each round restarts from the stored best ordering,
    // records a move sequence in fineTune, and findBestSequenceToMove applies the best prefix to
    // the stored ordering. The loop ends in the first round with no prefix better than the stored
    // value.
    if (finetuningType != 0 && orderedLocalIdsAfterBestCut != null) {
      int len = orderedLocalIdsAfterBestCut.length;
      int[] copyOrderedLocalIds = new int[len];
      int[] copyOrderedGlobalIds = new int[len];
      // History sized n*tabuK. Under stoppingRule 1 fineTune stops before that many moves, and
      // under stoppingRule 2 each unit moves at most once, giving at most n moves.
      int[][] movedIds = new int[orderedLocalIdsAfterBestCut.length * tabuK][ ];
      double[] measureDiffIfCut = new double[orderedLocalIdsAfterBestCut.length * tabuK];
      int[][] candidates = new int[copyOrderedLocalIds.length][];
      int iterationCount=0;
      Vertex[] vertices = new Vertex[len];
      
     
      
      


       // For len = 40 both bounds become 6, so every tabu tenure is 6.
       tabuTenureLow = (int) (len * percentLow);
       tabuTenureHigh = (int) (len * percentHigh);
      
       boolean improved = false;
       
      do {
    	iterationCount++;
        output.println("\tFine tuning the tree partitioning ");
        // Clearing matters because findBestSequenceToMove reads history only up to the first null
        // entry, so entries from an earlier round must not remain.
        Arrays.fill(movedIds, null);
        Arrays.fill(measureDiffIfCut, Double.NaN);
        Arrays.fill(candidates, null);

        System.arraycopy(orderedLocalIdsAfterBestCut, 0, copyOrderedLocalIds, 0, len);
        System.arraycopy(orderedGlobalIdsAfterBestCut, 0, copyOrderedGlobalIds, 0, len);
        // Vertex objects are rebuilt each round because fineTune reorders the array in place.
        for(int i=0;i<len;i++){
        	vertices[i]=new Vertex(copyOrderedLocalIds[i], copyOrderedGlobalIds[i]);
        }
        
        fineTune(iterationCount, vertices, bestcut, tr.measure, geoNeighbors, candidates, movedIds,
                 measureDiffIfCut);
         improved = findBestSequenceToMove(movedIds, measureDiffIfCut,
                                          tr.measure.isToMinimizeForPartition(), global_dataids);
      }
      while (improved);
    }



    
  
  }
  /**
   * For each n from 2 to clusterNum, labels the connected components of the tree after dropping
   * its last n-1 edges and stores the labels in column n-1 of reg, with column 0 holding the local
   * id; then writes reg to a CSV file. traceSubGraph assigns labels in the order each component's
   * first unit appears.
   */
  private void clusterFineTune(int[] localIds, IDPair[] localEdges,
                                Vector[] neighbors, int[] globalIds, Measure measure)
  throws Exception {
  int[] orderedLocalIds = new int[localIds.length];
  int[] orderedGlobalIds = new int[localIds.length];
  int[] currentBestLocalOrdering = new int[localIds.length];
  int[] currentBestGlobalOrdering = new int[localIds.length];
  int tempBestCut = -1;
  double[] temp = null;

    double totalMeasureBeforeCut;
    double bestMeasureCut;
    if (tr.measure.isToMinimizeForPartition()){
    	totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
    	bestMeasureCut = Double.POSITIVE_INFINITY;
    }
    else{
    	totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
        bestMeasureCut = Double.NEGATIVE_INFINITY;
    }

  double totalpop = 0;
  double[] population = tr.controlPop;
  for (int i = 0; i < localIds.length; i++) {
    totalpop += population[globalIds[localIds[i]]];
  }

  int[] flags = new int[localIds.length];
  int tempCut = -1;
  Vector[] tempNeighbors = new Vector[globalIds.length];
  for (int i = 0; i < globalIds.length; i++) {
    tempNeighbors[i] = new Vector(5);
  }
  int clusterNum=500;
  int[][] reg=new int[flags.length][clusterNum];
  for (int n = 2;n<=clusterNum;n++){
	  for (int i = 0; i < globalIds.length; i++) {
		    tempNeighbors[i] = new Vector(5);
		  }
	  // keep all tree edges except the last n-1, giving n clusters
	  for (int e = 0; e <= localEdges.length-n; e++) {
		      int oid = localEdges[e].oid;
		      int did = localEdges[e].did;
		      tempNeighbors[oid].add(did);
		      tempNeighbors[did].add(oid);
		    }
	  Arrays.fill(flags,-999);
	  int cc=0;
	        for (int i=0;i<localIds.length;i++){
	              if(flags[i]==-999){
	              traceSubGraph(i,-1,tempNeighbors,flags,cc,-999);
	              cc++;
	              }
	        }
	        for (int i=0;i<reg.length;i++){
	            reg[i][0]=i;
	            reg[i][n-1]=flags[i];
	        }

  }
  String[] tt=null;
  ReadCSVFile.writeToCSV(tt, null, reg, "C:\\work\\testCluster.csv");
	        
  

  }
  

  /**
   * Millisecond totals accumulated by fineTune and configureCandidates across all nodes; date is
   * reused as the clock.
   */
  static Date date = new Date();
  static double finetuneTime = 0;
  static double configtime = 0;
  static double switchtime = 0;
  static double artictime = 0;

  /**
   * One pass of single-unit moves between region A (positions [0,b)) and region B (positions
   * [b,n)). Each iteration finds movable units and drops tabu ones and those that would break the
   * population minimum. It asks the measure for the best move, applies it with updateMeasure, and
   * reorders vertices so both regions stay contiguous blocks. Each move's value is recorded, and
   * bad moves are not undone, since findBestSequenceToMove later picks the best prefix.
   */
  private void fineTune(int iterationCount, Vertex[] vertices, int b, Measure measure,
                        Vector[] neighbors, int[][] localcandidates, int[][] moveHistory,
                        double[] measureDiffIfCut) {
    // regionFlags is indexed by local id: -1 for region A, 1 for region B.
    int[] regionFlags = new int[vertices.length];
    int[][] candidacy = new int[vertices.length][];
    for (int i = 0; i < vertices.length; i++) {
      regionFlags[vertices[i].id] = (i < b) ? -1 : 1;
    }

    int n = vertices.length;

    double[] globalPops = tr.controlPop;
    // pops is indexed by local id through the sorted id mapping.
    double[] pops = new double[n];
    for (int i = 0; i < n; i++) {
      pops[i] = globalPops[globalIDsLocalOrder[i]];
    }

    boolean[] popIsEnough = new boolean[n];

    int[] orderedGlobalIds=new int[n];
    for(int i=0;i<n;i++){
    	orderedGlobalIds[i]=vertices[i].globalID;
    }
    
    MeasureForFineTuning m = (MeasureForFineTuning)measure;
    // The measure keeps incremental state for the current split. It must be set here, before
    // findBestObjectToSwitch and updateMeasure, which assume it matches orderedGlobalIds and b.
    m.setInitialMeasure(orderedGlobalIds, 0, b, b, orderedGlobalIds.length, trueHierarchy);

    int objectSwitched = 0;
    int[] lastmove = null;
    int[] lastmoveGlobalID=null;
    long configtimeStart = 0;
    long configtimeEnd = 0;
    long switchtimeStart = 0;
    long switchtimeEnd = 0;
    int iterations = 0;

    // Both arrays are indexed by local id and start at zero in every pass, so tabu status does not
    // carry over between rounds.
    int[] tabuCnt = new int[n];
    for (int i = 0; i < n; i++) {
      Arrays.fill(tabuCnt, 0);
    }
    int[] tabuTenure = new int[n];
    for (int i = 0; i < n; i++) {
      Arrays.fill(tabuTenure, 0);
    }
    int nonImproveMoveCount = 0;
    int bestMoveSoFar = 0;
    int maxNIMC = 0;

    do {
      if (stoppingRule == 1) {
        iterations++;
        // For example, n = 40 and tabuK 5 stop the pass after 200 iterations, and the second test
        // stops it after more than 40 moves in a row that fail to beat the best move so far.
        if (iterations >= n * tabuK) {
          break;
        }
        if (nonImproveMoveCount > n) {
          break;
        }
        // A unit is tabu while its counter is above zero. The counter advances each iteration and
        // drops back to zero on reaching or passing the unit's tenure. Example: with tenure 6, a move sets
        // the counter to 1 and the unit can be chosen again five iterations later.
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

      configureCandidates(vertices, regionFlags, neighbors, lastmove, localcandidates,
                          tabuCnt, tabuTenure);
      date = new Date();
      configtimeEnd = date.getTime();
      configtime = configtime + (configtimeEnd - configtimeStart);

      // popIsEnough[i] becomes false for a local id whose move would push its region below
      // tr.minregionpop.
      enforceRegionPopConstraint(localcandidates, pops, regionFlags, tr.minregionpop, popIsEnough);

      // Under stoppingRule 2 the pass ends when no unit is eligible, or when more than 500 units
      // are marked moved and that count exceeds n/(2*iterationCount); for n = 4000 in round 2 that
      // means more than 1000 moved units.
      if (stoppingRule == 2) {
        int countcandidate = 0;
        int countmoved = 0;
        for (int i = 0; i < localcandidates.length; i++) {
          if (localcandidates[i] != null &&
              localcandidates[i][0] != Integer.MAX_VALUE && popIsEnough[i]) {
            countcandidate++;
          }
          else if (localcandidates[i] != null &&
                   localcandidates[i][0] == Integer.MAX_VALUE) {
            countmoved++;
          }
        }
        if (countcandidate == 0)
          break;

        if (countmoved > (n / (2f * iterationCount)) && countmoved > 500)
          break;
      }

      // candidacy is indexed by position in vertices, not by local id, and holds global ids, which
      // is what findBestObjectToSwitch receives; ineligible positions stay null.
      for (int i = 0; i < candidacy.length; i++) {
        if (localcandidates[vertices[i].id] != null &&
            localcandidates[vertices[i].id][0] != Integer.MAX_VALUE &&
            tabuCnt[vertices[i].id] <= 0 && popIsEnough[vertices[i].id]) {
          candidacy[i] = new int[localcandidates[vertices[i].id].length];
          System.arraycopy(localcandidates[vertices[i].id], 0, candidacy[i], 0, candidacy[i].length);
          for (int c = 0; c < candidacy[i].length; c++) {
            candidacy[i][c] = globalIDsLocalOrder[candidacy[i][c]];
          }
        } else {
          candidacy[i] = null;
        }
      }

      date = new Date();
      switchtimeStart = date.getTime();
      
      double[] result = m.findBestObjectToSwitch(orderedGlobalIds, 0, b, b, orderedGlobalIds.length, candidacy, trueHierarchy,-1,-1);
      date = new Date();
      switchtimeEnd = date.getTime();
      switchtime = switchtime + (switchtimeEnd - switchtimeStart);

      // A null result means no move is possible, which ends the pass.
      if (result == null) {
        break;
      }
      // result[0] is a position in vertices, and adding 0.1 before truncation keeps a value such
      // as 4.9999999 at 5; result[1] is the measure value after the move.
      int bestObjectToMove = (int) (result[0] + 0.1);
      int bestID = vertices[bestObjectToMove].id;
      double measuredifferenceIfCut = result[1];

      // Under type 111 the pass ends at the first move whose value is worse than the value after
      // the previous move, and that move is neither applied nor recorded.
      if (objectSwitched > 0) {
    	  if ((measure.isToMinimizeForPartition() &&
    	       measuredifferenceIfCut >
    	       measureDiffIfCut[objectSwitched - 1] ||
    	       ( !measure.isToMinimizeForPartition() &&
    	        measuredifferenceIfCut <
    	        measureDiffIfCut[objectSwitched - 1])) && finetuningType == 111) {
    	    System.out.println("\t\tMono Tuning (maximizing: " +
    	                       objectSwitched + " moves");
    	    break;
    	  }
    	  // bestMoveSoFar is the index of the best recorded move. A move that does not strictly
    	  // beat it extends nonImproveMoveCount, and maxNIMC keeps the longest such run for the
    	  // final printout.
    	  if (measure.isToMinimizeForPartition()) {
    	    if (measuredifferenceIfCut < measureDiffIfCut[bestMoveSoFar]) {
    	      bestMoveSoFar = objectSwitched;
    	      if (maxNIMC < nonImproveMoveCount) {
    	        maxNIMC = nonImproveMoveCount;
    	      }
    	      nonImproveMoveCount = 0;
    	    }
    	    else {
    	      nonImproveMoveCount++;
    	    }
    	  }
    	  else {
    	    if (measuredifferenceIfCut > measureDiffIfCut[bestMoveSoFar]) {
    	      bestMoveSoFar = objectSwitched;
    	      if (maxNIMC < nonImproveMoveCount) {
    	        maxNIMC = nonImproveMoveCount;
    	      }
    	      nonImproveMoveCount = 0;
    	    }
    	    else {
    	      nonImproveMoveCount++;
    	    }
    	  }
    	}

      // Kept so the next configureCandidates call marks this unit as tabu or moved.
      lastmove = localcandidates[bestID];

      lastmoveGlobalID = new int[lastmove.length];

	  for(int i=0;i<candidacy[bestObjectToMove].length;i++){
		 	 lastmoveGlobalID[i]=candidacy[bestObjectToMove][i]; 
	  }
	  
      boolean fromAtoB;
       // A position before b means the unit leaves A for B.
       if (bestObjectToMove < b) {
         fromAtoB = true;
       }
       else {
         fromAtoB = false;
       }
      
      m.updateMeasure(orderedGlobalIds, fromAtoB, lastmoveGlobalID, trueHierarchy);


      // History holds local ids; findBestSequenceToMove replays them on the stored split.
      moveHistory[objectSwitched] = localcandidates[bestID];
      measureDiffIfCut[objectSwitched] = measuredifferenceIfCut;

      objectSwitched++;

      // Flags are rebuilt from the current vertex order, and then only the moved unit is flipped.
      for (int i = 0; i < vertices.length; i++) {
        regionFlags[vertices[i].id] = (i < b) ? -1 : 1;
      }

       for(int i=0;i<localcandidates[bestID].length;i++){
         int localid = localcandidates[bestID][i];

         regionFlags[localid] = 0 - regionFlags[localid];
       }

       // reorder vertices so that region -1 occupies the front and region 1 the back
       int positive = b - 1;
       boolean processed = false;
       // For a move from A to B, the loop finds the moved unit, scans down from the end of A for a
       // unit still in A, swaps them, and b drops by one. For example, with b = 5 the unit at
       // position 2 swaps with position 4 and b becomes 4. If the moved unit already sits at b-1,
       // no swap occurs and b still drops by one.
       for (int i = 0; i < b; i++) {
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

       b = positive + 1;
       positive = b;
       // For a move from B to A, the moved unit is swapped into position b, the first slot of B,
       // and b grows by one; with b = 5, the unit at position 7 swaps with position 5 and b
       // becomes 6.
       if (!processed) {
         for (int i = b; i < regionFlags.length; i++) {
           if (regionFlags[vertices[i].id] < 0) {
             if (regionFlags[vertices[positive].id] > 0) {
               Vertex tempver = vertices[positive];
               vertices[positive] = vertices[i];
               vertices[i] = tempver;
             }
             positive++;
           }
         }
         b = positive;
       }

      // orderedGlobalIds must follow the new vertex order because the measure calls index it
      // together with b.
      for (int i = 0; i < n; i++) {
        orderedGlobalIds[i] = vertices[i].globalID;
      }

      if (debug) {
        for (int i = 0; i < localcandidates[bestID].length; i++) {
          System.out.print("\t\t-" + globalIDsLocalOrder[localcandidates[bestID][i]]);
        }
        System.out.println();
      }
    }

    while (true);
    System.out.println("Max number of non-improvement moves: " + maxNIMC);

  }

  /**
   * Recomputes the movable units for the current split. A unit is a candidate, stored as the
   * one-element array {id}, only if it has a neighbour in the other region, is no articulation
   * point of its own region's graph, and has a neighbour in its own region. Moving it therefore
   * keeps both regions connected and non-empty. Entries marked MOVED are kept; every other entry
   * is rebuilt from null.
   */
  private void configureCandidates(Vertex[] vertices, int[] regionids, Vector[] neighbors, int[] lastmove,
                                   int[][] tempcandidacy, int[] tabuCnt, int[] tabuTenure) {
    int nEdges = 0;
    Vector[] nbsWithinRegion = new Vector[neighbors.length];

    // Vertex edge lists use positions in vertices, so local ids are first mapped to positions.
    int[] lookupLocalID = new int[vertices.length];
    for (int j = 0; j < vertices.length; j++) {
      lookupLocalID[vertices[j].id] = j;
    }

    for (int i = 0; i < vertices.length; i++) {
      int vid = vertices[i].id;
      nbsWithinRegion[vid] = new Vector(5);
      for (int e = 0; e < neighbors[vid].size(); e++) {
        int nb = ( (Integer) neighbors[vid].elementAt(e)).intValue();

        // Only same-region neighbours become graph edges, so the graph splits into the two
        // regions; each edge is seen from both ends, hence nEdges/2 below.
        if (regionids[vid] == regionids[nb]) {
          nbsWithinRegion[vid].add(nb);
         vertices[i].addToEList(lookupLocalID[nb]);
          nEdges++;
        }
      }
    }
    checkRegionContiguity(regionids, neighbors, nbsWithinRegion);
    // The previously moved unit: under stoppingRule 2 it is marked MOVED for the rest of the pass;
    // under stoppingRule 1 its counter goes from 0 to 1, making it tabu, with a tenure drawn from
    // [tabuTenureLow, tabuTenureHigh].
    if (lastmove != null) {
      int mid = lastmove[0];
      if(stoppingRule==2) {
        tempcandidacy[mid] = new int[] {
            MOVED};
      }
      else if (stoppingRule == 1) {
        tabuCnt[mid]++;

        Random r = new Random();
        tabuTenure[mid] = (int) (r.nextInt(tabuTenureHigh - tabuTenureLow +
                                           1) + tabuTenureLow);

      }
    }

    Date date = new Date();
    long start=date.getTime();
    // vertices[0] lies in region A and the last vertex in region B, so with only within-region
    // edges the two DFS runs together cover both regions when each is connected; the counter reset
    // separates the runs.
    ArticulationPointDetection dfs = new ArticulationPointDetection(vertices);
    dfs.numEdges = nEdges / 2;
    dfs.doArticPointDFS(vertices[0]);
    dfs.resetDfsCounter();
    dfs.doArticPointDFS(vertices[vertices.length - 1]);
    date = new Date();
    long end=date.getTime();
    dfs.findAssociatedCom();
    date = new Date();
    artictime += (end-start);
    for (int i = 0; i < vertices.length; i++) {
      int id = vertices[i].id;
      if (tempcandidacy[id] == null || tempcandidacy[id][0] != MOVED) {
        tempcandidacy[id] = null;
        for (int y = 0; y < neighbors[id].size(); y++) {
          int nb = ( (Integer) neighbors[id].elementAt(y)).intValue();
          // The first cross-region neighbour decides: an articulation unit is left out and the
          // scan stops.
          if (regionids[id] != regionids[nb]) {
            if (!vertices[i].artic) {
             tempcandidacy[id] = new int[] {
                  id};
            }

            break;
          }

        }
        if (nbsWithinRegion[id] == null || nbsWithinRegion[id].size() == 0) {
          tempcandidacy[id] = null;
        }
      }

    }

    // Vertex state is reset so the next call starts with empty edge lists and cleared articulation
    // flags.
    for (int i = 0; i < vertices.length; i++) {
      vertices[i].reset();
      vertices[i].clear();
      if (vertices[i].artic)
        vertices[i].setArtic(false);
    }

    
  }

  /**
   * Checks, for each candidate, that its source region keeps at least minregionpop after losing
   * the candidate's population; region A with 1000, a minimum of 800 and a unit of 250 leaves 750,
   * so that unit fails. Null and MOVED entries are marked as passing, and callers exclude them by
   * their own tests. All arrays are indexed by local id.
   */
  private void enforceRegionPopConstraint(int[][] localcandidates, double[] population,
                                          int[] regionflags, double minregionpop,
                                          boolean[] passPopContraint) {

    double pPop = 0;
    double nPop = 0;
    for (int i = 0; i < regionflags.length; i++) {
      if (regionflags[i] > 0)
        pPop += population[i];
      else if (regionflags[i] < 0)
        nPop += population[i];
    }

    // The message only reports a region already below the minimum; processing goes on.
    if(pPop<minregionpop || nPop<minregionpop)
      System.out.println("###ERROR: region pop < threshold "+minregionpop);

    for (int c = 0; c < localcandidates.length; c++) {

      passPopContraint[c] = true;
      if (localcandidates[c] == null ||
          localcandidates[c][0] == Integer.MAX_VALUE)
        continue;
      double movepop = 0.0;
      for (int i = 0; i < localcandidates[c].length; i++) {
        int id = localcandidates[c][i];
        movepop += population[id];
      }
      if (regionflags[c] < 0) {
        if (nPop - movepop < minregionpop) {
          passPopContraint[c] = false;
        }
      }
      else if (regionflags[c] > 0) {
        if (pPop - movepop < minregionpop) {
          passPopContraint[c] = false;
        }
}
    }
  }



  /**
   * Scans the values recorded after each move of the last pass, up to the first null history
   * entry, for the best one that beats the stored value by more than 1e-7 in the measure's
   * direction. If one exists at index k, the first k+1 moves are replayed on the stored split,
   * ordering, bestcut and value are replaced, and true is returned. With stored value 10 when
   * minimizing and recorded values 11, 9.5, 9.8, two moves are kept and the value becomes 9.5.
   */
  private boolean findBestSequenceToMove(int[][] movedIds, double[] measureDiffIfCut, boolean smallerBetter,
                                         int[] global_dataids) {
    double newMeasureDiff = _measureDiffAfterBestCut;
    boolean improved = false;
    int lastmove = -1;
    if (smallerBetter) {
      for (int i = 0;
             i < measureDiffIfCut.length && movedIds[i] != null; i++) {
          double temp = measureDiffIfCut[i];

          if (temp < newMeasureDiff - 0.0000001) {
          newMeasureDiff = temp;
          lastmove = i;
          improved = true;
        }
      }
    }
    else {
      for (int i = 0;
             i < measureDiffIfCut.length && movedIds[i] != null; i++) {
          double temp = measureDiffIfCut[i];
          if (temp > newMeasureDiff + 0.0000001) {
              newMeasureDiff = temp;
              lastmove = i;
              improved = true;
            }
        
      }

    }

    if (improved) {
      output.print("\t\t" +
                         (lastmove + 1) + " moves; measure difference = " +
                         (newMeasureDiff - _measureDiffAfterBestCut)+", newMeasureDiff="+
                         newMeasureDiff + "\n");
      
      // Flags are rebuilt by local id from the stored ordering; the recorded moves start from
      // exactly this split, because each fineTune pass starts from it.
      int[] regionids = new int[orderedLocalIdsAfterBestCut.length];
      for (int i = 0; i < regionids.length; i++) {
        regionids[orderedLocalIdsAfterBestCut[i]] = (i < bestcut) ? -1 : 1;
      }

      // Multiplying by -1 lets a unit that moved twice within the prefix end up where it started.
      for (int i = 0; i <= lastmove; i++) {
       for (int m = 0; m < movedIds[i].length; m++) {
      int mid = movedIds[i][m];
      	   regionids[mid] *= -1; 
    	  }
      }
      // Region -1 units fill the front in increasing local id, and region 1 units fill from the
      // back, so that block runs in decreasing local id. Global ids come from global_dataids by
      // local id, which is the sorted array.
      int positive = 0;
      int negative = 0;
      for (int i = 0; i < regionids.length; i++) {
        if (regionids[i] < 0) {
            orderedLocalIdsAfterBestCut[negative] = i;
            orderedGlobalIdsAfterBestCut[negative]
                = global_dataids[i];
            negative++;
        }
        else {
          positive++;
        	orderedLocalIdsAfterBestCut[regionids.length - positive] = i;
            orderedGlobalIdsAfterBestCut[regionids.length - positive] = global_dataids[i];
        }
      }
      if ( (negative + positive) != regionids.length) {
        SystemOutput.err("Error in processing the fine tuning result");
      }
      bestcut = negative;

      // The value is recomputed from scratch for the new ordering and compared with the
      // incrementally tracked one; a gap above 0.01 only prints a warning, and the tracked value
      // is kept.
      double measureDiff = 0;
      if (trueHierarchy) {
        MeasureSI m = (MeasureSI) tr.measure;
        measureDiff = m.calculateMeasureDifferenceIfCutFromSubset(orderedGlobalIdsAfterBestCut, 0, bestcut, bestcut, regionids.length)[0];
      }
      else {
        measureDiff =  tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIdsAfterBestCut, 0, bestcut, bestcut, regionids.length)[0];
      }

      double error = measureDiff - newMeasureDiff;
      if (Math.abs(error) > 0.01) {
        System.out.println(
            "###WARNING: TP measure reduction calculation is off by: " +
            error);
      }
      _measureDiffAfterBestCut = newMeasureDiff;
      return improved ;
    }
    return improved;
  }

  /**
   * Builds the two child nodes from the two blocks of the stored ordering on the first call and
   * returns the cached pair after that. Each child constructor runs the whole clustering, cut and
   * fine-tuning for its units. Returns null when this node has no cut.
   */
  protected TreePartitionNodeFTArtCompact[] getTwoSubTrees() throws Exception {

    if (subtrees != null) {
      return subtrees;
    }

    if (orderedGlobalIdsAfterBestCut == null || bestcut == -1)
      return subtrees;

    int[] branchOrderingLeft = new int[bestcut];
    System.arraycopy(orderedGlobalIdsAfterBestCut, 0,
                     branchOrderingLeft, 0, bestcut);

    int[] branchOrderingRight = new int[
        orderedGlobalIdsAfterBestCut.length - bestcut];
    System.arraycopy(orderedGlobalIdsAfterBestCut
                     , bestcut, branchOrderingRight, 0, branchOrderingRight.length);

    TreePartitionNodeFTArtCompact tree1 = new TreePartitionNodeFTArtCompact(branchOrderingLeft, tr, this.finetuningType, this.output);
    TreePartitionNodeFTArtCompact tree2 = new TreePartitionNodeFTArtCompact(branchOrderingRight, tr, this.finetuningType, this.output);

    subtrees = new TreePartitionNodeFTArtCompact[] { tree1, tree2
    };
    return subtrees;
  }

  /**
   * Returns new arrays holding the two blocks of global ids, or null when there is no cut.
   */
  public int[][] getTwoRegions() {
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
    return this.orderedGlobalIdsAfterBestCut;
  }

  public int[] getLocalIds() {
    return globalIDsLocalOrder;
  }

  /**
   * Orders nodes by their measure value after the cut, smallest first; the argument must be a node
   * of this class.
   */
  public int compareTo(Object o) {
    if (_measureDiffAfterBestCut < ( (TreePartitionNodeFTArtCompact) o).getMeasureDiffIfCut()) {
      return -1;
    }
    else if (_measureDiffAfterBestCut > ( (TreePartitionNodeFTArtCompact) o).getMeasureDiffIfCut()) {
      return 1;
    }
    else {
      return 0;
    }
  }

  /**
   * bestcut counts the units in the first block, so only a value of at least 1 is a usable cut.
   */
  protected boolean isCutable(){
    if(bestcut <1){
      return false;
    }else{
      return true;
    }
  }


  /**
   * Evaluates only the last tree edge. If both sides meet the population minimum, that split is
   * stored as the cut and its values are returned; otherwise the worst values for the measure's
   * direction are returned and the node stays uncut.
   */
  private double[] findGoodCut(int[] localIds, IDPair[] localEdges,
                               Vector[] neighbors, int[] globalIds)
      throws Exception {
    int[] orderedLocalIds = new int[localIds.length];
    int[] orderedGlobalIds = new int[localIds.length];

    int[] currentBestLocalOrdering = new int[localIds.length];
    int[] currentBestGlobalOrdering = new int[localIds.length];

    int tempBestCut = -1;
    double[] temp = null;

    double totalMeasureBeforeCut;
    double bestMeasureCut;
    if (tr.measure.isToMinimizeForPartition()) {
      totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
      bestMeasureCut = Double.POSITIVE_INFINITY;
    }
    else {
      totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
      bestMeasureCut = Double.NEGATIVE_INFINITY;
    }


    double totalpop = 0;
    double[] population = tr.controlPop;
    for (int i = 0; i < localIds.length; i++) {
      totalpop += population[globalIds[localIds[i]]];
    }


    int[] flags = new int[localIds.length];
    int tempCut = -1;
    int e = localEdges.length-1;
    if (e >= 0) {
      int oid = localEdges[e].oid;
      int did = localEdges[e].did;

      int count = 0;
      double pop = 0;

      Arrays.fill(flags, -999);
      // Tracing from oid while blocking did yields the part of the tree that stays with oid once
      // the edge is removed; its size becomes the cut position.
      traceSubGraph(oid, did, neighbors, flags, 1,-999);
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] == 1) {
          orderedLocalIds[count] = i;
          orderedGlobalIds[count] = globalIds[i];
          count++;
          pop += population[globalIds[i]];
        }
      }
      tempCut = count;

      if (pop < tr.minregionpop || totalpop - pop < tr.minregionpop) {
      }
      else {

      Arrays.fill(flags, -999);
      traceSubGraph(did, oid, neighbors, flags, 1,-999);
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] == 1) {
          orderedLocalIds[count] = i;
          orderedGlobalIds[count] = globalIds[i];
          count++;
        }
      }
      if (count != localIds.length) {
        throw new Exception("count != localOrdering.length: " + count + "/" +
                            localIds.length);
      }

        if (trueHierarchy) {
          MeasureSI m = (MeasureSI)tr.measure;
          temp = m.calculateMeasureDifferenceIfCutFromSubset(orderedGlobalIds, 0,
              tempCut, tempCut, localIds.length);
        }
        else {
          temp = tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIds,
              0, tempCut, tempCut, localIds.length);
        }
        double measureValue = temp[0];
        if ( (tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut)
            || (!tr.measure.isToMinimizeForPartition() &&
                measureValue > bestMeasureCut)
            ) {
          tempBestCut = tempCut;
          System.arraycopy(orderedLocalIds, 0, currentBestLocalOrdering, 0,
                           localIds.length);
          System.arraycopy(orderedGlobalIds, 0, currentBestGlobalOrdering, 0,
                           localIds.length);
          bestMeasureCut = measureValue;
          if (temp.length > 1) {
            totalMeasureBeforeCut = temp[1];
          }
        }

      }

    }
    if (tempBestCut != -1) {
      this.bestcut = tempBestCut;
      this.orderedLocalIdsAfterBestCut = currentBestLocalOrdering;
      this.orderedGlobalIdsAfterBestCut = currentBestGlobalOrdering;



      if(flags.length==3075){
      int[][] reg=new int[flags.length][2];
      for (int i=0;i<bestcut;i++){
        reg[i][0]=i;
          reg[ orderedGlobalIdsAfterBestCut[i]][1]=0;
      }
     for (int i=bestcut;i<flags.length;i++){
         reg[ i][0]=i;
         reg[ orderedGlobalIdsAfterBestCut[i]][1]=1;
         }

          String[] str=new String[] {"fid","reg"};
          ReadCSVFile.writeToCSV(str, null, reg, "C:\\work\\firstgoodcut.csv");
      }


      return new double[] {
          bestMeasureCut, totalMeasureBeforeCut};
    } else {
      System.err.println("no edge to cut");
      if (tr.measure.isToMinimizeForPartition())
        return new double[] {
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
      else
        return new double[] {
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    }
  }

  /**
   * Same search as findBestCut, but tries the tree edges in index order and prints the index of
   * the winning edge.
   */
  private double[] findBestCutOriginal(int[] localIds, IDPair[] localEdges,
                               Vector[] neighbors, int[] globalIds)
      throws Exception {
    int[] orderedLocalIds = new int[localIds.length];
    int[] orderedGlobalIds = new int[localIds.length];

    int[] currentBestLocalOrdering = new int[localIds.length];
    int[] currentBestGlobalOrdering = new int[localIds.length];

    int tempBestCut = -1;
    double[] temp = null;

    double totalMeasureBeforeCut;
    double bestMeasureCut;
    if (tr.measure.isToMinimizeForPartition()) {
      totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
      bestMeasureCut = Double.POSITIVE_INFINITY;
    }
    else {
      totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
      bestMeasureCut = Double.NEGATIVE_INFINITY;
    }


    double totalpop = 0;
    double[] population = tr.controlPop;
    for (int i = 0; i < localIds.length; i++) {
      totalpop += population[globalIds[localIds[i]]];
    }


    int[] flags = new int[localIds.length];
    int tempCut = -1;
    int bestEdgeIdx = -1;
    for (int e = 0; e < localEdges.length; e++) {
      int oid = localEdges[e].oid;
      int did = localEdges[e].did;

      int count = 0;
      double pop = 0;

      Arrays.fill(flags, -999);
      traceSubGraph(oid, did, neighbors, flags, 1,-999);
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] == 1) {
          orderedLocalIds[count] = i;
          orderedGlobalIds[count] = globalIds[i];
          count++;
          pop += population[globalIds[i]];
        }
      }
      tempCut = count;

      if (pop < tr.minregionpop || totalpop - pop < tr.minregionpop) {
      }
      else {

      Arrays.fill(flags, -999);
      traceSubGraph(did, oid, neighbors, flags, 1,-999);
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] == 1) {
          orderedLocalIds[count] = i;
          orderedGlobalIds[count] = globalIds[i];
          count++;
        }
      }
      if (count != localIds.length) {
        throw new Exception("count != localOrdering.length: " + count + "/" +
                            localIds.length);
      }

      if (trueHierarchy){
        MeasureSI m = (MeasureSI)tr.measure;
        temp = m.calculateMeasureDifferenceIfCutFromSubset(orderedGlobalIds, 0,
                                                           tempCut, tempCut, localIds.length);
      }
      else{
        temp = tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIds,
            0, tempCut, tempCut, localIds.length);
      }

      double measureValue = temp[0];

      if ( (tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut)
          || (!tr.measure.isToMinimizeForPartition() &&
              measureValue > bestMeasureCut)
          ) {
        tempBestCut = tempCut;
        System.arraycopy(orderedLocalIds, 0, currentBestLocalOrdering, 0,
                         localIds.length);
        System.arraycopy(orderedGlobalIds, 0, currentBestGlobalOrdering, 0,
                         localIds.length);
        bestMeasureCut = measureValue;
        if (temp.length > 1) {
          totalMeasureBeforeCut = temp[1];
        }
        bestEdgeIdx = e;
      }
    }
    }
    if (tempBestCut != -1) {
      System.out.println("best cut index:    " + bestEdgeIdx + "/ " +
                         localEdges.length);
      this.bestcut = tempBestCut;
      this.orderedLocalIdsAfterBestCut = currentBestLocalOrdering;
      this.orderedGlobalIdsAfterBestCut = currentBestGlobalOrdering;

      return new double[] {
          bestMeasureCut, totalMeasureBeforeCut};
    } else {
      if (tr.measure.isToMinimizeForPartition())
        return new double[] {
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
      else
        return new double[] {
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    }
  }

  /**
   * Tries every tree edge as the cut, in breadth-first order from the last edge, and keeps the
   * best-valued split whose two sides both meet tr.minregionpop. Each try traces both sides, so
   * the cost grows with edges times units. On success the ordering and bestcut are stored; with no
   * valid edge the worst values are returned and bestcut stays -1. At least one tree edge is
   * required, since index length-1 is used directly.
   */
  private double[] findBestCut(int[] localIds, IDPair[] localEdges, Vector[] neighbors, int[] globalIds,
                               boolean partialSearch) throws Exception {
    int[] orderedLocalIds = new int[localIds.length];
    int[] orderedGlobalIds = new int[localIds.length];

    int[] currentBestLocalOrdering = new int[localIds.length];
    int[] currentBestGlobalOrdering = new int[localIds.length];

    int tempBestCut = -1;
    double[] temp = null;

    double totalMeasureBeforeCut;
    double bestMeasureCut;
    if (tr.measure.isToMinimizeForPartition()) {
      totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
      bestMeasureCut = Double.POSITIVE_INFINITY;
    } else{
      totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
      bestMeasureCut = Double.NEGATIVE_INFINITY;
    }

    double totalpop = 0;
    double[] population = tr.controlPop;
    for (int i = 0; i < localIds.length; i++) {
      totalpop += population[globalIds[localIds[i]]];
    }

    
    
    // Two passes build each node's incident edge list: the first counts degrees, the second fills
    // the lists. Afterwards countEdges again holds each degree, which the breadth-first loop uses
    // as list length.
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

    countEdges = new int[localIds.length];
    for (int e = localEdges.length - 1; e >= 0; e--) {
      int nodeId = localEdges[e].oid;
      nodeEdges[nodeId][countEdges[nodeId]++] = e;
      nodeId = localEdges[e].did;
      nodeEdges[nodeId][countEdges[nodeId]++] = e;
    }
    
    // order the tree edges breadth-first, starting from the last edge
    int[] bfOrderedEdges = new int[localEdges.length];
    bfOrderedEdges[0] = localEdges.length-1;
    boolean[] processed = new boolean[localEdges.length];
    processed[localEdges.length-1] = true;
    int cursor = 0;
    int bfOrder = 1;
    int edgeIdx = 0;
    // An edge is appended when it touches an endpoint of an edge already queued; for a path
    // a-b-c-d with edges 0 (a-b), 1 (b-c), 2 (c-d), the order is 2, 1, 0. The loop expects every
    // edge to be reachable from the last one, as in a connected tree.
    while (bfOrder<localEdges.length){
      edgeIdx = bfOrderedEdges[cursor];
      int nodeId = localEdges[edgeIdx].oid;
      for (int a =0; a < countEdges[nodeId]; a++){
        if (!processed[nodeEdges[nodeId][a]]){
          processed[nodeEdges[nodeId][a]] = true;
          bfOrderedEdges[bfOrder++] = nodeEdges[nodeId][a];
        }
      }
      nodeId = localEdges[edgeIdx].did;
      for (int a =0; a < countEdges[nodeId]; a++){
        if (!processed[nodeEdges[nodeId][a]]){
          processed[nodeEdges[nodeId][a]] = true;
          bfOrderedEdges[bfOrder++] = nodeEdges[nodeId][a];
        }
      }
      cursor++;
    }
    
    int[] flags = new int[localIds.length];
    int tempCut = -1;
    int bestEdge = -1;
    int edgeEvaluated = 0;
    for (int e = 0; e < bfOrderedEdges.length; e++) {
      int oid = localEdges[bfOrderedEdges[e]].oid;
      int did = localEdges[bfOrderedEdges[e]].did;

      int count = 0;
      double pop = 0;

      Arrays.fill(flags, -999);
      traceSubGraph(oid, did, neighbors, flags, 1,-999);
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] == 1) {
          orderedLocalIds[count] = i;
          orderedGlobalIds[count] = globalIds[i];
          count++;
          pop += population[globalIds[i]];
        }
      }
      tempCut = count;

      // A side below the minimum skips the edge; edgeEvaluated counts only edges that pass.
      if (pop < tr.minregionpop || totalpop - pop < tr.minregionpop) {
      }
      else {
        edgeEvaluated++;
        
      Arrays.fill(flags, -999);
      traceSubGraph(did, oid, neighbors, flags, 1,-999);
      for (int i = 0; i < flags.length; i++) {
        if (flags[i] == 1) {
          orderedLocalIds[count] = i;
          orderedGlobalIds[count] = globalIds[i];
          count++;
        }
      }
      // The two sides must cover every unit; a lower count means the tree does not span the node,
      // and an exception is thrown.
      if (count != localIds.length) {
        throw new Exception("count != localOrdering.length: " + count + "/" +
                            localIds.length);
      }

      if (trueHierarchy){
        MeasureSI m = (MeasureSI)tr.measure;
        temp = m.calculateMeasureDifferenceIfCutFromSubset(orderedGlobalIds, 0,
                                                           tempCut, tempCut, localIds.length);
      }
      else{
          // Outside hierarchy mode a MeasureMV_SSD_Compact uses its SSD call; other measures use
          // the generic call.
          if (tr.measure instanceof MeasureMV_SSD_Compact) {
          temp = ( (MeasureMV_SSD_Compact) tr.measure).
          calculateSSDDifferenceIfCut(orderedGlobalIds,
                                    0, tempCut, tempCut, localIds.length);
          }
          else {
            temp = tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIds,
                0, tempCut, tempCut, localIds.length);
          }
      }

      double measureValue = temp[0];

      // Only a strictly better value replaces the best, so among equal values the edge met first
      // in breadth-first order wins.
      if ( (tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut)
          || (!tr.measure.isToMinimizeForPartition() &&
              measureValue > bestMeasureCut)
          ) {
        tempBestCut = tempCut;
        System.arraycopy(orderedLocalIds, 0, currentBestLocalOrdering, 0,
                         localIds.length);
        System.arraycopy(orderedGlobalIds, 0, currentBestGlobalOrdering, 0,
                         localIds.length);
        bestMeasureCut = measureValue;
        if (temp.length > 1) {
          totalMeasureBeforeCut = temp[1];
        }
        bestEdge = e;
      }
    }
    }
    System.out.println("bestEdge = " + bestEdge + ", evaluated: " +
                       edgeEvaluated);
    if (tempBestCut != -1) {
      this.bestcut = tempBestCut;
      this.orderedLocalIdsAfterBestCut = currentBestLocalOrdering;
      this.orderedGlobalIdsAfterBestCut = currentBestGlobalOrdering;




      // In hierarchy mode the subset-based search values are returned. Otherwise the returned pair
      // is recomputed with the generic measure call for the chosen ordering, not taken from the
      // search value.
      if (trueHierarchy) {
        return new double[] {
            bestMeasureCut, totalMeasureBeforeCut};
      }
      temp = tr.measure.calculateMeasureDifferenceIfCut(currentBestGlobalOrdering, 0, tempBestCut, tempBestCut, localIds.length);

      return new double[] {
          temp[0], temp[1]};
    } else {
      if (tr.measure.isToMinimizeForPartition())
        return new double[] {
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
      else
        return new double[] {
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    }
  }

  /**
   * Runs only with debug set. It takes the first pair of neighbouring units in different regions
   * as seeds and checks that each region is connected through its own neighbour lists. On failure
   * it prints the region flags and ends the process with System.exit.
   */
  private void checkRegionContiguity(int[] regionids, Vector[] neighbors, Vector[] nbsWithinRegion) {
    if (debug) {
      int seed1 = -1;
      int seed2 = -1;
      for (int i = 0; i < neighbors.length; i++) {
        for (int e = 0; e < neighbors[i].size(); e++) {
          int nb = ( (Integer) neighbors[i].elementAt(e)).intValue();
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
        System.out.println();
        for (int i = 0; i < regionids.length; i++) {
          System.out.println(regionids[i]);
        }
        System.out.println("Exit.");
        System.exit(0);
        return;
      }
    }
  }

  /**
   * One stack is shared by every traceSubGraph call; it is expected to be empty on entry, and a
   * message is printed otherwise.
   */
  private static Stack stack = new Stack(3000);
  /**
   * Depth-first flood from root that sets flags to fillValue for every node reachable without
   * passing through ignoreId; only nodes whose flag still equals nullValue are pushed. A node can
   * be pushed twice before it is popped, which only marks it again. On tree a-b-c with root b and
   * ignoreId c, only a and b are marked.
   */
  protected static void traceSubGraph(int root, int ignoreId, Vector[] nodeNeighbors, int[] flags, int fillValue, int nullValue) {
    if (stack.size() != 0) {
      System.err.print("Stack is not empty!");
    }
    stack.pushIn(root);

    while (stack.size() > 0) {

      int obj = ( (Integer) stack.popOut()).intValue();
      flags[obj] = fillValue;

      int nn = nodeNeighbors[obj].size();
      for (int i = 0; i < nn; i++) {
        int neighbor = ( (Integer) nodeNeighbors[obj].elementAt(i)).intValue();
        if (neighbor != ignoreId && flags[neighbor] == nullValue) {
          stack.pushIn(neighbor);
        }
      }
    }
  }

  /**
   * Recursive variant in which flags is indexed by position in subset. It marks each subset member
   * reachable from root through neighbours that are themselves in subset. Each neighbour is
   * searched linearly in subset, and recursion depth can reach setsize.
   */
  private static void traceSubset(int root, Vector[] nodeNeighbors, int[] subset, int setsize, int[] flags, int fillValue,int nullValue) {
    int nn = nodeNeighbors[root].size();
    for (int i = 0; i < nn; i++) {
      int neighbor = ( (Integer) nodeNeighbors[root].elementAt(i)).intValue();
      for (int s = 0; s < setsize; s++) {
        if (neighbor == subset[s]) {
          if(flags[s] == nullValue){
            flags[s] = fillValue;
            traceSubset(subset[s], nodeNeighbors, subset, setsize, flags, fillValue,nullValue);
          }
        }
      }
    }
  }

  /**
   * Flood-fills from both seeds over same-region neighbours; the split counts as connected only if
   * every unit is reached, which needs the two seeds to lie in different regions, as
   * checkRegionContiguity picks them.
   */
  private boolean checkRegionConnectivity(int seed1, int seed2, Vector[] nbsWithinRegion){
    int[] flags = new int[nbsWithinRegion.length];

    int nullValue = -999;
    Arrays.fill(flags, nullValue);

    traceSubGraph(seed1, -1, nbsWithinRegion, flags, seed1,nullValue);
    traceSubGraph(seed2, -1, nbsWithinRegion, flags, seed2,nullValue);
    boolean connected = true;
    for (int i = 0; i < flags.length; i++) {
      if (flags[i] == nullValue) {
        connected = false;
        break;
      }
    }
    return connected;
  }

  /**
   * For a modularity measure, derives a marginal for each of this node's units and returns 0.765 *
   * (sum of marginals / 2) * mean(sqrt(marginal)) / mean(marginal); any other measure gives 0.
   * Marginals 4 and 16 give 0.765 * 10 * 3 / 10 = 2.295.
   */
  public float getMeasureExpected () {
    Measure tempM = this.tr.measure;
    double[] tempMarginal = new double[this.globalIDsGlobalOrder.length];

    if(tempM instanceof MeasureSI_MODULARITY) {
      ExpectationSI tempEx = ((MeasureSI_MODULARITY)tempM).ex;
      
      // With a flow expectation, a unit's marginal is its flow to and from the other units of this
      // node, so each pair's flows count once for each end, which the halving below offsets. In
      // hierarchy mode flows come from the subset matrix by position; otherwise they come from
      // getActualFlow by global id.
      if((tempEx instanceof ExpectationSI_FLOW) ||
         (tempEx instanceof ExpectationSI_FLOW_Adjusted) ||
         (tempEx instanceof ExpectationSI_FLOWipfp) ) {
    	  
        
    	  if (trueHierarchy) {
    		  double[][] tempFlowMatrix = null;
    		  tempFlowMatrix = tempEx.getBetweenUnitFlowMatrix(this.globalIDsGlobalOrder);
    		  for(int i = 0; i < tempFlowMatrix.length; i++) {
    			  for(int j = i+1; j < tempFlowMatrix.length; j++) {
    				  tempMarginal[i] += tempFlowMatrix[i][j];
    				  tempMarginal[i] += tempFlowMatrix[j][i];
    				  tempMarginal[j] += tempFlowMatrix[i][j];
    				  tempMarginal[j] += tempFlowMatrix[j][i];
    			  }
    		  }
    	  }
    	  else {
    		  for(int i = 0; i < this.globalIDsGlobalOrder.length; i++) {
    			  for(int j = i + 1; j < this.globalIDsGlobalOrder.length; j++) {
    				  tempMarginal[i] += (double) tempEx.getActualFlow(this.globalIDsGlobalOrder[i], this.globalIDsGlobalOrder[j]);
    				  tempMarginal[i] += (double) tempEx.getActualFlow(globalIDsGlobalOrder[j], this.globalIDsGlobalOrder[i]);
    				  tempMarginal[j] += (double) tempEx.getActualFlow(this.globalIDsGlobalOrder[i], this.globalIDsGlobalOrder[j]);
    				  tempMarginal[j] += (double) tempEx.getActualFlow(this.globalIDsGlobalOrder[j], this.globalIDsGlobalOrder[i]);
    			  }
    		  }
   	
    	  }
      } else if(tempEx instanceof ExpectationSI_POP) {
        // With a population expectation the marginal is the unit's population; other expectation
        // types leave every marginal at 0.
        double[] tempPop = tempM.getPopulation();
        for(int i=0; i<this.globalIDsGlobalOrder.length; i++) {
          tempMarginal[i] += tempPop[this.globalIDsGlobalOrder[i]];
        }
      }
      
      double[] tempMarginalSqrt = new double[this.globalIDsGlobalOrder.length];
      for(int i=0; i<this.globalIDsGlobalOrder.length; i++) {
        tempMarginalSqrt[i] = Math.sqrt(tempMarginal[i]);
      }
      
      double grandTotal = MathUtil.getSum(tempMarginal)/2.;
      double margionalMean = MathUtil.getMean(tempMarginal);
      double margionalSqrtMean = MathUtil.getMean(tempMarginalSqrt);
      double exModularity = 0.765 * grandTotal * margionalSqrtMean / margionalMean;
      System.out.println("expected modularity of the current region is:" + exModularity);
      return (float)exModularity;
    }
    
    return 0.0f;
  }

}
