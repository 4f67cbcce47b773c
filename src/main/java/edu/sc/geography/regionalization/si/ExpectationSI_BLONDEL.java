/*
 * Computes flow and expectation sums for a split of units into region 0 and region 1, using a full
 * flow matrix and a matching expectation matrix. Sums over whole regions are found by scanning
 * half-open ranges of a node-ID array pair by pair. For the two-way split, setFlowAndExpectation
 * fills per-node accumulators for what each node sends to and receives from each region.
 * updateFlowAndExpectation then shifts those accumulators when nodes change side, and the
 * getFlowWithRegion and getExpectationWithRegion methods read them to score a candidate set.
 * setFlowandExpecation must run first, because it stores the matrices and sizes the accumulators.
 */
package edu.sc.geography.regionalization.si;

import java.awt.Shape;
import java.util.Arrays;

public class ExpectationSI_BLONDEL implements ExpectationSI {
	/**
	 * When true, every setFlowAndExpectation call ends by running checkErrors, which scans the
	 * whole flow matrix and prints totals.
	 */
	boolean debug = false;
	private double[][] actualFlows,fullExpectationMatrix;
	private float[][] actualFlowsFloat;
	private double [] marginalFlowsRow,marginalFlowsCol;
	/**
	 * Rows are indexed by global node ID and columns by region, 0 or 1. ToRegion[n][r] sums n→m
	 * over the other nodes m in region r, and FromRegion[n][r] sums m→n. The diagonal never
	 * enters; the expectation arrays do the same with the expectation matrix.
	 */
	private double [][] flowNodeToRegion,flowNodeFromRegion,expectationNodeToRegion,expectationNodeFromRegion;
	public ExpectationSI_BLONDEL(){
		System.out.println("ExpectationSI_BLONDEL");
		
	}

	/**
	 * Stores both matrices by reference, plus a float copy of the flows for getActualFlows.
	 * dataSize sets the number of accumulator rows, so every node ID used later must be below it.
	 * The copy's width is taken from flows[0], so flows needs at least one row.
	 */
	public void setFlowandExpecation(double[][] flows, double[][] expectations,
			int dataSize) {
		actualFlows = flows;
		actualFlowsFloat = new float[flows.length][flows[0].length];
		for(int i=0; i<flows.length;i++){
			for(int j=0; j<flows[i].length; j++){
				actualFlowsFloat[i][j]=(float)flows[i][j];
			}
		}
		fullExpectationMatrix =  expectations;
		int n = dataSize;
		flowNodeToRegion = new double [n][2];//regionID 0=candidate; 1 = other;
		flowNodeFromRegion = new double [n][2];
		expectationNodeToRegion = new double [n][2];
		expectationNodeFromRegion = new double [n][2];
		
		
	}

	public void setFlowData(float[][] flows, float[] population) {
		
	}

	public void setUnitShapes(Shape[] shps) {
		// do nothing
		
	}

	public double getBetweenUnitExpectation(int a, int b) {
		return fullExpectationMatrix[a][b];
	}

	/**
	 * Adds the expectation for every ordered pair, i from regionA's range and j from regionB's, so
	 * only the A→B direction counts when the matrix is asymmetric. An empty range gives 0.
	 */
	public double getBetweenRegionExpectation(int[] regionA, int startIncA,
			int endExclA, int[] regionB, int startIncB, int endExclB) {
		double ex = 0;
		for (int i = startIncA; i < endExclA; i++) 
			for (int j = startIncB; j < endExclB; j++) 
				ex+=fullExpectationMatrix[regionA[i]][regionB[j]];
		return ex;
	}

	/**
	 * Includes i==j, so self-expectation is counted once: region {x,y} gives
	 * E[x][x]+E[x][y]+E[y][x]+E[y][y]. Callers wanting only distinct pairs subtract the diagonal,
	 * as getExpectationWithRegion does.
	 */
	public double getWithinRegionExpectation(int[] region, int startInc,
			int endExcl) {
		double ex = 0;
		for (int i = startInc; i < endExcl; i++) 
			for (int j = startInc; j < endExcl; j++) 
				ex+=fullExpectationMatrix[region[i]][region[j]];
		return ex;
		
	}

