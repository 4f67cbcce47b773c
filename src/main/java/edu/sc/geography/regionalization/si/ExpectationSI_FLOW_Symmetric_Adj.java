/*
 * Computes expected flows between spatial units under a symmetrized model. Each unit's margin is
 * half of everything it sends and receives, and the expected flow between distinct units a and b
 * is m_a*m_b/(F - Σm²/F), so with positive F the expectations over all ordered pairs of distinct
 * units add up to F. setFlowData must run first: it stores the flows, derives margins and
 * denominator, precomputes the full expectation matrix and seeds the subset margins.
 * processFlowMatrixSubset redoes margins and denominator for a subset of units.
 * setFlowAndExpectation, then updateFlowAndExpectation, keep per-unit totals toward two regions
 * (columns 0 and 1) that the WithRegion getters sum when scoring moves between them.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;
import java.util.Arrays;

public class ExpectationSI_FLOW_Symmetric_Adj implements ExpectationSI{
/**
 * The caller's flow matrix itself, indexed by unit ID; processFlowMatrix zeroes its diagonal in
 * place.
 */
private float[][] actualFlows;	
/**
 * Population converted to doubles; stays null when setFlowData receives no population.
 */
private double[] unitPopulation;
private double totalflow = 0;
/**
 * Per unit, half the sum of every flow it sends and receives; together the entries add up to
 * totalflow.
 */
private double[] marginalFlows;
private double marginSquareTotal = 0;
/**
 * F - Σm²/F, the divisor of every full expectation; positive infinity when the total flow is zero,
 * which drives expectations to 0.
 */
private double adjusteddenominator = 0;

/**
 * Expectation for every ordered unit pair from the full margins, filled by setFlowData and read by
 * getBetweenUnitExpectationMatrix when useSub is false.
 */
private double[][] fullExpectationMatrix;

//keep track of subset flows
	double[] subMarginalFlows;
	/**
	 * Divisor matching subMarginalFlows; setFlowAndExpectation also overwrites it when called with
	 * use_subset.
	 */
	double subAdjustedDenominator = 0;
//------------------ for measure swap evaluation
	private double[][] flowRegion;
	/**
	 * Sum of flows[u][v] over the units v of region A (column 0) or B (column 1).
	 */
	private double[][] flowRegion_ToRegion;
	/**
	 * Sum of flows[v][u] over the units v of each region, the mirror of the array above.
	 */
	private double[][] flowRegion_FromRegion;
	/**
	 * Same layout as flowRegion but holding expectations; the two arrays below split them by
	 * direction like the flow arrays.
	 */
	private double[][] expectationRegion;
	private double[][] expectationRegion_ToRegion;
	private double[][] expectationRegion_FromRegion; 
	
	
/**
 * Only announces the formula; the object holds no data until setFlowData is called.
 */
