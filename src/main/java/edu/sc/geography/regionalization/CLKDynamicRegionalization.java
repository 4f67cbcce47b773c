/*
 * Replaces the ALK merge-distance rule with complete linkage: when two clusters merge, a
 * neighbouring cluster's new distance to the merged cluster is the largest distance involved
 * rather than an average. Only calculateNewDistance and the label differ; the merge loop in
 * regionalize is inherited unchanged.
 */
package edu.sc.geography.regionalization;

import java.util.Hashtable;

public class CLKDynamicRegionalization extends ALKDynamicRegionalization{
	
	
	public CLKDynamicRegionalization() {
		System.out.println("Full-Order CLK");
	}
	
	protected double calculateNewDistance(int temp, int oidrep, int didrep, boolean otConnected, boolean dtConnected, int []repDataIds, int []repStartIdx, int []clustersize, Hashtable[] contiguity) {
		double newdist=Double.NaN;
		if (otConnected && dtConnected) {
			double otDist = (Double)contiguity[temp].get((Integer)oidrep);
			double dtDist = (Double)contiguity[temp].get((Integer)didrep);
			// When both merged clusters border temp, the larger of the two stored distances is
			// kept, e.g. 3.0 and 5.0 give 5.0.
			newdist = otDist; // maximum of the two distances
			if (newdist < dtDist)
				newdist = dtDist;
		} else if (otConnected || dtConnected) {
			if (dtConnected) // make sure oidrep is the connected representative
			{
				int a = oidrep;
				oidrep = didrep; 
				didrep = a;
			}
			// Starts from the stored distance to the bordering cluster, then scans every member
			// pair of temp and the other cluster through repDataIds and raises newdist to any
			// larger point distance.
			newdist = (Double)contiguity[temp].get((Integer)oidrep);
			double dist = 0;
			int tend = repStartIdx[temp] + clustersize[temp];
			int dend = repStartIdx[didrep] + clustersize[didrep];
			for (int t=repStartIdx[temp]; t< tend; t++)
				for (int d=repStartIdx[didrep]; d<dend; d++) {
					dist = distance.getDist(repDataIds[t], repDataIds[d]);
					if (dist >newdist)
						newdist = dist;
				}
			
		}
		return newdist;
	}
	
	public String toString() {
		return "Full-Order-CLK";
	}
}
