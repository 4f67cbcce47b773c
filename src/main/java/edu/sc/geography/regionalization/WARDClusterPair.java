/*
 * Pairs two neighbouring clusters, builds their union and stores as the distance the increase in
 * within-cluster squared deviation that the merge would cause. Sorting by compareTo puts the
 * cheapest merge first.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;

class WARDClusterPair 
implements Comparable, GenericEdge
{
	protected WARDCluster cluster1;
	protected WARDCluster cluster2;
	/**
	 * Stays negative infinity when either cluster is null, because the constructor returns before
	 * computing anything.
	 */
	protected double distance = Double.NEGATIVE_INFINITY;
	protected WARDCluster mergedcluster;
	
	public WARDClusterPair(WARDCluster c1, WARDCluster c2){
		
		if (c1==null || c2==null){
			return;
		}
		
		cluster1 = c1;
		cluster2 = c2;
		mergedcluster = new WARDCluster(c1, c2);
		WARDCluster mc = mergedcluster;
		// distance
		distance = 0.0;
		
		if (mergedcluster.hasRateData()){
			for (int d = 0; d < c1.sum_w.length; d++){
				double mean = mc.sum_xw[d]/mc.sum_w[d];
				// Expanding the square, this equals the sum over members of (x - mean)^2 around
				// the weighted mean sum_xw/sum_w.
				double SSD = mc.sum_x2[d] - 2 * mc.sum_x[d] * mean + mc.n * mean * mean;
				
				mean = c1.sum_xw[d]/c1.sum_w[d];
				double SSD1 = c1.sum_x2[d] - 2 * c1.sum_x[d] * mean + c1.n * mean * mean;
				
				mean = c2.sum_xw[d]/c2.sum_w[d];
				double SSD2 = c2.sum_x2[d] - 2 * c2.sum_x[d] * mean +c2.n * mean * mean;
				
				// The cost is the deviation of the union minus the deviations of its two parts.
				double delta = SSD - SSD1 -SSD2;
				
				// in case there is problem such as one of the two clusters is
				// outside the study region, and involves parameter for event (e.g. patient)
				// volume, which would leads to NaN (because w_i = 0)
				if (Double.isNaN(delta)){
					delta = 0.0;
				}
				distance += delta;
			}
		}
		else{
			for (int i = 0; i < c1.sum_x.length; i++){
				int n1 = c1.getSize();
				int n2 = c2.getSize();
				double meandiff = (c1.sum_x[i]/c1.n - c2.sum_x[i]/c2.n);
				// This is Ward's increase n1*n2*(m1-m2)^2/(n1+n2); for single members with values
				// 2 and 4 it is 1*1*4/2 = 2, matching deviations of 1+1 around the merged mean 3.
				distance += n1 * n2 * meandiff * meandiff / (n1 + n2);
			}
		}
	
	}
	
	@Override
	public String toString(){
		return "\t" 
					+ cluster1.getId() 
					+ "\t" 
					+ cluster2.getId()
					+ "\t" 
					+ (float)distance;
	}
	
	public int compareTo(Object other){
		WARDClusterPair cp = (WARDClusterPair) other;
		
		if (distance > cp.distance){
			return 1;
		}
		else if (distance < cp.distance){
			return -1;
		}
		return 0;
		
	}
	
	@Override
	public GenericOrderableInstance getDest() {
		return cluster2;
	}

	public double getDistanceBetweenTwoInstances(GenericOrderableInstance int1,
			GenericOrderableInstance int2) {
		
		// Builds a whole new pair, including its merged cluster, only to read the distance.
		WARDCluster c1 = (WARDCluster) int1;
		WARDCluster c2 = (WARDCluster) int2;
		WARDClusterPair cp = new WARDClusterPair(c1, c2);
		
		return cp.distance;
	}

	public double getLength() {
		return distance;
	}

	@Override
	public GenericOrderableInstance getOrg() {
		return cluster1;
	}	
}
