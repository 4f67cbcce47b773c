/*
 * Splits one subset of spatial units into two regions and serves as a node in a binary hierarchy
 * that is built recursively. The constructor sorts the IDs and takes the local contiguity and data
 * from the shared TreePartitionFTArt. It then runs that object's clustering algorithm to get a
 * tree, and findBestCut tries removing each tree edge, keeping the split with the best measure
 * value whose two sides both reach the minimum population. With fine tuning enabled, fineTune
 * repeatedly moves border units, or an articulation point together with its associated units,
 * between the regions; configureCandidates, the population check and tabu or move-once rules guide
 * it, and findBestSequenceToMove applies the best prefix of those moves, repeating until no prefix
 * improves. getTwoSubTrees builds child nodes from the two halves on demand, compareTo orders
 * nodes by their cut value, and traceSubGraph shares one static stack across all nodes.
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
 * a part of the hierarchical structure produced by the clustering
 * algorithm.
 * <p/>
 * Note: contiguity matrix in TreePartition data type scales to the whole
 * hierarchical structure. The local components will be extracted from it in
 * this class to cluster only locally.
 */
public class TreePartitionNodeFTArt implements Comparable {

    /**
     * Sentinel stored as the single entry of a candidate list to mark a unit that has already
     * moved under stopping rule 2. Such entries are skipped when counting candidates, building
     * candidacy and checking population, and configureCandidates keeps them instead of rebuilding
     * them.
     */
    private final static int MOVED = Integer.MAX_VALUE;
    private final static int NULLINT = Integer.MAX_VALUE - 1;
    /**
     * Enables the region contiguity check in configureCandidates and the printing of each moved
     * group in fineTune.
     */
    private boolean debug = false;
    // the IDs of this subset, sorted ascending
    private int[] globalIDsLocalOrder;
    // the IDs of this subset as passed in
    private int[] globalIDsGlobalOrder;
    /**
     * Measure value of the chosen two-way cut, taken from element 0 of the measure result. It is
     * set to the worst value in the measure's direction (positive infinity when minimizing,
     * negative infinity otherwise) for a single unit or when no cut passes the population check.
     */
    private double _measureDiffAfterBestCut;
    /**
     * Element 1 of the measure result for the chosen cut, which the cut search describes as the
     * total measure of the whole subset; it stays 0 for a single-unit node.
     */
    private double _totalMeasureBeforeCut;

    // a list of the local IDs ordered after the cut
    private int[] orderedLocalIdsAfterBestCut;

    // a list of the global IDs ordered after the cut
    private int[] orderedGlobalIdsAfterBestCut;

    /**
     * Number of units in the first region, which is also the index where the second region starts
     * in both ordered ID arrays; it stays -1 while no cut exists, and findBestSequenceToMove
     * rewrites it after fine tuning.
     */
    private int bestcut = -1;
    /**
     * Shared partition context holding the global contiguity, data, population, measure,
     * clustering algorithm and minimum region population that every node reads.
     */
    private TreePartitionFTArt tr;
    /**
     * Pair of child nodes, built on the first call to getTwoSubTrees and returned from then on.
     */
    private TreePartitionNodeFTArt[] subtrees;
    /**
     * 0 disables fine tuning; 111 ends a fine-tuning pass at the first move whose value is worse
     * than the previous move's; 222 makes the constructor pass true as the partial-search flag of
     * findBestCut.
     */
    private int finetuningType = 0;
    /**
     * When set, measure work goes through the subset variants of MeasureSI
     * (processFlowMatrixSubset and the FromSubset calls), and dissimilarities are derived from the
     * measure instead of from tr.dissimilaritymatrix, so tr.measure must then be a MeasureSI.
     */
    public static boolean trueHierarchy = false;
    private SystemOutputNonstatic output;
    /**
     * Selects how fineTune ends. 1 uses tabu tenures, an iteration cap of n*tabuK and a cap of n
     * consecutive non-improving moves; 2 lets each unit move once and stops when no candidate
     * remains or too many have moved. Any other value relies only on a null result from the
     * measure or on the 111 rule.
     */
    public static int stoppingRule;
    /**
     * Bounds for the random tabu tenure; the constructor recomputes them from the subset size
     * before each fine-tuning run, and being static the values of the node built last apply.
     */
    static int tabuTenureLow, tabuTenureHigh;
    /**
     * Move budget multiplier: the history arrays hold len*tabuK moves, and stopping rule 1 caps a
     * pass at n*tabuK iterations.
     */
    static int tabuK = 5;
    /**
     * Fractions of the subset size used for the tenure bounds; with both at 0.15 a subset of 200
     * units gets a fixed tenure of 30.
     */
    static float percentLow = 0.15f, percentHigh = 0.15f;

