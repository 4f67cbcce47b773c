/*
 * Groups the places of a square flow matrix into clusters by moving one place at a time whenever
 * the move raises the within-cluster flow surplus over expected flow by more than 0.5, then
 * optionally splits each cluster into pieces traced through geographic neighbor links. setFlowData
 * is the entry point: it computes marginal flows, a sorted edge list and node-to-cluster flow
 * tables, runs startClusteringByEdge, then fills finalClusterMembers, dataClusterIDs and the
 * aggregated newflows and expectations matrices. updateClusterInformation is the only method that
 * changes membership, and it keeps the per-cluster sums and node-to-cluster tables that getDeltaQ
 * and the expectation methods read in step. Expectations come either from marginal products
 * (local) or from a supplied matrix (global), and loadFlowFile builds an input matrix from a
 * shapefile's CSV and a flow list CSV.
 */
package edu.sc.geography.regionalization.art;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.regionalization.si.ExpectationSI_BLONDEL;
import edu.sc.geography.util.SortableDoubleWithID;
import edu.sc.geography.util.SystemOutput;
import edu.sc.geography.util.findDataFolder;

import java.awt.Shape;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * 
 * Clustering of a flow matrix, with an optional contiguous constraint
 * (to convert clusters into contiguous clusters) and support for using
 * global expectations.
 * 
 */

public class BlondelClusteringConstrained {

	/**
	 * Runs the clustering on a fixed 15-place example; the matrix is reordered by selectedDims and
	 * made symmetric, so the clustering sees the sum of both directions and no diagonal
	 * adjustment.
	 */
	public static void main_(String[] args) {
		double[][] flows_ = 

			{{0,147,1,25,0,14,0,18,6,0,275,0,27,0,0},
{0,0,22,90,86,38,22,16,28,45,9,5,26,5,11},
{17,42,0,74,15,115,0,19,8,0,14,0,0,0,0},
{7,50,0,0,242,31,0,40,4,0,369,0,11,0,0},
{39,54,24,25,0,11,0,62,0,22,11,0,0,12,0},
{0,0,122,166,0,0,18,12,0,0,0,0,0,0,0},
{72,64,32,0,13,6,0,43,42,0,13,0,0,0,0},
{56,157,28,70,91,91,4,0,14,277,65,28,15,253,302},
{68,70,13,0,0,29,9,94,0,137,15,18,0,11,0},
{9,14,0,0,0,0,0,431,5,0,0,0,0,10,23},
{364,21,0,56,19,13,14,38,0,7,0,72,0,0,5},
{0,71,13,0,0,11,0,16,0,0,0,0,66,0,0},
{14,253,34,46,5,0,3,0,0,0,0,100,0,113,0},
{9,0,1,0,0,0,0,112,5,1,2,4,0,0,74},
{0,18,0,0,0,0,0,460,4,0,0,0,0,32,0},
};
		
		// Row and column i of the reordered matrix come from original index selectedDims[i]; each
		// of the 15 original indices appears exactly once.
		int[] selectedDims = {5, 2, 10, 0, 3, 4, 12, 1, 11, 6, 8, 14, 7 , 9, 13 };	
		
		double [][] flows = new double[selectedDims.length][selectedDims.length];
		
		for(int i = 0; i < flows.length; i++) {
			// Only the upper triangle is computed and then mirrored; e.g. for i = 0 and k = 1 the
			// cell becomes flows_[5][2] + flows_[2][5] = 122 + 115 = 237.
			for(int k = i; k < flows[i].length; k++) {
				int row = selectedDims[i];
				int col = selectedDims[k];
				flows[i][k] += flows_[row][col] + flows_[col][row];
				flows[k][i] = flows[i][k];
			}
		}
		
		System.out.print("Flow Matrix: \n--");
		for(int i = 0; i < flows.length; i++) {
			System.out.print("\t" + i );
		}
		for(int i = 0; i < flows.length; i++) {
			System.out.println();
			System.out.print(i);
			for(int k = 0; k < flows[i].length; k++) {
				System.out.print("\t" + flows[i][k]);
			}
		}		
		System.out.println("\n\n");
		
		
		BlondelClusteringConstrained bc = new BlondelClusteringConstrained();
		bc.setFlowData(flows, flows.length, false, 0, null, null);
	}
	
	/**
	 * Clusters the loaded county flows with diagonal adjustment, then hands the aggregated cluster
	 * flows and expectations to ExpectationSI_BLONDEL and drives its incremental update with a
	 * fixed split of the cluster ids.
	 */
	public static void main(String args[]) {
		BlondelClusteringConstrained bc = new BlondelClusteringConstrained();
		double[][] flows = bc.loadFlowFile();
		// loadFlowFile returns null after showing a dialog when an input cannot be read, so
		// nothing is clustered.
		if(flows == null) return;
		for(int i = 0; i < flows.length; i++) {
			flows[i][i] = 0;
		}
		
		boolean adjust = true;
		bc.debug = false;
		bc.setFlowData(flows, flows.length, adjust, 0, null, null);
		
		ExpectationSI_BLONDEL ex = new ExpectationSI_BLONDEL();
		
		ex.setFlowandExpecation(bc.newflows, bc.expectations, bc.newflows.length);
		
		int n = bc.newflows.length;
		
		int[] nodeIDs = new int[n];
		for(int i = 0; i < n; i ++){
			nodeIDs[i] = i;
		}
		
		// Two halves of the cluster ids; for n = 12 the first range is 0..5 and the second 6..11.
		int startIncA = 0;
		int endExclA = n / 2;
		int startIncB = endExclA;
		int endExclB = n;
		
		ex.setFlowAndExpectation(nodeIDs, startIncA, endExclA, startIncB, endExclB, false);
		
		// The moved ids run from n/2 up to 2n/3 - 1; for n = 12 that is ids 6 and 7, matching the
		// boundary 2n/3 = 8 that checkErrors is given between its two ranges.
		int[] movedIds = new int[n*2/3 - n/2];
		for(int i = 0; i< movedIds.length; i++){
			movedIds[i] = i + n/2;
		}
		ex.updateFlowAndExpectation(nodeIDs, false, movedIds, false);
		
		ex.checkErrors(nodeIDs, startIncA, n*2/3, n*2/3, endExclB);
	}

	
	/**
	 * When true, updateClusterInformation prints every move.
	 */
	private boolean debug = true;
	/**
	 * Operation codes for getDeltaQ: ADD scores joining a cluster, REMOVE scores leaving it.
	 */
	private static final int ADD = 1;
	private static final int REMOVE = -1;
	
