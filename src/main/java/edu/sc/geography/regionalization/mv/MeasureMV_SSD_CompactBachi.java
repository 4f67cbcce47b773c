/*
 * Scores a split of spatial units into regions by the sum of squared deviations (SSD) of their
 * attribute vectors, with optional per-attribute weights, plus a shape term scaled by weightShape.
 * setData must run first: it stores attribute rows, weights, unit areas, each unit's boundary
 * pieces and unit centroids, which later calls read by unit id. A region is passed as a half-open
 * range of positions in an id array, so a two-region split is two ranges.
 * calculateMeasureDifferenceIfCut compares cutting two ranges against merging them, using an
 * isoperimetric shape term. findBestObjectToSwitch scores moving candidate unit groups between two
 * regions, updating SSD incrementally and recomputing a boundary-dispersion compactness for each
 * move.
 */
package edu.sc.geography.regionalization.mv;

import edu.sc.geography.map.data.Coordinate;
import edu.sc.geography.map.data.LineComponent;
import edu.sc.geography.regionalization.MeasureForFineTuning;
import edu.sc.geography.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MeasureMV_SSD_CompactBachi extends MeasureMV implements
		MeasureForFineTuning {

	/**
	 * Scratch buffer holding A's ids followed by B's. It is reused across calls and replaced by
	 * one twice the needed size when too small, so its contents are only meaningful until the next
	 * call.
	 */
	private int[] tempids = new int[10000];
	/**
	 * Area of each unit, indexed by unit id; summed by getArea and by the boundary-dispersion
	 * compactness.
	 */
	private double[] area;
	/**
	 * For each unit id, the indices into lineCom of the boundary pieces around that unit.
	 */
	private int[][] shapeComponents;
	/**
	 * Boundary pieces; each records the units on its two sides (nbID1, nbID2), its length and its
	 * points.
	 */
	private ArrayList<LineComponent> lineCom;
	/**
	 * Maps a unit id to its position in nodeIDs for the two regions of the current
	 * findBestObjectToSwitch call; getBorderWithRegion reads it, so it must be filled first.
	 */
	private HashMap<Integer, Integer> globalToLocalIDMap;
	/**
	 * Used as a set of the unit ids in the current candidate group; key and value are always
	 * equal.
	 */
	private HashMap<Integer, Integer> candidacyIDMap;
	private int dim;
	private double[][] unitCentroids;

	/**
	 * Multiplies every shape term before it is combined with SSD; 0 removes shape from the
	 * measure.
	 */
	public static double weightShape = 1.0;
	public static double powerShape = 1.0;
	/**
	 * calculateCompactness returns 0 when 4*pi*A/p^2 exceeds this value; at 1.0 only ratios above
	 * 1 are clipped.
	 */
	public static double threshShape = 1.0;

	public void setData(double[][] mvdata, double[] population,
			double[][] weightsColRow, double[] area, int[][] shapeComponents,
			ArrayList<LineComponent> lineCom, double[][] unitcentroids) {

		this.originalMvData = mvdata;
		// dim comes from row 0, so an empty mvdata array throws here.
		this.dim = originalMvData[0].length;
		this.population = population;

		this.weightsColRow = weightsColRow; // dim-by-n array (dim is dimension
											// and n is # of data points)
		this.hasWeightedData = false;
		// hasWeightedData turns true if any row is non-null; a null array or all-null rows keep
		// every dimension on the unweighted formula.
		if (this.weightsColRow != null)
			for (int i = 0; i < this.weightsColRow.length; i++)
				if (this.weightsColRow[i] != null)
					this.hasWeightedData = true;

		this.area = area;
		this.shapeComponents = shapeComponents;
		this.lineCom = lineCom;
		globalToLocalIDMap = new HashMap<Integer, Integer>();
		candidacyIDMap = new HashMap<Integer, Integer>();
		this.unitCentroids = unitcentroids;
		preprocessData();
	}

	/**
	 * Returns SSD_diff, SSD_new (if fall back on no cut), SSD1, SSD2.
	 */
	public double[] calculateSSDDifferenceIfCut(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB) {
		double ssdA = calculateSingleRegionSSD(nodeIDs, startIncA, endExclA);
		double ssdB = calculateSingleRegionSSD(nodeIDs, startIncB, endExclB);

		// Combined size of both ranges, the length of the merged list built in tempids; nodeIDs
		// itself is left unchanged.
		int n = endExclA - startIncA + endExclB - startIncB;
		if (tempids.length < n)
			tempids = new int[n * 2];

		System.arraycopy(nodeIDs, startIncA, tempids, 0, endExclA - startIncA);
		System.arraycopy(nodeIDs, startIncB, tempids, endExclA - startIncA,
				endExclB - startIncB);

		double ssd = calculateSingleRegionSSD(tempids, 0, n);

		// In exact arithmetic the unweighted ssdA + ssdB never exceeds the merged SSD, so this
		// difference is zero or negative and its size shows how much the cut lowers SSD.
		double temp = ssdA + ssdB - ssd;
		return new double[] { temp, ssd, ssdA, ssdB };
	}

	// a region is a set of consecutive elements in the array nodeIDs

	/** 
	 Returns measure_diff, measure_new (if fall back on no cut), 
 			measure1, measure2.
	*/
	@Override
	public double[] calculateMeasureDifferenceIfCut(int[] nodeIDs,
			int startIncA, int endExclA, int startIncB, int endExclB) {

		double ssdA = calculateSingleRegionSSD(nodeIDs, startIncA, endExclA);
		double ssdB = calculateSingleRegionSSD(nodeIDs, startIncB, endExclB);

		int n = endExclA - startIncA + endExclB - startIncB;
		if (tempids.length < n)
			tempids = new int[n * 2];

		System.arraycopy(nodeIDs, startIncA, tempids, 0, endExclA - startIncA);
		System.arraycopy(nodeIDs, startIncB, tempids, endExclA - startIncA,
				endExclB - startIncB);

		double ssd = calculateSingleRegionSSD(tempids, 0, n);
		double areaA = getArea(nodeIDs, startIncA, endExclA);
		double areaB = getArea(nodeIDs, startIncB, endExclB);
		double perimeterA = getPerimeter(nodeIDs, startIncA, endExclA);
		double perimeterB = getPerimeter(nodeIDs, startIncB, endExclB);

		// Every shape term, for A, B and the merged region, is scaled by the combined size n times
		// dim, so all three share one scale; with 3 units in A, 5 in B and dim 2, each compactness
		// value is multiplied by 16.
		double compactA = calculateCompactness(areaA, perimeterA) * n * dim; // multiply
																				// n*dim
																				// because
																				// SSD
																				// considers
																				// variance*n*dim
		double compactB = calculateCompactness(areaB, perimeterB) * n * dim;
		double area = getArea(tempids, 0, n);
		// The boundary between A and B is left out of the merged perimeter, because getPerimeter
		// skips pieces whose far side lies in the same range.
		double perimeter = getPerimeter(tempids, 0, n);
		double compact = calculateCompactness(area, perimeter) * n * dim;

		double measure = ssd + compact * weightShape;

		double measureA = ssdA + compactA * weightShape;
		double measureB = ssdB + compactB * weightShape;

		// A positive first entry means the cut scores higher than keeping A and B merged.
		double temp = measureA + measureB - measure;
		return new double[] { temp, measure, measureA, measureB };

	}

	/**
	 * Adds only each region's SSD; the shape term is not included. regSizes[reg] gives how many
	 * leading entries of nodeIDs[reg] are valid, so regSizes needs at least as many entries as
	 * nodeIDs.
	 */
	@Override
	public double calculateTotalMeasure(int[][] nodeIDs, int[] regSizes) {
		double totalMeasure = 0;

		for (int reg = 0; reg < nodeIDs.length; reg++) {
			int len = regSizes[reg];

			double ssd = calculateSingleRegionSSD(nodeIDs[reg], 0, len);

			totalMeasure += ssd;

		}

		return totalMeasure;
	}
	
	/** Since we allow for attribute weights, there are two ways to compute the SSD
 	* for a single region: one for the unweighted case and one for the weighted case.<p>
 	* 
 	* Region is stored in nodeIDs, and their indices are between startInc and endExcl.
 */
	private double calculateSingleRegionSSD(int[] nodeIDs, int startInc,
			int endExcl) {
		int n = endExcl - startInc;
		double ssd = 0;

		for (int d = 0; d < dim; d++) {
			// The weighted path is chosen per dimension, only when that dimension has its own
			// weight row.
			if (hasWeightedData && weightsColRow[d] != null) {
				double sumW = 0;
				double sumXW = 0;
				// weighted mean of this dimension
				for (int r = startInc; r < endExcl; r++) {
					double x = originalMvData[nodeIDs[r]][d];
					double weight = weightsColRow[d][nodeIDs[r]];
					sumW += weight;
					sumXW += x * weight;
				}
				// If the weights of the range sum to zero, the mean and the SSD become NaN or
				// infinite.
				double mean = sumXW / sumW;
				// squared distances from the weighted mean
				for (int r = startInc; r < endExcl; r++) {
					double x = originalMvData[nodeIDs[r]][d];
					// Weights only shape the mean; each squared deviation is added unweighted.
					ssd += (x - mean) * (x - mean);
				}

			} else {
				double sumX2 = 0;
				double sumX = 0;
				// SSD = sum(x^2) - n * mean^2
				for (int r = startInc; r < endExcl; r++) {
					double x = originalMvData[nodeIDs[r]][d];
					sumX += x;
					sumX2 += x * x;
				}
				// Example: values 1, 2, 3 give sumX 6, sumX2 14, mean 2, SSD 14 - 3*4 = 2. An
				// empty range gives mean NaN and an NaN SSD.
				double mean = sumX / n;
				ssd += sumX2 - n * mean * mean;
			}
		}
		return ssd;
	}

	/**
	 * compactness needs at least ssd.length entries; each pair adds ssd[i] + compactness[i] *
	 * weightShape.
	 */
	public double calculateMeasure(double[] ssd, double[] compactness) {
		double result = 0.0;
		for (int i = 0; i < ssd.length; i++) {
			result += ssd[i] + compactness[i] * weightShape;
		}

		return result;
	}

	public double calculateMeasure(double ssdA, double ssdB,
			double compactnessA, double compactnessB) {
		double result = ssdA + compactnessA * weightShape + ssdB + compactnessB
				* weightShape;
		return result;
	}

	// 4*pi*A/p^2
	public double calculateCompactness(double area, double perimeter) {

		// Example: a unit square has ratio 4*pi/16 ≈ 0.785 and returns ≈ 0.215; a circle has ratio
		// 1, not above the default threshold, and returns 0. Zero perimeter with positive area
		// gives infinity, which exceeds the threshold and returns 0.
		double temp = 4 * Math.PI * area / (perimeter * perimeter);
		if (temp > threshShape)
			temp = 0.0;
		else
			temp = 1 - temp;

		return temp;
	}

	// compute the Bachi's compactness measure
	private double calculateCompactnessBasedOnRelativeDistanceVariance(
			double[] regionCentroid, ArrayList<Integer> nodeIDList) {
		double compactness = 0.0;
		double totalArea = 0.0;
		for (int i = 0; i < nodeIDList.size(); i++) {
			totalArea += area[nodeIDList.get(i)];
		}
		ArrayList<Double> xdist_list = new ArrayList<Double>();
		ArrayList<Double> ydist_list = new ArrayList<Double>();

		for (int i = 0; i < nodeIDList.size(); i++) {
			for (int j = 0; j < shapeComponents[nodeIDList.get(i)].length; j++) {
				int curComID = shapeComponents[nodeIDList.get(i)][j];
				LineComponent curCom = lineCom.get(curComID);
				// The far side of a piece is whichever of nbID1 and nbID2 is not the current unit;
				// pieces between two units of the region are interior and skipped.
				if (curCom.nbID1 == nodeIDList.get(i)) {
					if (!nodeIDList.contains(curCom.nbID2)) {
						ArrayList<Coordinate> boundarypoints = curCom.points;
						for (int k = 0; k < boundarypoints.size(); k++) {
							Coordinate xy = boundarypoints.get(k);
							xdist_list.add(Math.abs(xy.x - regionCentroid[0]));
							ydist_list.add(Math.abs(xy.y - regionCentroid[1]));
						}
					}
				} else {
					if (!nodeIDList.contains(curCom.nbID1)) {
						ArrayList<Coordinate> boundarypoints = curCom.points;
						for (int k = 0; k < boundarypoints.size(); k++) {
							Coordinate xy = boundarypoints.get(k);
							xdist_list.add(Math.abs(xy.x - regionCentroid[0]));
							ydist_list.add(Math.abs(xy.y - regionCentroid[1]));
						}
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

		// Each variance is the square of MathUtil.getStdDev over the absolute offsets.
		double xvariance = Math.pow(MathUtil.getStdDev(xdist), 2);
		double yvariance = Math.pow(MathUtil.getStdDev(ydist), 2);
		compactness = Math.sqrt(totalArea / (2 * Math.PI * (xvariance + yvariance)));
		return compactness;
	}

	// sums the areas of the units in the region
	private double getArea(int[] nodeIDs, int startInc, int endExcl) {
		double totalArea = 0.0;
		for (int i = startInc; i < endExcl; i++) {
			totalArea += area[nodeIDs[i]];
		}
		return totalArea;
	}

	// sums the lengths of the boundary segments not shared with another unit of the region
	private double getPerimeter(int[] nodeIDs, int startInc, int endExcl) {
		double totalPerimeter = 0.0;
		ArrayList<Integer> nodeIDList = new ArrayList<Integer>(endExcl
				- startInc);
		for (int i = startInc; i < endExcl; i++)
			nodeIDList.add(nodeIDs[i]);

		for (int i = startInc; i < endExcl; i++) {
			for (int j = 0; j < shapeComponents[nodeIDs[i]].length; j++) {
				int curComID = shapeComponents[nodeIDs[i]][j];
				LineComponent curCom = lineCom.get(curComID);
				if (curCom.nbID1 == nodeIDs[i]) {
					if (!nodeIDList.contains(curCom.nbID2))
						totalPerimeter += curCom.length;
				} else {
					if (!nodeIDList.contains(curCom.nbID1))
						totalPerimeter += curCom.length;
				}
			}
		}

		return totalPerimeter;
	}

	/**
	 * returns a double array of size 3: <br> 1) the length shared between
	 * candidacy with parent region (A)<br>
	 * 2) the length shared between candidacy with another region (B)<br>
	 * 3) the total length of the candidacy
	 * 
	 * @param candidacy
	 * @param startInc
	 * @param endExcl
	 * @param startIncA
	 * @param endExclA
	 * @param startIncB
	 * @param endExclB
	 * @return
	 */
	private double[] getBorderWithRegion(int[] candidacy, int startInc,
			int endExcl, int startIncA, int endExclA, int startIncB,
			int endExclB) {
		double totalPerimeter = 0.0;

		double borderLengthA = 0;
		double borderLengthB = 0;
		// candidacyIDMap is left holding this group's ids after return; the B-side loop of
		// findBestObjectToSwitch reads that content.
		candidacyIDMap.clear();
		for (int i = startInc; i < endExcl; i++)
			candidacyIDMap.put(candidacy[i], candidacy[i]);

		for (int i = startInc; i < endExcl; i++) {
			for (int j = 0; j < shapeComponents[candidacy[i]].length; j++) {
				int curComID = shapeComponents[candidacy[i]][j];
				LineComponent curCom = lineCom.get(curComID);
				Integer localNbID;
				if (curCom.nbID1 == candidacy[i]) {
					if (candidacyIDMap.containsKey(curCom.nbID2))
						continue;
					else
						localNbID = globalToLocalIDMap.get(curCom.nbID2);
				} else {
					if (candidacyIDMap.containsKey(curCom.nbID1))
						continue;
					else
						localNbID = globalToLocalIDMap.get(curCom.nbID1);
				}

				// localNbID is null when the neighbour is in neither A nor B, because
				// globalToLocalIDMap only holds those positions; its length then goes only into
				// the total.
				if (localNbID != null) {
					if (localNbID >= startIncA && localNbID < endExclA)
						borderLengthA += curCom.length;
					else if (localNbID >= startIncB && localNbID < endExclB)
						borderLengthB += curCom.length;
				}

				// The total counts every piece facing outside the group, so total minus both
				// border lengths is the border with units outside A and B.
				totalPerimeter += curCom.length;
			}
		}

		return new double[] { borderLengthA, borderLengthB, totalPerimeter };
	}

	// Note this shall be only called as a fine-tuning approach. If the region
	// consists of a large number of units,
	// the following strategy may not work since switching any unit will not
	// make the difference get larger
	// but it may significantly change the compactness. So this should be seen
	// as a minimum criteria. You may
	// want to use other approaches for partitioning. The important things to
	// note is that Shape cannot be
	// computed based on the difference and thus cannot be adjusted to obtain
	// the best contribution from SSD.
	// 
	// For each candidate move, first compute the SSD change, then the compactness change,
	// and return the move with the smallest combined change.
	@Override
	public double[] findBestObjectToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy,
			boolean useSub, int regIdA, int regIdB) {

		// Plain per-dimension means of A and B, the starting point of the unweighted incremental
		// update.
		double[] meanA = new double[dim];
		double[] meanB = new double[dim];
		// Sums {x, x^2, w, x*w} of A and B for weighted dimensions.
		double[][] wsA = new double[dim][];
		double[][] wsB = new double[dim][];

		double sizeA = endExclA - startIncA;
		double sizeB = endExclB - startIncB;
		double n = sizeA + sizeB;
		// Baseline cut-versus-merge difference, added to the best delta in the returned array.
		double originalMeasureDiff = calculateMeasureDifferenceIfCut(nodeIDs,
				startIncA, endExclA, startIncB, endExclB)[0];

		// Filled before any getBorderWithRegion call, which classifies neighbours by these
		// positions.
		globalToLocalIDMap.clear();
		for (int i = startIncA; i < endExclA; i++)
			globalToLocalIDMap.put(nodeIDs[i], i);
		for (int i = startIncB; i < endExclB; i++)
			globalToLocalIDMap.put(nodeIDs[i], i);

		for (int d = 0; d < meanA.length; d++) {

			double sum1 = 0;
			double sum2 = 0;
			for (int r = startIncA; r < endExclA; r++)
				sum1 += originalMvData[nodeIDs[r]][d];
			meanA[d] = sum1 / sizeA;

			for (int r = startIncB; r < endExclB; r++)
				sum2 += originalMvData[nodeIDs[r]][d];
			meanB[d] = sum2 / sizeB;
			// Weighted dimensions get their sums from weightedSums; a non-null wsA[d] marks them
			// in the move loops.
			if (hasWeightedData && weightsColRow[d] != null) {
				wsA[d] = weightedSums(nodeIDs, startIncA, endExclA, d);
				wsB[d] = weightedSums(nodeIDs, startIncB, endExclB, d);
			}
		}

		double ssdBdelta = 0;
		double ssdAdelta = 0;
		double bestreduction = Double.POSITIVE_INFINITY;
		int bestDataID = -1;
		double newsizeA = sizeA;
		double newsizeB = sizeB;

		double areaA = getArea(nodeIDs, startIncA, endExclA);
		double areaB = getArea(nodeIDs, startIncB, endExclB);
		double perimeterA = getPerimeter(nodeIDs, startIncA, endExclA);
		double perimeterB = getPerimeter(nodeIDs, startIncB, endExclB);
		double[] regioncentroidA = getRegionCentroid(nodeIDs, startIncA,
				endExclA);
		double[] regioncentroidB = getRegionCentroid(nodeIDs, startIncB,
				endExclB);	

		ArrayList<Integer> nodeIDListA = new ArrayList<Integer>();
		for (int i = startIncA; i < endExclA; i++) {
			nodeIDListA.add(nodeIDs[i]);
		}
		ArrayList<Integer> nodeIDListB = new ArrayList<Integer>();
		for (int i = startIncB; i < endExclB; i++) {
			nodeIDListB.add(nodeIDs[i]);
		}
		// Baseline compactness of A and B, using the mean of unit centroids as each region's
		// centre.
		double compactA = calculateCompactnessBasedOnRelativeDistanceVariance(
				regioncentroidA, nodeIDListA);
		double compactB = calculateCompactnessBasedOnRelativeDistanceVariance(
				regioncentroidB, nodeIDListB);		

		// Go through all data points c in A we are considering moving to B
		for (int c = startIncA; c < endExclA; c++) {
			// candidacy is indexed by position in nodeIDs; null means no group is offered for that
			// position.
			if (candidacy[c] == null)
				continue;

			ssdBdelta = 0;
			ssdAdelta = 0;

			for (int d = 0; d < meanA.length; d++) {
				if (wsA[d] != null) {
					// For weighted dimensions the result of weightedMoveDelta is added to
					// ssdAdelta and the incremental loop below is skipped.
					ssdAdelta += weightedMoveDelta(wsA[d], wsB[d], sizeA, sizeB, candidacy[c], d);
					continue;
				}

				double mean_a = meanA[d];
				double mean_b = meanB[d];
				newsizeA = sizeA;
				newsizeB = sizeB;

				// Units of the group move one at a time; means and sizes are updated after each,
				// so later units see the state left by earlier ones.
				for (int m = 0; m < candidacy[c].length; m++) {
					double value = originalMvData[candidacy[c][m]][d];

					double vA = value - mean_a;
					double vB = value - mean_b;
					// Removing x from a group of size n with mean m lowers SSD by (x-m)^2*n/(n-1)
					// and shifts the mean to m-(x-m)/(n-1); adding raises it by (x-m)^2*n/(n+1).
					// Example: A={1,3}, B={5}, move 3: A changes by -2 and its mean becomes 1; B
					// changes by 4*1/2=2, giving {5,3} with mean 4. If the group holds all of A,
					// newsizeA-1 reaches 0 and the terms become infinite or NaN.
					ssdAdelta += -vA * vA * (newsizeA / (newsizeA - 1));
					ssdBdelta += vB * vB * (newsizeB / (newsizeB + 1));

					mean_a -= vA / (newsizeA - 1);
					mean_b += vB / (newsizeB + 1);

					newsizeA--;
					newsizeB++;
				}
			}
			double delta = ssdAdelta + ssdBdelta;

			double areaMove = 0;
			for (int m = 0; m < candidacy[c].length; m++)
				areaMove += area[candidacy[c][m]];

			double areaAnew = areaA - areaMove;
			double areaBnew = areaB + areaMove;
			// Returns the group's border with A, with B, and its whole outward perimeter, and
			// refills candidacyIDMap with the group's ids.
			double[] length = getBorderWithRegion(candidacy[c], 0,
					candidacy[c].length, startIncA, endExclA, startIncB,
					endExclB);
			double borderWithA = length[0];
			double borderWithB = length[1];
			double candidacyPerimeter = length[2];

			double perimeterAnew = perimeterA + borderWithA
					- (candidacyPerimeter - borderWithA);
			double perimeterBnew = perimeterB - borderWithB
					+ (candidacyPerimeter - borderWithB);

			int[] candidatemoves = candidacy[c];
			// AA is A without the group and BB is B plus the group, the two regions as they would
			// be after the move.
			candidacyIDMap = new HashMap<Integer, Integer>();
			for (int i = 0; i < candidatemoves.length; i++) {

				candidacyIDMap.put(candidatemoves[i], candidatemoves[i]);
			}
			ArrayList<Integer> nodeIDListAA = new ArrayList<Integer>();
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

			double compactAnew = calculateCompactnessBasedOnRelativeDistanceVariance(
					centroidA, nodeIDListAA);
			double compactBnew = calculateCompactnessBasedOnRelativeDistanceVariance(
					centroidB, nodeIDListBB);

			// A rise in the compactness of both regions lowers delta; the move with the smallest
			// delta wins.
			delta -= (compactAnew + compactBnew - compactA - compactB)
					* weightShape;

			// Strict comparison keeps the first of equal deltas, and A positions are scanned
			// before B positions.
			if (delta < bestreduction) {

				bestreduction = delta;
				bestDataID = c;
			}
		}
		
		// Go through all data points c in B (we are moving to A).
		for (int c = startIncB; c < endExclB; c++) {
			if (candidacy[c] == null)
				continue;			

			ssdBdelta = 0;
			ssdAdelta = 0;

			for (int d = 0; d < meanA.length; d++) {
				if (wsA[d] != null) {
					// The same helper is called with B's sums first, since the group leaves B; its
					// result goes into ssdBdelta.
					ssdBdelta += weightedMoveDelta(wsB[d], wsA[d], sizeB, sizeA, candidacy[c], d);
					continue;
				}

				double mean_a = meanA[d];
				double mean_b = meanB[d];
				newsizeA = sizeA;
				newsizeB = sizeB;

				for (int m = 0; m < candidacy[c].length; m++) {
					double value = originalMvData[candidacy[c][m]][d];
					
					double vA = value - mean_a;
					double vB = value - mean_b;
					// Mirror of the A-to-B formulas: the group leaves B and joins A.
					ssdBdelta += -vB * vB * (newsizeB / (newsizeB - 1));
					ssdAdelta += vA * vA * (newsizeA / (newsizeA + 1));

					mean_b -= vB / (newsizeB - 1);
					mean_a += vA / (newsizeA + 1);

					newsizeA++;
					newsizeB--;
				}
			}
			double delta = ssdAdelta + ssdBdelta;

			double areaMove = 0;
			for (int m = 0; m < candidacy[c].length; m++)
				areaMove += area[candidacy[c][m]];

			double areaAnew = areaA + areaMove;
			double areaBnew = areaB - areaMove;
			
			double[] length = getBorderWithRegion(candidacy[c], 0,
					candidacy[c].length, startIncA, endExclA, startIncB,
					endExclB);
			double borderWithA = length[0];
			double borderWithB = length[1];
			double candidacyPerimeter = length[2];

			double perimeterAnew = perimeterA - borderWithA
					+ (candidacyPerimeter - borderWithA);
			double perimeterBnew = perimeterB + borderWithB
					- (candidacyPerimeter - borderWithB);

			ArrayList<Integer> nodeIDListAA = new ArrayList<Integer>(nodeIDListA);
			for (int i = 0; i < candidacy[c].length; i++)
				nodeIDListAA.add(candidacy[c][i]);
			ArrayList<Integer> nodeIDListBB = new ArrayList<Integer>();
			for (int i = startIncB; i < endExclB; i++)
				if (!candidacyIDMap.containsKey(nodeIDs[i]))
					nodeIDListBB.add(nodeIDs[i]);

			double compactAnew = calculateCompactnessBasedOnRelativeDistanceVariance(
					getRegionCentroidList(nodeIDListAA), nodeIDListAA);
			double compactBnew = calculateCompactnessBasedOnRelativeDistanceVariance(
					getRegionCentroidList(nodeIDListBB), nodeIDListBB);

			delta -= (compactAnew + compactBnew - compactA - compactB)
					* weightShape;

			if (delta < bestreduction) {

				bestreduction = delta;
				bestDataID = c;
			}
		}

		// Returns the chosen position in nodeIDs (stored as a double), delta plus baseline, and
		// delta; null when every position in both ranges had a null candidacy.
		if (bestDataID != -1)
			return new double[] { bestDataID,
					(bestreduction + originalMeasureDiff), bestreduction };
		else
			return null;

	}

	/**
	 * Plain mean of the unit centroids, not weighted by area; an empty range gives NaN.
	 */
	private double[] getRegionCentroid(int[] nodeIDs, int startInc, int endExcl) {

		double[] regioncentroid = new double[2];

		for (int i = startInc; i < endExcl; i++) {

			regioncentroid[0] += unitCentroids[nodeIDs[i]][0];
			regioncentroid[1] += unitCentroids[nodeIDs[i]][1];
		}

		regioncentroid[0] /= (endExcl - startInc);
		regioncentroid[1] /= (endExcl - startInc);

		return regioncentroid;
	}

	/**
	 * Same plain mean over a list; an empty list gives NaN.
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

	@Override
	public boolean isToMinimizeForPartition() {
		return true;
	}

	@Override
	public boolean isDissimillarityForClustering() {
		return true;
	}

	@Override
	public String toString() {
		return "SSD (Sum of Squared Distances)";
	}

	@Override
	public double[] findBestPossiblePairToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy,
			int[] regionFlags, int[][] neighbors, int regIdA, int regIdB) {
		// No pair search; the result is always null.
		return null;
	}

	@Override
	public void preprocessData() {

		// Only prints a notice; no data is prepared.
		System.out
				.println("\nUsing Sum of Squared Distances (SSD). ");
	}

	@Override
	public void addPartition(Object caller, int[] regionA, int[] regionB) {
		// do NOT need to do anything
	}

	@Override
	public void initializeBeforePartition(Object caller) {
	}
	
	
	/**
	 * Demo with one dimension and eight units; the weight row sends every dimension down the
	 * weighted path, and area and shape data are null, so only SSD methods can run here.
	 */
	public static void main(String[] args) {

		double[][] data = new double[8][1];
		data[0][0] = 0.1000000014901161193847656250;
		data[1][0] = 0.1000000014901161193847656250;
		data[2][0] = 0.1000000014901161193847656250;
		data[3][0] = 0.5899999737739562988281250000;
		data[4][0] = 0.5899999737739562988281250000;
		data[5][0] = 1.0000000000000000000000000000;
		data[6][0] = 1.0000000000000000000000000000;
		data[7][0] = 1.0000000000000000000000000000;

		double[][] dataDenominator = new double[1][];
		dataDenominator[0] = new double[] {100.000,100.000, 100.000, 60.000, 60.000, 600.000, 600.000, 600.000};
		
		int[] ids = new int[]{0,1, 2,3, 4,5, 6,7};

		MeasureMV_SSD_CompactBachi ssd = new MeasureMV_SSD_CompactBachi();
		ssd.setData(data, null, dataDenominator, null, null, null, null);
		// First entry of each result: the SSD change from cutting after three units and after five
		// units.
		double ssd1 = ssd.calculateSSDDifferenceIfCut(ids, 0, 3, 3, 8)[0];
		double ssd2 = ssd.calculateSSDDifferenceIfCut(ids, 0, 5, 5, 8)[0];

		System.out.println("ssd diff (cut=3) = " + ssd1);
		System.out.println("ssd diff (cut=5) = " + ssd2);
	}

	/**
	 * Keeps no incremental state; findBestObjectToSwitch recomputes everything from nodeIDs on
	 * each call.
	 */
	@Override
	public void setInitialMeasure(int[] nodeIDs, int startIncA, int endExclA,
			int startIncB, int endExclB, boolean useSub) {

	}

	@Override
	public void updateMeasure(int[] nodeIDs, boolean fromAtoB,
			int[] lastmoveGlobalID, boolean useSub) {

	}

	// this is for alternating moves
	@Override
	public double[] findObjectInBestPairToSwitch(int[] nodeIDs, int startIncA,
			int endExclA, int startIncB, int endExclB, int[][] candidacy) {
		// No alternating-move search; the result is always null.
		return null;
	}
}
