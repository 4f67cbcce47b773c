/*
 * Builds a GenericChain merge tree by hand over four BasicCells, each holding a
 * GenericOrderableInstanceInfo whose chain is its own leaf. It checks findTopParent after each
 * merge, and the ordering and encoding derived from the root.
 */
package edu.sc.geography.ordering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicEdge;

import org.junit.jupiter.api.Test;

class GenericChainTest
{
	/**
	 * Merges (2,0) by length 1, then (1,3) by length 2, then the two by length 5: the leaves lie
	 * in merge order 2 0 1 3 with gaps equal to the joining edge lengths.
	 */
	@Test
	void mergeTreeGivesOrderingEncodingAndTopParent()
	{
		BasicCell[] c = new BasicCell[4];
		GenericChain[] leaf = new GenericChain[4];
		for (int i = 0; i < 4; i++)
		{
			c[i] = new BasicCell(i);
			GenericOrderableInstanceInfo info = new GenericOrderableInstanceInfo(c[i]);
			info.chain = leaf[i] = new GenericChain(c[i]);
			c[i].setInfoObject(info);
		}
		GenericChain a = new GenericChain(leaf[2], leaf[0], new BasicEdge(c[2], c[0], 1f));
		// After one merge, findTopParent climbs from cell 0 to the new chain a.
		assertSame(a, GenericChain.findTopParent(c[0]));
		GenericChain b = new GenericChain(leaf[1], leaf[3], new BasicEdge(c[1], c[3], 2f));
		// The root joins the current tops of cells 0 and 3, which are a and b, by an edge of
		// length 5.
		GenericChain root = new GenericChain(GenericChain.findTopParent(c[0]), GenericChain.findTopParent(c[3]),
				new BasicEdge(c[0], c[1], 5f));
		assertSame(root, GenericChain.findTopParent(c[2]));
		assertSame(root, b.getParent());

		GenericOrderableInstance[] ordered = GenericChain.deriveOrderingAndEncoding(root, 4);
		int[] ids = new int[4];
		double[] enc = new double[4];
		for (int i = 0; i < 4; i++)
		{
			ids[i] = ordered[i].getId();
			enc[i] = ordered[i].getEncoding();
		}
		assertArrayEquals(new int[]{2, 0, 1, 3}, ids);
		// Encoding accumulates the gaps: 0, then +1 = 1, +5 = 6, +2 = 8.
		assertArrayEquals(new double[]{0, 1, 6, 8}, enc, 1e-9);
	}
}
