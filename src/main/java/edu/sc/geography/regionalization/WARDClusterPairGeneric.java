/*
 * Pairs two clusters of data IDs and scores their merge with a pluggable measure. The IDs are laid
 * out as c1's followed by c2's, and the measure is primed with the two ranges. The distance is the
 * negated first value the measure reports for cutting the merged list at the boundary. The measure
 * object is shared and altered by each scoring call, so priming must come right before scoring.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;

class WARDClusterPairGeneric 
implements Comparable, GenericEdge
{
	protected WARDClusterGeneric cluster1;
	protected WARDClusterGeneric cluster2;
	protected Measure measure; 
	protected double distance;
	protected WARDClusterGeneric mergedcluster;
	
	public WARDClusterPairGeneric(WARDClusterGeneric c1, WARDClusterGeneric c2, Measure measure){
		
		if (c1==null || c2==null || measure == null){
			return;
		}
		
		this.measure = measure;
		
		this.cluster1 = c1;
		this.cluster2 = c2;
		int mergedsize = c1.getSize() + c2.getSize();
		this.distance = 0.0;
		
		int[] dataids = new int[mergedsize];
		// For c1 IDs [4,7] and c2 IDs [9] this gives [4,7,9], with ranges [0,2) and [2,3).
		System.arraycopy(c1.dataids, 0, dataids, 0, c1.getSize());
		System.arraycopy(c2.dataids, 0, dataids, c1.getSize(), c2.getSize());
		
		// The measure must be a MeasureForFineTuning, or this cast throws.
		MeasureForFineTuning m = (MeasureForFineTuning)measure;
		m.setInitialMeasure(dataids, 0, c1.getSize(), c1.getSize(), dataids.length, false);
		
		distance = 0.0 - this.measure.calculateMeasureDifferenceIfCut(dataids, 0, c1.getSize(), c1.getSize(), dataids.length)[0]; 
		mergedcluster = new WARDClusterGeneric(c1.getId(), dataids);
		mergedcluster.setInfoObject(c1.getInfoObject());
	}
	
	public GenericOrderableInstance getDest() {
		return cluster2;
	}
	
	public double getLength() {
		return distance;
	}

	public GenericOrderableInstance getOrg() {
		return cluster1;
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
		WARDClusterPairGeneric cp = (WARDClusterPairGeneric) other;
		int order = 1;
		
		// Orders by the measure's own comparison, placing first the pairs it ranks higher; it
		// never returns 0, so ties compare as 1 in both directions.
		if ( measure.compareMeasureValues(distance,cp.distance) > 0){
			return -order;
		}
		else{
			return order;
		}
		
	}
	
	public double getDistanceBetweenTwoInstances(GenericOrderableInstance int1,
			GenericOrderableInstance int2) {
		
		WARDClusterGeneric c1 = (WARDClusterGeneric) int1;
		WARDClusterGeneric c2 = (WARDClusterGeneric) int2;
		
		int[] dataids = new int[c1.getSize() + c2.getSize()];
		System.arraycopy(c1.dataids, 0, dataids, 0, c1.getSize());
		System.arraycopy(c2.dataids, 0, dataids, c1.getSize(), c2.getSize());
		
		MeasureForFineTuning m = (MeasureForFineTuning)measure;
		m.setInitialMeasure(dataids, 0, c1.getSize(), c1.getSize(), dataids.length, false);
		// Same scoring as the constructor, but without building a merged cluster.
		return 0.0 - this.measure.calculateMeasureDifferenceIfCut(dataids, 0, c1.getSize(), c1.getSize(), dataids.length)[0]; 
	}
}
