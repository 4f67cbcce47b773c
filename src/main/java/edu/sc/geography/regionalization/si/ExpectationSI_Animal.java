/*
 * Estimates the expected interaction between spatial units with a gravity-style distance-decay
 * model, and sums actual and expected flows over groups of units given as index ranges of member
 * arrays. Distances come from one of two places: setUnitShapes derives them from shape centroids
 * and bounding boxes, or the three-argument setFlowData takes them directly. The two-argument
 * setFlowData reads the stored distances, so setUnitShapes must run before it. The flow matrix,
 * the distance matrix and a double copy of the population are the shared state that every region
 * sum reads. Each region sum loops over members from a start index (inclusive) to an end index
 * (exclusive) and delegates to the per-unit methods.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.map.MapUtil;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;
import java.awt.geom.Area;

public class ExpectationSI_Animal implements ExpectationSI
{
	/**
	 * Flow matrix indexed [origin][destination], kept as the caller's array rather than copied;
	 * getActualFlows returns this same array.
	 */
	private float[][] actualFlows;
	/**
	 * Symmetric matrix of unit distances; getBetweenUnitExpectation gives zero to any pair farther
	 * apart than 8.1 in these units.
	 */
	private double[][] distances;
	/**
	 * Widened double copy of the population array passed to setFlowData.
	 */
	private double[] population; 
	
	public ExpectationSI_Animal()
	{
		SystemOutput.println("Expectation Calculation:\n" +
				"    ExpectationSI_Animal {E=Aera of a*Area of b*power(e,negative distance of ab))");
	}
	
	public void setUnitShapes(Shape[] shps)
	{
		int n= shps.length;
		
		Area[] ashps = new Area[n];
		for (int i=0; i< n; i++)
			ashps[i] = new Area(shps[i]);

		// Centroids are taken from the Area form of each shape; the off-diagonal distances below
		// are centroid distances divided by 1000.
		double[][] cen = MapUtil.getCentroids(ashps);

		//pre-process distance
		this.distances = new double[cen.length][cen.length];
		for (int i=0; i<this.distances.length; i++)
		{
			// The diagonal entry comes from the shape's bounding box: q is the squared
			// half-diagonal and z the mean half side. For a 2000 by 2000 box, q=2000000 and
			// z=1000, giving (0.25+0.000125)*4000/1000 ≈ 1.0005. getBetweenUnitExpectation returns
			// 0 for i==j before it reads this entry.
			double w = shps[i].getBounds().getWidth();
			double h = shps[i].getBounds().getHeight();
			double q = Math.pow(w/2.0, 2) + Math.pow(h/2.0, 2);
			double z = (w + h)/4.0;
			this.distances[i][i] = (0.25 + z/(4*q)) *(w +h)/1000.0;
			// Only the upper triangle is computed and then mirrored, which keeps the matrix
			// symmetric.
			for (int j=i+1; j< this.distances.length; j++)
			{
				this.distances[i][j] = (float)MathUtil.getEuclideanDistance(cen[i],cen[j])/1000.0f;
				this.distances[j][i] = this.distances[i][j];
			}        				
		}

		System.out.println("pause");
	}
	
	public void setFlowData(float[][] flows, float[] population,
			double[][] distances)
	{
		// On either length mismatch the method reports an error and returns before assigning any
		// field, so earlier data stays in place.
		if(flows.length!=population.length)
        {
            SystemOutput.error( "The flow matrix and population array do not match!" );
            return;
        }
	
        if(distances.length!=population.length)
        {
            SystemOutput.error( "The unit shapes and population array do not match!" );
            return;
        }
        
        int n = flows.length;
        actualFlows = flows;
        this.population = new double[n];
        // Distances are used as given, without the division by 1000 that setUnitShapes applies.
        this.distances = distances;
        
        for(int i=0;i<population.length;i++)
        {
        	this.population[i] = population[i];
        }
	}
	
	public double[][] getExpectationMatrix()
	{
		return null;
	}
	
	//have to global index
	public double getBetweenRegionExpectation(int[] agentsA, int startIncA, int endExclA, 
			int[] agentsB, int startIncB, int endExclB)
	{
		double expectation =0;
		// Sums every ordered pair (a, b) drawn from the two index ranges; an empty range on either
		// side gives 0.
		for(int a=startIncA;a<endExclA;a++)
		{
			for(int b=startIncB;b<endExclB;b++)
			{
				expectation += getBetweenUnitExpectation(agentsA[a], agentsB[b]);
			}
		}
		return expectation; 
	}
	
	public double getWithinRegionExpectation(int[] agentsR, int startIncA, int endExclA )
	{
		// Passing the same range twice counts each pair of distinct units twice, once per
		// direction, while self-pairs add 0.
		return getBetweenRegionExpectation(agentsR,startIncA, endExclA,
				  agentsR, startIncA, endExclA);
	}
	
	public double getBetweenUnitExpectation(int i, int j)
	{
		if(i==j)
			return 0;
		
		double e;
		double d = this.distances[i][j];
		// k = -3 ln(10)/8 ≈ -0.863, so e^(k d) equals 10^(-3d/8): the factor drops tenfold for
		// every 8/3 distance units and reaches 0.001 at d=8.
		double k = Math.log(10)*(-3.0)/8.0;
		// Pairs farther apart than 8.1 get no expectation at all. Example from main: units 0 and
		// 1, with populations 2000 and 3000 at distance √18 ≈ 4.24, give 6,000,000 × 10^(-1.59) ≈
		// 154,000.
		if((d-8.0)>0.1)
		{
			e = 0;
		}
		else
		{
			double a = this.population[i];
			double b = this.population[j];
			e=a*b*Math.pow(Math.E, k*d);
		}
		return e;
	}
	
	//get actual flow from region A to B
	public double getBetweenRegionFlow(int[] agentsA, int startIncA, int endExclA,
									   int[] agentsB, int startIncB, int endExclB)
	{
		double flow =0;
		for(int a=startIncA;a<endExclA;a++)
		{
			for(int b=startIncB;b<endExclB;b++)
			{
				// A unit found in both ranges ends the whole sum with NaN after an error is
				// reported; the pair is not just skipped.
				if(agentsA[a]==agentsB[b])
				{
					SystemOutput.error("Regiona A and B share objects?!!");
					return Double.NaN;
				}
				flow += getActualFlow(agentsA[a],agentsB[b]);
			}
		}
		return flow; 		
	}
	
	public double getWithinRegionFlow(int[] agentsR,int startIncA, int endExclA)
	{
		double flow =0;
		for(int a=startIncA;a<endExclA;a++)
		{
			// Unlike the expectation, self-flows actualFlows[i][i] are included here, and both
			// directions between two members are counted.
			for(int b=startIncA;b<endExclA;b++)
			{
				flow += getActualFlow(agentsR[a],agentsR[b]);
			}
		}
		return flow;		
	}
	
	public float[][] getActualFlows()
	{
		return this.actualFlows;
	}
	
	public float getActualFlow(int unitA, int unitB)
	{
		return this.actualFlows[unitA][unitB];
	}
	
	public double[] getPopulation()
	{
		return this.population;
	}
	
	public double getPopulation(int i)
	{
		return this.population[i];
	}
	
	public double getRegionPopulation(int[] members, int start, int end)
	{
	    double pop=0;
	    // Sums the populations of members[start] through members[end-1]; the entries of members
	    // are global unit IDs.
	    for(int a=start; a<end;a++)
	    {
	        pop+=getPopulation(members[a]);
	    }
	    return pop; 
	}

	public double getExpectationWithRegion(int[] members, int indStartInc,
			int indEndExcl, int currentRegID, int toRegID, boolean bCurrent)
	{
		return 0;
	}

	public double getFlowWithRegion(int[] members, int indStartInc,
			int indEndExcl, int currentRegID, int toRegID)
	{
		return 0;
	}

	public void setFlowAndExpectation(int[] regionA, int indStartIncA,
			int indEndExclA, int indStartIncB, int indEndExclB, boolean bSubset)
	{
	}

	public void updateFlowAndExpectation(int[] regionA, boolean AtoB,
			int[] members, boolean isFlatRegion)
	{
	}

	public void processFlowMatrixSubset(int[] subsetGlobalIDs)
	{
	}

	public double getBetweenRegionExpectationFromSubset(int[] agentsA,
			int startIncA, int endExclA, int[] agentsB, int startIncB,
			int endExclB)
	{
		return 0;
	}

	public double getWithinRegionExpectationFromSubset(int[] agentsR,
			int startIncA, int endExclA)
	{
		return 0;
	}

	
	public double getExpectationWithRegionDirectional(int[] members, int indStartInc, 
			int indEndExcl, int currentRegID, int toRegID, boolean bCurrent,
			boolean bFromNodeToRegion)
	{
		return 0;
	}

	public double getFlowWithRegionDirectional(int[] members, int indStartInc,
			int indEndExcl, int currentRegID, int toRegID,
			boolean bFromNodeToRegion)
	{
		return 0;
	}

	public double getFlowWithRegion(int[] members, int indStartInc,
			int indEndExcl, int currentRegID)
	{
		return 0;
	}

	public double getBetweenUnitExpectationFromSubset(int i, int j)
	{
		return 0;
	}

	public double[][] getBetweenUnitExpectationMatrix(int[] unitGlobalIDs, boolean bFlow)
	{
		return null;
	}

	public double[][] getBetweenUnitFlowMatrix(int[] unitGlobalIDs)
	{
		return null;
	}
	public String toString() {

		return "ExpectationSI_Animal";
	}

	public double getBetweenRegionExpectationSymmetric(int[] agentsA,
			int startIncA, int endExclA, int[] agentsB, int startIncB,
			int endExclB) 
	{
		// Averages the A-to-B and B-to-A sums. When the distance matrix is symmetric, both terms
		// are equal, so the result equals either one.
		double ex1 = this.getBetweenRegionExpectation(agentsA, startIncA, endExclA, agentsB, startIncB, endExclB); 
		double ex2 = this.getBetweenRegionExpectation(agentsB, startIncB, endExclB, agentsA, startIncA, endExclA);
		return (ex1+ex2)/2;
	}
	
    /**
     * Three-unit demo: distances are plain Euclidean centroid distances (√18, √32 and √2 between
     * the pairs), all under the 8.1 cutoff, so every off-diagonal expectation is nonzero.
     */
    public static void main(String[] args)
    {
        float[][] flows = {{0F,500F,600F},{100F,0F,200F},{800F,	400F,0F}};
		double[][] cen = {{1,1},{4,4},{5,5}};
		
       // Region of each unit, matching the member lists below: units 0 and 1 form region 0, and
       // unit 2 forms region 1.
       int[] regionAssign ={0,0,1};
       int[] regResults = regionAssign;

        int[][] regions = new int[2][];
        regions[0] = new int[]{0,1};
        regions[1] = new int[]{2};
        
        float[] population = {2000,3000,4000};
        
        ExpectationSI_Animal ex = new ExpectationSI_Animal();
        
        double[][] dis = new double[cen.length][cen.length];
        for(int i=0;i<cen.length;i++)
        {
            for(int j=0;j<cen.length;j++)
            {
                if(i==j)
                {
                    dis[i][j] =0;
                }
                else
                {
                    dis[i][j] = Math.sqrt(Math.pow(cen[i][0]-cen[j][0],2)+Math.pow(cen[i][1]-cen[j][1],2));
                }
            }
        }
        ex.setFlowData(flows, population,dis);
        
        MeasureSI_MODULARITY m = new MeasureSI_MODULARITY();
        m.setData(ex);
        
        for(int i=0;i<population.length;i++)
        {
        	System.out.println();
        	for(int k=0;k<population.length;k++)
        	{
        		System.out.print(ex.getBetweenUnitExpectation(i, k)+"\t");
        	}
        	
        }
        
        
        
        float expectation =0;
        System.out.println("\n\nExpected Flows");
        for(int i=0;i<regions.length;i++)
        {
            System.out.println();
            for(int k=0;k<regions.length;k++)
            {
                if(i==k) 
                {
                	expectation = (float)ex.getWithinRegionExpectation(regions[i], 0, regions[i].length);
                }
                else
                {
                	expectation =(float)ex.getBetweenRegionExpectation(regions[i], 0, regions[i].length,
                										 regions[k], 0, regions[k].length);
                }
            	System.out.print(expectation+"\t");
            }
        }
        
        float flow = 0;
        System.out.println("\n\nActual Flows:");
        // With these flows, the within-region-0 sum is 500+100=600, region 0 to 1 is 600+200=800,
        // region 1 to 0 is 800+400=1200, and within region 1 is 0.
        for(int i=0;i<regions.length;i++)
        {
        	System.out.println();
            for(int k=0;k<regions.length;k++)
            {
                if(i==k) 
                {
                	flow = (float)ex.getWithinRegionFlow(regions[i],0,regions[i].length);
                }
                else
                {
                	flow =(float)ex.getBetweenRegionFlow(regions[i], 0,regions[i].length,
                			 					regions[k], 0,regions[k].length);                
                }
            	System.out.print(flow+"\t");


            }
        }

        // Built by the measure object, which was given ex through setData, from the per-unit
        // region assignment array.
        float[][] measures = m.calculateMeasureMatrixForRegions(regResults);
        
        System.out.println("\n\nFlow-Expection Difference");
        for(int i=0;i<regions.length;i++){
        	System.out.println();
        	for(int k=0;k<regions.length;k++){
        		System.out.print(measures[i][k]+"\t");
        	}
        }		
    }

	public void setFlowData(float[][] flowMatrix, float[] population) {
		if (flowMatrix.length != population.length) {
			SystemOutput.error(
					"The flow matrix and population array do not match!");
			return;
		}

		// Reads the distances stored by setUnitShapes, so that method must run first, and the
		// population length must equal the number of shapes.
		if (this.distances.length != population.length) {
			SystemOutput.error(
					"The unit shapes and population array do not match!");
			return;
		}

		int n = flowMatrix.length;
		this.actualFlows = flowMatrix;
		this.population = new double[n];

		for (int i = 0; i < population.length; i++) {
			this.population[i] = population[i];
		}		
	}
}
