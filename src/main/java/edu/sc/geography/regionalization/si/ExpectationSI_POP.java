/*
 * Computes a population-product expectation of flow between territorial units, and keeps running
 * flow and expectation totals for a split of units into two regions. setFlowData must run first:
 * it stores the flow matrix, copies the populations, derives a denominator so that expected flows
 * over ordered pairs of distinct units sum to the total off-diagonal flow, and allocates the
 * per-unit arrays. Region sums are taken over slices [start, end) of ID arrays.
 * processFlowMatrixSubset sets a second denominator for a subset of units, which the subset and
 * use_sub variants use instead. setFlowAndExpectation fills two-column per-unit totals for regions
 * A and B, updateFlowAndExpectation shifts them as units move, and the get...WithRegion methods
 * read them back.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Population based expectation for the spatial interaction modeling tasks.
 * The expected flow between two units (\ci{x} and \ci{y}) is proportional to
 * the product of their populations:
 * 
 * <P align=center>
 * \ci{Expectation_{xy} = \frac{Pop_x * Pop_y}{k}}<br>
 * such that the following condition is satisfied:<br>
 * \ci{\Sigma_{\forall{x}, \forall{y}}}{Expectation_{xy} = \Sigma_{\forall{x},
 * \forall{y}}}{Fxy}
 * </P>
 * 
 */
public class ExpectationSI_POP implements ExpectationSI {
    // flow data
    /** Expectation Matrix. */
    private double[][] expectedFlows;

    /** Initial (actual) Flow Matrix [number of territorial units (\ci{N}) by \ci{N}]. */
    private float[][] actualFlows;

    /** Population data of the territorial units. */
    private double[] population;

    // normalizing values
    private double adjustedDenominator = 0;

    /** Whole Data Expectation. */
    private double[][] fullExpectationMatrix;

    /**
     * Denominator for subset-based expectations. processFlowMatrixSubset sets it. setFlowData and
     * a full-length subset copy it from adjustedDenominator only when that value is positive, so
     * otherwise it keeps its previous value, starting at 0.
     */
    private double subAdjustedDenominator = 0;

    // region subset data (directional)
    private double[][] flowRegion, flowRegion_ToRegion, flowRegion_FromRegion, expectationRegion,
            expectationRegion_ToRegion, expectationRegion_FromRegion;

    /**
     * Simple constructor.
     */
    public ExpectationSI_POP() {
        SystemOutput.println("Expectation Calculation:\n"
            + "    ExpectationSI_POP {E=[(po*pd)/(Pa*Pa)] * Fa}");

    }

    /**
     * Called to calculate the basic expectation matrix.
     */
    private void calculateExpectationMatrix() {
        // n is the number of flow rows, which setFlowData has already compared with the population
        // length; this method must run after both arrays are set.
        int n = actualFlows.length;

        double totalflow = 0;
        double pop2 = 0;
        double totalpop = 0;

        // Each unordered pair i<k adds both directions, so totalflow covers every off-diagonal
        // cell once and leaves out diagonal self-flows; pop2 is the sum of squared populations.
        for (int i = 0; i < n; i++) {
            totalpop += population[i];
            pop2 += (population[i] * population[i]);
            for (int k = i + 1; k < n; k++) {
                float flow1 = getActualFlow(i, k);
                float flow2 = getActualFlow(k, i);
                totalflow += (flow1 + flow2);

            }
        }

        // The denominator below equals (totalpop^2 - pop2) / totalflow, the sum of Pop_x*Pop_y
        // over ordered pairs of distinct units divided by total flow, so the expectations sum to
        // totalflow. Example: populations 1, 2, 3 and total flow 10 give (36 - 14) / 10 = 2.2;
        // unit 0 to unit 1 then expects 2 / 2.2 ≈ 0.909, and the six off-diagonal cells sum to 22
        // / 2.2 = 10. A total flow of zero yields NaN here.
        SystemOutput.println("\t\tTotal Population = " + totalpop
            + "\n\t\tTotal Flow = " + totalflow);

        // calculate denominator
        adjustedDenominator = ((totalpop / totalflow) * totalpop)
                - (pop2 / totalflow);

        // A new matrix is allocated on each call. Only the upper triangle is computed and then
        // mirrored, since the population product is symmetric, and the diagonal stays 0.
        expectedFlows = new double[n][n];

        for (int i = 0; i < n; i++) {
            expectedFlows[i][i] = 0;
            for (int k = i + 1; k < n; k++) {
                double expectation = getPopulation()[i] / adjustedDenominator
                        * getPopulation()[k];
                expectedFlows[i][k] = expectation;
                expectedFlows[k][i] = expectation;
            }
        }

    }

