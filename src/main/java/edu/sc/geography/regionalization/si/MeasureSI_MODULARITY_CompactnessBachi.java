/*
 * Scores a regionalization by actual flow minus expected flow, both read from the inherited ex,
 * and during fine-tuning picks the candidate group of units whose move between two regions A and B
 * costs the least once a shape term is subtracted. Regions arrive as [start, end) ranges of one
 * shared nodeIDs array, while each unit is a global ID that indexes area, shapeComponents and
 * unitCentroids, and shapeComponents points into lineCom. The shape term is a boundary-point
 * compactness of A and B before and after the hypothetical move, scaled by the static weightShape.
 * initializeBeforePartition registers the object that addPartition later checks, and
 * setInitialMeasure and updateMeasure only forward to ex, which holds the flow and expectation
 * state that findBestObjectToSwitch queries by region index 0 and 1.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.map.data.Coordinate;
import edu.sc.geography.map.data.LineComponent;
import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.SystemOutput;

import java.util.ArrayList;
import java.util.HashMap;

public class MeasureSI_MODULARITY_CompactnessBachi extends MeasureSI implements MeasureForFineTuning {

    private int[] tempids = new int[10000];
    /**
     * Indexed by global unit ID and summed per unit group in getArea and in the compactness
     * calculation.
     */
    private double[] area = null;
    /**
     * shapeComponents[u] lists indices into lineCom for the line components bounding unit u. Each
     * component names the units on its two sides as nbID1 and nbID2, so it lies on a group's
     * boundary exactly when its far side is outside that group.
     */
    private int[][] shapeComponents = null;
    private ArrayList<LineComponent> lineCom = null;
    /**
     * unitCentroids[u][0] is x and [1] is y. Region centroids average these without area
     * weighting.
     */
    private double[][] unitCentroids = null;
    /**
     * Maps a global unit ID to its position in nodeIDs. findBestObjectToSwitch fills it and
     * getBorderWithRegion reads it, so border lookups see the ranges of the latest
     * findBestObjectToSwitch call.
     */
    private HashMap<Integer, Integer> globalToLocalIDMap = null;
    /**
     * Used as a set, with each key mapped to itself, to test whether a unit belongs to the
     * candidate group being examined.
     */
    private HashMap<Integer, Integer> candidacyIDMap = null;
    private int dim;

    /**
     * Static, so every instance shares these values. weightShape scales the compactness change
     * against the flow change in findBestObjectToSwitch, and at 0 the shape term has no effect.
     */
    public static double weightShape = 1.0;
    public static double powerShape = 1.0;
    /**
     * Upper cap applied in calculateCompactness; a shape ratio above it scores 0.
     */
    public static double threshShape = 1.0;

    public MeasureSI_MODULARITY_CompactnessBachi(ArrayList<LineComponent> lineCom,
            double[] area, int[][] shapeComponents, double[][] unitcentroids) {
        SystemOutput.println("MEASURE SI:\n   POSITIVE MODUALITY: SUM OF TWO DIRECTIONS");
        thresholdType = 0;
        this.area = area;
        this.shapeComponents = shapeComponents;
        this.lineCom = lineCom;
        this.globalToLocalIDMap = new HashMap<Integer, Integer>();
        this.candidacyIDMap = new HashMap<Integer, Integer>();
        this.unitCentroids = unitcentroids;

    }

    // consider to override "toString" if you want a different method name when
    // reporting in logs or on screen
    public String toString() {
        return "MEASURE SI: MODULARITY Compactness Bachi";
    }

    /**
     * false here means larger totals are better, and this measure is a similarity rather than a
     * distance.
     */
    public boolean isToMinimizeForPartition() {
        return false;
    }

    public boolean isDissimillarityForClustering() {
        return false;
    }

    @Override
    public double calculateBetweenUnitMeasure(int idA, int idB) {
        // Positive when units idA and idB exchange more flow than ex expects, negative when less.
        double flow = ex.getActualFlow(idA, idB);
        double expectation = ex.getBetweenUnitExpectation(idA, idB);
        return flow - expectation;
    }

    /**
     * Element 0 is the negated two-way between score, so a strongly linked pair yields a negative
     * value for cutting. Element 1 adds both within scores to that two-way between score, and
     * elements 2 and 3 are the within scores of A and B.
     */
    public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
        double fed_between = calculateBetweenRegionMeasure(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB);
        fed_between += calculateBetweenRegionMeasure(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA);
        double fedA = calculateWithinRegionMeasure(nodeIDs, startIncA, endExclA);
        double fedB = calculateWithinRegionMeasure(nodeIDs, startIncB, endExclB);
        return new double[]{-fed_between, fedA + fedB + fed_between, fedA, fedB};
    }

    @Override
    public double[] calculateMeasureDifferenceIfCutFromSubset(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
        // Same layout as calculateMeasureDifferenceIfCut, but every expectation comes from ex's
        // subset methods and is combined inline here.
        double fedA = ex.getWithinRegionFlow(nodeIDs, startIncA, endExclA) - ex.getWithinRegionExpectationFromSubset(nodeIDs, startIncA, endExclA);
        double fedB = ex.getWithinRegionFlow(nodeIDs, startIncB, endExclB) - ex.getWithinRegionExpectationFromSubset(nodeIDs, startIncB, endExclB);
        double fed_betweenAB = ex.getBetweenRegionFlow(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB)
                - ex.getBetweenRegionExpectationFromSubset(nodeIDs, startIncA, endExclA, nodeIDs, startIncB, endExclB);
        double fed_betweenBA = ex.getBetweenRegionFlow(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA)
                - ex.getBetweenRegionExpectationFromSubset(nodeIDs, startIncB, endExclB, nodeIDs, startIncA, endExclA);
        double fed_between = fed_betweenAB + fed_betweenBA;
        return new double[]{-fed_between, fedA + fedB + fed_between, fedA, fedB};
    }

    /**
     * Sums within-region scores only; links between regions add nothing. Row reg counts just its
     * first regSizes[reg] entries, and regSizes needs at least nodeIDs.length elements.
     */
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

    @Override
    public double calculateBetweenRegionMeasure(int[] regionA, int startIncA, int endExclA, int[] regionB, int startIncB, int endExclB) {
        double expectation = ex.getBetweenRegionExpectation(regionA, startIncA, endExclA, regionB, startIncB, endExclB);
        double flow = ex.getBetweenRegionFlow(regionA, startIncA, endExclA, regionB, startIncB, endExclB);
        return flow - expectation;
    }


    private Object caller = new Object();

    @Override
    public void addPartition(Object caller, int[] regionA, int[] regionB) {
        // Compares references, not equals. The field starts as a private new Object, so any call
        // made before initializeBeforePartition prints the message.
        if (caller != this.caller) {
            SystemOutput.print("wrong caller in " + this);
        }
    }

    @Override
    public void initializeBeforePartition(Object caller) {
        // Registers the object that later addPartition calls must pass.
        this.caller = caller;
    }

    boolean[] flags = new boolean[10000];

    @Override
    public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB,
            int[][] candidacy, boolean use_Sub, int regIdA, int regIdB) {

        // calculate old for between
        double originalMeasureDiff = -1.0 * getMeasureWithRegion(nodeIDs, startIncA, endExclA, 0, 1, use_Sub);


        // init neighbor region id map
        globalToLocalIDMap.clear();
        // Stores positions, not IDs, so getBorderWithRegion can test a neighbour against the A and
        // B bounds. If an ID occurs in both ranges, the B loop runs second and its position wins.
        for (int i = startIncA; i < endExclA; i++) {
            globalToLocalIDMap.put(nodeIDs[i], i);
        }
        for (int i = startIncB; i < endExclB; i++) {
            globalToLocalIDMap.put(nodeIDs[i], i);
        }

        // Starting at infinity makes the first non-null candidate win unconditionally. The strict
        // comparisons below keep the earliest candidate on ties, and since the A loop runs first,
        // A-side candidates win ties against B-side ones.
        double bestreduction = Double.POSITIVE_INFINITY;
        int bestDataID = -1;
        int n = (endExclA - startIncA) + (endExclB - startIncB);
        double originalAreaA = getArea(nodeIDs, startIncA, endExclA);
        double originalAreaB = getArea(nodeIDs, startIncB, endExclB);
        double[] regioncentroidA = getRegionCentroid(nodeIDs, startIncA, endExclA);
        double[] regioncentroidB = getRegionCentroid(nodeIDs, startIncB, endExclB);
        double oldPerimeterA = getPerimeter(nodeIDs, startIncA, endExclA);
        double oldPerimeterB = getPerimeter(nodeIDs, startIncB, endExclB);
        ArrayList<Integer> nodeIDListA = new ArrayList<Integer>();
        for (int i = startIncA; i < endExclA; i++) {
            nodeIDListA.add(nodeIDs[i]);
        }
        ArrayList<Integer> nodeIDListB = new ArrayList<Integer>();
        for (int i = startIncB; i < endExclB; i++) {
            nodeIDListB.add(nodeIDs[i]);
        }
        // Baseline compactness of the current A and B. Each candidate's hypothetical pair of
        // scores is compared against this sum.
        double compactA = calculateCompactnessBasedOnRelativeDistanceVariance(regioncentroidA, nodeIDListA);
        double compactB = calculateCompactnessBasedOnRelativeDistanceVariance(regioncentroidB, nodeIDListB);
        // move from A to B
        for (int c = startIncA; c < endExclA; c++) {
            if (candidacy[c] != null) {
                // In this loop the candidate group sits in region index 0 (A). The last argument
                // picks the region its flow is measured against. The cost of the move is its link
                // to A, which it leaves, less its link to B.
                double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0, 0, use_Sub);
                double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 0, 1, use_Sub);

                double delta = ssdAdelta - ssdBdelta;


                // units of the candidate move
                int[] candidatemoves = candidacy[c];
                // Rebuilt for each candidate so the filter below removes only this candidate's
                // units from A.
                candidacyIDMap = new HashMap<Integer, Integer>();
                for (int i = 0; i < candidatemoves.length; i++) {
                    candidacyIDMap.put(candidatemoves[i], candidatemoves[i]);
                }
                // compute hypothetical compactness for each possible move
                ArrayList<Integer> nodeIDListAA = new ArrayList<Integer>();
                // A without the candidate units and B with them appended give the hypothetical
                // regions after the move. B is not checked for duplicates, so a unit already in B
                // would appear twice.
                for (int i = startIncA; i < endExclA; i++) {
                    if (!candidacyIDMap.containsKey(nodeIDs[i])) {
                        nodeIDListAA.add(nodeIDs[i]);
                    }
                }
                ArrayList<Integer> nodeIDListBB = new ArrayList<Integer>();
                for (int i = startIncB; i < endExclB; i++) {
                    nodeIDListBB.add(nodeIDs[i]);
                }
                for (int i = 0; i < candidatemoves.length; i++) {
                    nodeIDListBB.add(candidatemoves[i]);
                }
                double[] centroidA = getRegionCentroidList(nodeIDListAA);
                double[] centroidB = getRegionCentroidList(nodeIDListBB);
                double compactAnew = calculateCompactnessBasedOnRelativeDistanceVariance(centroidA, nodeIDListAA);
                double compactBnew = calculateCompactnessBasedOnRelativeDistanceVariance(centroidB, nodeIDListBB);
                // Higher combined compactness after the move lowers the cost. Example: link to A
                // 5, link to B 3 gives delta 2. If the compactness sum rises from 1.0 to 1.4 with
                // weightShape 1, delta becomes 2 - 0.4 = 1.6.
                delta -= ((compactAnew + compactBnew) - (compactA + compactB)) * weightShape;

                // A lower delta means a smaller loss of flow over expectation, or a larger shape
                // gain.
                if (delta < bestreduction) {
                    bestreduction = delta;
                    bestDataID = c;
                }
            }
        }

        // move from B to A
        for (int c = startIncB; c < endExclB; c++) {
            if (candidacy[c] != null) {
                // Here the candidate group sits in region index 1. Its cost is its link to B,
                // which it leaves, minus its link to A, mirroring the loop above.
                double ssdAdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1, 0, use_Sub);
                double ssdBdelta = getMeasureWithRegion(candidacy[c], 0, candidacy[c].length, 1, 1, use_Sub);
                double delta = ssdBdelta - ssdAdelta;

                // units of the candidate move
                int[] candidatemoves = candidacy[c];
                candidacyIDMap = new HashMap<Integer, Integer>();
                for (int i = 0; i < candidatemoves.length; i++) {
                    candidacyIDMap.put(candidatemoves[i], candidatemoves[i]);
                }
                // compute hypothetical compactness for each possible move
                ArrayList<Integer> nodeIDListBB = new ArrayList<Integer>();
                // B without the candidate units and A with them appended, the mirror of the A-to-B
                // construction.
                for (int i = startIncB; i < endExclB; i++) {
                    if (!candidacyIDMap.containsKey(nodeIDs[i])) {
                        nodeIDListBB.add(nodeIDs[i]);
                    }
                }

                ArrayList<Integer> nodeIDListAA = new ArrayList<Integer>();
                for (int i = startIncA; i < endExclA; i++) {
                    nodeIDListAA.add(nodeIDs[i]);
                }
                for (int i = 0; i < candidatemoves.length; i++) {
                    nodeIDListAA.add(candidatemoves[i]);
                }
                double[] centroidA = getRegionCentroidList(nodeIDListAA);
                double[] centroidB = getRegionCentroidList(nodeIDListBB);
                double compactAnew = calculateCompactnessBasedOnRelativeDistanceVariance(centroidA, nodeIDListAA);
                double compactBnew = calculateCompactnessBasedOnRelativeDistanceVariance(centroidB, nodeIDListBB);
                delta -= ((compactAnew + compactBnew) - (compactA + compactB)) * weightShape;

                if (delta < bestreduction) {
                    bestreduction = delta;
                    bestDataID = c;
                }
            }
        }
        // best object to swap has been found

        if (bestDataID != -1) {
            // Element 0 is the nodeIDs position of the best candidate, stored as a double. Element
            // 2 is the gain of the move (minus its cost), and element 1 adds it to the negated
            // measure of A's range against region 1, computed before any map was built. null means
            // every candidacy entry in both ranges was null.
            return new double[]{bestDataID, originalMeasureDiff - bestreduction, -bestreduction};
        } else {
            return null;
        }
    }

    /**
     * Unweighted mean of the unit centroids in the range. An empty range divides 0.0 by 0.0, which
     * gives NaN in both coordinates.
     */
    private double[] getRegionCentroid(int[] nodeIDs, int startInc, int endExcl) {
        double[] regioncentroid = new double[2];
        for (int i = startInc; i < endExcl; i++) {
            regioncentroid[0] += unitCentroids[nodeIDs[i]][0];
            regioncentroid[1] += unitCentroids[nodeIDs[i]][1];
        }
        regioncentroid[0] /= (double) (endExcl - startInc);
        regioncentroid[1] /= (double) (endExcl - startInc);
        return regioncentroid;
    }

    /**
     * List form of getRegionCentroid, used for the hypothetical regions. An empty list likewise
     * yields NaN coordinates.
     */
    private double[] getRegionCentroidList(ArrayList<Integer> nodeList) {
        double[] regioncentroid = new double[2];
        for (int i = 0; i < nodeList.size(); i++) {
            regioncentroid[0] += unitCentroids[nodeList.get(i)][0];
            regioncentroid[1] += unitCentroids[nodeList.get(i)][1];
        }
        regioncentroid[0] /= (double) nodeList.size();
        regioncentroid[1] /= (double) nodeList.size();
        return regioncentroid;
    }

    // border lengths of the candidate units with regions A and B, and their total perimeter
    private double[] getBorderWithRegion(int[] candidacy, int startInc, int endExcl,
            int startIncA, int endExclA, int startIncB, int endExclB) {
        double totalPerimeter = 0;
        double borderLengthA = 0;
        double borderLengthB = 0;
        // Clears the shared candidacyIDMap and refills it with this group. The lookups below rely
        // on globalToLocalIDMap still holding positions for the same nodeIDs ranges.
        candidacyIDMap.clear();
        for (int i = startInc; i < endExcl; i++) {
            candidacyIDMap.put(candidacy[i], candidacy[i]);
        }

        for (int i = startInc; i < endExcl; i++) {
            for (int j = 0; j < shapeComponents[candidacy[i]].length; j++) {
                int curComID = shapeComponents[candidacy[i]][j];
                LineComponent curCom = lineCom.get(curComID);

                Integer localNbID;
                // The far side of the component is nbID2 when nbID1 is this unit, and nbID1
                // otherwise. A component whose far side is also in the group is internal, so it is
                // skipped and not added to the perimeter either.
                if (curCom.nbID1 == candidacy[i]) {
                    if (!candidacyIDMap.containsKey(curCom.nbID2)) {
                        localNbID = globalToLocalIDMap.get(curCom.nbID2);
                    } else {
                        continue;
                    }
                } else {
                    if (!candidacyIDMap.containsKey(curCom.nbID1)) {
                        localNbID = globalToLocalIDMap.get(curCom.nbID1);
                    } else {
                        continue;
                    }
                }
                // The lookup gives null when the neighbour is in neither range. Its length still
                // counts toward totalPerimeter but toward neither border.
                if (localNbID != null) {
                    if (localNbID >= startIncA && localNbID < endExclA) {
                        borderLengthA += (double) curCom.length;
                    } else if (localNbID >= startIncB && localNbID < endExclB) {
                        borderLengthB += (double) curCom.length;
                    }
                }
                totalPerimeter += curCom.length;
            }
        }
        return new double[]{borderLengthA, borderLengthB, totalPerimeter};
    }

    public double calculateCompactness(double area, double perimeter) {
        // temp is 4πA/P², which is 1 for a circle. Example: a unit square has A 1 and P 4, so temp
        // ≈ 0.785 and the result is ≈ 0.215 with threshShape 1. A zero perimeter with positive
        // area makes temp infinite, which exceeds the cap and returns 0.
        double temp = Math.PI * 4 * area / (perimeter * perimeter);
        if (temp > threshShape) {
            temp = 0;
        } else {
            temp = 1 - temp;
        }
        return temp;
    }

    /**
     * Sums area for the units at positions startInc to endExcl-1; an empty range gives 0.
     */
    private double getArea(int[] nodeIDs, int startInc, int endExcl) {
        double totalArea = 0;
        for (int i = startInc; i < endExcl; i++) {
            totalArea += area[nodeIDs[i]];
        }
        return totalArea;
    }

    private double getPerimeter(int[] nodeIDs, int startInc, int endExcl) {
        double totalPerimeter = 0;
        ArrayList<Integer> nodeIDList = new ArrayList<Integer>(endExcl - startInc);
        for (int i = startInc; i < endExcl; i++) {
            nodeIDList.add(nodeIDs[i]);
        }
        for (int i = startInc; i < endExcl; i++) {
            for (int j = 0; j < shapeComponents[nodeIDs[i]].length; j++) {
                int curComID = shapeComponents[nodeIDs[i]][j];
                LineComponent curCom = lineCom.get(curComID);
                // A component counts only when its far-side unit is outside the range, so edges
                // shared by two units of the region are excluded. ArrayList.contains scans
                // linearly, so the cost grows with region size times component count.
                if ((curCom.nbID1 == nodeIDs[i]) ? !nodeIDList.contains(curCom.nbID2) : !nodeIDList.contains(curCom.nbID1)) {
                    totalPerimeter += curCom.length;
                }
            }
        }
        return totalPerimeter;
    }

    /**
     * Compactness from the spread of boundary vertices around a centroid: it rises as boundary
     * points cluster more tightly relative to the region's total area.
     */
    private double calculateCompactnessBasedOnRelativeDistanceVariance(double[] regionCentroid, ArrayList<Integer> nodeIDList) {
        double compactness = 0;
        double totalArea = 0;
        for (int i = 0; i < nodeIDList.size(); i++) {
            totalArea += area[nodeIDList.get(i)];
        }
        ArrayList<Double> xdist_list = new ArrayList<Double>();
        ArrayList<Double> ydist_list = new ArrayList<Double>();
        for (int i = 0; i < nodeIDList.size(); i++) {
            for (int j = 0; j < shapeComponents[nodeIDList.get(i)].length; j++) {
                int curComID = shapeComponents[nodeIDList.get(i)][j];
                LineComponent curCom = lineCom.get(curComID);
                // Uses the same boundary test as getPerimeter, then records every point of each
                // boundary component.
                if ((curCom.nbID1 == nodeIDList.get(i)) ? !nodeIDList.contains(curCom.nbID2) : !nodeIDList.contains(curCom.nbID1)) {
                    ArrayList<Coordinate> boundarypoints = curCom.points;
                    for (int k = 0; k < boundarypoints.size(); k++) {
                        Coordinate xy = boundarypoints.get(k);
                        // The offsets are absolute, so the variances below measure the spread of
                        // |dx| and |dy| rather than of signed offsets.
                        xdist_list.add(Math.abs(xy.x - regionCentroid[0]));
                        ydist_list.add(Math.abs(xy.y - regionCentroid[1]));
                    }
                }
            }
        }

        double[] xdist = new double[xdist_list.size()];
        double[] ydist = new double[ydist_list.size()];
        for (int i = 0; i < xdist_list.size(); i++) {
            xdist[i] = xdist_list.get(i);
            ydist[i] = ydist_list.get(i);
        }
        double xvariance = Math.pow(MathUtil.getStdDev(xdist), 2);
        double yvariance = Math.pow(MathUtil.getStdDev(ydist), 2);
        // Example: total area 16π with x and y variances summing to 2 gives sqrt(16π / (2π·2)) =
        // sqrt(4) = 2. Doubling that spread lowers the result to sqrt(2) ≈ 1.41.
        compactness = Math.sqrt(totalArea / (2.0 * Math.PI * (xvariance + yvariance)));
        return compactness;
    }

    /**
     * The flow minus expectation between the units candidacy[startInc..endExcl) and the region
     * with index regionID, where candidateRegID tells ex which region the group currently belongs
     * to. use_subset picks ex's subset expectation.
     */
    private double getMeasureWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID, boolean use_subset) {
        double flow = ex.getFlowWithRegion(candidacy, startInc, endExcl, candidateRegID, regionID);
        double expectation = ex.getExpectationWithRegion(candidacy, startInc, endExcl, candidateRegID, regionID, use_subset);
        return flow - expectation;

    }

    @Override
    public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean use_subset) {
        // Forwards the two current ranges to ex. The region-indexed queries made in
        // getMeasureWithRegion read the state that ex keeps.
        ex.setFlowAndExpectation(nodeIDs, startIncA, endExclA, startIncB, endExclB, use_subset);
    }

    @Override
    public void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean use_subset) {
        // Forwards the last move to ex so that its region-indexed flow and expectation reflect the
        // moved units.
        ex.updateFlowAndExpectation(nodeIDs, fromAtoB, lastmoveGlobalID, use_subset);
    }

    @Override
    public void processFlowMatrixSubset(int[] subsetGlobalIDs) {
        // Passes the subset of global IDs on to ex. The FromSubset methods then use ex's subset
        // expectations.
        ex.processFlowMatrixSubset(subsetGlobalIDs);
    }

    @Override
    public double calculateBetweenUnitMeasureFromSubset(int k, int i) {
        // Subset form of calculateBetweenUnitMeasure: the flow is the same, and only the
        // expectation source differs.
        double flow = ex.getActualFlow(k, i);
        double expectation = ex.getBetweenUnitExpectationFromSubset(k, i);
        return flow - expectation;
    }

    @Override
    public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy, int[] regionFlags, int[][] neighbors, int regIdA, int regIdB) {
        return null;
    }

    @Override
    public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy) {
        return null;
    }
}
