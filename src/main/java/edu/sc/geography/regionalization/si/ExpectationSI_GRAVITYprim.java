package edu.sc.geography.regionalization.si;

import edu.sc.geography.map.MapUtil;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.SystemOutput;

import flanagan.analysis.Regression;

import java.awt.Shape;
import java.awt.geom.Area;

/**
 * This class provides functions for calculating the expected interaction,
 * It defines the expected flows with a gravity model form.
 * Here the propulsiveness and attraction are two independent parameters. P_origin^a and P_dest^b.
 * 
 *
 */
public class ExpectationSI_GRAVITYprim implements ExpectationSI {

	private float[][] actualFlows;		//The actual flows stored in the supplied flow matrix.
	private float[][] expectedFlows;	//The expected flows calculated using the gravity model.
	private double[][] distances;		//The distance matrix. This is calculated based on distance between the unit centroids.
	private double[] population;		//The population of each unit.
	private double propulsiveO;	//parameters
	private double attractionD;
	private double distBeta;
	private double balanceFact;			//only a balance factor (e^a is the same as what is traditionally used, a*pi^r).
	private double balanceFactAdj;		//the balance factor is corrected within this class so that the total expected flow equals the total actual flow
	private double flowTotal;
	
	/**
	 * Create an expectation model.
	 */
	public ExpectationSI_GRAVITYprim(){
		
		SystemOutput.println("Expectation Calculation:\n" +
				"    ExpectationSI_GRAVITY: {E=k*po^r*pd^u*d^v}");

	}

	/**
	 * Sets the area information.
	 * Note that this function must be called before any of the other functions in this clas can be used.
	 * 
	 * @param shps
	 */
	@Override
	public void setUnitShapes(Shape shps[]){
		//get the area array
		int n = shps.length;
		// Shapes are converted to Area because the centroid routine takes Area objects.
		Area[] shapesAsArea = new Area[n];
		for(int i=0; i<n; i++){
			shapesAsArea[i] = new Area(shps[i]);
		}
		
		//construct the distance matrix
		double[][] cen = MapUtil.getCentroids(shapesAsArea);  //the centroids of the areas
		
		
		//Add intra-zonal distance B
		distances = new double[cen.length][cen.length];
		for(int i=0; i<distances.length; i++){
			double w = shps[i].getBounds().getWidth();
			double h = shps[i].getBounds().getHeight();
			double q = Math.pow((w/2), 2) + Math.pow((h/2),2);
			double z = (w+h)/4;
			// Intra-zonal distance from the bounding box; e.g. w=4, h=2 gives q=5, z=1.5 and (.25
			// + 1.5/20)*6 = 1.95. A shape with a zero-size box gives q=0 and a NaN or infinite
			// distance.
			distances[i][i] = (.25 + z/(4*q))*(w+h);
			
			for(int j=i+1; j<distances.length; j++){
				// The distance is rounded to float precision before being stored.
				distances[i][j] = (float)MathUtil.getEuclideanDistance(cen[i], cen[j]);
				distances[j][i] = distances[i][j]; //the distance matrix is symmetic
			}
		}

	}
	
