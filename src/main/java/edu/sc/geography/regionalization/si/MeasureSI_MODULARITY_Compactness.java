package edu.sc.geography.regionalization.si;

import edu.sc.geography.map.data.LineComponent;
import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.util.SystemOutput;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Same modularity measure as MeasureSI_MODULARITY, except that findBestObjectToSwitch also scores
 * how a move changes the compactness of the two regions. calculateTotalMeasure and the cut
 * differences ignore shape.
 */
public class MeasureSI_MODULARITY_Compactness extends MeasureSI implements MeasureForFineTuning {

	private int[] tempids = new int[10000];
	private double[] area;
	private int[][] shapeComponents;
	private ArrayList<LineComponent> lineCom;
	private HashMap<Integer, Integer> globalToLocalIDMap;
	private HashMap<Integer, Integer> candidacyIDMap;
	// Flows give one value per pair, so the shape penalty is scaled by n alone.
	private int dim = 1;

	/**
	 * Multiplies the change in the summed compactness penalty of A and B before it is added to the
	 * flow term.
	 */
	public static double weightShape = 1;
	public static double powerShape = 1;
	
	/**
	 * A region whose compactness ratio exceeds this gets penalty 0. At or below it, the penalty is
	 * 1 minus the ratio.
	 */
	public static double threshShape = 1.0; // lower than this will be punished

	public MeasureSI_MODULARITY_Compactness(ArrayList<LineComponent> lineCompnents, double[] origAreas,
			int[][] origBGComponents) {
		super();
		SystemOutput.println("MEASURE SI:\n   POSITIVE MODUALITY: SUM OF TWO DIRECTIONS");
		this.thresholdType = 0;
		// The arrays and the list are kept by reference, not copied. area and shapeComponents are
		// indexed by node ID, and lineCom by the component IDs stored in shapeComponents.
		this.area = origAreas;
		this.shapeComponents = origBGComponents;
		this.lineCom = lineCompnents;
		this.globalToLocalIDMap = new HashMap<Integer, Integer>();
		this.candidacyIDMap = new HashMap<Integer, Integer>();
	}

	/*
	 * OVERRIDING RESPECTIVE METHODS FOR SI.
	 */
	public String toString() {
		return "MEASURE SI: MODULARITY Compactness";
	}

	// we maximize it;
	public boolean isToMinimizeForPartition() {
		return false;
	}

	/*
	 * DIssimilarity is for clustering, which is opposite - The larger the dissimilarity, the more different they are.
	 */
	public boolean isDissimillarityForClustering() {
		return false;
	}

	/**
	 * For minimizing, beta = -1 * objective function;
	 * 
	 * For maximizing, beta = objective function;
	 */
	public double calculateBetweenUnitMeasure(int idA, int idB) {
		double flow = ex.getActualFlow(idA, idB);
		double expectation = ex.getBetweenUnitExpectation(idA, idB);
		return flow - expectation;
	}

	public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
		// the is the potential reduction of FED SI_r if we cut region A out of the combined regions (A + B)
		double fed_between = calculateBetweenRegionMeasure(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)
				+ calculateBetweenRegionMeasure(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA);

