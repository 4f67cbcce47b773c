package edu.sc.geography.ordering;

import java.util.ArrayDeque;

/**
 * A node of the merge tree built by the regionalization methods. A leaf chain holds one
 * instance; a merged chain holds the two chains it joined and the edge that joined them, and
 * is the parent of both.
 */
public class GenericChain
{
	private GenericOrderableInstance instance = null;

	private GenericChain first = null;
	private GenericChain second = null;
	private GenericEdge edge = null;

	private GenericChain parent = null;

	/**
	 * A chain of one instance.
	 */
	public GenericChain(GenericOrderableInstance p)
	{
		instance = p;
	}

	/**
	 * Joins two top chains through an edge. The new chain becomes the parent of both, so
	 * findTopParent on any of their instances returns it.
	 */
	public GenericChain(GenericChain a, GenericChain b, GenericEdge e)
	{
		first = a;
		second = b;
		edge = e;
		a.parent = this;
		b.parent = this;
	}

	/**
	 * Returns the chain this chain was merged into, or null at the top.
	 */
	public GenericChain getParent()
	{
		return parent;
	}

	/**
	 * Finds the outermost chain holding p: the chain of p's info object, followed up its
	 * parents.
	 */
	public static GenericChain findTopParent(GenericOrderableInstance p)
	{
		GenericChain topParent = ((GenericOrderableInstanceInfo)p.getInfoObject()).chain;
		while (topParent.getParent() != null)
		{
			topParent = topParent.getParent();
		}
		return topParent;
	}

	/**
	 * Lays the leaves of the merge tree out on a line: the leaves of each merged chain's first
	 * chain come before those of its second. The first leaf is encoded 0, and each next leaf
	 * adds the length of the edge that joined the two chains they are split between, so leaves
	 * merged late (by long edges) lie far apart.
	 * 
	 * @param root the top chain
	 * @param n number of instances
	 * @return the n instances in linear order, each with its encoding set
	 */
	public static GenericOrderableInstance[] deriveOrderingAndEncoding(GenericChain root, int n)
	{
		GenericOrderableInstance[] ordered = new GenericOrderableInstance[n];
		int count = 0;
		double encoding = 0;

		// in-order walk without recursion: a merge tree of n leaves can be n deep
		ArrayDeque<GenericChain> stack = new ArrayDeque<GenericChain>();
		GenericChain c = root;
		while (c != null || !stack.isEmpty())
		{
			while (c != null && c.instance == null)
			{
				stack.push(c);
				c = c.first;
			}
			if (c != null)
			{
				// a leaf
				c.instance.setEncoding(encoding);
				ordered[count++] = c.instance;
				c = null;
			}
			else
			{
				// between the first and the second chain of a merge
				GenericChain merged = stack.pop();
				encoding += merged.edge.getLength();
				c = merged.second;
			}
		}
		return ordered;
	}
}