    // ****************************************************************************//

    // * Basic Access Methods
    // ****************************************************************************//

    /**
     * Returns the full expectation matrix for the dataset.
     */
    public double[][] getExpectationMatrix() {
        // Returns the internal array itself, so changes made by the caller alter later results of
        // getBetweenUnitExpectation.
        return expectedFlows;
    }

    /**
     * Returns the between regional expectation.
     * 
     * @param region1
     *            the ID's of the territorial units forming the region A
     * @param start1
     *            the start index (inclusive) for the search
     * @param end1
     *            the end index (exclusive) for the search
     * @param region2
     *            the ID's of the territorial units forming the region B
     * @param start2
     *            the start index (inclusive) for the search
     * @param end2
     *            the end index (exclusive) for the search
     * @return ((Pop(A) / Denominator) * Pop(B))
     */
    public double getBetweenRegionExpectation(int[] region1, int start1, int end1, int[] region2, int start2, int end2) {
        // Every unit pair expects Pop_a*Pop_b / denominator, so the sum over all pairs of A and B
        // factors into the product of the two region totals. This equals summing unit expectations
        // only when the regions share no unit, since a shared unit's diagonal cell is 0 in the
        // matrix.
        double pop1 = getRegionPopulation(region1, start1, end1);
        double pop2 = getRegionPopulation(region2, start2, end2);
        double expectation = (pop1 / adjustedDenominator) * pop2;
        return expectation;
    }

    /**
     * Sums Pop_x*Pop_y / denominator over ordered pairs of distinct units in region[startInc,
     * endExcl). (sum p)^2 also counts each unit with itself, so the squares are subtracted.
     * Example: populations 1 and 2 with denominator 2.2 give (9 - 5) / 2.2 ≈ 1.818, twice the
     * single-pair value 0.909. An empty range returns 0.
     */
    public double getWithinRegionExpectation(int region[], int startInc, int endExcl) {

        double pop = 0;
        double popsquare = 0;

        for (int i = startInc; i < endExcl; i++) {

            double p = getPopulation(region[i]);
            pop += p;
            popsquare += (p * p);
        }

        return ((pop / adjustedDenominator) * pop)
                - (popsquare / adjustedDenominator);

    }

    /**
     * Returns the between unit expectation.
     * 
     * @param a -
     *            ID of the first unit.
     * @param b -
     *            ID of the second unit.
     * @return Pop(a) / Denominator * Pop(b)
     */
    public double getBetweenUnitExpectation(int a, int b) {
        // Reads the precomputed matrix, so a == b returns 0, and setFlowData must have run first.
        return expectedFlows[a][b];
    }

    /**
     * @param regionA ID's of units in region A.
     * @param startA start (inclusive) of units in region A.
     * @param endA end (exclusive) of units in region A.
     * @param regionB ID's of units in region B.
     * @param startB start (inclusive) of units in region B.
     * @param endB end (exclusive) of units in region B.
     * @return actual flow between the two regions.
     */
    public double getBetweenRegionFlow(int[] regionA, int startA, int endA, int[] regionB, int startB, int endB) {
        // Directional: it sums only the flow from each unit of A to each unit of B. If any unit
        // appears in both slices, the method prints an error and returns NaN, discarding the
        // partial total.
        double flow = 0;
        for (int a = startA; a < endA; a++)
            for (int b = startB; b < endB; b++) {
                // check for same objects in regions!
                if (regionA[a] == regionB[b]) {
                    SystemOutput.error("Regiona A and B share objects?!!");
                    return Double.NaN;
                }

                flow += getActualFlow(regionA[a], regionB[b]);
            }

        return (double) flow;
    }

    /**
     * Sums every ordered pair within the slice, including a unit with itself, so each diagonal
     * self-flow actualFlows[u][u] is counted once, unlike the total in calculateExpectationMatrix.
     */
    public double getWithinRegionFlow(int[] region, int startInc, int endExcl) {
        double flow = 0;
        for (int a = startInc; a < endExcl; a++)
            for (int b = startInc; b < endExcl; b++) {
                flow += getActualFlow(region[a], region[b]);
            }
        return (double) flow;
    }

    /**
     * Returns the same array that was passed to setFlowData, not a copy.
     */
    public float[][] getActualFlows() {
        return actualFlows;
    }

    public float getActualFlow(int unitA, int unitB) {
        return actualFlows[unitA][unitB];
    }

    /**
     * Returns the double array built by setFlowData, not the caller's float array.
     */
    public double[] getPopulation() {
        return population;
    }

