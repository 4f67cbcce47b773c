package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;
import edu.sc.geography.ordering.GenericOrderableInstanceInfo;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY_MIN;
import edu.sc.geography.regionalization.si.MeasureSI_RAW;

import java.util.Arrays;

/**
 * An implementation of the agglomerative hierarchical clustering method WARD
 *  
 */
public class WARDRegionalizationModularity extends Regionalization
{
	// dissimilarity or distance measure
	private Measure measure;
	
	/**
	 * Constructor 
	 * @param measure
	 */
	public WARDRegionalizationModularity(Measure measure) 
	{
		// Only the three modularity measures are accepted. Any other measure only prints a
		// message, and the measure field stays null.
		if (measure instanceof MeasureSI_MODULARITY || measure instanceof MeasureSI_MODULARITY_MIN || measure instanceof MeasureSI_RAW)
		{
			this.measure = measure;
			System.out.println("WARD regionalization with " + measure);
		}
		else
		{
			System.err.println("The measure is not modularity");
		}
	}
	
	/**
	 * A rejected measure only prints a message and leaves the previous measure in place.
	 */
	public void setMeasure(Measure newMeasure)
	{
		if (newMeasure instanceof MeasureSI_MODULARITY || newMeasure instanceof MeasureSI_MODULARITY_MIN || newMeasure instanceof MeasureSI_RAW)
		{
			measure = newMeasure;
			System.out.println("WARD regionalization with " + measure);
		}
		else
		{
			System.err.println("The measure is not modularity");
		}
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
		WARDClusterModularity[] clusters = new WARDClusterModularity[n];
		
		// Clusters are created only for cells on some contiguity edge. The info loop below
		// dereferences every slot, so every id in 0..n-1 must occur on an edge.
		for (int i=0; i < connEdges.length; i++)
		{
			int dataid = ((BasicCell)connEdges[i].getDest()).getId();
			if (clusters[dataid] == null)
				clusters[dataid] = new WARDClusterModularity(dataid, new int[] {dataid});	
			
			dataid = ((BasicCell)connEdges[i].getOrg()).getId();
			if (clusters[dataid] == null)
				clusters[dataid]= new WARDClusterModularity(dataid, new int[] {dataid});
		}
		
		// init 'info' field
		for (int i=0; i<clusters.length; i++)
		{
			clusters[i].setInfoObject(null);
			
			GenericOrderableInstanceInfo pinfo = (GenericOrderableInstanceInfo) new GenericOrderableInstanceInfo(clusters[i]);
			pinfo.chain = new GenericChain(clusters[i]);
			clusters[i].setInfoObject(pinfo);
		}
		
		// connEdges: edges in the contiguity graph
		// connPairs: cluster pairs that share an edge in the contiguity graph
		// list: working copy of connPairs
		WARDClusterPairModularity[] connPairs = new WARDClusterPairModularity[connEdges.length];
		for (int i=0; i<connEdges.length; i++)
		{
			// basic cell ID
			int oid = connEdges[i].getOrg().getId();
			int did = connEdges[i].getDest().getId();
			
			// ward cluster pair
			connPairs[i] = new WARDClusterPairModularity(clusters[oid], clusters[did], measure, exMatrix, flowMatrix);
		}
		
		// copy the list of edges
		WARDClusterPairModularity[] list = new WARDClusterPairModularity[connPairs.length];
		// list is the working candidate set and is compacted and refilled below. connPairs stays
		// fixed for looking up each merge's original edge.
		System.arraycopy(connPairs, 0, list, 0, list.length);
		
		// WARD spanning tree
		treeEdges =  new GenericEdge[n - 1];	// tree edges
		
		int count = 0;
		int totalvisits = 0;
		double totalmeasure = 0;
		boolean[] done = new boolean[n];
		
		int end = list.length;
		WARDClusterPairModularity edge = findShortestEdge(list, 0, end);
		// The index is reset to -1 after each pass. The loop ends when list is empty or through
		// the break after n-1 tree edges.
		for (int eee=0; eee<end; eee++)
		{
			// new edge
			totalvisits++;
			
			// get the shortest edge.
			WARDClusterModularity o = edge.cluster1;
			WARDClusterModularity d = edge.cluster2;
			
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
			
			// This finds the first original edge whose cells now belong to the two merging
			// clusters and records it as a tree edge.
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
			// Only the representative slots change here. Member cells are repointed in the scan
			// below.
			clusters[ oid ] = edge.mergedcluster;
			clusters[ did ] = edge.mergedcluster;
			totalmeasure += edge.distance;
			
			// fold the rows and columns of 'did' into 'oid' in exMatrix and flowMatrix
			for (int i=0; i < n; i++)
			{
				// exMatrix and flowMatrix are fields changed in place, so after regionalize they
				// no longer hold their input values. This runs before the break, so the last merge
				// is folded too. It also runs before the new pairs below are built from the same
				// matrices.
				flowMatrix[oid][i] += flowMatrix[did][i];
				flowMatrix[i][oid] += flowMatrix[i][did];
				
				exMatrix[oid][i] += exMatrix[did][i];
				exMatrix[i][oid] += exMatrix[i][did];
			}	
			
			// cluster number reached
			if (count == n - 1)
				break;
				
			// remove any edge incident to o or d
			int start = 0;
			// Swap-with-last removal: start stays put after a removal so the moved pair is checked
			// too.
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
			// done ensures each surviving representative gets only one new pair with the merged
			// cluster.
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
						// Former neighbours of o or d become neighbours of newrep, using the new
						// pair's length.
						if (contiguityGraph[temp].containsKey(did) || contiguityGraph[temp].containsKey(oid))
						{
							WARDClusterPairModularity newedge = new WARDClusterPairModularity(clusters[newrep], clusters[temp], measure, exMatrix, flowMatrix);
							// update graph
				            contiguityGraph[temp].put(newrep, new Float(newedge.getLength()));
				            contiguityGraph[newrep].put(temp, new Float(newedge.getLength()));
				            
							list[end++] = newedge;
						}
						done[temp] = true;
					}
				}
			}

			// get the next minimum edge again
			edge = findShortestEdge(list, 0, end);
			
			// restart the loop
			eee = -1;
		}
		
		try
		{
			// Fewer than n-1 merges means the graph was disconnected, and the process exits with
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
	 * return the edge with the shortest length
	 * @param list
	 */
	protected WARDClusterPairModularity findShortestEdge(WARDClusterPairModularity[] list, int st, int end)
	{
		// This always minimizes and does not consult the measure's direction, unlike the generic
		// version. Ties keep the first pair. Returns null when st >= end.
		WARDClusterPairModularity edge = null;
	
		double mindist = Double.POSITIVE_INFINITY;
		
		for (int i=st; i<end; i++)
		{
			if (list[i].getLength() < mindist)
			{
				mindist = list[i].getLength();
				edge = list[i];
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
		return "WARDModularity";
	}
}