    /**
     * All the work happens here: local clustering, the best tree cut and optional fine tuning.
     * Constructing a child, as getTwoSubTrees does, therefore performs the next split. The array
     * passed in is sorted in place and kept, so the caller sees it reordered.
     */
    public TreePartitionNodeFTArt(int[] global_dataids, TreePartitionFTArt tr,
                                  int finetuning_type, SystemOutputNonstatic output) throws Exception {

        globalIDsGlobalOrder = global_dataids;
        this.tr = tr;
        this.finetuningType = finetuning_type;
        this.output = output;

        // no need for clustering if there is only one object in this subset
        if (global_dataids.length == 1) {
            // A single unit cannot be split. bestcut stays -1, so isCutable is false and
            // getTwoSubTrees returns null, and the cut value gets the worst value in the measure's
            // direction.
            orderedGlobalIdsAfterBestCut = new int[]{global_dataids[0]};
            orderedLocalIdsAfterBestCut = new int[1];
            globalIDsLocalOrder = global_dataids;

            if (tr.measure.isToMinimizeForPartition()) {
                _measureDiffAfterBestCut = Double.POSITIVE_INFINITY;
            } else {
                _measureDiffAfterBestCut = Double.NEGATIVE_INFINITY;
            }
        } else { // otherwise, do the clustering
            // Sorting in place also reorders globalIDsGlobalOrder, which refers to this same
            // array; from here on local index i means global ID global_dataids[i].
            Arrays.sort(global_dataids);
            globalIDsLocalOrder = global_dataids;
            Hashtable[] contiguityMatrix = new Hashtable[globalIDsLocalOrder.length];
            Vector[] geoNeighbors = new Vector[globalIDsLocalOrder.length];
            // hashsize is used to initialize both hashtable and vector
            // to improve the time efficiency
            int hashsize = 0;
            for (int i = 0; i < globalIDsLocalOrder.length; i++) {
                hashsize = hashsize + tr.contiguity[globalIDsLocalOrder[i]].size();
            }
            // Average neighbour count plus one, used only to size the collections. For example,
            // three units with 4, 5 and 6 global neighbours give 15/3+1 = 6, so each Hashtable
            // starts at capacity 30 and each Vector at 6.
            hashsize = (hashsize / globalIDsLocalOrder.length) + 1;

            for (int i = 0; i < globalIDsLocalOrder.length; i++) {
                // initial capacity based on the average neighbour count
                contiguityMatrix[i] = new Hashtable(hashsize * 5);
                geoNeighbors[i] = new Vector(hashsize);
            }
            // add flow matrix as measure parameter
            // for hierarchical run

            if (trueHierarchy) {
                // The cast requires a MeasureSI measure, and the flow submatrix for these IDs is
                // prepared before any subset-based measure call that follows.
                MeasureSI m = (MeasureSI) tr.measure;
                m.processFlowMatrixSubset(global_dataids);
            }

            Integer val = new Integer(1);

            // cal contigency matrix using IDXs,
            // save in local index matrix
            for (int i = 0; i < globalIDsLocalOrder.length; i++) {
                // Each unordered pair is tested once against the global contiguity table and
                // recorded in both directions, so contiguityMatrix and geoNeighbors are symmetric
                // and use local indices; this costs n*(n-1)/2 lookups for n units.
                for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {
                    if (tr.contiguity[global_dataids[i]]
                            .containsKey(global_dataids[k])) {
                        contiguityMatrix[i].put(k, val);
                        contiguityMatrix[k].put(i, val);
                        geoNeighbors[i].add(k);
                        geoNeighbors[k].add(i);
                    }
                }
            }
            output.println("\tHierarchical Clustering with " + tr.reg + " ...");

            if (tr.datacells != null) { // data by instance
                BasicCell[] cells = new BasicCell[global_dataids.length];
                for (int i = 0; i < global_dataids.length; i++) {
                    cells[i] = tr.datacells[global_dataids[i]];
                    // changeID acts on the BasicCell objects held in tr.datacells themselves,
                    // since cells holds references to them; they are renumbered to the local
                    // indices 0..n-1 before the clustering call.
                    cells[i].changeID(i);
                }
                // set contiguity + instances
                tr.reg.setDataByInstances(cells, contiguityMatrix, null);
            } else { // data by similarity matrix
                // Without instance data or a dissimilarity matrix the constructor returns early.
                // bestcut stays -1 and no ordering is stored, so the node reports no cut.
                if (tr.dissimilaritymatrix == null) {
                    System.out
                            .println("NO DATA, neither multivariate data nor dissimilairty matrix. ");
                    return;
                }

                float[][] dissimilarity = new float[globalIDsLocalOrder.length][globalIDsLocalOrder.length];

                // Outside a true hierarchy each local pair's dissimilarity is copied from the
                // global matrix, and the diagonal stays 0 from array initialisation.
                if (!trueHierarchy) {
                    for (int i = 0; i < globalIDsLocalOrder.length; i++) {
                        for (int k = i + 1; k < globalIDsLocalOrder.length; k++) {
                            dissimilarity[i][k] = tr.dissimilaritymatrix[globalIDsLocalOrder[i]][globalIDsLocalOrder[k]];
                            dissimilarity[k][i] = dissimilarity[i][k];
                        }
                    }
                } else {
                    // for true hierarchy, get dissimilarity matrix from measure
                    float max = -Integer.MAX_VALUE;
                    // Each pair gets the sum of the between-unit measure in both directions, which
                    // makes the matrix symmetric, while max tracks the largest such sum.
                    for (int i = 0; i < dissimilarity.length; i++) {
                        for (int k = i + 1; k < dissimilarity.length; k++) {
                            dissimilarity[i][k] = dissimilarity[k][i] = (float) ((MeasureSI) tr.measure)
                                    .calculateBetweenUnitMeasureFromSubset(
                                            globalIDsLocalOrder[i],
                                            globalIDsLocalOrder[k])
                                    + (float) ((MeasureSI) tr.measure)
                                    .calculateBetweenUnitMeasureFromSubset(
                                            globalIDsLocalOrder[k],
                                            globalIDsLocalOrder[i]);
                            if (max < dissimilarity[i][k])
                                max = dissimilarity[i][k];
                        }
                    }
                    // if is similarity matrix, then inverse it.
                    if (!tr.measure.isDissimillarityForClustering()) {
                        // For a similarity measure each value becomes max minus value, so the most
                        // similar pair ends at 0. For example, pair sums of 2 and 5 give max 5 and
                        // become 3 and 0.
                        for (int i = 0; i < dissimilarity.length; i++) {
                            dissimilarity[i][i] = 0f;
                            for (int j = i + 1; j < dissimilarity[0].length; j++) {
                                dissimilarity[i][j] = max - dissimilarity[i][j];
                                dissimilarity[j][i] = dissimilarity[i][j];
                            }
                        }
                    }
                }

                // Both the true-hierarchy and the plain path cast to MeasureSI here to get the
                // expectation and flow matrices for the local units in sorted order.
                double[][] exMatrix = ((MeasureSI) tr.measure)
                        .getBetweenUnitExpectationMatrix(globalIDsLocalOrder,
                                trueHierarchy);
                double[][] flowMatrix = ((MeasureSI) tr.measure)
                        .getBetweenUnitFlowMatrix(globalIDsLocalOrder);
                // using contiguity table only
                tr.reg.setDataByMatrix(contiguityMatrix, dissimilarity, null,
                        exMatrix, flowMatrix);
            }

            // get local ordering
            int[] orderedLocalIds = tr.reg.getOrderingResult();

            // get local edges (local indices) from the algorithm result
            GenericEdge[] treeEdges = tr.reg.getTreeEdges();
            // Tree edges from the clustering result become IDPairs, and treeNeighbors is the
            // tree's adjacency list in local indices. The cut search needs these edges to form a
            // tree over the subset; otherwise its side-count check throws.
            IDPair[] localEdges = new IDPair[treeEdges.length];
            Vector[] treeNeighbors = new Vector[global_dataids.length];
            for (int i = 0; i < global_dataids.length; i++) {
                treeNeighbors[i] = new Vector(5);
            }

            // The third IDPair argument keeps the edge's index in the tree edge array, and both
            // endpoints are used directly as local indices into treeNeighbors.
            for (int k = 0; k < treeEdges.length; k++) {
                localEdges[k] = new IDPair(treeEdges[k].getOrg().getId(),
                        treeEdges[k].getDest().getId(), k);

                // build neighbor table.
                treeNeighbors[localEdges[k].oid].add(localEdges[k].did);
                treeNeighbors[localEdges[k].did].add(localEdges[k].oid);
            }

            // tree cut, store result in current class
            output.println("\tTree Partitioning to optimize measure ...");
            boolean paritialSearchInTreeCut = (finetuningType == 222);
            // findBestCut sets bestcut and both ordered ID arrays as side effects and returns the
            // best cut value and the whole-subset total. When no edge passes the population check
            // the arrays stay null, which skips fine tuning below.
            double[] temp = findBestCut(orderedLocalIds, localEdges,
                    treeNeighbors, global_dataids, paritialSearchInTreeCut);
            _measureDiffAfterBestCut = temp[0];
            _totalMeasureBeforeCut = temp[1];

            System.out.println(temp[0]);
            // create original list of IDs for fine tuning
            if (finetuningType != 0
                    && orderedLocalIdsAfterBestCut != null) {
                // Each fine-tuning pass starts from the current best ordering, records every move
                // it makes, and then keeps only the best prefix of those moves.
                int len = orderedLocalIdsAfterBestCut.length;
                int[] copyOrderedLocalIds = new int[len];
                int[] copyOrderedGlobalIds = new int[len];

                /** data structures used for fine tuning */
                int[][] movedIds = new int[orderedLocalIdsAfterBestCut.length * tabuK][];
                // The history arrays have room for len*tabuK moves, which covers the iteration cap
                // of stopping rule 1. The first null entry in movedIds marks where the recorded
                // moves end.
                double[] measureDiffIfCut = new double[orderedLocalIdsAfterBestCut.length
                        * tabuK];
                int[][] candidates = new int[copyOrderedLocalIds.length][];
                int iterationCount = 0;
                Vertex[] vertices = new Vertex[len];
                // tabu tenure bounds relative to the total number of vertices
                tabuTenureLow = (int) (len * percentLow);
                // The tenure bounds scale with the subset size, and (int) truncation gives 0 for
                // subsets under 7 units at 0.15 (6*0.15 = 0.9).
                tabuTenureHigh = (int) (len * percentHigh);

                boolean improved;
                // Whole passes repeat while the previous pass improved the value; each pass reads
                // the field bestcut and the ordered arrays that findBestSequenceToMove rewrote.
                do { // greedy search
                    iterationCount++;
                    output.println("\tFine tuning the tree partitioning ");
                    // reset the move history and candidates
                    Arrays.fill(movedIds, null);
                    Arrays.fill(measureDiffIfCut, Double.NaN);
                    Arrays.fill(candidates, null);
                    System.arraycopy(orderedLocalIdsAfterBestCut, 0,
                            copyOrderedLocalIds, 0, len);
                    System.arraycopy(orderedGlobalIdsAfterBestCut, 0,
                            copyOrderedGlobalIds, 0, len);
                    // Fresh Vertex objects hold each unit's local and global ID in the current
                    // best order. fineTune reorders this array as units move, so it is rebuilt for
                    // every pass.
                    for (int i = 0; i < len; i++) {
                        vertices[i] = new Vertex(copyOrderedLocalIds[i],
                                copyOrderedGlobalIds[i]);
                    }

                    // fineTune only records moves and their values. The stored ordering changes
                    // only when findBestSequenceToMove finds a prefix better than the current
                    // value by more than 1e-7, and its false result ends the loop.
                    fineTune(iterationCount, vertices, bestcut, tr.measure,
                            geoNeighbors, candidates, movedIds, measureDiffIfCut);
                    // get final best ordering after fine tune
                    improved = findBestSequenceToMove(movedIds, measureDiffIfCut,
                            tr.measure.isToMinimizeForPartition(), global_dataids);
                } while (improved);
            }
        }
    }