	/**
	 * Cluster-level flow and expected-flow matrices filled at the end of setFlowData, indexed by
	 * compact cluster number.
	 */
	public double[][] newflows;
	public double[][] expectations;
	/**
	 * The caller's matrix itself, not a copy, so zeroing its diagonal in setFlowData changes the
	 * caller's array as well.
	 */
	private double[][] actualFlows;
	/**
	 * Place pairs with positive flow in at least one direction, sorted by surplus;
	 * startClusteringByEdge visits them in this order.
	 */
	private int[][] nodePairs;
	/**
	 * Each list holds only places linked to the node by a positive flow in at least one direction.
	 */
	private int[][] nodeNeighbors; // the neighbors of nodes
	private double totalflow = 0;

	private double[] marginalFlowsOut;
	private double[] marginalFlowsIn;
	
	private double [][] globalExpectations;
	
	/**
	 * Sum over places of outflow times inflow, which the diagonal adjustment takes out of the
	 * expectations.
	 */
	private double marginSquareTotal = 0;
	/**
	 * Total flow minus marginSquareTotal / totalflow; set to positive infinity when the total flow
	 * is 0.
	 */
	private double adjusteddenominator = 0;
	/**
	 * Set to false when global expectations are given; every expectation is then summed from
	 * globalExpectations.
	 */
	private boolean useSub = true;
	 private boolean adjust = true;
	
		
	
	/**
	 * The row index has two roles: clusterRepAndSize[node][0] is the cluster id the node currently
	 * belongs to, while clusterRepAndSize[id][1] is the member count of the cluster with that id;
	 * cluster ids share the node id range, and an id with size 0 is unused.
	 */
	public int[][] clusterRepAndSize; // [clusterID; 0: repID, 1: size];
	/**
	 * Only the first clusterRepAndSize[c][1] entries of clusterMembers[c] are valid; entries after
	 * them are stale.
	 */
	public int[][] clusterMembers; // [clusterID, member index] = member ID
	public int[][] finalClusterMembers; // [cluster ID, member ID] = dataID
	public int[] clusterDataIDs; // clusterID -> dataID of the cluster representative
	
	/**
	 * Filled with compact cluster numbers, the same numbering used by clusterDataIDs and the
	 * result matrices.
	 */
	public int[] dataClusterIDs; //  dataID -> clusterID
	
	public int clusterCount;
	
	// decompositions for expectation calculation
	private double[] clusterMarginalFlowsOut;
	/**
	 * Per cluster id, the sums of members' outflows, inflows and outflow-times-inflow products,
	 * kept current by updateClusterInformation.
	 */
	private double[] clusterMarginalFlowsIn;
	private double[] clusterMarginalSquareTotal;

	/**
	 * Flow between ordered pairs of members of each cluster id.
	 */
	private double[] clusterWithinFlows;
	
	// [nodeID, clusterID] -> value
	private double[][] nodeToClusterFlows; // from the node to all nodes in the cluster
	/**
	 * nodeToClusterFlows[i][c] is the sum of actualFlows[i][m] over members m of cluster c, and
	 * nodeFromClusterFlows[i][c] the sum of actualFlows[m][i].
	 */
	private double[][] nodeFromClusterFlows;
	
