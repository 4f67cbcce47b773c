package edu.sc.geography.routing;

import edu.sc.geography.data.ReadCSVStream;
import edu.sc.geography.ordering.GenericEdge;
import edu.sc.geography.ordering.LinearOrderingMST;
import edu.sc.geography.ordering.OptimalLeafOrdering;
import edu.sc.geography.plot.LinePlot;
import edu.sc.geography.util.NormalData;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * RoutingExperiment
 * <p>
 * This is a standalone program for testing an approach to solving the
 * traveling sales man problem.
 * <p>
 * It uses the linear ordering code in edu.sc.geography.ordering.
 */
public class RoutingExperiment {

	double[] xdata; // x-values for the stops.
	double[] ydata; // y-values for the stops

	// properties for displaying (mapping) the route
	double xmin;
	double ymin;
	double xmax;
	double ymax;

	double[][] distMatrix; // distance matrix

	int datasize = 50; // number of stops of the route

	// the route through all stops. The route size is one longer than the
	// number of stops; the last entry returns to the first stop.
	int[] route;;

	/**
	 * The order in which the stops were added to the route, indexed by stop
	 * ID. The number does not change after addition.
	 */
	int[] additionOrderByID;

	/**
	 * Array mapping the sequence of stops added to the route (0-based) to the
	 * stop IDs. This is the reverse information of additionOrderByID.
	 */
	int[] idByAdditionOrder;

	String title = "Routing";

	/** Constants for adding stops */
	static final int USE_ALL_ADDED = 1;
	static final int USE_LAST_TWO = 2;

	int additionStrategy = USE_LAST_TWO;

	public static void main(String[] args) {
		long time = System.currentTimeMillis();
		RoutingExperiment routing = new RoutingExperiment();

		routing.datasize = 50;
		routing.additionStrategy = USE_LAST_TWO;
		
		int dataFileID = 3;
		
		// find the folder with location data
	    String folder = "/WORK/geolab/data/routing/experiments/"  + routing.datasize + " points/";

		routing.loadDataAndDistantMatrix(folder, dataFileID, routing.datasize);

		// do the steps to find a good route

		routing.findRouteSimple();
		routing.fixCrossing();
		routing.fineTune();
		boolean improved = true;
		while (improved) {
			improved = false;

			// The tabu length equals the stop count, and the search stops after four times as many
			// non-improving moves (50 and 200 here).
			improved = improved
					|| routing.fineTuneClusterTabu(routing.datasize,
							routing.datasize * 4);
			// With ||, fixCrossing is skipped in a pass where the tabu search improved. The loop
			// repeats until a pass in which neither call changes the route.
			improved = improved || routing.fixCrossing();
		}

		routing.mapRoute(0, 0, routing.title + " (Cluster Fine Tuning)");

		System.out.println("\nTime used (milliseconds): "
				+ (System.currentTimeMillis() - time) + "\n");
		time = System.currentTimeMillis();
	}

	public static void main_(String[] args) {
		long time = System.currentTimeMillis();
		RoutingExperiment routing = new RoutingExperiment();

		long seed = 8696898;

		NormalData nd = new NormalData(seed);

		routing = new RoutingExperiment();
		routing.datasize = 1000;
		routing.additionStrategy = USE_LAST_TWO;
		nd = new NormalData(seed);
		routing.createSyntheticData(nd);
		routing.calculateDistanceMatrix();

		routing.findRouteSimple();
		routing.fixCrossing();
		routing.fineTune();

		boolean improved = true;
		while (improved) {
			improved = false;

			improved = improved || routing.fineTuneClusterTabu(100, 1000);
			improved = improved || routing.fixCrossing();
		}

		routing.mapRoute(600, 600, routing.title + " (TABU)");

		System.out.println("\nTime used (milliseconds): "
				+ (System.currentTimeMillis() - time) + "\n");
		time = System.currentTimeMillis();
	}

	public void createSyntheticData(NormalData nd) {
		xdata = new double[datasize];
		ydata = new double[datasize];

		float w = 0.1f;

		// randomly generate coordinates
		for (int i = 0; i < datasize; i++) {
			// Each coordinate is a NormalData value scaled by 1000.
			ydata[i] = nd.nextRandomValue() * 1000;
			xdata[i] = nd.nextRandomValue() * 1000;
		}

		System.out.println("# Bus stops generated = " + xdata.length);
	}

