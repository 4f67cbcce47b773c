package edu.sc.geography.ordering;

/**
 * Clustering state of one instance: the chain it was put in when clustering started.
 */
public class GenericOrderableInstanceInfo
{
	// the chain of the instance; its top parent is the cluster the instance belongs to now
	public GenericChain chain;

	protected GenericOrderableInstance instance;

	public GenericOrderableInstanceInfo(GenericOrderableInstance p)
	{
		instance = p;
	}
}