	/**
	 * Runs the whole pipeline and fills the public result fields; geoNeighbors[i] holds the
	 * Integer ids of place i's neighbors, and a non-null globalExpectations switches every
	 * expectation to sums over that matrix.
	 */
	public void setFlowData(double[][] flows, int dataSize, boolean adjustForDiagnalZeros, int level, Vector[] geoNeighbors, double[][] globalExpectations) {
		// A non-square matrix returns before any field is set, leaving the results null.
		if(flows.length != flows[0].length) {
			SystemOutput
					.error("The flow matrix is not a sqare matrix!!!");
			return;
		}
		
		
		
		if(globalExpectations != null){			
			System.out.println("BlondelClustering: GLOBAL expectation");
			useSub = false;
			this.globalExpectations = globalExpectations;
		} else{
			System.out.println("BlondelClustering: LOCAL expectation");
		}
			
		adjust = adjustForDiagnalZeros;
		if(adjust){
			System.out.println("BlondelClustering: adjust for diagnoal zeros");
		}else{
			System.out.println("BlondelClustering: do NOT adjust for diagnoal zeros");
		}
		
		int n = dataSize;
		actualFlows = flows;
		marginalFlowsOut = new double[n];
		marginalFlowsIn = new double[n];
				
		this.nodeNeighbors = new int[n][];
		 
		for(int i = 0; i < n; i++) {
			// Self-flows are dropped before the marginals are taken.
			actualFlows[i][i] = 0;
		}
		
		
		// build edge list and counts
		int[] nodeNeighborCount = new int[n];
		totalflow = 0;		
		int countFlows = 0;
		for(int i = 0; i < n; i++) {
			for(int k = i + 1; k < n; k++) {
				// A pair becomes an edge when either direction is positive, and is counted once
				// with i < k.
				if(actualFlows[i][k] > 0 || actualFlows[k][i] > 0) {
					countFlows++;
					nodeNeighborCount[i]++;
					nodeNeighborCount[k]++;
				}
				
				 // A pair with a negative flow may still count as an edge above but adds nothing
				 // to the marginals.
				 if(actualFlows[k][i] < 0 || actualFlows[i][k]< 0){
						System.err.println("flow [" + i + "][" + k + "] < 0:  " + actualFlows[k][i] + ", " +
							actualFlows[i][k]);
						continue;
					}
				marginalFlowsOut[i] += actualFlows[i][k];
				marginalFlowsIn[k] += actualFlows[i][k];
				marginalFlowsOut[k] += actualFlows[k][i];
				marginalFlowsIn[i] += actualFlows[k][i];
			}	
		}
		marginSquareTotal = 0;
		for(int a = 0; a < n; a++){
			// Only off-diagonal flows reach the marginals, so totalflow is the sum of all
			// non-negative off-diagonal flows.
			marginSquareTotal += marginalFlowsOut[a] * marginalFlowsIn[a];
			this.totalflow += marginalFlowsOut[a];	
		}
		
		// With no flow every expectation would divide by zero; the method returns here, leaving
		// the clustering and result fields unset.
		if(Double.compare(totalflow, 0.0) == 0){
			System.err.println("Warning: the total flow is 0, # of regions = " + n);
			adjusteddenominator = Double.POSITIVE_INFINITY;
			return ;
		}
		// Dividing out_a * in_b by D = T - S/T makes the off-diagonal expectations sum to T,
		// because their sum is (T*T - S)/D = T; e.g. T = 10 and S = 20 give D = 8.
		adjusteddenominator = totalflow - (marginSquareTotal/totalflow);
		System.out.println("Total Flow = " + totalflow  + "\tAdjusted Denominator = " + adjusteddenominator);
		
		for(int i=0; i<n; i++){
			// The counts are reset to 0 so they can serve as fill positions while the sorted edges
			// are added.
			nodeNeighbors[i] = new int[nodeNeighborCount[i]];
			nodeNeighborCount[i] = 0;
		}
		
		// sort the edge list by flow minus expectation, largest first
		nodePairs = new int[countFlows][2];
		
		SortableDoubleWithID[] edges = null;
		
		edges = new SortableDoubleWithID[countFlows];
		
		countFlows = 0;
		
		double dist = 0;
		
		for(int i = 0; i < n; i++) {
			for(int k = i + 1; k < n; k++) {
				if(actualFlows[i][k] > 0 || actualFlows[k][i] > 0) {
						dist = actualFlows[i][k] + actualFlows[k][i];
						// Each edge is scored by its two-way flow minus its two-way expectation;
						// e.g. flows 30 and 10 with expectations 12 and 8 give 20.
						dist = dist - getBetweenUnitExpectation(i,k) - getBetweenUnitExpectation(k,i);
					
						// Negating the score makes the ascending sort run from the largest surplus
						// down.
						edges[countFlows] = new SortableDoubleWithID(0-dist, i, k);
					
					countFlows++;
				
				}	
				
			}
		}
		
		Arrays.sort(edges);		
		
		for(int e = 0; e < edges.length; e ++){
			int i = edges[e].getId();
			int k = edges[e].getID2();
			nodePairs[e][0] = i;
			nodePairs[e][1] = k;
			// Neighbor lists are filled in sorted edge order, so each node's list also runs from
			// its highest-surplus partner down.
			nodeNeighbors[i][nodeNeighborCount[i]++] = k;
			nodeNeighbors[k][nodeNeighborCount[k]++] = i;
		}
		
		
		// initialization finished;
		
		clusterRepAndSize = new int[n][2]; // 0: cluster id, also rep id; 1: size;
		clusterMembers = new int[n][n]; // members of each cluster
		
		clusterMarginalFlowsOut = new double[n];
		clusterMarginalFlowsIn = new double[n];
		clusterMarginalSquareTotal = new double[n];
		clusterWithinFlows = new double[n];
		
		nodeToClusterFlows = new double[n][n];
		nodeFromClusterFlows = new double[n][n];
		
		for(int i = 0; i< n; i++){
			// Every node starts alone in the cluster whose id equals its own node id.
			this.clusterRepAndSize[i][0] = i;
			clusterRepAndSize[i][1] = 1;
			
			clusterMembers[i][0] = i;
			
			clusterMarginalFlowsOut[i]=marginalFlowsOut[i];
			clusterMarginalFlowsIn[i] = marginalFlowsIn[i];
			clusterMarginalSquareTotal[i] = marginalFlowsOut[i] * marginalFlowsIn[i];
			// Always 0 here, because the diagonal was zeroed above.
			clusterWithinFlows[i] = actualFlows[i][i];
			
			for(int k = 0; k < n; k ++){
				// With singleton clusters, a node's flow to cluster k is just its flow to node k.
				nodeToClusterFlows[i][k] = actualFlows[i][k];
				nodeFromClusterFlows[i][k] = actualFlows[k][i];
			}
		}
		
		// All moves happen here, so every table above must be set before it runs.
		startClusteringByEdge();
		
		this.clusterCount = 0;
		this.clusterDataIDs = new int[n];
		this.dataClusterIDs = new int[n];
		
		// Cluster ids with size 0 are skipped and the rest get compact numbers in id order; e.g.
		// surviving ids 2, 5 and 9 become 0, 1 and 2.
		for(int c =0; c < clusterRepAndSize.length; c++){
			if(clusterRepAndSize[c][1] == 0) continue;
			
			this.clusterDataIDs[clusterCount] = c;
			
			System.out.print("Cluster " + this.clusterCount + "/" + c + ":");
			for(int cm = 0; cm < clusterRepAndSize[c][1]; cm++){
				System.out.print(", " + this.clusterMembers[c][cm]);
				this.dataClusterIDs[this.clusterMembers[c][cm]] = clusterCount;
			}

			this.clusterCount++;
			System.out.println();
		}
		
		int[][]  newClusterMembers = new int[this.clusterCount][];
		
		this.clusterCount = 0;
		double totalMod = 0 ;
		for(int c =0; c < clusterRepAndSize.length; c++){
			if(clusterRepAndSize[c][1] == 0) continue;
			newClusterMembers[clusterCount] = new int[clusterRepAndSize[c][1]];
			System.arraycopy(clusterMembers[c], 0, newClusterMembers[clusterCount], 0, clusterRepAndSize[c][1]);			

			clusterCount++;
			// Each cluster adds its within flow minus its within expectation, rounded to float, to
			// the printed total.
			double mod = ((float) (clusterWithinFlows[c] - getWithinClusterExpectation(c)));
			totalMod += mod;
		}
		
		this.finalClusterMembers = newClusterMembers;
		System.out.println("total mod = " + totalMod + "\n\n");
		
		// Contiguity step: each cluster is split into pieces traced through geoNeighbors links
		// between members of the same cluster.
		if(geoNeighbors != null){
			int[][] flags = new int[finalClusterMembers.length][];
			int[] regCnt = new int[finalClusterMembers.length];
			int oldClusterCount = this.clusterCount;
			int[] lookupLocalID = new int[n]; 
			
			for(int i=0; i<finalClusterMembers.length; i++){
				Vector[] nbsWithinCluster  = new Vector[finalClusterMembers[i].length];
				flags[i] = new int[finalClusterMembers[i].length];		
				
				// lookupLocalID maps a place id to its position in the current cluster's member
				// array, and is -1 for any other place.
				Arrays.fill(lookupLocalID, -1);
				for(int j=0; j<finalClusterMembers[i].length; j++){
					lookupLocalID[finalClusterMembers[i][j]] = j;
				}
				for(int j=0; j<finalClusterMembers[i].length; j++){
					int dataID= finalClusterMembers[i][j];
					nbsWithinCluster[j] = new Vector(5);
					for(int e=0; e<geoNeighbors[dataID].size(); e++){
						int nb= (Integer) geoNeighbors[dataID].elementAt(e);
						// Only neighbors in the same cluster are kept, so every stored local id is
						// a valid position.
						if(dataClusterIDs[dataID] == dataClusterIDs[nb]){
							nbsWithinCluster[j].add(lookupLocalID[nb]);	
						}					
					}
				}
				
				
				Arrays.fill(flags[i], -999);
				regCnt[i] = 0;
				for(int j=0; j<finalClusterMembers[i].length; j++){
					// Each member still marked -999 after the earlier traces starts a new piece
					// numbered regCnt[i].
					if(flags[i][j] == -999){
						BlondelTreePartitionNode.traceSubGraph(j, -1, nbsWithinCluster, 
								flags[i], regCnt[i], -999);
						regCnt[i]++;
					}					
				}	
				// A cluster found in k pieces adds k - 1 clusters; e.g. members 3, 7 and 9 with
				// only 3 and 7 adjacent give two pieces and one extra cluster.
				this.clusterCount += regCnt[i] - 1;
			}
			
			// Nothing is rebuilt unless at least one cluster split.
			if(this.clusterCount > oldClusterCount){
				finalClusterMembers = new int[this.clusterCount][];
				for(int i=0; i<newClusterMembers.length; i++){
					if(regCnt[i] > 1){
						int[] comSize = new int[regCnt[i]];
						for(int j=0; j<newClusterMembers[i].length; j ++){
							// comSize counts the members of each piece so that each piece's array
							// can be sized exactly.
							comSize[flags[i][j]]++;
						}
						// Piece 0 keeps the cluster's own slot, while pieces 1 and up are appended
						// after the slots already in use, starting at oldClusterCount.
						finalClusterMembers[i] = new int[comSize[0]];
						for(int j=1; j<comSize.length; j++){
							finalClusterMembers[oldClusterCount+j-1] = new int[comSize[j]];
						}
						Arrays.fill(comSize, 0);
						for(int j=0; j<newClusterMembers[i].length; j ++){
							if(flags[i][j] == 0){
								finalClusterMembers[i][comSize[0]++] = newClusterMembers[i][j];
							}else{
								finalClusterMembers[oldClusterCount+flags[i][j]-1][comSize[flags[i][j]]++] = newClusterMembers[i][j];
							}
						}
						// Advancing oldClusterCount places the next split cluster's extra pieces
						// after this one's.
						oldClusterCount += regCnt[i]-1;
					}else{
						finalClusterMembers[i] = new int[newClusterMembers[i].length];
						System.arraycopy(newClusterMembers[i], 
								0, finalClusterMembers[i], 0, finalClusterMembers[i].length);
					}					
				}
				// Reset to the first appended slot, so that only the appended pieces are moved
				// below.
				oldClusterCount = newClusterMembers.length;
				for(int i=oldClusterCount; i<this.clusterCount; i++){
					int emptyID = 0;
					while(clusterRepAndSize[emptyID][1] != 0) emptyID++;
					for(int j=0; j<finalClusterMembers[i].length; j++){				
						// Each appended piece is gathered into a cluster id that is empty before
						// the piece moves in.
						updateClusterInformation(emptyID, finalClusterMembers[i][j]);
					}
				}
				
				// The clusters are numbered again from the moved state, in the same way as in the
				// first pass.
				this.clusterCount = 0;
				this.clusterDataIDs = new int[n];
				
				System.out.println("\n\nContiguous clusters: ");
				
				
				for(int c =0; c < clusterRepAndSize.length; c++){
					if(clusterRepAndSize[c][1] == 0) continue;
					
					this.clusterDataIDs[clusterCount] = c;
					
					System.out.print("Cluster " + this.clusterCount + ":");
					for(int cm = 0; cm < clusterRepAndSize[c][1]; cm++){
						System.out.print(", " + this.clusterMembers[c][cm]);
						this.dataClusterIDs[this.clusterMembers[c][cm]] = clusterCount;
					}
		
					this.clusterCount++;
					System.out.println();
				}
				
				 newClusterMembers = new int[this.clusterCount][];
				
				this.clusterCount = 0;
				totalMod = 0 ;
				for(int c =0; c < clusterRepAndSize.length; c++){
					if(clusterRepAndSize[c][1] == 0) continue;
					newClusterMembers[clusterCount] = new int[clusterRepAndSize[c][1]];
					System.arraycopy(clusterMembers[c], 0, newClusterMembers[clusterCount], 0, clusterRepAndSize[c][1]);
					
					clusterCount++;
					double mod = ((float) (clusterWithinFlows[c] - getWithinClusterExpectation(c)));
					totalMod += mod;
				}
				
				this.finalClusterMembers = newClusterMembers;
				System.out.println("total mod = " + totalMod + "\n\n");
			}
		}
		

		// Entries are indexed by compact cluster number and looked up through clusterDataIDs to
		// the cluster id; the diagonal holds within-cluster values.
		newflows = new double[this.clusterCount][this.clusterCount];
		expectations = new double[this.clusterCount][this.clusterCount];
		
		for(int i=0; i<this.clusterCount; i++){
			for(int k=0; k<this.clusterCount; k++){
				if(i == k){
					newflows[i][i] = getWithinClusterFlows(this.clusterDataIDs[i]);
					expectations[i][i] = getWithinClusterExpectation(this.clusterDataIDs[i]);
				}else{
					newflows[i][k] = getBetweenClusterFlows(this.clusterDataIDs[i], this.clusterDataIDs[k]);
					expectations[i][k] = getBetweenClusterExpectation(this.clusterDataIDs[i], this.clusterDataIDs[k]);
				}
			}
		}
	
	}
		
	
	