public ExpectationSI_FLOW_Symmetric_Adj() {
SystemOutput.println("Expectation Calculation:\n    ExpectationSI_FLOW_Symmetric_Adj {E=[(fa*fb)/(F*F - Sum(fi*fi)] * F}");
}
	 /**
	 * processes the flow matrix, and calculates derivative totals like the marginal sums and their squared sums,
	 * and the main denominator used to estimate unit pair expectations
	 */ 	 
	private void processFlowMatrix(){
		// Each unordered pair is visited once (k > i) and its two directed flows are split evenly
		// between both units. Example: flows of 4 one way and 2 back give temp 6, margins 3 and 3,
		// and F 6.
		int n = actualFlows.length;
		totalflow = 0;
		for(int i = 0; i < n; i++){
			  //flows within a unit are ignored
				actualFlows[i][i] = 0f;
				
				for(int k=i+1;k<n;k++){
					
					double flow1 = getActualFlow(i,k);
					double flow2 = getActualFlow(k,i);
					
					// Negative flows are reported but still included in the sums.
					if(flow1 < 0){
						System.err.println("flow [" + i + "][" + k + "] < 0:  " + flow1);					    
					}
					if(flow2 < 0){
						System.err.println("flow [" + k + "][" + i + "] < 0:  " + flow2);					    
					}
					
					double temp = flow1 + flow2;
					// marginalFlows is not reset here, so this relies on setFlowData allocating a
					// fresh zeroed array before the call.
					marginalFlows[i] += temp/2; 
					marginalFlows[k] += temp/2;
					totalflow += temp;
				}				
			}
		
		
		// With the example above, marginSquareTotal is 9 + 9 = 18.
		marginSquareTotal = 0;
		double checktotal = 0;
		for(int a = 0; a < n; a++){
			marginSquareTotal += marginalFlows[a] * marginalFlows[a];
			checktotal += marginalFlows[a];
		}
		
		// Zero total flow would divide by zero below; an infinite denominator sends the
		// expectations to 0 instead.
		if(totalflow==0){
			System.err.println("Warning: the total flow is 0 ");
			adjusteddenominator = Double.POSITIVE_INFINITY;
			return;
		}else if(Math.abs(checktotal - totalflow) > 0.1){
			System.err.println("Warning: total flow is wrong");
		}
		
		// Example: 6 - 18/6 = 3, so each direction of the pair expects 3*3/3 = 3, which is 6 in
		// all and matches F.
		adjusteddenominator = totalflow - marginSquareTotal/totalflow;		
	}
		
		
		
	@Override
	public double getBetweenUnitExpectation(int a, int b){
		// Self-pairs are 0, matching the zeroed diagonal, which keeps the sum over a ≠ b equal to
		// F.
		if(a == b) return 0;
		return marginalFlows[a] / adjusteddenominator * marginalFlows[b];		
	}
	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean useSub){
		// Entry [i][j] pairs nodeIDs[i] with nodeIDs[j]. Without the subset it copies from the
		// precomputed matrix; otherwise it recomputes from the subset margins, which
		// processFlowMatrixSubset must have prepared.
		int num = nodeIDs.length;
		double[][] exMatrix = new double[num][num]; 
		
		if(!useSub){
			for(int i = 0; i < num; i++){
				for(int j = 0; j < num; j++){
					 exMatrix[i][j] = fullExpectationMatrix[nodeIDs[i]][nodeIDs[j]];
				}
			}
			return exMatrix;
		}
		
		for(int i = 0; i < num; i++){
			for(int j = 0; j < num; j++){
				 exMatrix[i][j] = getBetweenUnitExpectationFromSubset(nodeIDs[i], nodeIDs[j]);
			}
		}
		
		return exMatrix;
	}
	
	@Override
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs){
		// Raw flows for the listed units in the given order; diagonal entries are 0 after
		// processing.
		int num = nodeIDs.length;
		double[][] flowMatrix = new double[num][num]; 
			for(int i = 0; i < num; i++){
				for(int j = 0; j < num; j++){
					flowMatrix[i][j] = getActualFlow(nodeIDs[i], nodeIDs[j]);
				}
			}
			
			return flowMatrix;
		}
	
	@Override
	public double getBetweenRegionExpectation(int[] regionA, int startIncA, int endExclA, int[] regionB, int startIncB, int endExclB){
		// Each unit expectation is a product of margins, so the sum over all pairs factors into (Σ
		// margins of A)(Σ margins of B)/denominator.
		double ex = 0;
		double flowA = 0;
		double flowB = 0;	
		
		for(int a = startIncA; a < endExclA; a++){
			flowA += marginalFlows[regionA[a]];
		}
		
		for(int b = startIncB; b < endExclB; b++){
			flowB += marginalFlows[regionB[b]];
		}
		ex = flowA * flowB/adjusteddenominator;		
        return ex;
	}
	
    @Override
	public double getWithinRegionExpectation(int[] region, int startInc, int endExcl){
    	// The square of the margin sum counts every ordered pair, including each unit with itself;
    	// subtracting Σm² removes those self-pairs. Example: margins 3 and 3 with denominator 3
    	// give (36 - 18)/3 = 6, the sum of the two unit expectations.
    	double ex = 0;
		double flowRow = 0;
		double flowCol = 0;
		double flowA2 = 0;
		
    	for(int a = startInc; a < endExcl; a++){        		  		        	
    		flowRow += marginalFlows[region[a]];
			flowCol += marginalFlows[region[a]];						
			flowA2 += marginalFlows[region[a]] * marginalFlows[region[a]];
        }
    	
        ex = (flowRow * flowCol - flowA2)/adjusteddenominator;
        return ex;
	}
	
    @Override
	public double getBetweenRegionFlow(
			int[] regionA, int startIncA, int endExclA, 
			int[] regionB, int startIncB, int endExclB){
		// Counts only flows from units of A to units of B, one direction.
		double flow = 0;
		for(int a = startIncA; a < endExclA; a++){  
			int unitA = regionA[a];
			for(int b = startIncB; b < endExclB; b++){          
				int unitB = regionB[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
			
		return flow;
	}
	
    

    @Override
	public double getWithinRegionFlow(int[] region, int startInc, int endExcl){
		// Each unit paired with itself adds 0 because the diagonal was zeroed; both directions of
		// every inside pair are counted.
		double flow = 0;
		for(int a = startInc; a < endExcl; a++){        		  		        	
			int unitA = region[a];
			for(int b = startInc; b < endExcl; b++){        		  		        	
				int unitB = region[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
			
		return flow;
	}
	
	
	@Override
	public float[][] getActualFlows(){
		// Returns the stored array itself, so changes made by the caller show up here.
		return actualFlows;
	}
	@Override
	public float getActualFlow(int unitA, int unitB){
		return actualFlows[unitA][unitB];
	}
	@Override
	public double[] getPopulation(){
		return unitPopulation;
	}
	@Override
	public double getPopulation(int unitID){
		return unitPopulation[unitID];
	}
	@Override
	public double getRegionPopulation(int[] region, int start, int end){
		double pop = 0;
		for(int a = start; a < end; a++){
			pop += getPopulation(region[a]);
		}
		return pop;
	}
	
	 /**
	  * Demonstration on small hand-built matrices. It runs the selected case through an
	  * ExpectationSI_FLOW and a MeasureSI_MODULARITY and prints the unit expectations, the region
	  * expectation and flow tables, and the measure matrix.
	  */
	 public static void main(String[] args){
		 float[][] flows1 = {
				{0,147,1,25,0,14,0,18,6,0,275,0,27,0,0}
				,{0,0,22,90,86,38,22,16,28,45,9,5,26,5,11}
				,{17,42,0,74,15,115,0,19,8,0,14,0,0,0,0}
				,{7,50,0,0,242,31,0,40,4,0,369,0,11,0,0}
				,{39,54,24,25,0,11,0,62,0,22,11,0,0,12,0}
				,{0,0,122,166,0,0,18,12,0,0,0,0,0,0,0}
				,{72,64,32,0,13,6,0,43,42,0,13,0,0,0,0}
				,{56,157,28,70,91,91,4,0,14,277,65,28,15,253,302}
				,{68,70,13,0,0,29,9,94,0,137,15,18,0,11,0}
				,{9,14,0,0,0,0,0,431,5,0,0,0,0,10,23}
				,{364,21,0,56,19,13,14,38,0,7,0,72,0,0,5}
				,{0,71,13,0,0,11,0,16,0,0,0,0,66,0,0}
				,{14,253,34,46,5,0,3,0,0,0,0,100,0,113,0}
				,{9,0,1,0,0,0,0,112,5,1,2,4,0,0,74}
				,{0,18,0,0,0,0,0,460,4,0,0,0,0,32,0}
				,};
				int[] regResults1 = {0,0,0,0,0,0,0,0,0,1,1,1,1,1,1};
				int[][] regions1 = {{0,1,2,3,4,5,6,7,8},{9,10,11,12,13,14}};
				float[] population1 = {43671,140415,29038,20826,51024,11714,21399,112249,36583,23988,39593,15922,27867,14254,14123};
				
//				CASE 1: aspatial trade patterns
				float[][] flows2 = {
						{0,1029601,28311.000f,28311.000f,0,0},
						{1029601,0,28311.000f,28311.000f,0,0},
						{22710.000f,22711.000f,0,2314157.000f,0,0},
						{22711.000f,22711.000f,2314156.000f,0,0,0},
						{0,0,50.000f,50.000f,0,154.000f},
						{0,0,50.000f,50.000f,154.000f,0}
				};
				int[] regResults2 = {0,0,1,1,0,0};
				int[][] regions2 = {{0,1,4,5},{2,3}};
				
//			CASE 1.2: moderate trade amongst each
			float[][] flows3 = {
					{0,1029601,28311.000f,28311.000f,0,0},
					{1029601,0,28311.000f,28311.000f,0,0},
					{28311.000f,28311.000f,0,2314157.000f,25000,25000},
					{28311.000f,28311.000f,2314156.000f,0,25000,25000},
					{0,0,25000,25000,0,1540000f},
					{0,0,25000,25000,1540000f,0}
			};
			int[] regResults3 = {0,0,1,1,2,2};
			int[][] regions3 = {{0,1},{2,3},{4,5}};
			
			// These lines pick which sample case is printed.
			float[][] flows = flows3;
			int[] regResults = regResults3;
			int[][] regions = regions3;	
			float[] population = null;
				ExpectationSI_FLOW ex = new ExpectationSI_FLOW();
				ex.setFlowData(flows, population);
				MeasureSI_MODULARITY m = new MeasureSI_MODULARITY();
				m.setData(ex);
				
				for(int i = 0; i < flows.length; i++){
					System.out.println();
					for(int k = 0; k < flows.length; k++){
						System.out.print(((float) ex.getBetweenUnitExpectation(i,k)) +  "\t");		
					}
				}

				float expectation = 0;
				System.out.println("\n\nEXPECTATION:");
		        for(int i = 0; i < regions.length; i++){
		        	System.out.println();
		        	for(int k = 0; k < regions.length; k++){
		        	// Diagonal cells use the within-region sums, the others the between-region
		        	// ones.
		        	if(i == k){
		        		expectation = (float) ex.getWithinRegionExpectation(regions[i], 0, regions[i].length);
		        	}else{
		        		expectation = (float) ex.getBetweenRegionExpectation(regions[i], 0, regions[i].length, regions[k], 0, regions[k].length);
		        	}		        	
		        	System.out.print(expectation +  "\t");
		        	}
		        }
		        
				System.out.println("\n\nActual Flows:");
		        for(int i = 0; i < regions.length; i++){
		        	System.out.println();
		        	for(int k = 0; k < regions.length; k++){
		        	if(i == k){
		        		expectation = (float) ex.getWithinRegionFlow(regions[i], 0, regions[i].length);
		        	}else{
		        		expectation = (float) ex.getBetweenRegionFlow(regions[i], 0, regions[i].length, regions[k], 0, regions[k].length);
		        	}		        	
		        	System.out.print(expectation +  "\t");
		        	}
		        }
		        
		        
				// regResults gives each unit's region index, in the same grouping as regions.
				float[][] measures = m.calculateMeasureMatrixForRegions(regResults);
				System.out.println("\n\nMeasure Matrix for Regions:");	   
		        for(int i = 0; i < regions.length; i++){
		        	System.out.println();
		        	for(int k = 0; k < regions.length; k++){		        			        	
		        	System.out.print(measures[i][k] +  "\t");
		        	}
		        }
	}
	@Override
	public void setUnitShapes(Shape[] shps) {
		
	}
	@Override
	public String toString(){
		 return "ExpextationSI_FLOW_sym_adj";
	}
	
	
	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs){
        // When the subset is as long as the full matrix, the subset values are reset to the full ones.
        // Right after setFlowData they equal the full ones.
        if (subsetGlobalIDs.length == actualFlows.length){             
            System.arraycopy(marginalFlows, 0, subMarginalFlows, 0, marginalFlows.length);
            subAdjustedDenominator = adjusteddenominator;
            return;
        } 
			// Only the subset's entries are reset, so afterwards only subset units hold subset
			// margins; other entries keep earlier values.
			for (int i = 0; i < subsetGlobalIDs.length; i++){
	        	subMarginalFlows[subsetGlobalIDs[i]] = 0;   
	        }
			
        // Totals are kept in float, so large sums round more coarsely than the double fields.
        float subTotalflow = 0;
        // Every ordered pair of distinct positions is visited, giving half of each directed flow
        // to both endpoints. Example: for units 2 and 5 with flows of 4 and 2 between them, both
        // margins become 3 and subTotalflow becomes 6.
        for (int i = 0; i < subsetGlobalIDs.length; i++){
        	for (int j = 0; j < subsetGlobalIDs.length; j++){
        		if (i == j) continue;
        		double flow = getActualFlow(subsetGlobalIDs[i],subsetGlobalIDs[j]);
        		subMarginalFlows[subsetGlobalIDs[i]] += flow/2; 
        		subMarginalFlows[subsetGlobalIDs[j]] += flow/2;
        		subTotalflow += flow;
        	}
        }
        float subTotalflow2 = 0;
        for(int i = 0; i <  subsetGlobalIDs.length ; i++){
        	subTotalflow2 += subMarginalFlows[subsetGlobalIDs[i]] * subMarginalFlows[subsetGlobalIDs[i]];
        }
            
        
        // Same zero guard as processFlowMatrix.
        if(subTotalflow == 0){
        	System.err.println("subTotalflow = 0");
        	subAdjustedDenominator = Double.POSITIVE_INFINITY;
        	return;
        }
        // The full-matrix formula F - Σm²/F, over the subset only.
        subAdjustedDenominator = subTotalflow - subTotalflow2/subTotalflow;
    }
	
	@Override
	public double getBetweenRegionExpectationFromSubset(int[] region1, int start1, int end1, int[] region2, int start2, int end2){
		// Same factorisation as getBetweenRegionExpectation, using the subset margins and
		// denominator.
		double ex = 0;
		double flowA = 0;
		double flowB = 0;	
		
		for(int i = start1; i < end1; i++){
			flowA += subMarginalFlows[region1[i]];
		}
		
		for(int j = start2; j < end2; j++){
			flowB += subMarginalFlows[region2[j]];
		}
		ex = flowA/subAdjustedDenominator * flowB;	
		
        return ex;
	}
	
	@Override
    public double getWithinRegionExpectationFromSubset(int[] region, int startInc, int endExcl){
    	// Same as getWithinRegionExpectation but with the subset margins and denominator.
    	double ex = 0;
		double flowRow = 0;
		double flowCol = 0;
		double flowA2 = 0;
    	for(int a = startInc; a < endExcl; a++){        		  		        	
    		flowRow += subMarginalFlows[region[a]];
			flowCol += subMarginalFlows[region[a]];						
			flowA2 += subMarginalFlows[region[a]] * subMarginalFlows[region[a]];
        }
    	
        ex = (flowRow * flowCol - flowA2)/subAdjustedDenominator;
        return ex;
	}

	@Override
	public void setFlowAndExpectation(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean use_subset) {
		
		// Rows are cleared for every unit so totals from an earlier pair of regions cannot leak
		// in. Regions A and B are the ranges [startIncA, endExclA) and [startIncB, endExclB) of
		// the one nodeIDs array.
		for(int i = 0; i < flowRegion.length; i++){
			Arrays.fill(flowRegion[i], 0.0);
			Arrays.fill(flowRegion_ToRegion[i], 0.0);
			Arrays.fill(flowRegion_FromRegion[i], 0.0);
		}
		
		for(int i = 0; i < expectationRegion.length; i++){
			Arrays.fill(expectationRegion[i], 0.0);
			Arrays.fill(expectationRegion_ToRegion[i], 0.0);
			Arrays.fill(expectationRegion_FromRegion[i], 0.0);
		}
		
		//units of region A with regions A and B
		for(int i = startIncA; i < endExclA; i++){
			// Each flows[i][j] is booked twice: in the sender's row under the receiver's region
			// and in the receiver's row under the sender's region.
			for(int j = startIncA; j < endExclA; j++){
				double flow = getActualFlow(nodeIDs[i],nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][0] += flow;
				flowRegion_FromRegion[nodeIDs[j]][0] += flow;
				flowRegion[nodeIDs[i]][0] += flow;
				flowRegion[nodeIDs[j]][0] += flow;
			}
			
			for(int j = startIncB; j < endExclB; j++){
				double flow = getActualFlow(nodeIDs[i],nodeIDs[j]);
				// Example: a unit u of A sending 5 to v in B and receiving 2 back ends with
				// flowRegion_ToRegion[u][1] = 5, flowRegion_FromRegion[u][1] = 2 and
				// flowRegion[u][1] = 7.
				flowRegion_ToRegion[nodeIDs[i]][1] += flow;
				flowRegion_FromRegion[nodeIDs[j]][0] += flow;
				flowRegion[nodeIDs[i]][1] += flow;
				flowRegion[nodeIDs[j]][0] += flow;
			}			
		}
		
		//units of region B with regions A and B
		for(int i = startIncB; i < endExclB; i++){
			for(int j = startIncA; j < endExclA; j++){
				double flow = getActualFlow(nodeIDs[i],nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][0] += flow;
				flowRegion_FromRegion[nodeIDs[j]][1] += flow;
				flowRegion[nodeIDs[i]][0] += flow;
				flowRegion[nodeIDs[j]][1] += flow;
			}
			
			for(int j = startIncB; j < endExclB; j++){
				double flow = getActualFlow(nodeIDs[i],nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][1] += flow;
				flowRegion_FromRegion[nodeIDs[j]][1] += flow;
				flowRegion[nodeIDs[i]][1] += flow;
				flowRegion[nodeIDs[j]][1] += flow;
			}
		}
		
		// The subset denominator must be set before the expectation loops, because
		// getBetweenUnitExpectation with use_subset divides by it. A and B together form the
		// subset.
		if(use_subset){			
			double subTotalflow = 0;
			double subMarginSquareTotal = 0;
			for(int i = startIncA; i < endExclA; i++){
				// subTotalflow is all flow among units of A and B; the square term multiplies each
				// unit's outflow by its inflow, a directed counterpart of Σm².
				subTotalflow += (flowRegion_ToRegion[nodeIDs[i]][0] + flowRegion_ToRegion[nodeIDs[i]][1]);
				subMarginSquareTotal += (flowRegion_ToRegion[nodeIDs[i]][1] + flowRegion_ToRegion[nodeIDs[i]][0]) * (flowRegion_FromRegion[nodeIDs[i]][1] + flowRegion_FromRegion[nodeIDs[i]][0]);
			}
							
			for(int i = startIncB; i < endExclB; i++){
				subTotalflow += (flowRegion_ToRegion[nodeIDs[i]][0] + flowRegion_ToRegion[nodeIDs[i]][1]);
				subMarginSquareTotal += (flowRegion_ToRegion[nodeIDs[i]][1] + flowRegion_ToRegion[nodeIDs[i]][0]) * (flowRegion_FromRegion[nodeIDs[i]][1] + flowRegion_FromRegion[nodeIDs[i]][0]);
			}
			// Zero flow inside the union would give 0/0, which is NaN; an infinite denominator
			// makes the expectations 0 instead.
			subAdjustedDenominator = (subTotalflow == 0) ? Double.POSITIVE_INFINITY : (subTotalflow - subMarginSquareTotal/subTotalflow);
		}
		
		double expectation = 0;
		
		//units of region A with regions A and B
		for(int i = startIncA; i < endExclA; i++){        		  		        	
			// Expectations are booked with the same two-sided scheme as flows. With use_subset a
			// pair's value is the first unit's outflow times the second's inflow over the subset
			// denominator; otherwise it is the full-margin product.
			for(int j = startIncA; j < endExclA; j++){
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);			
				expectationRegion[nodeIDs[i]][0] += expectation;
				expectationRegion[nodeIDs[j]][0] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
			}
			
			for(int j = startIncB; j < endExclB; j++){
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);			
				expectationRegion[nodeIDs[i]][1] += expectation;
				expectationRegion[nodeIDs[j]][0] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
			}
		}
		
		//units of region B with regions A and B
		for(int i = startIncB; i < endExclB; i++){		
			for(int j = startIncA; j < endExclA; j++){
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);			
				expectationRegion[nodeIDs[i]][0] += expectation;
				expectationRegion[nodeIDs[j]][1] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
			}
			
			for(int j = startIncB; j < endExclB; j++){
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);			
				expectationRegion[nodeIDs[i]][1] += expectation;
				expectationRegion[nodeIDs[j]][1] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
			}
		}		
	}

	@Override
	public void updateFlowAndExpectation(int[] nodeIDs,
			boolean fromAtoB,
			int[] lastmoveGlobalID,
			boolean use_sub) {	
		// After the units in lastmoveGlobalID move from A to B (fromAtoB) or back, each unit in
		// nodeIDs has its exchange with them shifted to the other column, without rebuilding
		// through setFlowAndExpectation.
		if(fromAtoB){
			for(int i = 0; i < lastmoveGlobalID.length; i ++){
				for(int j = 0; j < nodeIDs.length; j++){
					double flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
					double flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);					
					
					// flow1 is flows[moved][j] and flow2 is flows[j][moved], so To rows shift by
					// flow2 and From rows by flow1.
					double flowBetween = flow2 + flow1;
					
					flowRegion[nodeIDs[j]][0] -= flowBetween;
					flowRegion[nodeIDs[j]][1] += flowBetween;
					flowRegion_ToRegion[nodeIDs[j]][0] -= flow2;
					flowRegion_ToRegion[nodeIDs[j]][1] += flow2;
					flowRegion_FromRegion[nodeIDs[j]][0] -= flow1;
					flowRegion_FromRegion[nodeIDs[j]][1] += flow1;		
									
					// Only columns change, and each row's sum over both columns stays the same. So
					// the subset unit expectations, which read those sums, give the same values
					// before and after the shift. The subset denominator stays valid because the
					// union of A and B is unchanged.
					double expectationBetween =  getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub) + getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);
					expectationRegion[nodeIDs[j]][0] -= expectationBetween;
					expectationRegion[nodeIDs[j]][1] += expectationBetween;
					expectationRegion_ToRegion[nodeIDs[j]][0] -= getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_ToRegion[nodeIDs[j]][1] += getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][0] -= getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][1] += getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);					
				}
			}
			return;
		}
		
			// A move from B to A mirrors the branch above with the signs swapped.
			for(int i = 0; i < lastmoveGlobalID.length; i ++){
				for(int j = 0; j < nodeIDs.length; j++){
					double flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
					double flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);					
					
					double flowBetween = flow2 + flow1;
					
					flowRegion[nodeIDs[j]][0] += flowBetween;
					flowRegion[nodeIDs[j]][1] -= flowBetween;
					flowRegion_ToRegion[nodeIDs[j]][0] += flow2;
					flowRegion_ToRegion[nodeIDs[j]][1] -= flow2;
					flowRegion_FromRegion[nodeIDs[j]][0] += flow1;
					flowRegion_FromRegion[nodeIDs[j]][1] -= flow1;		
									
					double expectationBetween =  getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub) + getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);
					expectationRegion[nodeIDs[j]][0] += expectationBetween;
					expectationRegion[nodeIDs[j]][1] -= expectationBetween;
					expectationRegion_ToRegion[nodeIDs[j]][0] += getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_ToRegion[nodeIDs[j]][1] -= getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][0] += getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][1] -= getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);					
				}
			}
	}

	@Override
	public double getExpectationWithRegion(
			int[] candidacy, int startInc, int endExcl, 
			int candidateRegID, int regionID,
			boolean use_sub ) {
		// candidateRegID and regionID are column numbers: 0 for A, 1 for B.
		double expectation = 0;
		for(int i = startInc; i < endExcl; i++){
			expectation += expectationRegion[candidacy[i]][regionID];
		}
		
		// Each pair inside the candidate set was added to both of its units' rows, so it appears
		// twice in the sum. Subtracting twice the within expectation leaves only pairs between the
		// candidates and the rest of regionID.
		if(candidateRegID == regionID){
			expectation -= this.getWithinRegionExpectation(candidacy, startInc, endExcl, use_sub) * 2.0;
		}
		
		return expectation;
	}

	@Override
	public double getExpectationWithRegionDirectional(
			int[] candidacy, int startInc, int endExcl,
			int candidateRegID, int regionID, boolean use_sub,
			boolean candidateToRegion) {
		double expectation = 0;
		if(candidateToRegion){
			for(int i = startInc; i < endExcl; i++){
				expectation += expectationRegion_ToRegion[candidacy[i]][regionID];
			}
		}else{
			for(int i = startInc; i < endExcl; i++){
				expectation += expectationRegion_FromRegion[candidacy[i]][regionID];
			}
		}
		
		// Directional rows book a pair at one end only, so inside pairs appear once and are
		// subtracted once.
		if(candidateRegID == regionID){
			expectation -= this.getWithinRegionExpectation(candidacy, startInc, endExcl, use_sub);
		}
		
		return expectation;
	}

	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID) {
		double flow = 0;
		for(int i = startInc; i < endExcl; i++){
			flow += flowRegion[candidacy[i]][regionID];
		}
		
		// Same double counting as in getExpectationWithRegion, removed with twice the within flow.
		if(candidateRegID == regionID){
			flow -= getWithinRegionFlow(candidacy, startInc, endExcl) * 2.0;
		}
		
		return flow;
	}
	
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID) {
		// This overload subtracts nothing, so pairs inside the candidate set stay counted twice
		// when candidateRegID is their own region.
		double flow = 0;
		for(int i = startInc; i < endExcl; i++){
			flow += flowRegion[candidacy[i]][candidateRegID];
		}
		return flow;
	}

	@Override
	public double getFlowWithRegionDirectional(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID,
			boolean candidateToRegion) {
		
		double flow = 0;
		if(candidateToRegion){
			for(int i = startInc; i < endExcl; i++){
					flow += flowRegion_ToRegion[candidacy[i]][regionID];
			}
		}else{
			for(int i = startInc; i < endExcl; i++){
					flow += flowRegion_FromRegion[candidacy[i]][regionID];
			}		
		}
		
		if(candidateRegID == regionID){
			// Inside pairs appear once in directional rows, so the within flow is subtracted once.
			flow -= getWithinRegionFlow(candidacy, startInc, endExcl);
		}
		
		return flow;
	}
	
	private double getWithinRegionExpectation(int[] region, int startInc, int endExcl, boolean use_sub){
		// Under the subset, a unit's two margins are its outflow and inflow within A and B. The
		// sum of products over ordered pairs of distinct units is (Σ out)(Σ in) minus the
		// self-pair terms Σ out·in.
		if(use_sub){
	    	double ex = 0;
			double flowRow = 0;
			double flowCol = 0;
			double flowA2 = 0;
	    	for(int a = startInc; a < endExcl; a++){        		  		        	
	    		flowRow += flowRegion_ToRegion[region[a]][0] + flowRegion_ToRegion[region[a]][1];
				flowCol += flowRegion_FromRegion[region[a]][0] + flowRegion_FromRegion[region[a]][1];						
				flowA2 += (flowRegion_ToRegion[region[a]][0] + flowRegion_ToRegion[region[a]][1]) * (flowRegion_FromRegion[region[a]][0] + flowRegion_FromRegion[region[a]][1]);
	        }
	    	
	    	ex = (flowRow * flowCol - flowA2)/subAdjustedDenominator;
	        return ex;
		}
		
		// Without the subset this falls back to the full-margin within expectation.
		return this.getWithinRegionExpectation(region, startInc, endExcl);
	}
	
	private double getBetweenUnitExpectation(int a, int b, boolean useSub){
		// Under the subset this is out(a)·in(b)/subAdjustedDenominator, read from the flowRegion
		// rows, so setFlowAndExpectation must have filled them for a and b; otherwise it is the
		// symmetric full-margin product.
		if(a == b) return 0;
		if(useSub){
			double flowOut = 0;
			double flowIn = 0;

			flowOut = flowRegion_ToRegion[a][0] + flowRegion_ToRegion[a][1];
			flowIn = flowRegion_FromRegion[b][0] + flowRegion_FromRegion[b][1];
			
			return flowOut/subAdjustedDenominator * flowIn;
		}		
		return getBetweenUnitExpectation(a,b);		 			
	}

	@Override
	public double getBetweenUnitExpectationFromSubset(int a, int b) {
		// Subset counterpart of getBetweenUnitExpectation, meaningful after
		// processFlowMatrixSubset for a subset containing a and b.
		if(a == b) return 0;
		return subMarginalFlows[a] / subAdjustedDenominator * subMarginalFlows[b];	
	}

	@Override
	public double getBetweenRegionExpectationSymmetric(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		
		// The formula is symmetric in the two regions, so the average equals either order up to
		// rounding.
		double ex1 = getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
		double ex2 = getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);
		
		return (ex1+ex2)/2;
	}

	@Override
	public void setFlowData(float[][] flows, float[] population) {
	    	// A length mismatch returns before any field is touched, leaving earlier data in
	    	// place.
	    	if((population != null) && (flows.length != population.length)){
				SystemOutput.error("The flow matrix and population array do not match!");
				return;
			}
		
	    	int n = flows.length;
            // The array is stored without copying and processFlowMatrix zeroes its diagonal, so
            // the caller's matrix changes too.
            actualFlows = flows;            
            // Fresh zeroed margins are needed because processFlowMatrix adds into them.
            marginalFlows = new double[n];
            unitPopulation = null;
            // Kept as the other flow expectations keep it; the Even Size measure reads it.
            if (population != null) {
            	unitPopulation = new double[n];
            	for (int i=0; i<n; i++) unitPopulation[i] = population[i];
            }
            processFlowMatrix();
		
		// Two columns per unit, one for each region of a swap evaluation.
		flowRegion = new double[n][2];
		expectationRegion = new double[n][2];
		expectationRegion_ToRegion = new double[n][2];
		expectationRegion_FromRegion = new double[n][2];
		flowRegion_ToRegion = new double[n][2];
		flowRegion_FromRegion = new double[n][2];
		
        //for methods that take subsets of all available flow data
		subMarginalFlows = new double[n];
		// Seeds the subset margins with the full ones so subset getters work before any
		// processFlowMatrixSubset call.
		System.arraycopy(marginalFlows, 0, subMarginalFlows, 0, n); 
	
		// On a non-positive denominator only a message is printed, and subAdjustedDenominator
		// keeps its earlier value.
		if(adjusteddenominator <= 0){
			System.out.println("the adjusted denominator used to calcualte expected flows is not a positive number.");
		}else{
			subAdjustedDenominator = adjusteddenominator;
		}
		
		
		// Filled after the denominator is known, as n*n doubles, so memory grows with the square
		// of the unit count.
		fullExpectationMatrix = new double[n][n];
		for(int i = 0; i < n; i++){
			for(int j = 0; j < n; j++){
				fullExpectationMatrix[i][j] = getBetweenUnitExpectation(i,j);
			}
		}
	}

}
