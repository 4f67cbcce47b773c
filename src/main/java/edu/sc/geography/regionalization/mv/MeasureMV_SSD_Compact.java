/*
 * Scores a partition of nodes into regions as the within-region sum of squared deviations from
 * each region's mean, taken per data column, plus a shape penalty of one minus the ratio 4πA/P².
 * The penalty is scaled by node count, column count and the static weightShape. setData must run
 * first, because every calculation reads the data, weights, areas and boundary segments it stores,
 * all indexed by global node ID. Regions are passed as index ranges into an array of node IDs, and
 * a union of two ranges is scored by copying both into the shared tempids buffer.
 * findBestObjectToSwitch fills globalToLocalIDMap, which getBorderWithRegion then reads, and it
 * rates moving each candidacy set between two regions through incremental mean updates and
 * perimeter bookkeeping rather than by rescoring whole regions.
 */
package edu.sc.geography.regionalization.mv;

import edu.sc.geography.map.data.LineComponent;
import edu.sc.geography.regionalization.MeasureForFineTuning;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SSD measure: Sum of Squared Distances from each observation to their region centroid, combined with a shape
 * compactness penalty.
 *
 */
public class MeasureMV_SSD_Compact extends MeasureMV implements MeasureForFineTuning {

    /**
     * Scratch buffer that holds the union of two ranges; it is reused across calls and replaced
     * with one twice the needed length when too small, so its contents only matter within one
     * call.
     */
    private int[] tempids = new int[10000];
    /**
     * Area of each node, indexed by global node ID; a region's area is the sum over its nodes.
     */
    private double[] area;
    /**
     * For each global node ID, the indices into lineCom of that node's boundary segments; each
     * segment carries its two neighbour IDs and a length.
     */
    private int[][] shapeComponents;
    private ArrayList<LineComponent> lineCom;
    /**
     * Maps a global node ID to its position in the nodeIDs array of the current
     * findBestObjectToSwitch call, so getBorderWithRegion can tell whether a neighbour lies in
     * region A's range or region B's range; it is cleared and refilled on each call.
     */
    private HashMap<Integer, Integer> globalToLocalIDMap;
    /**
     * Used as a set of the node IDs in the candidacy set being scored, with each key mapped to
     * itself; it is rebuilt on every getBorderWithRegion call.
     */
    private HashMap<Integer, Integer> candidacyIDMap;
    private int dim;
    /**
     * Multiplier on the compactness term in every combined measure; being static, it is shared by
     * all instances.
     */
    public static double weightShape = 1.0;
    public static double powerShape = 1.0;
    /**
     * Cutoff on the ratio 4πA/P²: a region whose ratio exceeds it gets compactness 0, i.e. no
     * shape penalty.
     */
    public static double threshShape = 1.0;

    /**
     * Stores the data and shape information, and prepares the calculation
     */
    public void setData(double[][] mvdata, double[] population, double[][] weightsColRow, double[] area, int[][] shapeComponents, ArrayList<LineComponent> lineCom) {
        this.originalMvData = mvdata;
        // The column count is read from the first row, so mvdata needs at least one row, and every
        // row is expected to have this length.
        this.dim = originalMvData[0].length;
        this.population = population;
        this.weightsColRow = weightsColRow;

        // Weighting is switched on when any column has a non-null weight row;
        // calculateSingleRegionSSD still checks each column's row, so columns with a null row fall
        // back to the plain mean.
        this.hasWeightedData = false;
        if (this.weightsColRow != null) {
            for (int i = 0; i < weightsColRow.length; i++) {
                if (this.weightsColRow[i] != null) {
                    this.hasWeightedData = true;
                }
            }
        }

        this.area = area;
        this.shapeComponents = shapeComponents;
        this.lineCom = lineCom;
        this.globalToLocalIDMap = new HashMap<Integer, Integer>();
        this.candidacyIDMap = new HashMap<Integer, Integer>();

        preprocessData();
    }

