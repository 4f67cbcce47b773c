/*
 * Names a cluster by an ID and the array of data IDs it holds; the pair class uses the ID as a row
 * and column into its flow and expected matrices. Size is the array length, and the array is
 * stored as passed.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.ordering.GenericOrderableInstance;

class WARDClusterModularity 
implements GenericOrderableInstance
{
	private int ID;	
	
	protected int[] dataids;	
	
	private int ordering;
	private Object infoobj;
	private double encoding;
	
	public  WARDClusterModularity(int cid, int[] dataIds){
		ID = cid;
		dataids = dataIds;
	}
	public int getSize(){
		return dataids.length;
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
