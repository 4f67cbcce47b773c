/*
 * Holds an edge between two ids with a length, ordered by length, then origin id, then destination
 * id, so only edges matching in all three compare equal.
 */
package edu.sc.geography.regionalization;

public class LightEdge implements Comparable {
    private int OID;
    private int DID;
    private double length;

    public LightEdge(int oid, int did, double len) {
        OID = oid;
        DID = did;
        length = len;
    }
    public double getLength() {return length;}

    public int getOid() {
        return OID;
    }

    public int getDid() {
        return DID;
    }
    public int compareTo(Object o) {
        LightEdge edge=(LightEdge)o;
        double value=edge.getLength();

        if ((getLength()<value))	return -1;
        if ((getLength()>value)) 	return 1;

        // Ties in length fall back to the ids, which makes sorting edges of equal length
        // deterministic.
        if(OID<edge.getOid()) return -1;
        if(OID>edge.getOid()) return 1;

        if(DID<edge.getDid()) return -1;
        if(DID>edge.getDid()) return 1;

        return 0;
    }
}
