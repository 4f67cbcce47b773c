package edu.sc.geography.art;

/**
 * A vertex of the graph searched for articulation points. Its edges point to positions in the
 * vertex array handed to ArticulationPointDetection; the search writes its state into the vertex.
 */
public class Vertex {
	/** Local id of the unit. */
	public int id;
	/** Global id of the unit. */
	public int globalID;
	/** True when removing this vertex disconnects its component. */
	public boolean artic = false;
	/** The number of vertices in aList. */
	public int aCount = 0;
	/** The vertices cut off from the rest of the component if this vertex leaves it. */
	public Vertex[] aList;

	/** Edge list: positions of the neighbours in the vertex array. */
	int[] eList = new int[4];
	int eCount = 0;

	/** DFS state: visit number (0 = not visited), low point, parent, next edge to follow. */
	int num = 0;
	int low = 0;
	Vertex parent = null;
	int nextEdge = 0;
	/** Position in the DFS visit sequence, and the position of the last vertex of its subtree. */
	int pos = -1;
	int end = -1;

	public Vertex(int id, int globalID) {
		this.id = id;
		this.globalID = globalID;
	}

	/** Adds an edge to the vertex at position pos of the vertex array. */
	public void addToEList(int pos) {
		if (eCount == eList.length) {
			int[] larger = new int[eList.length * 2];
			System.arraycopy(eList, 0, larger, 0, eCount);
			eList = larger;
		}
		eList[eCount++] = pos;
	}

	/** Removes all edges. */
	public void clear() {
		eCount = 0;
	}

	/** Clears the DFS state and the cut-off list of the last search. */
	public void reset() {
		num = 0;
		low = 0;
		parent = null;
		nextEdge = 0;
		pos = -1;
		end = -1;
		aCount = 0;
		aList = null;
	}

	public void setArtic(boolean artic) {
		this.artic = artic;
	}
}