	public float[][] getActualFlows() {
		return actualFlowsFloat;
		
	}

	/**
	 * Same pairing as getBetweenRegionExpectation, but each flow passes through getActualFlow and
	 * so is narrowed to float before being summed as a double.
	 */
	public double getBetweenRegionFlow(int[] regionA, int startIncA,
			int endExclA, int[] regionB, int startIncB, int endExclB) {

		double flow = 0;
		for(int a = startIncA; a<endExclA;a++)
			for(int b =startIncB; b<endExclB; b++)
				flow +=this.getActualFlow(regionA[a],regionB[b]);
		return flow;
	}

	/**
	 * Like getWithinRegionExpectation, this includes each unit's self-flow on the diagonal.
	 */
	public double getWithinRegionFlow(int[] region, int startInc, int endExcl) {
		double flow = 0;
		for(int a = startInc; a<endExcl;a++)
			for(int b =startInc; b<endExcl; b++)
				flow +=this.getActualFlow(region[a],region[b]);
		return flow;
	}

	public float getActualFlow(int unitA, int unitB) {
		return (float)actualFlows[unitA][unitB];
	}

	public double[] getPopulation() {
		return null;
	}

	public double getPopulation(int unitID) {
		return Double.NaN;
	}

	public double getRegionPopulation(int[] region, int start, int end) {
		return Double.NaN;
	}
	
	public void processFlowMatrixSubset(int[] subsetGlobalIDs){
		//do nothing
	}

	/**
	 * The subset variants ignore any subset and read the full matrix through the plain methods.
	 */
	@Override
	public double getBetweenRegionExpectationFromSubset(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		
		return this.getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
	}

	@Override
	public double getWithinRegionExpectationFromSubset(int[] region,
			int startInc, int endExcl) {
		
		return this.getWithinRegionExpectation(region, startInc, endExcl);
	}

	@Override
	public double getBetweenUnitExpectationFromSubset(int a, int b) {
		return this.getBetweenUnitExpectation(a,b);
	}

