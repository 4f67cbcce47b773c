/*
 * Builds a hierarchical regionalization by greedily merging adjacent areas under a Poisson
 * likelihood-ratio score. regionalize reads each cell's rate and weight, turns cells into
 * single-member clusters, estimates shared boundary lengths in the inherited contiguity tables,
 * then repeatedly merges the best-ranked LLRClusterPair and refreshes the candidates around each
 * merged cluster. Each merge records a contiguity edge in treeEdges and joins the two clusters'
 * chains; after n-1 merges the root chain yields the ordering and encoding arrays. The area and
 * perimeter arrays must be set before regionalize runs.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstanceInterface;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstanceInfo;

import java.util.Arrays;
import java.util.Enumeration;

/**
 * Regionalization by likelihood ratio, using shared perimeter
 *
 */
public class LLRRegionalization extends Regionalization {
	
	private boolean highLow=true;
    private double[] area;//area of each data instance
    private double[] perimeter;//perimeter of each data instance
    
    public LLRRegionalization(){
    	System.out.println("LLR regionalization");
    }
    
    public void setHighLow(boolean s){
    	highLow=s;
    }
    
    public void setArea(double [] a){
        area=new double[a.length];
        for (int i=0;i<area.length;i++){
            area[i]=Math.PI;
        }
    }
    
    public void setPerimeter(double [] p){
        perimeter=new double[p.length];
        for (int i=0;i<perimeter.length;i++){
            perimeter[i]=2*Math.PI;
        }
    }
    
