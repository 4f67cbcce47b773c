/*
 * Groups the units of a square origin–destination flow matrix into clusters by greedy local moves
 * that raise the sum, over clusters, of within-cluster flow minus its expected flow. setFlowData
 * drives everything: it derives marginals and an expectation model, ranks unit pairs by flow in
 * excess of expectation, starts with one cluster per unit, and runs one of two clustering loops
 * that apply moves whose getDeltaQ gain passes a threshold through updateClusterInformation. It
 * then numbers the non-empty clusters compactly, can split clusters that are not geographically
 * contiguous, and fills cluster-level flow and expectation matrices. The cluster statistic arrays
 * are shared state that updateClusterInformation keeps in step with every move. loadFlowFile reads
 * CSV data keyed to a shapefile into a flow matrix for main.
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

public class BlondelClustering {
	
	/**
	 * When true, updateClusterInformation prints every move as node->cluster; main turns it off.
	 */
	private boolean debug = true;
	
	/**
	 * Operation codes for getDeltaQ; any other value makes it return NaN.
	 */
	private static final int ADD = 1 , REMOVE = -1;
	
	// new flow matrix
	public double [][] newflows;
	/**
	 * Expected flows between the same compact clusters as newflows, with within-cluster
	 * expectation on the diagonal.
	 */
	public double [][] expectations;
	
	/**
	 * The caller's array itself, since setFlowData assigns the reference, so the zeroed diagonal
	 * is written into the caller's matrix.
	 */
	private double [][] actualFlows;
	/**
	 * Each row is one unordered unit pair with positive flow in at least one direction, stored in
	 * the order of the sorted edges built in setFlowData.
	 */
	private int [][] nodePairs;	
	/**
	 * For each unit, the units it has positive flow with in either direction;
	 * updateClusterInformation uses this list to find whose node-to-cluster totals change.
	 */
	private int [][] nodeNeighbors;
	private double totalflow = 0 ; 
	private double [] marginalFlowsOut;
	private double [] marginalFlowsIn;
	
	/**
	 * When supplied, every expectation becomes a sum of entries of this table instead of a product
	 * of marginals.
	 */
	private double [][] globalExpectations;
	
	/**
	 * S = sum over units of out-marginal times in-marginal, the self-pair part of the product of
	 * total out and total in.
	 */
	private double marginSquareTotal = 0;
	private double adjusteddenominator=0;
	
	/**
	 * True unless setFlowData receives global expectations; selects the marginal-based model.
	 */
	private boolean useSub = true;
	/**
	 * Selects the adjusted marginal model, which gives self pairs zero expectation because self
	 * flows are zeroed.
	 */
	private boolean adjust = true; 
	
	/**
	 * False selects startClusteringByEdge; true selects startClusteringByNode.
	 */
	boolean sortedgesByNode = false;
	
	/**
	 * Row a has two roles: [a][0] is the cluster ID of unit a, while [a][1] is the size of the
	 * cluster whose ID is a; cluster IDs are the indices of the starting singletons, and size 0
	 * marks a free ID.
	 */
	public int [][] clusterRepAndSize;
	/**
	 * Row c lists the members of cluster c in its first clusterRepAndSize[c][1] slots in no set
	 * order; rows are n long, so one cluster can hold every unit.
	 */
	public int [][] clusterMembers;
	
	/**
	 * Member lists of the non-empty clusters in compact order, after any contiguity split.
	 */
	public int [][] finalClusterMembers; 
	
	/**
	 * The cluster ID is a slot of clusterRepAndSize; the index is a compact number from 0 to
	 * clusterCount - 1.
	 */
	public int [] clusterDataIDs; // cluster ID - data ID 
	/**
	 * Values are compact numbers, not clusterRepAndSize slots.
	 */
	public int [] dataClusterIDs; // data ID - cluster ID
	public int clusterCount; 
	
	// for cluster 
	private double [] clusterMarginalFlowsOut;
	/**
	 * Sum of the members' in-marginals; the out version above is kept the same way.
	 */
	private double [] clusterMarginalFlowsIn;
	/**
	 * Sum of each member's own out times in marginal, subtracted in the adjusted within-cluster
	 * expectation to drop self pairs.
	 */
	private double [] clusterMarginalSquareTotal;
	/**
	 * Flow among distinct members, counting both directions of each pair.
	 */
	private double [] clusterWithinFlows;
	
	// second index = cluster ID
	private double [][] nodeToClusterFlows;
	/**
	 * nodeFromClusterFlows[u][c] is the flow from the members of c into u, as
	 * nodeToClusterFlows[u][c] is u's flow to them.
	 */
	private double [][] nodeFromClusterFlows;
	
	/**
	 * Runs the whole pipeline and leaves its results in the public fields; dataSize is the number
	 * of units read. A non-square matrix is reported and nothing else happens; a zero total flow
	 * stops the method after the marginals, leaving the cluster fields and newflows unset.
	 * geoNeighbors, when non-null, holds Integer unit indices for each unit.
	 */
	public void setFlowData ( double [][] flows 
			                  , int dataSize
			                  , boolean adjustForDiagnalZeros
			                  , int level
			                  , Vector [] geoNeighbors
			                  , double [][] globalExpectations
			                  ) {
		
		if (flows.length != flows [0].length ) {
			SystemOutput.error("The flow matrix is not a sqare matrix!!!");
			return ;
		}
		
		// Given global expectations, every expectation method switches to sums of table entries.
		if ( globalExpectations != null ) {
			useSub = false;
			this.globalExpectations = globalExpectations;
		}
		
		adjust = adjustForDiagnalZeros; 
		
		int n = dataSize; 
		this.actualFlows = flows; 
			
		this.marginalFlowsOut = new double [n];
		this.marginalFlowsIn = new double [n];
		
		this.nodeNeighbors = new int [n][];
		
		// Self flows are cleared in place so they count in no marginal, neighbor list or
		// within-cluster flow.
		for (int i = 0 ; i < n ; i++) {
			actualFlows [i][i] = 0 ; 
			// remove the flow within each unit
		}
		
		int [] nodeNeighborCount = new int [n];
		
		totalflow = 0 ;
		int countFlows = 0 ;
		// Each unordered pair is visited once (k > i) and both its directions are handled
		// together.
		for(int i=0; i<n ; i++){
				
			if ( actualFlows[i][i] < 0 ){// do not allow any flows to be negative
				System.err.println ("flow [" + i + "][" + i + "] < 0:  " + actualFlows[i][i]);
			}
			else {
				marginalFlowsOut[i] += actualFlows[i][i];
				marginalFlowsIn[i] += actualFlows[i][i];
			}
			
			for(int k=i+1 ; k<n; k++){
				
				// Either direction being positive makes the pair an edge, so a one-way flow still
				// links both units as neighbors.
				if(actualFlows[i][k] > 0 || actualFlows[k][i] > 0) {
					countFlows++ ;
					nodeNeighborCount [i] ++ ; 
					nodeNeighborCount [k] ++ ; 
				}
				
				// If either direction is negative, neither direction of the pair enters the
				// marginals, although the pair may still have been counted as an edge above.
				if ( actualFlows[k][i] < 0 ||  actualFlows[i][k] < 0) { // do not allow any flows to be negative
					System.err.println ("flow [" + i + "][" + k + "] < 0:  " + actualFlows[k][i] + ", "  + actualFlows[i][k]);
				}
				else {
					marginalFlowsOut[i] += actualFlows[i][k];
					marginalFlowsIn[k] += actualFlows[i][k];
					
					marginalFlowsOut[k] += actualFlows[k][i];
					marginalFlowsIn[i] += actualFlows[k][i];
				}
				// outFlow [i] = SUM(flow i->k)
				// inFlow [i] = SUM (flow k->i)

			}
			
			
		}
		
		marginSquareTotal = 0;
		for (int a=0 ; a<n ; a++) {
			marginSquareTotal += marginalFlowsOut[a]*marginalFlowsIn[a];
		}
		
		for (int a=0 ; a<n ; a++) {
			totalflow += marginalFlowsOut[a];
		}
		
		// A zero total would divide by zero in every expectation; the infinite denominator makes
		// adjusted expectations zero, and the method returns before any clustering.
		if ( Double.compare(totalflow,0) == 0 ) {
			System.err.println("Warning: the total flow is 0, # of regions = " + n );
			adjusteddenominator = Double.POSITIVE_INFINITY;
			return ;
		}
		
		// With zero self flows, the sum over a≠b of out[a]·in[b] is T² − S, and dividing by D = T
		// − S/T gives exactly T. Example: flows a→b = 3 and b→a = 1 give T = 4, S = 3·1 + 1·3 = 6,
		// D = 2.5, expectations 3·3/2.5 = 3.6 and 1·1/2.5 = 0.4, summing to 4.
		adjusteddenominator = totalflow - marginSquareTotal/totalflow;
		
		System.out.println("Total Flow = " + totalflow + "\tAdjusted Denominator = " + adjusteddenominator);
		
		// Arrays are sized to each unit's degree, and the counters are reset so the fill pass
		// below can reuse them as write positions.
		for (int i=0 ; i<n ;i++) {
			nodeNeighbors [i] = new int[ nodeNeighborCount[i] ];
			nodeNeighborCount [i] = 0 ;
		}
		
		this.nodePairs = new int [countFlows][2];
		SortableDoubleWithID [] edges = null; 

			edges = new SortableDoubleWithID [countFlows];
			
			countFlows = 0 ;
			double dist = 0; 
			for (int i=0 ; i<n ; i++) {
				for(int k=i+1 ; k<n; k++){
							
					if(actualFlows[i][k] > 0 || actualFlows[k][i] > 0) {
						dist = actualFlows[i][k] + actualFlows[k][i];
						// The pair's residual is its flow in both directions minus its expected
						// flow in both directions.
						dist = (dist - this.getBetweenUnitExpectation(i,k) - this.getBetweenUnitExpectation(k,i));
						
						// The key is the negated residual, so under an ascending sort on the key
						// the pairs with the largest excess flow come first.
						edges [ countFlows ] = new SortableDoubleWithID (0 - dist, i, k);
						countFlows++;
					}

				}
			}
			
		Arrays.sort(edges);
		
		// Neighbor lists are filled in the same order as nodePairs.
		for (int e=0 ; e<edges.length ; e++) {
			int i = edges [e].getId();
			int k = edges [e].getID2();
			
			this.nodePairs [e][0] = i;
			this.nodePairs [e][1] = k; 
			
			nodeNeighbors [i] [ nodeNeighborCount [i]++ ] = k;
			nodeNeighbors [k] [ nodeNeighborCount [k]++ ] = i;
				
		}  
		
		this.clusterRepAndSize = new int[n][2];
		this.clusterMembers = new int [n][n];
		
		this.clusterMarginalFlowsOut = new double [n];
		this.clusterMarginalFlowsIn =new double [n];
		
		this.clusterMarginalSquareTotal = new double [n];
		
		this.clusterWithinFlows = new double [n];
		
		this.nodeToClusterFlows = new double[n][n];
		this.nodeFromClusterFlows = new double[n][n];
		
		// Each unit starts as a singleton cluster whose ID is its own index, and every cluster
		// statistic starts as that unit's own values.
		for (int a=0 ; a<n ; a++) {

			clusterRepAndSize[a][0] = a; // point to itself
			clusterRepAndSize[a][1] = 1; 
			 
			clusterMembers[a][0] = a;
			
			this.clusterMarginalFlowsOut[a] = this.marginalFlowsOut[a];
			this.clusterMarginalFlowsIn[a] = this.marginalFlowsIn[a];
			
			this.clusterMarginalSquareTotal[a] = this.marginalFlowsOut[a]*this.marginalFlowsIn[a];
			
			this.clusterWithinFlows[a] = this.actualFlows[a][a];
			
			// For singletons, the flow from unit a to cluster aa is just the flow a→aa, and the
			// flow into a from cluster aa is aa→a.
			for (int aa=0 ; aa<n ; aa++) {
				nodeToClusterFlows [a][aa] = this.actualFlows[a][aa];
				nodeFromClusterFlows [a][aa] = this.actualFlows[aa][a];
			}
		}
		
		if(sortedgesByNode) {
			startClusteringByNode();
		}
		else {
			startClusteringByEdge();
		}
		
		this.clusterCount = 0;
		this.clusterDataIDs = new int [n];
		this.dataClusterIDs = new int [n];
		
		// Non-empty slots get compact numbers in slot order: if only slots 0, 3 and 7 are
		// non-empty, clusterDataIDs becomes {0, 3, 7} and every member of slot 3 gets
		// dataClusterIDs 1.
		for (int c=0;c<clusterRepAndSize.length;c++) {
			if (clusterRepAndSize[c][1]!=0) {
				clusterDataIDs[clusterCount] = c;
				System.out.print("Cluster "+clusterCount+"/"+ c+":");
				for(int cm=0;cm<clusterRepAndSize[c][1];cm++){
					System.out.print(", "+clusterMembers[c][cm]);
					
					dataClusterIDs[clusterMembers[c][cm]] = clusterCount;
				}
				clusterCount++;
				System.out.println();
			}
		}

		int newClusterMembers[][] = new int [clusterCount][]; 
		
		clusterCount =0 ;
		double totalMod = 0; 
		// Copies member lists into arrays of exact size and sums each cluster's within flow minus
		// its within expectation; the total is printed.
		for (int c=0;c<clusterRepAndSize.length;c++) {
			if (clusterRepAndSize[c][1]!=0) {
				newClusterMembers[clusterCount] = new int [clusterRepAndSize[c][1]];
				
				System.arraycopy(clusterMembers[c], 0, newClusterMembers[clusterCount], 0, clusterRepAndSize[c][1]);

				clusterCount++;
				
				double mod = (float) (this.clusterWithinFlows[c] - this.getWithinClusterExpectation(c));
				totalMod += ( (double) mod);
			}
		}
		this.finalClusterMembers = newClusterMembers;
		System.out.println("total mod = "+ totalMod+"\n\n");
		
		// Whether O&D, check geographical contiguity 		
		if (geoNeighbors != null) {
			// flags[i] gets a component label for each member of cluster i, and regCnt[i] gets the
			// number of pieces found.
			int [][] flags = new int[this.finalClusterMembers.length][];
			int []  regCnt = new int[this.finalClusterMembers.length];
			int oldClusterCount = this.clusterCount; 
			// Maps a unit index to its position in the cluster being checked; refilled with -1
			// before each cluster.
			int [] lookupLocalID = new int[n];
			for ( int i=0; i<this.finalClusterMembers.length ; i++) {
				Vector [] nbsWithinCluster = new Vector [this.finalClusterMembers[i].length];
				int dataID; 
				flags[i] = new int [this.finalClusterMembers[i].length];
				
				Arrays.fill(lookupLocalID, -1);
				for(int j=0 ; j<this.finalClusterMembers[i].length ; j++) {
					lookupLocalID[ this.finalClusterMembers[i] [j] ] = j;
				}
				
				for(int j=0 ; j<this.finalClusterMembers[i].length ; j++) {
					dataID = this.finalClusterMembers[i] [j];
					nbsWithinCluster[j] = new Vector (5);
					
					for(int e=0; e< geoNeighbors[  dataID  ] .size() ; e++) {
						int nb = ((Integer)geoNeighbors[dataID].elementAt(e)).intValue();
						// Only neighbors in the same cluster are kept, converted to local
						// positions, so the trace stays inside the cluster.
						if ( this.dataClusterIDs[dataID] == this.dataClusterIDs [nb]) {  // nb is already in the same cluster
							nbsWithinCluster[j].add( lookupLocalID [nb] ); // convert nb to local ID
						}
					}
				}

				// -999 marks members not yet assigned to a contiguous subgraph
				Arrays.fill(flags[i] , -999 );
				regCnt[i] = 0;
				// Each member still flagged -999 starts a new trace, so regCnt[i] counts the
				// starts; the split below reads flags[i] as labels from 0 to regCnt[i] - 1.
				for(int j=0 ; j< this.finalClusterMembers[i].length ;j++) {
					if ( flags[i][j] == -999) {
						BlondelTreePartitionNode.traceSubGraph(j, -1, nbsWithinCluster, flags[i], regCnt[i], -999);
						regCnt[i]++;
					}
				}
				
				// if there are discontinuous subgraphs within the cluster, split it to multiple clusters, leave clusterRepAndSize[c][1] as is
				clusterCount += (regCnt[i] - 1);					
			}
			// new final cluster
			if (this.clusterCount > oldClusterCount) {
				this.finalClusterMembers = new int [ clusterCount ][];
				
				// build final clusters
				for ( int i=0; i<newClusterMembers.length ; i++) {
					
					// Piece 0 stays at index i, and the other pieces go to indices appended after
					// all original clusters. Example: with 5 clusters, if cluster 1 splits into 3
					// pieces, pieces 1 and 2 go to indices 5 and 6, and the next split starts at
					// 7.
					if ( regCnt[i] > 1) { 
						int [] comSize = new int[regCnt[i]]; 
						for(int j=0 ; j< newClusterMembers[i].length; j++) {
							comSize [ flags[i][j] ] ++ ; 
						}	
						
						this.finalClusterMembers[ i ] = new int [ comSize[0] ];
						for(int j=1 ; j< comSize.length ; j++) {
							this.finalClusterMembers[ oldClusterCount+j-1 ] = new int [ comSize[j] ];
						}
						
						Arrays.fill(comSize, 0);
						for(int j=0 ; j< newClusterMembers[i].length; j++) {
							if ( flags[i][j] == 0 ) {
								this.finalClusterMembers[ i ] [ comSize[0]++ ] = newClusterMembers[i] [j]; 
							}
							else {
								this.finalClusterMembers[ oldClusterCount+flags[i][j]-1 ] [ comSize[ flags[i][j] ]++ ] = newClusterMembers[i] [j];
							}
						}
						
						oldClusterCount += (regCnt[i] - 1);
						
						}
					else {
						this.finalClusterMembers[i] = new int [ newClusterMembers[i].length ];
						System.arraycopy(newClusterMembers[i], 0, finalClusterMembers[i], 0, this.finalClusterMembers[i].length);
					}
				}
				
				// Reset to the original count, so indices from here to clusterCount are the
				// split-off pieces.
				oldClusterCount = newClusterMembers.length; 
				
				int [] newClusterIDs = new int[clusterCount-oldClusterCount];
				int tempCnt = 0;
				// Empty slots become the cluster IDs for split-off pieces; every piece has at
				// least one unit, so there are at most n clusters and enough free slots among the
				// n.
				for (int c=0;c<clusterRepAndSize.length ; c++) {
					if ( clusterRepAndSize[c][1] == 0) {
						newClusterIDs [tempCnt] = c; 
						tempCnt++;
						if ( tempCnt == newClusterIDs.length) 
							break;
					}
				}
				// Moving each member through updateClusterInformation keeps every cluster
				// statistic consistent; piece 0's members stay in the original slot.
				for (int i=oldClusterCount ; i<clusterCount ; i++) {
					for (int j=0 ; j<this.finalClusterMembers[i].length ; j++) {
						this.updateClusterInformation( newClusterIDs [i - oldClusterCount],  this.finalClusterMembers[i][j]);
					}
					
				}
				
				// print new cluster infor
				this.clusterCount = 0;
				// dataClusterIDs is overwritten for every unit below, so only clusterDataIDs is
				// reallocated.
				this.clusterDataIDs = new int [n];
				System.out.println("\n\nContiguous clusters: ");
				for (int c=0;c<clusterRepAndSize.length;c++) {
					if (clusterRepAndSize[c][1]!=0) {
						clusterDataIDs[clusterCount] = c;
						System.out.print("Cluster "+clusterCount+":");
						for(int cm=0;cm<clusterRepAndSize[c][1];cm++){
							System.out.print(", "+clusterMembers[c][cm]);
							
							dataClusterIDs[clusterMembers[c][cm]] = clusterCount;
						}
						clusterCount++;
						System.out.println();
					}
				}

				newClusterMembers = new int [clusterCount][]; 
				
				clusterCount =0 ;
				totalMod = 0; 
				for (int c=0;c<clusterRepAndSize.length;c++) {
					if (clusterRepAndSize[c][1]!=0) {
						newClusterMembers[clusterCount] = new int [clusterRepAndSize[c][1]];
						
						System.arraycopy(clusterMembers[c], 0, newClusterMembers[clusterCount], 0, clusterRepAndSize[c][1]);

						clusterCount++;
						
						double mod = (float) (this.clusterWithinFlows[c] - this.getWithinClusterExpectation(c));
						totalMod += ( (double) mod);						
					}
				}
				this.finalClusterMembers = newClusterMembers;
				System.out.println("total mod = "+ totalMod+"\n\n");				
			}
	
		}

		
		// Rows and columns are compact numbers mapped to slots through clusterDataIDs, so
		// newflows[i][k] is the flow from compact cluster i to compact cluster k.
		this.newflows = new double [clusterCount][clusterCount];
		this.expectations = new double [clusterCount][clusterCount];
				
		for (int i=0 ; i<clusterCount ; i++) {
			for (int k=0 ; k<clusterCount ; k++) {
				if (i==k) {
					this.newflows[i][i] = getWithinClusterFlows(clusterDataIDs[i]);
					this.expectations[i][i] = getWithinClusterExpectation(clusterDataIDs[i]);			
				}
				else {
					this.newflows[i][k] = getBetweenClusterFlows(clusterDataIDs[i] , clusterDataIDs[k]);
					this.expectations[i][k] = this.getBetweenClusterExpectation(clusterDataIDs[i], clusterDataIDs[k]);
				}
			}
		}
		
	}

    
	/**
	 * Sweeps nodePairs in order, and for each pair split across clusters weighs moving either end
	 * into the other end's cluster. Moves take effect at once, so later pairs in the same pass see
	 * the new clusters, and passes repeat until one makes no move.
	 */
	private void startClusteringByEdge(){
		int moves=0;
		double totalDeltaQ = 0;
		
		// A move must gain more than this; both loops use the same value.
		double threshold = 0.5 ;
		int i,k;
		
		System.out.println("#nodes:\t" + actualFlows.length + "\n#flows:\t" + nodePairs.length 
				+ "\t adjust = " + this.adjust
				);
		while(true) {
			
			double deltaQ1, deltaQ2;
			int clusterI, clusterK;

			for( int pair = 0; pair < nodePairs.length ; pair ++) {
				
				i = nodePairs[pair][0];
				k = nodePairs[pair][1];
				
				// if node i and k are in different clusters
				clusterI = clusterRepAndSize[i][0]; 
				clusterK = clusterRepAndSize[k][0];
								
				if( clusterI == clusterK) continue;
				
				// deltaQ1 is the gain from moving i out of its cluster into k's; deltaQ2 is the
				// gain from moving k into i's.
				deltaQ1 = this.getDeltaQ( clusterI , i , REMOVE) + this.getDeltaQ( clusterK , i , ADD);
				// Ties favour moving k. Example: deltaQ1 = 0.8 and deltaQ2 = 0.6 fail the first
				// test and pass the second, so i joins k's cluster; with both at 0.4 nothing
				// moves.
				deltaQ2 = this.getDeltaQ( clusterK , k , REMOVE) + this.getDeltaQ( clusterI , k , ADD);
				
				// move only if delta Q exceeds the threshold
				if(deltaQ2 >= deltaQ1 && deltaQ2 > threshold) {
					updateClusterInformation(clusterI, k);
					totalDeltaQ += deltaQ2;
					moves++;
				}
				else if (deltaQ1 > threshold) {
					updateClusterInformation(clusterK, i);
					totalDeltaQ += deltaQ1;
					moves++;
				}
			}
			// The pass count resets after printing; the local cluster count is only printed.
			if ( moves == 0) return;
			int clusterCount = 0;
			for (int c=0;c<clusterRepAndSize.length;c++) {
				if (clusterRepAndSize[c][1] >0) {
					clusterCount++;
				}
			}
			System.out.println("\t#moves:\t"+moves+"\t#clusters:\t"+clusterCount+"\ttotalDeltaQ = " + totalDeltaQ);
			moves = 0;
		}
	}
	
	
	/**
	 * For each unit in index order, scores moving the unit into each neighbor's cluster and moving
	 * each neighbor into the unit's cluster, then applies only the single best move above the
	 * threshold. Because of >=, a tie goes to the candidate scored later.
	 */
	private void startClusteringByNode(){
		int moves=0;
		double totalDeltaQ = 0;
		
		double threshold = 0.5 ;
		int i, k ;
		
		System.out.println("#nodes:\t" + actualFlows.length + "\n#flows:\t" + nodePairs.length 
				+ "\t adjust = " + this.adjust
				+ "\tsortByNodes"
				);
		while(true) {
			
			double deltaQ ;
			
			int clusterI, clusterK;

			for ( int node=0 ; node<nodeNeighbors.length ; node++) {
				
				int bestNode = -1;
				int bestCluster = -1;
				double bestDelta = Double.NEGATIVE_INFINITY;
				
				for(int nb=0; nb<nodeNeighbors[node].length ;nb++){
					i = node;
					k = nodeNeighbors[i][nb];
						
					// if node i and k are in different clusters
					clusterI = clusterRepAndSize[i][0]; 
					clusterK = clusterRepAndSize[k][0];
									
					if( clusterI == clusterK) continue;
					
					deltaQ = this.getDeltaQ( clusterI , i , REMOVE) + this.getDeltaQ( clusterK , i , ADD);

					// keep the best move whose delta Q exceeds the threshold
					if(deltaQ >= bestDelta && deltaQ > threshold) {
							bestNode = i;
							bestCluster = clusterK;
							bestDelta = deltaQ;
					}

					deltaQ = this.getDeltaQ( clusterK , k , REMOVE) + this.getDeltaQ( clusterI , k , ADD);

					// keep the best move whose delta Q exceeds the threshold
					if(deltaQ >= bestDelta && deltaQ > threshold) {
							bestNode = k;
							bestCluster = clusterI;
							bestDelta = deltaQ;
					}
					
				}
				
				// At most one move per unit per pass; passes repeat until one makes no move.
				if(bestNode!=-1 && bestCluster != -1){
					updateClusterInformation(bestCluster, bestNode);
					totalDeltaQ += bestDelta;
					moves++; 
				}
				
			}
			
			if ( moves == 0) return;
			int clusterCount = 0;
			for (int c=0;c<clusterRepAndSize.length;c++) {
				if (clusterRepAndSize[c][1] >0) {
					clusterCount++;
				}
			}
			System.out.println("\t#moves:\t"+moves+"\t#clusters:\t"+clusterCount+"\ttotalDeltaQ = " + totalDeltaQ);
			moves = 0;
		}
	}

	
	/**
	 * Expected flow a→b. The adjusted model gives self pairs zero and divides by D; the unadjusted
	 * model divides by T without special-casing a == b; the global model reads the table.
	 */
	public double getBetweenUnitExpectation(int a, int b) {
		if (useSub) {
			if (adjust) {
				if (a==b) return 0.0;
				else return this.marginalFlowsOut[a] * this.marginalFlowsIn[b]/adjusteddenominator;
			}
			else {
				return this.marginalFlowsOut[a] * this.marginalFlowsIn[b]/totalflow;
			}
		}
		else {
			return this.globalExpectations [a][b];
		}
	}
	
	/**
	 * Adjusted: subtracting the members' own out·in products leaves exactly the a≠b pairs.
	 * Example: the two-unit cluster from the example above has Out = 4, In = 4 and square total 6,
	 * so (16 − 6)/2.5 = 4 = 3.6 + 0.4. The unadjusted and global branches include a == b pairs.
	 */
	private double getWithinClusterExpectation(int C) {
		if (useSub) {
			if (adjust) {
			return ( this.clusterMarginalFlowsOut[C] * this.clusterMarginalFlowsIn[C] - this.clusterMarginalSquareTotal[C] )/ adjusteddenominator ;
				
			}
			else {
					return this.clusterMarginalFlowsOut[C] * this.clusterMarginalFlowsIn[C] / totalflow;
			}
		}
		else {
			double ex=0.0;
			for(int i=0 ; i< clusterRepAndSize[C][1] ; i++){
				for(int j=0 ; j < clusterRepAndSize[C][1] ; j++) {
					
					int a = clusterMembers[C][i], b = clusterMembers[C][j];
					
					ex += this.globalExpectations [a][b];
					
				}
			}
			return ex;
		}
	}
		
	/**
	 * Expected flow from node to the members of C other than itself. If node is in C, its own
	 * in-marginal is taken out of C's total; the global branch skips node. Membership is read from
	 * clusterRepAndSize, so the result depends on where node sits at call time.
	 */
	private double getNodeToClusterExpectation(int node , int C){
	if (useSub) {
		if (adjust) {
			if ( clusterRepAndSize[node][0] == C ) {
				return this.marginalFlowsOut[node] * (this.clusterMarginalFlowsIn[C] - this.marginalFlowsIn[node]) / adjusteddenominator;
			}
			else {
				return this.marginalFlowsOut[node] * this.clusterMarginalFlowsIn[C] / adjusteddenominator;
			}
		}
		else {
			if ( clusterRepAndSize[node][0] == C ) {
				return this.marginalFlowsOut[node] * (this.clusterMarginalFlowsIn[C] - this.marginalFlowsIn[node]) / totalflow;
			}
			else {
				return this.marginalFlowsOut[node] * this.clusterMarginalFlowsIn[C] / totalflow;
			}
		}
		
	}
	else {	
		double ex=0.0;
		for(int i=0 ; i< clusterRepAndSize[C][1] ; i++){
			int c = clusterMembers[C][i];
			if ( c == node) continue;
			
			ex += this.globalExpectations [ node ][ c ];	// get expectation between two nodes
			
		}
		return ex;
	}
	}
		
	/**
	 * Mirror of getNodeToClusterExpectation: expected flow from the other members of C into node.
	 */
	private double getNodeFromClusterExpectation(int node , int C){
		if (useSub) {
			if (adjust) {
				if ( clusterRepAndSize[node][0] == C ) {
					return this.marginalFlowsIn[node] * (this.clusterMarginalFlowsOut[C] - this.marginalFlowsOut[node]) / adjusteddenominator;
				}
				else {
					return this.marginalFlowsIn[node] * this.clusterMarginalFlowsOut[C] /adjusteddenominator ;
				}
			}
			else {
				if ( clusterRepAndSize[node][0] == C ) {
					return this.marginalFlowsIn[node] * (this.clusterMarginalFlowsOut[C] - this.marginalFlowsOut[node]) / totalflow;
				}
				else {
					return this.marginalFlowsIn[node] * this.clusterMarginalFlowsOut[C] / totalflow;
				}
			}
		}
		else {
			double ex=0.0;
			for(int i=0 ; i< clusterRepAndSize[C][1] ; i++){
				int c = clusterMembers[C][i];
				if ( c == node) continue;
				
				// flows are directed from c to node
				// make sure it is consistent with setFlowData method
				ex += this.globalExpectations [ c ][ node ];
				
			}
		
			return ex;
		}
	}


	/**
	 * Counts each ordered member pair once, from the incoming totals and again from the outgoing
	 * totals; a difference above 1 is reported, and the incoming sum is returned.
	 */
	private double getWithinClusterFlows(int C){
		double flow1 = 0.0, flow2=0.0;
		for(int i=0;i<clusterRepAndSize[C][1];i++){
			int node = clusterMembers[C][i];
			flow1 += this.nodeFromClusterFlows[node][C] + this.actualFlows[ node ] [node]; 
			flow2 += this.nodeToClusterFlows[node][C] + this.actualFlows[ node ] [ node ];
		}
		if ( Math.abs(flow1-flow2)>1)
			System.err.println("flow calculation inconsistency: " + Math.abs(flow1-flow2));
		return flow1;
	}
	
	/**
	 * Flow from A to B, summed from A's to-cluster totals and checked against B's from-cluster
	 * totals.
	 */
	private double getBetweenClusterFlows(int A, int B){
		double flow1 = 0.0, flow2=0.0;
		for(int i=0;i<clusterRepAndSize[A][1];i++){
			int a = clusterMembers[A][i];
			flow1 += this.nodeToClusterFlows[a][B];
		}
		for(int i=0; i<clusterRepAndSize[B][1];i++){
			int b = clusterMembers[B][i];
			flow2 += this.nodeFromClusterFlows[b][A];
		}
		if ( Math.abs(flow1-flow2)>1)
			System.err.println("flow calculation inconsistency: " + Math.abs(flow1-flow2));
		return flow1;
	}
	
	/**
	 * Expected flow from A to B, computed from both sides the same way as getBetweenClusterFlows;
	 * the A-side sum is returned.
	 */
	private double getBetweenClusterExpectation(int A, int B){
		double ex1 = 0.0, ex2=0.0;
		for(int i=0;i<clusterRepAndSize[A][1];i++){
			int a = clusterMembers[A][i];
			ex1 += this.getNodeToClusterExpectation(a, B);
		}
		for(int i=0; i<clusterRepAndSize[B][1];i++){
			int b = clusterMembers[B][i];
			ex2 += this.getNodeFromClusterExpectation(b, A);
		}
		if ( Math.abs(ex1-ex2)>1)
			System.err.println("flow calculation inconsistency: " + Math.abs(ex1-ex2));
		return ex1;
	}	
	
	
	/**
	 * getDeltaQ
	 * Description:  Change of Q when nodeID is added to or removed from a cluster.
	 * @param clusterID
	 * 		  The target cluster. 
	 * @param nodeID
	 * 		  The node to be moved.
	 * @param operation
	 * 		  ADD or REMOVE.
	 * @return    Delta Q 
	 * 		  
	 */
	public double getDeltaQ(int clusterID, int nodeID, int operation){		
		// an empty cluster contributes nothing
		if ( clusterRepAndSize[clusterID][1] == 0)
			return 0;

			// When node is in C, its self flow is zero, so only other members count, matching the
			// expectation methods, which also exclude the self pair.
			double deltaFlow = this.nodeToClusterFlows[nodeID][clusterID] + this.nodeFromClusterFlows[nodeID][clusterID];
			
			double deltaExp = this.getNodeToClusterExpectation(nodeID, clusterID) + this.getNodeFromClusterExpectation(nodeID, clusterID);
			
			// REMOVE negates the residual because taking node out loses its pairs' excess flow.
			// Example: flow with the target of 10 against expectation 6 gives ADD = 4; flow with
			// its own cluster of 3 against expectation 5 gives REMOVE = 2, so the move gains 6.
			if (operation == ADD) {
				return deltaFlow - deltaExp;
			}
			else if ( operation == REMOVE ) {
				return deltaExp - deltaFlow;
			}
			else {
				// NaN fails every comparison against the threshold, so no move follows.
				System.err.println("Operation = " + operation + " is not recognized");
				return Double.NaN;
			}
			
			
	}
	
	
	/**
	 * Moves nodeID into cluster clusterID and updates every statistic incrementally. The target
	 * must differ from the node's current cluster; it may be an empty slot, which then becomes a
	 * new cluster.
	 */
	public void updateClusterInformation(int clusterID, int nodeID) {

		if (debug)
			System.out.println(nodeID + "->" + clusterID);

		int oldCluster = clusterRepAndSize[nodeID][0];
		int newCluster = clusterID;

		if (oldCluster == newCluster) {
			System.err
					.println("this move is not meaningful: move within the same cluster. ");
			return;
		}

		// The size drops first, so clusterMembers[old][newSize] is the last live member and fills
		// the removed node's place; if the node is that last member, the loop never finds it and
		// the smaller size already excludes it.
		clusterRepAndSize[oldCluster][1]--;

		// To avoid updating existing members' membership relationship, 
		// just remove it from the members list, the order does not matter

		for (int i = 0; i < clusterRepAndSize[oldCluster][1]; i++) {
			if (clusterMembers[oldCluster][i] == nodeID) {
				clusterMembers[oldCluster][i] = clusterMembers[oldCluster][clusterRepAndSize[oldCluster][1]];
				break;
			}
		}

		clusterRepAndSize[nodeID][0] = newCluster;

		clusterMembers[newCluster][clusterRepAndSize[newCluster][1]] = nodeID;
		clusterRepAndSize[newCluster][1]++;

		this.clusterMarginalFlowsOut[oldCluster] -= this.marginalFlowsOut[nodeID];
		this.clusterMarginalFlowsIn[oldCluster] -= this.marginalFlowsIn[nodeID];

		// The node's flows in both directions with the remaining members leave the old cluster's
		// within flow.
		this.clusterWithinFlows[oldCluster] -= (this.nodeFromClusterFlows[nodeID][oldCluster] + this.nodeToClusterFlows[nodeID][oldCluster]);
		this.clusterMarginalSquareTotal[oldCluster] -= this.marginalFlowsOut[nodeID]
				* this.marginalFlowsIn[nodeID];

		this.clusterMarginalFlowsOut[newCluster] += this.marginalFlowsOut[nodeID];
		this.clusterMarginalFlowsIn[newCluster] += this.marginalFlowsIn[nodeID];

		// The node's flows with the new cluster's existing members join its within flow.
		this.clusterWithinFlows[newCluster] += (this.nodeFromClusterFlows[nodeID][newCluster] + this.nodeToClusterFlows[nodeID][newCluster]);
		this.clusterMarginalSquareTotal[newCluster] += this.marginalFlowsOut[nodeID]
				* this.marginalFlowsIn[nodeID];

		// update both nodeToClusterFlow and nodeFromClusterFlow
		for (int nb = 0; nb < nodeNeighbors[nodeID].length; nb++) {
			int i = nodeNeighbors[nodeID][nb];
			this.nodeToClusterFlows[i][oldCluster] -= this.actualFlows[i][nodeID];
			this.nodeFromClusterFlows[i][oldCluster] -= this.actualFlows[nodeID][i];

			this.nodeToClusterFlows[i][newCluster] += this.actualFlows[i][nodeID];
			this.nodeFromClusterFlows[i][newCluster] += this.actualFlows[nodeID][i];
		}
	}


    /**
     * Demo on a fixed 15-unit table: reorders units by selectedNodes, symmetrizes by summing both
     * directions, prints the matrix and clusters it with the unadjusted model and no contiguity
     * check.
     */
    public static void main_ (String[] args){
    	
       double [][] rawFlows = { 
    		   {    0,   147,     1,    25,     0,    14,     0,    18,     6,     0,   275,     0,    27 ,    0,     0},
    		   {    0,     0,    22,    90,    86,    38,    22,    16,    28,    45,     9,     5,    26 ,    5,    11},
    		   {  17,    42,     0,    74,    15,   115,     0,    19,     8,     0,    14,     0,     0 ,    0,     0},
    		   {    7,    50,     0,     0,   242,    31,     0,    40,     4,     0,   369,     0,    11 ,    0,     0},
    		   {   39,    54,    24,    25,     0,    11,     0,    62,     0,    22,    11,     0,     0 ,   12,     0},
    		   {    0,     0,   122,   166,     0,     0,    18,    12,     0,     0,     0,     0,     0 ,    0,     0},
    		   {  72,    64,    32,     0,    13,     6,     0,    43,    42,     0,    13,     0,     0 ,    0,     0},
    		   {  56,   157,    28,    70,    91,    91,     4,     0,    14,   277,    65,    28,    15, 253,   302},
               {  68,    70,    13,     0,     0,    29,     9,    94,     0,   137,    15,    18,     0 ,   11,     0},
               {   9,    14,     0,     0,     0,     0,     0,   431,     5,     0,     0,     0,     0 ,   10,    23},
               { 364,    21,     0,    56,    19,    13,    14,    38,     0,     7,     0,    72,     0 ,    0,     5},
               {   0,    71,    13,     0,     0,    11,     0,    16,     0,     0,     0,     0,    66  ,   0,     0},
               {  14,   253,    34,    46,     5,     0,     3,     0,     0,     0,     0,   100,     0, 113,     0},
               {   9,     0,     1,     0,     0,     0,     0,   112,     5,     1,     2,     4,     0 ,    0,    74},
    	       {   0,    18,     0,     0,     0,     0,     0,   460,     4,     0,     0,     0,     0 , 32,     0}
    		   };
       int selectedNodes [] = new int [15]; 
       {
    	   // Index 3 keeps the default 0, so the list is a permutation of 0 to 14.
    	   selectedNodes [0] = 5;
    	   selectedNodes [1] = 2;
       	   selectedNodes [2] = 10;
		   selectedNodes [4] = 3;
		   selectedNodes [5] = 4;
		   selectedNodes [6] = 12;
		   selectedNodes [7] = 1;
		   selectedNodes [8] = 11;
		   selectedNodes [9] = 6;
		   selectedNodes [10] = 8;
		   selectedNodes [11] = 14;
		   selectedNodes [12] = 7;
		   selectedNodes [13] = 9;
       	   selectedNodes [14] = 13;
           
       }
       
       int [] selectedDims = selectedNodes;
       
       double flows [][] = new double [selectedDims.length][selectedDims.length];
       
       
       int row, col; 
       for(int i=0; i < flows.length ; i ++) {
    	   for ( int k=i ; k<flows[i].length ; k++) {
        	   row = selectedDims[i];
        	   col = selectedDims[k];
        	   // Both flows of a pair are summed into both cells; the diagonal gets twice the raw
        	   // self flow, which is zero in this table.
        	   flows[i][k] += rawFlows[row][col] + rawFlows[col][row] ; 
    		   flows[k][i] = flows[i][k];
    	   }
       }
       
       System.out.print("Flow Matrix: \n--");
       
       for (int i=0; i<flows.length ; i++) {
    	   System.out.print("\t" + i);
       }

       for (int i=0; i<flows.length ; i++) {
    	   System.out.println();
    	   System.out.print(i);
    	   for (int k=0; k<flows[i].length ; k++) {
    		   System.out.print("\t" + flows[i][k]);
    	   }
       }
       
       System.out.println("\n\n" );
       
       BlondelClustering bc = new BlondelClustering();
       bc.setFlowData(flows, flows.length, false, 0, null , null);
       

      }
    
    /**
     * Loads flows, clusters them with the adjusted model and no contiguity check, then hands the
     * cluster matrices to ExpectationSI_BLONDEL and calls its set, update and check methods on an
     * index split.
     */
    public static void main (String [] args) {
        long start = System.currentTimeMillis() ;

    	BlondelClustering bc = new BlondelClustering();
    	double [][] flows = bc.loadFlowFile();
    	if (flows == null) {
    		return;
    	}
    	
    	for(int i=0; i<flows.length; i++){
    		flows[i][i] = 0;
    	}
    	
        System.out.println("Time: "+(System.currentTimeMillis()-start));

    	boolean adjust_for_diaginal_zeros = true;
    	bc.debug = false;
    	bc.setFlowData(flows, flows.length, adjust_for_diaginal_zeros, 0 , null, null);
    	
    	ExpectationSI_BLONDEL ex = new ExpectationSI_BLONDEL();
    	ex.setFlowandExpecation(bc.newflows, bc.expectations, bc.newflows.length);
    	int n = bc.newflows.length; 
    	int [] nodeIDs = new int [n];
    	for (int i=0; i<n ; i++) 
    		nodeIDs [i] = i; 
    	
    	// Example for n = 12: A = [0, 6), B = [6, 12), movedIds = {6, 7}, and the check uses A =
    	// [0, 8), B = [8, 12).
    	int start_inclusive_A = 0, end_exclusive_A = n/2;
    	int start_inclusive_B = end_exclusive_A, end_exclusive_B = n; 
    	ex.setFlowAndExpectation(nodeIDs, start_inclusive_A, end_exclusive_A, start_inclusive_B, end_exclusive_B, false);
    	
    	
    	int [] movedIds = new int [ (2*n)/3 - n/2 ];
    	for(int i=0; i<movedIds.length ; i++){
    		movedIds [i] = i + n/2; 
    	}
    	ex.updateFlowAndExpectation(nodeIDs, false, movedIds, false );
    	ex.checkErrors(nodeIDs, start_inclusive_A, (2*n)/3, (2*n)/3, end_exclusive_B);

    	
        System.out.println("Time: "+(System.currentTimeMillis()-start));
        
    }
    
	/**
	 * Reads the polygons and the attribute CSV with the same base name, maps the IDs in column 0
	 * to row indices, then fills the matrix from flow rows of origin ID, destination ID and value.
	 * Every failure shows a dialog and returns null.
	 */
	private double [] [] loadFlowFile ( ) {
		String shapefilename = findDataFolder.find() +"migrationdata/TransformedToList/continental_cnty_simplified.shp";
		String flowfilename = findDataFolder.find() +"migrationdata/TransformedToList/continental_cnty_Migrationflows_list.csv";

		
		ShapeFile shp = null;
		try{
			shp = new ShapeFile ( shapefilename );
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(null, "Cannot open the shape file: " + shapefilename);
			e1.printStackTrace();
			return null;
		}
		
		Shape []shapes = MapUtil.createPolygons(shapefilename);
		int locCnt = shapes.length;
		if ( locCnt > 4000) {
			JOptionPane.showMessageDialog(null, "The dataset cannot have more than 4000 spatial objects.");
			return null;
		}
		
		String shapecsvname = shapefilename.substring(0, shapefilename.lastIndexOf(".")) + ".csv";
		
		// Shape csv reading
		ReadCSVFile csvShape = null;
		try {
			csvShape = new ReadCSVFile (shapecsvname , true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Cannot open the csv file: " + shapecsvname);
			e.printStackTrace();
			return null;
		}
		
		// Check consistency of the two files
		if ( csvShape.rowCount != locCnt) {
			JOptionPane.showMessageDialog(null, "The csv file does not match the shape file.");
			return null;	
		}

		// Read shape file ID information 
		HashMap<String, Integer> shapeIDtoIndex = new HashMap<String, Integer>();
		String [] shapeIDs = new String [csvShape.rowCount];
		LinkedHashSet<String> shapeIDset = new LinkedHashSet<String>();  // shape IDs not yet seen in the flow file
		for(int i=0 ; i<csvShape.rowCount ;i ++){
			if ( shapeIDtoIndex.containsKey( csvShape.values[i][0] ) ){
				JOptionPane.showMessageDialog(null, "The shape ID " + csvShape.values[i][0] + "is not unique.");
				return null;	
			}
			else{
				shapeIDtoIndex.put( csvShape.values[i][0], i); 
				shapeIDs [ i ] = csvShape.values[i][0];
				shapeIDset.add( csvShape.values[i][0] );
			}
		}
		
		ReadCSVFile csvFlow = null; 
		// Flow data reading
		try{
			SystemOutput.println("Reading FLOWS file: " + flowfilename);
			csvFlow = new ReadCSVFile (flowfilename, true);
		
			System.out.println(csvFlow.rowCount + " rows and " + csvFlow.colCount + " columns");
		
			// Load OD matrix to memory
			double [][] flowMatrix = new double [locCnt] [locCnt];

			Integer oid, did; 
			// for error reporting
			String[] unknowID = new String[10];
			int unknownIDcnt =0; 

			// A later row for the same origin and destination overwrites the earlier value.
			for ( int i=0; i<csvFlow.rowCount ; i++) {
				
				// If conflict ID problem
				oid = shapeIDtoIndex.get(csvFlow.values[i][0]);
				if (oid == null)  {
					System.out.println("Warning: flow file (row " + (i+1) + "): Origin ID " + csvFlow.values[i][0] + " cannot be found in the shape file.");
					// Only the first ten unknown IDs are kept for the summary; all are counted.
					if(unknownIDcnt < 10)
						unknowID [unknownIDcnt] = csvFlow.values[i][0];
					unknownIDcnt++;
				}
				else {
					// The origin leaves the unseen set even when the destination turns out to be
					// unknown.
					shapeIDset.remove(csvFlow.values[i][0]);  // remove it, if an origin can be found
				
					did = shapeIDtoIndex.get(csvFlow.values[i][1]);
					if (did == null) {
						System.out.println("Warning: flow file (row " + (i+1) + "): Destination ID " + csvFlow.values[i][1] + " cannot be found in the shape file.");
						if(unknownIDcnt < 10)
							unknowID [unknownIDcnt] = csvFlow.values[i][1];
						unknownIDcnt++;
					}
					else {
						shapeIDset.remove(csvFlow.values[i][1]); 
						// The value is parsed as a float and widened to double.
						flowMatrix [oid ] [ did ] = Float.parseFloat(csvFlow.values[i][2]);
					}
				}
			}
			
			if ( unknownIDcnt != 0) {
				String warningMessage = unknownIDcnt + " IDs can not be found in the shape file, including: ";
				for (int i=0; i< Math.min(unknownIDcnt, 10); i++) {
					warningMessage += " " + unknowID[i];
				}
				System.out.println( warningMessage);
			}
			
			if(shapeIDset.size()!=0){
				String warningMessage = "Following shape IDs do not appear in the flow file. \n(This may be totally normal or an error, depending your applicaiton). \nIt is not a problem for REDCAP+ but it is better to remove \nthose un-used objects from your shape file. ";
				int count=0;
				for ( String str : shapeIDset){
					warningMessage += str + ",  ";
					count++; 
					if(count%10==0)
						warningMessage += "\n";
				}
				System.out.println( warningMessage);
			}

			int [] flowOut = new int[locCnt];
			int [] flowIn = new int[locCnt];
			int [] flowOutDegree = new int[locCnt];
			int [] flowInDegree = new int[locCnt];
			for (int i=0; i<locCnt ; i++) {
				flowOut[i] = 0;
				flowIn[i] = 0;
				flowOutDegree[i] = 0;
				flowInDegree[i] = 0;
				for (int j=0 ; j<locCnt ; j++) {
					if ( j != i ) {
						if ( flowMatrix[i][j] != 0 ) {
							flowOut[i] += flowMatrix[i][j];
							flowOutDegree[i]++;
						}
						if ( flowMatrix[j][i] != 0 ) {
							flowIn [ i ] += flowMatrix[j][i];
							flowInDegree[i]++;
						}
					}
				}
			}
			
			int [] netFlow = new int [ locCnt ];
			for (int i=0; i<locCnt ;i++) {
				netFlow[i] = flowIn[i] - flowOut[i]; 
			}

			int colCount = csvShape.colCount;
			int maxCntPerField = 3;
			
			boolean [] numtype = new boolean[colCount];
			int [] numindex = new int[colCount];
			int countNumVars = 0;
			int firstStrVar = -1;
			// Main loop for numeric or string 
			for (int i=0; i<colCount ; i++) {
				try {
					int count = 0;
					for (int j=0 ; j<locCnt ; j++) {
						if ( csvShape.values[j][i] == null) 
							continue; 
						
						Double.valueOf(csvShape.values[j][i]);
						if (++count == maxCntPerField ) break;
					}
					if (count < maxCntPerField) {
						numtype [i] = false;
						continue;
					}
						
					numtype [ i ] = true;
					numindex [ countNumVars ] = i;
					countNumVars++;
				}
				catch ( Exception ee ) {
					numtype[i] = false;
					
					if ( firstStrVar == -1 )
						firstStrVar = i; 
				}
			
			}
    	
			csvFlow.values = null;
			csvFlow = null;
			
			return flowMatrix;
			
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(null, "Cannot open the Flow file: " + flowfilename);
			e1.printStackTrace();
			return null;
		}
		

    }
}