	//nodeIDs[startIncA..endExclA) form region 0, nodeIDs[startIncB..endExclB) form region 1
	@Override
	public void setFlowAndExpectation(int[] nodeIDs,int startIncA, int endExclA,int startIncB, int endExclB,boolean use_flowmatrixSubset) {
		
		//empty the previous calculation
		for(int i=0;i<flowNodeToRegion.length;i++){
			// Every row is cleared, not only those in the new split, so nodes outside both ranges
			// end at zero. The use_flowmatrixSubset flag is not read.
			Arrays.fill(flowNodeToRegion[i],0);
			Arrays.fill(flowNodeFromRegion[i],0);
		}
		for(int i=0;i<expectationNodeToRegion.length;i++){
			Arrays.fill(expectationNodeToRegion[i],0);
			Arrays.fill(expectationNodeFromRegion[i],0);
		}
		
	
		//update the new candidates
		double v = 0;
		// Four passes follow: A to A, A to B, B to A and B to B. Each ordered pair (p,q) of
		// distinct nodes adds its value to ToRegion[p][region of q] and to FromRegion[q][region of
		// p]. The To and From grand totals therefore match, which checkErrors checks. Same-node
		// pairs are skipped, so the diagonal never enters.
		for(int a = startIncA ; a< endExclA ; a++){// 1st region
			for(int b = startIncA; b<endExclA;b++){
				if(nodeIDs[a]==nodeIDs[b])// same node
						continue;
				//nodeID[a] is region 0, other nodes including node ID[b] are in regoin 0;
				try{
				v = (double)actualFlows[nodeIDs[a]][nodeIDs[b]];
				}catch(Exception ee){
					ee.printStackTrace();
				}
				flowNodeToRegion[nodeIDs[a]][0] += v;
				flowNodeFromRegion[nodeIDs[b]][0]+= v;
			}
			
			for(int b =startIncB; b<endExclB;b++){
				//node a is in region 0 and node b is in region 1, flow from a to b
				v = (double)actualFlows[nodeIDs[a]][nodeIDs[b]];
				flowNodeToRegion[nodeIDs[a]][1] += v;
				flowNodeFromRegion[nodeIDs[b]][0] += v;
			}
		}
		
		for(int b =startIncB; b<endExclB;b++){
			for(int a = startIncA;a<endExclA;a++){
					//node b is in region 1 and node a is in region 0, so flow is from b to a
				    v= (double)actualFlows[nodeIDs[b]][nodeIDs[a]];
				    flowNodeToRegion[nodeIDs[b]][0] += v;
				    flowNodeFromRegion[nodeIDs[a]][1] +=v;
				
			}
			for(int bb =startIncB; bb<endExclB;bb++){
				if(nodeIDs[b]==nodeIDs[bb])// same node
					continue;
				v= (double)actualFlows[nodeIDs[b]][nodeIDs[bb]];
				 flowNodeToRegion[nodeIDs[b]][1] += v;
				 flowNodeFromRegion[nodeIDs[bb]][1] +=v;
			}
		}	
		
		

		// The same four passes repeated with the expectation matrix, filling the expectation
		// accumulators.
		double expectation=0;
		for(int a = startIncA ; a< endExclA ; a++){// 1st region
			for(int aa = startIncA;aa<endExclA;aa++){
				if(nodeIDs[a]==nodeIDs[aa])// same node
						continue;
				//nodeID[a] is region 0, other nodes including node ID[aa] are in regoin 0;
				expectation= fullExpectationMatrix[nodeIDs[a]][nodeIDs[aa]];
				expectationNodeToRegion[nodeIDs[a]][0] += expectation;
				expectationNodeFromRegion[nodeIDs[aa]][0]+= expectation;
			}
			
			for(int b =startIncB; b<endExclB;b++){
				//node a is in region 0 and node b is in region 1, flow from a to b
				expectation= fullExpectationMatrix[nodeIDs[a]][nodeIDs[b]];
				expectationNodeToRegion[nodeIDs[a]][1] += expectation;
				expectationNodeFromRegion[nodeIDs[b]][0] += expectation;
			}
		}
		
		for(int b =startIncB; b<endExclB;b++){
			for(int a = startIncA;a<endExclA;a++){
					//node b is in region 1 and node a is in region 0, so flow is from b to a
				expectation= fullExpectationMatrix[nodeIDs[b]][nodeIDs[a]];
				expectationNodeToRegion[nodeIDs[b]][0] += expectation;
				expectationNodeFromRegion[nodeIDs[a]][1] +=expectation;
				
			}
			for(int bb =startIncB; bb<endExclB;bb++){
				if(nodeIDs[b]==nodeIDs[bb])// same node
					continue;
				expectation= fullExpectationMatrix[nodeIDs[b]][nodeIDs[bb]];
				expectationNodeToRegion[nodeIDs[b]][1] += expectation;
				expectationNodeFromRegion[nodeIDs[bb]][1] +=expectation;
			}
		}		
		
		if(debug){
			this.checkErrors(nodeIDs, startIncA, endExclA, startIncB, endExclB);
		}
	}

