/*
 * Builds a gravity-style expected flow matrix from an origin–destination flow matrix, E_ij = (row
 * total of i × column total of j) / total flow with a zero diagonal, then passes it to
 * IPFP.standardizeMatrix. setFlowData must run first: it stores the flows, fills the marginals and
 * the expectation matrix, and allocates the per-unit two-column tables. setFlowAndExpectation
 * fills those tables for two regions A and B, and updateFlowAndExpectation shifts entries between
 * them when units move. The range getters sum actual or expected flows over half-open slices of
 * global-ID arrays, and the *WithRegion methods read the tables to get a candidate group's flow or
 * expectation with one region. processFlowMatrixSubset recomputes marginals and expectations in
 * place for a subset of units and leaves all other entries as they were.
 */
package edu.sc.geography.regionalization.si;

import edu.sc.geography.util.SystemOutput;

import java.awt.Shape;
import java.util.Arrays;

/**
 * Expectation calculation: <br>
 * {Eab=(fa*fb)/F}
 * <p>
 * At the end of the calculation, IPFP method is used for
 * standardization
 */
public class ExpectationSI_FLOWipfp implements ExpectationSI {
	/** matrix_actual flow: {f_ij} */
	private float[][] actualFlows;

	/** marginal values: { f_i. } */
	private float[] marginalFlowsRow;

	/** marginal values: { f_j. } */
	private float[] marginalFlowsCol;

	/** for SI calculation */
	private double[] population;

	/** matrix_expectation : {E_ij} */
	private float[][] fullExpectationMatrix;

	/**
	 * per-unit tables. The row is the global unit ID, the column is the
	 * region associated: [0] region A, [1] region B.
	 */
	private double[][] flowRegion, flowRegion_ToRegion, flowRegion_FromRegion;
	/**
	 * These hold expectation in the same layout as the flow tables above. Column 0 sums over the
	 * units of the A range and column 1 over the B range. The plain table holds both directions
	 * between the unit and that region, _ToRegion holds the unit's part toward the region, and
	 * _FromRegion holds the region's part toward the unit.
	 */
	private double[][] expectationRegion, expectationRegion_ToRegion,
			expectationRegion_FromRegion;

	/**
	 * whether IPFP is applicable.
	 */
	boolean IPFPable = false;

	/**
	 * constructor. <br>
	 * {Eab=(fa*fb)/F}
	 * 
	 */
	public ExpectationSI_FLOWipfp() {
		// The constructor only prints the method label; all data arrive through setFlowData.
		SystemOutput
				.println("Expectation Calculation:\n    ExpectationSI_FLOWipfp {Eab=(fa*fb)/F}, then IPFP adjusted");
	}

	/**
	 * get_{Eab=(fa*fb)/F}
	 */
	public double getBetweenUnitExpectation(int a, int b) {
		// Reads the single expectation matrix that setFlowData builds and that
		// processFlowMatrixSubset may overwrite for subset units. It is null until setFlowData has
		// allocated it.
		return (this.fullExpectationMatrix[a][b]);
	}

	/**
	 * 
	 * @param nodeIDs
	 *            the ID array
	 * @param use_subset
	 *            whether use_subset
	 * @return the expectation matrix among the given units
	 */
	public double[][] getBetweenUnitExpectationMatrix(int[] nodeIDs,
			boolean use_subset) {
		// The result is indexed by position in nodeIDs, not by global ID. For example, nodeIDs {4,
		// 2} gives matrix[0][1] = E[4][2] and matrix[1][0] = E[2][4].
		int nReg = nodeIDs.length;
		double[][] matrix = new double[nReg][nReg];
		if (!use_subset) {
			for (int i = 0; i < nReg; i++) {
				for (int j = 0; j < nReg; j++) {
					matrix[i][j] = (this.fullExpectationMatrix[nodeIDs[i]][nodeIDs[j]]);
				}
			}
		} else {
			// Both branches read the same fullExpectationMatrix, because the FromSubset getter
			// returns the same entry; the flag only picks the call path.
			for (int i = 0; i < nReg; i++) {
				for (int j = 0; j < nReg; j++) {
					matrix[i][j] = getBetweenUnitExpectationFromSubset(
							nodeIDs[i], nodeIDs[j]);
				}
			}
		}

		return matrix;
	}

