package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicEdge;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Contiguity-constrained average-linkage merging. Each step joins the two clusters of the current
 * shortest edge and records one original contiguity edge as a tree edge. It stops after n-1
 * merges.
 */
public class ALKDynamicRegionalization extends Regionalization{
	

	protected void regionalize() {
		int n = contiguityGraphOriginal.length;

		
		// Nodes are indexed by id, so ids must lie in 0..n-1; a point on no edge stays null.
		GenericOrderableInstance []nodes = new GenericOrderableInstance [n];
		for (int i=0; i<connEdges.length; i++) {
			GenericOrderableInstance o = connEdges[i].getOrg();
			GenericOrderableInstance d = connEdges[i].getDest();
			nodes [o.getId()] = o;
			nodes [d.getId()] = d;
		}
		
		Arrays.sort(connEdges);
		
		/**
		 * Working list of candidate edges for the ALK loops
		 */
		BasicEdge []list = new BasicEdge[connEdges.length];
		// The working copy is reordered and extended below, while connEdges keeps every original
		// edge for the tree-edge search.
		System.arraycopy(connEdges, 0, list, 0, list.length);
		
		/**
		 * storing tree edges
		 */
		treeEdges = new GenericEdge[n-1];
		
		/**
		 * mapping from data idx to representative idx
		 */
		int []representatives = new int[n];
		
		/**
		 * how many elements fall into a representative
		 */
		int []clustersize = new int [n];
		
		/**
		 * elements (data idx) organized by their representatives
		 */
		int []repDataIds = new int[n];
		
		/**
		 * mapping from representative to starting index in repDataIds
		 */
		int []repStartIdx = new int[n];
		
		
		for (int i=0; i<n; i++) {
			representatives[i] = i; 
			repDataIds[i] = i;
			repStartIdx[i] = i; 
			clustersize[i] = 1;
		}
		
		/**
		 * number of edges in the minimum spanning tree so far
		 */
		int count = 0;
		/**
		 * measuring time complexity
		 */
		int totalvisits = 0;
		
		
		/**
		 * inclusive index of the list
		 */
		int start = 0;
		/**
		 * exclusive index of the list
		 */
		int end = list.length;
		/**
		 * a flag array to indicate a representative has been visited or not
		 */
		boolean []done = new boolean[n];
		
		/**
		 * temporal array for holding elements for ALK loops
		 */
		int []temparray = new int[n];
		
		BasicEdge edge = list[0];
		
		// eee counts tries, not positions, and is reset after each merge. The loop ends at the
		// break once n-1 tree edges exist, or after end tries with no merge.
		for (int eee=0; eee<end; eee++) {
			totalvisits ++;
			
			/*********************************************
			 *  Build the minimum spanning tree
			 ********************************************/
			GenericOrderableInstance o = edge.getOrg();
			GenericOrderableInstance d = edge.getDest();
			// Read before the merge; oidrep survives it and didrep is absorbed.
			int oidrep = representatives[o.getId()]; // ALK Representative
			int didrep = representatives[d.getId()]; // ALK Representative
		
			GenericChain po = GenericChain.findTopParent(o);
			GenericChain pd = GenericChain.findTopParent(d);
			if (po != pd) {
			
				// identify the corresponding edge in the contiguity graph
				for (int iii=0; iii<connEdges.length; iii++) {
					totalvisits ++;
					GenericEdge connEdge = connEdges[iii];
					int arep = representatives[connEdge.getOrg().getId()];
					int brep = representatives[connEdge.getDest().getId()];
					if ( (arep==oidrep && brep==didrep) || (arep==didrep && brep==oidrep)) {
						treeEdges[count++] = connEdge;
						break;
					}
				}
				
				root_chain = new GenericChain(po, pd, edge);
				
				
				if (count == n-1) {
					break;
				}
				
				
				/*********************************************
				 *  Preparation for the next ALK loop
				 ********************************************/
			
				/* step 1 
				 * Remove from the list every edge that touches either of the
				 * two merged representatives; replacement edges to the merged
				 * cluster are added in step 2.1
				 */
				start =0;
				// Removal swaps the last live edge into start without advancing, so the moved edge
				// is tested too. List order is not kept, hence the linear search in step 3.
				while(start<end) {
					totalvisits ++;
					int arep = representatives[list[start].getOrg().getId()];
					int brep = representatives[list[start].getDest().getId()];
					if (arep==oidrep || arep==didrep || brep==oidrep || brep==didrep) {
						end--;
						list[start]=list[end]; 
					}
					else
						start ++;
				}
				
				/* step 2.1
				 * find out the relation to new nodes
				 * 
				 */
				Arrays.fill(done, false);
				
				// check if a point is
				// 1) connected to both merged representatives
				// 2) connected to oidrep only
				// 3) connected to didrep only
				for (int ppp=0; ppp<n; ppp++) {
					
					totalvisits ++;
					boolean dtConnected = false;
					boolean otConnected = false;
					
					// done gives one new edge per neighbouring cluster although every point is
					// visited; points of both merged clusters are relabelled to oidrep.
					int temp = representatives[ppp];
					if (done[temp]||temp==didrep || temp==oidrep ) { 
						if (temp==didrep ||temp == oidrep) {
							representatives[ppp] = oidrep;
						}
						continue;
					}
					dtConnected = contiguityGraph[temp].containsKey(didrep);
					otConnected = contiguityGraph[temp].containsKey(oidrep);
					
					if (otConnected||dtConnected) {
						// Runs before the cluster info update, so clustersize and repDataIds still
						// describe oidrep and didrep separately.
						double newdist = calculateNewDistance(temp, oidrep, didrep, otConnected, dtConnected, repDataIds, repStartIdx, clustersize, contiguityGraph);
						BasicEdge e = new BasicEdge ((BasicCell)nodes[temp], (BasicCell)nodes[oidrep], (float)newdist, distance.getMatrix());        
						list[end++] = e;
						// Moves every link of didrep onto oidrep, keeping contiguityGraph
						// symmetric.
						contiguityGraph[temp].remove(didrep); //remove dt from others 
						contiguityGraph[didrep].remove(temp); //  remove others from dt
						contiguityGraph[temp].put(oidrep, new Double(newdist)); // others to ot
						contiguityGraph[oidrep].put(temp, new Double(newdist)); // ot to others
					}
					done[temp] = true;
				}
			
				
				/*********************************************
				 *  Update ALK cluster info
				 ********************************************/
				
				clustersize[oidrep] += clustersize[didrep];
				clustersize[didrep] = 0;
				
				// Counting sort that regroups point ids by representative. Example: sizes 3,0,2
				// give starts 0,3,3.
				repStartIdx[0] = 0;
				temparray[0] = 0;
				for (int i=1; i<n; i++) {
					repStartIdx[i] = repStartIdx[i-1] + clustersize[i-1];
					temparray[i] = 0;
				}
				for (int i=0; i<n; i++) {
					int rep = representatives[i];
					repDataIds[repStartIdx[rep] + temparray[rep]] = i;
					temparray[rep]++;
				}
				for (int i=0; i<n; i++) {
					if (clustersize[i]!=temparray[i])
						System.err.println("error in processing representatives. ");
				}
			
				
				
				
				/***********************************
				 * step 3
				 * find the new shortest edge 
				 ***********************************/
				
				edge = findShortestEdge (list, 0, end);
				// Set to -1 so the loop increment restarts the try count at 0.
				eee= -1;
			}
			else {
				System.err.println("### should not reach here (po == pd?)");
			}
		}
		
		
		
		// check if tree is valid 
		try {
		// The loop ended before n-1 tree edges were recorded; the process exits.
		if (count < n-1)
			throw new Exception("count < n - 1: count ="+count+", n-1="+(n-1));
		} 
		catch (Exception ee) {
			ee.printStackTrace();
			System.exit(1);
		}
		// Exponent k with totalvisits = n^k, e.g. n=100 and 1,000,000 visits give 3.
		if (debug)
			System.out.println("Dynamic ALK Time Complexity = "+(Math.log(totalvisits)/Math.log(n))+"\ttotalvisits="+totalvisits);
		
		orderedPoints = GenericChain.deriveOrderingAndEncoding(root_chain, n);
		orderings = new int[orderedPoints.length];
		encodings = new double [orderedPoints.length];
		for (int i=0; i<orderings.length; i++) {
			orderings[i] = orderedPoints[i].getId();
			encodings[i] = orderedPoints[i].getEncoding();
		}
		
	}

	
	