	/**
	 * Repeats passes over the sorted node pairs; for each pair in different clusters it compares
	 * moving i into k's cluster with moving k into i's cluster and makes the larger move if its
	 * gain exceeds 0.5, stopping after the first pass with no move.
	 */
	private void startClusteringByEdge(){
		double totalDeltaQ = 0;
		double threshold = 0.5;
				
		
		System.out.println("#nodes:\t" + this.actualFlows.length + "\n" + "#flows:\t" +
				this.nodePairs.length + "\t adjust = " + adjust);
		
		for(int moves = 0;;){
			for(int pair = 0; pair < nodePairs.length; pair++){
				int i = nodePairs[pair][0];
				int k = nodePairs[pair][1];
				
				int  clusterI = clusterRepAndSize[i][0];
				int  clusterK = clusterRepAndSize[k][0];
				if(clusterI == clusterK) continue;
				
				// Gain of moving i: the change from leaving its cluster plus the change from
				// joining k's cluster.
				double deltaQ1 = getDeltaQ(clusterI,i,REMOVE) + getDeltaQ(clusterK,i,ADD);
				double deltaQ2 = getDeltaQ(clusterK,k,REMOVE) + getDeltaQ(clusterI,k,ADD);
				
				// Ties prefer moving k, and neither move is made unless its gain exceeds 0.5.
				if(deltaQ2 >= deltaQ1 && deltaQ2 > threshold){
					// clusterI was read before the move, so k joins the cluster that i belonged to
					// at the start of this step.
					updateClusterInformation(clusterI, k);
					totalDeltaQ +=deltaQ2;
					moves++;
				} else if(deltaQ1 > threshold){
					updateClusterInformation(clusterK, i);
					totalDeltaQ +=deltaQ1;
					moves++;
				}		
			}
			if(moves == 0) return;
			int clusterCount = 0;
			for(int c =0; c < clusterRepAndSize.length; c++){
				if(clusterRepAndSize[c][1] > 0) clusterCount++;
			}
			System.out.println("\t#moves:\t" + moves + "\t#clusters:\t" + clusterCount  + "\t" + "totalDeltaQ = " + totalDeltaQ);
			moves = 0;
		}
	}

