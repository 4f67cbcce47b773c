/*
 * Computes expected unit-to-unit and region-to-region flows from a flow matrix, using each unit's
 * outgoing and incoming totals divided by F - Sum(out_i*in_i)/F, and compares them with the actual
 * flows. setFlowData must run first: it stores the matrix, derives the marginals and denominator
 * through processFlowMatrix, and fills a cached float expectation matrix. A second set of "sub"
 * marginals and a sub denominator can be recomputed for a subset of units, and the *FromSubset
 * queries read them. For local search, setFlowAndExpectation builds per-unit two-column tallies of
 * flow and expectation toward two index ranges. updateFlowAndExpectation then shifts those tallies
 * as units move between the ranges, and the get*WithRegion methods sum them per candidate group.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;
import java.util.Arrays;

/**
 * This expectation function uses an adjusted denominator:
 * Adj_denominator = F - Sum(fi*fi)/F where F is the total flow between all
 * units and fi*fi is the product of a unit's outgoing and incoming flows
 * 
 */
public class ExpectationSI_FLOW_Adjusted implements ExpectationSI
{
	//data
	private float[][] actualFlows;
	/**
	 * Stays null when setFlowData receives a null population, so the population getters then
	 * return null or throw NullPointerException.
	 */
	private double[] unitPopulation;	
	/**
	 * Sum of all off-diagonal flows, F; it is reset inside processFlowMatrix.
	 */
	private double totalflow = 0;
	/**
	 * Row sums: total outgoing flow of each unit. Indexed by global unit ID.
	 */
	private double[] marginalFlowsRow;
	/**
	 * Column sums: total incoming flow of each unit.
	 */
	private double[] marginalFlowsCol;
	/**
	 * Sum over units of outgoing times incoming total, the Sum(fi*fi) of the denominator.
	 */
	private double marginSquareTotal = 0;
	/**
	 * F - Sum(fi*fi)/F, or positive infinity when F is 0, which makes every expectation 0.
	 */
	private double adjusteddenominator = 0;
	/**
	 * Expectations for all ordered pairs, cached as float by setFlowData; it is read only on the
	 * non-subset path of getBetweenUnitExpectationMatrix.
	 */
	private float[][] fullExpectationMatrix;

	//supplementary data for local search recalculations
	double[] subMarginalFlowsRow;
	/**
	 * Indexed by global ID like the full marginals; processFlowMatrixSubset overwrites only the
	 * entries of the subset it receives, so the other entries keep earlier values.
	 */
	double[] subMarginalFlowsCol;
	/**
	 * Starts at 0 and is set by setFlowData only when the full denominator is positive.
	 */
	double subAdjustedDenominator = 0;
	
	/**
	 * Per unit, column 0 and column 1 hold flow with the units of the first (A) and second (B)
	 * index range given to setFlowAndExpectation, in both directions.
	 */
	private double[][] flowRegion;
	/**
	 * Flow from the unit into the A range (column 0) or the B range (column 1). The sum of both
	 * columns is that unit's outgoing marginal in subset mode.
	 */
	private double[][] flowRegion_ToRegion;
	/**
	 * Flow into the unit from each range. The sum of both columns is the incoming marginal in
	 * subset mode.
	 */
	private double[][] flowRegion_FromRegion;
	/**
	 * The expectation arrays mirror the three flow arrays above, with the same column meaning.
	 */
	private double[][] expectationRegion;
	private double[][] expectationRegion_ToRegion;
	private double[][] expectationRegion_FromRegion;
	
	public ExpectationSI_FLOW_Adjusted ()
	{
		// The printed form matches the code: [fa*fb/(F*F - S)]*F equals fa*fb/(F - S/F).
		SystemOutput.println("Expectation Calculation:\n" +
				"    ExpectationSI_FLOW_adj {E=[(fa*fb)/(F*F - Sum(fi*fi)] * F}");
	}
	
