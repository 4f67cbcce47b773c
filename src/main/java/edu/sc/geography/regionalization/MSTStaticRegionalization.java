/*
 * Builds a spanning tree over the contiguity graph by scanning edges in sorted order and joining
 * separate chains, then turns the final chain into an ordering of points with one encoding per
 * point. regionalize fills treeEdges, orderedPoints, orderings and encodings, and the getters
 * return those fields.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicEdge;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;

import java.util.Arrays;

public class MSTStaticRegionalization extends Regionalization{
	
	@Override
	protected void regionalize(){
	
		Arrays.sort(connEdges);
		
		int n = contiguityGraphOriginal.length;
		treeEdges = new GenericEdge[n-1];
		int e=0;
		
		int count = 0;
		BasicEdge edge = null;
		GenericChain parentOrg = null, parentDest = null;
		while(e<connEdges.length){
			edge = connEdges[e];
			GenericOrderableInstance org = edge.getOrg();
			GenericOrderableInstance dest = edge.getDest();
			parentOrg = GenericChain.findTopParent(org);
			parentDest = GenericChain.findTopParent(dest);
				
			// Different top parents mean the endpoints sit in separate chains, so the edge joins
			// them; with n=4, three such joins link all points and end the loop.
			if(parentOrg!=parentDest){
				treeEdges[count] = edge;
				root_chain = new GenericChain(parentOrg, parentDest, edge);
				count++;	
				if(count==n-1)
					break;
			}
			e++;
		}
		
		// Fewer joins mean some points were never linked, yet the ordering still starts from the
		// last chain built.
		if(count<n-1)
			System.out.println(count+" (count < n) "+(n-1)+"???? Not all points included in the result. ");
		
		orderedPoints = GenericChain.deriveOrderingAndEncoding(this.root_chain, n);

		orderings = new int[orderedPoints.length];
		encodings = new double[orderedPoints.length];
		
		// Position i of both arrays describes the same ordered point.
		for(int i=0;i<orderings.length;i++){
			orderings[i] = orderedPoints[i].getId();
			encodings[i] = orderedPoints[i].getEncoding();
		}
		
	}

	@Override
	public	GenericEdge[] getTreeEdges() {
		return treeEdges;
	}

	@Override
	public	GenericOrderableInstance[] getOrderedPoints() {
		return orderedPoints;
	}

	@Override
	public	int[] getOrderingResult() {
		return orderings;
	}

	@Override
	public	double[] getEncodingResult()  {
		return encodings;
	}
	
	
	@Override
	public	String toString(){
		return "First-Order-SLK (SKATER)";
	}
}