	/**
	 * Load the stop coordinates and the distance matrix.
	 * 
	 * @param folder
	 *            Folder containing the data files.
	 * @param dataFileID
	 *            Number appended to the coordinates and matrix file names.
	 * @param datasize
	 *            Number of stops to load.
	 */
	public void loadDataAndDistantMatrix(String folder, int dataFileID, int datasize) {
		xdata = new double[datasize];
		ydata = new double[datasize];

		int count = 0;
		ReadCSVStream csvStream = null;
		double routeLength = 0;
		try {
			csvStream = new ReadCSVStream(folder + "coordinates" + dataFileID + ".csv");
			String[] values = new String[csvStream.colCount];

			while (!csvStream.getNextRow(values)) {

				// A file with more rows than datasize runs past the arrays, and the exception ends
				// the program through the catch below.
				xdata[count] = Double.valueOf(values[1]);

				// Y is mirrored as 180 minus the file value.
				ydata[count] = 180- Double.valueOf(values[2]);

				count++;
			}

			csvStream.close();
			
			// read in the distance matrix
			csvStream = new ReadCSVStream(folder + "matrix" + dataFileID + ".csv");
			values = new String[datasize + 1];
			int n = xdata.length;
			distMatrix = new double[n][n];
			count=0;
			while (!csvStream.getNextRow(values)) {
				
				// Column 0 of each matrix row is skipped; columns 1..datasize fill row count.
				for (int i=1; i<values.length; i++){
					distMatrix[count][i-1] = Double.valueOf(values[i]);
				}
				count++;
			}
			csvStream.close();

		} catch (Exception ee) {
			// Any read or parse failure ends the program with status 1.
			ee.printStackTrace();
			System.exit(1);
		}
	}

	public void findRouteWithLinearOrdering() {
		// Use the linear ordering code

		LinearOrderingMST alk = new LinearOrderingMST();

		// The ordering classes are given a float matrix, so distances are narrowed to float.
		float[][] matrix = new float[distMatrix.length][distMatrix.length];
		for (int i = 0; i < matrix.length; i++) {
			for (int k = 0; k < matrix[0].length; k++) {
				matrix[i][k] = (float) distMatrix[i][k];
			}
		}

		alk.setDistanceMatrix(matrix);

		alk.getOrderredEdges();

		additionOrderByID = alk.getOrderingResult();

		OptimalLeafOrdering optord = new OptimalLeafOrdering();

		optord.setData(alk.getOrderingResult(), alk.getEncodingResult(), alk.getTreeEdges(),
				matrix, "ALK");

		System.out.println(optord.getOrderingMethodName());

		// Add an extra point equal to the duplication of the first one for
		// evaluating the route
		route = new int[matrix.length + 1];
		int[] orderedPoints = optord.getOrderingResult();
		for (int i = 0; i < orderedPoints.length; i++) {
			route[i] = orderedPoints[i];
		}
		// The closing entry repeats the first stop, so route-length sums include the return link.
		route[route.length - 1] = route[0];

		mapTree(alk.getTreeEdges());
	}

