package edu.sc.geography.regionalization;

import edu.sc.geography.regionalization.mv.MeasureMV;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Log likelihood ratio (Poisson) measure for regionalization.
 */
public class MeasureMV_LLR extends MeasureMV implements MeasureForFineTuning{
	
	/**
	 * Reused between calls and only ever grown, so one instance must not be used by two threads at
	 * once.
	 */
	private int[] tempids =  new int[10000];//buffer for the merged region
	
	 /* sum of the data and of the weights */
	protected double sum_MvData, sum_weight;

	  /* instance of the class that actually calculates the LLR. */
	protected likelihoodRate cal_LLR;
		
	private double[] area;
	private double[] perimeter;
	private int size;
	private Hashtable[] contiguityGraph;
	private double compactnessThreshold=0;
			
	public	MeasureMV_LLR(){
		cal_LLR = new likelihoodRate();
	}
	
	/**
	 * Returns four values: the LLR of the non-outlier part, the LLR of the merged region,
	 * the LLR of region A and the LLR of region B.
	 */
	@Override
	public	double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startA, int endAExclusive, int startB, int endBExclusive){
		
		double[] llr_region1 = calculateSingleRegionLLR(nodeIDs, startA, endAExclusive);
		double[] llr_region2 = calculateSingleRegionLLR(nodeIDs, startB, endBExclusive);
	
		int n1 = endAExclusive-startA, n2 = endBExclusive - startB;
		int n = n1+n2;
		// Grows to twice the needed size to leave room for later calls; for example, n = 12000
		// gives 24000.
		if(tempids.length<n)//expand space
			tempids = new int[2*n];
		
		// A is copied first, then B, so tempids[0, n) is the merged region wherever A and B lie in
		// nodeIDs.
		System.arraycopy(nodeIDs, startA, this.tempids, 0, n1);
		System.arraycopy(nodeIDs, startB, this.tempids, n1, n2);
		double[] llr = calculateSingleRegionLLR(tempids, 0, n);
			
		
		/**
		 * We count on the fact that the larger likelihood ratio is the one
		 * that applies to non-outliers, the smaller to outliers. We want an
		 * outlier set with a significant, negative log likelihood ratio.
		 */
		double temp = 0.0;//temp is the non-outliers
		// temp is the larger region LLR only if the other LLR is not positive, or the larger one
		// carries no more weight (index 1). Otherwise temp stays 0.0. Equal LLRs take the else
		// branch.
		if (llr_region1[0] > llr_region2[0]) {    //let temp be non-outliers
			if(llr_region2[0] <= 0 || llr_region1[1] <= llr_region2[1] ){ //region2 is one cluster
				temp = llr_region1[0];
			}
		} else
			if(llr_region1[0] <= 0 || llr_region2[1] <= llr_region1[1] ){//region 1 is the cluster
				temp = llr_region2[0];
			}
		
		// A cut that leaves either side less compact than the threshold gets the worst value, so
		// it is not taken.
		if (compactnessThreshold > 0 && (calculateRegionCompactness(nodeIDs, startA, endAExclusive) < compactnessThreshold
				|| calculateRegionCompactness(nodeIDs, startB, endBExclusive) < compactnessThreshold))
			temp = Double.NEGATIVE_INFINITY;
		
		// Order is {chosen region, merged region, region A, region B}.
		return new double[]{temp , llr[0], llr_region1[0], llr_region2[0] };
	}
	
	
	public	void setArea(double[] area){
		this.size = area.length;
		this.area = new double[area.length];
		for(int i=0;i<this.area.length;i++)
			this.area[i] = Math.PI;
	}
	public	void setPerimeter(double[] pmtrs){
		this.perimeter = new double[pmtrs.length];
		for(int i=0;i<this.perimeter.length;i++)
			this.perimeter[i] = 2*Math.PI;
	}
	
	public	void setCompactnessThreshold(double t){
		compactnessThreshold = t;
	}
	
	
	/**
	 * 
	 * @param nodeIDs node IDs of each region
	 * @param regLens number of nodes used in each region
	 * @return sum of the region LLRs
	 */
	@Override
	public	double calculateTotalMeasure(int[][] nodeIDs, int[] regLens){	
		double totalMeasure  = 0.0;
		int len;
		double[] llr;
		for(int reg=0;reg<nodeIDs.length;reg++){
			len = regLens[reg];
			llr = calculateSingleRegionLLR(nodeIDs[reg], 0, len);
			totalMeasure +=llr[0];
		}		
		return totalMeasure;
	}

	/**
	 * Compactness 4*pi*area/perimeter^2 of the region, where shared borders between
	 * objects of the region are removed from the perimeter while merging.
	 *         
	 * @param nodeIDs
	 * @param startInc
	 * @param endExcl
	 * @return compactness of the region
	 */
	private	double calculateRegionCompactness__old(int[] nodeIDs, int startInc, int endExcl){
		double sumArea = area[nodeIDs[startInc]];
		double sumPerimeter = perimeter[nodeIDs[startInc]];
		int n = endExcl-startInc;
	
		int[] idList = new int[this.size];
		Arrays.fill(idList, -1);
		Hashtable[] tmpContiguityGraph = new Hashtable[n];
		
		for(int i=0;i<n;i++){
			tmpContiguityGraph[i] = new Hashtable((int)(contiguityGraph[nodeIDs[i+startInc]].size()*1.25f));
			Enumeration<Integer> keys = contiguityGraph[nodeIDs[i+startInc]].keys();
			while(keys.hasMoreElements()){
				int ck = keys.nextElement();//neighbor ID of region i: nodeIDs[i+startInc];
				tmpContiguityGraph[i].put(ck, (Double)contiguityGraph[nodeIDs[i+startInc]].get(ck));
			}
			idList[nodeIDs[i+startInc]] = i;
		}
		
		int mergedID;
		for(int i=1;i<n;i++){//start at 1, because 0 is the initial area/perimeter
			mergedID = i+startInc;
			/*** combine region mergedID into the first object, i.e., startInc!!! ***/
			sumArea+=area[nodeIDs[mergedID]];
			sumPerimeter += perimeter[nodeIDs[mergedID]];
			if(tmpContiguityGraph[0].containsKey(nodeIDs[mergedID])){//remove common border
				double tempSharedP = (Double)tmpContiguityGraph[0].get(nodeIDs[mergedID]);
				sumPerimeter -= 2*tempSharedP;
			}
			Enumeration<Integer> keys = tmpContiguityGraph[i].keys();
			while(keys.hasMoreElements()){//tmpContiguityGraph[i], the ith region's contiguous relationship
				int ck = keys.nextElement();//get ID of neighbor of nodeIDs[i+startInc];
				if(idList[ck]>0){//belong to cluster or searched region that is not yet merged
					double tempSharedP = (Double)tmpContiguityGraph[i].get(ck);//obtain shared perimeter
					if(idList[ck]!=0 && tmpContiguityGraph[0].containsKey(ck)){
						tempSharedP+=(Double)tmpContiguityGraph[0].get(ck);
					}
					tmpContiguityGraph[0].put(ck, tempSharedP );
					tmpContiguityGraph[idList[ck]].put(nodeIDs[startInc], tempSharedP );
				}
			}
			idList[nodeIDs[mergedID]] = -1;//reset, this object has been merged!!!!
		}
		
		
		return 4*Math.PI*sumArea/Math.pow(sumPerimeter, 2);
	}
	
	/**
	 * Each object counts as a unit circle with area pi and perimeter 2*pi. A lone object gives
	 * 4*pi*pi/(2*pi)^2 = 1.
	 */
	private	double calculateRegionCompactness(int[] nodeIDs, int startInc, int endExcl){
		int n = endExcl-startInc;
		double sumArea = n*Math.PI;
		double sumPerimeter = n*2*Math.PI;
		
		int object, neighbor;
		// Positions stored below are never negative, so this marker cannot collide with a member.
		int nullId = -9999; //!!!! initiate with a null/missing value!
		// Sized by setArea, so every object ID must be below this.size.
		int[] idList = new int[this.size];
		Arrays.fill(idList, nullId);
		
		for(int i=startInc;i<endExcl;i++){//mark all objects with their region IDs
			object = nodeIDs[i];
			// The stored value is only tested against nullId, so only membership matters.
			idList[object] = i;
		}

		for(int i=startInc;i<endExcl;i++){//for each object, search objects neighbored with it that are in the same region
			object = nodeIDs[i];
			Enumeration<Integer> keys = contiguityGraph[object].keys();
			while(keys.hasMoreElements()){
				neighbor = keys.nextElement();//get ID of neighbor of nodeIDs[i];
				if(idList[neighbor]!=nullId){//neighbor is in the same region
					// Shared lengths are symmetric, so each internal border is removed once from
					// each side: twice in total, once for each object whose perimeter held it.
					sumPerimeter -= (Double)contiguityGraph[object].get(neighbor);
				}
			}
		}
		
		return 4*Math.PI*sumArea/Math.pow(sumPerimeter, 2);
	}
	
	/**
	 * setArea and setPerimeter must run first, because this uses this.size and perimeter.
	 */
	public	void initialContiguityGraph(Hashtable[] contiguity){
		contiguityGraph = new Hashtable[this.size];
		for(int i=0;i<this.size;i++){
			int tempCount = contiguity[i].values().size();
			// Each side's share is its perimeter divided by its neighbor count; for example, 2*pi
			// over 4 neighbors gives pi/2. A node with no neighbors gives an infinite share, but
			// its key loop stores nothing.
			double tempSharedPA = perimeter[i]/tempCount;
			
			contiguityGraph[i] = new Hashtable((int)(contiguity[i].size()*1.25f));		
			Enumeration<Integer> keys = contiguity[i].keys();		
			while(keys.hasMoreElements()){
				Integer ck = keys.nextElement(); //region Object neighbored with region i
				tempCount = contiguity[ck].values().size();
				double tempSharedPB = perimeter[ck]/tempCount;
				// Taking the minimum of both sides makes the weight for i to ck equal the weight
				// for ck to i.
				double tempSharedPMin = Math.min(tempSharedPA, tempSharedPB);//take the smaller one as the shared perimeter.
				contiguityGraph[i].put(ck, tempSharedPMin);
			}
		}
	}
	
	/**
	 * LLR of the objects inside the given region against all objects outside of it.
	 * Returns {llr, sum of weights inside the region}.
	 */
	private	double[] calculateSingleRegionLLR(int[] nodeIDs, int startInc, int endExcl){
		int dim = this.originalMvData[0].length;
		int n = endExcl-startInc;
		
		double llr = 0, sumX=0, sumW=0;
		int r;
		// llr and sumW are overwritten for each dimension, so the returned pair reflects the last
		// dimension.
		for(int d=0;d<dim;d++) {// usually for each dimension
			sumX = 0;
			sumW = 0;
			if(hasWeightedData && weightsColRow[d]!=null){
				for (r = startInc; r < endExcl; r++) {
					double x = originalMvData[nodeIDs[r]][d];
					double weight = weightsColRow[d][nodeIDs[r]];
					sumW += weight;
					sumX += x;
				}
				
				// For example, with maxSize 50 and sum_weight 2220, sumW must be below 1110. If it
				// is not, llr keeps its earlier value, which is 0 for the first dimension.
				if( sumW < maxSize*sum_weight/100 ){ //require that 'inside' region cannot have more than maxSize % of the total population.
				
					// A flag other than 0 or 1 leaves llr unchanged.
					if(flag == 0) //find highly clustered regions
							llr = cal_LLR.cal_poisson_likelihood_ratio(sumX, sum_MvData, sumW, sum_weight);
					else if(flag == 1) //find low cluster regions
							llr = cal_LLR.cal_low_poisson_likelihood_ratio(sumX, sum_MvData, sumW, sum_weight);
				}
			}else {
				System.out.println("\nError in tree partition.");
			}
		}
		
	 	/**
		 * A cluster with negative trend should not be considered,
		 * while a set of outliers should, for unusual behaviors. So we
		 * don't test whether the trend is positive here.
		 */
		return new double[]{llr, sumW};
	}
	
	@Override
	public	boolean isToMinimizeForPartition(){
		return false;
	}

	@Override
	public	boolean isDissimillarityForClustering(){
		return true;
	}
	
	@Override
	public	String toString(){
		return "LLR (Log Likelihood Ratio)";
	}

	@Override
	public	double[] findBestObjectToSwitch(int[] nodeIDs, int startInA, int endInAEX,
			int startInB, int endInBEX, int[][] candidacy, boolean useSub, int regIdA,
			int regIdB) {
		// Each candidate group candidacy[c] is moved object by object. The change in within-region
		// sum of squares is updated along with a running mean. Removing x from n values with mean
		// mu adds -(x-mu)^2*n/(n-1); adding adds (x-mu)^2*n/(n+1). Example: removing 3 from {1,3}
		// gives -2, and adding 5 gives +6.
		double[] meanA = new double[originalMvData[0].length];
		double[] meanB = new double[originalMvData[0].length];
		double sizeA = endInAEX - startInA;
		double sizeB = endInBEX - startInB;
				
		double originalMeasureDiff = calculateMeasureDifferenceIfCut(nodeIDs, startInA, endInAEX, startInB, endInBEX)[0];
				
		for (int d = 0; d< meanA.length; d++) {
    		double sum1 =0, sum2 = 0;
    	    for(int  r = startInA; r <  endInAEX; r++){
    	    	sum1+=originalMvData[nodeIDs[r]][d];
	        }
    	    meanA[d] = sum1 / sizeA ;
    	    for(int  r = startInB; r <  endInBEX; r++){
    	    	sum2+=originalMvData[nodeIDs[r]][d];
    	    }
    	    meanB[d] = sum2 / sizeB;
		}
		
        double llrBdelta = 0;
        double llrAdelta = 0;
        
        // One minimum covers moves in both directions. Whether the winner moves from A or from B
        // follows from which range its position c lies in.
        double  bestreduction = Double.POSITIVE_INFINITY;
        int bestDataID = -1;
        for(int c = startInA; c < endInAEX; c++) {
			if(candidacy[c]==null) 
				continue;
			
        	llrBdelta = 0;
        	llrAdelta = 0;
			for (int d = 0; d < meanA.length; d++) {
				double mean_a = meanA[d];
				double mean_b = meanB[d];
				double newsizeA = sizeA;
				double newsizeB = sizeB;
				
				for(int m=0;m<candidacy[c].length;m++){
					double value = originalMvData[candidacy[c][m]][d];
					double vA = value - mean_a;
					double vB = value - mean_b;
					// When newsizeA reaches 1, this divisor is zero and the delta becomes infinite
					// or NaN.
					llrAdelta += -vA*vA*(newsizeA/(newsizeA-1)); 
					llrBdelta += vB*vB*(newsizeB/(newsizeB+1));
					mean_a -= vA/(newsizeA-1);
					mean_b += vB/(newsizeB+1);
					newsizeA--;
					newsizeB++;
				}
			}
			double delta = llrAdelta + llrBdelta;
						
			if(delta< bestreduction){ // best to move from A to B
				bestreduction = delta;
				bestDataID = c;
			}
		}

        for(int c = startInB; c < endInBEX; c++) {
			if(candidacy[c]==null) 
				continue;
			
        	llrBdelta = 0;
        	llrAdelta = 0;
			for (int d = 0; d < meanA.length; d++) {
				double mean_a = meanA[d];
				double mean_b = meanB[d];
				double newsizeA = sizeA;
				double newsizeB = sizeB;
				
				for(int m=0;m<candidacy[c].length;m++){
					double value = originalMvData[candidacy[c][m]][d];
					double vA = value - mean_a;
					double vB = value - mean_b;
					llrBdelta += -vB*vB*(newsizeB/(newsizeB-1)); 
					llrAdelta += vA*vA*(newsizeA/(newsizeA+1));
					mean_b -= vB/(newsizeB-1);
					mean_a += vA/(newsizeA+1);
					newsizeA++;
					newsizeB--;
				}
			}
			double delta = llrAdelta + llrBdelta;
			
			
			if(delta< bestreduction){ // best to add to A
				bestreduction = delta;
				bestDataID = c;
			}
		}

		if(bestDataID != -1){
			// Returns {position in nodeIDs, original cut value plus delta, delta}.
			return new double[]{bestDataID, bestreduction+ originalMeasureDiff, bestreduction,  };
		}
		// Reached when every candidacy entry in both ranges is null, or when no delta compares
		// below infinity.
		return null;
	}

	@Override
	public	void preprocessData() {
    	// These totals come from column 0 of the data and row 0 of the weights. The LLR calls and
    	// the maxSize cap read them.
    	sum_MvData = 0;
    	sum_weight = 0;

		for (int i = 0; i < originalMvData.length;i++) {
			sum_MvData += originalMvData[i][0];
		}

		for (int i = 0; i < weightsColRow[0].length;i++) {
			sum_weight += weightsColRow[0][i];
		}
		
		System.out.println("\nUsing Log Likelihood Ratio (LLR). ");
	}

	@Override
	public	void addPartition(Object o, int[] regionA, int[] regionB) { }

	@Override
	public	void initializeBeforePartition(Object flow) { }

	public	static void main(String[] args) {
		double[][] data = new double[][]{	{3},	{7},  	{8},   {5}, 	{7},	{2},	{8},	{10}	};
		double[][] dataDenominator = new double[1][];
		dataDenominator[0] = new double[]{100, 100, 100, 60, 60, 600, 600, 600};
		int[] ids = new int[]{0,1,2,3,4,5,6,7};
		MeasureMV_LLR llr = new MeasureMV_LLR();
		llr.setData(data, null, dataDenominator);
		
		// The cut at 3 gives A = {0,1,2} with counts summing to 18 over weight 300, and B with 32
		// over 1860.
		double llr1 = llr.calculateMeasureDifferenceIfCut(ids,0, 3, 3, 8)[0];
		double llr2 = llr.calculateMeasureDifferenceIfCut(ids,0, 5, 5, 8)[0];
		
		System.out.println("LLR diff (cut=3) = "+llr1);
		System.out.println("LLR diff (cut=5) = "+llr2);


		double iObZ = 199;
		double iPopZ = 13688;
		double iObT = 10524;
		double iPopT = 1000000;
		

	}

	@Override
	public void setInitialMeasure(int[] nodeIDs, int startInA, int endInAEX,
			int startInB, int endInBEX, boolean useSub) {
		
	}

	@Override
	public void updateMeasure(int[] nodeIDs, boolean fromAtoB,
			int[] newmoveOriginalID, boolean updateOnly) {
		
	}

	@Override
	public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startInA,
			int endInAEX, int startInB, int endInBEX, int[][] candidacyList,
			int[] leftRightRegionFlags, int[][] neighbors,
			int fromRegionID, int toRegionID) {
		return null;
	}

	@Override
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startInA,
			int endInAEX, int startInB, int endInBEX, int[][] candidacyList) {
		return null;
	}

}