    /**
     * temporarily merge regions A and B, and compare with splitting them. It returns the difference (a positive
     * value to be maximized)
     * 
     * @param nodeIDs
     *            The region being split is stored here. The first half is region A, second half is region B
     * @param startIncA
     *            start (inclusive) of the first half
     * @param endExclA
     *            end (exclusive) of the first half
     * @param startIncB
     *            start (inclusive) of the second half
     * @param endExclB
     *            end (exclusive) of the second half
     * @return SSD difference, SSD if no cut, SSD if cut (A and B)
     */
    public double[] calculateSSDDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {

        double ssdA = calculateSingleRegionSSD(nodeIDs, startIncA, endExclA);
        double ssdB = calculateSingleRegionSSD(nodeIDs, startIncB, endExclB);

        // n is the size of the union; the two ranges are copied back to back into tempids so the
        // union can be scored as one contiguous range.
        int n = endExclA - startIncA + endExclB - startIncB;
        if (this.tempids.length < n) {
            this.tempids = new int[n * 2];
        }

        System.arraycopy(nodeIDs, startIncA, this.tempids, 0, endExclA - startIncA);
        System.arraycopy(nodeIDs, startIncB, this.tempids, endExclA - startIncA, endExclB - startIncB);

        double ssd = calculateSingleRegionSSD(this.tempids, 0, n);
        // Parts minus union. In the unweighted case the union exceeds the parts by
        // nA·nB/n·(meanA−meanB)² per column, so this value is that amount negated and is zero or
        // negative up to rounding; e.g. A={1}, B={3} give 0+0−2 = −2.
        double temp = ssdA + ssdB - ssd;
        return new double[] { temp, ssd, ssdA, ssdB };

    }

