/*
 * Keeps a cluster of cells as per-dimension running sums, so clusters can be merged and compared
 * without revisiting their members. The first constructor seeds a one-member cluster from a value
 * vector and an optional weight vector. The second builds the union of two clusters by adding
 * their sums element by element. The ordering, encoding and info-object fields are plain storage
 * for the ordering framework.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericOrderableInstance;

class WARDCluster 
implements GenericOrderableInstance
{
	private int ID;
	// cardinality of set
	protected int n;
	// sums of {w_i *} x_i ^p
	protected double[] sum_xw;
	protected double[] sum_x2w;	
	//sums of {w_i} 
	protected double[] sum_w = null;	
	
	// sums of {1 *} x_i ^p
	protected double[] sum_x;
	protected double[] sum_x2;
	
	private int ordering;
	private Object infoobj;
	private double encoding;
	
	public  WARDCluster(int id, double[] values, double[] weights){
		
		if (weights != null && values.length != weights.length){
			System.out.println("values.length != weights.length");
			return;
		}
		
		this.ID = id;
		// A seeded cluster always holds exactly one member, and each merge adds the two sizes.
		n = 1;
		sum_x2 = new double[values.length]; 
		sum_x =  new double[values.length];
		
		for (int i = 0; i < values.length; i++){
			sum_x[i] = values[i];
			sum_x2[i] = values[i] * values[i];
		}
		if (weights != null){
			sum_w = new double[weights.length];
			sum_xw = new double[values.length];
			sum_x2w = new double[values.length];
			
			for (int i = 0; i < values.length; i++){
				sum_w[i] = weights[i];
				sum_xw[i] = values[i] * weights[i];
				sum_x2w[i] = values[i] * values[i] * weights[i];	
			}	
		}
	}
	public WARDCluster(WARDCluster c1, WARDCluster c2){
	
		if (c1==null || c2==null){
			return;
		}
		
		// The union keeps c1's ID and info object, so a merged cluster stands in under the
		// identity of its first part.
		this.ID = c1.getId();
		// For example, merging n=1 with sum_x=[2] and n=2 with sum_x=[3] gives n=3 and sum_x=[5].
		n = c1.n + c2.n;
		// Dimensionality is read from c1 alone, so both clusters must hold sums of the same
		// length.
		int d = c1.sum_x.length;
		sum_x = new double[d];
		sum_x2 = new double[d];
		for (int i = 0; i < d; i++){
			sum_x[i] = c1.sum_x[i] + c2.sum_x[i];
			sum_x2[i] = c1.sum_x2[i] + c2.sum_x2[i];
		}
		// Weighted sums exist only when both parts carry them; otherwise sum_w stays null and
		// hasRateData reports false.
		if (c1.sum_w!=null && c2.sum_w!=null){
			sum_w = new double[d];
			sum_xw = new double[d];
			sum_x2w = new double[d];
			for (int i = 0; i < d; i++){
				sum_w[i] = c1.sum_w[i] + c2.sum_w[i];
				sum_xw[i] = c1.sum_xw[i] + c2.sum_xw[i];
				sum_x2w[i] = c1.sum_x2w[i] + c2.sum_x2w[i];
			}
		}
		this.setInfoObject(c1.getInfoObject());
	}
	public int getSize(){
		return n;
	}
	
	public boolean hasRateData(){
		if (sum_w!=null) return true;
		else return false;
	}
	
	@Override
	public double getEncoding() {
		return encoding;
	}

	@Override
	public int getId() {
		return ID;
	}

	@Override
	public Object getInfoObject() {
		return infoobj;
	}

	public int getOrdering() {
		return ordering;
	}

	public void setEncoding(double coding) {
		this.encoding = coding;
	}

	@Override
	public void setInfoObject(Object obj) {
		infoobj = obj;
	}

	public void setOrdering(int order) {
		ordering = order;
	}
}