	/**
	 * 
	 * @param nodeIDs
	 *            the ID array
	 * @return the actual flow matrix among the given units
	 */
	public double[][] getBetweenUnitFlowMatrix(int[] nodeIDs) {
		// Copies the actual flows of the listed units into a new double matrix, indexed by
		// position in nodeIDs.
		int nReg = nodeIDs.length;
		double[][] matrix = new double[nReg][nReg];

		for (int i = 0; i < nReg; i++) {
			for (int j = 0; j < nReg; j++) {
				matrix[i][j] = getActualFlow(nodeIDs[i], nodeIDs[j]);
			}
		}

		return matrix;
	}

	/**
	 * get_{Eab=(fa*fb)/F}
	 * 
	 * @param regionA
	 *            represents an array of unit IDs for region A.
	 * @param regionB
	 *            represents an array of unit IDs for region B.
	 */
	public double getBetweenRegionExpectation(int[] regionA, int startIncA,
			int endExclA, int[] regionB, int startIncB, int endExclB) {
		// The start and end values are half-open indexes into the ID arrays, and regionA[i] and
		// regionB[j] are the global IDs. The sum therefore covers the A-to-B direction only, and
		// an empty range (start ≥ end) returns 0.
		int i, j;
		double ex = 0;

		// for each pair of units between region A and B

		for (i = startIncA; i < endExclA; i++) {
			for (j = startIncB; j < endExclB; j++) {
				ex += this.fullExpectationMatrix[regionA[i]][regionB[j]];
			}
		}

		return ex;
	}

	/**
	 * get_{Eab=(fa*fb)/F}
	 * 
	 * @param region
	 *            represents an array of unit IDs for a certain region.
	 */
	public double getWithinRegionExpectation(int[] region, int startInc,
			int endExcl) {
		// Every ordered pair in the slice is summed, so each pair of distinct units counts in both
		// directions: E[u][v]=2 and E[v][u]=3 add 5. Diagonal entries are set to 0 before IPFP
		// runs.
		int i, j;
		double ex = 0;

		// for each pair of units within the given region

		for (i = startInc; i < endExcl; i++) {
			for (j = startInc; j < endExcl; j++) {

				// get expectation from AID to BID
				ex += fullExpectationMatrix[region[i]][region[j]];

			}
		}

		return ex;
	}

	/**
	 * This is the same directional A-to-B sum as getBetweenRegionExpectation, but over actual
	 * flows.
	 */
	public double getBetweenRegionFlow(int[] regionA, int startIncA,
			int endExclA, int[] regionB, int startIncB, int endExclB) {
		double flow = 0;

		for (int a = startIncA; a < endExclA; a++) {
			for (int b = startIncB; b < endExclB; b++) {
				flow += getActualFlow(regionA[a], regionB[b]);
			}
		}
		return flow;
	}

	/**
	 * Sums flows over ordered pairs in the slice; self-pairs add 0 because setFlowData zeroed the
	 * diagonal of actualFlows.
	 */
	public double getWithinRegionFlow(int[] region, int startInc, int endExcl) {
		double flow = 0;

		for (int a = startInc; a < endExcl; a++) {
			for (int b = startInc; b < endExcl; b++) {
				flow += getActualFlow(region[a], region[b]);
			}
		}
		return flow;
	}

	/**
	 * Returns the stored reference, which is the array given to setFlowData with its diagonal
	 * zeroed, so writes through it change every later flow sum.
	 */
	public float[][] getActualFlows() {
		return actualFlows;
	}

	public float getActualFlow(int unitA, int unitB) {
		return (this.actualFlows[unitA][unitB]);
	}

	public double[] getPopulation() {
		return population;
	}

	/**
	 * Values are the float populations passed to setFlowData widened to double, or 0 when null was
	 * passed.
	 */
	public double getPopulation(int unitID) {
		return population[unitID];
	}

	public double getRegionPopulation(int[] region, int startInc, int endExcl) {
		return Double.NaN;
	}

	public void setUnitShapes(java.awt.Shape[] shps) {

	}

	public String toString() {
		return "ExpectationSI_FLOWipfp";
	}

