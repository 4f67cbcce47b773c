/*
 * Pairs two adjacent LLRCluster objects as a candidate merge, builds their merged cluster up front
 * and scores the merge in distance, which compareTo and getLength expose for sorting and best-pair
 * searches. When merging raises the likelihood ratio above both parts, the score is the merged
 * ratio; otherwise it is the negated merged rate, so among non-improving merges a lower rate
 * scores higher.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;

class LLRClusterPair implements Comparable, GenericEdge {
    protected boolean smallBetter=true;
	protected LLRCluster cluster1; //the first cluster being merged
	protected LLRCluster cluster2; //the second cluster being merged
	protected double distance=Double.NEGATIVE_INFINITY;
    protected LLRCluster mergedcluster; //the merged cluster


    public LLRClusterPair(LLRCluster c1, LLRCluster c2, double sharedPerimeter) {
        if (c1 == null || c2 == null) {
        	return ;
        }
		cluster1 = c1;
		cluster2 = c2;
		mergedcluster = new LLRCluster(c1, c2, sharedPerimeter);
		LLRCluster mc = mergedcluster;
		// Gain of merging over the better part: parts at 3.0 and 5.0 merging to 6.0 give 1.0, so
		// the score is 6.0, while a merged 4.0 gives -1.0 and the score becomes
		// -numerator/denominator.
		double temp=mc.llr-Math.max(c1.llr, c2.llr);
		if(temp>0){
			   distance = mc.llr;
		}else{
			distance = -(mc.numerator/mc.denominator);
		}		
 	   	// Set only after a successful build, so a pair given a null cluster keeps smallBetter true
 	   	// and distance at negative infinity; for built pairs, larger distances rank first.
 	   	smallBetter = false;
    }
    
    public String toString(){
 	   return "\t"+cluster1.getId()+"\t"+cluster2.getId()+"\t"+(float)distance;
    }

    public double getDistanceBetweenTwoInstances(GenericOrderableInstance first, GenericOrderableInstance second) {
        LLRCluster c1=(LLRCluster)first;
        LLRCluster c2=(LLRCluster)second;
        // A shared perimeter of 0 makes the merged perimeter the plain sum of both perimeters.
        LLRClusterPair cp = new LLRClusterPair(c1, c2, 0f);
        return cp.distance;
    }

    public GenericOrderableInstance getDest() {
        return cluster2;
    }

    
    // smaller is better when smallBetter is set, otherwise larger is better
    public int compareTo(Object other) {
        LLRClusterPair cp=(LLRClusterPair)other;
        if(smallBetter) {
            if(distance > cp.distance) return 1;
            if(distance < cp.distance) return -1;
            else return 0;
        } else {
            if(distance < cp.distance) return 1;
            if(distance > cp.distance) return -1;
            else return 0;
        }
    }
    
    public double getLength(){
        return distance;
    }

    public GenericOrderableInstance getOrg() {
        return cluster1;
    }
}