	/**
	 * Node-ordered variant: for each node it scans all neighbors, scoring both moving the node
	 * into the neighbor's cluster and moving the neighbor into the node's cluster, and makes only
	 * the best single move above 0.5, stopping after a pass with no move.
	 */
	private void startClusteringByNode(){
		double totalDeltaQ = 0;
		double threshold = 0.5;
		
		System.out.println("#nodes:\t" + this.actualFlows.length + "\n" + "#flows:\t" +
				this.nodePairs.length + "\t" +
				" adjust = " + adjust + "\t" + "sortByNodes");
		for(int moves = 0;;){
			for(int node =0; node< nodeNeighbors.length; node++){
				int bestNode = -1;
				int bestCluster = -1;
				double bestDelta = Double.NEGATIVE_INFINITY;
				
				for(int nb=0; nb<nodeNeighbors[node].length; nb++){
					int i = node;
					int k = nodeNeighbors[i][nb];
					int  clusterI = clusterRepAndSize[i][0];
					int  clusterK = clusterRepAndSize[k][0];
					if(clusterI == clusterK) continue;
					
					double deltaQ = getDeltaQ(clusterI,i,REMOVE) + getDeltaQ(clusterK,i,ADD);
					// Using >= lets a later candidate with an equal gain replace an earlier one.
					if(deltaQ >= bestDelta && deltaQ > threshold){
						bestNode = i;
						bestCluster = clusterK;
						bestDelta = deltaQ;
					}
					deltaQ = getDeltaQ(clusterK,k,REMOVE) + getDeltaQ(clusterI,k,ADD);
					if(deltaQ >= bestDelta && deltaQ > threshold){
						bestNode = k;
						bestCluster = clusterI;
						bestDelta = deltaQ;
					}	
				}
				
				if(bestNode != -1 && bestCluster != -1){
					updateClusterInformation(bestCluster, bestNode);
					totalDeltaQ +=bestDelta;
					moves++;
				}					
			}
			if(moves == 0) return;
			
			int clusterCount = 0;
			for(int c =0; c < clusterRepAndSize.length; c++){
				if(clusterRepAndSize[c][1] > 0) clusterCount++;
			}
			System.out.println("\t#moves:\t" + moves + "\t#clusters:\t" + clusterCount  + "\t" + "totalDeltaQ = " + totalDeltaQ);
			moves = 0;
		}
	}

	
	/**
	 * Expected flow from place a to place b: out_a * in_b over the adjusted denominator (0 for a =
	 * b), or over the total flow without adjustment, or the given global value; e.g. out 4, in 6
	 * and D = 8 give 3.
	 */
	public double getBetweenUnitExpectation(int a, int b){

		if(useSub){
			if(adjust){
				if(a == b) return 0;
				else
					return marginalFlowsOut[a] * marginalFlowsIn[b] / adjusteddenominator;
			} else
				return marginalFlowsOut[a]* marginalFlowsIn[b] / totalflow;
		} else{
			return this.globalExpectations[a][b];
		}
		
	}
	
	
	/**
	 * The adjusted form subtracts the members' own out*in products so that only pairs of distinct
	 * members count; e.g. members with (out, in) = (2, 3) and (4, 1) give (6*4 - 10)/D = 14/D,
	 * which equals (2*1 + 4*3)/D.
	 */
	private double getWithinClusterExpectation(int C){
		if(useSub){
			if(adjust){
				return (clusterMarginalFlowsOut[C] * clusterMarginalFlowsIn[C] - clusterMarginalSquareTotal[C]) /adjusteddenominator;
			} else
				return clusterMarginalFlowsOut[C] * clusterMarginalFlowsIn[C] / totalflow;
		} else{
			// The global form sums globalExpectations over every ordered member pair, each member
			// paired with itself included.
			double ex = 0;
			for(int i=0; i< clusterRepAndSize[C][1]; i++){
				for(int j=0; j< clusterRepAndSize[C][1]; j++){
					int a = clusterMembers[C][i];
					int b = clusterMembers[C][j];
					ex += globalExpectations[a][b]; 
				}
			}
			return ex;
		}		
	}
	/**
	 * Expected flow from node to the members of C other than itself; membership is tested through
	 * clusterRepAndSize[node][0], so the node's own inflow is removed only when it belongs to C.
	 */
	private double getNodeToClusterExpectation(int node, int C){
		
		if(useSub){
			if(adjust){
				if(clusterRepAndSize[node][0] == C){
					return marginalFlowsOut[node] * (clusterMarginalFlowsIn[C] - marginalFlowsIn[node]) / adjusteddenominator;
				}
				return marginalFlowsOut[node] * clusterMarginalFlowsIn[C]/adjusteddenominator;
			}else{
				if(clusterRepAndSize[node][0] == C){
					return marginalFlowsOut[node] * (clusterMarginalFlowsIn[C] - marginalFlowsIn[node]) / totalflow;
				}
				return marginalFlowsOut[node] * clusterMarginalFlowsIn[C]/ totalflow;
			}
		} else{
			double ex = 0;
			for(int i=0; i< clusterRepAndSize[C][1]; i++){
				int c = clusterMembers[C][i];
				if(c != node){
					ex += globalExpectations[node][c]; 
				}
			}
			return ex;
		}
						
	}
	