    /**
     * For each cluster count n from 2 to 500, labels the connected components left after removing
     * the last n-1 tree edges, and writes the label table to a CSV file with one row per local
     * unit.
     */
    private void clusterFineTune(int[] localIds, IDPair[] localEdges,
                                 Vector[] neighbors, int[] globalIds, Measure measure) throws Exception {
        int[] orderedLocalIds = new int[localIds.length];
        int[] orderedGlobalIds = new int[localIds.length];
        int[] currentBestLocalOrdering = new int[localIds.length];
        int[] currentBestGlobalOrdering = new int[localIds.length];
        int tempBestCut = -1;
        double[] temp = null;
        double totalMeasureBeforeCut = -999, bestMeasureCut = -999;
        if (tr.measure.isToMinimizeForPartition()) {
            totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
            bestMeasureCut = Double.POSITIVE_INFINITY;
        } else {
            totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
            bestMeasureCut = Double.NEGATIVE_INFINITY;
        }
        double totalpop = 0;
        double[] population = tr.controlPop;
        for (int i = 0; i < localIds.length; i++) {
            totalpop += population[globalIds[localIds[i]]];
        }
        // use local ID for the following
        int[] flags = new int[localIds.length];
        int tempCut = -1;

        // for each number of clusters n, drop the last n-1 edges and label
        // the connected components
        Vector[] tempNeighbors = new Vector[globalIds.length];
        for (int i = 0; i < globalIds.length; i++) {
            tempNeighbors[i] = new Vector(5);
        }
        int clusterNum = 500;
        int[][] reg = new int[flags.length][clusterNum];
        for (int n = 2; n <= clusterNum; n++) {
            for (int i = 0; i < globalIds.length; i++) {
                tempNeighbors[i] = new Vector(5);
            }
            // Edges 0 to length-n are kept, so the last n-1 are dropped. For example, a tree of 10
            // edges with n=3 keeps edges 0..7 and falls into three components; once n-1 exceeds
            // the edge count no edge remains and every unit is its own component.
            for (int e = 0; e <= localEdges.length - n; e++) {
                int oid = localEdges[e].oid;
                int did = localEdges[e].did;
                tempNeighbors[oid].add(did);
                tempNeighbors[did].add(oid);
            }
            // Components come from repeated traceSubGraph calls starting at each unlabelled unit,
            // numbered 0, 1, 2, ... in the order of their lowest local index.
            Arrays.fill(flags, -999);
            int regCnt = 0;
            for (int i = 0; i < localIds.length; i++) {
                if (flags[i] == -999) {
                    traceSubGraph(i, -1, tempNeighbors, flags, regCnt, -999);
                    regCnt++;
                }
            }
            // Column 0 holds the unit's index and column n-1 its component label for n clusters,
            // so columns 1 to 499 cover n = 2 to 500.
            for (int i = 0; i < reg.length; i++) {
                reg[i][0] = i;
                reg[i][n - 1] = flags[i];
            }
        }
        ReadCSVFile.writeToCSV(null, null, reg, "C:\\work\\testCluster.csv");
    }

    /**
     * The timing fields are static, so the accumulated milliseconds cover every node and pass in
     * the run; date is replaced at each measurement.
     */
    static Date date = new Date();
    static double finetuneTime = 0d;
    /**
     * Milliseconds spent in configureCandidates, in findBestObjectToSwitch and in the
     * articulation-point DFS, added up by fineTune and configureCandidates.
     */
    static double configtime = 0d;
    static double switchtime = 0d;
    static double artictime = 0d;

    /**
     * Method to update the best ordering for tree partitioning with greedy fine
     * tuning. And keep a list of all the objects moved in each step.
     *
     * @param iterationCount   int
     * @param Vl               Vertex[]
     * @param bestcut          int
     * @param measure          Measure
     * @param neighbors        Vector[]
     * @param localcandidates  int[][]
     * @param moveHistory      int[][]
     * @param measureDiffIfCut double[]
     */

    private void fineTune(int iterationCount, Vertex[] Vl, int bestcut, Measure measure,
                          Vector[] neighbors, int[][] localcandidates, int[][] moveHistory,
                          double[] measureDiffIfCut) {

        // regionFlags is indexed by local ID: -1 for units at positions before bestcut in Vl (the
        // first region) and 1 for the rest. It is rebuilt from the reordered Vl after each move.
        int[] regionFlags = new int[Vl.length];
        int[][] candidacy = new int[Vl.length][];

        for (int i = 0; i < Vl.length; i++)
            regionFlags[Vl[i].id] = i < bestcut ? -1 : 1;

        int n = Vl.length;
        double[] globalPops = tr.controlPop;

        double[] pops = new double[n]; // pop in local
        // pops is indexed by local ID, with local index i mapping to global ID
        // globalIDsLocalOrder[i], matching how regionFlags and the candidate lists are indexed.
        for (int i = 0; i < n; i++)
            pops[i] = globalPops[globalIDsLocalOrder[i]];

        boolean[] popIsEnough = new boolean[n];

        int[] orderedGlobalIds = new int[n];
        for (int i = 0; i < n; i++)
            orderedGlobalIds[i] = Vl[i].globalID;

        // Initialize the measure calculator with the global ids.
        MeasureForFineTuning m = (MeasureForFineTuning) measure;
        // The measure is primed with the regions as the ranges [0,bestcut) and [bestcut,n) of
        // orderedGlobalIds. findBestObjectToSwitch and updateMeasure are then called against this
        // state, and updateMeasure changes it incrementally.
        m.setInitialMeasure(orderedGlobalIds, 0, bestcut, bestcut,
                orderedGlobalIds.length, trueHierarchy);

        int objectSwitched = 0, bestObjectToMove;
        int bestID;
        double measuredifferenceIfCut;
        int[] lastmove = null;
        int[] lastmoveGlobalID = null;
        long configtimeStart = 0l, configtimeEnd = 0l, switchtimeStart = 0l, switchtimeEnd = 0l;
        int iterations = 0;
        // tabuCnt counts iterations since a unit was made tabu (0 means free), and tabuTenure
        // holds its randomly drawn tenure; both are indexed by local ID.
        int[] tabuCnt = new int[n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(tabuCnt, 0);
        }
        int[] tabuTenure = new int[n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(tabuTenure, 0);
        }
        // bestMoveSoFar is the index of the best recorded move, nonImproveMoveCount counts the
        // moves since it, and maxNIMC keeps the longest such run for the final message.
        int nonImproveMoveCount = 0, bestMoveSoFar = 0;
        int maxNIMC = 0;
        /** ***************search best move**************************** */
        while (true) {

            if (stoppingRule == 1) {
                // iterations is pre-incremented, so with n=100 and tabuK=5 at most 499 moves are
                // made. The pass also ends after more than n consecutive moves that fail to beat
                // the best so far.
                if (++iterations >= n * tabuK || nonImproveMoveCount > n) {
                    break;
                }

                // increase cnt
                for (int i = 0; i < tabuCnt.length; i++) {
                    // Active counters advance once per iteration and clear when they reach the
                    // tenure. A unit moved with tenure 3 gets count 1 in the iteration after its
                    // move and 2 in the next, and becomes movable again in the third.
                    if (tabuCnt[i] > 0)
                        tabuCnt[i]++;
                    if (tabuCnt[i] >= tabuTenure[i]) // expired
                        tabuCnt[i] = 0;
                }
            }

            // configure the candidate list given current membership
            date = new Date();
            // Candidates are rebuilt in every iteration because a move changes the border, the
            // articulation points and the region totals; the previous move is marked tabu or MOVED
            // inside configureCandidates.
            configtimeStart = date.getTime();
            configureCandidates(Vl, regionFlags, neighbors, lastmove,
                    localcandidates, tabuCnt, tabuTenure);

            date = new Date();
            configtimeEnd = date.getTime();
            configtime += (configtimeEnd - configtimeStart);

            // pre-implement the move to see whether it can pass the population
            // constraint.
            enforceRegionPopConstraint(localcandidates, pops, regionFlags,
                    tr.minregionpop, popIsEnough);

            // for the new stopping rule
            if (stoppingRule == 2) {
                // Stopping rule 2 counts live candidates (not moved, population check passed) and
                // the units already marked MOVED.
                int countcandidate = 0, countmoved = 0;
                for (int i = 0; i < localcandidates.length; i++) {
                    // candidate not null,
                    // not all moved
                    // population above lower bound
                    if (localcandidates[i] != null
                            && localcandidates[i][0] != MOVED && popIsEnough[i]) {
                        countcandidate++;
                    } else if (localcandidates[i] != null
                            && localcandidates[i][0] == MOVED) {
                        countmoved++;
                    }
                }

                // Stops when no live candidate is left, or when more than 500 units have moved and
                // that is also more than n/(2*iterationCount). For example, n=2000 on the first
                // pass needs over 1000 moved, while for n=800 the 500 floor decides.
                if (countcandidate == 0
                        || (countmoved > ((n / ((float)2 * iterationCount))) && countmoved > 500)) {
                    break;
                }
            }

            // reset candidacy
            for (int i = 0; i < candidacy.length; i++) {
                // not moved yet and not tabued
                if (localcandidates[Vl[i].id] != null
                        && localcandidates[Vl[i].id][0] != MOVED
                        && tabuCnt[Vl[i].id] <= 0 && popIsEnough[Vl[i].id]) {

                    // candidacy is indexed by position in Vl, unlike localcandidates, which is
                    // indexed by local ID, and it holds global IDs. A null entry excludes the unit
                    // in this iteration because it moved, is tabu or fails the population check.
                    candidacy[i] = new int[localcandidates[Vl[i].id].length];
                    System.arraycopy(localcandidates[Vl[i].id], 0, candidacy[i],
                            0, candidacy[i].length);

                    for (int c = 0; c < candidacy[i].length; c++) {
                        // convert local IDs to global IDs
                        candidacy[i][c] = globalIDsLocalOrder[candidacy[i][c]];
                    }
                } else {
                    candidacy[i] = null;
                }
            }

            // use candidacy instead of localcandidates.
            date = new Date();
            switchtimeStart = date.getTime();
            // A null result means no move is possible. Otherwise element 0 is the Vl position of
            // the chosen unit and element 1 the measure value after the move.
            double[] result = m.findBestObjectToSwitch(orderedGlobalIds, 0,
                    bestcut, bestcut, orderedGlobalIds.length, candidacy, trueHierarchy, -1, -1);

            date = new Date();
            switchtimeEnd = date.getTime();
            switchtime += (switchtimeEnd - switchtimeStart);

            if (result == null) // no move can be made.
                break;
            // Adding 0.1 before truncating keeps a position stored as a double just below the
            // integer from rounding down.
            bestObjectToMove = (int) (result[0] + 0.1);

            bestID = (Vl[bestObjectToMove].id);

            measuredifferenceIfCut = result[1];

            // From the second move on, each value is compared with the previous move (type 111
            // stops at the first worse one) and with the best move so far to track non-improving
            // runs; the first move is the initial best.
            if (objectSwitched > 0) {
                if ((measure.isToMinimizeForPartition() && (measuredifferenceIfCut > measureDiffIfCut[objectSwitched - 1]) ||
                        (!measure.isToMinimizeForPartition() && measuredifferenceIfCut < measureDiffIfCut[objectSwitched - 1]))
                        && finetuningType == 111) {

                    System.out.println("\t\tMono Tuning (maximizing: "
                            + objectSwitched + " moves");
                    break;
                } else {
                    // detect first time where the current measure value is best
                    if ((measure.isToMinimizeForPartition() &&
                            (measuredifferenceIfCut < measureDiffIfCut[bestMoveSoFar])) ||
                            (!measure.isToMinimizeForPartition() &&
                                    (measuredifferenceIfCut > measureDiffIfCut[bestMoveSoFar]))) {
                        bestMoveSoFar = objectSwitched;
                        if (maxNIMC < nonImproveMoveCount) {
                            maxNIMC = nonImproveMoveCount;
                        }
                        nonImproveMoveCount = 0;
                    } else {
                        nonImproveMoveCount++;
                    }
                }
            }
            /** ***************search end**************************** */

            // make moves using the local IDs of the entities that moved.

            lastmove = localcandidates[bestID];
            // lastmove keeps the local IDs of the moved group so configureCandidates can mark it
            // in the next iteration; its global copy comes from candidacy, which has the same
            // order.
            lastmoveGlobalID = new int[lastmove.length];
            for (int i = 0; i < candidacy[bestObjectToMove].length; i++) {
                lastmoveGlobalID[i] = candidacy[bestObjectToMove][i];
            }

            boolean fromAtoB;
            // A unit at a position before bestcut belongs to the first region, so its group moves
            // from the first region to the second.
            if (bestObjectToMove < bestcut)
                fromAtoB = true;
            else
                fromAtoB = false;

            // The incremental update receives orderedGlobalIds in its pre-move order, together
            // with the direction and the group's global IDs.
            m.updateMeasure(orderedGlobalIds, fromAtoB, lastmoveGlobalID,
                    trueHierarchy);
            // update auxiliary arrays.
            moveHistory[objectSwitched] = localcandidates[bestID];
            // moveHistory gets the same array object as localcandidates[bestID].
            // configureCandidates always assigns new arrays instead of editing entries, so the
            // recorded group stays as it was.
            measureDiffIfCut[objectSwitched] = measuredifferenceIfCut;

            objectSwitched++;

            // recompute the region flags and flip the moved entities
            for (int i = 0; i < Vl.length; i++)
                regionFlags[Vl[i].id] = i < bestcut ? -1 : 1;

            // Flags are rebuilt from the Vl order and bestcut, then every unit of the moved group
            // flips sign, so the flags hold the post-move membership before Vl is reordered to
            // match it.
            for (int i = 0; i < localcandidates[bestID].length; i++) {
                int localid = localcandidates[bestID][i];
                regionFlags[localid] = 0 - regionFlags[localid];
            }

            // reorder the vertices so that negative ones come before the cut

            int positive = bestcut - 1;
            // A move out of the first region leaves positive units before the cut, and each one is
            // swapped with a negative unit found scanning down from the region's end. For example,
            // bestcut 5 with flags -,+,-,+,- becomes -,-,-,+,+ and bestcut becomes 3.
            boolean processed = false;
            for (int i = 0; i < bestcut; i++) {
                // find a positive vertex before the cut
                if (regionFlags[Vl[i].id] > 0) {
                    processed = true;
                    for (int j = positive; j >= i; j--) {
                        positive--;
                        // switch them
                        if (regionFlags[Vl[j].id] < 0) {
                            Vertex tempver = Vl[j];
                            Vl[j] = Vl[i];
                            Vl[i] = tempver;
                            break;
                        }
                    }
                }
            }

            // This changes only the parameter bestcut. The field keeps the pass's starting cut,
            // which findBestSequenceToMove reads when it replays moves.
            bestcut = positive + 1;
            // Otherwise the group moved into the first region: negative units after the cut are
            // swapped forward to the boundary one at a time. For example, bestcut 3 with +,-,+,-
            // at positions 3 to 6 ends with negatives at 3 and 4 and bestcut 5.
            if (!processed) {
                positive = bestcut;
                // move negative vertices after the cut to the front (swap sort)
                for (int i = bestcut; i < regionFlags.length; i++) {
                    if (regionFlags[Vl[i].id] < 0) {
                        // switch them
                        if (regionFlags[Vl[positive].id] > 0) {
                            Vertex tempver = Vl[positive];
                            Vl[positive] = Vl[i];
                            Vl[i] = tempver;
                        }
                        positive++;
                    }
                }
                bestcut = positive;
            }

            // orderedGlobalIds is refreshed from the new Vl order, so the next search sees the
            // regions as [0,bestcut) and [bestcut,n).
            for (int i = 0; i < n; i++) {
                orderedGlobalIds[i] = Vl[i].globalID;
            }

            if (debug) {
                for (int i = 0; i < localcandidates[bestID].length; i++)
                    System.out.print("\t\t-"
                            + globalIDsLocalOrder[localcandidates[bestID][i]]);

                System.out.println();
            }
        }
        System.out.println("Max number of non-improvement moves: " + maxNIMC);
    }