	/**
	 * Precondition: both marginal arrays are freshly zeroed, because the loop adds to them with
	 * +=; setFlowData allocates them just before calling this.
	 */
	private void processFlowMatrix()
	{
		int n = actualFlows.length;		
		totalflow = 0;
		for (int i = 0; i < n; i++)
		{
			// Writes into the caller's array, since setFlowData stores the reference and does not
			// copy it. Self-flow is excluded from every marginal and total.
			actualFlows[i][i] = 0;
			// Each unordered pair is visited once, and both directions are booked, so every
			// off-diagonal cell is counted exactly once.
			for (int j = i + 1; j < n; j++)
			{
				//marginals: row_sums = [sum_across_columns]
				float flow1 = getActualFlow(i, j);
				float flow2 = getActualFlow(j, i);
				// Negative flows are only reported; they are still added to the marginals.
				if (flow1 < 0)
					System.err.println("flow [" + i + "][" + j + "] < 0:  " + flow1);
				if (flow2 < 0)
					System.err.println("flow [" + j + "][" + i + "] < 0:  " + flow2);
				marginalFlowsRow[i] += flow1;
				marginalFlowsCol[j] += flow1;
				marginalFlowsRow[j] += flow2;
				marginalFlowsCol[i] += flow2;				
			}
		}		
		marginSquareTotal = 0;
		for (int i = 0; i < n; i++)
		{
			// Example: units a,b with a->b = 3 and b->a = 1 give rows [3,1] and columns [1,3], so
			// S = 3*1 + 1*3 = 6 and F = 4.
			marginSquareTotal += marginalFlowsRow[i] * marginalFlowsCol[i];
			totalflow += marginalFlowsRow[i];
		}

				
		if (Double.compare(totalflow, 0) == 0)
		{
			System.err.println("Warning: the total flow is 0, # of regions = " + n);
			adjusteddenominator = Double.POSITIVE_INFINITY;
		}
		else
			adjusteddenominator = totalflow - marginSquareTotal / totalflow;		
	}
	
