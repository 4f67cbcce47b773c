package edu.sc.geography.routing;

import java.util.ArrayList;

public class Segment {

	Segment parent;
	int[] route; 
	double[][] distmatrix;
	int A;
	int B;
	public Segment(int[] routing, double[][] matrix, int start, int end){
		route = routing; distmatrix = matrix; A=start; B=end;
		if(A>B) System.err.println("Route segment origin/desitnation order is wrong. ");
	}
	
	private void getChildrenSegment(ArrayList<Segment> allsegments){
		//stopping criterion
		if(B<=A) return;

		// split at the longest link inside this segment
		double longest = -1;
		int breakID = -1;
		// Only a strictly longer link moves breakID, so ties keep the first one. With distances of
		// zero or more, breakID ends in [A, B-1].
		for(int i=A;i<B;i++){
			int a = route[i]; int b = route[i+1];
			if(distmatrix[a][b]> longest){
				longest = distmatrix[a][b];
				breakID = i;
			}
		}
		if(breakID == -1) System.err.println("does not find a break?!");
		
		if(A<=breakID){
			Segment segleft = new Segment(route, distmatrix, A, breakID);
			allsegments.add(segleft);
			// Each half is added and then split before the right half, so the list is in
			// depth-first order.
			segleft.getChildrenSegment(allsegments);
		}
		if(B>=breakID+1){
			Segment segright = new Segment(route, distmatrix, breakID+1, B);
			allsegments.add(segright);
			segright.getChildrenSegment(allsegments);
		}
	}
	/**
	 * 
	 * @param routing vehcile route, two ends are depot 
	 * @param matrix distance matrix of locations (this matrix can be different with the one solving the vehicle routing)
	 * @return segments of the routings, in depth-first order of the splits
	 */
	public static ArrayList<Segment> getRouteSegments(int[] routing, double[][] matrix){
		ArrayList<Segment> allsegs = new ArrayList<Segment>();
		// This root is never added. For a length-6 route, stops 1-4 with longest link 2-3 give
		// [1,2], [1,1], [2,2], [3,4].
		Segment root = new Segment(routing, matrix, 1, routing.length-2); //ignore the two end depots
		root.getChildrenSegment(allsegs);
		
		return allsegs;
	}
	
}