    /**
     * Rebuilds each unit's candidate group from the current membership. A border unit that is not
     * an articulation point moves alone; an articulation point moves with the units in its aList;
     * units already MOVED or with no neighbour in their own region get no new group. Entries are
     * indexed by local ID, and every rebuilt entry starts with the unit itself.
     */
    private void configureCandidates(Vertex[] Vl, int[] regionids,
                                     Vector[] neighbors, int[] lastmove, int[][] tempcandidacy, int[] tabuCnt, int[] tabuTenure) {
        int nEdges = 0;

        // all neighbors within both subgraph
        // mark which objects are non-articulation points.

        Vector[] nbsWithinRegion = new Vector[neighbors.length];
        // lookupLocalID maps a local ID to its current position in Vl, because the edges added to
        // each Vertex are given as positions while neighbors uses local IDs.
        int[] lookupLocalID = new int[Vl.length];
        for (int j = 0; j < Vl.length; j++) {
            lookupLocalID[Vl[j].id] = j;
        }
        // Only edges whose ends share a region flag are kept, so the articulation search sees each
        // region separately. Each kept edge is seen from both ends, which is why nEdges is halved
        // for the DFS.
        for (int i = 0; i < Vl.length; i++) {
            int vid = Vl[i].id;
            nbsWithinRegion[vid] = new Vector(5);
            for (int e = 0; e < neighbors[vid].size(); e++) {
                int nb = (Integer) neighbors[vid].elementAt(e);
                if (regionids[vid] == regionids[nb]) {
                    nbsWithinRegion[vid].add(nb);
                    Vl[i].addToEList(lookupLocalID[nb]);
                    nEdges++;
                }
            }

        }

        // Has an effect only when debug is set.
        checkRegionContiguity(regionids, neighbors, nbsWithinRegion);

        // mark the last moved entity as moved or tabu
        if (lastmove != null) {
            // lastmove[0] is the unit that was chosen to move, since every rebuilt group starts
            // with that unit; the other members of its group are not marked.
            int mid = lastmove[0];
            // Under rule 2 the MOVED marker bars the unit for the rest of the pass, because the
            // rebuild loop below leaves such entries in place.
            if (stoppingRule == 2) {
                tempcandidacy[mid] = new int[]{MOVED};
            } else if (stoppingRule == 1) {

                tabuCnt[mid]++;

                // tabu mechanism to prevent constantly switching an object
                // between two regions; the tenure is drawn at random
                Random r = new Random();
                // The tenure is drawn uniformly from [tabuTenureLow, tabuTenureHigh]; with equal
                // bounds nextInt(1) always returns 0, so the tenure is just tabuTenureLow.
                tabuTenure[mid] = r.nextInt(tabuTenureHigh - tabuTenureLow + 1) + tabuTenureLow;
            }
        }
        Date date = new Date();
        long start = date.getTime();

        // **---------run articulation search-----------
        // mark as articulation points --> for calculating candidacy.
        ArticulationPointDetection dfs = new ArticulationPointDetection(Vl);
        // Vl[0] is in the first region and Vl[n-1] in the second whenever 0 < bestcut < n, so one
        // DFS from each covers both regions' within-region graphs.
        dfs.numEdges = nEdges / 2;
        dfs.doArticPointDFS(Vl[0]);
        dfs.resetDfsCounter();
        dfs.doArticPointDFS(Vl[Vl.length - 1]);

        date = new Date();
        long end1 = date.getTime();
        // After findAssociatedCom, the loop below reads artic, aCount and aList from each Vertex.
        dfs.findAssociatedCom();
        date = new Date();
        long end2 = date.getTime();
        artictime += (end1 - start);

        /**
         * **---------end aticulation search-----------
         */
        for (int i = 0; i < Vl.length; i++) {
            int id = Vl[i].id;

            // border vertices that have not been moved become candidates
            if (tempcandidacy[id] == null || tempcandidacy[id][0] != MOVED) {
                // Each unit that is not MOVED starts with no group and gets one at its first
                // neighbour in the other region, so only border units qualify; the break stops the
                // scan once the group is built.
                tempcandidacy[id] = null;
                for (int y = 0; y < neighbors[id].size(); y++) {
                    int nb = (Integer) neighbors[id].elementAt(y);
                    if (regionids[id] == regionids[nb]) {
                        // interior neighbor
                        continue;
                    }
                    //for every vertex on the border
                    if (Vl[i].artic) {
                        // For an articulation point the group is the unit followed by the IDs of
                        // its aList vertices, so those units move together with it.
                        tempcandidacy[id] = new int[Vl[i].aCount + 1];
                        tempcandidacy[id][0] = id;
                        for (int j = 0; j < Vl[i].aCount; j++) {
                            tempcandidacy[id][j + 1] = Vl[i].aList[j].id;
                        }
                    } else {
                        tempcandidacy[id] = new int[]{id};
                    }
                    break;
                }
                // a vertex with no neighbor in its own region is not a candidate
                if (nbsWithinRegion[id] == null
                        || nbsWithinRegion[id].size() == 0) {
                    // A unit with no neighbour in its own region is dropped even when it lies on
                    // the border; this check runs after the border test and overrides it.
                    tempcandidacy[id] = null;
                }
            }
        }

        // Vertex edge and articulation state is cleared so the next call starts from clean
        // vertices.
        for (int i = 0; i < Vl.length; i++) {
            Vl[i].reset();
            Vl[i].clear();
            if (Vl[i].artic) {
                Vl[i].setArtic(false);
            }
        }
    }