	/**
	 * Experiment on the idea of using the last two added stops as the
	 * reference points during route building, rather than using all the stops
	 * already added to the route.
	 */
	public void findRouteSimple() {
		int n = xdata.length;
		double[] meanDistToAddedPoints = new double[n];
		route = new int[n + 1];
		additionOrderByID = new int[n];
		idByAdditionOrder = new int[n];

		// negative values mark stops not yet added (-1 - stop ID)
		for (int i = 0; i < n; i++) {
			// Slots at or after the cursor hold stops not yet added, stored as -1 - ID, so stop 5
			// is stored as -6. Slots before the cursor hold added stop IDs in route order.
			route[i] = -1 - i;
		}

		route[0] = 0;
		route[n] = 0;

		additionOrderByID[0] = 0;
		idByAdditionOrder[0] = 0;

		// initialization
		for (int i = 0; i < n; i++) {
			// Round trip to stop 0, the only added stop, so the mean starts over a count of one.
			meanDistToAddedPoints[i] = distMatrix[i][0] + distMatrix[0][i];
		}

		int cursor = 1;

		////////////////////////////////////////////////////////
		// Add the second point far apart from the first one.
		////////////////////////////////////////////////////////
		double longestDist = Integer.MIN_VALUE;
		int beststop = -1;
		int beststopIdx = -1;

		// find the point of the longest distance to the first point
		for (int i = cursor; i < n; i++) {
			// Decodes the stored value, for example -(-6) - 1 = 5.
			int sid = route[i] * -1 - 1;
			double tempdist = distMatrix[0][sid] + distMatrix[sid][0];
			if (tempdist > longestDist) {
				longestDist = tempdist;
				beststop = sid;
				beststopIdx = i;
			}
		}

		// connect the point far away from the first point
		route[beststopIdx] = route[1];
		route[1] = beststop;

		additionOrderByID[beststop] = cursor;
		idByAdditionOrder[cursor] = beststop;

		// update mean distance of added points using the second point
		for (int i = 0; i < n; i++) {
			// Running mean of round-trip distances over the cursor + 1 added stops. With a round
			// trip of 10 to stop 0 and 30 to the new stop, (10 * 1 + 30) / 2 = 20.
			meanDistToAddedPoints[i] = (meanDistToAddedPoints[i] * cursor
					+ distMatrix[beststop][i] + distMatrix[i][beststop])
					/ (cursor + 1);
		}

		cursor++;

		////////////////////////////////////////////////////////
		// Use the last two added stops as reference points
		////////////////////////////////////////////////////////
		int beforeIdx = -1;
		while (cursor < n) {
			// Despite its name, this tracks the smallest insertion cost. The cost can be negative
			// once the factor is subtracted, so it starts at the largest int.
			longestDist = Integer.MAX_VALUE;

			// check every stop not yet added and every position between the
			// added stops to find the cheapest insertion
			for (int i = cursor; i < n; i++) {
				int sid = route[i] * -1 - 1;

				// representative distance to the added points
				double factor;

				// The factor is subtracted from the insertion cost. Stops far from the reference
				// points (all added stops, the last two added, or stop 0 for any other strategy
				// value) get a lower cost and are added earlier. Inserting after the last added
				// stop closes back to stop 0, because route[cursor] still holds an encoded stop.
				if (additionStrategy == USE_ALL_ADDED)
					factor = meanDistToAddedPoints[sid] * 2;
				else if (additionStrategy == USE_LAST_TWO) {
					// using the two latest points as the representative
					// distance to added points.
					int prevOne = idByAdditionOrder[cursor - 1];
					// Valid because this loop starts at cursor 2, after two stops are placed.
					int prevTwo = idByAdditionOrder[cursor - 2];
					factor = distMatrix[prevOne][sid]
							+ distMatrix[sid][prevOne]
							+ distMatrix[prevTwo][sid] + distMatrix[sid][prevTwo];
				} else
					factor = (distMatrix[sid][0] + distMatrix[0][sid]) * 2;

				// find the smallest cost to add a point between each pair of
				// previous added points
				for (int k = 0; k < cursor; k++) {
					// point connecting the current one
					int stopBefore = route[k];
					// the next stop after the point
					int stopAfter;
					// check if the point is the last one
					if (k == cursor - 1)
						stopAfter = 0;
					else
						stopAfter = route[k + 1];

					// distance change if the current point is added to the
					// route
					double tempdist = distMatrix[stopBefore][sid]
							+ distMatrix[sid][stopAfter]
							- distMatrix[stopBefore][stopAfter]
							- factor;

					// select the insertion with the smallest cost
					if (tempdist < longestDist) {
						longestDist = tempdist;
						beststop = sid;
						beststopIdx = i;
						beforeIdx = k;
					} 
				}
			}

			// move the unadded stop at the cursor into the slot of the chosen stop
			route[beststopIdx] = route[cursor];

			additionOrderByID[beststop] = cursor;
			idByAdditionOrder[cursor] = beststop;

			// shift existing stops to make room for the stop being added
			for (int i = cursor; i > beforeIdx + 1; i--) {
				route[i] = route[i - 1];
			}
			// connect the stop being added with the earlier point
			route[beforeIdx + 1] = beststop;

			// update mean distance of added points using the one added in the
			// current loop
			for (int i = 0; i < n; i++) {
				meanDistToAddedPoints[i] = (meanDistToAddedPoints[i] * cursor
						+ distMatrix[beststop][i] + distMatrix[i][beststop])
						/ (cursor + 1);
			}

			cursor++;
		}

		System.out.print("\nInitial Route:\n\t");
		// Summed as float, so the printed total can differ slightly from a double sum.
		float totallength = 0;
		for (int i = 0; i < route.length; i++) {
			System.out.print(route[i] + ", ");
			if (i < route.length - 1)
				totallength += distMatrix[route[i]][route[i + 1]];
		}
		System.out.println("\n\tTotal cost  = " + totallength);

		title = "Routing: Initialization length = " + (int) (totallength);
	}

