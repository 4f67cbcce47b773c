/*
 * Computes kernel-smoothed rates over each area's neighbour list. kernel_weight turns centroid
 * distances into per-neighbour weights held in kw, and kernelRate combines counts and populations
 * with those weights, so kernel_weight must run before kernelRate smooths anything; otherwise the
 * single-variable kernelRate returns null. The two-dimensional kernelRate overloads work one
 * variable column at a time, keep raw rates and a z-score copy, and expose them through
 * getOriginalKR and getNormalizedKR. kernelRate indexes the neighbors given to the constructor,
 * while kernel_weight uses its own argument.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.SystemOutput;

import java.util.Arrays;

public class KernelSmoother {

	/**
	 * kw[i][j] is the weight of the j-th entry in area i's neighbour list; null until
	 * kernel_weight runs.
	 */
	double[][] kw = null;
	double epsilon = 1E-7;
	int[][] neighbors;
	double[][] original_KR;
	double[][] normalized_KR;
	
	public KernelSmoother (int [][]neighbors) {
		this.neighbors= neighbors;
		
	}
	
	/**
	 * Bandwidth of area i is its largest centroid distance to the listed neighbours, so z =
	 * distance/bandwidth lies in [0,1]. Entry 0 is never measured, so its distance stays 0.
	 * Example: neighbours at 2.0 and 4.0 give bandwidth 4.0, z of 0.5 and 1.0, and triangular
	 * weights 0.5 and 0. Any other function value prints a message and returns, leaving later rows
	 * of kw null.
	 */
	public void kernel_weight (double[] bandwidth, boolean fixed, int [][]neighbors, String function, double[][] centroids){
	
		kw = new double [neighbors.length][];
		if(bandwidth == null){
			bandwidth = new double [neighbors.length];
		}
		
		// Resets bandwidth to zero so the loop can grow each entry to the maximum neighbour
		// distance; values passed in are replaced, and a caller's array receives the computed
		// bandwidths.
		Arrays.fill(bandwidth, 0);
		double [][] tempDis = new double [neighbors.length][];
		double[] tempCentroid = new double[2];
		for (int i = 0; i<neighbors.length; i++){
			
			tempDis[i] = new double [neighbors[i].length];
			
			for (int j = 1; j<neighbors[i].length; j++){
				
				tempCentroid = centroids[neighbors[i][j]];
				tempDis[i][j] = Math.sqrt((centroids[i][0]-tempCentroid[0])*(centroids[i][0]-tempCentroid[0]) + (centroids[i][1]-tempCentroid[1])*(centroids[i][1]-tempCentroid[1]));
				if(tempDis[i][j] > bandwidth[i]){
					bandwidth[i] = tempDis[i][j];
				}
			}
		}
		// c = 1/sqrt(2π), the standard normal density constant used by the gaussian kernel.
		double c = 2 * Math.PI;
		c = Math.pow(c, -0.5);
		for (int i = 0; i<neighbors.length; i++){
			kw[i] = new double[neighbors[i].length];
			for(int j = 0; j< neighbors[i].length; j++){
				double z;
				// A single-entry list or near-zero bandwidth fixes z at 1, avoiding division by
				// zero; triangular then gives weight 0 and gaussian about 0.242.
				if(neighbors[i].length==1 || bandwidth[i]<1E-9){
					z = 1;
				}else{
					z = tempDis[i][j]/bandwidth[i];
				}
				if(function=="gaussian"){
					kw[i][j] = c * Math.exp(-Math.pow(z,2.0)/2.0);
				}else if(function == "triangular"){
					kw[i][j] = 1 - z;
				}else if(function == "uniform"){
					kw[i][j] = 0.5;
				}else if(function == "quadratic"){
					kw[i][j] = 3.0/4.0 *(1- Math.pow(z, 2.0));
				}else if(function == "quartic"){
					kw[i][j] = 15.0/16.0 * Math.pow((1-Math.pow(z, 2.0)), 2.0);
				
				} else if (function == "customizedGaussian"){
					kw[i][j] = Math.exp(-2. * z);
				} else if (function == "customizedGaussian2"){
					kw[i][j] = Math.exp(-z);
				} else if (function == "customizedGaussian3"){
					kw[i][j] = Math.exp(-Math.pow(z, 2.0)/2);
				} else if (function == "customizedGaussian4"){
					kw[i][j] = Math.exp(-Math.pow((2*z),2.0)/2);
				}
				
				else{
					System.err.print("Unsupported kernel function:" + function);
					SystemOutput.println("Unsupported kernel function:" + function);
					return ;
				}
			}
		}
		return;
	}
	
	public double[][] getWeight() {
		return kw;
	}
	
    /**
     * Euclidean distances between 2-D points; only the upper triangle is computed and mirrored,
     * and the diagonal stays 0.
     */
    public static double[][] calDist (double [][] points){
    	
    	double [][] dist = new double[points.length][points.length];
    	
		for(int i = 0; i<points.length; i++){
			for(int j = i + 1; j< points.length; j++){
				double temp = 0;
				temp = Math.pow((points[i][0]-points[j][0]),2.0)+ Math.pow((points[i][1]-points[j][1]),2.0);
				temp = Math.pow(temp, 0.5);
				dist [i][j] = temp;
				dist [j][i] = temp;
			}
		}
		return dist;	
    }
	
	
	/**
	 * Rate for area i is the weighted sum of counts over its neighbours divided by the weighted
	 * sum of populations, e.g. weights 1 and 0.5, counts 4 and 2, populations 100 and 100 give
	 * 5/150 ≈ 0.033. When pop[0] is at most epsilon, population is treated as absent and the
	 * weighted count sum alone is returned.
	 */
	public double[] kernelRate (double[] cancer, double[] pop){
		
		double rate[] = null;
		if(kw != null){
			rate = new double [cancer.length];
			if(pop[0]<=0 + epsilon){
			
				double canSum = 0;
				for(int i = 0; i< cancer.length; i++){
					canSum = 0;

					for (int j = 0; j < kw[i].length; j++){
						canSum += cancer[neighbors[i][j]]*kw[i][j];
					}
					rate[i] = canSum;
				}
				return rate;
			}
			
			double canSum = 0;
			double popSum = 0;
			for(int i = 0; i< cancer.length; i++){
				canSum = 0;
				popSum = 0;

				for (int j = 0; j < kw[i].length; j++){
					canSum += cancer[neighbors[i][j]]*kw[i][j];
					popSum += pop[neighbors[i][j]]*kw[i][j];
				}
				rate[i] = canSum/popSum;
			}
			return rate;
			
		}else{
			System.err.println("Kernel Weight is null!");
			return rate;
		}
		
	}
	
	/**
	 * Handles each variable column d separately: when smBoolean[d] is false the rate is a plain
	 * count/population ratio, or the raw count when pop[0] is near zero; otherwise the weighted
	 * kernelRate is used. A NaN in the first row of any column prints a message and returns before
	 * the stored results are replaced.
	 */
	public void kernelRate (double[][] cancer, double[][] pop, boolean [] smBoolean){
		
		int n = cancer.length;
		int sdlen = cancer[0].length;
		double[][] temp_originalKR = new double[sdlen][n];
		double[][] temp_normalizedKR = new double[sdlen][n];
		double[] temp_cancer = new double[n];
		double[] temp_pop = new double[n];
		for(int d = 0; d < sdlen; d++){

			for(int ins = 0; ins< n; ins++){

				temp_cancer[ins] = cancer[ins][d];
				temp_pop[ins] = pop[ins][d];
			}
			if(Double.isNaN(temp_cancer[0]) || Double.isNaN(temp_pop[0])){
				System.out.println ("Some variable you selected contain NAN " + d );
				return;
			}
			
			double [] temp_KR;
			if(smBoolean[d] == false){
				 temp_KR = new double [n];
				 if(temp_pop[0] <= 0 + epsilon){
					 for(int ins = 0; ins< n; ins++){
						 temp_KR[ins] = temp_cancer[ins];
					 } 
				 }else{
					 for(int ins = 0; ins< n; ins++){
						 temp_KR[ins] = temp_cancer[ins] / temp_pop[ins];
					 } 
				 }
			}else {			
				temp_KR = kernelRate(temp_cancer, temp_pop);
			}
			// The raw rates are copied here before normalizingData rewrites temp_KR in place.
			System.arraycopy(temp_KR, 0, temp_originalKR[d], 0 , n);
			//for normalization
			normalizingData(temp_KR);
			for(int ins = 0; ins< n; ins++){
				temp_normalizedKR[d][ins] = temp_KR[ins];
			}

		}
		//data storage
       original_KR = temp_originalKR;
       this.normalized_KR = temp_normalizedKR;
		
	}

	/**
	 * Same as the smBoolean overload with every column smoothed, except that a NaN in a column's
	 * first row returns without a message.
	 */
	public void kernelRate (double[][] cancer, double[][] pop){
		
		int n = cancer.length;
		int sdlen = cancer[0].length;
		double[][] temp_originalKR = new double[sdlen][n];
		double[][] temp_normalizedKR = new double[sdlen][n];
		double[] temp_cancer = new double[n];
		double[] temp_pop = new double[n];
		for(int d = 0; d < sdlen; d++){

			for(int ins = 0; ins< n; ins++){

				temp_cancer[ins] = cancer[ins][d];
				temp_pop[ins] = pop[ins][d];
			}
			if(Double.isNaN(temp_cancer[0]) || Double.isNaN(temp_pop[0])){
				return;
			}
			
			double [] temp_KR = kernelRate(temp_cancer, temp_pop);

			System.arraycopy(temp_KR, 0, temp_originalKR[d], 0 , n);
			//for normalization
			normalizingData(temp_KR);
			for(int ins = 0; ins< n; ins++){
				temp_normalizedKR[d][ins] = temp_KR[ins];
			}

		}
		//data storage
       original_KR = temp_originalKR;
       this.normalized_KR = temp_normalizedKR;
		
	}

	/**
	 * get the original kernel rate
	 * @return original kernel rates, one row per variable
	 */
    public double[][] getOriginalKR() {  
		return original_KR;
	}
    
    /**
     * get the normalized kernel rate
     * @return normalized kernel rates, one row per variable
     */
    public double[][] getNormalizedKR() {  
		return normalized_KR;
	}
	
	/**
	 * Converts values in place to z-scores, (value - mean)/stddev; when all values are equal the
	 * array is left untouched, which also avoids dividing by a zero deviation.
	 */
	public void normalizingData(double[] values) {
		/**
		 * see if this attribute only has one value
		 */
		double maxvalue = MathUtil.getMax(values);
		double minvalue = MathUtil.getMin(values);
		if (Double.compare(maxvalue, minvalue)==0) {
			System.out.println("This varialbe has only one value: "+minvalue);
			return;
		} else {
			double dev = MathUtil.getStdDev(values);
			double mean= MathUtil.getMean(values);
			
			for (int i=0; i<values.length; i++) {
				values[i] = (values[i] - mean) / dev;
			}
			System.out.println("Mean-StdDev Normalization: mean="+(float)mean+", stddev="+(float)dev);
		}
	}
   
    public static void main(String[] args) {
    }
}