	/**
	 * Estimates the parameters of the gravity model (balanceFact, propulsiveO, attractionD, distBeta);
	 * Assumes both the flow matrix and the unit shape vector have been set.
	 * 
	 * @return true if successful
	 */
	private boolean calibrateModel(){
		int n = actualFlows.length;
		
		//Format data to make regression possible.
		double[] tempy = new double[n*n];
		// Sized for every pair, the most that can be kept; the filled length is nonZeroFlowCnt.
		double[][] tempx = new double[3][n*n];
		int nonZeroFlowCnt = 0;
		for(int i=0; i<n; i++){
			for(int j=0; j<n; j++){
				double flow = this.getActualFlow(i, j);
				// Zero flows are skipped because their log is undefined. Populations and distances
				// must be positive, or their log is -Infinity or NaN.
				if(flow>0 && i!=j){  //only count the non-intrazonal (non-diagonal) flow entries for calibration!!!
					tempy[nonZeroFlowCnt] = Math.log(flow);
					tempx[0][nonZeroFlowCnt] = Math.log(this.population[i]);
					tempx[1][nonZeroFlowCnt] = Math.log(this.population[j]);
					tempx[2][nonZeroFlowCnt++] = Math.log(this.distances[i][j]);
				}
			}
		}
		
		//truncate the unused part of the array.
		double[] y = new double[nonZeroFlowCnt];
		double[][] x = new double[3][nonZeroFlowCnt];
		System.arraycopy(tempy, 0, y, 0, nonZeroFlowCnt);
		System.arraycopy(tempx[0], 0, x[0], 0, nonZeroFlowCnt);
		System.arraycopy(tempx[1], 0, x[1], 0, nonZeroFlowCnt);
		System.arraycopy(tempx[2], 0, x[2], 0, nonZeroFlowCnt);

		//run regression
		Regression reg = new Regression(x, y);
		// The linear fit adds an intercept, so est holds four values: the intercept (ln K), then
		// one coefficient per row of x in order.
		reg.linear();
		//store the estimates
		double[] est = reg.getBestEstimates();
		this.balanceFact = est[0];
		this.propulsiveO = est[1];
		this.attractionD = est[2];
		this.distBeta = est[3];
		
		//calculate the expected flows
		this.expectedFlows = new float[n][n];
		// Used only for the log output below.
		double maxdist = Integer.MIN_VALUE, mindist = Integer.MAX_VALUE;
		double eTotal = 0;
		double e = 0;
		for(int i=0; i<n; i++){
			for(int j=0; j<n; j++){
				//can't calculate interaction within areas (i.e. i=j) using gravity models
				if (i != j){
					e = Math.exp(this.balanceFact) * 
							Math.pow(this.population[i], this.propulsiveO) * Math.pow(this.population[j], this.attractionD) *
							Math.pow(this.distances[i][j], this.distBeta);
					eTotal += e;
					this.expectedFlows[i][j] = (float)e;
					if(this.distances[i][j] > maxdist) maxdist = this.distances[i][j];
					if(this.distances[i][j] < mindist) mindist = this.distances[i][j];
					if(e<0){
						System.out.println("warning: the estimate flow is negative: (i,"+j+")  "+e);
					}
				}
			}
		}
		// Only logged; the scaling itself is applied to expectedFlows below. E.g. K=2,
		// flowTotal=100, eTotal=80 gives 2.5. With a single unit eTotal is 0 and the division
		// yields NaN or infinity.
		this.balanceFactAdj = Math.exp(this.balanceFact) * this.flowTotal / eTotal;
		
		SystemOutput.println("exp total = "+eTotal);
		SystemOutput.println("flow total = "+this.flowTotal);
		SystemOutput.println("original K = "+Math.exp(this.balanceFact));
		SystemOutput.println("adjusted K = "+this.balanceFactAdj);
		SystemOutput.println("origin pop factor = "+this.propulsiveO);
		SystemOutput.println("destination pop f = "+this.attractionD);
		SystemOutput.println("distance friction = "+this.distBeta);
		SystemOutput.println("maxdist = "+maxdist+"\tmindist = "+mindist);
		
		//adjust the expected flows so that the sum of expected flows equals the same as the sum of actual flows.
		//note here the total used is the same as our objective function - the diagonal part of the matrix is not included.
		for(int i=0; i<n; i++){
			for(int j=0; j<n; j++){
				//can't calculate interaction within areas (i.e. i=j) using gravity models
				if (i != j){
					// Pairs with zero actual flow are scaled too, so the sum of all off-diagonal
					// expected flows equals flowTotal, even though calibration used only positive
					// flows.
					this.expectedFlows[i][j] = (float) (this.expectedFlows[i][j] * this.flowTotal / eTotal);
				}
			}
		}

		
		return true;
	}

	public double[][] getExpectationMatrix(){
		return null;
	}
	
	@Override
	public double getBetweenRegionExpectation(int[] region1, int start1, int end1, int[] region2, int start2, int end2) {
		double expectation = 0;
		for(int a=start1; a<end1; a++){
			for(int b=start2; b<end2; b++){
				// Ranges are half-open [start, end). The diagonal of expectedFlows stays 0, so a
				// unit paired with itself adds nothing.
				expectation += this.expectedFlows[region1[a]][region2[b]];
			}
		}
		return expectation;
	}