	/**
	 * Fine tune the route by shifting each node individually toward every other
	 * segments. If a node can help to shorten the total route length, it will
	 * be added there.
	 */
	private boolean fineTune() {
		System.out.print("\nFinetuning Route....\n");
		boolean improved = false;

		int n = distMatrix.length;
		int bestIdxToMove = -1;
		int moveTargetIdx = -1;
		double distImprovement = 0;

		while (true) {
			bestIdxToMove = -1;
			moveTargetIdx = -1;
			distImprovement = 0;

			// Positions start at 1, so route[0] and the closing route[n] stay at stop 0.
			for (int i = 1; i < n; i++) {
				int sid = route[i];

				int stopBefore = route[i - 1];
				int stopAfter = route[i + 1];
				// how much longer is the route if the stop is removed from the
				// current position
				double distBeforeMove = distMatrix[stopBefore][sid]
						+ distMatrix[sid][stopAfter]
						- distMatrix[stopBefore][stopAfter];

				// k == i and k == i - 1 are the stop's own neighbour links; inserting there leaves
				// the route unchanged.
				for (int k = 0; k < n; k++) {
					// do not move to the current or the next position
					if (k == i || k + 1 == i)
						continue;

					stopBefore = route[k];
					stopAfter = route[k + 1];
					// distance if added to the current position
					double distAfterMove = distMatrix[stopBefore][sid]
							+ distMatrix[sid][stopAfter]
							- distMatrix[stopBefore][stopAfter];

					// record the best move. Only update when the improvement
					// is at lease 0.01
					if (distBeforeMove - distAfterMove > distImprovement + 0.01) {
						// A move counts only when it beats the current best by more than 0.01, so
						// the first move must save more than 0.01. Tiny rounding gains cannot keep
						// the loop going.
						distImprovement = distBeforeMove - distAfterMove;
						bestIdxToMove = i;
						moveTargetIdx = k;
					}
				}
			}

			// Each applied move shortens the route by more than 0.01, so this loop ends.
			if (bestIdxToMove < 0) {
				// the route has the same shape if checked again.
				break;
			} else {
				int sid = route[bestIdxToMove];
				// print a message
				System.out.println("\tMove: " + sid);

				improved = true;

				// move the stop to the best position and shift the other stops
				// accordingly.
				if (bestIdxToMove < moveTargetIdx) {
					// Moving right: stops i+1..k shift left one slot and the stop lands at k,
					// after the old route[k]. For i=2, k=5, route[2..4] takes route[3..5] and
					// route[5] = sid.
					for (int i = bestIdxToMove; i < moveTargetIdx; i++) {
						route[i] = route[i + 1];
					}

					route[moveTargetIdx] = sid;
				} else if (bestIdxToMove > moveTargetIdx) {
					// Moving left: stops k+1..i-1 shift right one slot and the stop lands at k+1.
					for (int i = bestIdxToMove; i > moveTargetIdx + 1; i--) {
						route[i] = route[i - 1];
					}

					route[moveTargetIdx + 1] = sid;
				}
			}
		}

		// report the final route shape
		if (improved) {
			float totallength = 0;
			System.out.print("\t");
			for (int i = 0; i < route.length; i++) {
				System.out.print(route[i] + ", ");
				if (i < route.length - 1)
					totallength += distMatrix[route[i]][route[i + 1]];
			}
			System.out.println("\n\tTotal cost  = " + totallength);
			title = "Routing: finetune length = " + (int) (totallength);

		}

		return improved;
	}