	/**
	 * Moves each node in lastmoveGlobalID across without rescanning; fromAtoB true means region 0
	 * to region 1. Only rows of nodes listed in nodeIDs change. A moved node's own row stays
	 * valid, since its links to others don't depend on its side. If m moves 0→1 and flow n→m is 5,
	 * ToRegion[n][0] drops by 5 and ToRegion[n][1] rises by 5.
	 */
	@Override
	public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB,
			int[] lastmoveGlobalID, boolean use_flowmatrixSubset) {
		
		int plus=1, minus=0;
		if(!fromAtoB){
			plus=0;minus=1;
		}
		
		// When several nodes move together, each must be in nodeIDs for the others' moves to reach
		// its row.
		for(int i= 0; i < lastmoveGlobalID.length;i++){
			int m=lastmoveGlobalID[i];//node m was in side 0(minus)
			
			//update all the other nodes which are connected to node m
			for (int j=0; j<nodeIDs.length;j++){
				int n=nodeIDs[j];
				if(m==n)
					continue;
				
				//node m was in side "minus", but now it move to side "plus"
				
				//due to node m leaving side "minus", node n will lose the flow with m
				flowNodeToRegion[n][minus] -= actualFlows[n][m];
				flowNodeFromRegion[n][minus] -= actualFlows[m][n];
				expectationNodeToRegion[n][minus] -= fullExpectationMatrix[n][m];
				expectationNodeFromRegion[n][minus] -= fullExpectationMatrix[m][n];
				
				//due to m joins side plus, so node n will gain the flow with m
				flowNodeToRegion[n][plus] += actualFlows[n][m];
				flowNodeFromRegion[n][plus] += actualFlows[m][n];
				expectationNodeToRegion[n][plus] += fullExpectationMatrix[n][m];
				expectationNodeFromRegion[n][plus] += fullExpectationMatrix[m][n];
				
			}
		}
		
		
	}

	/*
	 * we consider withinRegion expectation/flow TWICE larger than betweenRegion expectation/flow
	 */
	@Override
	public double getExpectationWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID,
			boolean use_flowmatrixSubset) {
		// Sums each candidate's to-marginal and from-marginal toward regionID, along with the
		// candidates' diagonal entries for the correction below. The flag use_flowmatrixSubset is
		// not read.
		double expectation = 0;
		//get how mubch the node is includec in regionID
		double selfLoop=0;
		for (int i = startInc; i<endExcl;i++){
			expectation += expectationNodeToRegion[candidacy[i]][regionID]+expectationNodeFromRegion[candidacy[i]][regionID];
			selfLoop +=fullExpectationMatrix[candidacy[i]][candidacy[i]]; 
		}
		// Inside their own region, each ordered pair among candidates was counted twice, in its
		// source's To and its target's From. Subtracting twice the off-diagonal within-sum leaves
		// only exchange with the rest of the region. Example: x and y are candidates and z is also
		// in the region, with E[x][y]=1, E[y][x]=2, E[x][z]=3 and E[z][x]=4. The marginals sum to
		// 13, and 13-2·3 gives 7, which is 3+4.
		if(candidateRegID == regionID){
			expectation -=(this.getWithinRegionExpectation(candidacy, startInc, endExcl)-selfLoop)*2;
		}
		return expectation;
	}

	/**
	 * Same rule as getExpectationWithRegion, applied to flows. When candidateRegID differs from
	 * regionID, nothing is subtracted: the result is the flow both ways between the candidates and
	 * that region.
	 */
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID, int regionID) {
		double flow = 0;
		double selfLoop=0;
		//get how much the node is included in regoinID
		for (int i = startInc; i<endExcl;i++){
			flow += flowNodeToRegion[candidacy[i]][regionID]+flowNodeFromRegion[candidacy[i]][regionID];
			selfLoop +=actualFlows[candidacy[i]][candidacy[i]];
		}
		if(candidateRegID == regionID){
			flow -=(this.getWithinRegionFlow(candidacy, startInc, endExcl)-selfLoop)*2;
		}
		return flow;
	}

	/**
	 * Only one direction is read, so each pair among the candidates was counted once and is
	 * subtracted once. use_subset is not read.
	 */
	@Override
	public double getExpectationWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID,
			boolean use_subset, boolean fromNodeToRegion) {
		double expectation = 0;
		double selfLoop=0;
		if(fromNodeToRegion){
			//get how mubch each node is connected to regionID
			for (int i = startInc; i<endExcl;i++){
				expectation += expectationNodeToRegion[candidacy[i]][regionID];
				selfLoop +=fullExpectationMatrix[candidacy[i]][candidacy[i]]; 
			}
		}else{
			for (int i = startInc; i<endExcl;i++){
				expectation += expectationNodeFromRegion[candidacy[i]][regionID];
				selfLoop +=fullExpectationMatrix[candidacy[i]][candidacy[i]]; 
			}
		}
		if(candidateRegID == regionID){
			expectation -=this.getWithinRegionExpectation(candidacy, startInc, endExcl)-selfLoop;
		}
		return expectation;
	}

	/**
	 * The flow counterpart of getExpectationWithRegionDirectional; fromNodeToRegion picks ToRegion
	 * or FromRegion.
	 */
	@Override
	public double getFlowWithRegionDirectional(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID,
			boolean fromNodeToRegion) {
		double flow = 0;
		double selfLoop=0;
		//get how much the node is included in regoinID
		if(fromNodeToRegion){
			for (int i = startInc; i<endExcl;i++){
				flow += flowNodeToRegion[candidacy[i]][regionID];
				selfLoop +=actualFlows[candidacy[i]][candidacy[i]];
			}
		}else{
			for (int i = startInc; i<endExcl;i++){
				flow += flowNodeFromRegion[candidacy[i]][regionID];
				selfLoop +=actualFlows[candidacy[i]][candidacy[i]];
			}
		}
		if(candidateRegID == regionID){
			flow -=this.getWithinRegionFlow(candidacy, startInc, endExcl)-selfLoop;
		}
		return flow;
	}

	//not supported; always 0
	@Override
	public double getBetweenRegionExpectationSymmetric(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		
		return 0;
	}

	/**
	 * No correction is made here, so when the candidates lie in candidateRegID, flow between two
	 * distinct candidates is counted twice.
	 */
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID) {
		double flow=0;
		for (int i = startInc; i<endExcl;i++){
			flow += flowNodeToRegion[candidacy[i]][candidateRegID]+flowNodeFromRegion[candidacy[i]][candidateRegID];
		}
		return flow;
	}

	/**
	 * Both branches yield the same values, because the subset lookup delegates to the full matrix.
	 * Cells are indexed by position in nodeIDs, not by global ID.
	 */
	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean useSub){
		int num = nodeIDs.length;
		double[][] exMatrix = new double [num][num];
		if(!useSub){
			for (int i=0;i<num;i++)
				for(int j=0;j<num;j++)
					exMatrix[i][j]=fullExpectationMatrix[nodeIDs[i]][nodeIDs[j]];
			return exMatrix;
			
		}else{
			for (int i=0;i<num;i++)
				for(int j=0;j<num;j++)
					exMatrix[i][j]=this.getBetweenUnitExpectationFromSubset(nodeIDs[i], nodeIDs[j]);
			return exMatrix;
		}
	}

	/**
	 * Indexed by position in nodeIDs; the diagonal keeps each unit's self-flow.
	 */
	@Override
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs) {
		int num = nodeIDs.length;
		double[][] flowMatrix = new double [num][num];
		for (int i=0;i<num;i++)
			for(int j=0;j<num;j++)
				flowMatrix[i][j]=actualFlows[nodeIDs[i]][nodeIDs[j]];
		return flowMatrix;
	}
	
	/**
	 * Prints diagnostics and compares totals that should agree. Totals rebuilt from the
	 * accumulators add the diagonal back. They match the grand total of the flow matrix only when
	 * A and B together cover every node. A gap above 0.5 between the To and From summaries is
	 * printed to stderr.
	 */
	public void checkErrors(int[] nodeIDs, int startIncA, int endExclA,
			int startIncB, int endExclB) {
		// total flow and expectation should be the same.
		double total = 0;
		
			for (int i = 0; i < actualFlows.length; i++) {
				for (int j = 0; j < actualFlows[i].length; j++) {
					total += actualFlows[i][j];
				}
			}
		
		System.out.println("\n------For debugging purpose-----\ntotalflow from flow table:\t"+total);
		double totalFlow1=0, totalFlow2=0;
		for(int i=0; i<flowNodeToRegion.length;i++){
			totalFlow1 += flowNodeToRegion[i][0]+flowNodeToRegion[i][1]+actualFlows[i][i];
			totalFlow2 += flowNodeFromRegion[i][0]+flowNodeFromRegion[i][1]+actualFlows[i][i];
			
		}
		System.out.println("totalflow from marginal:\t"+totalFlow1);
		if(Math.abs(totalFlow1-totalFlow2)>0.5){
			System.err.println("\tinconsistent fromTo summary flow table: "+Math.abs(totalFlow1-totalFlow2));
		}
		double totalexpectation1=0, totalexpectation2 =0;
		for(int i=0; i< expectationNodeToRegion.length;i++){
			totalexpectation1 += expectationNodeToRegion[i][0]+expectationNodeToRegion[i][1]+fullExpectationMatrix[i][i];
			totalexpectation2 += expectationNodeFromRegion[i][0]+expectationNodeFromRegion[i][1]+fullExpectationMatrix[i][i];
		}
		System.out.println("total exp from marginal:\t"+totalexpectation1);
		if (Math.abs(totalexpectation1-totalexpectation2)>0.5){
			System.err.println("\tinconsistent fromTo summary expectation table: "+Math.abs(totalexpectation1-totalexpectation2));
		}
		// Within and between sums in both directions are recomputed straight from the matrices, as
		// a reference for the accumulator values.
		double withinExp = this.getWithinRegionExpectation(nodeIDs, startIncA, endExclA)+
		                 this.getWithinRegionExpectation(nodeIDs, startIncB, endExclB);
		double betweenExp = this.getBetweenRegionExpectation(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)+
		                 this.getBetweenRegionExpectation(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA);
		double totalExp = withinExp+betweenExp;
		System.out.println("withinExp: \t"+withinExp+"\tbetweenExp:\t"+betweenExp+"\ttotal exp:\t"+totalExp);
		double withinFlow = this.getWithinRegionFlow(nodeIDs, startIncA, endExclA)+
		                 this.getWithinRegionFlow(nodeIDs, startIncB, endExclB);
		double betweenFlow = this.getBetweenRegionFlow(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)+
		                 this.getBetweenRegionFlow(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA);
		double totalFlow = withinFlow+betweenFlow;
		System.out.println("withinFlow: \t"+(float)withinFlow+"\tbetweenFlow:\t"+(float)betweenFlow+"\ttotal flow:\t"+(float)totalFlow);
		// The 0.5 tolerance allows for rounding, since region flows pass through float.
		if (Math.abs(totalFlow-total)>0.5){
			System.err.println("\ttotal flow is inconsistent!\t"+totalFlow+" !="+total);
		}else{
			// Prints within flow minus within expectation, then between expectation minus between
			// flow.
			System.out.println("Modularity (before fine-tuning): \t"+(withinFlow-withinExp));
			System.out.println("Modularity (before fine-tuning): \t"+(betweenExp-betweenFlow));
		}
		// candidateRegID 0 differs from regionID 1, so no correction applies. The result is the
		// two-way A–B flow minus its expectation, read from the accumulators instead of a pairwise
		// scan.
		double flow=this.getFlowWithRegion(nodeIDs, startIncA, endExclA, 0, 1);
		double expectation = this.getExpectationWithRegion(nodeIDs, startIncA, endExclA, 0, 1, false);
		double modularity = flow-expectation;
		System.out.println("Modularity (faster calculation): \t"+modularity);
	}
	
	public String toString(){
		return "ExpectationSI_BLONDEL";
		
	}
}