	/**
	 * Expected flow from the members of C, other than node itself, into node; it mirrors
	 * getNodeToClusterExpectation with the directions swapped.
	 */
	private double getNodeFromClusterExpectation(int node, int C){
		
		if(useSub){
			if(adjust){
				if(clusterRepAndSize[node][0] == C){
					return marginalFlowsIn[node] * (clusterMarginalFlowsOut[C] - marginalFlowsOut[node])/ adjusteddenominator;
				}
				return marginalFlowsIn[node] * clusterMarginalFlowsOut[C]/adjusteddenominator;
			}else{
				if(clusterRepAndSize[node][0] == C){
					return marginalFlowsIn[node] * (clusterMarginalFlowsOut[C] - marginalFlowsOut[node])/ totalflow;
				}
				return marginalFlowsIn[node] * clusterMarginalFlowsOut[C]/ totalflow;
			}
		} else{
			double ex = 0;
			for(int i=0; i< clusterRepAndSize[C][1]; i++){
				int c = clusterMembers[C][i];
				if(c != node){
					ex += globalExpectations[c][node]; 
				}
			}
			return ex;
		}
	}
	
	/**
	 * Sums the within flow twice, once by flows into each member and once by flows out of each
	 * member, and warns if the two sums differ by more than 1; the diagonal terms are 0.
	 */
	private double getWithinClusterFlows(int C ){
		double flow1 = 0;
		double flow2 = 0;
		for(int i=0; i<clusterRepAndSize[C][1]; i++){
			int node = clusterMembers[C][i];
			flow1 +=nodeFromClusterFlows[node][C] + actualFlows[node][node];
			flow2 +=nodeToClusterFlows[node][C] + actualFlows[node][node];
			
		}
		if(Math.abs(flow1 - flow2) > 1){
			System.err.println("flow calculation inconsistency: " + Math.abs(flow1 - flow2));
		}
		return flow1;
	}
	
	/**
	 * Flow from cluster A to cluster B, computed from A's outgoing table and again from B's
	 * incoming table as a consistency check.
	 */
	private double getBetweenClusterFlows(int A, int B){
		double flow1 = 0;
		double flow2 = 0;
		for(int i=0; i<clusterRepAndSize[A][1]; i++){
			int a = clusterMembers[A][i];
			flow1 += nodeToClusterFlows[a][B];
		}

		for(int i=0; i<clusterRepAndSize[B][1]; i++){
			int b = clusterMembers[B][i];
			flow2 +=nodeFromClusterFlows[b][A];
		}
		if(Math.abs(flow1 - flow2) > 1){
			System.err.println("flow calculation inconsistency: " + Math.abs(flow1 - flow2));
		}
		
		return flow1;
	}

