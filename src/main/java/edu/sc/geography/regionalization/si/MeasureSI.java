package edu.sc.geography.regionalization.si;

import edu.sc.geography.regionalization.Measure;
import edu.sc.geography.regionalization.RegUtil;

public abstract class MeasureSI implements Measure {

	public static final int THRESHOLD_ZERO = 0;
	public static final int THRESHOLD_MEAN = 111;
	public int thresholdType = THRESHOLD_ZERO;
	
	protected boolean debug=false;
	protected boolean undirected = false;
	
	public ExpectationSI ex;
	
	/**
	 * for debug purpose
	 */
	public void setDebug(boolean d){
		debug=d;
	}
	/**
	 * set whether the network is treated as undirected
	 */
	public void setUndirected(boolean mode){
		undirected = mode;
	}
	public boolean getUndirected() {
	    return undirected;
	}
	
	/**
	 * ex is assigned before preprocessData() is called, so subclasses can read the new data inside
	 * that hook.
	 */
	public void setData(ExpectationSI ex) {
	    this.ex = ex;
	    preprocessData();
	}
	public float[][] getOriginalDataMatrix() {
	    return ex.getActualFlows();
	}
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean use_subset) {
	    return ex.getBetweenUnitExpectationMatrix(nodeIDs, use_subset);
	}
	
	/**
	 * get the flow matrix for a set of nodes. the the order of the 
	 * reutrned matrix is by the ndoeIDs order
	 * @param nodeIDs
	 * @return the flow matrix (f_{ij})
	 */
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs) {
	    return ex.getBetweenUnitFlowMatrix(nodeIDs);
	}
	
	/**
	 * get the population
	 * @return the population array or null
	 */
	@Override
	public double[] getPopulation() {
	    return ex.getPopulation();
	}
	
	/**
	 * pre-process the data such as ranking
	 */
	protected void preprocessData() {
	}
	
	/**For AZP*/
	@Override
	public abstract double[] calculateMeasureDifferenceIfCut(int[]unitIDs, int startIdx, int endIdx,
				int fromRegion,int toRegion);

	/**For AZP on a subset of nodes*/
	public abstract double[] calculateMeasureDifferenceIfCutFromSubset(int[]unitIDs, int startIdx, int endIdx,
			int fromRegion,int toRegion);
	
	/**For AZP on a subset of nodes*/
	public abstract void processFlowMatrixSubset(int[] subsetIDs);

	public abstract double calculateBetweenRegionMeasure(int[] regionA, int startA, int endA,int[] regionB, int startB, int endB);
	public abstract double calculateWithinRegionMeasure(int[] region, int start, int end);
	
	public abstract double calculateBetweenUnitMeasure(int unitA, int unitB);

	/**For AZP on a subset of nodes*/
	public abstract double calculateBetweenUnitMeasureFromSubset(int unitA, int unitB);
	
	@Override
	public abstract boolean isToMinimizeForPartition();
	
	@Override
	public abstract boolean isDissimillarityForClustering();
	
	/**
	 * given the regionalization result, calculate the inter-region measure matrix
	 * (flow minus expected flow) after regionalization
	 * @param regResults
	 * @return the measure matrix, or null if the expectation model cannot be created
	 */
	public float[][] calculateMeasureMatrixForRegions(int[] regResults) {
		int[] regionDataIDs = new int[regResults.length];
		int[] regIdx = RegUtil.parseRegionResult(regResults, regionDataIDs);
		// regIdx holds numRegions+1 boundaries. Region i consists of regionDataIDs[regIdx[i]] up
		// to but excluding regionDataIDs[regIdx[i+1]].
		int numRegions = regIdx.length - 1;
		float[] regionPop = null;
		
		// get flows for regions         
		int[][] regions = new int[numRegions][];
		for (int i = 0; i < numRegions; i++){
			regions[i] = new int[regIdx[i+1]-regIdx[i]];
			System.arraycopy(regionDataIDs, regIdx[i], regions[i], 0, regions[i].length);
			if (ex.getPopulation() != null) {
			    // regionPop stays null when there is no population data, and that null is passed
			    // on to setFlowData.
			    if (regionPop == null) regionPop = new float[numRegions];
			    regionPop[i] = (float)ex.getRegionPopulation(regions[i], 0, regions[i].length);
			}
		}

		float[][] regionFlows = new float[numRegions][numRegions];
		for (int from = 0; from < numRegions; from++){
			for (int to = 0; to < numRegions; to++){
				// Within-region flows stay 0 here, unlike calculateFlowMatrixForRegions, which
				// fills the diagonal.
				if( from != to){
					regionFlows[from][to] = (float) ex.getBetweenRegionFlow( regions[from], 0, regions[from].length, regions[to], 0, regions[to].length);
				}
			}
		}
		// Here the new ex can be on the aggregated data
		try {
            // The same ExpectationSI subclass is created through its no-argument constructor and
            // fitted to the aggregated region flows. The expected flows are therefore computed at
            // region level, not summed from units.
            ExpectationSI newex = (ExpectationSI)ex.getClass().newInstance();
            newex.setFlowData(regionFlows, regionPop);
			
    
			float[][] regionMeasure = new float[numRegions][numRegions];
        		for (int a = 0; a < numRegions; a++) {
        		    // The diagonal is set to 1 rather than to a flow difference.
        		    regionMeasure[a][a] = 1f;
        			for (int b = a+1; b < numRegions; b++) {
        			    // Actual minus expected flow: a positive value means more flow than the
        			    // model predicts.
        			    regionMeasure[a][b] = regionFlows[a][b] - (float)newex.getBetweenUnitExpectation(a,b);
        			    regionMeasure[b][a] = regionFlows[b][a] - (float)newex.getBetweenUnitExpectation(b,a);
        			}
        		}
        
            return regionMeasure;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
		// This null is reached only when reflection fails. Other exceptions from the expectation
		// model propagate to the caller.
		return null;
	}	

	/**
	 * get an asymmetric inter-region flow matrix after partition.
	 * Input should be the flow data and output should be the aggregated flow matrix.
	 * Within-region flows are placed on the diagonal.
	 * @param regResults the regionalization result
	 * @return interaction matrix 
	 */
	public float[][] calculateFlowMatrixForRegions(int[] regResults) {
		int[] regionDataIDs = new int[regResults.length];
		int[] regIdx = RegUtil.parseRegionResult(regResults, regionDataIDs);
		int numRegions = regIdx.length - 1;
		
		// get flows for regions
		int[][] regions = new int[numRegions][];
		for (int i = 0; i < numRegions; i++){
			regions[i] = new int[regIdx[i+1]-regIdx[i]];
			System.arraycopy(regionDataIDs, regIdx[i], regions[i], 0, regions[i].length);
		}
		
		float[][] regionFlows = new float[numRegions][numRegions];
		for (int from = 0; from < numRegions; from++){
			for (int to = 0; to < numRegions; to++){
				if( from == to){ //edge values are also added in
					regionFlows[from][to] = (float) ex.getWithinRegionFlow(regions[from], 0, regions[from].length);
				} else {
					regionFlows[from][to] = (float) ex.getBetweenRegionFlow( regions[from], 0, regions[from].length, regions[to], 0, regions[to].length);
				}
			}
		}
		return regionFlows;
	}
	
	/**
	 *calculate a symmetric measure matrix of inter-region interactivities after partition, 
	 *with 1 along the diagonal.
	 * @param regionIndices the regionalization result
	 * @return interaction matrix, or null 
	 */
	public float[][] calculateMeasureMatrixForRegionsSymmetric(int[] regionIndices){
	    float[][] regionFlows = calculateMeasureMatrixForRegions(regionIndices);
	    if(regionFlows != null){
	        for(int a = 0; a < regionFlows.length; a++){
	            // The diagonal is set to 1 again, matching the symmetric contract.
	            regionFlows[a][a] = 1;
	            for(int b = a + 1; b < regionFlows[0].length; b++){
	                // Both directions are summed into each cell. Example: 3 and -1 become 2 in
	                // both cells.
	                regionFlows[a][b] = regionFlows[a][b] + regionFlows[b][a];
	                regionFlows[b][a] = regionFlows[a][b]; 
	            }
	        }
	        
	        return regionFlows;
	    } else {
	        return null;
	    }
	}
	
	@Override
	public abstract void addPartition(Object partition, int[] regionIDs, int[] regionIdx);
	@Override
	public abstract void initializeBeforePartition(Object p);

	/**
	 * 1: a better than b; -1: otherwise
	 */
	@Override
	public int compareMeasureValues(double measureValueOne, double measureValueTwo) {
		// Equal values return -1, so a tie never counts as better.
		if (isToMinimizeForPartition()) {//if a minimizer
			if (measureValueOne < measureValueTwo)//if a is less than b, means a is better
				return 1;				
				
			else return -1;
		}else{//if a maximizer
			if (measureValueOne > measureValueTwo)//if a is more than b, means a is better
				return 1;				
				
		 else return -1;
		}
	}//end method
	
	@Override
	public double getWorstInfinityMeasure() {
		// This returns the value that every real measure beats under compareMeasureValues, so it
		// can serve as a starting "best".
		if (isToMinimizeForPartition())
			return Double.POSITIVE_INFINITY;
		else
			return Double.NEGATIVE_INFINITY;
	}//end method

}