    public double getPopulation(int unitID) {
        return population[unitID];
    }

    /**
     * Sum the population over the particular region subset.
     */
    public double getRegionPopulation(int[] region, int start, int end) {

        // An empty range (start >= end) returns 0.
        double pop = 0.0;
        for (int a = start; a < end; a++) {
            pop += getPopulation(region[a]);
        }
        return pop;
    }

    // ****************************************************************************//

    // * Other Support Methods
    // ****************************************************************************//

    /**
     * This method is only needed for the visual representation of this expectation
     * matrix.
     */
    public void setUnitShapes(Shape[] shps) {
        // only needed for visual representation of matrix

    }

    public String toString() {
        return "ExpectationSI_POP";
    }

    // ****************************************************************************//

    // * Support Methods for Region Subset(s)
    // ****************************************************************************//

    public void processFlowMatrixSubset(int[] subsetGlobalIDs) {

        // Only the length is compared: a subset as long as the whole data set is taken to be the
        // whole set, so subAdjustedDenominator is reset to the full-data denominator, as in setFlowData.
        if (subsetGlobalIDs.length == actualFlows.length) {
            if (adjustedDenominator > 0)
                subAdjustedDenominator = adjustedDenominator;
            return;
        }

        // For a true subset, the same denominator formula is rebuilt from the subset's own totals.
        double subTotalflow = 0;
        double subTotalPop = 0;
        double subTotalPop2 = 0;

        // Unlike calculateExpectationMatrix, the inner loop includes j == i, so the subset's
        // self-flows enter subTotalflow, and each ordered pair is visited once. Example:
        // populations 1 and 2 with flows 3 and 1 between them give (9 - 5) / 4 = 1, so each
        // direction expects 2, and the two sum to 4.
        for (int i = 0; i < subsetGlobalIDs.length; i++) {
            subTotalPop += getPopulation(subsetGlobalIDs[i]);
            subTotalPop2 += (getPopulation(subsetGlobalIDs[i]) * getPopulation(subsetGlobalIDs[i]));
            for (int j = 0; j < subsetGlobalIDs.length; j++) {
                subTotalflow += getActualFlow(subsetGlobalIDs[i], subsetGlobalIDs[j]);
            }

        }
        subAdjustedDenominator = ((subTotalPop / subTotalflow) * subTotalPop)
                - (subTotalPop2 / subTotalflow);

        // if flow == 0 then POS_INFINITY
        if (Double.isNaN(subAdjustedDenominator)) {
            // With an infinite denominator, every subset expectation p_a / denominator * p_b comes
            // out 0.
            subAdjustedDenominator = Double.POSITIVE_INFINITY;
        }

    }

    /**
     * Private switch used when filling and updating the per-unit arrays. a == b returns 0 in both
     * modes, so self-pairs never add expectation. use_sub recomputes the value from
     * subAdjustedDenominator; otherwise the full-data matrix is read.
     */
    private double getBetweenUnitExpectation(int a, int b, boolean use_sub) {
        if (a == b)
            return 0;

        if (use_sub) {
            double ex = getPopulation(a) / subAdjustedDenominator
                    * getPopulation(b);
            return ex;
        } else
            return expectedFlows[a][b];
    }

    /**
     * Public form of the use_sub branch above. If no subset has been processed, it uses whatever
     * subAdjustedDenominator holds, which setFlowData sets to the full denominator when that is
     * positive.
     */
    public double getBetweenUnitExpectationFromSubset(int a, int b) {
        if (a == b)
            return 0;

        double expectation = getPopulation()[a] / subAdjustedDenominator
                * getPopulation()[b];
        return expectation;
    }

    /**
     * Subset counterpart of getBetweenRegionExpectation: the product of the two region totals
     * divided by subAdjustedDenominator.
     */
    public double getBetweenRegionExpectationFromSubset(int[] region1, int start1, int end1, int[] region2, int start2,
            int end2) {
        double ex = 0;

        double popA = getRegionPopulation(region1, start1, end1);
        double popB = getRegionPopulation(region2, start2, end2);

        ex = (popA / subAdjustedDenominator) * popB;
        return ex;
    }

    /**
     * Access Method for the switch between stand alone and subset use (within-region case only).
     * @param subset switch: true if subset of population, otherwise stand alone (all objects).
     * @return within-region expectation.
     */
    private double getWithinRegionExpectation(int region[], int startInc, int endExcl, boolean subset) {
        if (subset) {
            return getWithinRegionExpectationFromSubset(region, startInc, endExcl);
        } else
            return getWithinRegionExpectation(region, startInc, endExcl);
    }