	/**
	 * Expected flow from A to B, summed per member from both sides with the same consistency check
	 * as the flow sums.
	 */
	private double getBetweenClusterExpectation(int A, int B){
		
		double ex1 = 0;
		double ex2 = 0;
		for(int i=0; i<clusterRepAndSize[A][1]; i++){
			int a = clusterMembers[A][i];
			ex1 += getNodeToClusterExpectation(a,B);
		}

		for(int i=0; i<clusterRepAndSize[B][1]; i++){
			int b = clusterMembers[B][i];
			ex2 += getNodeFromClusterExpectation(b,A);
		}
		
		if(Math.abs(ex1 - ex2) > 1){
			System.err.println("flow calculation inconsistency: " + Math.abs(ex1 - ex2));
		}
		
		return ex1;

	}
	
	
	/**
	 * Change in within-cluster surplus when nodeID joins (ADD) or leaves (REMOVE) clusterID: its
	 * two-way flow with the other members minus the two-way expectation, with the sign flipped for
	 * REMOVE; e.g. flows 10 and 5 with expectations 4 and 3 give 8 or -8, and an empty id gives 0.
	 */
	public double getDeltaQ(int clusterID, int nodeID, int operation){
		if(clusterRepAndSize[clusterID][1] == 0) return 0.0;
		
		double deltaFlow = nodeToClusterFlows[nodeID][clusterID]+ nodeFromClusterFlows[nodeID][clusterID];
		double deltaExp = getNodeToClusterExpectation(nodeID,clusterID)+ getNodeFromClusterExpectation(nodeID,clusterID);
		
		if(operation == ADD) return deltaFlow - deltaExp;
		else if (operation == REMOVE) return deltaExp - deltaFlow;
		else{
			System.err.println("Operation = " + operation + " is not recognized");
			return Double.NaN;
		}
	}
	
