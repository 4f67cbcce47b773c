package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;
import edu.sc.geography.ordering.GenericOrderableInstanceInfo;

import java.util.Arrays;

/**
 * An implementation of the agglomerative hierarchical clustering method WARD
 * with a generic dissimilarity or distance measure
 */
public class WARDRegionalizationGeneric extends Regionalization
{
	// dissimilarity or distance measure
	private Measure measure;
	
	/**
	 * Constructor 
	 * @param measure
	 */
	public WARDRegionalizationGeneric(Measure measure) 
	{
		this.measure = measure;
		System.out.println("WARD regionalization with " + measure);
	}
	
	/**
	 * Actual implementation
	 *
	 */
	protected void regionalize()
	{
		// number of points
		int n =contiguityGraphOriginal.length;
		
		// WARD clusters
		WARDClusterGeneric[] clusters = new WARDClusterGeneric[n];
		
		// Clusters are created only for cells that appear on some contiguity edge. The info loop
		// below dereferences every slot, so every id in 0..n-1 must occur on at least one edge.
		for (int i=0; i < connEdges.length; i++)
		{
			int dataid = ((BasicCell)connEdges[i].getDest()).getId();
			if (clusters[dataid] == null)
				clusters[dataid] = new WARDClusterGeneric(dataid, new int[] {dataid});	
			
			dataid = ((BasicCell)connEdges[i].getOrg()).getId();
			if (clusters[dataid] == null)
				clusters[dataid]= new WARDClusterGeneric(dataid, new int[] {dataid});
		}
		
		// init 'info' field
		for (int i=0; i<clusters.length; i++)
		{
			clusters[i].setInfoObject(null);
			
			// Each cluster starts as its own one-element chain. The merge step later joins these
			// chains into root_chain.
			GenericOrderableInstanceInfo pinfo = (GenericOrderableInstanceInfo) new GenericOrderableInstanceInfo(clusters[i]);
			pinfo.chain = new GenericChain(clusters[i]);
			clusters[i].setInfoObject(pinfo);
		}
		
		// connEdges: edges in the contiguity graph
		// connPairs: cluster pairs that share an edge in the contiguity graph
		// list: working copy of connPairs
		WARDClusterPairGeneric[] connPairs = new WARDClusterPairGeneric[connEdges.length];
		for (int i=0; i<connEdges.length; i++)
		{
			// basic cell ID
			int oid = connEdges[i].getOrg().getId();
			int did = connEdges[i].getDest().getId();
			
			// ward cluster pair
			connPairs[i] = new WARDClusterPairGeneric(clusters[oid], clusters[did], measure);
		}
		
		// copy the list of edges
		WARDClusterPairGeneric[] list = new WARDClusterPairGeneric[connPairs.length];
		// list is the working set of candidate pairs and is compacted and refilled below.
		// connPairs stays fixed and is used only to look up the original edge for each merge.
		System.arraycopy(connPairs, 0, list, 0, list.length);
		
		// WARD spanning tree
		treeEdges =  new GenericEdge[n - 1];	// tree edges
		
		int count = 0;
		int totalvisits = 0;
		double totalmeasure = 0;
		boolean[] done = new boolean[n];
		
		int end = list.length;
		WARDClusterPairGeneric edge = findShortestEdge(list, 0, end);
		// The index is reset to -1 at the end of each pass, so it does not count merges. The loop
		// ends when no candidate pairs remain or when n-1 tree edges are found.
		for (int eee=0; eee<end; eee++)
		{
			// new edge
			totalvisits++;
			
			// get the best edge.
			WARDClusterGeneric o = edge.cluster1;
			WARDClusterGeneric d = edge.cluster2;
			
			// o cluster representative
			int oid = o.getId();
			
			// d cluster representative
			int did = d.getId();
			
			// find 1) the chain 'po' that 'o' belongs to and 2) the chain 'pd' that 'd' belongs to
			GenericChain po = GenericChain.findTopParent(o);
			GenericChain pd = GenericChain.findTopParent(d);
			try
			{
				// note whether the comparison is by pointer or by content!
				if (po == pd)
					throw new Exception ("### should not reach here (po == pd?)");
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
				continue;
			}
			
			// This records the first original contiguity edge whose two cells now belong to the
			// two merging clusters. clusters[] maps a cell id to its current cluster, so getId
			// gives the cell's representative.
			for (int iii=0; iii<connPairs.length; iii++)
			{
				// now parsing a pair of connected clusters
				totalvisits++;
				
				// current edge
				GenericEdge connEdge = connPairs[iii];
				
				// basic cell ID
				int connO = connEdge.getOrg().getId();
				int connD = connEdge.getDest().getId();
				
				// cluster representative
				int connOidrep = clusters[connO].getId();
				int connDidrep = clusters[connD].getId();
				
				if ((connOidrep == oid && connDidrep == did) ||
					(connOidrep == did && connDidrep == oid))
				{
					treeEdges[count] = connEdge;
					count ++;
					break;
				}
			}

			// construct the root chain that covers all basic cells
			// insert the new edge and let 'po' be the parent
			root_chain = new GenericChain(po, pd, edge);
			
			// find the representative of the cluster that merges 'o' and 'd'
			int newrep = edge.mergedcluster.getId();			
			// Only the two representative slots are updated here. The other member cells are
			// repointed in the scan below.
			clusters[ oid ] = edge.mergedcluster;
			clusters[ did ] = edge.mergedcluster;
			totalmeasure += edge.distance;
			
			// cluster number reached
			if (count == n - 1)
				break;
				
			// remove any edge incident to o or d
			int start = 0;
			// This is swap-with-last removal. start is not advanced after a removal, because the
			// pair moved into that slot still has to be checked. The order of list is not kept.
			while (start < end)
			{
				totalvisits++;
				int a = list[start].cluster1.getId();
				int b = list[start].cluster2.getId();
				if (a == oid || a == did || b == oid || b == did)
				{
					end --;
					list[start] = list[end];
				}
				else
				{
					start ++;
				}
			}
			
			// O(n)
			Arrays.fill(done, false);
			// done marks each surviving representative so it is paired with the merged cluster at
			// most once, even when several of its cells map to it.
			for (int ppp=0; ppp<n; ppp++)
			{
				// now parsing a cluster
				totalvisits++;
				
				// representative of the current cluster
				int temp = clusters[ppp].getId();
				
				if (temp == oid || temp == did)
				{
					// point every member of 'o' or 'd' to the merged cluster
					clusters[ppp] = clusters[newrep];
				}	
				else
				{
					if (!done[temp])
					{
						// Former neighbours of o or d become neighbours of newrep in the working
						// graph, with the length of the new pair.
						if (contiguityGraph[temp].containsKey(did) || contiguityGraph[temp].containsKey(oid))
						{
							WARDClusterPairGeneric newedge = new WARDClusterPairGeneric(clusters[newrep], clusters[temp], measure);
							// update graph
				            contiguityGraph[temp].put(newrep, new Float(newedge.getLength()));
				            contiguityGraph[newrep].put(temp, new Float(newedge.getLength()));
				            
							list[end++] = newedge;
						}
						done[temp] = true;
					}
				}
			}

			// get the next best edge again
			edge = findShortestEdge(list, 0, end);
			
			// restart the loop
			eee = -1;
		}
		
		try
		{
			// A disconnected graph yields fewer than n-1 merges, and the process then exits with
			// status 1.
			if (count < n-1)
				throw new Exception ("count < n - 1: " + "count =" + count + ", n-1=" + (n-1));
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
			System.exit(1);
		}
		
		// derive the ordering and encoding from the final chain
		orderedPoints = GenericChain.deriveOrderingAndEncoding(root_chain, n);
		
		// basic cells
		orderings = new int[orderedPoints.length];
		encodings = new double[orderedPoints.length];
		for (int i=0; i < orderings.length; i++)
		{
			orderings[i] = orderedPoints[i].getId();
			encodings[i] = orderedPoints[i].getEncoding();
		}
	}