    /**
     * Subset counterpart of getWithinRegionExpectation: (sum p)^2 minus the sum of squares, each
     * divided by subAdjustedDenominator, covering ordered pairs of distinct units.
     */
    public double getWithinRegionExpectationFromSubset(int[] region, int startInc, int endExcl) {
        double ex = 0;

        double p = 0;
        double popA = 0;
        double popA2 = 0;

        for (int a = startInc; a < endExcl; a++) {
            p = getPopulation(region[a]);
            popA += p;
            popA2 += getPopulation(region[a]) * getPopulation(region[a]);
        }

        ex = (popA / subAdjustedDenominator) * popA - (popA2 / subAdjustedDenominator);

        return ex;
    }

    /**
     * Rebuilds per-unit totals for a split given as slices A = nodeIDs[startIncA, endExclA) and B
     * = nodeIDs[startIncB, endExclB). Rows are global unit IDs, column 0 is A and column 1 is B.
     * For unit u and region c, flowRegion[u][c] is flow u→c plus flow c→u, _ToRegion holds only
     * u→c, and _FromRegion holds only c→u. The expectation arrays mirror this with unit
     * expectations. setFlowData must have allocated the arrays.
     */
    public void setFlowAndExpectation(int[] nodeIDs, int startIncA, int endExclA, int startIncB, int endExclB, boolean useSubset) {

        // Every row is cleared first, so units outside both slices end with zero totals, and an
        // earlier split leaves nothing behind.
        for (int i = 0; i < flowRegion.length; i++) {
            Arrays.fill(flowRegion[i], 0);
            Arrays.fill(flowRegion_ToRegion[i], 0);
            Arrays.fill(flowRegion_FromRegion[i], 0);
        }
        for (int i = 0; i < expectationRegion.length; i++) {
            Arrays.fill(expectationRegion[i], 0);
            Arrays.fill(expectationRegion_ToRegion[i], 0);
            Arrays.fill(expectationRegion_FromRegion[i], 0);
        }

        // region a first
        for (int i = startIncA; i < endExclA; i++) {
            // For each ordered pair within A, i records the flow as outgoing and j as incoming.
            // When i == j, the self-flow is added twice to flowRegion[i][0], which the doubled
            // subtraction in getFlowWithRegion accounts for.
            for (int j = startIncA; j < endExclA; j++) {
                float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
                flowRegion[nodeIDs[i]][0] += flow;
                flowRegion[nodeIDs[j]][0] += flow;
                flowRegion_ToRegion[nodeIDs[i]][0] += flow;
                flowRegion_FromRegion[nodeIDs[j]][0] += flow;

                double expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], useSubset);
                expectationRegion[nodeIDs[i]][0] += expectation;
                expectationRegion[nodeIDs[j]][0] += expectation;
                expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
                expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
            }
            // A-to-B pairs: source i, in A, records the value under column 1 (towards B), and
            // target j, in B, records it under column 0 (from A).
            for (int j = startIncB; j < endExclB; j++) {
                float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
                flowRegion[nodeIDs[i]][1] += flow;
                flowRegion[nodeIDs[j]][0] += flow;
                flowRegion_ToRegion[nodeIDs[i]][1] += flow;
                flowRegion_FromRegion[nodeIDs[j]][0] += flow;

                double expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], useSubset);
                expectationRegion[nodeIDs[i]][1] += expectation;
                expectationRegion[nodeIDs[j]][0] += expectation;
                expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
                expectationRegion_FromRegion[nodeIDs[j]][0] += expectation;
            }
        }

        // region B second b ->a ; b->b
        for (int i = startIncB; i < endExclB; i++) {
            // B-to-A pairs are the mirror case: source i records column 0 and target j records
            // column 1.
            for (int j = startIncA; j < endExclA; j++) {
                float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
                flowRegion[nodeIDs[i]][0] += flow;
                flowRegion[nodeIDs[j]][1] += flow;
                flowRegion_ToRegion[nodeIDs[i]][0] += flow;
                flowRegion_FromRegion[nodeIDs[j]][1] += flow;

                double expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], useSubset);
                expectationRegion[nodeIDs[i]][0] += expectation;
                expectationRegion[nodeIDs[j]][1] += expectation;
                expectationRegion_ToRegion[nodeIDs[i]][0] += expectation;
                expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
            }
            // B-to-B pairs land in column 1 at both ends.
            for (int j = startIncB; j < endExclB; j++) {
                float flow = getActualFlow(nodeIDs[i], nodeIDs[j]);
                flowRegion_ToRegion[nodeIDs[i]][1] += flow;
                flowRegion_FromRegion[nodeIDs[j]][1] += flow;
                flowRegion[nodeIDs[i]][1] += flow;
                flowRegion[nodeIDs[j]][1] += flow;

                double expectation = getBetweenUnitExpectation(nodeIDs[i], nodeIDs[j], useSubset);
                expectationRegion[nodeIDs[i]][1] += expectation;
                expectationRegion[nodeIDs[j]][1] += expectation;
                expectationRegion_ToRegion[nodeIDs[i]][1] += expectation;
                expectationRegion_FromRegion[nodeIDs[j]][1] += expectation;
            }
        }
    }

    /**
     * Shifts the totals built by setFlowAndExpectation after the units in lastmoveGlobalID change
     * region, without a rebuild. fromAtoB moves each moved unit's contribution from column 0 to
     * column 1 for every unit in nodeIDs; otherwise it moves from column 1 to column 0.
     * Expectation shifts use the denominator chosen by use_sub, so they cancel the stored values
     * only if the arrays were filled with the same choice.
     */
    public void updateFlowAndExpectation(int[] nodeIDs, boolean fromAtoB, int[] lastmoveGlobalID, boolean use_sub) {

        if (fromAtoB) {
            for (int i = 0; i < lastmoveGlobalID.length; i++) {
                for (int j = 0; j < nodeIDs.length; j++) {
                    // flow1 is moved→u and flow2 is u→moved. u's _ToRegion total therefore shifts
                    // by flow2, its _FromRegion total by flow1, and flowRegion by both. Example:
                    // flow1 = 5 and flow2 = 3 moving A to B take 8 from flowRegion[u][0] and add 8
                    // to [1], move 3 in _ToRegion and move 5 in _FromRegion. If u is the moved
                    // unit, its self-flow is shifted twice, matching how it was counted.
                    float flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
                    float flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);

                    double flowBetween = flow2 + flow1;
                    flowRegion[nodeIDs[j]][0] -= flowBetween;
                    flowRegion[nodeIDs[j]][1] += flowBetween;
                    flowRegion_ToRegion[nodeIDs[j]][0] -= flow2;
                    flowRegion_ToRegion[nodeIDs[j]][1] += flow2;
                    flowRegion_FromRegion[nodeIDs[j]][0] -= flow1;
                    flowRegion_FromRegion[nodeIDs[j]][1] += flow1;

                    // Expectations follow the same pattern; the a == b check makes a unit's pair
                    // with itself contribute 0.
                    double expectationBetween = getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub)
                            + getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
                    expectationRegion[nodeIDs[j]][0] -= expectationBetween;
                    expectationRegion[nodeIDs[j]][1] += expectationBetween;
                    expectationRegion_ToRegion[nodeIDs[j]][0] -= getBetweenUnitExpectation(nodeIDs[j],
                            lastmoveGlobalID[i], use_sub);
                    expectationRegion_ToRegion[nodeIDs[j]][1] += getBetweenUnitExpectation(nodeIDs[j],
                            lastmoveGlobalID[i], use_sub);
                    expectationRegion_FromRegion[nodeIDs[j]][0] -= getBetweenUnitExpectation(lastmoveGlobalID[i],
                            nodeIDs[j], use_sub);
                    expectationRegion_FromRegion[nodeIDs[j]][1] += getBetweenUnitExpectation(lastmoveGlobalID[i],
                            nodeIDs[j], use_sub);
                }
            }
        } else {
            // Reverse move, B to A: the same quantities with the signs swapped.
            for (int i = 0; i < lastmoveGlobalID.length; i++) {
                for (int j = 0; j < nodeIDs.length; j++) {
                    float flow1 = getActualFlow(lastmoveGlobalID[i], nodeIDs[j]);
                    float flow2 = getActualFlow(nodeIDs[j], lastmoveGlobalID[i]);
                    double flowBetween = flow2 + flow1;
                    flowRegion[nodeIDs[j]][0] += flowBetween;
                    flowRegion[nodeIDs[j]][1] -= flowBetween;
                    flowRegion_ToRegion[nodeIDs[j]][0] += flow2;
                    flowRegion_ToRegion[nodeIDs[j]][1] -= flow2;
                    flowRegion_FromRegion[nodeIDs[j]][0] += flow1;
                    flowRegion_FromRegion[nodeIDs[j]][1] -= flow1;

                    double expectationBetween = getBetweenUnitExpectation(nodeIDs[j], lastmoveGlobalID[i], use_sub)
                            + getBetweenUnitExpectation(lastmoveGlobalID[i], nodeIDs[j], use_sub);
                    expectationRegion[nodeIDs[j]][0] += expectationBetween;
                    expectationRegion[nodeIDs[j]][1] -= expectationBetween;
                    expectationRegion_ToRegion[nodeIDs[j]][0] += getBetweenUnitExpectation(nodeIDs[j],
                            lastmoveGlobalID[i], use_sub);
                    expectationRegion_ToRegion[nodeIDs[j]][1] -= getBetweenUnitExpectation(nodeIDs[j],
                            lastmoveGlobalID[i], use_sub);
                    expectationRegion_FromRegion[nodeIDs[j]][0] += getBetweenUnitExpectation(lastmoveGlobalID[i],
                            nodeIDs[j], use_sub);
                    expectationRegion_FromRegion[nodeIDs[j]][1] -= getBetweenUnitExpectation(lastmoveGlobalID[i],
                            nodeIDs[j], use_sub);
                }
            }
        }

    }

    /**
     * Sums the candidates' stored two-way totals with region regionID. If the candidates belong to
     * that region, each pair among candidates appears in both an outgoing and an incoming total,
     * so twice the within flow is removed. What remains is the flow between the candidates and the
     * rest of the region. Example: candidate x in {x, y} with x→y 4, y→x 1 and x→x 2 stores 6 + 3
     * = 9, and subtracting 2 * 2 gives 5.
     */
    public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID) {
        double flow = 0;
        for (int i = startInc; i < endExcl; i++) {
            flow += flowRegion[candidacy[i]][regionID];
        }

        if (candidateRegID == regionID) {
            flow -= (getWithinRegionFlow(candidacy, startInc, endExcl) * 2.0);
        }

        return flow;
    }

    /**
     * Same sum without the within-flow subtraction, so pairs among candidates, self-flows
     * included, stay counted twice.
     */
    public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID) {
        double flow = 0;
        for (int i = startInc; i < endExcl; i++) {
            flow += flowRegion[candidacy[i]][candidateRegID];
        }
        return flow;
    }

    /**
     * Expectation counterpart of the five-argument getFlowWithRegion. The subtracted within
     * expectation has no diagonal terms, matching the zero self-expectations stored. It uses the
     * denominator chosen by subset, which cancels the stored values only if the arrays were filled
     * with the same choice.
     */
    public double getExpectationWithRegion(int[] candidacy, int startInc, int endExcl, int candidateRegID, int regionID,
            boolean subset) {
        double expectation = 0;
        for (int i = startInc; i < endExcl; i++) {
            expectation += expectationRegion[candidacy[i]][regionID];

        }
        if (candidateRegID == regionID) {
            expectation -= (getWithinRegionExpectation(candidacy, startInc, endExcl, subset) * 2.0);
        }
        return expectation;
    }

    /**
     * candidateToRegion reads expectations from the candidates to the region; otherwise it reads
     * from the region to the candidates. Each ordered pair among candidates appears once in a
     * single direction, so the within expectation is subtracted once rather than twice.
     */
    public double getExpectationWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID,
            int regionID, boolean use_sub, boolean candidateToRegion) {
        double expectation = 0;
        if (candidateToRegion) {
            for (int i = startInc; i < endExcl; i++) {
                expectation += expectationRegion_ToRegion[candidacy[i]][regionID];

            }
        } else {
            for (int i = startInc; i < endExcl; i++) {
                expectation += expectationRegion_FromRegion[candidacy[i]][regionID];

            }
        }

        if (candidateRegID == regionID) {
            expectation -= getWithinRegionExpectation(candidacy, startInc, endExcl, use_sub);
        }

        return expectation;
    }

    /**
     * Directional flow counterpart. Example: with x→y 4, y→x 1, x→x 2 and candidate x in {x, y},
     * the to-region total 2 + 4 = 6 minus within flow 2 gives 4, and the from-region total 2 + 1 =
     * 3 minus 2 gives 1.
     */
    public double getFlowWithRegionDirectional(int[] candidacy, int startInc, int endExcl, int candidateRegID,
            int regionID, boolean candidateToRegion) {
        double flow = 0;
        if (candidateToRegion) {
            for (int i = startInc; i < endExcl; i++) {
                flow += flowRegion_ToRegion[candidacy[i]][regionID];

            }
        } else {
            for (int i = startInc; i < endExcl; i++) {
                flow += flowRegion_FromRegion[candidacy[i]][regionID];

            }
        }

        if (candidateRegID == regionID) {
            flow -= getWithinRegionFlow(candidacy, startInc, endExcl);
        }

        return flow;
    }

    /**
     * Builds a new matrix in local indices: row i and column j stand for nodeIDs[i] and
     * nodeIDs[j]. Without a subset it copies cells of fullExpectationMatrix; with one it
     * recomputes each cell from subAdjustedDenominator, with 0 on the diagonal.
     */
    public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs, boolean useSub) {
        int num = nodeIDs.length;

        double[][] exMatrix = new double[num][num];

        // return the original expectation
        if (useSub == false) {
            for (int i = 0; i < num; i++) {
                for (int j = 0; j < num; j++) {

                    exMatrix[i][j] = fullExpectationMatrix[nodeIDs[i]][nodeIDs[j]];
                }
            }
            return exMatrix;
        }

        // for use with subsets
        for (int i = 0; i < num; i++) {
            for (int j = 0; j < num; j++) {

                exMatrix[i][j] = getBetweenUnitExpectationFromSubset(nodeIDs[i], nodeIDs[j]);
            }
        }

        return exMatrix;
    }

    /**
     * Copies flows into local indices in nodeIDs order, with diagonal self-flows included.
     */
    public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs) {
        int num = nodeIDs.length;

        double[][] flowMatrix = new double[num][num];

        for (int i = 0; i < num; i++) {
            for (int j = 0; j < num; j++) {

                flowMatrix[i][j] = getActualFlow(nodeIDs[i], nodeIDs[j]);
            }
        }

        return flowMatrix;
    }

    /**
     * Both calls multiply the same two totals in swapped order, so the average equals either value
     * up to rounding.
     */
    public double getBetweenRegionExpectationSymmetric(int[] region1, int start1, int end1, int[] region2, int start2,
            int end2) {

        double ex1 = getBetweenRegionExpectation(region1, start1, end1, region2, start2, end2);
        double ex2 = getBetweenRegionExpectation(region2, start2, end2, region1, start1, end1);

        return (ex1 + ex2) / 2.0;
    }

    // ****************************************************************************//

    // * Testing and Set Method
    // ****************************************************************************//

    /**
     * Testing only!
     */
    public static void main(String args[]) {

        // Test data for 15 units; flows[a][b] is what getActualFlow(a, b) returns.
        float flows[][] = { { 0, 147, 1, 25, 0, 14, 0, 18, 6, 0, 275, 0, 27, 0, 0 },
                { 0, 0, 22, 90, 86, 38, 22, 16, 28, 45, 9, 5, 26, 5, 11 },
                { 17, 42, 0, 74, 15, 115, 0, 19, 8, 0, 14, 0, 0, 0, 0 },
                { 7, 50, 0, 0, 242, 31, 0, 40, 4, 0, 369, 0, 11, 0, 0 },
                { 39, 54, 24, 25, 0, 11, 0, 62, 0, 22, 11, 0, 0, 12, 0 },
                { 0, 0, 122, 166, 0, 0, 18, 12, 0, 0, 0, 0, 0, 0, 0 },
                { 72, 64, 32, 0, 13, 6, 0, 43, 42, 0, 13, 0, 0, 0, 0 },
                { 56, 157, 28, 70, 91, 91, 4, 0, 14, 277, 65, 28, 15, 253, 302 },
                { 68, 70, 13, 0, 0, 29, 9, 94, 0, 137, 15, 18, 0, 11, 0 },
                { 9, 14, 0, 0, 0, 0, 0, 431, 5, 0, 0, 0, 0, 10, 23 },
                { 364, 21, 0, 56, 19, 13, 14, 38, 0, 7, 0, 72, 0, 0, 5 },
                { 0, 71, 13, 0, 0, 11, 0, 16, 0, 0, 0, 0, 66, 0, 0 },
                { 14, 253, 34, 46, 5, 0, 3, 0, 0, 0, 0, 100, 0, 113, 0 },
                { 9, 0, 1, 0, 0, 0, 0, 112, 5, 1, 2, 4, 0, 0, 74 },
                { 0, 18, 0, 0, 0, 0, 0, 460, 4, 0, 0, 0, 0, 32, 0 } };

        HashMap<Integer, Float>[] flowTable = new HashMap[flows.length];
        for (int i = 0; i < flowTable.length; i++) {
            flowTable[i] = new HashMap<Integer, Float>();

            for (int j = 0; j < flows[i].length; j++) {
                flowTable[i].put(j, flows[i][j]);
            }
        }

        // result solution
        int resultRegion[] = new int[15];
        // Units 9 to 14 get label 1 and the rest keep the default 0; regions below lists the same
        // split as two ID arrays.
        resultRegion[9] = 1;
        resultRegion[10] = 1;
        resultRegion[11] = 1;
        resultRegion[12] = 1;
        resultRegion[13] = 1;
        resultRegion[14] = 1;
        int regResults[] = resultRegion;

        int[][] regions = { { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, { 9, 10, 11, 12, 13, 14 } };

        float[] population = { 43671, 140415, 29038, 20826, 51024, 11714, 21399, 112249, 36583, 23988, 39593, 15922,
                27867, 14254, 14123 };

        ExpectationSI_POP ex = new ExpectationSI_POP();
        ex.setFlowData(flows, population);

        MeasureSI_MODULARITY m = new MeasureSI_MODULARITY();
        m.setData(ex);

        // Prints the 15 by 15 unit expectation matrix, one row per line.
        for (int i = 0; i < population.length; i++) {
            System.out.println();
            for (int k = 0; k < population.length; k++) {

                System.out.print(ex.getBetweenUnitExpectation(i, k) + "\t");
            }
        }

        float expectation = 0;

        System.out.println("\n\nExpected Flows");

        // Prints a 2 by 2 matrix of expected flows: within-region sums on the diagonal and
        // products of region populations off it.
        for (int i = 0; i < regions.length; i++) {

            System.out.println();
            for (int k = 0; k < regions.length; k++) {
                if (i == k) {
                    expectation = (float) ex.getWithinRegionExpectation(regions[i], 0, regions[i].length);
                } else {
                    expectation = (float) ex.getBetweenRegionExpectation(regions[i], 0, regions[i].length, regions[k],
                            0, regions[k].length);
                }

                System.out.print(expectation + "\t");
            }
        }

        float flow = 0;

        System.out.println("\n\nActual Flows:");

        // Matching 2 by 2 matrix of actual flows; the two regions are disjoint, so
        // getBetweenRegionFlow does not return NaN here.
        for (int i = 0; i < regions.length; i++) {

            System.out.println();
            for (int k = 0; k < regions.length; k++) {
                if (i == k) {
                    flow = (float) ex.getWithinRegionFlow(regions[i], 0, regions[i].length);
                } else {
                    flow = (float) ex.getBetweenRegionFlow(regions[i], 0, regions[i].length, regions[k], 0,
                            regions[k].length);
                }
                System.out.print(flow + "\t");
            }
        }

        // The per-unit region labels go to the measure, and its result is printed as a matrix
        // indexed by region pairs.
        float measures[][] = m.calculateMeasureMatrixForRegions(regResults);

        System.out.println("\n\nFlow-Expection Difference");
        for (int i = 0; i < regions.length; i++) {
            System.out.println();
            for (int k = 0; k < regions.length; k++) {
                System.out.print(measures[i][k] + "\t");
            }
        }

    }

    /**
     * Sets the flow matrix and the population of the units, then computes the expectation matrix
     * and allocates the region subset data.
     */
    public void setFlowData(float[][] flows, float[] population) {
        // A length mismatch only reports an error and returns, leaving any earlier data in place.
        // Only the number of rows is compared.
        if (flows.length != population.length) {
            SystemOutput.error("The flow matrix and population array do not match!");
            return;
        }
        int n = flows.length;
        // The flow array is kept by reference, while the populations are widened into a new double
        // array.
        actualFlows = flows;
        this.population = new double[n];
        for (int i = 0; i < population.length; i++) {
            this.population[i] = population[i];
        }

        // adjustedDenominator must be computed before it seeds subAdjustedDenominator. The seed
        // applies only when the value is positive, so a NaN from zero total flow leaves the subset
        // denominator unchanged.
        calculateExpectationMatrix();
        if (adjustedDenominator > 0)
            subAdjustedDenominator = adjustedDenominator;

        // allocate objects for the spatial subsets directional flows and expectations
        flowRegion = new double[n][2];
        // Like flowRegion above, each array has one row per unit and two columns, region A and
        // region B. setFlowAndExpectation fills them and updateFlowAndExpectation shifts them.
        flowRegion_ToRegion = new double[n][2];
        flowRegion_FromRegion = new double[n][2];
        expectationRegion = new double[n][2];
        expectationRegion_ToRegion = new double[n][2];
        expectationRegion_FromRegion = new double[n][2];

        // A separate n by n array holding the same values as expectedFlows, read by
        // getBetweenUnitExpectationMatrix when no subset is used.
        fullExpectationMatrix = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                fullExpectationMatrix[i][j] = getBetweenUnitExpectation(i, j);
            }
        }

    }

}
