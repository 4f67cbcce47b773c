/*
 * Mutable record of origin id, destination id, edge id and a flag that starts false.
 */
package edu.sc.geography.regionalization;

public class IDPair {
	public int oid;
	public int did;
	public int eid; // regionalization
	public boolean flag = false; //regionalization

	public IDPair(int origin, int dest, int edgeId) {
		this.oid = origin;
		this.did = dest;
		this.eid = edgeId;
	}

}
