package edu.sc.geography.regionalization;

import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicEdge;
import edu.sc.geography.distance.Distance;
import edu.sc.geography.distance.EuclideanDistance;
import edu.sc.geography.distance.NonmetricDistance;
import edu.sc.geography.ordering.GenericChain;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.GenericOrderableInstance;
import edu.sc.geography.ordering.GenericOrderableInstanceInfo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for contiguity-constrained regionalization over a spanning tree.
 */
public abstract class Regionalization
{
	/**
	 * Negating Integer.MIN_VALUE overflows in int arithmetic before the widening to double, so
	 * this value is -2147483648.0, not +2147483648.0.
	 */
	protected static final double NULLVALUE = -Integer.MIN_VALUE;

	public static boolean debug = true;
	
	// connectivity Hashtable
	protected Hashtable contiguityGraphOriginal[];

	protected BasicEdge connEdges[];
	
	/*---------------------------------- Inputs -------------------------------------*/
	protected String names[];
	
	protected transient GenericEdge treeEdges[] = null;
	protected transient GenericOrderableInstance orderedPoints[] = null;
	protected transient GenericChain root_chain = null;

	/*----------------------------------- OUTPUT --------------------------------*/
	// result indexes
	protected int orderings[];
	protected double encodings[];

	/*----------------------------------- Intermediate -------------------------------*/
	protected Hashtable [] contiguityGraph;
	protected Distance distance;

	protected double[][] exMatrix;
	protected double[][] flowMatrix;

	/**
	 * Sets up the data from cells and their contiguity, then regionalizes.
	 * 
	 * @param cells
	 * @param constraintGraphOriginal
	 * @param names
	 */
	public void setDataByInstances(BasicCell[] cells, Hashtable<Integer, Double>[] constraintGraphOriginal, String[] names)
	{
		// One row of the contiguity table per cell. The table's length fixes the size of every
		// per-cell array built below.
		this.contiguityGraphOriginal = constraintGraphOriginal;
		int size = constraintGraphOriginal.length;
		// Every cell is assumed to have as many dimensions as the first one, and at least one cell
		// is required.
		int[] dims = cells[0].getDimensions();
		float[][] dataVectors = new float[size][dims.length];
		
		for (int i = 0; i < size; i++)
		{
			for (int d = 0; d < dims.length; d++)
			{
				// Rows are placed by cell id, not by array position, so every id must lie in
				// 0..size-1.
				dataVectors[cells[i].getId()][d] = (float) cells[i].getSyntheticValue(d);
			}
		}
		distance = new EuclideanDistance(dataVectors);
		
		contiguityGraph = new Hashtable[size];

		int countConnEdges = 0;

		for (int i = 0; i < size; i++)
		{
			int ci = cells[i].getId();
			// Presized at 1.25 times the neighbour count, for example 4 neighbours give a capacity
			// of 5.
			contiguityGraph[ci] = new Hashtable((int)(constraintGraphOriginal[ci].size() * 1.25f));

			Enumeration keys = constraintGraphOriginal[ci].keys();
			while (keys.hasMoreElements())
			{
				// Counts each directed neighbour entry, so a symmetric pair is counted twice. The
				// array built from this is an upper bound and is trimmed later.
				countConnEdges++;
				Integer ck = (Integer)keys.nextElement();
				// The weight kept is the attribute distance between the two cells, not the value
				// stored in the original table.
				contiguityGraph[ci].put(ck,new Double(distance.getDist(ci, ck.intValue())));
			}
		}
	
		int n = cells.length;
		
		connEdges = new BasicEdge[countConnEdges];
		int numConnEdges = 0;
		
		// regionalize() runs while this lock is held, so the whole clustering pass holds the cells
		// monitor.
		synchronized (cells)
		{
			GenericOrderableInstanceInfo pinfo = null;
			GenericOrderableInstance p = null;
			
			for (int i = 0; i < n; i++)
			{
				p = cells[i];

				// create info packets for each point
				// if there was already an info packet, then throw it away
				// since we are in theory just starting to cluster
				p.setInfoObject(null);
				// Each cell starts with a fresh info object and a one-cell chain. findTopParent
				// relies on every cell carrying one.
				pinfo = new GenericOrderableInstanceInfo(p);

				pinfo.chain = new GenericChain(p);
				p.setInfoObject(pinfo);
				
				Enumeration keys = contiguityGraph[cells[i].getId()].keys();
				while (keys.hasMoreElements())
				{
					int k = ((Integer)keys.nextElement()).intValue();

					// Keeps each undirected pair once when adjacency is symmetric. Comparing
					// neighbour id k with position i, and indexing cells[k], assume that
					// cells[i].getId() == i.
					if (k > i)
					{
						// setup connEdges for encoding (based on the weighted graph;
						// in the truly generic case, there are no euclidean distances)
						Object dist = contiguityGraph[cells[i].getId()].get(cells[k].getId());
						connEdges[numConnEdges++] = new BasicEdge(cells[i], cells[k],((Double)dist).floatValue());
					}
				}

			}
			// trim to the edges actually created
			BasicEdge[] firstOrderEdges = new BasicEdge[numConnEdges];
			System.arraycopy(connEdges, 0, firstOrderEdges, 0, numConnEdges);
			connEdges = firstOrderEdges;
			if(debug)
				System.out.println("# connEdges = " + numConnEdges
					+ "\nFinished configuring distance matrix...start clustering...");

			// Called only after connEdges is trimmed and every cell has its chain.
			regionalize();
		}
	}
	
