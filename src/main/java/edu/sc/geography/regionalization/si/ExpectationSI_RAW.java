package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;
import java.util.Arrays;

/**
 * ExpectationSI_RAW is used for test of objective function.
 * It always returns an expectation score of 0.
 * 
 * Note that spatial attributes are NOT currently considered in this classes.
 */

public class ExpectationSI_RAW implements ExpectationSI
{
	//Actual flow matrix between origin-destination pairs
	private float[][] actualFlows;
	//population of each node (unit)
	private double[] unitPopulation;
	
	//Marginal statistics for flows at the unit level
	private double[] marginalFlowsRow; //indicates outflows
	private double[] marginalFlowsCol; //indicates inflows
	
	private float[][] fullExpectationMatrix;  	//Full expectation matrix, zero-filled for the raw measure
	//The following are used in the processFlowMatrixSubset() method to keep a subset of the flow matrix calculations
	double[] subMarginalFlowsRow;
	double[] subMarginalFlowsCol;
	
	
	
	//Flow and expectation values for within and between regions
	//Different field used for different purposes
	private double[][] flowRegion; 					//Maintains most recent flow information for each region (total flows between move units and each region)
	private double[][] flowRegion_ToRegion;			//Maintains total flows between move units and each region going "out"
	private double[][] flowRegion_FromRegion;		//Maintains total flows between move units and each region coming "in"
	private double[][] expectationRegion; 			//Maintains most recent flow information for each region (total expectations between move units and each region)
	private double[][] expectationRegion_ToRegion;	//Maintains total expectations between move units and each region going "out"
	private double[][] expectationRegion_FromRegion;		//Maintains total expectations between move units and each region coming "in"
	
	
	public ExpectationSI_RAW()
	{
		// Announces the raw measure once, when it is created.
		SystemOutput.println("Expectation Calculation for 'Raw' measure:\n    ExpectationSI_RAW E=0 ");
	}
	
	/**
	 * Process the flow matrix into class fields.  Nothing is computed for the raw measure.
	 */
	private void processFlowMatrix()
	{
	}