    /**
     * Marks for each candidate whether moving its whole group would leave its source region with
     * at least minregionpop. The arrays are indexed by local ID; null and MOVED entries stay true
     * but are filtered out elsewhere.
     */
    private void enforceRegionPopConstraint(int[][] localcandidates,
                                            double[] population, int[] regionflags, double minregionpop,
                                            boolean[] passPopContraint) {
        // assuming the contiguity constraint is met, enforce the
        // population constraint for each actual cell
        double pPop = 0, nPop = 0;
        // Region totals are summed from the current flags; if either region is already below the
        // minimum, only a message is printed and the checks go on.
        for (int i = 0; i < regionflags.length; i++) {
            if (regionflags[i] > 0) {
                pPop += population[i];
            } else if (regionflags[i] < 0) {
                nPop += population[i];
            }
        }
        if (pPop < minregionpop || nPop < minregionpop) {
            System.out.println("###ERROR: region pop < threshold " + minregionpop);
        }

        for (int c = 0; c < localcandidates.length; c++) {
            passPopContraint[c] = true;
            if (localcandidates[c] != null && localcandidates[c][0] != MOVED) {
                // For example, with the source region at 1000, a minimum of 300 and a group of
                // 750, the remaining 250 is below 300, so the candidate fails. Only the source
                // region is checked, because the receiving region can only grow.
                double movepop = 0;
                for (int i = 0; i < localcandidates[c].length; i++) {
                    int id = localcandidates[c][i];
                    movepop += population[id];
                }
                // see if the remaining region would fall below the threshold
                if (regionflags[c] < 0 && nPop - movepop < minregionpop) {
                    passPopContraint[c] = false;
                } else if (regionflags[c] > 0 && pPop - movepop < minregionpop) {
                    passPopContraint[c] = false;
                }
            }
        }
    }