	/**
	 * Sets up the data from a dissimilarity matrix and contiguity, then regionalizes.
	 * 
	 * @param constraintGraphOriginal
	 * @param dissimilarityMatrix
	 * @param names
	 * @param ex
	 * @param fl
	 */
	public void setDataByMatrix(Hashtable<Integer, Double>[] constraintGraphOriginal,
		float[][] dissimilarityMatrix, String[] names, double[][] ex, double[][] fl)
	{
		int size = constraintGraphOriginal.length;
		this.contiguityGraphOriginal = constraintGraphOriginal;
		distance = new NonmetricDistance(dissimilarityMatrix);
		
		this.exMatrix = ex;
		this.flowMatrix = fl;

		contiguityGraph = new Hashtable[size];

		int countConnEdges = 0;

		for (int i = 0; i < size; i++)
		{
			contiguityGraph[i] = new Hashtable((int)(constraintGraphOriginal[i].size() * 1.25f));

			Enumeration keys = constraintGraphOriginal[i].keys();
			while (keys.hasMoreElements())
			{
				countConnEdges++;
				int k = ((Integer)keys.nextElement()).intValue();
				contiguityGraph[i].put(k,new Double(distance.getDist(i, k)));
			}
		}
	
		int n = constraintGraphOriginal.length;

		connEdges = new BasicEdge[countConnEdges];
		int numConnEdges = 0;
		
		synchronized (dissimilarityMatrix)
		{
			GenericOrderableInstanceInfo pinfo = null;
			GenericOrderableInstance p = null;
			
			// Cells are created here with id equal to position, which the k > i test below relies
			// on.
			BasicCell[] cells = new BasicCell[n];
			for(int i = 0; i < n; i++){
				cells[i] = new BasicCell(i);
			}
			
			for (int i = 0; i < n; i++)
			{
				p = cells[i];

				// create info packets for each point
				// if there was already an info packet, then throw it away
				// since we are in theory just starting to cluster
				p.setInfoObject(null);
				pinfo = new GenericOrderableInstanceInfo(p);

				pinfo.chain = new GenericChain(p);
				p.setInfoObject(pinfo);
				
				Enumeration keys = contiguityGraph[cells[i].getId()].keys();
				while (keys.hasMoreElements())
				{
					int k = ((Integer)keys.nextElement()).intValue();
					if (k > i)
					{
						// This edge takes its weight from the dissimilarity matrix rather than
						// from the contiguity values.
						connEdges[numConnEdges++] = new BasicEdge(cells[i], cells[k], dissimilarityMatrix);
					}
				}

			}
			
			// trim to the edges actually created
			BasicEdge[] firstOrderEdges = new BasicEdge[numConnEdges];
			System.arraycopy(connEdges, 0, firstOrderEdges, 0, numConnEdges);
			connEdges = firstOrderEdges;

			regionalize();		
		}	
	}

	/**
	 * Abstract method to be implemented by subclasses. Regionalize the data
	 */
	protected abstract void regionalize();

	/**
	 * Finds the absolute parent chain of GenericOrderableInstance.
	 * 
	 * @param p
	 * @return
	 */
	protected GenericChain findTopParent(GenericOrderableInstance p)
	{
		// p must already carry a GenericOrderableInstanceInfo, as set up by one of the setData
		// methods.
		GenericChain topParent = ((GenericOrderableInstanceInfo)p.getInfoObject()).chain;

		// Follows parent links up to the outermost chain that contains p.
		while (topParent.getParent() != null)
		{
			topParent = topParent.getParent();
		}
		return topParent;
	}

	/**
	 * Returns an array of GenericEdge.
	 * 
	 * @return
	 */
	public GenericEdge[] getTreeEdges()
	{
		// Returns the internal array itself. It is null unless the subclass has set it.
		return treeEdges;
	}

	/**
	 * Returns an array of GenericOrderableInstance w/ the order of visits from
	 * the spanning tree.
	 * 
	 * @return
	 */
	public GenericOrderableInstance[] getOrderedPoints()
	{
		return orderedPoints;
	}

	/**
	 * Returns an integer array of the numbers from the order.
	 * 
	 * @return
	 */
	public int[] getOrderingResult()
	{
		return orderings;
	}

	/**
	 * Returns an double array of the numbers from the encoding.
	 * 
	 * @return
	 */
	public double[] getEncodingResult()
	{
		return encodings;
	}
}