	/**
	 * Experiment on the idea of fine tuning a cluster of points together.
	 * 
	 * @param tabuLength 
	 * 		How long after a move and before the move can reverse
	 * 
	 * @param stopIterations 
	 * 		How many move can be attempted if no improvement is made
	 */
	private boolean fineTuneClusterTabu(int tabuLength, int stopIterations) {
		int n = distMatrix.length;

		// tabuCount[a][b] > 0 blocks moving a segment whose end stops are a and b.
		int[][] tabuCount = new int[n][n];
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < n; k++) {
				tabuCount[i][k] = 0;
			}
		}

		int[] tempRoute = new int[route.length];
		int[] bestRoute = new int[route.length];
		for (int i = 0; i < tempRoute.length; i++) {
			tempRoute[i] = route[i];
			tempRoute[i] = route[i];
		}

		boolean improved = false;

		System.out.print("\nFinetuning Route (Cluster)....\n");
		int[] objectsToMove = new int[n];
		int bestClusterToMove = -1;
		int moveTargetIdx = -1;
		boolean bestMoveReverse = false;

		// record the improvement of the current moves.
		double accumulativeImprovement = 0;
		// record the the accumulative improvement of previous fine tune
		double bestImprovement = 0;
		// count for the number of moves made without improvement.
		int numMovesWithoutImprovement = 0;

		while (true) {
			ArrayList<Segment> segs = Segment.getRouteSegments(tempRoute,
					distMatrix);
			int numClusters = segs.size();

			bestClusterToMove = -1;
			moveTargetIdx = -1;
			// Starts at the lowest int, so the best move is made even when it lengthens the route.
			// This lets the search leave a local minimum, while bestRoute keeps the shortest shape
			// seen.
			double distImprovement = Integer.MIN_VALUE;

			// move one of the segments once
			for (int i = 0; i < numClusters; i++) {
				// find the cluster starting and end position on the route
				int A = segs.get(i).A;
				int B = segs.get(i).B;

				// find the actual point on the route
				int cStart = tempRoute[A];
				int cEnd = tempRoute[B];

				// ignore tabu points
				if (tabuCount[cStart][cEnd] > 0) {
					continue;
				}

				// find neighbors of the cluster positions
				int stopBefore = tempRoute[A - 1];
				int stopAfter = tempRoute[B + 1];

				// how much distance saved when moving the cluster away from
				// it's current position
				double distBeforeMove = distMatrix[stopBefore][cStart]
						+ distMatrix[cEnd][stopAfter]
						- distMatrix[stopBefore][stopAfter];

				// check moving the cluster into from every other possible
				// position
				boolean reverse = false;
				// Targets k from A - 1 to B touch the segment itself and are skipped.
				for (int k = 0; k < n; k++) {
					// do not move to the current position itself
					if (k + 1 >= A && k <= B) {
						continue;
					}

					// neighbors of the possible target position
					stopBefore = tempRoute[k];
					stopAfter = tempRoute[k + 1];
					// clear the flag
					reverse = false;
					// check the distance added for the shape saved when moving
					// the cluster away from it's current position
					double distAfterMove = distMatrix[stopBefore][cStart]
							+ distMatrix[cEnd][stopAfter]
							- distMatrix[stopBefore][stopAfter];

					// considering using the reversed direction of the cluster
					double distAfterMoveReversed = distMatrix[stopBefore][cEnd]
							+ distMatrix[cStart][stopAfter]
							- distMatrix[stopBefore][stopAfter];

					if (distAfterMoveReversed < distAfterMove) {
						distAfterMove = distAfterMoveReversed;
						reverse = true;
					}

					// find the shape shortened most along the move
					if (distBeforeMove - distAfterMove > distImprovement) {
						distImprovement = distBeforeMove - distAfterMove;
						bestClusterToMove = i;
						bestMoveReverse = reverse;
						moveTargetIdx = k;
					}
				}
			}

			// stop is there is no shape shortening move
			if (bestClusterToMove < 0) {
				break;
			}

			// find the cluster starting and ending position
			int A = segs.get(bestClusterToMove).A;
			int B = segs.get(bestClusterToMove).B;

			// print a message about the move
			if (A == B) {
				System.out.println("\tMove point \t[" + tempRoute[A] + "] \t=> " + tempRoute[moveTargetIdx]);
			} else {
				System.out.println("\tMo cluster \t[" + tempRoute[A] + ","
					+ tempRoute[B] + "] => " + tempRoute[moveTargetIdx]);
			}

			// copy the points of the cluster to be moved
			if (!bestMoveReverse) {
				// objectsToMove uses the same indexes A..B as the route, and holds the segment
				// reversed when that direction joins the target better.
				for (int i = A; i <= B; i++) {
					objectsToMove[i] = tempRoute[i];
				}
			} else {
				for (int i = A; i <= B; i++) {
					objectsToMove[i] = tempRoute[B - (i - A)];
				}
			}

			// move the cluster to the proper position and shift the other point
			// accordingly
			if (B < moveTargetIdx) {
				// Moving right: stops B+1..k shift left by the segment length and the segment
				// fills k-(B-A)..k. For A=2, B=3, k=6, slots 2..4 take slots 4..6 and the segment
				// goes to 5..6.
				for (int i = B; i < moveTargetIdx; i++) {
					tempRoute[A + i - B] = tempRoute[i + 1];
				}

				for (int i = A; i <= B; i++) {
					tempRoute[moveTargetIdx - B + i] = objectsToMove[i];
				}

				// New segment bounds, used for the tabu marks below.
				A = moveTargetIdx - B + A;
				B = moveTargetIdx;
			} else if (A > moveTargetIdx) {
				// Moving left: stops k+1..A-1 shift right by the segment length and the segment
				// fills k+1..k+1+(B-A).
				for (int i = A; i > moveTargetIdx + 1; i--) {
					tempRoute[B + i - A] = tempRoute[i - 1];
				}

				for (int i = A; i <= B; i++) {
					tempRoute[moveTargetIdx + i - A + 1] = objectsToMove[i];
				}

				B = moveTargetIdx + B - A + 1;
				A = moveTargetIdx + 1;
			}

			// Net change since the start. It drops on worsening moves, and only a new high above
			// bestImprovement + 0.001 counts as progress.
			accumulativeImprovement += distImprovement;

			// check and update the best found new shape
			if (accumulativeImprovement > bestImprovement + 0.001) {
				bestImprovement = accumulativeImprovement;
				improved = true;
				numMovesWithoutImprovement = 0;

				System.out.println("\t\t----improvement = " +
						(int) bestImprovement);

				// record the new best shape
				for (int i = 0; i < tempRoute.length; i++) {
					bestRoute[i] = tempRoute[i];
				}
			} else {
				// The search ends after stopIterations + 1 moves in a row without a new best, or
				// earlier when no move exists, for example when every segment is tabu.
				numMovesWithoutImprovement++;
				// stop after too many moves without improvement.
				if (numMovesWithoutImprovement > stopIterations)
					break;
			}

			// reduce the tabu count for all tabu moves
			for (int i = 0; i < n; i++) {
				for (int k = 0; k < n; k++) {
					// Every count falls by one per move. Pairs never marked go negative, which
					// still reads as not tabu.
					tabuCount[i][k]--;
				}
			}

			// mark current points
			tabuCount[tempRoute[A]][tempRoute[B]] = tabuLength;
			tabuCount[tempRoute[B]][tempRoute[A]] = tabuLength;
		}

		// copy the best current one to the route
		if (improved) {
			// route changes only if some move beat the starting shape; otherwise it is left as it
			// was.
			float totallength = 0;
			for (int i = 0; i < route.length; i++) {
				route[i] = bestRoute[i];

				if (i < route.length - 1)
					totallength += distMatrix[bestRoute[i]][bestRoute[i + 1]];
			}
			System.out.println("\tTotal cost  = " + totallength
					+ "(improvement = " + bestImprovement + ")");

			title = "Routing: finetune (cluster) length = " +
				(int) (totallength);
		}

		return improved;
	}

	/**
	 * Fine tune the route by shifting each cluster of points together. If a
	 * cluster of points can help to shorten the total route length, it will be
	 * added there.
	 */
	private boolean fineTuneCluster() {
		ArrayList<Segment> segs = Segment.getRouteSegments(route, distMatrix);
		boolean improved = false;

		System.out.print("\nFinetuning Route (Cluster)....\n");

		int numClusters = segs.size();

		int n = distMatrix.length;
		int[] objectsToMove = new int[n];
		int bestClusterStartToMove = -1;
		int bestClusterEndToMove = -1;
		int moveTargetIdx = -1;
		boolean bestMoveReverse = false;
		double distImprovement = 0;

		// linear search cluster by cluster
		while (true) {
			bestClusterStartToMove = -1;
			bestClusterEndToMove = -1;
			moveTargetIdx = -1;
			distImprovement = 0;
			for (int i = 0; i < numClusters; i++) {
				// find the cluster position on the route
				int A = segs.get(i).A;
				int B = segs.get(i).B;

				int cStart = route[A];
				int cEnd = route[B];

				// find cluster neighbors on the route
				int stopBefore = route[A - 1];
				int stopAfter = route[B + 1];

				// the distance needed if the cluster is removed
				double distBeforeMove = distMatrix[stopBefore][cStart]
						+ distMatrix[cEnd][stopAfter]
						- distMatrix[stopBefore][stopAfter];

				// consider moving the cluster to the new position in uts
				// different direction
				boolean reverse = false;
				// Same target rule as the tabu variant, but here a move is made only on a positive
				// saving.
				for (int k = 0; k < n; k++) {
					// do not move to the current position itself, if it's not
					// reversed
					if (k + 1 >= A && k <= B) {
						continue;
					}

					stopBefore = route[k];
					stopAfter = route[k + 1];
					// check the distance added for the shape saved when moving
					// the cluster away from it's current position
					reverse = false;
					double distAfterMove = distMatrix[stopBefore][cStart]
							+ distMatrix[cEnd][stopAfter]
							- distMatrix[stopBefore][stopAfter];

					// considering using the reversed direction of the cluster
					double distAfterMoveReversed = distMatrix[stopBefore][cEnd]
							+ distMatrix[cStart][stopAfter]
							- distMatrix[stopBefore][stopAfter];

					if (distAfterMoveReversed < distAfterMove) {
						distAfterMove = distAfterMoveReversed;
						reverse = true;
					}

					// find the shape shortened most along the move
					if (distBeforeMove - distAfterMove > distImprovement) {
						distImprovement = distBeforeMove - distAfterMove;
						bestClusterStartToMove = A;
						bestClusterEndToMove = B;
						bestMoveReverse = reverse;
						moveTargetIdx = k;
					}
				}
			}

			// stop is there is no shape shortening move
			if (bestClusterStartToMove < 0 || bestClusterEndToMove < 0) {
				break;
			} else {
				System.out.println("\tMove cluster ["
						+ route[bestClusterStartToMove] + " - "
						+ route[bestClusterEndToMove] + "]");
				improved = true;

				// copy the points of the cluster to be moved
				if (!bestMoveReverse) {
					for (int i = bestClusterStartToMove; i <= bestClusterEndToMove; i++) {
						objectsToMove[i] = route[i];
					}
				} else {
					for (int i = bestClusterStartToMove; i <= bestClusterEndToMove; i++) {
						objectsToMove[i] = route[bestClusterEndToMove
								- (i - bestClusterStartToMove)];
					}
				}

				if (bestClusterEndToMove < moveTargetIdx) {
					for (int i = bestClusterEndToMove; i < moveTargetIdx; i++) {
						route[bestClusterStartToMove + i - bestClusterEndToMove] = route[i + 1];
					}

					for (int i = bestClusterStartToMove; i <= bestClusterEndToMove; i++) {
						route[moveTargetIdx - bestClusterEndToMove + i] = objectsToMove[i];
					}
				} else if (bestClusterStartToMove > moveTargetIdx) {
					for (int i = bestClusterStartToMove; i > moveTargetIdx + 1; i--) {
						route[bestClusterEndToMove + i
								- bestClusterStartToMove] = route[i - 1];
					}

					for (int i = bestClusterStartToMove; i <= bestClusterEndToMove; i++) {
						route[moveTargetIdx + i - bestClusterStartToMove + 1] = objectsToMove[i];
					}
				}

			}
		}

		// report the final route shape
		if (improved) {
			float totallength = 0;
			for (int i = 0; i < route.length; i++) {
				if (i < route.length - 1)
					totallength += distMatrix[route[i]][route[i + 1]];
			}
			System.out.println("\tTotal cost  = " + totallength);
			title = "Routing: finetune (cluster) length = " +
				(int) (totallength);
		}

		return improved;
	}

	/**
	 * Check all the link pairs on the route to see if two link crossing each
	 * other and replace them with non-crossing links if that results in a
	 * shorter total length.
	 * 
	 * @return true if the route was changed
	 */
	private boolean fixCrossing() {
		boolean improved = false;
		System.out.println("\nCheck crossing...");

		int n = distMatrix.length;
		double lenDiff = 0;

		// check along the current route to see if two nodes are crossing

		// fix crossing link positions.
		for (int i = 1; i < n - 1; i++) {
			// two stop on one link
			int A = route[i - 1];
			int B = route[i];
			// two stops on the other link
			for (int k = i + 1; k < n; k++) {
				int C = route[k];
				int D1 = route[k + 1];
				// Links A-B and C-D1 are replaced by A-C and B-D1 by reversing route[i..k]. A
				// positive lenDiff means the two new links are shorter than the old ones.
				lenDiff = distMatrix[A][B] + distMatrix[C][D1]
						- (distMatrix[A][C] + distMatrix[B][D1]);
				// check if the total length can be shorten by replacing the two
				// pairs with non-crossing links.

				if (lenDiff > 0) {
					// check route length added along the previous section of
					// the route.
					double segmentLength = 0;
					for (int c = i; c < k; c++) {
						// Reversing route[i..k] makes each inner link run backward. This sum adds
						// forward minus backward cost for those links, so for a symmetric matrix
						// it is zero and only lenDiff decides.
						segmentLength += distMatrix[route[c]][route[c + 1]]
								- distMatrix[route[c + 1]][route[c]];
					}

					// record and replace the crossing links if the total shape
					// could be shortened.
					if (lenDiff + segmentLength > 0) {
						System.out.println("\tCrossing: " + A + "-" + B
								+ " with " + C + "-" + D1);
						improved = true;

						// fix crossing link positions.
						// reverse the point order by exchanging position
				     // this rearrangement could be done by a more
						// efficient solution.
						int temp = route[B];
						// Swaps from both ends inward: i=3, k=6 swaps slots 3 and 6, then 4 and 5.
						for (int c = 0; i + c < k - c; c++) {
							temp = route[i + c];
							route[i + c] = route[k - c];
							route[k - c] = temp;
						}

						// restart the check from the beginning of the route
						i = 0;
						// Setting i to 0 lets the loop increment restart the scan at i = 1 after a
						// change. Each change shortens the route, so the restarts end.
						break;
					}
				}
			}
		}

		// report the final route shape
		if (improved) {
			float totallength = 0;
			for (int i = 0; i < route.length; i++) {
				if (i < route.length - 1)
					totallength += distMatrix[route[i]][route[i + 1]];
			}

			System.out.println("\tTotal cost  = " + totallength);
			title = "Routing: fixedcrossing length = " +
				(int) (totallength);
		}

		return improved;
	}

	private void mapRoute(int x, int y, String frameTitle) {
		// mapping the route
		int n = xdata.length;

		double[] plotXdata = new double[n * 2];
		double[] plotYdata = new double[n * 2];
		float[] linewidth = new float[n * 2];
		Color[] linecolor = new Color[n * 2];
		String[] labels = new String[n * 2];

		float w = 1f;

		// one line segment per route link
		for (int i = 0; i < n; i++) {
			// Each of the n links becomes a pair of points, start then end, so the arrays hold 2n
			// entries.
			plotXdata[i * 2] = xdata[route[i]];
			plotYdata[i * 2] = ydata[route[i]];
			plotXdata[i * 2 + 1] = xdata[route[i + 1]];
			plotYdata[i * 2 + 1] = ydata[route[i + 1]];

			linewidth[i * 2] = w;
			linecolor[i * 2] = Color.darkGray;
			linewidth[i * 2 + 1] = w;
			linecolor[i * 2 + 1] = Color.darkGray;

			labels[i * 2] = route[i] + "";
			labels[i * 2 + 1] = (route[i + 1]) + "";
		}

		LinePlot plot2 = new LinePlot();

		// Nodes and labels are drawn only for fewer than 100 stops.
		if (n < 100)
			plot2.drawNode = true;

		plot2.dataLabels = labels;
		if (n < 100)
			plot2.drawLabel = true;
		plot2.setData(plotXdata, plotYdata, linewidth, linecolor);

		plot2.drawGradientBackground = false;
		plot2.setLabel("X", "Y", null);

		JFrame f = new JFrame(frameTitle);
		f.setSize(600, 600);
		f.setLocation(x, y);
		f.getContentPane().setLayout(new GridLayout(1, 1));
		f.getContentPane().add(plot2);

		// Closing any map window exits the program.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}

	private void mapTree(GenericEdge[] edges) {
		// mapping the tree
		int n = edges.length;
		double[] plotXdata = new double[n * 2];
		double[] plotYdata = new double[n * 2];
		float[] linewidth = new float[n * 2];
		Color[] linecolor = new Color[n * 2];
		String[] labels = new String[n * 2];

		float w = 1f;

		// one line segment per tree edge
		for (int i = 0; i < n; i++) {
			int oid = edges[i].getOrg().getId();
			int did = edges[i].getDest().getId();

			plotXdata[i * 2] = xdata[oid];
			plotYdata[i * 2] = ydata[oid];
			plotXdata[i * 2 + 1] = xdata[did];
			plotYdata[i * 2 + 1] = ydata[did];

			linewidth[i * 2] = w;
			linecolor[i * 2] = Color.darkGray;
			linewidth[i * 2 + 1] = w;
			linecolor[i * 2 + 1] = Color.darkGray;

			labels[i * 2] = oid + "";
			labels[i * 2 + 1] = did + "";
		}

		LinePlot plot2 = new LinePlot();

		if (n < 100)
			plot2.drawNode = true;

		plot2.dataLabels = labels;
		if (n < 100)
			plot2.drawLabel = true;
		plot2.setData(plotXdata, plotYdata, linewidth, linecolor);

		plot2.drawGradientBackground = false;
		plot2.setLabel("X", "Y", null);

		JFrame f = new JFrame("Tree");
		f.setSize(600, 600);
		f.setLocation(300, 300);
		f.getContentPane().setLayout(new GridLayout(1, 1));
		f.getContentPane().add(plot2);

		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}

	/**
	 * Calculate the distance (or cost) matrix
	 */
	private void calculateDistanceMatrix() {
		int n = xdata.length;
		distMatrix = new double[n][n];

		for (int i = 0; i < n; i++)
			for (int k = 0; k < n; k++) {
				// Euclidean distance, so the matrix is symmetric with a zero diagonal.
				distMatrix[i][k] = dist(xdata[i], ydata[i], xdata[k], ydata[k]);
			}
	}

	private double dist(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
}
