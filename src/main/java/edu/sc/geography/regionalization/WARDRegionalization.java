package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstanceInfo;

import java.util.Arrays;

/**
 * Ward clustering limited to contiguous neighbours. Each merge records one tree edge, and the
 * final chain tree gives the ordering and encodings.
 */
public class WARDRegionalization extends Regionalization{

	public WARDRegionalization(){
		System.out.println("WARD regionalization");
	}	
	
	@Override
	protected void regionalize(){
	
		int n = contiguityGraphOriginal.length;
	
		WARDCluster[] clusters = new WARDCluster[n];
		
		// only basic cell is handled
		
		double[] weights = null;
		
		// Cells come only from connectivity edges, so every id in [0, n) must be an endpoint of
		// some edge.
		BasicCell[] cells = new BasicCell[n];
		for (int i = 0; i < connEdges.length; i++){
			BasicCell cell = (BasicCell)connEdges[i].getOrg();
			cells[cell.getId()] = cell;
			cell = (BasicCell)connEdges[i].getDest();
			cells[cell.getId()] = cell;
		}	
		
		// Dimensionality and weighting are read from the first cell and applied to all cells.
		int dim = cells[0].getDimensionality();
		
		if (cells[0].hasWeightedVariable()){
			// One weights array is reused for every cell. This works because WARDCluster copies
			// the weights into its own sums.
			weights = new double[dim];
		}	
		
		for (int i = 0; i < n; i++){
			
			double[] values = new double[dim];
			for (int d = 0; d < dim; d++){
				values[d] = cells[i].getSyntheticValue(d);
				if (weights !=null){
					weights[d] = cells[i].getWeight(d);
				}
			}
			
			clusters[cells[i].getId()] = new WARDCluster(cells[i].getId(), values, weights);
		}
		
		//////////////////////////////////////////////////////////////////////////
		// generate chain for each point such that each chain is a singleton 
		//////////////////////////////////////////////////////////////////////////
		
		for (int i = 0; i < clusters.length; i++){
			
			clusters[i].setInfoObject(null);
			
			GenericOrderableInstanceInfo pinfo = new GenericOrderableInstanceInfo(clusters[i]);
			
			// Each cell starts as a singleton chain. Merged clusters take c1's info object, so the
			// first cluster's chain carries forward.
			pinfo.chain = new GenericChain(clusters[i]);
			
			clusters[i].setInfoObject(pinfo);
		}
		
		//////////////////////////////////////////////////////////////////////////
		// generate pair of dataint structures for connectivity edges
		//////////////////////////////////////////////////////////////////////////
		
		
		WARDClusterPair[] conn_edges = new WARDClusterPair[connEdges.length];			
		
		for (int i = 0; i < connEdges.length; i++){
		
			int oid = connEdges[i].getOrg().getId();
			int did = connEdges[i].getDest().getId();
			
			conn_edges[i]= new WARDClusterPair(clusters[oid], clusters[did]);
		}
		
		Arrays.sort(conn_edges);
		
		// The working list shrinks and grows with each merge. conn_edges keeps the original pairs,
		// which become the tree edges.
		WARDClusterPair[] list = new WARDClusterPair[conn_edges.length];
		System.arraycopy(conn_edges, 0, list, 0, list.length);
		
		// n singletons need exactly n-1 merges to become one cluster.
		this.treeEdges = new GenericEdge[n - 1];		
		
		int count = 0;
		int totalvisits = 0;
		
		double totalmeasure = 0;	
		
		boolean[] done = new boolean[n];
		
		try{

			int end = list.length;

			WARDClusterPair edge = list[0];

			// eee is reset to -1 at the end of each pass, so the loop runs until n-1 merges are
			// made or the list empties.
			for (int eee=0; eee < end; eee++){

				totalvisits ++;

				// retrieved the next shortest edge in dataint
				WARDCluster o = (WARDCluster)edge.cluster1;
				WARDCluster d = (WARDCluster)edge.cluster2;
				int oid = o.getId();
				int did = d.getId();

				// find the chain to which the point belongs
				GenericChain po = GenericChain.findTopParent(o);
				GenericChain pd = GenericChain.findTopParent(d);

				try{
					// double check no loop and no such a case in deterministic mode!!!
					if (po == pd){
						throw new Exception("### should not reach here (po == pd?)");
					}
				}
				catch (Exception ee){
					ee.printStackTrace();
					continue;
				}

				// iterate through connecitivies edge to find the edge	
				// to append to the list of spatially connecting edges;
				// this is used to find next shortest edges in order 
				// to get the eventual weight sum of all those edges

				for (int iii=0; iii < conn_edges.length; iii++){

					totalvisits ++;

					GenericEdge connEdge = conn_edges[iii];
					int connO = connEdge.getOrg().getId();
					int connD = connEdge.getDest().getId();
					int connOidrep = clusters[connO].getId();				
					int connDidrep = clusters[connD].getId();							

					if (connOidrep == oid && connDidrep == did || connOidrep == did && connDidrep == oid){
						treeEdges[count++] = connEdge;
						break;
					}				
				}

				//create a node for new representitve and set oid and did both to new rep
				root_chain = new GenericChain(po, pd, edge);
				// Equals oid, because the merged cluster keeps cluster1's id.
				int newrep = edge.mergedcluster.getId();

				clusters[oid] = edge.mergedcluster;
				clusters[did] = edge.mergedcluster;

				totalmeasure += edge.distance;

				if (count == n - 1){
					break;
				}

				//////////////////////////////////////////////////////////////////////////
				// remove any edge involving oid or did from the list
				// & add new edges involving rep, which is the actual clusters[oid]/clusters[did] 
				//////////////////////////////////////////////////////////////////////////

				// removes in place by overwriting the entry with the last one of list[]

				for (int start=0; start < end; ){

					totalvisits++;

					int a = list[start].cluster1.getId();
					int b = list[start].cluster2.getId(); 

					if (a == oid || a ==did || b ==oid || b == did){

						end--;
						list[start] = list[end];

					}else{
						start++;
					}
				}

				// Several indices can map to the same representative, and done stops duplicate
				// pairs for one neighbour.
				Arrays.fill(done, false);

				for (int ppp=0; ppp < n; ppp++){

					totalvisits ++;

					int temp = clusters[ppp].getId();

					if (temp != oid && temp != did){

						if (!done[temp]){

							// A cluster counts as a neighbour if it touched either part. The new
							// adjacency is written in both directions under the new
							// representative.
							if (contiguityGraph[temp].containsKey(did) 
									|| contiguityGraph[temp].containsKey(oid)){

								WARDClusterPair newedge = new WARDClusterPair(clusters[newrep], clusters[temp]);
								contiguityGraph[temp].put(newrep, new Float(newedge.getLength()));
								contiguityGraph[newrep].put(temp, new Float(newedge.getLength())); 

								list[end++] = newedge;
							}
							done[temp] = true;
						}				
					}
					else{
						// reset to the merged point
						clusters[ppp] = clusters[newrep];
					}
				}

				// A linear scan replaces re-sorting, since new edges are appended unsorted.
				edge = findShortestEdge(list, 0, end);

				eee = -1;
			}


			// The list ran out before all cells joined, as when the contiguity graph has more than
			// one component.
			if (count < n - 1){
				throw new Exception("count < n - 1: count =" + count + ", n-1=" + (n-1));
			}

			
			this.orderedPoints = GenericChain.deriveOrderingAndEncoding(root_chain, n);
			
			
			this.orderings = new int[this.orderedPoints.length];
			this.encodings = new double[orderings.length];
			
			for (int i = 0; i < orderings.length; i++){
				orderings[i] = this.orderedPoints[i].getId();
				encodings[i] = this.orderedPoints[i].getEncoding();
			}
		
	}
	catch (Exception ee){
		// Any failure ends the JVM with status 1.
		ee.printStackTrace();
		System.exit(1);
	}

	}		


	/**
	 * Returns the first edge with the smallest length, or null when the range is empty or no
	 * length is below positive infinity.
	 */
	protected WARDClusterPair findShortestEdge(WARDClusterPair[] list, int start, int endExcl){

		double mindist = Double.POSITIVE_INFINITY;
		WARDClusterPair edge = null;
		for (int i=start; i < endExcl; i++){
			if (list[i].getLength() < mindist){
				mindist = list[i].getLength();
				edge = list[i];
			}
		}
		return edge;	
	}

	@Override
	public String toString(){
		return "WARD";
	}
}
