/*
 * Scores a pair of units or regions by how even their populations are: the smaller population
 * divided by the larger, so 1 means equal size and the value falls toward 0 as the sizes diverge.
 * Units use ex.getPopulation, and regions use ex.getRegionPopulation over a range of a nodeIDs
 * array. The cut difference is this between-region ratio for ranges A and B. The switch search
 * tries moving each candidate group across and keeps the move with the most even result. The total
 * and within-region measures return NaN, and the setup and update calls pass through to ex.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.util.SystemOutput;

public class MeasureSI_EVEN_SIZE extends MeasureSI implements MeasureForFineTuning{
	public MeasureSI_EVEN_SIZE(){
		SystemOutput.println("MEASURE SI:\n  Even Size ");
		
	}//end of constructor
	public String toString(){
		return "MEASURE SI:  Even Size";
	}
	public boolean isToMinimizeForPartition(){
		return false;
	}
	public boolean isDissimillarityForClustering(){
		return false;
	}
	
	//******************************calculateBetweenUnitMeasure**************************//
	
	public double calculateBetweenUnitMeasure(int idA, int idB) {
		  // Example: populations 30 and 50 give 0.6 in either ID order. Equal populations take the
		  // else branch and give 1; two zero populations give 0/0, which is NaN.
		  double popA = ex.getPopulation(idA);
		  double popB = ex.getPopulation(idB);
		  double ratio=0.0d;
		  if(popA < popB) {
			  ratio = popA / popB;
		  }
		  else {
			  ratio = popB/popA;
		  }
		  return ratio;
	}
    
	public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
	  return new double[]{calculateBetweenRegionMeasure(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)};
	}
	
	public double[] calculateMeasureDifferenceIfCutFromSubset(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
		return new double[]{calculateBetweenRegionMeasure(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)};
	}
	
	
	/*******************************CalculateTotalMeasure************************************/

	public double calculateTotalMeasure(int[][] nodeIDs, int[] regSizes){
		return Double.NaN;
	}
	
	
	public double calculateWithinRegionMeasure(int[] nodeIDs, int startInc, int endExcl) {
		return Double.NaN;
	}
	
	/***********************************calculateBetweenRegionMeasure***************************/

	public double calculateBetweenRegionMeasure(int[] regionA, int startIncA, int endExclA, 
			  int[] regionB, int startIncB, int endExclB) {
		
		  // Uses the same smaller-over-larger ratio as for units, but over the summed population
		  // of each range. Both cut-difference methods return it wrapped in a one-element array.
		  double popA = ex.getRegionPopulation(regionA, startIncA, endExclA);
		  double popB = ex.getRegionPopulation(regionB, startIncB, endExclB);
		  double ratio = 0.0;
		  if(popA < popB) {
			  ratio = popA / popB;
		  }
		  else {
			  ratio = popB / popA;
		  }
		  return ratio;
	}

	//used to detect a mismatched caller between initialization and partition
	private Object caller = new Object();

	/**
	 * The check compares by reference only, and a mismatch just prints a message. Before
	 * initializeBeforePartition runs, the field holds a private new Object, so every caller prints
	 * it.
	 */
	public void addPartition(Object caller, int[] regionA, int[] regionB){
		if(caller!=this.caller) SystemOutput.print("wrong caller in "+this);
	}
	public void initializeBeforePartition(Object caller){
		this.caller = caller;
	}
	
	boolean[] flags = new boolean[10000];
	
	public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy, boolean use_Sub, int regIdA, int regIdB) {
		// These are the populations of A and B before any move. Each candidate is judged against
		// these starting totals, not against the result of an earlier candidate.
		double initialPopA= ex.getRegionPopulation(nodeIDs,startIncA, endExclA);
		double initialPopB = ex.getRegionPopulation(nodeIDs,startIncB, endExclB);
		double popA = 0.0;
		double popB = 0.0;
		double initialRatio = 0.0;
		double ratio=0.0;
		// A tiny positive floor: a move is kept only if its ratio exceeds it, so a move that
		// leaves one side with zero population is never chosen.
		double bestRatio = 0.000000001;
		double popDiff = 0.0;
		// Held as a double because it is returned inside the double array.
		double bestDataID = -1.0;
		
		if(initialPopA < initialPopB) {
			  initialRatio = initialPopA / initialPopB;
		}
		else {
			initialRatio = initialPopB / initialPopA;
		}
		
		for(int c = startIncA; c<endExclA; c++) {
			if(candidacy[c]!=null){
				popDiff = 0.0;
				// popDiff is the summed population of every ID listed in candidacy[c], since the
				// whole group moves together.
				for(int i =0; i < candidacy[c].length; i++) {
					popDiff = popDiff + ex.getPopulation(candidacy[c][i]);
				}
				// Example: with A at 70 and B at 30, a group of 20 leaving A gives 50 and 50, a
				// ratio of 1.
				popA = initialPopA - popDiff;
				popB = initialPopB + popDiff;
				
				if(popA < popB) {
					  ratio = popA /popB;
				}
				else {
					ratio = popB / popA;
				}
				
				if(ratio > bestRatio) {
					bestRatio = ratio;
					bestDataID = c;
				}
			}
		}
		
		for(int c = startIncB; c<endExclB; c++) {
			if(candidacy[c]!=null){
				popDiff = 0.0;
				for(int i =0; i < candidacy[c].length; i++) {
					popDiff = popDiff + ex.getPopulation(candidacy[c][i]);
				}
				// A group from B shifts the population the other way.
				popA = initialPopA + popDiff;
				popB = initialPopB - popDiff;
				if(popA < popB) {
					  ratio = popA /popB;
				}
				else {
					ratio = popB / popA;
				}
				if(ratio > bestRatio) {
					bestRatio = ratio;
					bestDataID = c;
				
				}
			}
		}
	
		// The result is {position in nodeIDs, best ratio, best ratio minus the ratio before any
		// move}. With the numbers above, the gain is 1 - 30/70, about 0.571; it is negative when
		// the best move still worsens the balance. null means no ratio beat the floor.
		if(bestDataID != -1)
			return new double[] { bestDataID, bestRatio,bestRatio-initialRatio 
		};
	else
		return null;
	}

	/**********************getMeasureWithRegion*************************************/
	
	private double getMeasureWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID, boolean use_subset) {
		return Double.NaN;
	}
	
	/**********************setInitialMeasure*************************************/
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean use_subset) {
		ex.setFlowAndExpectation(nodeIDs,startIncA, endExclA, startIncB, endExclB, use_subset);
	}
	/*******************************updateMeasure*************************************/
	public void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean use_subset) {
		ex.updateFlowAndExpectation(nodeIDs,fromAtoB, lastmoveGlobalID, use_subset);
	}
	

	/***************************************processFlowMatrixSubset***************************/
	
	public void processFlowMatrixSubset(int[] subsetGlobalIDs){
		ex.processFlowMatrixSubset(subsetGlobalIDs);
	}
	
	/**********************calculateBetweenUnitMeasureFromSubset****************/
	@Override
	public double calculateBetweenUnitMeasureFromSubset(int k, int i) {
		
		  // Makes the same ex.getPopulation lookups as calculateBetweenUnitMeasure, so a given
		  // pair of IDs gets the same ratio here.
		  double popA = ex.getPopulation(k);
		  double popB = ex.getPopulation(i);
		  double ratio = 0.0d;
		  if(popA < popB) {
			  ratio = popA / popB;
		  }
		  else {
			  ratio = popB/popA;
		  }
		  return ratio;
	}
	
	/**********************findBestPossiblePairToSwitch****************/

	public double[] findBestPossiblePairToSwitch(int[] nodeIDs,int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy, int[] regionFlags, int[][] neighbors, int regIdA, int regIdB) {
		return null;
	}
	
	/**********************findObjectInBestPairToSwitch****************/
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy) {
		
			return null;
			
	}
}