    /**
     * Chooses the prefix of recorded moves with the best value. If that value beats the current
     * one by more than 1e-7, it replays the prefix on the stored ordering, rebuilds both ordered
     * arrays and the field bestcut, checks the result against a full recomputation and returns
     * true. It relies on the field bestcut and the ordering still matching the start of the pass.
     */
    private boolean findBestSequenceToMove(int[][] movedIds,
                                           double[] measureDiffIfCut, boolean smallerBetter, int[] global_dataids) {
        // find the one that has most measure reduction
        double newMeasureDiff = _measureDiffAfterBestCut;

        int lastmove = -1;

        boolean improved = false;

        if (smallerBetter) {
            // The scan stops at the first null history entry, where the pass's moves end; among
            // equal values the earliest move wins because the comparison is strict.
            for (int i = 0; i < measureDiffIfCut.length && movedIds[i] != null; i++) {
                double temp = measureDiffIfCut[i];
                // The 1e-7 margin keeps tiny floating-point differences from counting as an
                // improvement and starting another pass.
                if (temp < newMeasureDiff - 0.0000001) {
                    newMeasureDiff = temp;
                    lastmove = i;
                    improved = true;
                }
            }
        } else {
            for (int i = 0; i < measureDiffIfCut.length && movedIds[i] != null; i++) {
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

            // update cut between positive and negative within orderedLocalIdsAfterBestCut

            // 1. get the flags from the original ordering.
            int[] regionids = new int[orderedLocalIdsAfterBestCut.length];
            // Flags indexed by local ID are rebuilt from the stored ordering and the field
            // bestcut, the same state the pass started from.
            for (int i = 0; i < regionids.length; i++) {
                regionids[orderedLocalIdsAfterBestCut[i]] = i < bestcut ? -1 : 1;
            }

            // 2. make the corresponding changes for all the entities that ever moved
            for (int i = 0; i <= lastmove; i++) {
                // A unit flips sign once for every group it appears in, so a unit moved twice
                // within the prefix ends up back in its starting region.
                for (int m = 0; m < movedIds[i].length; m++) {
                    int mid = movedIds[i][m];
                    regionids[mid] *= -1;// switch sign
                }
            }

            // 3. reorder the ordering array
            int positive = 0, negative = 0;
            // Negative units fill the front in ascending local ID, and positive units fill from
            // the back. For example, negatives {0,3} and positives {1,2,4} give the order
            // 0,3,4,2,1 with bestcut 2; local ID i maps to global ID global_dataids[i].
            for (int i = 0; i < regionids.length; i++) {
                if (regionids[i] < 0) {
                    orderedLocalIdsAfterBestCut[negative] = i;
                    orderedGlobalIdsAfterBestCut[negative] = global_dataids[i];
                    negative++;
                } else {
                    positive++;
                    orderedLocalIdsAfterBestCut[regionids.length - positive] = i;
                    orderedGlobalIdsAfterBestCut[regionids.length - positive] = global_dataids[i];
                }
            }

            if (negative + positive != regionids.length) {
                SystemOutput.err("Error in processing the fine tuning result");
            }
            //re-calculate the best cut
            bestcut = negative;

            double measureDiff = 0;
            // The value is recomputed from scratch on the new ordering and compared with the
            // incrementally tracked one; a gap above 0.01 only prints a warning, and the tracked
            // value is still kept.
            if (trueHierarchy) {
                MeasureSI m = (MeasureSI) tr.measure;
                measureDiff = m.calculateMeasureDifferenceIfCutFromSubset(
                        orderedGlobalIdsAfterBestCut, 0, bestcut, bestcut,
                        regionids.length)[0];
            } else {
                measureDiff = tr.measure.calculateMeasureDifferenceIfCut(
                        orderedGlobalIdsAfterBestCut, 0, bestcut, bestcut,
                        regionids.length)[0];
            }
            double error = measureDiff - newMeasureDiff;// should be zero

            if (Math.abs(error) > 0.01) {
                System.out
                        .println("###WARNING: TP measure reduction calculation is off by: "
                                + error);
            }

            // Only the cut value is replaced; _totalMeasureBeforeCut keeps the value from
            // findBestCut.
            _measureDiffAfterBestCut = newMeasureDiff;
            return improved;
        } else {
            return improved;
        }
    }

    /**
     * split this node into the two subtrees at the best cut
     *
     * @return an array of the two subtrees, or null if there is no cut
     */
    protected TreePartitionNodeFTArt[] getTwoSubTrees() throws Exception {
        // Children are built once and then reused, because building one runs the full clustering
        // and cut search for it.
        if (subtrees != null)
            return subtrees;

        // The left child gets the first bestcut IDs and the right child the rest, each in a fresh
        // array, since each child's constructor sorts the array it receives.
        if (orderedGlobalIdsAfterBestCut != null && bestcut != -1) { //  there are valid subtrees

            int[] branchOrderingLeft = new int[bestcut];
            System.arraycopy(orderedGlobalIdsAfterBestCut, 0, branchOrderingLeft, 0, bestcut);
            int[] branchOrderingRight = new int[orderedGlobalIdsAfterBestCut.length - bestcut];
            System.arraycopy(orderedGlobalIdsAfterBestCut, bestcut, branchOrderingRight, 0, branchOrderingRight.length);
            TreePartitionNodeFTArt tree1 = new TreePartitionNodeFTArt(branchOrderingLeft, tr,
                    finetuningType, output);
            TreePartitionNodeFTArt tree2 = new TreePartitionNodeFTArt(
                    branchOrderingRight, tr, finetuningType, output);
            subtrees = new TreePartitionNodeFTArt[]{tree1, tree2};
        }
        return subtrees;
    }

    /**
     * Returns copies of the two halves of the ordering split at bestcut, or null when no cut
     * exists.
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

    /**
     * method double getMeasureDiffIfCut
     *
     * @return double
     */
    public double getMeasureDiffIfCut() {
        return _measureDiffAfterBestCut;
    }

    /**
     * method double getTotalMeasureBeforeCut
     *
     * @return double
     */
    public double getTotalMeasureBeforeCut() {
        return _totalMeasureBeforeCut;
    }

    /**
     * method int[] getOrderedGlobalIds
     *
     * @return int[]
     */
    public int[] getOrderedGlobalIds() {
        return orderedGlobalIdsAfterBestCut;
    }

    /**
     * method int[] getLocalIds
     *
     * @return int[]
     */
    public int[] getLocalIds() {
        return globalIDsLocalOrder;
    }

    /**
     * method int compareTo, to make this class comparable so as to sort the
     * class
     *
     * @param o Object
     * @return int
     */
    public int compareTo(Object o) {

        // Ascending by cut value, with equal values comparing as 0; the cast throws if o is not a
        // TreePartitionNodeFTArt.
        if (_measureDiffAfterBestCut < ((TreePartitionNodeFTArt) o).getMeasureDiffIfCut()) {

            return -1;

        } else if (_measureDiffAfterBestCut > ((TreePartitionNodeFTArt) o).getMeasureDiffIfCut()) {

            return 1;

        } else {

            return 0;

        }

    }

    /**
     * -1 means no cut and 0 would leave the first region empty, so only values of 1 or more allow
     * a split.
     */
    protected boolean isCutable() {
        if (bestcut < 1)
            return false;
        return true;
    }

    /**
     * Works like findBestCutOriginal but tries only the last tree edge. If both sides meet the
     * minimum population, that split becomes the best cut; otherwise it reports no cut and returns
     * the worst values.
     */
    private double[] findGoodCut(int[] localIds, IDPair[] localEdges,
                                 Vector[] neighbors, int[] globalIds) throws Exception {
        int[] orderedLocalIds = new int[localIds.length];
        int[] orderedGlobalIds = new int[localIds.length];

        int[] currentBestLocalOrdering = new int[localIds.length];
        int[] currentBestGlobalOrdering = new int[localIds.length];
        int tempBestCut = -1;
        double[] temp = null;

        double totalMeasureBeforeCut = -999, bestMeasureCut = -999;
        if (tr.measure.isToMinimizeForPartition()) {
            totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
            bestMeasureCut = Double.POSITIVE_INFINITY;
        } else {
            totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
            bestMeasureCut = Double.NEGATIVE_INFINITY;
        }

        double totalpop = 0;
        double[] population = tr.controlPop;
        for (int i = 0; i < localIds.length; i++) {
            totalpop += population[globalIds[localIds[i]]];
        }


        // use local ID for the following
        int[] flags = new int[localIds.length];
        int tempCut = -1;

        // only the last edge is evaluated
        int e = localEdges.length - 1;
        // With no edges e is -1, nothing is tried and the no-cut result is returned.
        if (e >= 0) {
            int oid = localEdges[e].oid;
            int did = localEdges[e].did;

            int count = 0;
            double pop = 0;

            Arrays.fill(flags, -999);

            // Tracing from oid without ever stepping to did marks exactly oid's side of the
            // removed edge, and that side is placed first in the ordering.
            traceSubGraph(oid, did, neighbors, flags, 1, -999);

            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    orderedLocalIds[count] = i;
                    orderedGlobalIds[count] = globalIds[i];
                    count++;
                    pop += population[globalIds[i]];
                }
            }
            tempCut = count;// the index of the first vertex that belongs to the
            // positive region.

            // skip the cut if either side falls below the population threshold
            if (!(pop < tr.minregionpop) && !(totalpop - pop < tr.minregionpop)) {

                // After the reset, the trace from did without stepping to oid marks did's side,
                // which is appended after the first side.
                Arrays.fill(flags, -999);
                traceSubGraph(did, oid, neighbors, flags, 1, -999);

                for (int i = 0; i < flags.length; i++) {
                    if (flags[i] == 1) {
                        orderedLocalIds[count] = i;
                        orderedGlobalIds[count] = globalIds[i];
                        count++;
                    }
                }

                // If the two sides do not cover every unit, the edges did not form a tree over
                // this subset, and an exception is thrown.
                if (count != localIds.length)
                    throw new Exception("count != localOrdering.length: " + count
                            + "/" + localIds.length);

                if (trueHierarchy) {
                    MeasureSI m = (MeasureSI) tr.measure;
                    temp = m.calculateMeasureDifferenceIfCutFromSubset(
                            orderedGlobalIds, 0, tempCut, tempCut, localIds.length);
                } else {
                    temp = tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIds,
                            0, tempCut, tempCut, localIds.length);
                }

                // temp[0]: total measure difference if cut
                // temp[1]: total measure for the whole subset

                double measureValue = temp[0];
                if (tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut
                        || !tr.measure.isToMinimizeForPartition() && measureValue > bestMeasureCut) {
                    tempBestCut = tempCut;
                    System.arraycopy(orderedLocalIds, 0, currentBestLocalOrdering,
                            0, localIds.length);
                    System.arraycopy(orderedGlobalIds, 0,
                            currentBestGlobalOrdering, 0, localIds.length);

                    bestMeasureCut = measureValue;
                    if (temp.length > 1)
                        totalMeasureBeforeCut = temp[1];
                }
            }
        }
        // If no good cut was found, tempBestCut = -1
        if (tempBestCut != -1) {
            bestcut = tempBestCut;
            orderedLocalIdsAfterBestCut = currentBestLocalOrdering;
            orderedGlobalIdsAfterBestCut = currentBestGlobalOrdering;
            // For one fixed subset size the chosen split is also written to a CSV file with
            // columns fid and reg.
            if (flags.length == 3075) {

                int[][] reg = new int[flags.length][2];
                for (int i = 0; i < bestcut; i++) {
                    reg[i][0] = i;
                    reg[orderedGlobalIdsAfterBestCut[i]][1] = 0;
                }
                for (int i = bestcut; i < flags.length; i++) {
                    reg[i][0] = i;
                    reg[orderedGlobalIdsAfterBestCut[i]][1] = 1;
                }
                String[] colNames = {"fid", "reg"};
                ReadCSVFile.writeToCSV(colNames, null, reg,
                        "C:\\work\\firstgoodcut.csv");
            }
            return new double[]{bestMeasureCut, totalMeasureBeforeCut};
        } else {
            // Prints to standard error and returns the worst value in both slots, leaving bestcut
            // and the ordering unchanged.
            System.err.println("no edge to cut");
            if (tr.measure.isToMinimizeForPartition())
                return new double[]{Double.POSITIVE_INFINITY,
                        Double.POSITIVE_INFINITY};
            else
                return new double[]{Double.NEGATIVE_INFINITY,
                        Double.NEGATIVE_INFINITY};
        }
    }

    /**
     * @param localIds  int[] The IDs of the members of a given branch.
     * @param localEdges IDPair[] the tree edges to be taken
     *                  into account for cutting.
     * @param neighbors Vector[] the neighbor table of each node.
     * @param globalIds int[]
     * @return double[]
     */
    private double[] findBestCutOriginal(int[] localIds, IDPair[] localEdges,
                                         Vector[] neighbors, int[] globalIds) throws Exception {
        // Same search as findBestCut, but the edges are tried in their array order and the winning
        // edge index is printed.
        int[] orderedLocalIds = new int[localIds.length];
        int[] orderedGlobalIds = new int[localIds.length];

        int[] currentBestLocalOrdering = new int[localIds.length];
        int[] currentBestGlobalOrdering = new int[localIds.length];
        int tempBestCut = -1;
        double[] temp = null;

        double totalMeasureBeforeCut = -999, bestMeasureCut = -999;
        if (tr.measure.isToMinimizeForPartition()) {
            totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
            bestMeasureCut = Double.POSITIVE_INFINITY;
        } else {
            totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
            bestMeasureCut = Double.NEGATIVE_INFINITY;
        }

        double totalpop = 0;
        double[] population = tr.controlPop;
        for (int i = 0; i < localIds.length; i++) {
            totalpop += population[globalIds[localIds[i]]];
        }

        // use local ID for the following
        int[] flags = new int[localIds.length];
        int tempCut = -1;
        int bestEdgeIdx = -1;
        // use flags[] to mark the two sides of the tree cut;
        // try every possible cut and if there is a better one then update the
        // best ordering of local objects:

        for (int e = 0; e < localEdges.length; e++) {
            // Every tree edge is tried. oid's side is marked first, so tempCut is the size of that
            // side.
            int oid = localEdges[e].oid;
            int did = localEdges[e].did;

            int count = 0;
            double pop = 0;
            Arrays.fill(flags, -999);
            traceSubGraph(oid, did, neighbors, flags, 1, -999);
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    orderedLocalIds[count] = i;
                    orderedGlobalIds[count] = globalIds[i];
                    count++;
                    pop += population[globalIds[i]];
                }
            }
            tempCut = count;// the index of the first vertex that belongs to the
            // positive region.

            // skip the cut if either side falls below the population threshold
            if (pop < tr.minregionpop || totalpop - pop < tr.minregionpop) {
                // Cuts that leave either side below tr.minregionpop are skipped before the second
                // trace and the measure call.
                continue;
            }

            Arrays.fill(flags, -999);
            traceSubGraph(did, oid, neighbors, flags, 1, -999);

            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    orderedLocalIds[count] = i;
                    orderedGlobalIds[count] = globalIds[i];
                    count++;
                }
            }

            if (count != localIds.length)
                throw new Exception("count != localOrdering.length: " + count
                        + "/" + localIds.length);

            if (trueHierarchy) {
                MeasureSI m = (MeasureSI) tr.measure;
                temp = m.calculateMeasureDifferenceIfCutFromSubset(
                        orderedGlobalIds, 0, tempCut, tempCut, localIds.length);
            } else {
                temp = tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIds,
                        0, tempCut, tempCut, localIds.length);
            }

            // temp[0]: total measure difference if cut
            // temp[1]: total measure for the whole subset

            double measureValue = temp[0];
            if (tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut
                    || !tr.measure.isToMinimizeForPartition() && measureValue > bestMeasureCut) {
                tempBestCut = tempCut;
                System.arraycopy(orderedLocalIds, 0, currentBestLocalOrdering,
                        0, localIds.length);
                System.arraycopy(orderedGlobalIds, 0,
                        currentBestGlobalOrdering, 0, localIds.length);

                bestMeasureCut = measureValue;
                if (temp.length > 1)
                    totalMeasureBeforeCut = temp[1];
                // The strict comparison keeps the first edge among equal values; bestEdgeIdx is
                // used only in the printed message.
                bestEdgeIdx = e;
            }
        }
        // If no good cut was found, tempBestCut = -1
        if (tempBestCut != -1) {
            System.out.println("best cut index:    " + bestEdgeIdx + "/ " + localEdges.length);
            bestcut = tempBestCut;
            orderedLocalIdsAfterBestCut = currentBestLocalOrdering;
            orderedGlobalIdsAfterBestCut = currentBestGlobalOrdering;
            return new double[]{bestMeasureCut, totalMeasureBeforeCut};
        } else {
            if (tr.measure.isToMinimizeForPartition())
                return new double[]{Double.POSITIVE_INFINITY,
                        Double.POSITIVE_INFINITY};
            else
                return new double[]{Double.NEGATIVE_INFINITY,
                        Double.NEGATIVE_INFINITY};
        }
    }

    /**
     * @param localIds  int[] The IDs of the members of a given branch.
     * @param localEdges IDPair[] the tree edges to be taken
     *                  into account for cutting.
     * @param neighbors Vector[] the neighbor table of each node.
     * @param globalIds int[]
     * @param partialSearch boolean
     * @return double[]
     */
    private double[] findBestCut(int[] localIds, IDPair[] localEdges,
                                 Vector[] neighbors, int[] globalIds, boolean partialSearch) throws Exception {
        // Tries cutting each tree edge, in breadth-first order from the last edge, and keeps the
        // best-valued cut whose two sides both reach tr.minregionpop. On success it sets bestcut
        // and both ordered arrays and returns the best value and the whole-subset total; otherwise
        // it returns the worst value twice.
        int[] orderedLocalIds = new int[localIds.length];
        int[] orderedGlobalIds = new int[localIds.length];

        int[] currentBestLocalOrdering = new int[localIds.length];
        int[] currentBestGlobalOrdering = new int[localIds.length];
        int tempBestCut = -1;
        double[] temp = null;

        double totalMeasureBeforeCut = -999, bestMeasureCut = -999;
        if (tr.measure.isToMinimizeForPartition()) {
            totalMeasureBeforeCut = Double.POSITIVE_INFINITY;
            bestMeasureCut = Double.POSITIVE_INFINITY;
        } else {
            totalMeasureBeforeCut = Double.NEGATIVE_INFINITY;
            bestMeasureCut = Double.NEGATIVE_INFINITY;
        }

        // calculate total pop
        double totalpop = 0;
        double[] population = tr.controlPop;
        for (int i = 0; i < localIds.length; i++) {
            totalpop += population[globalIds[localIds[i]]];
        }

        // sort the local edges in breadth first traversal order,
        // starting from the last edge.

        int[] countEdges = new int[localIds.length]; // count the number of edges incident to each node
        // The first pass counts each node's incident edges. The second pass, after countEdges is
        // reset, fills nodeEdges, walking from the last edge to the first, so each node's list is
        // in descending edge index.
        for (int e = localEdges.length - 1; e >= 0; e--) {
            int nodeId = localEdges[e].oid;
            countEdges[nodeId]++;
            nodeId = localEdges[e].did;
            countEdges[nodeId]++;
        }
        // store actual edges index for each node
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
        // in a BFS traversal, put the children near to each other in the array.
        int[] bfOrderedEdges = new int[localEdges.length];
        // Breadth-first order over edges: starting from the last edge, each edge taken at cursor
        // appends the unprocessed edges incident to either endpoint. The loop needs the edges to
        // form one connected tree so that bfOrder reaches the edge count.
        bfOrderedEdges[0] = localEdges.length - 1; // start from the last edge
        boolean[] processed = new boolean[localEdges.length];
        processed[localEdges.length - 1] = true;
        int cursor = 0; // cursor is the index in the array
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

        // use local ID for the following
        int[] flags = new int[localIds.length];
        int tempCut = -1;
        int bestEdge = -1;
        int edgeEvaluated = 0;
        // use flags[] to mark the two sides of the tree cut;
        // try every possible cut and if there is a better one then update the
        // best ordering of local objects:
        for (int e = 0; e < bfOrderedEdges.length; e++) {
            // Every edge is still tried once, so the best value matches the plain search; the
            // order only decides which edge wins a tie, since the strict comparison keeps the
            // first one seen.
            int oid = localEdges[bfOrderedEdges[e]].oid;
            int did = localEdges[bfOrderedEdges[e]].did;

            int count = 0; // count the flags marked as 1.
            double pop = 0;
            Arrays.fill(flags, -999);
            traceSubGraph(oid, did, neighbors, flags, 1, -999);
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    orderedLocalIds[count] = i;
                    orderedGlobalIds[count] = globalIds[i];
                    count++;
                    pop += population[globalIds[i]];
                }
            }
            tempCut = count; // the index of the first vertex that belongs to the
            // positive region.

            // skip the cut if either side falls below the population threshold
            if (pop < tr.minregionpop || totalpop - pop < tr.minregionpop) {
                continue;
            }
            // edgeEvaluated counts only edges that pass the population check and is printed with
            // the winning breadth-first position.
            edgeEvaluated++;

            Arrays.fill(flags, -999);
            traceSubGraph(did, oid, neighbors, flags, 1, -999);

            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 1) {
                    orderedLocalIds[count] = i;
                    orderedGlobalIds[count] = globalIds[i];
                    count++;
                }
            }

            if (count != localIds.length)
                throw new Exception("count != localOrdering.length: " + count
                        + "/" + localIds.length);

            if (trueHierarchy) {
                MeasureSI m = (MeasureSI) tr.measure;
                temp = m.calculateMeasureDifferenceIfCutFromSubset(
                        orderedGlobalIds, 0, tempCut, tempCut, localIds.length);
            } else {
                temp = tr.measure.calculateMeasureDifferenceIfCut(orderedGlobalIds,
                        0, tempCut, tempCut, localIds.length);
            }

            // temp[0]: total measure difference if cut
            // temp[1]: total measure for the whole subset

            double measureValue = temp[0];
            // temp[0] is compared in the measure's direction, and temp[1] is kept as the
            // whole-subset total only when the measure returns it.
            if (tr.measure.isToMinimizeForPartition() && measureValue < bestMeasureCut
                    || !tr.measure.isToMinimizeForPartition() && measureValue > bestMeasureCut) {
                tempBestCut = tempCut;
                System.arraycopy(orderedLocalIds, 0, currentBestLocalOrdering,
                        0, localIds.length);
                System.arraycopy(orderedGlobalIds, 0,
                        currentBestGlobalOrdering, 0, localIds.length);

                bestMeasureCut = measureValue;
                if (temp.length > 1)
                    totalMeasureBeforeCut = temp[1];
                bestEdge = e;
            }
        }
        System.out.println("bestEdge = " + bestEdge + ", evaluated: "
                + edgeEvaluated);
        // If no good cut was found, tempBestCut = -1
        if (tempBestCut != -1) {
            bestcut = tempBestCut;
            orderedLocalIdsAfterBestCut = currentBestLocalOrdering;
            orderedGlobalIdsAfterBestCut = currentBestGlobalOrdering;
            return new double[]{bestMeasureCut, totalMeasureBeforeCut};
        } else {
            if (tr.measure.isToMinimizeForPartition())
                return new double[]{Double.POSITIVE_INFINITY,
                        Double.POSITIVE_INFINITY};
            else
                return new double[]{Double.NEGATIVE_INFINITY,
                        Double.NEGATIVE_INFINITY};
        }
    }

    // in debug mode, verify that both regions are internally connected
    // and exit if not.
    private void checkRegionContiguity(int[] regionids, Vector[] neighbors,
                                       Vector[] nbsWithinRegion) {
        // Runs only in debug mode. If a region is split, the program prints every region flag and
        // exits with status 0.
        if (debug) {
            // pick two neighbors lying in different regions as seeds
            int seed1 = -1, seed2 = -1;
            // The seeds are the first adjacent pair found in different regions, giving one unit in
            // each region.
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
            boolean connected = checkRegionConnectivity(seed1, seed2, nbsWithinRegion);
            if (!connected) {
                System.out.flush();
                output.err("one of the two regions is not connected!\n");
                System.out.println();
                for (int i = 0; i < regionids.length; i++)
                    System.out.println(regionids[i]);
                System.out.println("Exit.");
                System.exit(0);
            }
        }
    }

    /**
     * One stack is shared by every traceSubGraph call across all nodes, so calls must not overlap.
     * Entries left on it would also be traced, which is why a non-empty stack prints a warning.
     */
    private static Stack stack = new Stack(3000);

    /**
     * Iterative depth-first flood fill. Every unit reachable from root without stepping onto
     * ignoreId gets fillValue, and only units still holding nullValue are pushed. On a tree,
     * passing the other end of an edge as ignoreId marks just root's side; -1 marks the whole
     * component.
     */
    protected static void traceSubGraph(int root, int ignoreId,
                                        Vector[] nodeNeighbors, int[] flags, int fillValue, int nullValue) {
        if (stack.size() != 0)
            System.err.print("Stack is not empty!");
        stack.pushIn(root);
        while (stack.size() > 0) {
            int obj = (Integer) stack.popOut();
            // A unit can be pushed more than once before it is popped, because flags are set on
            // pop; marking it again changes nothing, and its neighbours are scanned again.
            flags[obj] = fillValue;
            int nn = nodeNeighbors[obj].size();
            for (int i = 0; i < nn; i++) {
                int neighbor = ((Integer) nodeNeighbors[obj].elementAt(i))
                        .intValue();
                if (neighbor == ignoreId)
                    continue;
                if (flags[neighbor] == nullValue) {
                    stack.pushIn(neighbor);
                }
            }
        }
    }

    /**
     * Recursive variant that marks which members of subset[0..setsize) are reachable from root
     * through other members. Flags are indexed by position in subset, not by unit ID, and each
     * neighbour is checked against the whole subset.
     */
    private static void traceSubset(int root, Vector[] nodeNeighbors,
                                    int[] subset, int setsize, int[] flags, int fillValue, int nullValue) {
        int nn = nodeNeighbors[root].size();
        for (int i = 0; i < nn; i++) {
            int neighbor = ((Integer) nodeNeighbors[root].elementAt(i))
                    .intValue();
            for (int s = 0; s < setsize; s++) {
                if (neighbor == subset[s] && flags[s] == nullValue) {
                    // flags are recorded by index in subset.
                    flags[s] = fillValue;
                    traceSubset(subset[s], nodeNeighbors, subset, setsize,
                            flags, fillValue, nullValue);
                }
            }
        }
    }

    // check whether two regions are connected
    // with two seeds in separate regions.
    private boolean checkRegionConnectivity(int seed1, int seed2,
                                            Vector[] nbsWithinRegion) {

        // Flag it visited as soon as it is visited.
        // use the seed ids as flags.
        int[] flags = new int[nbsWithinRegion.length];
        int nullValue = -999;
        Arrays.fill(flags, nullValue);
        // Each region is flooded from its seed using only within-region neighbours, with the
        // seed's ID as the fill value; any unit left unmarked means a region is split.
        traceSubGraph(seed1, -1, nbsWithinRegion, flags, seed1, nullValue);
        traceSubGraph(seed2, -1, nbsWithinRegion, flags, seed2, nullValue);
        // check for violations
        boolean connected = true;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == nullValue) {
                connected = false;
                break;
            }
        }
        return connected;
    }

    // original data member is not stored here, so you need to call the tr
    // to get it when it's needed.
    public float getMeasureExpected() {
        // Only MeasureSI_MODULARITY gets a value: each unit of this node receives a marginal, and
        // the result is 0.765 * (sum of marginals / 2) * mean(sqrt of marginals) /
        // mean(marginals); any other measure gives 0.
        double exModularity = 0;
        Measure tempM = tr.measure;
        double[] tempMarginal = new double[globalIDsGlobalOrder.length];
        double grandTotal = -1;
        double margionalMean = -1;
        double margionalSqrtMean = -1;

        // 1. Modularity
        if (tempM instanceof MeasureSI_MODULARITY) {
            ExpectationSI tempEx = ((MeasureSI_MODULARITY) tempM).ex;
            if (tempEx instanceof ExpectationSI_FLOW || tempEx instanceof ExpectationSI_FLOW_Adjusted || tempEx instanceof ExpectationSI_FLOWipfp) {

                // For each unordered pair both flows are added to both units, so a unit's marginal
                // is its total in- and outflow with every other unit of the subset, not counting
                // flow with itself.
                if (trueHierarchy) {
                    double[][] tempFlowMatrix = null;
                    tempFlowMatrix = tempEx.getBetweenUnitFlowMatrix(globalIDsGlobalOrder);
                    for (int i = 0; i < tempFlowMatrix.length; i++) {
                        for (int j = i + 1; j < tempFlowMatrix.length; j++) {
                            tempMarginal[i] += tempFlowMatrix[i][j];
                            tempMarginal[i] += tempFlowMatrix[j][i];
                            tempMarginal[j] += tempFlowMatrix[i][j];
                            tempMarginal[j] += tempFlowMatrix[j][i];
                        }
                    }
                } else {
                    // get flow matrix and margins
                    for (int i = 0; i < globalIDsGlobalOrder.length; i++) {
                        for (int j = i + 1; j < globalIDsGlobalOrder.length; j++) {
                            tempMarginal[i] += ((double) tempEx.getActualFlow(
                                    globalIDsGlobalOrder[i], globalIDsGlobalOrder[j]));
                            tempMarginal[i] += ((double) tempEx.getActualFlow(
                                    globalIDsGlobalOrder[j], globalIDsGlobalOrder[i]));
                            tempMarginal[j] += ((double) tempEx.getActualFlow(
                                    globalIDsGlobalOrder[i], globalIDsGlobalOrder[j]));
                            tempMarginal[j] += ((double) tempEx.getActualFlow(
                                    globalIDsGlobalOrder[j], globalIDsGlobalOrder[i]));
                        }
                    }
                }
            } else if (tempEx instanceof ExpectationSI_POP) { // get population
                // For a population-based expectation each unit's marginal is its population.
                double[] tempPop = tempM.getPopulation();
                for (int i = 0; i < globalIDsGlobalOrder.length; i++) {
                    tempMarginal[i] += tempPop[globalIDsGlobalOrder[i]];
                }
            }
            double[] tempMarginalSqrt = new double[globalIDsGlobalOrder.length];
            for (int i = 0; i < globalIDsGlobalOrder.length; i++) {
                tempMarginalSqrt[i] = Math.sqrt(tempMarginal[i]);
            }
            grandTotal = MathUtil.getSum(tempMarginal) / 2;
            margionalMean = MathUtil.getMean(tempMarginal);
            margionalSqrtMean = MathUtil.getMean(tempMarginalSqrt);
            // For example, marginals 4 and 16 give a grand total of 10, a mean of 10 and a
            // square-root mean of 3, so the result is 0.765*10*3/10 = 2.295. If every marginal is
            // 0 the division gives NaN.
            exModularity = 0.765 * grandTotal * margionalSqrtMean / margionalMean;
            System.out
                    .println("expected modularity of the current region is:"
                            + exModularity);
            return (float) exModularity;
        }
        return 0;
    }
}
