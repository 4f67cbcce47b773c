package edu.sc.geography.ordering;

/**
 * An item that can be clustered into a merge tree and then laid out in a linear order.
 * During clustering it carries a GenericOrderableInstanceInfo as its info object; after
 * GenericChain.deriveOrderingAndEncoding it carries its encoding.
 */
public interface GenericOrderableInstance
{
	/**
	 * The id of the instance, used as an array index by the callers.
	 */
	public int getId();

	/**
	 * The position of the instance on the line, as set by deriveOrderingAndEncoding.
	 */
	public double getEncoding();

	/**
	 * Called by GenericChain.deriveOrderingAndEncoding.
	 */
	public void setEncoding(double coding);

	/**
	 * The clustering state, a GenericOrderableInstanceInfo while clustering.
	 */
	public Object getInfoObject();

	public void setInfoObject(Object obj);
}