	@Override
	public double getWithinRegionExpectation(int[] region, int startInc, int endExcl) {
		return getBetweenRegionExpectation(region, startInc, endExcl, region, startInc, endExcl);
	}

	@Override
	public double getBetweenUnitExpectation(int origin, int destination) {
		return expectedFlows[origin][destination];
	}

	@Override
	public double getBetweenRegionFlow(int[] regionA, int startA, int endA, int[] regionB, int startB, int endB) {
		double flow = 0;
		for(int a=startA; a<endA; a++){
			for(int b=startB; b<endB; b++){
				flow += getActualFlow(regionA[a], regionB[b]);
			}
		}
		return flow;
	}

	@Override
	public double getWithinRegionFlow(int[] region, int startInc, int endExcl) {
		double flow = 0;
		for(int a=startInc; a<endExcl; a++){
			for(int b=startInc; b<endExcl; b++){
				// Leaves out each unit's flow to itself, as the expected side does.
				if(region[a] != region[b]) flow += getActualFlow(region[a], region[b]);
			}
		}
		return flow;
	}
	
	@Override
	public float[][] getActualFlows() {
		return actualFlows;
	}
	
	@Override
	public float getActualFlow(int unitA, int unitB) {
		return actualFlows[unitA][unitB];
	}

	@Override
	public double[] getPopulation() {
		return population;
	}
	
	@Override
	public double getPopulation(int unitID) {
		return population[unitID];
	}

	@Override
	public double getRegionPopulation(int[] region, int start, int end){
		double pop = 0;
		for(int a=start; a<end; a++){
			pop += getPopulation(region[a]);
		}
		return pop;
	}

	//meaningless
	@Override
	public double getExpectationWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean useSubset) {
		return 0;
	}

	//meaningless
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID, int regionID) {
		return 0;
	}

	//meaningless
	@Override
	public void setFlowAndExpectation(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean operateOnSubMatrix){
		
	}
	
	//meaningless
	@Override
	public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean setSubMatrixForRegions) {
		
	}

	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {
		  
	}

	@Override
	public double getBetweenRegionExpectationFromSubset(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		return 0;
	}

	@Override
	public double getWithinRegionExpectationFromSubset(int[] region,
			int startInc, int endExcl) {
		return 0;
	}
	
	@Override
	public double getExpectationWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID,
			boolean use_subset, boolean fromNodeToRegion) {
		return 0;
	}
	
	@Override
	public double getFlowWithRegionDirectional(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean fromNodeToRegion) {
		return 0;
	}
	
	@Override
	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID){
		return 0;
	}

	@Override
	public double getBetweenUnitExpectationFromSubset(int a, int b) {
		return 0;
	}
	
	@Override
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean useSubMatrix){
		return null;
	}
	
	@Override
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs){
		return null;
	}
	
	@Override
	public double getBetweenRegionExpectationSymmetric(int[] region1, int start1, int end1,
			int[] region2, int start2, int end2) {
		// Averages the two directions, because expected flows differ by direction.
		double ex1 = this.getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
		double ex2 = this.getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);
		return (ex1 + ex2)/2;
	}
	
	@Override
	public void setFlowData(float[][] flows, float[] population) {
		// On a mismatch the previous flows and parameters stay as they were and no calibration
		// runs.
		if(flows.length != population.length){
			SystemOutput.error("The flow matrix and population array do not match!");
			return;
		}
		// setUnitShapes must run first; otherwise distances is null and this line throws.
		if(this.distances.length != population.length){
			SystemOutput.error("The unit shapes and population array do not match!");
			return;
		}
		int n = flows.length;
		// The caller's array is kept, not copied, so later edits to it change getActualFlow but
		// not the already calibrated expectations.
		this.actualFlows = flows;
		
		//count the total flows, excluding the diagonal
		this.flowTotal = 0;
		// Row sum minus its own diagonal entry; e.g. rows {1,2},{3,4} give 10 - 1 - 4 = 5.
		for(int i=0; i<n; i++){
			this.flowTotal += MathUtil.getSum(flows[i]);
			this.flowTotal -= flows[i][i];
		}
		
		this.population = new double[n];
		for(int i=0; i<population.length; i++){
			this.population[i] = population[i];
		}
		//calculate the model parameters for the gravity model.
		this.calibrateModel();
	}

}