	/**
	 * Moves nodeID into clusterID and updates every table that depends on membership; callers pass
	 * the target cluster id, not a member of it.
	 */
	public void updateClusterInformation(int clusterID, int nodeID){
		if(debug)
		System.out.println(nodeID + "->" + clusterID);
		

		int oldCluster = clusterRepAndSize[nodeID][0];
		int newCluster = clusterID;
		if(oldCluster == newCluster){
			System.err.println("this move is not meaningful: move within the same cluster. ");
			return;
		}

		//1. remove from the old cluster: 
		clusterRepAndSize[oldCluster][1]--;
		
		// replace the node in the member list by the last member
		for(int i=0; i<clusterRepAndSize[oldCluster][1]; i++){
			// The size was decremented first, so the loop covers only the slots before the last
			// member; if the node is itself the last member it is not found, and no copy is needed
			// because its slot now lies past the size.
			if(clusterMembers[oldCluster][i] == nodeID){
				clusterMembers[oldCluster][i] = clusterMembers[oldCluster][clusterRepAndSize[oldCluster][1]];
				break;
			}
		}
		
		
		//2. add to the new cluster
		clusterRepAndSize[nodeID][0] = newCluster;
		// The new member goes into the slot equal to the old size.
		clusterMembers[newCluster][clusterRepAndSize[newCluster][1]] = nodeID;
		clusterRepAndSize[newCluster][1]++;

		//3. update the flow lists
		
		//remove from the original cluster
		clusterMarginalFlowsOut[oldCluster]-=marginalFlowsOut[nodeID];
		clusterMarginalFlowsIn[oldCluster]-=marginalFlowsIn[nodeID];
		// nodeID's own table rows still hold its old-cluster sums, which exclude itself, so this
		// removes exactly the flows between it and its former fellow members.
		clusterWithinFlows[oldCluster] -= nodeFromClusterFlows[nodeID][oldCluster] + nodeToClusterFlows[nodeID][oldCluster];
		clusterMarginalSquareTotal[oldCluster] -= marginalFlowsOut[nodeID] * marginalFlowsIn[nodeID];
		
		
		//add to the new cluster
		clusterMarginalFlowsOut[newCluster]+=marginalFlowsOut[nodeID];
		clusterMarginalFlowsIn[newCluster]+=marginalFlowsIn[nodeID];
		// At this point nodeID's sums cover only the new cluster's existing members, which is
		// exactly what the within flow gains.
		clusterWithinFlows[newCluster] += nodeFromClusterFlows[nodeID][newCluster] + nodeToClusterFlows[nodeID][newCluster];
		clusterMarginalSquareTotal[newCluster] += marginalFlowsOut[nodeID] * marginalFlowsIn[nodeID];
		
		
		
		// Only places in nodeID's neighbor list have their node-to-cluster sums shifted from the
		// old cluster to the new one.
		for(int nb=0; nb < nodeNeighbors[nodeID].length; nb++){
			int i = nodeNeighbors[nodeID][nb];
			
			//  subtract the old cluster
			 
			nodeToClusterFlows[i][oldCluster] -= actualFlows[i][nodeID];
			nodeFromClusterFlows[i][oldCluster] -= actualFlows[nodeID][i];
			
			// add to the new cluster
			
			nodeToClusterFlows[i][newCluster] += actualFlows[i][nodeID];
			nodeFromClusterFlows[i][newCluster] += actualFlows[nodeID][i];
						
		}
		
	}
	
	
	
	
	/**
	 * Builds a place-by-place flow matrix: place order and ids come from the first column of the
	 * CSV beside the shapefile, and each flow CSV row (origin id, destination id, value) sets one
	 * cell; it returns null after a dialog when a file cannot be read, there are more than 4000
	 * places, the CSV row count differs from the polygon count, or an id repeats.
	 */
	private double[][] loadFlowFile(){	
		String shapefilename = findDataFolder.find() + "migrationdata/TransformedToList/continental_cnty_simplified.shp";

		String flowfilename = findDataFolder.find() + "migrationdata/TransformedToList/continental_cnty_Migrationflows_list.csv";
		

		ShapeFile shp = null;
		try {
			shp = new ShapeFile(shapefilename);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(null, "Cannot open the shape file: "
					+ shapefilename);
			e1.printStackTrace();
			return null;
		}
		Shape[] shapes = MapUtil.createPolygons(shapefilename);

		int locCnt = shapes.length;
		if (locCnt > 4000) {
			JOptionPane.showMessageDialog(null,
					"The dataset cannot have more than 4000 spatial objects.");
			return null;
		}

		// The attribute CSV is found by swapping the shapefile's extension for .csv.
		String shapecsvname = shapefilename.substring(0, shapefilename
				.lastIndexOf("."))
				+ ".csv";
		ReadCSVFile csvShape = null;
		try {
			csvShape = new ReadCSVFile(shapecsvname, true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Cannot open the csv file: " + shapecsvname);
			e.printStackTrace();
			return null;
		}

		if (csvShape.rowCount != locCnt) {
			JOptionPane.showMessageDialog(null,
					"The csv file does not match the shape file.");
			return null;
		}

		HashMap<String, Integer> shapeIDtoIndex = new HashMap<String, Integer>();
		String[] shapeIDs = new String[csvShape.rowCount];
		// Ids never named in the flow file remain in this set for the warning below; the set keeps
		// them in file order.
		LinkedHashSet<String> shapeIDset = new LinkedHashSet<String>();
		for (int i = 0; i < csvShape.rowCount; i++) {
			if (shapeIDtoIndex.containsKey(csvShape.values[i][0])) {
				JOptionPane.showMessageDialog(null,
						"The shape ID " + csvShape.values[i][0]
								+ "is not unique.");
				return null;
			}
			shapeIDtoIndex.put(csvShape.values[i][0], i);
			shapeIDs[i] = csvShape.values[i][0];
			shapeIDset.add(csvShape.values[i][0]);
		}

		ReadCSVFile csvFlow = null;
		try {
			SystemOutput.println("Reading FLOWS file: " + flowfilename);
			csvFlow = new ReadCSVFile(flowfilename, true);
			System.out.println(csvFlow.rowCount + " rows and " + csvFlow.colCount + " columns");
			double[][] flowMatrix = new double[locCnt][locCnt];		
			// Only the first 10 unknown ids are kept for the message, while the count goes on
			// growing.
			String[] unknowID = new String[10];
			int unknownIDcnt = 0;
			for (int i = 0; i < csvFlow.rowCount; i++) {
				Integer oid = shapeIDtoIndex.get(csvFlow.values[i][0]);
				if (oid == null) {
					System.out.println("Warning: flow file (row " + (i + 1)
							+ "): Origin ID " + csvFlow.values[i][0]
							+ " cannot be found in the shape file.");
					if(unknownIDcnt < 10)
						unknowID[unknownIDcnt] = csvFlow.values[i][0];
					unknownIDcnt++;
					continue;
				} else {
					// An origin id is marked as used even when the row is then dropped for an
					// unknown destination.
					shapeIDset.remove(csvFlow.values[i][0]);
				}
				Integer did = shapeIDtoIndex.get(csvFlow.values[i][1]);
				if (did == null) {
					System.out.println("Warning: flow file (row " + (i + 1)
							+ "): Destination ID " + csvFlow.values[i][1]
							+ " cannot be found in the shape file.");
					if(unknownIDcnt < 10)
						unknowID[unknownIDcnt] = csvFlow.values[i][1];
					unknownIDcnt++;
					continue;
				} else {
					shapeIDset.remove(csvFlow.values[i][1]);
				}
				// The value is parsed as a float, and a repeated origin-destination pair
				// overwrites the earlier cell.
				flowMatrix[oid][did] = Float.parseFloat(csvFlow.values[i][2]);
			}
			if (unknownIDcnt != 0) {
				String warningMessage = unknownIDcnt + " IDs can not be found in the shape file, including: ";
				
				for(int i=0; i<Math.min(unknownIDcnt, 10); i++){
					warningMessage += " " + unknowID[i];
				}
				 System.out.println(warningMessage); 
			}
			if (shapeIDset.size() != 0) {
				String warningMessage = "Following shape IDs do not appear in the flow file. \n" + 
				"(This may be totally normal or an error, depending your applicaiton). \n" +
				"It is not a problem for REDCAP+ but it is better to remove \n" + 
				"those un-used objects from your shape file. ";
				
				int count = 0;
				for(String str : shapeIDset){
					warningMessage += str + ",  ";
					count++;
					// The list of unused ids breaks onto a new line after every 10 ids.
					if(count%10 == 0){ 
						warningMessage += "\n";
					}
				}
				System.out.println(warningMessage);
			}
			// summary inflow and outflow for each node
			int[] flowOut = new int[locCnt];
			// Per-place totals and degree counts that leave out self-flows; the totals are int, so
			// each addition truncates any fraction.
			int[] flowIn = new int[locCnt];
			int[] flowOutDegree = new int[locCnt];
			int[] flowInDegree = new int[locCnt];
			for (int i = 0; i < locCnt; i++) {
				flowOut[i] = 0;
				flowIn[i] = 0;
				flowOutDegree[i] = 0;
				flowInDegree[i] = 0;

				for (int j = 0; j < locCnt; j++) {
					if (j == i) {
						continue;
					}
					if (flowMatrix[i][j] != 0) {
						flowOut[i] += flowMatrix[i][j];
						flowOutDegree[i]++;
					}
					if (flowMatrix[j][i] != 0) {
						flowIn[i] += flowMatrix[j][i];
						flowInDegree[i]++;
					}
				}
			}

			int[] netFlow = new int[locCnt];
			for (int i = 0; i < locCnt; i++) {
				// A positive net flow means more inflow than outflow.
				netFlow[i] = flowIn[i] - flowOut[i];
			}

			// get column type
			int colCount = csvShape.colCount;
			boolean[] numtype = new boolean[colCount];
			int[] numindex = new int[colCount];
			int countNumVars = 0;
			int firstStrVar = -1;
			// A column counts as numeric when its first three non-null values parse as numbers; a
			// parse failure marks it as text and records the first such column, and fewer than
			// three values also marks it as not numeric.
			for (int i = 0; i < colCount; i++) {
				try {
					int count = 0;
					for (int j = 0; j < locCnt; j++) {
						if (csvShape.values[j][i] == null)
							continue;
						Double.valueOf(csvShape.values[j][i]);
						count++;
						if (count == 3)
							break;
					}
					if (count >= 3) {
						numtype[i] = true;
						numindex[countNumVars++] = i;
					} else {
						numtype[i] = false;
					}
				} catch (Exception ee) {
					numtype[i] = false;
					if (firstStrVar == -1)
						firstStrVar = i;
				}
			}

			// The parsed flow rows are released before returning, so only flowMatrix is kept.
			csvFlow.values = null;
			csvFlow = null;
			
			return flowMatrix;
			
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(null, "Cannot open the Flow file: "
					+ flowfilename);
			e1.printStackTrace();
			return null;
		}

	}

	
	
}
