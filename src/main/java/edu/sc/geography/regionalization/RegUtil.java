package edu.sc.geography.regionalization;

import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.util.LargeStack;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.SortableStringWithID;
import edu.sc.geography.util.SystemOutput;

import java.awt.geom.Area;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class RegUtil{

	public static JTextArea messageArea = new JTextArea();

	public static void writeCCMatrixToFile(boolean[][] cc, String[] featurenames, String filename) {

		int cnt = 0;
		// The buffer holds the header plus up to 20 pairs per feature, counting the diagonal.
		// Denser matrices run past it.
		String[][] cclist = new String[(cc.length) * 20][2];

		cclist[cnt][0] = "id1";
		cclist[cnt][1] = "id2";
		cnt++;

		for (int i = 0; i < cc.length; i++) {
			for (int k = 0; k < cc[0].length; k++) {
				// The diagonal is always written, so every feature appears at least once even
				// without neighbors.
				if (cc[i][k] || i == k) {
					cclist[cnt][0] = featurenames[i];
					cclist[cnt][1] = featurenames[k];
					cnt++;
				}
			}
		}

		String[][] cclistcopy = new String[cnt][5];
		// arraycopy copies row references, so each row keeps its two columns.
		System.arraycopy(cclist, 0, cclistcopy, 0, cnt);

		ReadCSVFile.writeToCSV(null, null, cclistcopy, filename);
	}

	public static void readCCMatrix(boolean[][] cc, String filename) {

		ReadCSVFile cfg = new ReadCSVFile(filename, true);
		for (int i = 0; i < cfg.rowCount; i++) {
			// Ids in the file are used directly as 0-based indices into cc.
			int o = Integer.valueOf(cfg.values[i][0]).intValue();
			int d = Integer.valueOf(cfg.values[i][1]).intValue();
			cc[o][d] = true;
			cc[d][o] = true;
		}
	}

	public static void readCCMatrix(Hashtable[] cc, int[][] conti, HashMap<String, Integer> shapeIDtoIndex) {

		int o, d;
		float avgDegree = ((float)conti.length) / cc.length;
		System.out.println("Contiuty Matrix avgDree = " + avgDegree);

		// The capacity is three times the mean links per unit. For example, 3000 rows over 1000
		// units give 3.0, so the capacity is 9.
		int hashtableCapacity = (int)(3.0f * avgDegree);		
		for (int i = 0; i < cc.length; i++)
			cc[i] = new Hashtable(hashtableCapacity);

		Float value = new Float(1.0f);

		for (int i = 0; i < conti.length; i++) {

			if (shapeIDtoIndex == null) {
				o = Integer.valueOf(conti[i][0]);
				d = Integer.valueOf(conti[i][1]);
			}
			else {
				// the map is keyed by the shape ids as strings
				o = shapeIDtoIndex.get(String.valueOf(conti[i][0]));
				// Every id in the list must be a key of the map. A missing one unboxes null and
				// throws a NullPointerException.
				d = shapeIDtoIndex.get(String.valueOf(conti[i][1]));
			}

			// Self-links are dropped. Both directions are stored, so a one-way list still yields a
			// symmetric adjacency, and repeated pairs just overwrite.
			if (o != d) {
				cc[o].put(d, value);
				cc[d].put(o, value);
			}
		}
	}

	public static void readCCMatrix(Hashtable[] cc, String filename, HashMap<String, Integer> shapeIDtoIndex) {

		int o, d;

		ReadCSVFile cfg = new ReadCSVFile(filename, true);

		float avgDegree = ((float)cfg.rowCount) / cc.length;
		System.out.println("Contiuty Matrix avgDree = " + avgDegree);

		int hashtableCapacity = (int)(3.0f * avgDegree);		
		for (int i = 0; i < cc.length; i++)
			cc[i] = new Hashtable(hashtableCapacity);

		Float value = new Float(1.0f);
		for (int i = 0; i < cfg.rowCount; i++) {

			if (shapeIDtoIndex == null) {
				o = Integer.valueOf(cfg.values[i][0]).intValue();
				d = Integer.valueOf(cfg.values[i][1]).intValue();
			}
			else {
				o = shapeIDtoIndex.get(cfg.values[i][0]);
				d = shapeIDtoIndex.get(cfg.values[i][1]);
			}

			if (o != d) {
				cc[o].put(d, value);
				cc[d].put(o, value);
			}
		}
	}

	/**
	 * cc must be at least as long as ccMatrix. One true cell in either direction makes the pair
	 * adjacent both ways.
	 */
	public static void readCCMatrix(Hashtable<Integer, Float>[] cc, boolean[][] ccMatrix) {

		int links = 0;
		for (int i = 0; i < ccMatrix.length; i++)
			for (int j = 0; j < ccMatrix[0].length; j++)
				if (i != j && ccMatrix[i][j])
					links++;

		float avgDegree = ((float)links) / ccMatrix.length;
		System.out.println("Contiuty Matrix avgDree = " + avgDegree);

		int hashtableCapacity = (int)(3.0f * avgDegree);		
		for (int i = 0; i < cc.length; i++)
			cc[i] = new Hashtable(hashtableCapacity);

		Float value = new Float(1.0f);
		for (int i = 0; i < ccMatrix.length; i++) {
			for (int j = 0; j < ccMatrix[0].length; j++) {
				if (i != j && ccMatrix[i][j]) {
					cc[i].put(new Integer(j), value);
					cc[j].put(new Integer(i), value);
				}
			}
		}
	}

	public static void diagnoseContiguityMatrix() {
		MyFileFilter ctgfilter = new MyFileFilter("ctg", "contiguity file in CSV format");

		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Please choose a contiguity file (.ctg)");
		chooser.setFileFilter(ctgfilter);

		int returnVal = chooser.showOpenDialog(null);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;

		File fileCtg = chooser.getSelectedFile();

		try {
			ReadCSVFile cfg = new ReadCSVFile(fileCtg, true);

			int max = -1;
			for (int i = 0; i < cfg.rowCount; i++) {
				int o = Integer.valueOf(cfg.values[i][0]).intValue();
				int d = Integer.valueOf(cfg.values[i][1]).intValue();
				if (o > max)
					max = o;
				if (d > max)
					max = d;
			}
			SystemOutput.println("There are " + (max+1) + " objects in the data (i.e., the max id = " + max + ")");

			// The matrix size comes from the largest id, so ids are assumed to be 0-based with no
			// gaps that matter.
			boolean[][] contiguity = new boolean[max+1][max+1];
			for (int i = 0; i < contiguity.length; i++)
				Arrays.fill(contiguity[i], false);

			for (int i = 0; i < cfg.rowCount; i++) {
				int o = Integer.valueOf(cfg.values[i][0]).intValue();
				int d = Integer.valueOf(cfg.values[i][1]).intValue();
				contiguity[o][d] = true;
				contiguity[d][o] = true;
			}

			MapUtil.processIslands(contiguity, null, true);
		}
		catch (Exception e1) {
			JOptionPane.showMessageDialog(null, "Cannot open the contiguity file: " + fileCtg.getAbsolutePath());
			e1.printStackTrace();
		}

	}

	/**
	 * Transform the regionalization result (dataRegionID array) to a format required by the evaluation functions.
	 * 
	 * Since the dataRegionID array uses the data id as the array index, it is difficult/inefficient to identify the data in a certain region.
	 * In this function, the result array 'regionDataIDs[]' groups all data of a certain region together.
	 * The start index of each region is indicated in the returned int array.
	 * 'regionDataIDs[]' is an int array with the same length as 'dataRegionIDs[]'. 
	 * 
	 * @param dataRegionIDs the region ids [0, K-1] of all data, -1 when the data does not belong to a region
	 * @param regionDataIDs returns the data ids grouped by the region ids in a ascending order; the first regIdx[0] entries
	 * (reserved for data without a region) are -1
	 * @return regIdx an integer array with K+1 elements, regIdx[r] returns the index of the first data whose region is r in the regionDataIDs;
	 * regIdx[r+1]-regIdx[r] = the size of region r; regIdx[K]-regIdx[0] = the number of data objects in regions; 
	 * regIdx[0] = the number of data points that do not belong to any region (rid == -1).
	 */
	public static int[] parseRegionResult(int[] dataRegionIDs, int[] regionDataIDs) {

		int n = dataRegionIDs.length;

		int K = MathUtil.getMax(dataRegionIDs) + 1;

		// regSizes[k+1]: the number of data that belong to region k
		// rid == -1, then regSizes[0] counts for it
		int[] regSizes = new int[K+1];

		// We count the number of data in each region
		regSizes[0] = 0;
		// Counting goes to index rid+1, so regSizes[0] collects the rid == -1 data and region k
		// lands in slot k+1. Ids below -1 or an empty input are out of range here.
		for (int i = 0; i < n; i++)
			regSizes[dataRegionIDs[i]+1]++;
		// and then the start index of each region
		for (int r = 1; r < regSizes.length; r++)
			regSizes[r] += regSizes[r-1];

		// The unassigned data are never written, so these leading slots stay -1. The array must
		// hold at least n entries.
		Arrays.fill(regionDataIDs, -1);
		int missingCnt = 0;
		try {
			for (int i = 0; i < n; i++) {
				int rid = dataRegionIDs[i];

				if (rid == -1) {
					missingCnt++;
					continue;
				}

				// A slot that is already filled means two data mapped to one position, which only
				// happens when the counts do not match the ids.
				if (regionDataIDs[regSizes[rid]] != -1) {
					throw new Exception("Something wrong !!!");
				}

				regionDataIDs[regSizes[rid]] = i;
				// Each filled slot moves that region's cursor on, so afterwards regSizes[r] is the
				// end of region r. For {1,-1,0,1} the result is [2,4,4] with regionDataIDs =
				// {-1,2,0,3}.
				regSizes[rid]++;
			}
		}
		catch (Exception ee) {
			ee.printStackTrace();
		}

		// Shift the end positions back into start positions
		for (int i = regSizes.length-1; i > 0; i--)
			regSizes[i] = regSizes[i-1];
		// After the shift, regIdx[r] is the start of region r again and regIdx[0] is the size of
		// the -1 block. The example gives [1,2,4].
		regSizes[0] = missingCnt;

		return regSizes;
	}

	/**
	 * Gives a dBASE field name (at most 10 characters) that none of the first count names holds:
	 * a repeated name gets a number, e.g. a second "Sum_popula" becomes "Sum_popul1".
	 */
	public static String uniqueFieldName(String name, String[] names, int count) {
		String base = name;
		int n = 1;
		while (Arrays.asList(names).subList(0, count).contains(name)) {
			String suffix = Integer.toString(n++);
			name = base.substring(0, Math.min(base.length(), 10 - suffix.length())) + suffix;
		}
		return name;
	}

	/**
	 * 
	 * @param memberAreas
	 * @param reg              An integer array [0 .. N-1] of region ids (since each data point belongs to one region, N = memberAreas.length)
	 * @param countK           the number of regions
	 */
	public static Area[] extractRegionShapes(Area[] memberAreas, int[] reg, int countK) {
		Area[] tempArea = new Area[countK];
		for (int a = 0; a < tempArea.length; a++)
			tempArea[a] = new Area();

		// Every reg[i] must lie in [0, countK-1]. A -1 entry is not accepted here.
		for (int i = 0; i < memberAreas.length; i++) {
			tempArea[reg[i]].add(memberAreas[i]);
		}

		return tempArea;
	}

	/**
	 * 
	 * @param memberAreas
	 * @param dataIdsGroupedByRegion: the data ids grouped by region (returned by the "parseRegionResult" function)
	 * @param regIdx: the start index of each region (returned by the "parseRegionResult" function)
	 */
	public static Area[] extractRegionShapes(Area[] memberAreas, int[] dataIdsGroupedByRegion, int[] regIdx) {
		int count = regIdx.length - 1;
		Area[] tempArea = new Area[count];
		int dataid = -1;
		for (int r = 0; r < count; r++) {
			tempArea[r] = new Area();
			// Region r spans [regIdx[r], regIdx[r+1]). The -1 block before regIdx[0] is never
			// read.
			for (int i = regIdx[r]; i < regIdx[r+1]; i++) {
				dataid = dataIdsGroupedByRegion[i];
				tempArea[r].add(memberAreas[dataid]);
			}
		}

		return tempArea;
	}

	/**
	 * Builds the region shapes of several levels of a (hierarchical) regionalization result.
	 *
	 * The units that share the same region ids on all selected levels are first merged into sub-regions,
	 * and the region shape of each level is then merged from these sub-regions instead of from the single units.
	 * 
	 * @param unitAreas            Represent the geographic areas of original data points
	 * @param regionalizationResult    The region IDs of each data point on each level
	 * @param selectedLevels        The (1-based) levels included in this task, all levels when null
	 * @return the region shapes, one array per selected level
	 */
	public static Area[][] extractShapesFaster(Area[] unitAreas, int[][] regionalizationResult, Integer[] selectedLevels) {
		int n = regionalizationResult.length;
		int[] levels;
		if (selectedLevels == null) {
			levels = new int[regionalizationResult[0].length];
			for (int i = 0; i < regionalizationResult[0].length; i++)
				levels[i] = i;
		}
		else {
			// The selected levels are 1-based and become 0-based column indices.
			levels = new int[selectedLevels.length];
			for (int i = 0; i < selectedLevels.length; i++)
				levels[i] = selectedLevels[i] - 1;
		}

		int numLayers = levels.length;

		String[] strCodes = new String[n];
		for (int i = 0; i < n; i++) {
			// The ids of all selected levels are joined with spaces. Without the separator, levels
			// (1,12) and (11,2) would both read "112". Only equality of codes matters, not their
			// numeric order.
			strCodes[i] = Integer.toString(regionalizationResult[i][levels[0]]);
			for (int j = 1; j < numLayers; j++)
				strCodes[i] += " " + Integer.toString(regionalizationResult[i][levels[j]]);
		}

		SortableStringWithID[] stringCodeWithIDs = new SortableStringWithID[strCodes.length];
		for (int i = 0; i < stringCodeWithIDs.length; i++)
			stringCodeWithIDs[i] = new SortableStringWithID(strCodes[i], i);

		Arrays.sort(stringCodeWithIDs);

		int region = 0;
		// After sorting, equal codes are adjacent, so each run gets one sub-region id. The last
		// element is handled after the loop, which needs at least one data point.
		for (int i = 0; i < stringCodeWithIDs.length - 1; i++) {
			stringCodeWithIDs[i].setID2(region);
			if (stringCodeWithIDs[i].getVal().compareTo(stringCodeWithIDs[i+1].getVal()) != 0)
				region++;
			// The code is replaced by the data id so that the second sort can restore the original
			// order.
			stringCodeWithIDs[i].setVal(new Integer(stringCodeWithIDs[i].getId()));
		}
		stringCodeWithIDs[stringCodeWithIDs.length-1].setID2(region);
		stringCodeWithIDs[stringCodeWithIDs.length-1].setVal(new Integer(
				stringCodeWithIDs[stringCodeWithIDs.length-1].getId()));

		int maxSubRegionID = region;

		// Sort back into the original data order
		Arrays.sort(stringCodeWithIDs);

		int[] subRegionIDsOriginalDataOrder = new int[stringCodeWithIDs.length];
		for (int a = 0; a < stringCodeWithIDs.length; a++)
			subRegionIDsOriginalDataOrder[a] = stringCodeWithIDs[a].getID2();

		Area[] subRegions = new Area[maxSubRegionID+1];
		for (int i = 0; i < subRegions.length; i++)
			subRegions[i] = new Area();

		// A sub-region shares one region id on every selected level, so each level's shapes can be
		// built as unions of sub-regions instead of single units.
		for (int i = 0; i < n; i++)
			subRegions[subRegionIDsOriginalDataOrder[i]].add(unitAreas[i]);

		int[] dataRegIDs = new int[n];
		int[] regionDataIDs = new int[n];
		Area[][] layerRegionShapes = new Area[numLayers][];
		for (int j = 0; j < numLayers; j++) {
			for (int i = 0; i < n; i++)
				dataRegIDs[i] = regionalizationResult[i][levels[j]];

			int[] regStartIdx = parseRegionResult(dataRegIDs, regionDataIDs);

			// Data ids are turned into sub-region ids. Units without a region on this level keep
			// -1 and are skipped by regIdx.
			for (int i = 0; i < n; i++) {
				if (regionDataIDs[i] != -1)
					regionDataIDs[i] = subRegionIDsOriginalDataOrder[regionDataIDs[i]];
			}

			layerRegionShapes[j] = extractRegionShapesBySubRegions(subRegions, regionDataIDs, regStartIdx);
		}

		return layerRegionShapes;
	}

	private static Area[] extractRegionShapesBySubRegions(Area[] subAreas, int[] subregIdsGroupedByRegion, int[] regIdx) {
		// Many data ids map to the same sub-region. Since a sub-region lies inside one region per
		// level, the first region that reaches it is the right one, and adding it again would only
		// repeat the union.
		boolean[] added = new boolean[subAreas.length];
		Arrays.fill(added, false);
		int count = regIdx.length - 1;
		Area[] tempArea = new Area[count];
		int dataid = -1;
		for (int r = 0; r < count; r++) {
			tempArea[r] = new Area();
			for (int i = regIdx[r]; i < regIdx[r+1]; i++) {
				dataid = subregIdsGroupedByRegion[i];
				// each sub-region is added only once
				if (!added[dataid]) {
					tempArea[r].add(subAreas[dataid]);
					added[dataid] = true;
				}
			}
		}

		return tempArea;
	}

	/**
	 * Merge (i.e. add one area to another) the seed area and all its connected areas that belong to the same region as the seed.
	 * 
	 * @param stack
	 * @param regArea
	 * @param seed
	 * @param flags
	 * @param memberAreas
	 * @param neighbors
	 * @param regIds
	 */
	private static void mergeRegion(LargeStack stack, Area regArea, int seed, boolean[] flags, Area[] memberAreas, Vector[] neighbors, int[] regIds) {
		int neighbor, nn;

		// The stack replaces recursion. Every pushed unit shares the seed's region id, so later
		// comparisons still test against the original region.
		while (true) {
			nn = neighbors[seed].size();

			// Find out all the neighbors of 'seed' and extend the region if possible
			for (int i = 0; i < nn; i++) {
				neighbor = ((Integer)neighbors[seed].elementAt(i)).intValue();

				// The seed itself is never flagged or added here. The caller has to do both first,
				// otherwise the seed is added again when it is reached back through a neighbor.
				if (regIds[seed] != regIds[neighbor] || flags[neighbor])
					continue;

				regArea.add(memberAreas[neighbor]);
				flags[neighbor] = true;
				stack.pushIn(neighbor);
			}

			if (!stack.hasMoreObjects())
				break;

			seed = stack.popOut();
		}
	}

	private static void testimportContiguityToVector() {
		int[][] contiguity = new int[][]{
				{0,1},{0,2},{0,3},
				{1,0},{1,3},{1,4},
				{2,0},{2,4},
				{3,0},{3,1},{3,4},
				{4,1},{4,2},{4,3}
		};
		// This is the number of links, and it also sizes the neighbor array, which covers the node
		// ids 0 to 4.
		int rCnt = 14;

		// Now create the links in terms of their from nodes
		Vector[] nodeNeighbors = new Vector[rCnt];
		for (int i = 0; i < rCnt; i++)
			nodeNeighbors[i] = new Vector();

		for (int i = 0; i < rCnt; i++) {
			try {
				nodeNeighbors[contiguity[i][0]].add(Integer.valueOf(contiguity[i][1]));
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	private void aggregateCountiesToStates(File fileCountyFlows, File fileStateAsRegions) {
		SystemOutput.println("County flows: " + fileCountyFlows.getName());
		ReadCSVFile flowCSV = new ReadCSVFile(fileCountyFlows, true);

		SystemOutput.println("State as regions: " + fileStateAsRegions.getName());
		ReadCSVFile stateAsRegionsCSV = new ReadCSVFile(fileStateAsRegions, true);
		
		int rCnt = flowCSV.rowCount;
		int cCnt = flowCSV.colCount;
		
		flowStatesTable = new double[rCntStates][cCntStates];
		
		int fromstate, tostate;
		for (int i = 0; i < rCnt; i++) {
			for (int j = 1; j < cCnt; j++) {
				try {
					if (flowCSV.values[i][j] == null)
						continue;
						
					// Row i of the flow file is the same county as row i of the states file.
					// Column j is county j-1 because column 0 holds the row label.
					fromstate = Integer.parseInt(stateAsRegionsCSV.values[i][1]);
					tostate = Integer.parseInt(stateAsRegionsCSV.values[j-1][1]);
					// State ids are 1-based and must not exceed the fixed 49 states.
					flowStatesTable[fromstate-1][tostate-1] += Integer.parseInt(flowCSV.values[i][j]);
				}
				catch (Exception ee) {
					// A bad cell is logged and skipped, and the remaining cells are still summed.
					SystemOutput.error("row=" + (i+1) + ", col=" + j + ", value=" + flowCSV.values[i][j] + "," + flowCSV.values[i][j-1]);
					ee.printStackTrace();
				}
				
			}
		}
		
		String[] colNames = new String[rCntStates + 1];
		String[] rowNames = new String[rCntStates];
		for (int a = 0; a < rCntStates; a++) {
			for (int b = 0; b < cCntStates; b++)
				System.out.print(flowStatesTable[a][b] + "\t");
			System.out.print("\n");
			colNames[a] = Integer.toString(a-1);
			rowNames[a] = Integer.toString(a);
		}
		colNames[rCntStates] = Integer.toString(rCntStates - 1);
		ReadCSVFile.writeToCSV(colNames, rowNames, flowStatesTable, "C:\\analyst\\work\\data\\migrationdata\\continental_state_Migrationflows.csv");
	}
	
	private static int rCntStates = 49, cCntStates = 49;
	private double[][] flowStatesTable;
	
	public static boolean isHierarchy(int[][] regResult) {
		if (regResult == null)
			return false;
		
		// Column 0 is the top level. Each later column must nest inside the column before it.
		if (regResult[0] != null && regResult[0].length == 1)
			return false;
		
		// Region ids must be non-negative, since they index superRegID and -999 marks an unseen
		// region.
		int maxID = -999;
		for (int j = 1; j < regResult[0].length; j++) {
			for (int i = 0; i < regResult.length; i++) {
				if (regResult[i][j] > maxID)
					maxID = regResult[i][j];
			}
		}
		
		int[] superRegID = new int[maxID+1];
		
		// every region of a level must lie inside a single region of the level above
		for (int j = 1; j < regResult[0].length; j++) {
			Arrays.fill(superRegID, -999);
			for (int i = 0; i < regResult.length; i++) {
				int regID = regResult[i][j];
				// The first unit seen fixes the parent of this region, and any later unit with
				// another parent breaks the hierarchy.
				if (superRegID[regID] == -999)
					superRegID[regID] = regResult[i][j-1];
				else if (superRegID[regID] != regResult[i][j-1]) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static void main(String[] args) {
		JFileChooser chooser = new JFileChooser("C:\\analyst\\work\\data\\migrationdata\\");
		
		MyFileFilter flowfilter = new MyFileFilter("csv", "comma separated file");
		MyFileFilter statesasregfilter = new MyFileFilter("csv", "comma separated file");
		
		chooser.setDialogTitle("Please choose the county flow data (.csv)");
		chooser.setFileFilter(flowfilter);
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File fileCountyFlows = chooser.getSelectedFile();
		if (!fileCountyFlows.getName().endsWith(".csv")) {
			SystemOutput.error("Choose the county flow data wrong");
			return;
		}
		
		chooser.setDialogTitle("Please choose the states as regions data (.csv)");
		chooser.setFileFilter(statesasregfilter);
		returnVal = chooser.showOpenDialog(null);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File fileStatesAsRegions = chooser.getSelectedFile();
		if (!fileStatesAsRegions.getName().endsWith(".csv")) {
			SystemOutput.error("Wrong states as regions file type");
			return;
		}
		
		RegUtil regtest = new RegUtil();
		regtest.aggregateCountiesToStates(fileCountyFlows, fileStatesAsRegions);
	}
	
}
