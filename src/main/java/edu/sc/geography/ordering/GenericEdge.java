package edu.sc.geography.ordering;

/**
 * A link between two GenericOrderableInstances. The edge that joins two chains is kept in the
 * merged chain; its length becomes the gap between the two chains on the line.
 */
public interface GenericEdge
{
	public GenericOrderableInstance getOrg();

	public GenericOrderableInstance getDest();

	/**
	 * The length (dissimilarity) of the edge; read by GenericChain.deriveOrderingAndEncoding.
	 */
	public double getLength();
}
