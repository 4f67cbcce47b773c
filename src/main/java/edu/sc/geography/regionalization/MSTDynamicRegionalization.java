/*
 * Computes, for the ALK-based regionalization it extends, a neighbour's distance to a newly merged
 * cluster under a minimum (single-linkage) rule, and exposes the inherited tree edges, ordered
 * points, orderings and encodings.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;

import java.util.Hashtable;

/**
 * Minimum spanning tree based regionalization
 */
public class MSTDynamicRegionalization extends ALKDynamicRegionalization {
    protected double calculateNewDistance(int temp, int oidrep, int didrep, boolean otConnected, boolean dtConnected,
                                          int [] repDataIds, int [] repStartIdx, int [] clustersize, Hashtable [] contiguity) {
        double newdist=Double.NaN;
        // Neighbour touches both parts: keep the smaller stored distance, e.g. 4.0 and 2.5 give
        // 2.5.
        if (otConnected && dtConnected) {
            //the tracked MST problem. This is actually no longer MST because we do not track MST edges.
            double otDist=((Double)contiguity[temp].get(oidrep)).doubleValue();
            double dtDist=((Double)contiguity[temp].get(didrep)).doubleValue();
            newdist=otDist;
            if(newdist > dtDist) newdist=dtDist;
        } else if(otConnected || dtConnected){
            //the tracked SLK problem
            if (dtConnected) {
                int a=oidrep;
                oidrep=didrep;
                didrep=a;
            }//oidrep is for intersecting
            newdist=((Double)contiguity[temp].get(oidrep)).doubleValue();
            double dist=0;
            int tend=repStartIdx[temp]+clustersize[temp];
            int dend=repStartIdx[didrep]+clustersize[didrep];
            for (int t=repStartIdx[temp]; t<tend; t++) {
                for(int d=repStartIdx[didrep];d<dend;d++){
                    dist=distance.getDist(repDataIds[t],repDataIds[d]);
                    if(dist<newdist) newdist =dist;
                }
            }
            return newdist;
        }
        // NaN is returned when the neighbour touches neither part.
        return newdist;
    }
    
    public GenericEdge[] getTreeEdges(){
    	return treeEdges;
    }

    public GenericOrderableInstance[] getOrderedPoints(){
    	return orderedPoints;
    }

	public int[] getOrderingResult(){
		return orderings;
	}

	public double[] getEncodingResult(){
		return encodings;
	}
	
	 public String toString() {
	      return "Full-Order-SLK";
	 }
}
