package edu.sc.geography.art;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArticulationPointDetectionTest {

	static String cutOff(Vertex v) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < v.aCount; k++)
			sb.append(v.aList[k].id);
		return v.artic ? sb.toString() : "-";
	}

	@Test
	void articulationPointsOfTwoRegionsAndWhatTheyCutOff() {
		// region A (0..4): path 0-1-2 ending in triangle 2-3-4
		// region B (5..8): star with centre 8 and leaves 5, 6, 7, plus the edge 6-7
		int[][] edges = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 2 }, { 8, 5 }, { 8, 6 }, { 8, 7 }, { 6, 7 } };
		Vertex[] v = new Vertex[9];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vertex(i, 100 + i);
		for (int[] e : edges) {
			v[e[0]].addToEList(e[1]);
			v[e[1]].addToEList(e[0]);
		}
		ArticulationPointDetection dfs = new ArticulationPointDetection(v);
		dfs.numEdges = edges.length;
		dfs.doArticPointDFS(v[0]);
		dfs.resetDfsCounter();
		dfs.doArticPointDFS(v[8]);
		dfs.findAssociatedCom();

		StringBuilder sb = new StringBuilder();
		for (Vertex x : v)
			sb.append(cutOff(x)).append(' ');
		// 1 and 2 hang the rest of A off the root 0; the root 8 keeps its larger branch {6,7}
		assertEquals("- 234 34 - - - - - 5 ", sb.toString());

		for (Vertex x : v) {
			x.reset();
			x.clear();
			x.setArtic(false);
		}
		// once the edges are gone every vertex is its own component
		dfs = new ArticulationPointDetection(v);
		dfs.doArticPointDFS(v[0]);
		dfs.findAssociatedCom();
		assertEquals("-", cutOff(v[1]));
	}
}
