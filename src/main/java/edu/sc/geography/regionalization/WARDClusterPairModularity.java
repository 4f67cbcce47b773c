/*
 * Scores merging two clusters from flow and expected-flow matrices indexed by cluster ID, and
 * stores the negated gain as the distance. The merged cluster keeps c1's ID and holds c1's data
 * IDs followed by c2's. The matrices are kept as passed and are reused by
 * getDistanceBetweenTwoInstances.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY_MIN;

class WARDClusterPairModularity 
implements Comparable, GenericEdge
{
	protected WARDClusterModularity cluster1;
	protected WARDClusterModularity cluster2;
	protected Measure measure; 
	protected double[][] exMatrix;
	protected double[][] flowMatrix;
	protected double distance;
	protected WARDClusterModularity mergedcluster;
	
	public WARDClusterPairModularity(WARDClusterModularity c1, 
			WARDClusterModularity c2, Measure measure,
			double[][] exMatrix, double[][] flowMatrix){
		
		if (c1==null || c2==null || measure == null){
			return;
		}
		
		this.measure = measure;
		
		this.cluster1 = c1;
		this.cluster2 = c2;
		int mergedsize = c1.getSize() + c2.getSize();
		this.distance = 0.0;
		
		// Stored by reference, so getDistanceBetweenTwoInstances reads these same matrices.
		this.exMatrix = exMatrix;
		this.flowMatrix = flowMatrix;
		
		int[] dataids = new int[mergedsize];
		System.arraycopy(c1.dataids, 0, dataids, 0, c1.getSize());
		System.arraycopy(c2.dataids, 0, dataids, c1.getSize(), c2.getSize());
		
		// A measure meant to be minimized only logs an error, leaving the distance at 0.
		// Otherwise, with F12=5, E12=3, F21=2 and E21=1, the MIN measure takes the weaker
		// direction, -min(2,1) = -1, and any other measure sums both directions, -(5+2-3-1) = -3.
		if (measure.isToMinimizeForPartition()){
			System.err.println("wrong measure: " + measure); 
		}
		else if (measure instanceof MeasureSI_MODULARITY_MIN){
			//Modularity_MIN(two-way: L_normal)
			this.distance = 
				- Math.min( 
						flowMatrix[c1.getId()][c2.getId()] - exMatrix[c1.getId()][c2.getId()]
						,flowMatrix[c2.getId()][c1.getId()] - exMatrix[c2.getId()][c1.getId()]
						);
		}
		else{
			//Modularity (one-way: L_*undirected)
			this.distance = 
				- ( flowMatrix[c1.getId()][c2.getId()] + flowMatrix[c2.getId()][c1.getId()]
                        -  exMatrix[c1.getId()][c2.getId()] -  exMatrix[c2.getId()][c1.getId()]
				);
		}
		
		// Because the merged cluster keeps c1's ID, later scoring of this cluster reads c1's row
		// and column.
		mergedcluster = new WARDClusterModularity(c1.getId(), dataids);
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
		WARDClusterPairModularity cp = (WARDClusterPairModularity) other;
		int order = 1;

		// Places first the pairs the measure ranks lower; it never returns 0, so ties compare as 1
		// in both directions.
		if ( measure.compareMeasureValues(distance, cp.distance ) < 0){
			return -order;
		}
		else{
			return order;
		}
		
	}
	
	public double getDistanceBetweenTwoInstances(GenericOrderableInstance int1,
			GenericOrderableInstance int2) {
		
		WARDClusterModularity c1 = (WARDClusterModularity) int1;
		WARDClusterModularity c2 = (WARDClusterModularity) int2;
		
		double tempdistance = 0;
		// Repeats the constructor's formulas without the minimize check, reading this pair's
		// stored matrices.
		if (measure instanceof MeasureSI_MODULARITY_MIN){
			//Modularity_MIN(two-way: L_normal)
			tempdistance = 
				- Math.min( 
						flowMatrix[c1.getId()][c2.getId()] - exMatrix[c1.getId()][c2.getId()]
						,flowMatrix[c2.getId()][c1.getId()] - exMatrix[c2.getId()][c1.getId()]
						);
		}
		else{
			//Modularity (one-way: L_*undirected)
			tempdistance = 
				- ( flowMatrix[c1.getId()][c2.getId()] + flowMatrix[c2.getId()][c1.getId()]
                        -  exMatrix[c1.getId()][c2.getId()] -  exMatrix[c2.getId()][c1.getId()]
				);
		}
		
		return tempdistance;
		
	}
}