		// fed for A and B are the within region SI
		double fedA = calculateWithinRegionMeasure(nodeIDs, startIncA, endExclA);
		double fedB = calculateWithinRegionMeasure(nodeIDs, startIncB, endExclB);
		// measureChange when cut is negative fed_between
		return new double[] { -fed_between, fedA + fedB + fed_between, fedA, fedB };
	}

	public double[] calculateMeasureDifferenceIfCutFromSubset(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
		double fedA = (ex.getWithinRegionFlow(nodeIDs, startIncA, endExclA) - ex.getWithinRegionExpectationFromSubset(nodeIDs,
				startIncA, endExclA));
		double fedB = (ex.getWithinRegionFlow(nodeIDs, startIncB, endExclB) - ex.getWithinRegionExpectationFromSubset(nodeIDs,
				startIncB, endExclB));
		double fed_betweenAB = ex.getBetweenRegionFlow(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)
				- ex.getBetweenRegionExpectationFromSubset(nodeIDs, startIncA, endExclA, nodeIDs, startIncB,
						endExclB);

		double fed_betweenBA = ex.getBetweenRegionFlow(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA)
				- ex.getBetweenRegionExpectationFromSubset(nodeIDs, startIncB, endExclB, nodeIDs, startIncA,
						endExclA);

		double fed_between = fed_betweenAB + fed_betweenBA;

		// measureChange when cut is negative fed_between
		return new double[] { -fed_between, fedA + fedB + fed_between, fedA, fedB };

	}

	public double calculateTotalMeasure(int[][] nodeIDs, int[] regSizes) {
		int numReg = nodeIDs.length;
		double totalMeasure = 0;
		for (int reg = 0; reg < numReg; reg++) {
			totalMeasure += calculateWithinRegionMeasure(nodeIDs[reg], 0, regSizes[reg]);
		}
		return totalMeasure;
	}

	public double calculateWithinRegionMeasure(int[] nodeIDs, int startInc, int endExcl) {
		double expectation = ex.getWithinRegionExpectation(nodeIDs, startInc, endExcl);
		double flow = ex.getWithinRegionFlow(nodeIDs, startInc, endExcl);
		return flow - expectation;
	}

	public double calculateBetweenRegionMeasure(int[] nodeIDs_1, int startInc_1, int endExcl_1, int[] nodeIDs_2,
			int startInc_2, int endExcl_2) {
		double expectation =
				ex.getBetweenRegionExpectation(nodeIDs_1, startInc_1, endExcl_1, nodeIDs_2, startInc_2, endExcl_2);
		double flow =
				ex.getBetweenRegionFlow(nodeIDs_1, startInc_1, endExcl_1, nodeIDs_2, startInc_2, endExcl_2);
		return flow - expectation;
	}

	/*
	 * NOT IMPLEMENT NOW
	 *  
	 */
	public void addPartition(Object caller, int[] nodeIDs_1, int[] nodeIDs_2) {
		// fit into a communication protocol
		if (caller != this.caller) {
			SystemOutput.print("wrong caller in " + this);
		}
	}

	/*
	 * NOT IMPLEMENT NOW
	 *  
	 */
	private Object caller = new Object();

	public void initializeBeforePartition(Object caller) {
		this.caller = caller;
	}

	/*
	 * Methods for Tabu Search
	 */
	// the flag shows whether current selected item has been done for transforming
	boolean flags[] = new boolean[10000];

	/*
	 * this is a modified version of finding the best candidate
	 * the candidacy[i] is a BG that is in one region and can be move to the other region
	 * this is the candidate set. for each candidate, we find its best target region among its neighbors' region
	 */
	public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB,
			int[][] candidacy, boolean use_Sub, int regIdA, int regIdB) {

		// if A and B is region 0 and 1, getMeasureWithRegion functio will choose the right measure to return
		double originalMeasureDiff = -1 * getMeasureWithRegion(nodeIDs, startIncA, endExclA, 0, 1, use_Sub);

		// Rebuilt on every call, before any getBorderWithRegion call, which uses it to tell
		// whether a neighbor sits in the A or the B range. It maps node ID to position in nodeIDs;
		// if an ID appears in both ranges, the B position wins.
		globalToLocalIDMap.clear();
		for (int i = startIncA; i < endExclA; i++) {
			globalToLocalIDMap.put(nodeIDs[i], i);
		}
		for (int i = startIncB; i < endExclB; i++) {
			globalToLocalIDMap.put(nodeIDs[i], i);
		}

		// we need to find the candidate with the smallest combined change -- that can be negative.
		double bestreduction = Double.POSITIVE_INFINITY;
		// Unlike MeasureSI_MODULARITY, this search keeps the smallest delta.
		int bestDataID = -1;// best data is the best to move AWAY from its region

		// Example: A with 3 nodes and B with 5 give n = 8.
		int n = endExclA - startIncA + endExclB - startIncB;
		double areaA = getArea(nodeIDs, startIncA, endExclA);
		double areaB = getArea(nodeIDs, startIncB, endExclB);
		double perimeterA = getPerimeter(nodeIDs, startIncA, endExclA);
		double perimeterB = getPerimeter(nodeIDs, startIncB, endExclB);
		// Penalties of the current A and B, scaled by n and dim. Each candidate's new penalties
		// use the same scale, so the two can be subtracted.
		double compactA = calculateCompactness(areaA, perimeterA) * n * dim;
		double compactB = calculateCompactness(areaB, perimeterB) * n * dim;
		// look around each data in category A
		for (int c = startIncA; c < endExclA; c++) {
			// when an item in A CANNOT transfer to B, the item in candidacy[c] will be null
			if (candidacy[c] != null) {
				double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0, 0, use_Sub);
				double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0, 1, use_Sub);
				// The cost of the move: its link to A, which it leaves, less its link to B.
				double delta = ssdAdelta - ssdBdelta;

				// the area change
				double areaMove = 0;
				for (int m = 0; m < candidacy[c].length; m++) {
					areaMove += area[candidacy[c][m]];
				}
				// The block leaves A and joins B, so its total area moves from one region to the
				// other.
				double areaAnew = areaA - areaMove;
				double areaBnew = areaB + areaMove;
				// the border cheage
				double[] length = getBorderWithRegion(candidacy[c], 0, candidacy[c].length, startIncA, endExclA,
						startIncB, endExclB);
				double borderWithA = length[0];
				double borderWithB = length[1];
				double candidacyPerimeter = length[2];
				// Block edges shared with the rest of A become A's boundary, and its other outward
				// edges stop being A's. Example: perimeterA 100 and a block outward perimeter of
				// 30, 10 of it touching A, give 100 + 10 - 20 = 90.
				double perimeterAnew = perimeterA + borderWithA - (candidacyPerimeter - borderWithA);
				// Block edges shared with B become interior to B, and the rest join B's boundary.
				// Example: perimeterB 80, 12 shared and 30 outward give 80 - 12 + 18 = 86.
				double perimeterBnew = perimeterB - borderWithB + (candidacyPerimeter - borderWithB);

				double compactAnew = calculateCompactness(areaAnew, perimeterAnew) * n * dim; // newly updated
				double compactBnew = calculateCompactness(areaBnew, perimeterBnew) * n * dim; // newly updated
				// Positive when the move makes the two regions less compact overall, which raises
				// delta and so counts against the candidate.
				delta += (compactAnew + compactBnew - compactA - compactB) * weightShape;

				// test if it is the best so far (smallest change)
				if (delta < bestreduction) {
					// Strict < keeps the first of tied candidates, scanning A before B; a NaN
					// delta is never chosen.
					bestreduction = delta;
					// simply record that the candidate is currently at it's target region
					// when we perform the pair-wise switch we need to swap everything back to the right place.
					bestDataID = c;
				}
			}
		}
		// look around each data in category B
		for (int c = startIncB; c < endExclB; c++) {
			// when an item in B CANNOT transfer to A, the item in candidacy[c] will be null
			if (candidacy[c] != null) {
				double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1, 0, use_Sub);
				double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1, 1, use_Sub);
				double delta = ssdBdelta - ssdAdelta;

				// the area change
				double areaMove = 0;
				for (int m = 0; m < candidacy[c].length; m++) {
					areaMove += area[candidacy[c][m]];
				}
				// Moving from B to A is the same update with the roles of A and B swapped.
				double areaAnew = areaA + areaMove;
				double areaBnew = areaB - areaMove;
				// the border cheage
				double[] length = getBorderWithRegion(candidacy[c], 0, candidacy[c].length, startIncA, endExclA,
						startIncB, endExclB);
				double borderWithA = length[0];
				double borderWithB = length[1];
				double candidacyPerimeter = length[2];
				// The block joins A, so edges shared with A become interior and the rest become
				// A's boundary; B gains the shared edges as boundary and loses the others.
				double perimeterAnew = perimeterA - borderWithA + (candidacyPerimeter - borderWithA);
				double perimeterBnew = perimeterB + borderWithB - (candidacyPerimeter - borderWithB);

				double compactAnew = calculateCompactness(areaAnew, perimeterAnew) * n * dim; // newly updated
				double compactBnew = calculateCompactness(areaBnew, perimeterBnew) * n * dim; // newly updated
				delta += (compactAnew + compactBnew - compactA - compactB) * weightShape;
				// test if it is the best so far (smallest change)
				if (delta < bestreduction) {
					bestreduction = delta;
					// simply record that the candidate is currently at its target region
					// when we perform the pair-wise switch we need to swap everything back to the right place.
					bestDataID = c;
				}
			}
		}

		// -1 remains when every candidacy entry is null or every delta is NaN.
		if (bestDataID != -1)// otherwise there is something wrong with candidacy formation
		{
			// Returns {position in nodeIDs, originalMeasureDiff - delta, -delta}, with the position
			// stored as a double: the gain of the move, as MeasureSI_MODULARITY returns it.
			return new double[] { bestDataID, originalMeasureDiff - bestreduction, -bestreduction };
		} else
			return null;
	}

	/**
	 * Returns {outward edge length touching the A range, touching the B range, total outward edge
	 * length} of the block. Edges between two block members are skipped, and edges to nodes
	 * outside both ranges count only in the total. Needs globalToLocalIDMap built for the current
	 * A and B.
	 */
	private double[] getBorderWithRegion(int[] candidacy, int startInc, int endExcl, int startIncA, int endExclA, int startIncB,
			int endExclB) {
		double totalPerimeter = 0.0;
		double borderLengthA = 0.0;
		double borderLengthB = 0.0;
		candidacyIDMap.clear();
		for (int i = startInc; i < endExcl; i++) {
			// Used as a set of the block's node IDs.
			candidacyIDMap.put(candidacy[i], candidacy[i]);
		}

		for (int i = startInc; i < endExcl; i++) {
			// iterate each of it's comongn shape component
			for (int j = 0; j < shapeComponents[candidacy[i]].length; j++) {
				int curComID = shapeComponents[candidacy[i]][j];
				LineComponent curCom = lineCom.get(curComID);
				// Not all shapeComponents are on the shape (border) of the region A (can be on the concave)
				// nbID1 is the current BG
				Integer localNbID;
				// case of not on the border
				if (curCom.nbID1 == candidacy[i]) {
					// Each line component joins nbID1 and nbID2; whichever side is not the current
					// node is the neighbor.
					if (candidacyIDMap.containsKey(curCom.nbID2))
						continue;
					localNbID = globalToLocalIDMap.get(curCom.nbID2);
				} else {
					if (candidacyIDMap.containsKey(curCom.nbID1))
						continue;
					localNbID = globalToLocalIDMap.get(curCom.nbID1);
				}
				// check if on the border of A or B
				if (localNbID != null) {
					// A is tested first, so a position inside both ranges counts for A.
					if (localNbID.intValue() >= startIncA && localNbID.intValue() < endExclA) {
						borderLengthA += curCom.length;
					} else if (localNbID.intValue() >= startIncB && localNbID.intValue() < endExclB) {
						borderLengthB += curCom.length;
					}
				}
				totalPerimeter += curCom.length;
			}
		}

		return new double[] { borderLengthA, borderLengthB, totalPerimeter };
	}

	/**
	 * With threshShape 1 the result lies in [0, 1]; a lower compactness ratio means a larger
	 * penalty.
	 */
	public double calculateCompactness(double area, double perimeter) {
		// 4π·area/perimeter² is 1 for a circle and π/4 for a unit square (area 1, perimeter 4),
		// giving a penalty of about 0.215. Zero perimeter with positive area gives infinity, which
		// exceeds the threshold and yields 0. Zero area with zero perimeter gives NaN, which fails
		// the test and returns NaN.
		double temp = 12.566370614359172 * area / (perimeter * perimeter); // [0,1] , the larger, the more compact
		if (temp > threshShape)
			temp = 0.0;
		else
			temp = 1 - temp;

		return temp;
	}

	/**
	 * Sum of unit areas by node ID; an empty range gives 0.
	 */
	private double getArea(int[] candidacy, int startInc, int endExcl) {
		double totalArea = 0.0;
		for (int i = startInc; i < endExcl; i++) {
			totalArea += area[candidacy[i]];
		}
		return totalArea;
	}

	/**
	 * Length of the range's outer boundary. An edge counts only when the node on its other side is
	 * not in the range, so interior edges are skipped from both sides.
	 */
	private double getPerimeter(int[] nodeIDs, int startInc, int endExcl) {
		double totalPerimeter = 0.0;
		// grab it for quicker access if there is any duplicate
		ArrayList<Integer> nodeIDList = new ArrayList<Integer>(endExcl - startInc);
		for (int i = startInc; i < endExcl; i++) {
			nodeIDList.add(nodeIDs[i]);
		}
		for (int i = startInc; i < endExcl; i++) {
			// iterate each of it's comongn shape component
			for (int j = 0; j < shapeComponents[nodeIDs[i]].length; j++) {
				int curComID = shapeComponents[nodeIDs[i]][j];
				LineComponent curCom = lineCom.get(curComID);
				// Not all shapeComponents are on the shape (border) of the region A (can be on the concave)
				// nbID1 is the current BG
				boolean isOnTheBorder;
				// case of not on the border
				if (curCom.nbID1 == nodeIDs[i]) {
					if (nodeIDList.contains(curCom.nbID2))
						isOnTheBorder = false;
					else
						isOnTheBorder = true;
				} else {
					if (nodeIDList.contains(curCom.nbID1))
						isOnTheBorder = false;
					else
						isOnTheBorder = true;
				}
				// check if on the border of A
				if (isOnTheBorder) {
					totalPerimeter += curCom.length;
				}
			}
		}
		return totalPerimeter;
	}

	/*
	 * For tabu search block move
	 * calculate SI of all the nodes of candidacy as being in the "candidateRegID" reg
	 * while the other nodes are in regionID
	 */
	private double getMeasureWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID,
			int regionID, boolean use_subset) {
		// use_subset affects only the expectation.
		double flow = ex.getFlowWithRegion(candidacy, startInc, endExcl, candidateRegID, regionID);
		double expectation = ex.getExpectationWithRegion(candidacy, startInc, endExcl, candidateRegID, regionID, use_subset);
		return flow - expectation;
	}

	/*
	 * For tabu search
	 */
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB,
			boolean use_subset) {
		ex.setFlowAndExpectation(nodeIDs, startIncA, endExclA, startIncB, endExclB, use_subset);
	}

	/*
	 * For tabu search
	 */
	public void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] record, boolean use_subset) {
		ex.updateFlowAndExpectation(nodeIDs, fromAtoB, record, use_subset);
	}

	/*
	 * NOT IMPLEMENT PAIR-WISE NOW
	 */
	public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB,
			int endExclB, int[][] candidacy, int[] regionFlags, int[][] neighbors, int regIdA,
			int regIdB) {

		return null;
	}

	@Override
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA, int endExclA,
			int startIncB, int endExclB, int[][] candidacy) {
		return null;
	}

	public void processFlowMatrixSubset(int[] subsetIDs) {
		ex.processFlowMatrixSubset(subsetIDs);
	}

	// calculate betas
	@Override
	public double calculateBetweenUnitMeasureFromSubset(int p, int q) {
		double expectation = ex.getBetweenUnitExpectationFromSubset(p, q);
		// The flow is the same; only the expectation comes from the subset.
		double actual = ex.getActualFlow(p, q);
		return actual - expectation;
	}

}