	@Override
	public void processFlowMatrixSubset(int[] subsetGlobalIDs) {

		int[] ids = subsetGlobalIDs;
		// reset marginal values to be zero
		for (int i = 0; i < ids.length; i++) {
			// Subset marginals overwrite the shared arrays, so the full-matrix marginals of these
			// units are lost and IPFP below receives the subset ones. Units outside the subset
			// keep theirs.
			this.marginalFlowsRow[ids[i]] = 0;
			this.marginalFlowsCol[ids[i]] = 0;
		}

		double totalflow = 0;
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < ids.length; j++) {
				// Skipping i == j leaves out self-pairs by position; the diagonal of actualFlows
				// is already 0.
				if (i == j) {
					continue;
				}

				double val = getActualFlow(ids[i], ids[j]);
				// add to total flow
				this.marginalFlowsRow[ids[i]] += val;
				this.marginalFlowsCol[ids[j]] += val;
				totalflow += val;
			}
		}

		// A zero total only prints a warning; the loop below then writes 0 to every subset entry
		// instead of dividing by zero.
		if (totalflow == 0) {
			System.err.println("Warning: the total flow of this submatrix is 0. ");
		}

		// (**) expectation matrix calculation: {Pij=fi.*f.j/F}
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < ids.length; j++) {
				if (i == j || totalflow == 0) {
					this.fullExpectationMatrix[ids[i]][ids[j]] = 0;
				} else {
					// For example, a row marginal of 10, a column marginal of 20 and a subset
					// total of 200 give E = 10*20/200 = 1. The product is taken in float, divided
					// by the double total, then cast back to float.
					this.fullExpectationMatrix[ids[i]][ids[j]] = (float) ((this.marginalFlowsRow[ids[i]]
							* this.marginalFlowsCol[ids[j]] / totalflow));
				}
			}
		}

		// (**) standardize the expectation
		if (this.IPFPable) {
			// This runs only when the full-matrix call in setFlowData returned true. It passes the
			// subset IDs where setFlowData passed null, with the same 0.2F argument.
			IPFP.standardizeMatrix(ids, this.fullExpectationMatrix,
					this.marginalFlowsRow, this.marginalFlowsCol, 0.2F);
		}

	}

	/**
	 * get_{Eab=(fa*fb)/F}.
	 * 
	 * @param regA
	 *            the set of IDs for region A
	 * @param startA
	 *            from which ID to start
	 * @param endA
	 *            end before this ID
	 * @param regB
	 *            the set of IDs for region B
	 * @param startB
	 *            from which ID to start
	 * @param endB
	 *            end before this ID
	 * 
	 * @return the expectation between two regions.
	 */
	public double getBetweenRegionExpectationFromSubset(int[] regA,
			int startA, int endA, int[] regB, int startB, int endB) {

		// The result equals getBetweenRegionExpectation for the same arguments, since it reads the
		// same fullExpectationMatrix; endA and endB are exclusive indexes into regA and regB.
		int i, j;
		double ex = 0;

		// for each pair of units between region A and B

		for (i = startA; i < endA; i++) {
			for (j = startB; j < endB; j++) {
				ex += this.fullExpectationMatrix[regA[i]][regB[j]];
			}
		}

		return ex;
	}

	/**
	 * sum of {Eab} within the region
	 * 
	 * @param region
	 *            represents an array of unit IDs for a certain region.
	 */
	public double getWithinRegionExpectationFromSubset(int[] region,
			int startInc, int endExcl) {
		// This gives the same sum as getWithinRegionExpectation, read from the same matrix.
		int i, j;
		double ex = 0;

		// for each pair of units within the given region

		for (i = startInc; i < endExcl; i++) {
			for (j = startInc; j < endExcl; j++) {

				// get expectation from AID to BID
				ex += fullExpectationMatrix[region[i]][region[j]];

			}
		}

		return ex;
	}

	/**
	 * get_{Eab=(fa*fb)/F}
	 * 
	 */
	public double getBetweenUnitExpectationFromSubset(int a, int b) {
		return (this.fullExpectationMatrix[a][b]);
	}

	/**
	 * Dispatch helper for the *WithRegion methods and the table updates; both targets read the
	 * same matrix.
	 */
	private double getWithinRegionExpectation(int[] region, int startInc,
			int endExcl, boolean use_subset) {
		if (use_subset) {
			return getWithinRegionExpectationFromSubset(region, startInc,
					endExcl);
		}
		return getWithinRegionExpectation(region, startInc, endExcl);
	}

	/**
	 * Both targets return the same fullExpectationMatrix entry.
	 */
	private double getBetweenUnitExpectation(int a, int b, boolean use_subset) {
		if (use_subset) {
			return getBetweenUnitExpectationFromSubset(a, b);
		}
		return getBetweenUnitExpectation(a, b);
	}

	/**
	 * Demonstration on 15 units split into region 0 (units 0–8) and region 1 (units 9–14). It
	 * prints unit-level flows and expectations, region-level sums, and a measure matrix from
	 * MeasureSI_MODULARITY.
	 */
	public static void main(String[] args) {

		float[][] flows = {
				{ 0, 147, 1, 25, 0, 14, 0, 18, 6, 0, 275, 0, 27, 0, 0 },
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

		// region index of each unit
		int[] regResults = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1 };

		// regions
		int[][] regions = {
				{ 0, 1, 2, 3, 4, 5, 6, 7, 8 }, // 0
				{ 9, 10, 11, 12, 13, 14 }, // 1
		};

		// Population needs one entry per unit to pass the length check in setFlowData.
		float[] pops = { 0, 147, 1, 25, 0, 14, 0, 18, 6, 0, 275, 0, 27, 0, 0 };

		ExpectationSI_FLOWipfp ex = new ExpectationSI_FLOWipfp();
		// setFlowData zeroes the diagonal of this flows array in place and runs the
		// standardization before any getter is used.
		ex.setFlowData(flows, pops);

		MeasureSI_MODULARITY md = new MeasureSI_MODULARITY();
		// The measure object reads expectations through this instance; regResults gives each
		// unit's region index for calculateMeasureMatrixForRegions.
		md.setData(ex);

		// print actual flows
		for (int i = 0; i < flows.length; i++) {
			System.out.println();
			for (int k = 0; k < flows.length; k++) {
				System.out.print(ex.getActualFlow(i, k) + "\t");
			}
		}

		// print expectations
		for (int i = 0; i < flows.length; i++) {
			System.out.println();
			for (int k = 0; k < flows.length; k++) {
				System.out.print(ex.getBetweenUnitExpectation(i, k) + "\t");
			}
		}

		float expectation = 0;

		// print expectations among regions
		System.out.println("\n\nEXPECTATION:");
		for (int i = 0; i < regions.length; i++) {
			System.out.println();
			for (int k = 0; k < regions.length; k++) {

				// In the 2×2 output, diagonal cells are within-region sums and off-diagonal cells
				// are directional sums from region i to region k.
				if (i == k) { // within
					expectation = (float) ex.getWithinRegionExpectation(
							regions[i], 0, regions[i].length);
				} else { // between
					expectation = (float) ex.getBetweenRegionExpectation(
							regions[i], 0, regions[i].length, regions[k], 0,
							regions[k].length);
				}
				System.out.print(expectation + "\t");
			}
		}

		System.out.println("\n\nActual Flows:");
		for (int i = 0; i < regions.length; i++) {
			System.out.println();
			for (int k = 0; k < regions.length; k++) {

				// Same layout for actual flows; the float named expectation is reused to hold the
				// flow values.
				if (i == k) { // within
					expectation = (float) ex.getWithinRegionFlow(regions[i], 0,
							regions[i].length);
				} else { // between
					expectation = (float) ex.getBetweenRegionFlow(regions[i],
							0, regions[i].length, regions[k], 0,
							regions[k].length);
				}
				System.out.print(expectation + "\t");
			}
		}

		// (**) calculate SI matrix
		float[][] modularityMatrix = md
				.calculateMeasureMatrixForRegions(regResults);

		// The measure matrix is indexed by region index, matching the regions array, so it prints
		// as 2×2 here.
		System.out.println("\n\nMeasure Matrix for Regions:");
		float value;
		for (int i = 0; i < regions.length; i++) {
			System.out.println();
			for (int k = 0; k < regions.length; k++) {
				value = modularityMatrix[i][k];
				System.out.print(value + "\t");
			}
		}

	}

	@Override
	public double getBetweenRegionExpectationSymmetric(int[] region1,
			int start1, int end1, int[] region2, int start2, int end2) {
		// Averages the two directions. For example, A-to-B summing to 4 and B-to-A to 6 gives 5.
		double ex1 = getBetweenRegionExpectation(region1, start1, end1, region2,
				start2, end2);
		double ex2 = getBetweenRegionExpectation(region2, start2, end2, region1,
				start1, end1);
		return (ex1 + ex2) / 2.0;
	}

	@Override
	public void setFlowData(float[][] flows, float[] population) {
		// On a length mismatch the method logs and returns before any field is set, so earlier
		// data stay in place. A null population passes this check and yields all-zero populations.
		if (population != null && flows.length != population.length) {
			SystemOutput.error("Flow matrix and pop array do not match!");
			return;
		}

		// Treats the matrix as square: n is the row count, and each row is read up to index n.
		final int n = flows.length;

		// set flows
		this.actualFlows = flows;

		// init marginal flow
		this.marginalFlowsRow = new float[n];
		this.marginalFlowsCol = new float[n];

		double totalflow = 0;
		double flow;
		// Zeroing the diagonal writes into the caller's array, because actualFlows is the same
		// reference. Self-flow then adds nothing to the marginals, the total or the within sums.
		for (int i = 0; i < n; i++) {
			// set diagonal flows to be 0
			this.actualFlows[i][i] = 0;

			// get actual flow
			for (int k = 0; k < n; k++) {
				flow = getActualFlow(i, k);
				// Negative flows are only reported; they still enter the marginals and the total.
				if (flow < 0) {
					System.err.println("flow["+i+"]["+k+"]<0: "+flow);
				}
				// add to total flow
				this.marginalFlowsRow[i] += flow;
				this.marginalFlowsCol[k] += flow;
				// Row marginal i is unit i's total outflow and column marginal k is unit k's total
				// inflow.
				totalflow += flow;
			}
		}

		// A zero total returns before population, the tables and the expectation matrix are
		// allocated. They keep earlier values, or stay null on a first call, so getters reading
		// them then throw NullPointerException.
		if (totalflow == 0) {
			System.err.println("ERROR: total flow is 0. ");
			return;
		}

		// flat pop array
		this.population = new double[n];
		// The copy has length n, guaranteed by the length check above.
		if (population != null) {
			for (int i = 0; i < population.length; i++) {
				this.population[i] = population[i];
			}
		}

		// others
		this.flowRegion = new double[n][2];
		// Each table has one row per global unit and two columns, one per region range. The
		// columns are filled only by setFlowAndExpectation and updateFlowAndExpectation.
		this.expectationRegion = new double[n][2];
		this.expectationRegion_ToRegion = new double[n][2];
		this.expectationRegion_FromRegion = new double[n][2];
		this.flowRegion_ToRegion = new double[n][2];
		this.flowRegion_FromRegion = new double[n][2];

		// (**) expectation matrix calculation: {Pij=fi.*f.j/F}
		fullExpectationMatrix = new float[n][n];
		// For example, outflow 30 from i, inflow 40 to j and total 600 give E[i][j] = 30*40/600 =
		// 2. Once the diagonal is zeroed, row i sums to r_i × (F − c_i)/F rather than r_i.
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				fullExpectationMatrix[i][j] = (float) ((marginalFlowsRow[i]
						* marginalFlowsCol[j] / totalflow));
			}

			// diagonal value set to 0
			fullExpectationMatrix[i][i] = 0;
		}

		// (**) standardize the expectation
		System.out.println("start IPFP standardization....");
		// The boolean result is kept in IPFPable and gates the subset standardization in
		// processFlowMatrixSubset.
		this.IPFPable = IPFP.standardizeMatrix(null,
				this.fullExpectationMatrix, this.marginalFlowsRow,
				this.marginalFlowsCol, 0.2F);
		if (this.IPFPable) {
			System.out.println("start IPFP standardization....finished. ");
		} else {
			System.out.println("IPFP standardization cannot converge. ");
		}
	}

	public double getExpectationWithRegion(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID, boolean use_subset) {
		double expectation = 0;
		for (int a = startInc; a < endExcl; a++) {
			// The loop totals the candidates' two-way expectation with region regionID, which must
			// be 0 or 1 to match the table columns.
			expectation += this.expectationRegion[candidacy[a]][regionID];
		}
		// calculate expectation with itself
		if (candidateRegID == regionID) {
			// When the candidates lie in the target region, each candidate pair is counted from
			// both ends, so twice the within expectation is removed. For example, candidates {u,
			// v} in region {u, v, w} with E[u][v]=1 and E[v][u]=2: the sum is 3+3=6, within is 3,
			// and the result is 0.
			expectation -= getWithinRegionExpectation(candidacy, startInc,
					endExcl, use_subset) * 2.;
		}

		return expectation;
	}

	public double getExpectationWithRegionDirectional(int[] candidacy,
			int startInc, int endExcl, int candidateRegID, int regionID,
			boolean use_subset, boolean candidateToRegion) {
		double expectation = 0;

		// _ToRegion sums expectation from each candidate into the region; _FromRegion sums
		// expectation from the region into each candidate.
		if (candidateToRegion) {
			for (int a = startInc; a < endExcl; a++) {
				expectation += this.expectationRegion_ToRegion[candidacy[a]][regionID];
			}
		} else {
			for (int a = startInc; a < endExcl; a++) {
				expectation += this.expectationRegion_FromRegion[candidacy[a]][regionID];
			}
		}
		// calculate expectation with itself
		if (candidateRegID == regionID) {
			// Each candidate pair appears once per direction here, so the within expectation is
			// subtracted once, not twice.
			expectation -= getWithinRegionExpectation(candidacy, startInc,
					endExcl, use_subset);
		}

		return expectation;
	}

	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID, int regionID) {
		double flow = 0;
		for (int a = startInc; a < endExcl; a++) {
			// For example, candidate {u} in region {u, v} with f(u,v)=3 and f(v,u)=5 gives 8, with
			// 0 within. Candidates {u, v} give 16 − 2×8 = 0, which leaves only flow with the rest
			// of the region.
			flow += this.flowRegion[candidacy[a]][regionID];
		}
		// calculate flow with itself
		if (candidateRegID == regionID) {
			flow -= getWithinRegionFlow(candidacy, startInc, endExcl) * 2.;
		}

		return flow;
	}

	public double getFlowWithRegion(int[] candidacy, int startInc, int endExcl,
			int candidateRegID) {
		double flow = 0;
		for (int a = startInc; a < endExcl; a++) {
			// There is no self-correction here: flow among the candidates stays in the total and
			// is counted from both ends.
			flow += this.flowRegion[candidacy[a]][candidateRegID];
		}
		return flow;
	}

	public double getFlowWithRegionDirectional(int[] candidacy, int startInc,
			int endExcl, int candidateRegID, int regionID,
			boolean candidateToRegion) {
		double flow = 0;
		if (candidateToRegion) {
			for (int a = startInc; a < endExcl; a++) {
				// Sums the candidates' outflow into the region; the else branch sums their inflow
				// from it.
				flow += this.flowRegion_ToRegion[candidacy[a]][regionID];
			}
		} else {
			for (int a = startInc; a < endExcl; a++) {
				flow += this.flowRegion_FromRegion[candidacy[a]][regionID];
			}
		}
		// calculate flow with itself
		if (candidateRegID == regionID) {
			// One subtraction removes flow among the candidates, leaving flow between them and the
			// rest of the region.
			flow -= getWithinRegionFlow(candidacy, startInc, endExcl);
		}

		return flow;
	}

	/**
	 * without any check, directly updated based on the region order.
	 */
	public void updateFlowAndExpectation(int[] regionGlobalIDs,
			boolean unitFromAtoB, int[] movingNodesGlobalID, boolean use_subset) {

		// For each moving node m and listed unit u, the pair flow f(u,m)+f(m,u) leaves column 0 of
		// u's row and joins column 1. Nothing checks membership: the tables match a fresh
		// setFlowAndExpectation only if each moving node was counted under A, and only rows of
		// units in regionGlobalIDs change.
		if (unitFromAtoB) {
			double flow, flowReversed, flowBetween, expectationBetween;
			for (int i = 0; i < movingNodesGlobalID.length; i++) {
				for (int j = 0; j < regionGlobalIDs.length; j++) {
					flow = getActualFlow(movingNodesGlobalID[i],
							regionGlobalIDs[j]);
					flowReversed = getActualFlow(regionGlobalIDs[j],
							movingNodesGlobalID[i]);
					flowBetween = flowReversed + flow;

					double[] flowArray = this.flowRegion[regionGlobalIDs[j]];
					flowArray[0] -= flowBetween;
					flowArray[1] += flowBetween;

					// u's To entry counts u's outflow, so f(u,m) (flowReversed) moves; u's From
					// entry counts inflow, so f(m,u) moves.
					double[] flowArray_To = this.flowRegion_ToRegion[regionGlobalIDs[j]];
					flowArray_To[0] -= flowReversed;
					flowArray_To[1] += flowReversed;

					double[] flowArray_From = this.flowRegion_FromRegion[regionGlobalIDs[j]];
					flowArray_From[0] -= flow;
					flowArray_From[1] += flow;

					// Expectation shifts the same way: two-way E in the plain table, E[u][m] in
					// _ToRegion, and E[m][u] in _FromRegion.
					expectationBetween = getBetweenUnitExpectation(
							regionGlobalIDs[j], movingNodesGlobalID[i],
							use_subset)
							+ getBetweenUnitExpectation(
									movingNodesGlobalID[i],
									regionGlobalIDs[j], use_subset);

					double[] expectArray = this.expectationRegion[regionGlobalIDs[j]];
					expectArray[0] -= expectationBetween;
					expectArray[1] += expectationBetween;

					double[] expectArray_To = this.expectationRegion_ToRegion[regionGlobalIDs[j]];
					expectArray_To[0] -= getBetweenUnitExpectation(
							regionGlobalIDs[j], movingNodesGlobalID[i],
							use_subset);
					expectArray_To[1] += getBetweenUnitExpectation(
							regionGlobalIDs[j], movingNodesGlobalID[i],
							use_subset);

					double[] expectArray_From = this.expectationRegion_FromRegion[regionGlobalIDs[j]];
					expectArray_From[0] -= getBetweenUnitExpectation(
							movingNodesGlobalID[i], regionGlobalIDs[j],
							use_subset);
					expectArray_From[1] += getBetweenUnitExpectation(
							movingNodesGlobalID[i], regionGlobalIDs[j],
							use_subset);

				}
			}
		} else {
			// This mirrors the branch above for nodes moving from B to A. For example, f(u,m)=2,
			// f(m,u)=3 and flowRegion[u] = {5, 9} become {10, 4}.
			double flow, flowReversed, flowBetween, expectationBetween;
			for (int i = 0; i < movingNodesGlobalID.length; i++) {
				for (int j = 0; j < regionGlobalIDs.length; j++) {
					flow = getActualFlow(movingNodesGlobalID[i],
							regionGlobalIDs[j]);
					flowReversed = getActualFlow(regionGlobalIDs[j],
							movingNodesGlobalID[i]);
					flowBetween = flowReversed + flow;

					double[] flowArray = this.flowRegion[regionGlobalIDs[j]];
					flowArray[0] += flowBetween;
					flowArray[1] -= flowBetween;

					double[] flowArray_To = this.flowRegion_ToRegion[regionGlobalIDs[j]];
					flowArray_To[0] += flowReversed;
					flowArray_To[1] -= flowReversed;

					double[] flowArray_From = this.flowRegion_FromRegion[regionGlobalIDs[j]];
					flowArray_From[0] += flow;
					flowArray_From[1] -= flow;

					expectationBetween = getBetweenUnitExpectation(
							regionGlobalIDs[j], movingNodesGlobalID[i],
							use_subset)
							+ getBetweenUnitExpectation(
									movingNodesGlobalID[i],
									regionGlobalIDs[j], use_subset);

					double[] expectArray = this.expectationRegion[regionGlobalIDs[j]];
					expectArray[0] += expectationBetween;
					expectArray[1] -= expectationBetween;

					double[] expectArray_To = this.expectationRegion_ToRegion[regionGlobalIDs[j]];
					expectArray_To[0] += getBetweenUnitExpectation(
							regionGlobalIDs[j], movingNodesGlobalID[i],
							use_subset);
					expectArray_To[1] -= getBetweenUnitExpectation(
							regionGlobalIDs[j], movingNodesGlobalID[i],
							use_subset);

					double[] expectArray_From = this.expectationRegion_FromRegion[regionGlobalIDs[j]];
					expectArray_From[0] += getBetweenUnitExpectation(
							movingNodesGlobalID[i], regionGlobalIDs[j],
							use_subset);
					expectArray_From[1] -= getBetweenUnitExpectation(
							movingNodesGlobalID[i], regionGlobalIDs[j],
							use_subset);

				}
			}
		}
	}

	/**
	 * use expectation/flow tables. <br>
	 * Basically this method directly calculates based on the region order.
	 */
	@Override
	public void setFlowAndExpectation(int[] regionGlobalIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, boolean use_subset) {

		// reset tables

		for (int i = 0; i < this.flowRegion.length; i++) {
			// All rows of all six tables are cleared, not just those in the ranges, so units
			// outside both ranges read 0. setFlowData must already have allocated them.
			Arrays.fill(this.flowRegion[i], 0);
			Arrays.fill(this.flowRegion_ToRegion[i], 0);
			Arrays.fill(this.flowRegion_FromRegion[i], 0);
		}
		for (int i = 0; i < this.expectationRegion.length; i++) {
			Arrays.fill(this.expectationRegion[i], 0);
			Arrays.fill(this.expectationRegion_ToRegion[i], 0);
			Arrays.fill(this.expectationRegion_FromRegion[i], 0);
		}

		// flow
		double flow = 0;
		{
			// A A
			for (int i = startIncA; i < endExclA; i++) {
				// A and B are two half-open ranges of the same regionGlobalIDs array. For each
				// ordered pair, the column is the region of the other endpoint.
				for (int j = startIncA; j < endExclA; j++) {
					flow = getActualFlow(regionGlobalIDs[i],
							regionGlobalIDs[j]);

					// f(i,j) counts as i's outflow to A and as j's inflow from A, and it goes to
					// both units' plain column 0. Each plain entry therefore ends as the two-way
					// flow between the unit and that region; self-pairs add 0.
					this.flowRegion_ToRegion[regionGlobalIDs[i]][0] += flow;
					this.flowRegion_FromRegion[regionGlobalIDs[j]][0] += flow;
					this.flowRegion[regionGlobalIDs[i]][0] += flow;
					this.flowRegion[regionGlobalIDs[j]][0] += flow;
				}

				// A B
				for (int j = startIncB; j < endExclB; j++) {
					flow = getActualFlow(regionGlobalIDs[i],
							regionGlobalIDs[j]);

					// i sends into B, so it lands in i's To column 1; j receives from A, so it
					// lands in j's From column 0.
					this.flowRegion_ToRegion[regionGlobalIDs[i]][1] += flow;
					this.flowRegion_FromRegion[regionGlobalIDs[j]][0] += flow;
					this.flowRegion[regionGlobalIDs[i]][1] += flow;
					this.flowRegion[regionGlobalIDs[j]][0] += flow;
				}
			}

			// B A
			for (int i = startIncB; i < endExclB; i++) {
				for (int j = startIncA; j < endExclA; j++) {
					flow = getActualFlow(regionGlobalIDs[i],
							regionGlobalIDs[j]);

					// j receives from B, so the flow goes to j's From column 1 and to i's To
					// column 0.
					this.flowRegion_ToRegion[regionGlobalIDs[i]][0] += flow;
					this.flowRegion_FromRegion[regionGlobalIDs[j]][1] += flow;
					this.flowRegion[regionGlobalIDs[i]][0] += flow;
					this.flowRegion[regionGlobalIDs[j]][1] += flow;
				}

				// B B
				for (int j = startIncB; j < endExclB; j++) {
					flow = getActualFlow(regionGlobalIDs[i],
							regionGlobalIDs[j]);

					// Both endpoints are in B, so only column 1 entries change.
					this.flowRegion_ToRegion[regionGlobalIDs[i]][1] += flow;
					this.flowRegion_FromRegion[regionGlobalIDs[j]][1] += flow;
					this.flowRegion[regionGlobalIDs[i]][1] += flow;
					this.flowRegion[regionGlobalIDs[j]][1] += flow;
				}
			}
		}

		double expectation = 0;

		// A A
		for (int i = startIncA; i < endExclA; i++) {
			for (int j = startIncA; j < endExclA; j++) {
				// The expectation tables use the same column rules as the flow tables above, with
				// E in place of f.
				expectation = getBetweenUnitExpectation(regionGlobalIDs[i],
						regionGlobalIDs[j], use_subset);

				this.expectationRegion[regionGlobalIDs[i]][0] += expectation;
				this.expectationRegion[regionGlobalIDs[j]][0] += expectation;

				this.expectationRegion_ToRegion[regionGlobalIDs[i]][0] += expectation;
				this.expectationRegion_FromRegion[regionGlobalIDs[j]][0] += expectation;
			}

			// A B
			for (int j = startIncB; j < endExclB; j++) {
				expectation = getBetweenUnitExpectation(regionGlobalIDs[i],
						regionGlobalIDs[j], use_subset);

				this.expectationRegion[regionGlobalIDs[i]][1] += expectation;
				this.expectationRegion[regionGlobalIDs[j]][0] += expectation;

				this.expectationRegion_ToRegion[regionGlobalIDs[i]][1] += expectation;
				this.expectationRegion_FromRegion[regionGlobalIDs[j]][0] += expectation;
			}
		}

		// B A
		for (int i = startIncB; i < endExclB; i++) {
			for (int j = startIncA; j < endExclA; j++) {
				expectation = getBetweenUnitExpectation(regionGlobalIDs[i],
						regionGlobalIDs[j], use_subset);

				this.expectationRegion[regionGlobalIDs[i]][0] += expectation;
				this.expectationRegion[regionGlobalIDs[j]][1] += expectation;

				this.expectationRegion_ToRegion[regionGlobalIDs[i]][0] += expectation;
				this.expectationRegion_FromRegion[regionGlobalIDs[j]][1] += expectation;
			}

			// B B
			for (int j = startIncB; j < endExclB; j++) {
				expectation = getBetweenUnitExpectation(regionGlobalIDs[i],
						regionGlobalIDs[j], use_subset);

				this.expectationRegion[regionGlobalIDs[i]][1] += expectation;
				this.expectationRegion[regionGlobalIDs[j]][1] += expectation;

				this.expectationRegion_ToRegion[regionGlobalIDs[i]][1] += expectation;
				this.expectationRegion_FromRegion[regionGlobalIDs[j]][1] += expectation;
			}
		}
	}

}