	/**
	 * find the shortest edge in a list
	 * @param list list of edges
	 * @param start start index (inclusive)
	 * @param endExcl  end index (exclusive)
	 * @return the shortest edge, or null if the range is empty
	 */
	
	protected BasicEdge findShortestEdge(BasicEdge[] list, int start, int endExcl) {
		// Strict comparison keeps the first of several equally short edges.
		double mindist = Double.POSITIVE_INFINITY;
		BasicEdge edge = null;
		for (int i=start; i<endExcl; i++) {
			if (list[i].getLength() < mindist) {
				mindist = list[i].getLength();
				edge = list[i];
			}
		}
		
		return edge;
	}

	
	/**
	 * Average-linkage distance from cluster temp to the merged cluster. Example: 4 to a cluster of
	 * 2 and 1 to a cluster of 1 give (4*2+1*1)/3 = 3; the size of temp cancels.
	 */
	protected double calculateNewDistance(int temp, int oidrep, int didrep, boolean otConnected, boolean dtConnected, int []repDataIds, int []repStartIdx, int []clustersize, Hashtable[] contiguity) {
		// Stays NaN when neither flag is set; the caller only calls with at least one set.
		double newdist=Double.NaN;
		if (otConnected && dtConnected) {
			double otDist = (Double)contiguity[temp].get((Integer)oidrep);
			double dtDist = (Double)contiguity[temp].get((Integer)didrep);
			newdist = (otDist*clustersize[oidrep]*clustersize[temp] + dtDist*clustersize[didrep]*clustersize[temp]) / ((clustersize[oidrep]+clustersize[didrep])*clustersize[temp]);
		} else if (otConnected || dtConnected) {
			if (dtConnected) // make sure oidrep is the connected representative
			{
				int a = oidrep;
				oidrep = didrep; 
				didrep = a;
			}
			double otDist = (Double)contiguity[temp].get((Integer)oidrep);
			double dtDist = 0;
			// With no stored distance to the other cluster, its part is the raw sum over all point
			// pairs, already size-weighted, so it is not multiplied by sizes.
			int tend = repStartIdx[temp] + clustersize[temp];
			int dend = repStartIdx[didrep] + clustersize[didrep];
			for (int t=repStartIdx[temp]; t< tend; t++)
				for (int d=repStartIdx[didrep]; d<dend; d++)
					dtDist += distance.getDist(repDataIds[t], repDataIds[d]);
			newdist = (otDist*clustersize[oidrep]*clustersize[temp] + dtDist) / ((clustersize[oidrep]+clustersize[didrep])*clustersize[temp]);
		}
		return newdist;
	}
	
	
	public String toString() {
		return "Full-Order-ALK";
	}
}