	protected void regionalize() {
	    
		int n = contiguityGraphOriginal.length; //number of points, i.e., clusters

        LLRCluster[] clusters = new LLRCluster[n]; //all the clusters

        double [] numerator = new double[n];
        double [] denomurator = new double[n];
        double totalNumerator=0d;
        double totalDenominator=0d;

        // Cells are recovered from the endpoints of connEdges and indexed by id, so every id from
        // 0 to n-1 must be an endpoint of some edge.
        BasicCell[] cells = new BasicCell[n];
        for (int i=0; i<connEdges.length; i++) {
            BasicCell cell=(BasicCell)connEdges[i].getOrg();
            cells[cell.getId()] = cell;
            cell=(BasicCell)connEdges[i].getDest(); 
            cells[cell.getId()] = cell;
        }

        for(int i=0; i<n; i++){
        	BasicInstanceInterface [] instance=cells[i].getInstances();
            denomurator[i]=instance[0].getWeight(0);
            // The numerator is the cell's first value times its weight, e.g. a value of 0.02 with
            // weight 500 gives 10; the totals over all cells feed every cluster's likelihood
            // ratio.
            numerator[i]=instance[0].getOriginalElementValue(0)*denomurator[i];
            totalDenominator+=denomurator[i];
            totalNumerator+=numerator[i];
        }
        
        //transform the cells to clusters
        for (int i=0; i<n; i++) {
            clusters[cells[i].getId()] = new LLRCluster(cells[i].getId(), numerator[i], denomurator[i], totalNumerator, totalDenominator,highLow,area[i],perimeter[i]);
        }
        // Each cluster gets its own single-member chain in its info object;
        // GenericChain.findTopParent later compares these chains to tell whether two clusters are
        // already joined.
        for (int i=0; i<clusters.length; i++) {
			clusters[i].setInfoObject(null);
            GenericOrderableInstanceInfo pinfo=new GenericOrderableInstanceInfo(clusters[i]);
            pinfo.chain=new GenericChain(clusters[i]);
            clusters[i].setInfoObject(pinfo);
        }
        
        /*
         * computing shared boundary
         * The shared perimeter is estimated as the smaller of the two neighbours' per-neighbour perimeter shares
         */
        for(int i=0; i< n; i++){
        	// Each neighbour pair's shared boundary is the smaller of the two per-neighbour
        	// shares: perimeter 6.0 over 3 neighbours gives 2.0, a neighbour with perimeter 8.0
        	// over 2 neighbours gives 4.0, so 2.0 is stored as a Float.
        	int tempCount=contiguityGraph[i].values().size();
        	float tempSharedPA=(float)(perimeter[i]/tempCount);
        	Enumeration<Integer> keys=contiguityGraph[i].keys();
        	while(keys.hasMoreElements()){
        		int k=keys.nextElement();
        		contiguityGraph[i].remove(k);
        		tempCount=contiguityGraph[k].values().size();
        		float tempSharedPB=(float)(perimeter[k]/tempCount);
        		float tempSharedPMin=Math.min(tempSharedPA, tempSharedPB);
        		contiguityGraph[i].put(k, tempSharedPMin);
        	}
        }
        
        LLRClusterPair[] connPairs = new LLRClusterPair[connEdges.length];
        for(int i=0; i<connEdges.length; i++) {
            int oid=connEdges[i].getOrg().getId();
            int did=connEdges[i].getDest().getId();
            connPairs[i]=new LLRClusterPair((LLRCluster)clusters[oid], (LLRCluster)clusters[did], ((Float)contiguityGraph[oid].get(did)).floatValue());
        }
        // Built pairs rank larger distances first, so after sorting list[0] is the highest-scored
        // pair and becomes the first merge.
        Arrays.sort(connPairs);	
		LLRClusterPair[] list=new LLRClusterPair[connPairs.length];
		System.arraycopy(connPairs, 0, list, 0, list.length);
        treeEdges = new GenericEdge[n-1];
        int count=0;
        int totalvisits=0;
        double totalmeasure=0;
        boolean [] done=new boolean[n];
        
        try {
            LLRClusterPair edge=list[0];
            int end=list.length;
            // eee is reset to -1 after every merge, so the loop keeps running while candidates
            // remain in list[0..end) and stops once n-1 tree edges exist; the pair processed is
            // edge, not list[eee].
            for(int eee=0; eee<end; eee++) {
				totalvisits++;
                
                LLRCluster o=(LLRCluster)edge.cluster1;
                LLRCluster d=(LLRCluster)edge.cluster2;
                int oid=o.getId();
                int did=d.getId();
                GenericChain po=GenericChain.findTopParent(o);
                GenericChain pd=GenericChain.findTopParent(d);
                try {
                    if (po==pd) throw new Exception("### should not reach here (po == pd?)");
                } catch(Exception ee) {
                    ee.printStackTrace();
                    continue;
                }
                // The tree edge recorded is the original connPairs entry whose current clusters
                // carry ids oid and did; a merged cluster keeps its first part's id, so ids act as
                // cluster representatives.
                for(int iii=0; iii<connPairs.length; iii++) {
                    totalvisits++;
                    GenericEdge connEdge=connPairs[iii];
			 		int connO=connEdge.getOrg().getId();
			 		int connD=connEdge.getDest().getId();
                    int connOidrep=clusters[connO].getId();
                    int connDidrep=clusters[connD].getId();
					if ((connOidrep==oid && connDidrep==did) || (connOidrep==did && connDidrep==oid)) {
						treeEdges[count++]=connEdge;
                        break;
					}
				}
                root_chain = new GenericChain(po, pd, edge);
 	            // The merged cluster carries oid, so newrep equals oid and indexes the merged
 	            // cluster from here on.
 	            int newrep = edge.mergedcluster.getId();
				clusters[oid] = edge.mergedcluster;
				clusters[did] = edge.mergedcluster;
				totalmeasure+=edge.distance;
				if(count==n-1) break;
				//fillup the gap of the edge in the list
				for(int start=0; start<end; ) {
					totalvisits++;
					int a=list[start].cluster1.getId();
					int b=list[start].cluster2.getId();
					if (a==oid || a==did || b==oid || b==did) {
						list[start]=list[--end];
					} else start++;
				}
				
				//Update the contiguity and candidate pairs for the merged cluster
				Arrays.fill(done, false);
				double tempSharedP=0;
				for(int ppp=0; ppp<n; ppp++){
					totalvisits++;
					int temp = clusters[ppp].getId();
					// Cells of either merged part are pointed at the merged cluster; other
					// clusters adjacent to either part get a new candidate whose shared boundary
					// sums their boundaries with both parts, e.g. 1.5 with oid plus 0.5 with did
					// gives 2.0, written back both ways in the contiguity tables.
					if (temp == oid || temp == did) {
						clusters[ppp] = clusters[newrep];
					} else {
						if(!done[temp]){
							if(contiguityGraph[temp].containsKey(did) || contiguityGraph[temp].containsKey(oid)){
								tempSharedP=0.0;
								if(contiguityGraph[temp].containsKey(did)){
									tempSharedP+=(double)(Float)(contiguityGraph[temp].get(did));
								}
								if(contiguityGraph[temp].containsKey(oid)){
									tempSharedP+=(double)(Float)(contiguityGraph[temp].get(oid));
								}
								LLRClusterPair newedge=new LLRClusterPair(clusters[newrep], clusters[temp], tempSharedP);
								contiguityGraph[temp].put(newrep, new Float(tempSharedP));
								contiguityGraph[newrep].put(temp, new Float(tempSharedP));
								list[end++]=newedge;
                            }
							done[temp]=true;
						}
					}
				 }
				 // findBestEdge returns the entry with the lowest compareTo, which for built pairs
				 // is the highest distance.
				 edge=findBestEdge(list, 0, end);
				 eee=-1;
			 }
			 // Fewer than n-1 merges throws here, and the catch below prints the trace and ends
			 // the process with status 1.
			 if(count<n-1) throw new Exception("count < n - 1: count =" + count + ", n-1=" + (n-1)); 
             orderedPoints = GenericChain.deriveOrderingAndEncoding(root_chain, n);
     		orderings=new int[orderedPoints.length];
    		encodings=new double[orderedPoints.length];
    		for(int i=0; i<orderings.length; i++){
    			orderings[i]=orderedPoints[i].getId();
    			encodings[i]=orderedPoints[i].getEncoding();
    		}
        } catch (Exception ee) {
            ee.printStackTrace();
            System.exit(1);
        }
    }
	
	/**
	 * Linear scan over list[start..endExcl); ties keep the earlier entry, and list[start] is
	 * returned even when the range is empty.
	 */
	protected LLRClusterPair findBestEdge(LLRClusterPair[] list, int start, int endExcl) {
		LLRClusterPair best=list[start];
		for(int i=start+1; i<endExcl; i++) {
			if(list[i].compareTo(best)<0) best=list[i];
		}
		return best;
	}

    public String toString() {
        return "LLR";
    }

}