	@Override
	public double getBetweenUnitExpectation(int a, int b)
	{
		if (a == b)
			return 0;
		// Outgoing marginal of a times incoming marginal of b, over the denominator. Dividing
		// first keeps intermediate values small.
		double expectation = marginalFlowsRow[a] / adjusteddenominator * marginalFlowsCol[b];
		return expectation;
	}
	
	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean useSub)
	{
		int num = nodeIDs.length;
		double[][] exMatrix = new double[num][num];
		// Without the subset flag, values come from the float cache, so they carry float
		// precision. With it, they are recomputed from the sub marginals of the last
		// processFlowMatrixSubset call.
		if(!useSub)
		{
			for(int i = 0; i< num; i++)
			{
				for(int j = 0; j< num; j++)
				{
					exMatrix[i][j] = fullExpectationMatrix[nodeIDs[i]][nodeIDs[j]];
				}
			}
			return exMatrix;
		}
		for(int i = 0; i< num; i++)
		{
			for(int j = 0; j< num; j++)
			{
				// Matrix indices are local positions in nodeIDs; the values come from global IDs.
				exMatrix[i][j] = getBetweenUnitExpectationFromSubset(nodeIDs[i], nodeIDs[j]);				
			}
		}
		return exMatrix;
	}
	
	@Override
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs)
	{
		int num = nodeIDs.length;
		double[][] flowMatrix = new double[num][num];
		for(int i = 0; i< num; i++)
		{
			for(int j = 0; j< num; j++)
			{
				flowMatrix[i][j] = getActualFlow(nodeIDs[i], nodeIDs[j]);
			}
		}
		return flowMatrix;
	}
	
	@Override
	public double getBetweenRegionExpectation(int regionA[], int startIncA, 
			int endExclA, int[] regionB, int startIncB, int endExclB)
	{		
		double ex = 0;
		double flowA = 0;
		double flowB = 0;
		for (int a = startIncA; a < endExclA; a++)
		{
			// For disjoint regions this equals the sum of getBetweenUnitExpectation over all pairs
			// from A to B, since the sum of products factors into product of sums.
			flowA += marginalFlowsRow[regionA[a]];
		}
		
		for (int b = startIncB; b < endExclB; b++)
		{
			flowB += marginalFlowsCol[regionB[b]];
		}		
		// Directional: rows of A and columns of B. The reverse direction needs the arguments
		// swapped, as getBetweenRegionExpectationSymmetric does.
		ex = flowA * flowB / adjusteddenominator;
	   return ex;
	}
	
	/**
	 * @param region: all unique nodeIDs that are within a region (contiguous)
	 * @param startInc = starting index of nodeIDs, incl.
	 * @param endExcl: ending index of nodeIDs, excl.
	 * @return expectation of flow between nodes in a region
	 */
	@Override
	public double getWithinRegionExpectation(int[] region, int startInc, int endExcl)
	{
		double ex = 0;
		double flowRow = 0;
		double flowCol = 0;
		double flowA2 =0;

		for(int a=startInc; a< endExcl; a++) 
		{	 
			flowRow += marginalFlowsRow[region[a]];
			flowCol += marginalFlowsCol[region[a]];
			// Sum of each unit's out*in term, subtracted below to drop the a==b pairs that the
			// product of sums includes.
			flowA2 += marginalFlowsRow[region[a]] * marginalFlowsCol[region[a]];
		}
		// Example: units with (out,in) of (3,1) and (1,3) give (4*4 - 6)/denominator = 10/2.5 = 4,
		// equal to 3.6 + 0.4.
		ex = (flowRow * flowCol - flowA2) / adjusteddenominator;
		return ex;
	}
	
	
	/**
	 * @param regionA: all unique nodeIDs that are within a region (contiguous, not nec.)
	 * @param regionB: all unique nodeIDs that are within a region (contiguous, not nec.)
	 * @return total flow from nodes in region A to nodes in region B
	 */
	@Override
	public double getBetweenRegionFlow(int regionA[], int startIncA, 
			int endExclA, int[] regionB, int startIncB, int endExclB)
	{
		double flow = 0;
		for (int a = startIncA; a < endExclA; a++)
		{
			int unitA = regionA[a];
			for (int b = startIncB; b < endExclB; b++)
			{
				int unitB = regionB[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
		return flow;
	}

	/**
	 * @param region: all unique nodeIDs that are within a region
	 * @return total flow from nodes to other nodes in the same region
	 */
	@Override
	public double getWithinRegionFlow(int[] region,  int startInc, int endExcl)
	{
		double flow = 0;
		for (int a = startInc; a < endExcl; a++)
		{
			int unitA = region[a];
			// Includes a==b cells, which processFlowMatrix has set to 0.
			for (int b = startInc; b < endExcl; b++)
			{
				int unitB = region[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
		return flow;
	}
	
	@Override
	public float[][] getActualFlows()
	{
		// Returns the stored array itself, with its diagonal zeroed.
		return this.actualFlows;
	}
	
	@Override
	public float getActualFlow(int unitA, int unitB)
	{
		return actualFlows[unitA][unitB];
	}
	
	@Override
	public double[] getPopulation()
	{
		return unitPopulation;
	}
	
	@Override
	public double getPopulation(int unitID)
	{
		return unitPopulation[unitID];
	}
	
	@Override
	public double getRegionPopulation(int[] region, int start, int end)
	{
		double pop = 0;
		// Sums over the half-open range [start, end) of global IDs in region.
		for(int a = start; a<end; a++)
		{
			pop += getPopulation(region[a]);
		}
		return pop;
	}
	
	public static void main(String[] args)
	{
		// Demonstration data: 15 units with directed flows, split into two regions of 9 and 6
		// units.
		float[][] flows = new float[][]{
				{0,147,1,25,0,14,0,18,6,0,275,0,27,0,0},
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
				{0,18,0,0,0,0,0,460,4,0,0,0,0,32,0}
				};
		
		int[] regionLabels = new int[]{0,0,0,0,0,0,0,0,0,1,1,1,1,1,1};
		// Refers to the same array as regionLabels; no copy is made.
		int[] regResults = regionLabels;

		// Lists the same split as regionLabels, one array of unit IDs per region.
		int[][] regions = new int[][]{{0,1,2,3,4,5,6,7,8},{9,10,11,12,13,14}};
		float[] population = new float[]{
				43671	,
				140415,	
				29038,	
				20826,	
				51024,	
				11714,	
				21399,	
				112249,
				36583,	
				23988,	
				39593,	
				15922,	
				27867,	
				14254,	
				14123	};		
		
		ExpectationSI_FLOW ex = new ExpectationSI_FLOW();
		ex.setFlowData(flows, population);
		MeasureSI_MODULARITY m = new MeasureSI_MODULARITY();
		// The measure is bound to ex, which setFlowData has already filled, before any measures
		// are asked for.
		m.setData(ex); 
		// Prints the unit-level expectation matrix, one row per origin unit.
		for(int i = 0; i< flows.length; i++)
		{
			System.out.println();
			for(int k  = 0; k <flows.length; k++) 
			{ 
				System.out.print(ex.getBetweenUnitExpectation(i, k) + "\t");
			}
		}
		
		float expectation = 0;
		System.out.println("\n\nEXPECTATION:");
		for(int i = 0; i<regions.length; i++)
		{
			System.out.println();
			for(int k = 0; k<regions.length; k++)
			{
				// Diagonal cells use the within-region formula; off-diagonal cells use the
				// directional between-region value from row region i to column region k.
				if(i == k)
					expectation = (float) ex.getWithinRegionExpectation(regions[i], 0, regions[i].length);
				else
					expectation = (float) ex.getBetweenRegionExpectation(regions[i], 0,
							regions[i].length, regions[k], 0, regions[k].length);
				System.out.print(expectation+ "\t");
			}
		}
		System.out.println("\n\nActual Flows:");
		for(int i = 0; i<regions.length; i++)
		{
			System.out.println();
			for(int k = 0; k<regions.length; k++)
			{
				if(i == k)
					expectation = (float) ex.getWithinRegionFlow(regions[i], 0, regions[i].length);
				else
					expectation = (float) ex.getBetweenRegionFlow(regions[i], 0,
							regions[i].length, regions[k], 0, regions[k].length);
				System.out.print(expectation + "\t");
			}
		}
		// The measure matrix is computed from the per-unit region labels, not from the regions
		// array.
		float[][] measures = m.calculateMeasureMatrixForRegions(regResults);
		System.out.println("\n\nMeasure Matrix for Regions:");
		for(int i = 0; i<regions.length; i++)
		{
			System.out.println();
			for(int k = 0; k<regions.length; k++)
			{
				System.out.print(measures[i][k] + "\t");
			}
		}
	}

	@Override
	public void setUnitShapes(Shape[] shps)
	{
		//nothing... 
	}
	
	@Override
	public String toString()
	{
		// Used as the label of this expectation model.
		return "ExpectationSI_FLOW_adj";
	}

	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs)
	{
		// A subset as large as the whole matrix resets the sub fields to the full marginals and
		// denominator.
		if(subsetGlobalIDs.length == actualFlows.length)
		{
			// The shortcut assumes that a subset as long as the matrix covers every unit.
			System.arraycopy(marginalFlowsRow, 0, subMarginalFlowsRow, 0, actualFlows.length);
			System.arraycopy(marginalFlowsCol, 0, subMarginalFlowsCol, 0, actualFlows.length);
			subAdjustedDenominator = adjusteddenominator;
			return;
		}
		//initialize:
		for(int i=0; i< subsetGlobalIDs.length;i++)
		{
			// Only subset entries are zeroed before the sums, which is enough because only those
			// entries are read for this subset.
			subMarginalFlowsRow[subsetGlobalIDs[i]] = 0;
			subMarginalFlowsCol[subsetGlobalIDs[i]] = 0;
		}		
		
		float subTotalflow = 0;
		for(int i = 0; i< subsetGlobalIDs.length; i++)
		{
			for(int j = 0; j<subsetGlobalIDs.length; j++)
			{
				// Skips self-pairs, matching the zero diagonal of the full marginals.
				if(i!=j)
				{
					float flow = getActualFlow(subsetGlobalIDs[i], subsetGlobalIDs[j]);
					// Flow to or from units outside the subset is ignored, so these marginals
					// describe the subset as if it were the whole network.
					subMarginalFlowsRow[subsetGlobalIDs[i]] += flow;
					subMarginalFlowsCol[subsetGlobalIDs[j]] += flow;
					// Summed in float, unlike the double totals of processFlowMatrix, so large
					// subsets can lose precision.
					subTotalflow += flow;	
				}
			}
		}
		
		float subTotalflow2 = 0;
		for(int i = 0; i<subsetGlobalIDs.length; i++)
		{			
			subTotalflow2 += subMarginalFlowsRow[subsetGlobalIDs[i]] * subMarginalFlowsCol[subsetGlobalIDs[i]];
		}		
		if (subTotalflow == 0)
		{
			System.err.println("subTotalflow = 0");
			subAdjustedDenominator = Double.POSITIVE_INFINITY;
		}
		else
			subAdjustedDenominator = subTotalflow - subTotalflow2/subTotalflow;
	}

	@Override
	public double getBetweenRegionExpectationFromSubset(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2)
	{
		double ex = 0;
		double flowA = 0;
		double flowB = 0;
		for (int i = start1; i < end1; i++)
		{
			flowA += subMarginalFlowsRow[region1[i]];
		}
		
		for (int j= start2; j < end2; j++)
		{
			flowB += subMarginalFlowsCol[region2[j]];
		}		
		// Same factoring as getBetweenRegionExpectation, but read from the sub marginals and sub
		// denominator.
		ex = flowA / subAdjustedDenominator * flowB;
	   return ex;		
	}

	@Override
	public double getWithinRegionExpectationFromSubset(int[] region,
			int startInc, int endExcl)
	{
		double ex = 0;
		double flowRow = 0;
		double flowCol = 0;
		double flowA2 =0;

		for(int a=startInc; a< endExcl; a++) 
		{	 
			flowRow += subMarginalFlowsRow[region[a]];
			flowCol += subMarginalFlowsCol[region[a]];
			flowA2 += subMarginalFlowsRow[region[a]] * subMarginalFlowsCol[region[a]];
		}
		// The subset form of the within-region formula: the product of summed sub marginals minus
		// each unit's own out*in term.
		ex = (flowRow * flowCol - flowA2) / subAdjustedDenominator;
		return ex;		
	}

	@Override
	public void setFlowAndExpectation(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, boolean use_subset)
	{
		// All tallies are cleared for every unit, not only for those in the ranges, so units
		// outside both ranges read 0 afterwards.
		for(int i = 0; i< flowRegion.length; i++)
		{
			Arrays.fill(flowRegion[i], 0);
			Arrays.fill(flowRegion_ToRegion[i], 0);
			Arrays.fill(flowRegion_FromRegion[i], 0);
		}
		for(int i = 0; i< expectationRegion.length; i++)
		{
			Arrays.fill(expectationRegion[i], 0);
			Arrays.fill(expectationRegion_ToRegion[i], 0);
			Arrays.fill(expectationRegion_FromRegion[i], 0);
		}			
		// X/i
		for(int i = startIncA; i<endExclA; i++)
		{
			//X/j
			for(int j = startIncA; j <endExclA; j++)
			{
				float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][0] += flow;
				flowRegion_FromRegion[nodeIDs[j]][0] += flow;
				// Each pair inside A adds its flow at both endpoints, so a pair counts twice in
				// flowRegion. The region getters subtract within-group flow twice to offset this.
				flowRegion[nodeIDs[i]][0] += flow;
				flowRegion[nodeIDs[j]][0] += flow;
				
			}
			// Y/j
			for (int j = startIncB; j <endExclB; j++)
			{
				float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][1] += flow;
				flowRegion_FromRegion[nodeIDs[j]][0] += flow;
				flowRegion[nodeIDs[i]][1] += flow;
				flowRegion[nodeIDs[j]][0] += flow;
			}
		}
		
		// Y/i
		for (int i= startIncB; i <endExclB; i++)
		{			
			// X/j
			for (int j = startIncA; j <endExclA; j++)
			{
				float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][0] += flow;
				flowRegion_FromRegion[nodeIDs[j]][1] += flow;
				flowRegion[nodeIDs[i]][0] += flow;
				flowRegion[nodeIDs[j]][1] += flow;
				
			}
			// Y/j 
			for (int j = startIncB; j <endExclB; j++)
			{
				float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
				flowRegion_ToRegion[nodeIDs[i]][1] += flow;
				flowRegion_FromRegion[nodeIDs[j]][1] += flow;
				flowRegion[nodeIDs[i]][1] += flow;
				flowRegion[nodeIDs[j]][1] += flow;
			}
		}
		// update total flows for candidate and region z 
		if(use_subset)
		{
			double subTotalflow = 0;
			double subMarginSquareTotal = 0;
			for(int i = startIncA; i<endExclA; i++)
			{
				// Each unit's outgoing total toward both ranges is summed into the subset F.
				subTotalflow += flowRegion_ToRegion[nodeIDs[i]][0] + flowRegion_ToRegion[nodeIDs[i]][1];
				subMarginSquareTotal += (flowRegion_ToRegion[nodeIDs[i]][1] + flowRegion_ToRegion[nodeIDs[i]][0]) * 
						(flowRegion_FromRegion[nodeIDs[i]][1] + flowRegion_FromRegion[nodeIDs[i]][0]);
			}
			for(int i = startIncB; i<endExclB; i++)
			{
				subTotalflow += flowRegion_ToRegion[nodeIDs[i]][0] + flowRegion_ToRegion[nodeIDs[i]][1];
				subMarginSquareTotal += (flowRegion_ToRegion[nodeIDs[i]][1] + flowRegion_ToRegion[nodeIDs[i]][0]) * 
						(flowRegion_FromRegion[nodeIDs[i]][1] + flowRegion_FromRegion[nodeIDs[i]][0]);
			}
			if (subTotalflow == 0)
				subAdjustedDenominator = Double.POSITIVE_INFINITY;
			else
				subAdjustedDenominator = subTotalflow - subMarginSquareTotal / subTotalflow;
		}
		// update expectations
		double expectation = 0;
		
		// X/i
		for(int i = startIncA; i<endExclA; i++)
		{
			//X/j
			for(int j = startIncA; j <endExclA; j++)
			{
				// In subset mode this reads the denominator set just above, so this loop must run
				// after it.
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);
				// The expectation tallies repeat the flow bookkeeping, so they follow the same
				// column rules.
				expectationRegion[nodeIDs[i]][0] += expectation;
				expectationRegion[nodeIDs[j]][0] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
			}
			// Y/j
			for (int j = startIncB; j <endExclB; j++)
			{
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);
				expectationRegion[nodeIDs[i]][1] += expectation;
				expectationRegion[nodeIDs[j]][0] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
			}
		}
		
		// Y/i
		for (int i= startIncB; i <endExclB; i++)
		{			
			// X/j
			for (int j = startIncA; j <endExclA; j++)
			{
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);
				expectationRegion[nodeIDs[i]][0] += expectation;
				expectationRegion[nodeIDs[j]][1] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
			}
			// Y/j 
			for (int j = startIncB; j <endExclB; j++)
			{
				expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], use_subset);
				expectationRegion[nodeIDs[i]][1] += expectation;
				expectationRegion[nodeIDs[j]][1] += expectation;
				expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
				expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
			}
		}		
	}

	@Override
	public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB,
			int[] lastmoveGlobalID, boolean use_sub)
	{
		// fromAtoB moves the units in lastmoveGlobalID from column 0 to column 1 of every listed
		// node's tallies; the else branch moves them back the other way.
		if(fromAtoB)
		{
			for(int i= 0; i<lastmoveGlobalID.length; i++)
			{
				for(int j = 0; j< nodeIDs.length; j++)
				{
					float flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
					float flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);
					// flow1 goes from the moved unit to node j, and flow2 from node j to the moved
					// unit; the undirected tally moves both together.
					double flowBetween = flow2+flow1;
					flowRegion[nodeIDs[j]][0] -= flowBetween;
					flowRegion[nodeIDs[j]][1] += flowBetween;
					
					// Node j's outgoing flow to the moved unit changes column, and the moved
					// unit's flow into j changes column in the From tally.
					flowRegion_ToRegion[nodeIDs[j]][0] -= flow2;
					flowRegion_ToRegion[nodeIDs[j]][1] += flow2;
					flowRegion_FromRegion[nodeIDs[j]][0] -= flow1;
					flowRegion_FromRegion[nodeIDs[j]][1] += flow1;
					
					// In subset mode these values depend only on the column sums of the To and
					// From tallies, and this shift leaves those sums unchanged. That is why
					// recomputing them after the flow update gives the same result.
					double expectationBetween = getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub) +
							getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
					expectationRegion[nodeIDs[j]][0] -= expectationBetween;
					expectationRegion[nodeIDs[j]][1] += expectationBetween;
					
					expectationRegion_ToRegion[nodeIDs[j]][0] -= getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					// The subset denominator is not recomputed here; it stays as
					// setFlowAndExpectation last set it.
					expectationRegion_ToRegion[nodeIDs[j]][1] += getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);					
					expectationRegion_FromRegion[nodeIDs[j]][0] -= getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][1] += getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);
					
				}
			}
		}
		else
		{
			for(int i= 0; i<lastmoveGlobalID.length; i++)
			{
				for(int j = 0; j< nodeIDs.length; j++)
				{
					float flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
					float flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);
					double flowBetween = flow2 + flow1;
					flowRegion[nodeIDs[j]][0] += flowBetween;
					flowRegion[nodeIDs[j]][1] -= flowBetween;
					
					flowRegion_ToRegion[nodeIDs[j]][0] += flow2;
					flowRegion_ToRegion[nodeIDs[j]][1] -= flow2;
					flowRegion_FromRegion[nodeIDs[j]][0] += flow1;
					flowRegion_FromRegion[nodeIDs[j]][1] -= flow1;
					
					double expectationBetween = getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub) + 
							getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
					expectationRegion[nodeIDs[j]][0] += expectationBetween;
					expectationRegion[nodeIDs[j]][1] -= expectationBetween;
					
					expectationRegion_ToRegion[nodeIDs[j]][0] += getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_ToRegion[nodeIDs[j]][1] -= getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][0] += getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
					expectationRegion_FromRegion[nodeIDs[j]][1] -= getBetweenUnitExpectation(lastmoveGlobalID[i],nodeIDs[j], use_sub);
				}
			}
		}
	}

	@Override
	public double getExpectationWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean use_sub)
	{
		double expectation = 0;
		for(int i = startInc; i< endExcl; i++){
			// Each unit's column holds expectation with the whole region, including with the other
			// candidates.
			expectation += expectationRegion[candidacy[i]][regionID];
		}
		if(candidateRegID == regionID)
			expectation	-= getWithinRegionExpectation(candidacy, startInc, endExcl, use_sub) * 2; //times 2 because within region counts for each unit in candidacy
		return expectation;
	}

	@Override
	public double getExpectationWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID,
			boolean use_sub, boolean candidateToRegion)
	{
		double expectation = 0;
		if (candidateToRegion)
			for(int i = startInc; i< endExcl; i++){
				expectation += expectationRegion_ToRegion[candidacy[i]][regionID];
			}
		else
			for(int i = startInc; i< endExcl; i++){
				expectation += expectationRegion_FromRegion[candidacy[i]][regionID];
			}
		// Directional tallies count each internal pair once per direction, so the within-group
		// value is subtracted only once here.
		if(candidateRegID == regionID)
			expectation	-= getWithinRegionExpectation(candidacy, startInc, endExcl, use_sub);
		return expectation;
	}


	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID)
	{
		double flow = 0;
		for(int i = startInc; i< endExcl; i++){
			flow += flowRegion[candidacy[i]][regionID];
		}
		// Same double subtraction as in getExpectationWithRegion, using actual flows.
		if(candidateRegID == regionID)
			flow	-= getWithinRegionFlow(candidacy, startInc, endExcl) * 2; //times 2 because within region counts for each unit in candidacy
		return flow;
	}

	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID)
	{
		double flow = 0;
		for(int i = startInc; i< endExcl; i++){
			// Unlike the five-argument overload, within-group flow is not removed, so internal
			// pairs stay double-counted.
			flow += flowRegion[candidacy[i]][candidateRegID];
		}
		return flow;
	}

	@Override
	public double getFlowWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID,
			boolean candidateToRegion)
	{
		double flow = 0;
		if (candidateToRegion)
			for(int i = startInc; i< endExcl; i++){
				flow += flowRegion_ToRegion[candidacy[i]][regionID];
			}
		else
			for(int i = startInc; i< endExcl; i++){
				flow += flowRegion_FromRegion[candidacy[i]][regionID];
			}
		// Removes flow among the candidates themselves, counted once in the directional tallies.
		if(candidateRegID == regionID)
			flow	-= getWithinRegionFlow(candidacy, startInc, endExcl);
		return flow;
	}
	
	private double getWithinRegionExpectation(int[] region, int startInc, int endExcl, boolean use_sub)
	{	
		if(use_sub)
		{
		double ex = 0;
		double flowRow = 0;
		double flowCol = 0;
		double flowA2 =0;

		for(int a=startInc; a< endExcl; a++) 
		{	 
			// In subset mode a unit's marginals are the sum of its two tally columns, so the
			// result follows the last setFlowAndExpectation call.
			flowRow += flowRegion_ToRegion[region[a]][0] + flowRegion_ToRegion[region[a]][1];
			flowCol += flowRegion_FromRegion[region[a]][0] + flowRegion_FromRegion[region[a]][1];
			flowA2 += (flowRegion_ToRegion[region[a]][0] + flowRegion_ToRegion[region[a]][1]) * (flowRegion_FromRegion[region[a]][0] + flowRegion_FromRegion[region[a]][1]);
		}
		ex = (flowRow * flowCol - flowA2) / subAdjustedDenominator;
		return ex;
		}
		else
			return getWithinRegionExpectation(region, startInc, endExcl);
	}
	
	private double getBetweenUnitExpectation(int a, int b, boolean useSub)
	{
		if (a == b)
			return 0;
		// if using removed node's data
		if (useSub)
		{			
			double flowOut = 0;
			double flowIn = 0;			
			// Outgoing total of a and incoming total of b over both ranges, divided by the subset
			// denominator that setFlowAndExpectation computed.
			flowOut = flowRegion_ToRegion[a][0] + flowRegion_ToRegion[a][1];
			flowIn = flowRegion_FromRegion[b][0] + flowRegion_FromRegion[b][1];
			return flowOut/ subAdjustedDenominator * flowIn;
		}
		//calculate normally if not using removed node's data
		else
			return getBetweenUnitExpectation(a, b);
	}
	
	@Override
	public double getBetweenUnitExpectationFromSubset(int a, int b)
	{
		if (a == b)	return 0;
		// Depends on processFlowMatrixSubset having been called for a set that contains a and b,
		// or on the initial copy made in setFlowData.
		return subMarginalFlowsRow[a] / subAdjustedDenominator * subMarginalFlowsCol[b];
	}

	@Override
	public double getBetweenRegionExpectationSymmetric(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2)
	{
		double ex1 = getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
		double ex2 = getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);
		// Example: a directional 3.6 one way and 0.4 the other average to 2.0.
		return (ex1+ex2) / 2;
	}

	@Override
	public void setFlowData(float[][] flows, float[] population)
	{
		// On a length mismatch the method returns before any field changes, so any earlier data
		// stays in force. A null population skips the check.
		if (population != null && flows.length != population.length)
		{
			SystemOutput.error("The flow matrix and population array do not match!");
			return;
		}				
		int n = flows.length;
		// The reference is kept, so processFlowMatrix zeroes the caller's diagonal and later
		// changes by the caller show up in every flow query.
		actualFlows = flows;
		marginalFlowsRow = new double[n];
		marginalFlowsCol = new double[n];
		
		if(population != null){
			unitPopulation = new double[n];
			for(int i = 0; i< population.length; i++)
			{
				unitPopulation[i] = population[i];
			}
		}
		else 
			unitPopulation = null;
		// Must follow allocation of the marginal arrays, which processFlowMatrix accumulates into.
		processFlowMatrix();
		
		// Tally arrays have two columns because local search compares only two regions at a time.
		flowRegion = new double[n][2];
		expectationRegion = new double[n][2];
		expectationRegion_ToRegion = new double[n][2];
		expectationRegion_FromRegion = new double[n][2];
		
		flowRegion_ToRegion = new double[n][2];
		flowRegion_FromRegion = new double[n][2];
		
		//nodes for local search recalculation
		subMarginalFlowsRow = new double[n];
		subMarginalFlowsCol = new double[n];
		// Until processFlowMatrixSubset runs, subset queries match the full ones.
		System.arraycopy(marginalFlowsRow, 0, subMarginalFlowsRow, 0, n);
		System.arraycopy(marginalFlowsCol, 0, subMarginalFlowsCol, 0, n);
		// When the full denominator is not positive, subAdjustedDenominator keeps its previous
		// value, which is 0 on a first call. A zero total flow gives infinity and takes the else
		// branch.
		if (adjusteddenominator <= 0)
			System.out.println("the adjusted denominator used to calcualte expected flows is not a positive number.");
		else
			subAdjustedDenominator = adjusteddenominator;
		
		// Computing this cache needs the denominator, so it comes after processFlowMatrix. It uses
		// n*n floats of memory.
		fullExpectationMatrix = new float[n][n];
		for(int i = 0; i< n; i++)
		{
			for(int j=0; j<n; j++){
				fullExpectationMatrix[i][j] = (float)getBetweenUnitExpectation(i, j);
			}
		}		
	}
}