	/**
	 * return the edge with the shortest length if the measure is minimized,
	 * otherwise the edge with the longest length
	 * @param list
	 */
	protected WARDClusterPairGeneric findShortestEdge(WARDClusterPairGeneric[] list, int st, int end)
	{
		// Returns null when st >= end or when no length compares as better than the starting
		// infinity, for example when every length is NaN.
		WARDClusterPairGeneric edge = null;
	
		// The direction follows the measure: minimizing picks the smallest length, otherwise the
		// largest is picked. The strict comparison keeps the first of equal lengths.
		if (measure.isToMinimizeForPartition() == true)
		{
			double mindist = Double.POSITIVE_INFINITY;
			
			for (int i=st; i<end; i++)
			{
				if (list[i].getLength() < mindist)
				{
					mindist = list[i].getLength();
					edge = list[i];
				}
			}
		}
		else
		{
			double maxdist = Double.NEGATIVE_INFINITY;
			
			for (int i=st; i<end; i++)
			{
				if (list[i].getLength() > maxdist)
				{
					maxdist = list[i].getLength();
					edge = list[i];
				}
			}
		}
		
		return edge;
	}

	/**
	 * Get the spanning tree edges
	 */
	public GenericEdge[] getTreeEdges()
	{
		return treeEdges;
	}
	
	/**
	 * Get the ordered items
	 */
	public GenericOrderableInstance[] getOrderedPoints()
	{
		return orderedPoints;
	}
	
	/**
	 * Get the ordering
	 */
	public int[] getOrderingResult()
	{
		return orderings;
	}
	
	/**
	 * Get the encoding result
	 */
	public double[] getEncodingResult()
	{
		return encodings;
	}
	
	/**
	 * Get the algorithm name
	 */
	public String toString()
	{
		return "WARDGeneric";
	}
}
