package edu.sc.geography.art;

/**
 * Finds the articulation points of a graph by depth-first search and, for each of them, the
 * vertices that its removal would cut off. One search covers the component of its root; the
 * caller runs one search per region (the first and the last vertex of the array).
 */
public class ArticulationPointDetection {

	/** The number of undirected edges of the graph, as counted by the caller. */
	public int numEdges;

	private Vertex[] vertices;
	/** Visit numbers given by the current search; restarted by resetDfsCounter. */
	private int dfsCounter = 0;
	/** All visited vertices in visit order, over all searches; a subtree is a contiguous run. */
	private Vertex[] seq;
	private int seqCount = 0;
	/** The roots of the searches. */
	private Vertex[] roots;
	private int rootCount = 0;

	public ArticulationPointDetection(Vertex[] vertices) {
		this.vertices = vertices;
		seq = new Vertex[vertices.length];
		roots = new Vertex[vertices.length];
	}

	/**
	 * Visits the component of root and marks its articulation points: a non-root vertex v is one
	 * when some child subtree has no edge climbing above v (low >= num of v); the root is one when
	 * it has two or more children. A root visited by an earlier search is skipped.
	 */
	public void doArticPointDFS(Vertex root) {
		if (root.num > 0)
			return;
		roots[rootCount++] = root;
		visit(root, null);
		int rootChildren = 0;
		Vertex[] stack = new Vertex[vertices.length];
		int top = 0;
		stack[top++] = root;
		while (top > 0) {
			Vertex v = stack[top - 1];
			if (v.nextEdge < v.eCount) {
				Vertex w = vertices[v.eList[v.nextEdge++]];
				if (w.num == 0) {
					visit(w, v);
					stack[top++] = w;
				}
				else if (w != v.parent && w.num < v.low) {
					v.low = w.num;
				}
			}
			else {
				top--;
				v.end = seqCount - 1;
				Vertex p = v.parent;
				if (p != null) {
					if (v.low < p.low)
						p.low = v.low;
					if (p == root)
						rootChildren++;
					else if (v.low >= p.num)
						p.artic = true;
				}
			}
		}
		if (rootChildren >= 2)
			root.artic = true;
	}

	private void visit(Vertex v, Vertex parent) {
		v.parent = parent;
		v.num = ++dfsCounter;
		v.low = v.num;
		v.pos = seqCount;
		seq[seqCount++] = v;
	}

	/** Restarts the visit numbers for the next search. */
	public void resetDfsCounter() {
		dfsCounter = 0;
	}

	/**
	 * Fills aList and aCount of every articulation point. For a non-root vertex these are the
	 * child subtrees that hang on it alone; for a root, all child subtrees but the largest, which
	 * is kept as the rest of the component.
	 */
	public void findAssociatedCom() {
		for (int r = 0; r < rootCount; r++) {
			Vertex root = roots[r];
			for (int i = root.pos; i <= root.end; i++) {
				Vertex v = seq[i];
				if (!v.artic)
					continue;
				Vertex kept = null;
				if (v == root) {
					for (int c = v.pos + 1; c <= v.end; c = seq[c].end + 1)
						if (kept == null || seq[c].end - seq[c].pos > kept.end - kept.pos)
							kept = seq[c];
				}
				v.aList = new Vertex[v.end - v.pos];
				v.aCount = 0;
				for (int c = v.pos + 1; c <= v.end; c = seq[c].end + 1) {
					Vertex child = seq[c];
					if (v == root ? child != kept : child.low >= v.num) {
						for (int k = child.pos; k <= child.end; k++)
							v.aList[v.aCount++] = seq[k];
					}
				}
			}
		}
	}
}
