/*
 * Fits a doubly constrained gravity model to a flow matrix and answers expected-flow and
 * actual-flow queries for units and regions. Calls must come in order. setUnitShapes first turns
 * the unit shapes into centroid distances. setFlowData then stores the flows, sums each unit's
 * outgoing and incoming flow without self-flows, and calibrates. Calibration estimates the
 * distance exponent beta by weighted regression, then iterates the balance factors a and b;
 * getBetweenUnitExpectation combines these as a[o]*b[d]*O[o]*I[d]*d^beta. Region methods sum over
 * start-inclusive, end-exclusive slices of unit-ID arrays.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.map.MapUtil;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.SystemOutput;

import flanagan.analysis.Regression;

import java.awt.Shape;
import java.awt.geom.Area;

public class ExpectationSI_GRAVITYdou implements ExpectationSI{

	private float[][] actualFlows;

	/**
	 * Symmetric centroid distances, with an estimated internal distance on the diagonal; set by
	 * setUnitShapes and required by setFlowData.
	 */
	private double[][] distances;
	private double[] population;

	/**
	 * Origin and destination balance factors, sized in setFlowData and filled by the iteration in
	 * calibrateModel.
	 */
	private double[] a;
	private double[] b;
	private double[] outFlowTotal;
	private double[] inFlowTotal;

	private double beta;



	/**
	 * Starting value for every destination factor in the first pass of the balancing loop.
	 */
	private static float INITIALBALANCE = 1000;
	/**
	 * Upper bound on balancing passes if the factors do not settle.
	 */
	private static int MAXLOOP=500;


	public ExpectationSI_GRAVITYdou() {

		SystemOutput.println("Expectation Calculation:\n" +
				"    ExpectationSI_GRAVITY_double {E=AiOiBjDj*power(Dij,Beta)}");

	}

	public void setUnitShapes(Shape[] shps){
		int n = shps.length;

		Area[] shapesAsArea = new Area[n];
		for (int i = 0; i < n; i++) {
			shapesAsArea[i]=new Area(shps[i]);
		}

		double[][] cen = MapUtil.getCentroids(shapesAsArea);
		distances = new double[cen.length][cen.length];
		///distance to the polygon itself is the estimated distance between two points inside the polygon
		for (int i = 0; i < distances.length; i++) {

			// The diagonal is derived from the bounding box only. For w=4 and h=2: q=4+1=5, z=1.5,
			// so distance = (0.25+1.5/20)*6 = 1.95.
			double w = shps[i].getBounds().getWidth();
			double h= shps[i].getBounds().getHeight();
			double q = Math.pow(w/2,2)+Math.pow(h/2,2);
			double z=(w+h)/4;
			distances[i][i]=(0.25+ z/(4*q))*(w+h);
			for (int j = i+1; j < distances.length; j++) {
				// The value passes through float before storage; the mirror assignment keeps the
				// matrix symmetric.
				distances[i][j]=(float) MathUtil.getEuclideanDistance(cen[i],cen[j]);
				distances[j][i]=distances[i][j];
			}
		}
	}


	private boolean calibrateModel(){

		int n = actualFlows.length;
		// Buffers sized for every unordered pair; only the first nonZeroFlowCnt entries are filled
		// and later copied into exact-length arrays.
		double[] tempY =new double[n*(n-1)/2];
		double[] tempX =new double[n*(n-1)/2];
		double[] tempW =new double[n*(n-1)/2];

		int nonZeroFlowCnt = 0;
		for (int i = 0; i < n; i++) {
			for (int j = i+1; j < n; j++) {
				double flowIJ=getActualFlow(i,j);
				double flowJI=getActualFlow(j,i);
				double flowJJ=getActualFlow(j,j);
				double flowII=getActualFlow(i,i);
				// Pairs with any zero among the four flows are skipped because the log of zero is
				// undefined.
				if ( flowIJ > 0 && flowJI > 0 &&flowJJ>0&&flowII>0
						) {
					//weighted least squares on the log-transformed flow ratio
					double temp=flowIJ*flowJI/(flowII*flowJJ);
					// Under the model form E = a_i*b_j*O_i*I_j*d_ij^beta, the ratio
					// Fij*Fji/(Fii*Fjj) cancels every factor and total. That leaves log-ratio =
					// beta*(log dij + log dji - log dii - log djj), a line through the origin in
					// x.
					tempY[nonZeroFlowCnt]= Math.log(temp);
					tempX[nonZeroFlowCnt]=Math.log(distances[i][j])+Math.log(distances[j][i])
								-Math.log(distances[i][i])-Math.log(distances[j][j]);
					// Weight is the inverse square root of the summed reciprocal flows, so small
					// flows count less. For flows 4, 9, 6 and 6 the sum is 0.694 and the weight is
					// 1.2.
					tempW[nonZeroFlowCnt++]=Math.pow((1/flowIJ+1/flowJI+1/flowII+1/flowJJ),-0.5);


				}
			}
		}
		double[] y=new double[nonZeroFlowCnt];
		double[] x=new double[nonZeroFlowCnt];
		double[] w=new double[nonZeroFlowCnt];

		System.arraycopy(tempY, 0, y, 0, nonZeroFlowCnt);
		System.arraycopy(tempX, 0, x, 0, nonZeroFlowCnt);
		System.arraycopy(tempW, 0, w, 0, nonZeroFlowCnt);
		Regression reg = new Regression(x,y,w);
		reg.linearGeneral();
		double[] est = reg.getBestEstimates();
		// The first best estimate from the fit is used as the distance exponent for every later
		// expectation.
		beta=est[0];


		/// Iterations to solve the balance factors
		double[] lastA = new double[n];
		double[] lastB = new double[n];
		// The first pass computes a from b = INITIALBALANCE; lastA starts at 0 so its first change
		// equals a itself.
		for (int i = 0; i < n; i++) {
			lastB[i]=INITIALBALANCE;
			lastA[i]=0;
		}

		int k=0;
		double maxDiffA=0,maxDiffB=0,avgDiffA=0,avgDiffB=0,sumDiffA=0,sumDiffB=0;
		for (k = 0; k < MAXLOOP; k++) {
			maxDiffA=0;maxDiffB=0;avgDiffA=0;avgDiffB=0;sumDiffA=0;sumDiffB=0;
			int tempAid=0,tempBid=0;

			for (int i = 0; i < n; i++) {

				float tempA=0;
				for (int j = 0; j < n; j++) {
					if (i==j) continue;
					tempA += lastB[j]*inFlowTotal[j]*Math.pow(distances[i][j],beta);
				}
				// Each a[i] is the reciprocal of the sum over all other destinations of
				// lastB*inflow*distance^beta.
				a[i]=1/tempA;

				sumDiffA+=Math.abs(lastA[i]-a[i]);

				if(maxDiffA<Math.abs(lastA[i]-a[i])){
					maxDiffA=(float)Math.abs(lastA[i]-a[i]);
					tempAid=i;
				}
			}

			for (int i = 0; i < n; i++) {

				float tempB=0;
				for (int j = 0; j < n; j++) {
					if (i==j) continue;
					tempB += a[j]*outFlowTotal[j]*Math.pow(distances[i][j],beta);
				}
				// b uses the a values just computed in this pass, not the previous pass's values.
				b[i]=1/tempB;

				sumDiffB+=Math.abs(lastB[i]-b[i]);

				if(maxDiffB<Math.abs(lastB[i]-b[i])){
					maxDiffB=(float)Math.abs(lastB[i]-b[i]);
					tempBid=i;
				}
			}

			avgDiffA=sumDiffA/n;
			avgDiffB=sumDiffB/n;

			// Stops only when no single factor in a or b moved by more than 1; otherwise this pass
			// becomes the reference for the next.
			if(maxDiffA<=1&&maxDiffB<=1){

				break;
			}

			else{

				System.arraycopy(a, 0, lastA, 0, n);
				System.arraycopy(b, 0, lastB, 0, n);
			}

		}
		// If the loop never broke, k equals MAXLOOP here.
		System.out.println("iterations for solving balance factors: "+k);
		System.out.println("Maximum difference of factor A and B are: "+ maxDiffA+ " , "+ maxDiffB);
		System.out.println("Average difference of factor A and B are: "+ avgDiffA+ " , "+ avgDiffB);
		return true;


	}

	public double[][] getExpectationMatrix(){
		return null;
	}

	/**
	 * Sums unit expectations over every cross pair with no check for shared units.
	 */
	public double getBetweenRegionExpectation(int[] region1, int start1, int end1
			,int[] region2, int start2, int end2){

		double expectation = 0;

		for (int a = start1; a < end1; a++) {
			for (int b = start2; b < end2; b++) {
				expectation+=getBetweenUnitExpectation(region1[a], region2[b]);
			}
		}
		return expectation;
	}



	/**
	 * Reuses the between-region sum on the same slice: each ordered pair of distinct units is
	 * counted once per direction, and self-pairs add 0 through getBetweenUnitExpectation.
	 */
	public double getWithinRegionExpectation(int[] region, int startInc, int endExcl){
		return getBetweenRegionExpectation(region, startInc, endExcl,
				region, startInc, endExcl);

	}




	public double getBetweenUnitExpectation(int o, int d){

		// Self-flows have no expectation under this model.
		if(o==d) return 0.0;
		double e=a[o]*b[d]*outFlowTotal[o]*inFlowTotal[d]*Math.pow(distances[o][d],beta);
		return e;
	}





	/** Get the sum of flows between two regions.*/
	public double getBetweenRegionFlow(int[] regionA, int startA, int endA
			,int[] regionB, int startB, int endB){

		double flow = 0;
		for (int a = startA; a < endA; a++) {
			for (int b = startB; b < endB; b++) {
				if (regionA[a]==regionB[b]) {
					SystemOutput.error("Regiona A and B share objects?!!");
					return Double.NaN;
				}
				flow+=getActualFlow(regionA[a],regionB[b]);
			}
		}
		return flow;
	}

	public double getWithinRegionFlow(int[] region, int startInc, int endExcl){
		double flow = 0;
		for (int a = startInc; a < endExcl; a++) {
			for (int b = startInc; b < endExcl; b++) {
				// Pairs are skipped by comparing unit IDs, so self-flows are left out while both
				// directions of every other pair are added.
				if (region[a]!=region[b]) flow+=getActualFlow(region[a],region[b]);
			}
		}
		return flow;
	}

	public float[][] getActualFlows(){
		return actualFlows;
	}
	public float getActualFlow(int unitA, int unitB){
		return actualFlows[unitA][unitB];
	}


	public double[] getPopulation(){
		return population;
	}
	public double getPopulation(int unitID){
		return population[unitID];
	}
	public double getRegionPopulation(int[] region, int start, int end){
		double pop=0;
		for (int a = start; a < end; a++) {
			pop+=getPopulation(region[a]);
		}
		return pop;
	}
	public double getExpectationWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean useSubset) {
		return 0.0;
	}

	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID, int regionID) {
		return 0.0;
	}

	public void setFlowAndExpectation(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, boolean useSubset) {

	}

	public void updateFlowAndExpectation(int[] nodeIDs,
			boolean fromAtoB, int[] lastmoveGlobalID, boolean useSubset) {

	}

	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {

	}

	public double getWithinRegionExpectationFromSubset(int[] region,
			int startInc, int endExcl) {
		return 0;
	}

	public double getBetweenRegionExpectationFromSubset(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		return 0;
	}

	public double getExpectationWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID,
			boolean use_subset, boolean fromNodeToRegion) {

		return 0;
	}

	public double getFlowWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID, boolean fromNodeToRegion) {

		return 0;
	}

	public double getFlowWithRegion(int[] is, int i, int length, int j) {

		return 0;
	}

	public double getBetweenUnitExpectationFromSubset(int a, int b) {

		return 0;
	}

	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs,boolean useSub) {
		return null;
	}


	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs) {
		return null;
	}

	/**
	 * Averages the two directed expectations so the result does not depend on argument order.
	 */
	public double getBetweenRegionExpectationSymmetric(int[] region1, int start1, int end1, int[] region2, int start2, int end2){

		double ex1 = getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
		double ex2 = getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);
		return (ex1+ex2)/2;
	}


	/**
	 * Requires setUnitShapes to have run, because the size check reads distances. On a mismatch
	 * nothing is changed.
	 */
	public void setFlowData(float[][] flows, float[] population){

		if (distances.length!=flows.length) {
			SystemOutput.error("The unit shapes and the flow matrix array do not match!");
			return;
		}
		int n = flows.length;

		this.actualFlows = flows;
		// A null population leaves any earlier population array in place.
		if (population != null) {
			this.population = new double[population.length];
			for (int i = 0; i < population.length; i++) {
				this.population[i] = population[i];
			}
		}

		this.outFlowTotal = new double[n];
		this.inFlowTotal=new double[n];

		a=new double[n];
		b=new double[n];

		// Outgoing and incoming totals leave out each unit's flow to itself; calibration then uses
		// them as O and I.
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i==j) continue;
				outFlowTotal[i]+=getActualFlow(i,j);
				inFlowTotal[j]+=getActualFlow(i,j);
			}
		}
		calibrateModel();
	}
}