	/**
	 * Expected flow between two units.  Always 0 for the raw measure.
	 * 
	 * @param origUnit
	 * @param destUnit
	 * @return
	 */
	@Override
	public double getBetweenUnitExpectation(int origUnit, int destUnit)
	{
		return 0;
	}
	
	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] unitIDs, boolean use_subset)
	{
		// The result is an all-zero square matrix the size of unitIDs; use_subset makes no
		// difference.
		int num = unitIDs.length;
		double[][] exMatrix = new double[num][num];
		for(int i = 0; i < num; i++)
		{
			for(int j = 0; j < num; j++)
			{
				exMatrix[i][j] = 0.0;
			}
		}
		return exMatrix;
	}
	
	@Override
	public double[][] getBetweenUnitFlowMatrix(int[] unitIDs)
	{
		// Rows and columns follow the order of unitIDs, and the diagonal holds self-flows. For
		// example, unitIDs {0, 1} on the test data gives {{0, 147}, {0, 0}}.
		int num = unitIDs.length;
		double[][] flowMatrix = new double[num][num];
		for(int i = 0; i < num; i++)
		{
			for(int j = 0; j < num; j++)
			{
				flowMatrix[i][j] = getActualFlow(unitIDs[i], unitIDs[j]);
			}
		}
		return flowMatrix;
	}
	
	
	
	/**
	 * Calculate the expected flow between two sets of regions.  Always 0 for the raw measure.
	 * 
	 * @param regionA
	 * @param startIncA
	 * @param endExclA
	 * @param regionB
	 * @param startIncB
	 * @param endExclB
	 */
	@Override
	public double getBetweenRegionExpectation(int[] regionA, int startIncA, int endExclA, int[] regionB, int startIncB, int endExclB)
	{
		double ex = 0;
		
		return ex;
	}
	
	
	/**
	 * Expected flow within one region.  Always 0 for the raw measure.
	 * 
	 * @param region
	 * @param startInc
	 * @param endExcl
	 * @return
	 */
	@Override
	public double getWithinRegionExpectation(int[] region, int startInc, int endExcl)
	{
		double ex = 0;
		
		return ex;
	}
	
	
	
	/**
	 * Calcualte the sum of flows between two regions
	 * 
	 * @param regionA
	 * @param startIncA
	 * @param endExclA
	 * @param regionB
	 * @param startIncB
	 * @param endExclB
	 * @return flow between two regions
	 */
	@Override
	public double getBetweenRegionFlow(int[] regionA, int startIncA, int endExclA, int[] regionB, int startIncB, int endExclB)
	{
		double flow = 0;
		// Both ranges are start-inclusive and end-exclusive. If the two regions share units, those
		// flows are counted.
		for(int a = startIncA; a < endExclA; a++)
		{
			int unitA = regionA[a];
			for(int b = startIncB; b < endExclB; b++)
			{
				int unitB = regionB[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
		return flow;
	}

	/**
	 * Sum total flows within one region
	 * 
	 * @param region
	 * @param startInc
	 * @param endExcl
	 * @return flow
	 */
	@Override
	public double getWithinRegionFlow(int[] region, int startInc, int endExcl)
	{
		double flow = 0;
		// Every ordered pair inside the range is summed, including each unit's self-flow.
		for(int a = startInc; a < endExcl; a++)
		{
			int unitA = region[a];
			for(int b = startInc; b < endExcl; b++)
			{
				int unitB = region[b];
				flow += getActualFlow(unitA, unitB);
			}
		}
		
		return flow;
	}




	/**
	 * Returns the flow matrix for the current data set.
	 * @return flows matrix
	 */
	@Override
	public float[][] getActualFlows()
	{
		return actualFlows;
	}

	/**
	 * Returns the numeric flow for an origin-destination pair.
	 * 
	 * @param unitA origin ID
	 * @param unitB destination ID
	 * @return numeric value of the flow
	 */
	@Override
	public float getActualFlow(int unitA, int unitB)
	{
		// The first index is the origin and the second the destination, so the matrix need not be
		// symmetric.
		return actualFlows[unitA][unitB];
	}
	
	
	
	/**
	 * Return the population of all units.
	 * @return
	 */
	@Override
	public double[] getPopulation()
	{
		return unitPopulation;
	}
	
	/**
	 * Get population for unit
	 * @param unitID
	 * @return
	 */
	@Override
	public double getPopulation(int unitID)
	{
		return unitPopulation[unitID];
	}

	
	/**
	 * return the sum population for units in the region
	 * @param region
	 * @param start
	 * @param end
	 * @return
	 */
	@Override
	public double getRegionPopulation(int[] region, int start, int end)
	{
		double pop = 0;
		// The end index is exclusive. For example, test region 1 (units 9 to 14) sums to 135747.
		for(int a = start; a < end; a++)
		{
			pop += getPopulation(region[a]);
		}
		
		return pop;
	}

	
	
	//########   TEST AREA   ############
	public static void main(String[] args)
	{
		float[][] flows = new float[][]{
				{0.0f,147.0f,1.0f,25.0f,0.0f,14.0f,0.0f,18.0f,6.0f,0.0f,275.0f,0.0f,27.0f,0.0f,0.0f},
				{0.0f,0.0f,22.0f,90.0f,86.0f,38.0f,22.0f,16.0f,28.0f,45.0f,9.0f,5.0f,26.0f,5.0f,11.0f},
				{17.0f,42.0f,0.0f,74.0f,15.0f,115.0f,0.0f,19.0f,8.0f,0.0f,14.0f,0.0f,0.0f,0.0f,0.0f},
				{7.0f,50.0f,0.0f,0.0f,242.0f,31.0f,0.0f,40.0f,4.0f,0.0f,369.0f,0.0f,11.0f,0.0f,0.0f},
				{39.0f,54.0f,24.0f,25.0f,0.0f,11.0f,0.0f,62.0f,0.0f,22.0f,11.0f,0.0f,0.0f,12.0f,0.0f},
				{0.0f,0.0f,122.0f,166.0f,0.0f,0.0f,18.0f,12.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f},
				{72.0f,64.0f,32.0f,0.0f,13.0f,6.0f,0.0f,43.0f,42.0f,0.0f,13.0f,0.0f,0.0f,0.0f,0.0f},
				{56.0f,157.0f,28.0f,70.0f,91.0f,91.0f,4.0f,0.0f,14.0f,277.0f,65.0f,28.0f,15.0f,253.0f,302.0f},
				{68.0f,70.0f,13.0f,0.0f,0.0f,29.0f,9.0f,94.0f,0.0f,137.0f,15.0f,18.0f,0.0f,11.0f,0.0f},
				{9.0f,14.0f,0.0f,0.0f,0.0f,0.0f,0.0f,431.0f,5.0f,0.0f,0.0f,0.0f,0.0f,10.0f,23.0f},
				{364.0f,21.0f,0.0f,56.0f,19.0f,13.0f,14.0f,38.0f,0.0f,7.0f,0.0f,72.0f,0.0f,0.0f,5.0f},
				{0.0f,71.0f,13.0f,0.0f,0.0f,11.0f,0.0f,16.0f,0.0f,0.0f,0.0f,0.0f,66.0f,0.0f,0.0f},
				{14.0f,253.0f,34.0f,46.0f,5.0f,0.0f,3.0f,0.0f,0.0f,0.0f,0.0f,100.0f,0.0f,113.0f,0.0f},
				{9.0f,0.0f,1.0f,0.0f,0.0f,0.0f,0.0f,112.0f,5.0f,1.0f,2.0f,4.0f,0.0f,0.0f,74.0f},
				{0.0f,18.0f,0.0f,0.0f,0.0f,0.0f,0.0f,460.0f,4.0f,0.0f,0.0f,0.0f,0.0f,32.0f,0.0f}
		};
		
		// These labels match the two arrays in regions: units 0 to 8 in region 0 and 9 to 14 in
		// region 1.
		int[] regResults = new int[]{
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			1,
			1,
			1,
			1,
			1,
			1
		};
		
		int[][] regions = new int[2][];
		regions[0] = new int[]{0,1,2,3,4,5,6,7,8};
		regions[1] = new int[]{9,10,11,12,13,14};
		
		float[] population = new float[]{
				43671.0f,
				140415.0f,
				29038.0f,
				20826.0f,
				51024.0f,
				11714.0f,
				21399.0f,
				112249.0f,
				36583.0f,
				23988.0f,
				39593.0f,
				15922.0f,
				27867.0f,
				14254.0f,
				14123.0f
		};

		// The test runs with ExpectationSI_FLOW, so the printed expectations come from that class,
		// not from this one.
		ExpectationSI_FLOW ex = new ExpectationSI_FLOW();
		
		
		ex.setFlowData(flows, population);
		MeasureSI_MODULARITY measure = new MeasureSI_MODULARITY();
		measure.setData(ex);
		

		
		//print out grid of expectations
		
		for(int i = 0; i < flows.length; i++)
		{
			System.out.println();
			for(int k = 0; k < flows.length; k++)
			{
				System.out.print(ex.getBetweenUnitExpectation(i, k) + "\t");
			}
		}

		
		
		
 	   	float expectation = 0;
 	   	System.out.println("\n\nEXPECTATION:");
 	   	for(int i = 0; i < regions.length; i++)
 	   	{
 	   		System.out.println();
 	 	 	for(int k = 0; k < regions.length; k++)
 	 	 	{
 	 	 		if(i == k)
 	 	 		{
 	 	 			expectation = (float)ex.getWithinRegionExpectation(regions[i], 0, regions[i].length);
 	 	 		}
 	 	 		else
 	 	 		{
 		 	 		expectation = (float)ex.getBetweenRegionExpectation(regions[i], 0,  regions[i].length, regions[k], 0, regions[k].length);
 	 	 		}
 	 	 		System.out.print(expectation + "\t");
 	 		}
 	   	}

 	   	System.out.println("\n\nActual Flows:");
 	   	for(int i = 0; i < regions.length; i++)
 	   	{
 	   		System.out.println();
 	 	 	for(int k = 0; k < regions.length; k++)
 	 	 	{
 	 	 		if(i == k)
 	 	 		{
 	 	 			expectation = (float)ex.getWithinRegionFlow(regions[i], 0, regions[i].length);
 	 	 		}
 	 	 		else
 	 	 		{
 		 	 		expectation = (float)ex.getBetweenRegionFlow(regions[i], 0,  regions[i].length, regions[k], 0, regions[k].length);
 	 	 		}
 	 	 		System.out.print(expectation + "\t");
 	 		}
 	   	}
 	   	
	  	float[][] measures = measure.calculateMeasureMatrixForRegions(regResults);
	  	System.out.println("\n\nMeasure Matrix for Regions:");
 	   	for(int i = 0; i < regions.length; i++)
 	   	{
 	   		System.out.println();
 	 	 	for(int k = 0; k < regions.length; k++)
 	 	 	{
 	 	 		System.out.print(measures[i][k] + "\t");
 	 	 	}
 	 	}
	}

	
	@Override
	public void setUnitShapes(Shape[] shps)
	{

	}
	
	@Override
	public String toString()
	{
		return "ExpectationSI_RAW";
	}

	@Override
	public void processFlowMatrixSubset(int[] subset) 
	{
    	// A subset covering every unit returns at once, leaving the sub-marginals as they are.
    	if(subset.length == actualFlows.length)
    	{
    		//Full study area: nothing to recompute
    		return;
    	}
    		
		// Only subset entries are cleared and rebuilt; entries for other units keep their old
		// values. A unit listed twice in the subset has its flows counted more than once.
		for(int i = 0; i < subset.length; i++)
		{
			subMarginalFlowsRow[subset[i]] = 0;
			subMarginalFlowsCol[subset[i]] = 0;
		}
		
		float subTotalflow = 0;
		for(int i = 0; i < subset.length; i++)
		{
			for(int j = 0; j < subset.length; j++)
			{
				// Self-flows are left out of the sub-marginals.
				if(i == j)
					continue;
				
				float flow = getActualFlow(subset[i], subset[j]);
				subMarginalFlowsRow[subset[i]] += flow;
				subMarginalFlowsCol[subset[j]] += flow;
				subTotalflow += flow;
			}
		}
	}
	
	@Override
	public double getBetweenRegionExpectationFromSubset(int[] region1, int start1, int end1, int[] region2, int start2, int end2) 
	{
		double ex = 0;
		
		return ex;
	}

	@Override
	public double getWithinRegionExpectationFromSubset(int[] region, int startInc, int endExcl) 
	{
		double ex = 0;
		
		return ex;
	}

	/**
	 * Rebuilds the per-unit totals for a two-region split. Units at candidacy[startInc1, endExcl1)
	 * form region 0, units at candidacy[startInc2, endExcl2) form region 1, and column r of each
	 * table is the flow between that unit and region r.
	 */
	@Override
	public void setFlowAndExpectation(int[] candidacy, int startInc1, int endExcl1, int startInc2, int endExcl2, boolean use_subset) 
	{
		//reset all the flows and expectations
		for(int i=0;i<flowRegion.length;i++)
		{
			Arrays.fill(flowRegion[i], 0);
			Arrays.fill(flowRegion_ToRegion[i], 0);
			Arrays.fill(flowRegion_FromRegion[i], 0);
		}
		for(int i=0;i<expectationRegion.length;i++)
		{
			Arrays.fill(expectationRegion[i], 0);
			Arrays.fill(expectationRegion_ToRegion[i], 0);
			Arrays.fill(expectationRegion_FromRegion[i], 0);
		}
		
		//set initial flow for the 2 regions
		for(int i=startInc1;i<endExcl1;i++)
		{
			for(int j=startInc1;j<endExcl1;j++)
			{
				float flow = getActualFlow(candidacy[i], candidacy[j]);
				// flowRegion gets each flow at both ends, so a unit's self-flow (i == j) is added
				// twice to its own entry. ToRegion is keyed by origin and FromRegion by
				// destination.
				this.flowRegion_ToRegion[candidacy[i]][0] += flow;
				this.flowRegion_FromRegion[candidacy[j]][0] += flow;
				this.flowRegion[candidacy[i]][0] += flow;
				this.flowRegion[candidacy[j]][0] += flow;
			}
			for(int j=startInc2;j<endExcl2;j++)
			{
				float flow = getActualFlow(candidacy[i], candidacy[j]);
				this.flowRegion_ToRegion[candidacy[i]][1] += flow;
				this.flowRegion_FromRegion[candidacy[j]][0] += flow;
				this.flowRegion[candidacy[i]][1] += flow;
				this.flowRegion[candidacy[j]][0] += flow;
			}
		}
		for(int i=startInc2;i<endExcl2;i++)
		{
			for(int j=startInc1;j<endExcl1;j++)
			{
				float flow = getActualFlow(candidacy[i], candidacy[j]);
				this.flowRegion_ToRegion[candidacy[i]][0] += flow;
				this.flowRegion_FromRegion[candidacy[j]][1] += flow;
				this.flowRegion[candidacy[i]][0] += flow;
				this.flowRegion[candidacy[j]][1] += flow;
			}
			for(int j=startInc2;j<endExcl2;j++)
			{
				float flow = getActualFlow(candidacy[i], candidacy[j]);
				this.flowRegion_ToRegion[candidacy[i]][1] += flow;
				this.flowRegion_FromRegion[candidacy[j]][1] += flow;
				this.flowRegion[candidacy[i]][1] += flow;
				this.flowRegion[candidacy[j]][1] += flow;
			}
		}
	}
	
	@Override
	public void updateFlowAndExpectation(int[] nodeIDs, boolean addToRegion2, int[] lastMoveIDs, boolean useSubset)
	{
		// lastMoveIDs have just changed region, so for every node the flow with them is moved from
		// one region column to the other. For example, with 5 from a moved unit into a node and 3
		// back, the node's flowRegion entry drops 8 in column 0 and gains 8 in column 1. This is
		// only correct after setFlowAndExpectation has built the tables.
		if(addToRegion2)
		{
			for(int i=0;i<lastMoveIDs.length;i++)
			{
				for(int j=0;j<nodeIDs.length;j++)
				{
					double flowMergedBetween;
					float flowMergedBetween_From = getActualFlow(lastMoveIDs[i], nodeIDs[j]);
					float flowMergedBetween_To = getActualFlow(nodeIDs[j], lastMoveIDs[i]);
					flowMergedBetween = flowMergedBetween_To + flowMergedBetween_From;
					flowRegion[nodeIDs[j]][0] -= flowMergedBetween;
					flowRegion[nodeIDs[j]][1] += flowMergedBetween;
					flowRegion_ToRegion[nodeIDs[j]][0] -= flowMergedBetween_To;
					flowRegion_ToRegion[nodeIDs[j]][1] += flowMergedBetween_To;
					flowRegion_FromRegion[nodeIDs[j]][0] -= flowMergedBetween_From;
					flowRegion_FromRegion[nodeIDs[j]][1] += flowMergedBetween_From;
				}
			}
		}
		else //reduce from region 2, so it will go to region 1
		{
			for(int i=0;i<lastMoveIDs.length;i++)
			{
				for(int j=0;j<nodeIDs.length;j++)
				{
					double flowMergedBetween;
					float flowMergedBetween_From = getActualFlow(lastMoveIDs[i], nodeIDs[j]);
					float flowMergedBetween_To = getActualFlow(nodeIDs[j], lastMoveIDs[i]);
					flowMergedBetween = flowMergedBetween_To + flowMergedBetween_From;
					flowRegion[nodeIDs[j]][0] += flowMergedBetween;
					flowRegion[nodeIDs[j]][1] -= flowMergedBetween;
					flowRegion_ToRegion[nodeIDs[j]][0] += flowMergedBetween_To;
					flowRegion_ToRegion[nodeIDs[j]][1] -= flowMergedBetween_To;
					flowRegion_FromRegion[nodeIDs[j]][0] += flowMergedBetween_From;
					flowRegion_FromRegion[nodeIDs[j]][1] -= flowMergedBetween_From;
				}
			}
		}
	}
	
	@Override
	public double getExpectationWithRegion(int[] regionTemp0, int startIncTemp0, int endExclTemp0, int idTemp0, int idTemp1, boolean use_subset)
	{
		double expectation = 0;
		
		return expectation;
	}
	
	@Override
	public double getExpectationWithRegionDirectional(int[] region1, int start1, int end1, int idRegion1, int region0, boolean use_subset, boolean candidateToRegion)
	{
		double expectation = 0;
		
		return expectation;
	}
	
	
	@Override
	public double getFlowWithRegion(int[] region1, int start1, int end1, int idRegion1, int idRegion2)
	{
		double flowBetweenToRegion=0;
		for (int i=start1;i<end1;i++)
		{
			flowBetweenToRegion += flowRegion[region1[i]][idRegion2];
		}
		// Every flow inside region1 appears in the sum at both its origin and its destination, so
		// twice the within-region flow is removed when both ids name the same region.
		if(idRegion1==idRegion2)
			flowBetweenToRegion -= getWithinRegionFlow(region1,start1,end1)*2;
		
		return flowBetweenToRegion;
	}

	@Override
	public double getFlowWithRegion(int[] region1, int start1, int end1, int idRegion1)
	{
		double flowBetweenToRegion=0;
		for (int i=start1;i<end1;i++)
		{
			flowBetweenToRegion += flowRegion[region1[i]][idRegion1];
		}
		return flowBetweenToRegion;
	}
	
	@Override
	public double getFlowWithRegionDirectional(int[] region1, int start1, int end1, int idRegion1, int idRegion2, boolean candidateToRegion)
	{
		double flow = 0;
		if(candidateToRegion)
		{
			for (int i=start1;i<end1;i++)
			{
				flow += flowRegion_ToRegion[region1[i]][idRegion2];
			}
		}
		else
		{
			for (int i=start1;i<end1;i++)
			{
				flow += flowRegion_FromRegion[region1[i]][idRegion2];
			}
		}
		// A directional table counts each internal flow once, at its origin for ToRegion or its
		// destination for FromRegion, so the within-region flow is removed once.
		if(idRegion1==idRegion2)
			flow -= getWithinRegionFlow(region1,start1,end1);
		return (flow);
	}


	private double getWithinRegionExpectation(int[] region_candidacy, int startInc, int endExcl, boolean wantEstimated)
	{
		double ex = 0;
		
		return ex;
	}

	private double getBetweenUnitExpectation(int a, int b, boolean anything)
	{
		return 0;
	}
	
	@Override
	public double getBetweenUnitExpectationFromSubset(int a, int b) 
	{
		return 0;
	}
	
	@Override
	public double getBetweenRegionExpectationSymmetric(int[] subset, int start1, int end1, int[] subset2, int start2, int end2)
	{
		double ex = 0;
		
		return ex;
	}

	@Override
	public void setFlowData(float[][] flows, float[] unitPop)
	{
		// A null population is accepted. getPopulation(int) and getRegionPopulation then fail on
		// the null array.
		if(unitPop != null)
		{
			// On a length mismatch nothing is changed, and any earlier data stays in place.
			if(flows.length != unitPop.length)
			{
				SystemOutput.error("The flow matrix and population array do not match!");
				return;
			}
		}
		
		int n = flows.length;
		
		// The caller's matrix is kept by reference, so later changes to it show up in every flow
		// query.
		this.actualFlows = flows;
		// The marginals are allocated but stay zero, because processFlowMatrix computes nothing
		// here; the sub-marginal copies below are zero too.
		this.marginalFlowsRow = new double[n];
		this.marginalFlowsCol = new double[n];
		
		if(unitPop != null)
		{
			unitPopulation = new double[n];
			for(int i = 0; i < unitPop.length; i++)
			{
				unitPopulation[i] = unitPop[i];
			}
		}
		else
		{
			unitPopulation = null;
		}
		
		processFlowMatrix();
		
		//Initializing flowRegion and expectationRegion
		this.flowRegion = new double[n][2];
		this.expectationRegion = new double[n][2];
		this.expectationRegion_ToRegion = new double[n][2];
		this.expectationRegion_FromRegion = new double[n][2];
		this.flowRegion_ToRegion = new double[n][2];
		this.flowRegion_FromRegion = new double[n][2];

	  	this.subMarginalFlowsRow = new double[n];
		this.subMarginalFlowsCol = new double[n];
	  	System.arraycopy(this.marginalFlowsRow, 0, this.subMarginalFlowsRow, 0, n);
	  	System.arraycopy(this.marginalFlowsCol, 0, this.subMarginalFlowsCol, 0, n);

	  	this.fullExpectationMatrix = new float[n][n];
	  	for(int i = 0; i < n; i++)
	  	{
	  		Arrays.fill(expectationRegion_ToRegion[i], 0.0);
	  		Arrays.fill(expectationRegion_FromRegion[i], 0.0);
	  		for(int j = 0; j < n; j++)
	  		{
	  			fullExpectationMatrix[i][j] = 0;
	  		}
	  	}
	}
}