    /**
     * Same cut comparison as calculateSSDDifferenceIfCut, but each of the three terms also carries
     * weightShape times its compactness penalty; it returns {parts minus union, union measure,
     * measure of A, measure of B}.
     */
    @Override
    public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB) {
        double ssdA = calculateSingleRegionSSD(nodeIDs, startIncA, endExclA);
        double ssdB = calculateSingleRegionSSD(nodeIDs, startIncB, endExclB);

        int n = endExclA - startIncA + endExclB - startIncB;
        if (tempids.length < n) {
            tempids = new int[n * 2];
        }

        System.arraycopy(nodeIDs, startIncA, tempids, 0, endExclA - startIncA);
        System.arraycopy(nodeIDs, startIncB, tempids, endExclA - startIncA, endExclB - startIncB);

        double ssd = calculateSingleRegionSSD(tempids, 0, n);

        double areaA = getArea(nodeIDs, startIncA, endExclA);
        double areaB = getArea(nodeIDs, startIncB, endExclB);
        double perimeterA = getPerimeter(nodeIDs, startIncA, endExclA);
        double perimeterB = getPerimeter(nodeIDs, startIncB, endExclB);
        // All three penalties are scaled by the same factor n·dim, with n the union size, so the
        // difference between them reflects shape alone.
        double compactA = calculateCompactness(areaA, perimeterA) * n * dim;
        double compactB = calculateCompactness(areaB, perimeterB) * n * dim;

        // Area is additive, but the union's perimeter is recomputed because segments shared by A
        // and B drop out of it.
        double area = getArea(tempids, 0, n);
        double perimeter = getPerimeter(tempids, 0, n);
        double compact = calculateCompactness(area, perimeter) * n * dim;

        double measure = ssd + compact * weightShape;
        double measureA = ssdA + compactA * weightShape;
        double measureB = ssdB + compactB * weightShape;

        double temp = measureA + measureB - measure;
        return new double[] { temp, measure, measureA, measureB };
    }

    /**
     * Calculates total SSD across regions: lower is better.
     * 
     * @return the summed SSD of all regions
     */
    @Override
    public double calculateTotalMeasure(int[][] nodeIDs, int[] regSizes) {
        // Adds only the squared-deviation part of each region; no compactness term enters here.
        // regSizes[reg] gives how many leading entries of nodeIDs[reg] belong to the region, so
        // rows may be longer than their regions.
        double totalMeasure = 0;

        for (int reg = 0; reg < nodeIDs.length; reg++) {
            int len = regSizes[reg];
            double ssd = calculateSingleRegionSSD(nodeIDs[reg], 0, len);
            totalMeasure += ssd;
        }

        return totalMeasure;
    }

    /**
     * Sums, over all columns, the squared deviations of the range's values from that column's mean
     * for the range.
     */
    private double calculateSingleRegionSSD(int nodeIDs[], int startInc, int endExcl) {
        int n = endExcl - startInc;
        double ssd = 0;
        double mean;
        for (int d = 0; d < dim; d++) {
            // A weighted column uses the mean Σxw/Σw, but the deviations themselves are not
            // weighted; a total weight of zero makes the mean, and so the result, NaN.
            if (hasWeightedData && weightsColRow[d] != null) {
                // if it has weighted data, for this dimension
                double sumW = 0;
                double sumXW = 0;
                for (int r = startInc; r < endExcl; r++) {
                    double x = originalMvData[nodeIDs[r]][d];
                    double weight = weightsColRow[d][nodeIDs[r]];
                    sumW += weight;
                    sumXW += x * weight;
                }
                // E.g. x = {1,3} with weights {3,1}: mean = (3+3)/4 = 1.5, and the deviations sum
                // to 0.25+2.25 = 2.5.
                mean = sumXW / sumW;
                for (int r = startInc; r < endExcl; r++) {
                    double x = originalMvData[nodeIDs[r]][d];
                    ssd += (x - mean) * (x - mean);
                }
            } else {
                // if it has no weighted data
                double sumX2 = 0;
                double sumX = 0;
                for (int r = startInc; r < endExcl; r++) {
                    double x = originalMvData[nodeIDs[r]][d];
                    sumX += x;
                    sumX2 += x * x;
                }
                mean = sumX / n;
                // Uses the identity Σx² − n·mean²; for {1,3}: 10 − 2·4 = 2. An empty range gives
                // mean 0/0, so the result is NaN.
                ssd += sumX2 - n * mean * mean;
            }
        }
        return ssd;
    }

    /**
     * Calculate total measure for partition
     * 
     * 
     * @param ssd
     *            SSD of each region
     * @param compactness
     *            compactness of each region
     * @return total measure
     */
    public double calculateMeasure(double[] ssd, double[] compactness) {
        // compactness must be at least as long as ssd; each region contributes its squared
        // deviations plus weightShape times its compactness.
        double result = 0;
        for (int i = 0; i < ssd.length; i++) {
            result += ssd[i] + compactness[i] * weightShape;
        }
        return result;
    }

    public double calculateMeasure(double ssdA, double ssdB, double compactnessA, double compactnessB) {
        double result = ssdA + compactnessA * weightShape + ssdB + compactnessB * weightShape;
        return result;
    }

    /**
     * Calculate the compactness
     *
     * @param area
     *            a region's area
     * @param perimeter
     *            a region's perimeter
     * @return the compactness
     */

    public double calculateCompactness(double area, double perimeter) {
        // The ratio is 1 for a circle and drops as shapes elongate; a unit square gives 4π/16 ≈
        // 0.785, so a penalty of about 0.215 with threshShape 1.0. Zero perimeter with positive
        // area makes the ratio infinite, which also returns 0.
        double temp = 4 * Math.PI * area / (perimeter * perimeter);
        if (temp > threshShape) {
            temp = 0;
        } else {
            temp = 1 - temp;
        }
        return temp;
    }

    private double getArea(int[] nodeIDs, int startInc, int endExcl) {
        double totalArea = 0;
        for (int i = startInc; i < endExcl; i++) {
            // Each occurrence is added, so a node listed twice in the range counts twice.
            totalArea += area[nodeIDs[i]];
        }
        return totalArea;
    }

    private double getPerimeter(int[] nodeIDs, int startInc, int endExcl) {
        double totalPerimeter = 0;
        int curComID;
        LineComponent curCom;
        // Members are copied to a list for membership tests; contains scans the list, so cost
        // grows with range size times segment count.
        ArrayList<Integer> nodeIDList = new ArrayList<Integer>(endExcl - startInc);
        for (int i = startInc; i < endExcl; i++) {
            nodeIDList.add(nodeIDs[i]);
        }

        for (int i = startInc; i < endExcl; i++) {
            for (int j = 0; j < shapeComponents[nodeIDs[i]].length; j++) {
                curComID = shapeComponents[nodeIDs[i]][j];
                curCom = lineCom.get(curComID);
                // Of the segment's two neighbours, the one that is not the current node decides:
                // the segment counts only when that neighbour is outside the range, so edges
                // between two members drop out. Two adjacent unit squares give 4+4−2 = 6.
                if (curCom.nbID1 == nodeIDs[i]) {
                    if (!nodeIDList.contains(curCom.nbID2)) {
                        totalPerimeter += curCom.length;
                    }
                } else {
                    if (!nodeIDList.contains(curCom.nbID1)) {
                        totalPerimeter += curCom.length;
                    }
                }
            }
        }

        return totalPerimeter;
    }

    /**
     * Measures a candidacy set's outline, returning {length shared with region A's range, length
     * shared with region B's range, total outward length}. globalToLocalIDMap must already hold
     * the current positions of A and B, as findBestObjectToSwitch arranges.
     */
    private double[] getBorderWithRegion(int[] candidacy, int startInc, int endExcl, int startIncA, int endExclA, int startIncB, int endExclB) {
        double totalPerimeter = 0;
        double borderLengthA = 0;
        double borderLengthB = 0;
        int curComID;
        LineComponent curCom;
        candidacyIDMap.clear();
        for (int i = startInc; i < endExcl; i++) {
            candidacyIDMap.put(candidacy[i], candidacy[i]);
        }

        for (int i = startInc; i < endExcl; i++) {
            for (int j = 0; j < shapeComponents[candidacy[i]].length; j++) {
                curComID = shapeComponents[candidacy[i]][j];
                curCom = lineCom.get(curComID);
                Integer localNbID;
                if (curCom.nbID1 == candidacy[i]) {
                    if (!this.candidacyIDMap.containsKey(curCom.nbID2)) {
                        localNbID = globalToLocalIDMap.get(curCom.nbID2);
                    } else {
                        // Segments between two set members are interior to the set and count
                        // toward none of the three totals.
                        continue;// both in candidacy set
                    }
                } else {
                    if (!this.candidacyIDMap.containsKey(curCom.nbID1)) {
                        localNbID = globalToLocalIDMap.get(curCom.nbID1);
                    } else {
                        continue;// both in candidacy set
                    }
                }

                // A neighbour with no recorded position, or with a position outside both ranges,
                // adds only to the total.
                if (localNbID != null) {
                    if (localNbID >= startIncA && localNbID < endExclA) {
                        borderLengthA += curCom.length;
                    } else if (localNbID >= startIncB && localNbID < endExclB) {
                        borderLengthB += curCom.length;
                    }
                }
                // Every outward segment counts toward the total, including those just added to A
                // or B.
                totalPerimeter += curCom.length;
            }
        }
        return new double[] { borderLengthA, borderLengthB, totalPerimeter };
    }

    @Override
    public boolean isToMinimizeForPartition() {
        // Lower values are better when searching partitions.
        return true;// SSD should be minimized (yes)
    }

    @Override
    public boolean isDissimillarityForClustering() {
        return true; // yes, SSD is a dissimilarity measure
    }

    @Override
    public String toString() {
        return "SSD (Sum of Squared Distances)";
    }

    @Override
    public void preprocessData() {
        // Only prints which measure is in use; no data are transformed.
        System.out.println("\nUsing Sum of Squared Distances (SSD). ");
    }

    /**
     * Tests moving each candidacy set from one region to the other and finds the move with the lowest change of the
     * measure (SSD plus weighted compactness).
     * 
     * @param nodeIDs
     *            All nodes
     * @param startIncA
     *            region A's start node in nodeIDs (inclusive)
     * @param endExclA
     *            region A's end node in nodeIDs (exclusive)
     * @param startIncB
     *            region B's start node in nodeIDs (inclusive)
     * @param endExclB
     *            region B's end node in nodeIDs (exclusive)
     * @param candidacy
     *            the candidacy set of each node, or null if the node has none
     * @param useSub
     *            whether to use sub-sampling
     * @return {index of the best node to move, change plus the original measure difference, change}, or null if no
     *         candidacy set exists
     */
    @Override
    public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy, boolean useSub, int regIdA, int regIdB) {
        // Per-column means of A and B seed the incremental updates and are recomputed from scratch
        // on each call.
        double[] meanA = new double[dim];
        double[] meanB = new double[dim];
        // Sums {x, x^2, w, x*w} of A and B for weighted dimensions.
        double[][] wsA = new double[dim][];
        double[][] wsB = new double[dim][];
        double sizeA = endExclA - startIncA;
        double sizeB = endExclB - startIncB;
        double n = sizeA + sizeB;

        // Baseline from the current split; it is added to the best move's change in the returned
        // array.
        double originalMeasureDiff = calculateMeasureDifferenceIfCut(nodeIDs, startIncA, endExclA, startIncB, endExclB)[0];

        // Must be filled before any getBorderWithRegion call below, so that neighbours can be
        // classed as A or B by position.
        globalToLocalIDMap.clear();
        for (int i = startIncA; i < endExclA; i++) {
            globalToLocalIDMap.put(nodeIDs[i], i);
        }
        for (int i = startIncB; i < endExclB; i++) {
            globalToLocalIDMap.put(nodeIDs[i], i);
        }

        for (int d = 0; d < meanA.length; d++) {
            double sum1 = 0;
            double sum2 = 0;
            for (int r = startIncA; r < endExclA; r++) {
                sum1 += originalMvData[nodeIDs[r]][d];
            }
            meanA[d] = sum1 / sizeA;
            for (int r = startIncB; r < endExclB; r++) {
                sum2 += originalMvData[nodeIDs[r]][d];
            }
            meanB[d] = sum2 / sizeB;
            // Weighted columns get precomputed sums from the inherited weightedSums; the plain
            // means computed above are not used for them by the move loops.
            if (hasWeightedData && weightsColRow[d] != null) {
                wsA[d] = weightedSums(nodeIDs, startIncA, endExclA, d);
                wsB[d] = weightedSums(nodeIDs, startIncB, endExclB, d);
            }
        }

        double ssdBdelta = 0;
        double ssdAdelta = 0;
        // Starts at positive infinity so the first finite score becomes best; a move is chosen
        // even when its change is positive.
        double bestreduction = Double.POSITIVE_INFINITY;
        int bestDataID = -1;

        double newsizeA = sizeA;
        double newsizeB = sizeB;

        // A's and B's area, perimeter and penalty before any move; each candidate's penalty change
        // is measured against these.
        double areaA = getArea(nodeIDs, startIncA, endExclA);
        double areaB = getArea(nodeIDs, startIncB, endExclB);
        double perimeterA = getPerimeter(nodeIDs, startIncA, endExclA);
        double perimeterB = getPerimeter(nodeIDs, startIncB, endExclB);
        double compactA = calculateCompactness(areaA, perimeterA) * n * dim;
        double compactB = calculateCompactness(areaB, perimeterB) * n * dim;

        // First loop: positions in A's range, moved from A to B. candidacy is indexed by position
        // in nodeIDs and holds global node IDs, so candidacy[c] is the set that moves for position
        // c.
        for (int c = startIncA; c < endExclA; c++) {
            if (candidacy[c] == null)
                continue;

            ssdBdelta = 0;
            ssdAdelta = 0;
            for (int d = 0; d < meanA.length; d++) {
                // For a weighted column the inherited weightedMoveDelta gives the change, which is
                // added to ssdAdelta alone, and the unweighted update is skipped.
                if (wsA[d] != null) {
                    ssdAdelta += weightedMoveDelta(wsA[d], wsB[d], sizeA, sizeB, candidacy[c], d);
                    continue;
                }
                double value;
                double vA;
                double vB;
                double mean_a = meanA[d];
                double mean_b = meanB[d];

                // Sizes and means restart for each column, because members are removed and added
                // one at a time within each column.
                newsizeA = sizeA;
                newsizeB = sizeB;

                for (int m = 0; m < candidacy[c].length; m++) { // for all leaving neighbors
                    // Welford-style update, to remove/add one observation
                    value = originalMvData[candidacy[c][m]][d];
                    vA = (value - mean_a);
                    vB = (value - mean_b);

                    // Removing x from a set of size k with mean m lowers its squared deviations by
                    // (x−m)²·k/(k−1) and moves the mean to m−(x−m)/(k−1); adding x to size k
                    // raises them by (x−m)²·k/(k+1). E.g. A={1,3}, m=2, removing 3: −1·2/1 = −2,
                    // new mean 1; B={0}, adding 2: 4·1/2 = 2. A must keep at least one node after
                    // each removal.
                    ssdAdelta += (-vA * vA) * (newsizeA / (newsizeA - 1));
                    ssdBdelta += (vB * vB) * (newsizeB / (newsizeB + 1));

                    mean_a -= vA / (newsizeA - 1);// for the next candidacy point
                    mean_b += vB / (newsizeB + 1);
                    newsizeA--;
                    newsizeB++;
                }
            }

            // Squared-deviation change for this move, summed over all columns.
            double delta = ssdAdelta + ssdBdelta;

            double areaMove = 0;
            for (int m = 0; m < candidacy[c].length; m++) { // for all leaving neighbors
                areaMove += area[candidacy[c][m]];
            }
            double areaAnew = areaA - areaMove;
            double areaBnew = areaB + areaMove;

            double[] length = getBorderWithRegion(candidacy[c], 0, candidacy[c].length, startIncA, endExclA, startIncB, endExclB);
            double borderWithA = length[0];
            double borderWithB = length[1];
            double candidacyPerimeter = length[2];
            // Moving the set out of A exposes the edges it shared with the rest of A and drops its
            // other outward edges from A; B loses the shared edges and gains the rest. E.g. an
            // outline of 10 with 4 shared with A and 3 with B: A changes by 4−6 = −2, B by −3+7 =
            // +4.
            double perimeterAnew = perimeterA + borderWithA - (candidacyPerimeter - borderWithA);
            double perimeterBnew = perimeterB - borderWithB + (candidacyPerimeter - borderWithB);

            // Same n·dim scale as the baseline penalties; n is the combined size and does not
            // change with moves.
            double compactAnew = calculateCompactness(areaAnew, perimeterAnew) * n * dim;
            double compactBnew = calculateCompactness(areaBnew, perimeterBnew) * n * dim;

            delta += (compactAnew + compactBnew - compactA - compactB) * weightShape;

            // The strict comparison keeps the earliest of equal scores, and A's candidates are
            // scored before B's.
            if (delta < bestreduction) {
                bestreduction = delta;
                bestDataID = c;
            }
        }

        // Mirrors the first loop with roles swapped: positions in B's range move from B to A, so B
        // shrinks and A grows in the updates below.
        for (int c = startIncB; c < endExclB; c++) {
            if (candidacy[c] == null)
                continue;

            ssdBdelta = 0;
            ssdAdelta = 0;
            for (int d = 0; d < meanA.length; d++) {
                if (wsA[d] != null) {
                    // Arguments go in B-then-A order for the B-to-A direction, and the weighted
                    // change is added to ssdBdelta.
                    ssdBdelta += weightedMoveDelta(wsB[d], wsA[d], sizeB, sizeA, candidacy[c], d);
                    continue;
                }
                double value;
                double vA;
                double vB;
                double mean_a = meanA[d];
                double mean_b = meanB[d];

                newsizeA = sizeA;
                newsizeB = sizeB;

                for (int m = 0; m < candidacy[c].length; m++) { // for all leaving neighbors
                    // Welford-style update, to remove/add one observation
                    value = originalMvData[candidacy[c][m]][d];
                    vA = (value - mean_a);
                    vB = (value - mean_b);

                    ssdBdelta += (-vB * vB) * (newsizeB / (newsizeB - 1));
                    ssdAdelta += (vA * vA) * (newsizeA / (newsizeA + 1));

                    mean_b -= vB / (newsizeB - 1);// for the next candidacy point
                    mean_a += vA / (newsizeA + 1);
                    newsizeA++;
                    newsizeB--;
                }
            }

            double delta = ssdAdelta + ssdBdelta;

            double areaMove = 0;
            for (int m = 0; m < candidacy[c].length; m++) { // for all leaving neighbors
                areaMove += area[candidacy[c][m]];
            }
            double areaAnew = areaA + areaMove;
            double areaBnew = areaB - areaMove;

            double[] length = getBorderWithRegion(candidacy[c], 0, candidacy[c].length, startIncA, endExclA, startIncB, endExclB);
            double borderWithA = length[0];
            double borderWithB = length[1];
            double candidacyPerimeter = length[2];
            // Mirror of the A-to-B perimeter update: A gains the set's outer edges and loses those
            // it shared with the set.
            double perimeterAnew = perimeterA - borderWithA + (candidacyPerimeter - borderWithA);
            double perimeterBnew = perimeterB + borderWithB - (candidacyPerimeter - borderWithB);

            double compactAnew = calculateCompactness(areaAnew, perimeterAnew) * n * dim;
            double compactBnew = calculateCompactness(areaBnew, perimeterBnew) * n * dim;

            delta += (compactAnew + compactBnew - compactA - compactB) * weightShape;

            if (delta < bestreduction) {
                bestreduction = delta;
                bestDataID = c;
            }
        }

        // The index is returned as a double. The method returns null when no candidate scored
        // below positive infinity, e.g. when every entry in both ranges is null.
        if (bestDataID != -1) {
            return new double[] { bestDataID, bestreduction + originalMeasureDiff, bestreduction };
        } else {
            return null;
        }
    }

    /**
     * No preparation is needed before partitioning; this measure keeps no per-partition state.
     */
    @Override
    public void initializeBeforePartition(Object caller) {
    }

    @Override
    public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean useSub) {
    }

    /**
     * Moves are not tracked, because each findBestObjectToSwitch call recomputes means and shapes
     * from the ranges.
     */
    @Override
    public void updateMeasure(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean useSub) {
    }

    @Override
    public void addPartition(Object caller, int[] regionA, int[] regionB) {
    }

    /**
     * Returns null for every input.
     */
    @Override
    public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy) {
        return null;
    }

    @Override
    public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, int[][] candidacy, int[] regionFlags, int[][] neighbors, int regIdA, int regIdB) {
        // Returns null for every input, so callers receive no pair.
        return null;
    }

    /**
     * Small demo with eight one-column observations and one weight row, so the single column uses
     * the weighted mean; the area and shape inputs are null, so only calculateSSDDifferenceIfCut,
     * which never reads them, is called.
     */
    public static void main(String[] args) {
        double[][] data = {
                { .1f }, { .1f }, { .1f }, { .59f }, { .59f }, { 1f }, { 1f }, { 1f }
        };
        double[][] dataDenominator = new double[][] { { 100, 100, 100, 60, 60, 600, 600, 600 } };
        int[] nodeIds = { 0, 1, 2, 3, 4, 5, 6, 7 };

        final int[] ids = nodeIds;
        MeasureMV_SSD_Compact ssd = new MeasureMV_SSD_Compact();
        ssd.setData(data, null, dataDenominator, null, null, null);
        // Compares a cut after the third node with one after the fifth; element 0 of each result
        // is parts minus union.
        double ssd1 = ssd.calculateSSDDifferenceIfCut(ids, 0, 3, 3, 8)[0];
        double ssd2 = ssd.calculateSSDDifferenceIfCut(ids, 0, 5, 5, 8)[0];
        System.out.println("ssd diff (cut=3) = " + ssd1);
        System.out.println("ssd diff (cut=5) = " + ssd2);
    }

}
