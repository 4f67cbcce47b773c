/*
 * Runs a depth-first walk over a small hand-built adjacency list, printing each node reachable
 * from a root without passing through one excluded node.
 */
package edu.sc.geography.regionalization;

import java.util.Vector;

public class Test
{
	public static void main(String[] args)
	{
		@SuppressWarnings("rawtypes")
		Vector nodeNeighbors[] = new Vector[8];
		for (int i=0; i<nodeNeighbors.length; i++)
		{
			nodeNeighbors[i] = new Vector(3);
		}
		nodeNeighbors[1].add(new Integer(2));
		nodeNeighbors[1].add(new Integer(3));
		nodeNeighbors[2].add(new Integer(4));
		nodeNeighbors[2].add(new Integer(5));
		nodeNeighbors[2].add(new Integer(1));
		nodeNeighbors[3].add(new Integer(1));
		nodeNeighbors[3].add(new Integer(6));
		nodeNeighbors[3].add(new Integer(7));
		nodeNeighbors[4].add(new Integer(2));
		nodeNeighbors[5].add(new Integer(2));
		nodeNeighbors[6].add(new Integer(3));
		nodeNeighbors[7].add(new Integer(3));
		
		boolean[] flags = new boolean[8];
		// Starting at node 1 and barring node 2 prints 3, then 1 (the root is never pre-flagged,
		// so it is reached back through 3), then 6 and 7; nodes 4 and 5 lie only behind node 2.
		Test.traceSubGraph(1, 2, nodeNeighbors, flags);
	}

	@SuppressWarnings("rawtypes")
	private static void traceSubGraph(int root, int ignoreId, Vector[] nodeNeighbors, boolean[] flagResult)
	{
		int nn = nodeNeighbors[root].size();
		for (int i=0; i<nn; i++)	
		{
			int neighbor = ((Integer)nodeNeighbors[root].elementAt(i)).intValue();
			if (neighbor != ignoreId && !flagResult[neighbor])
			{
				System.out.println(neighbor);
				
				flagResult[neighbor] = true;
				
				traceSubGraph(neighbor, ignoreId, nodeNeighbors, flagResult);
			}
		}
	}
}
