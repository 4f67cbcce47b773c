/*
 * Turns a regionalization result into map layers and a small control panel. setData must run
 * first: it merges unit shapes into one Area per region for each level, builds tree-edge layers
 * between unit centroids, puts one region layer and one tree layer on the map, colors the regions,
 * and builds the check boxes and level combo box. The toggles, setRegionShown and saveAggregation
 * then read the map, regionlayers, linelayers, regions, reglayerId and linelayerId that setData
 * left behind. Region colors come from setRegLayersColor, which either matches each region's mean
 * smoothed vector to its nearest SOM cell or classifies a univariate mean against class breaks.
 */
package edu.sc.geography.regionalization.tgisui;

import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;
import edu.sc.geography.SOM.SOMCell;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.map.Layer;
import edu.sc.geography.map.LayerPolyLine;
import edu.sc.geography.map.LayerPolygon;
import edu.sc.geography.map.Map;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.classification.JenkOptimization;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.util.ColorSetting;
import edu.sc.geography.util.DualListBox;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.geotools.data.shapefile.shp.ShapeType;

public class RegionhutestExplorerMVc extends JPanel {

	private static final long serialVersionUID = -747391298488056132L;
	/**
	 * Nine colors ordered from red to blue; callers index them from the end, so class 0 gets index
	 * 8 and class 8 gets index 0.
	 */
	private Color[] redbluecolors = {new Color(215,48,39),new Color(244,109,67),new Color(253,174,97),
			new Color(254,224,144),new Color(255,255,191),new Color(224,243,248),new Color(171,217,233),
			new Color(116,173,209),new Color(69,117,180)};	
	private RegionalizationUIc regui;
	/**
	 * One row per unit and one column per level, holding the unit's region ID at that level;
	 * setRegLayersColor and saveAggregation read column count-1 for a level with count regions, so
	 * they rely on column j holding j+1 regions.
	 */
	private int[][] regResult;
	private DefaultListModel valueListModel = new DefaultListModel();
	private JList regionList = new JList(valueListModel);
	private JCheckBox unitBox, treeBox, layerColorBox, layerBox, soBox;
	private String[] regCntVariables;
	/**
	 * Region count of each shown level, in the same order as the combo box entries and as regions.
	 */
	private int[] regCnt;
	private JComboBox regCntOptions;
	/**
	 * regions[level position][region ID] is the merged outline of that region.
	 */
	private Area[][] regions;
	private Layer[] regionlayers, linelayers;
	private Map map;
	/**
	 * -1 means the layer is not yet on the map; the toggle methods do nothing until setData sets
	 * these ids.
	 */
	private int reglayerId = -1, mxK = -1, linelayerId=-1;
	private JColorChooser ch;
	protected int [][][]regTreeID;//the tree information for every possible region structure
	private DualListBox dual;
	/**
	 * Level numbers start at 1 and index into regResult columns as level minus 1.
	 */
	public Integer[] selectedLevels;
	public Integer[] selectedAttIndex;
	public String[] selectedAttNames;
	private JDialog levelChooser;
	private JDialog attributeChooser;
	private HashMap<String, Integer> attNameToIndex;// map attribute names to attribute indices
	private boolean loadedFromFile = false;
	public JPanel resultPanel;
	private REDCAPc redcap;
	
	/**
	 * Stored by setShowTree and applied only at the end of setData, once the tree layer exists.
	 */
	private boolean bShowTree = false; 
	
	/**
	 * Every change in the color chooser recolors the boundaries of all region layers at once;
	 * regionBoundaryColor shows this chooser in a dialog.
	 */
	public RegionhutestExplorerMVc(RegionalizationUIc regui) {
		this.regui = regui;
		ch = new JColorChooser();
		ch.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setRegionBoundaryColor(ch.getColor());
			}
		});
	}
	
	JFileChooser chooser = new JFileChooser("c:/_DATA/");

	private DataSetByInstances dataOriginal;

	/**
	 * result_region_id is a region count, not an ID; it picks column result_region_id-1 of
	 * regResult and returns one color per region. colorType is fixed at 1, so univariate data uses
	 * the shared classifier breaks and multivariate data uses SOM cell colors.
	 */
	private Color[] setRegLayersColor(int result_region_id) {
		Color region_colors[] = new Color[result_region_id];
		double rate[]  = new double[result_region_id];

		
		int temp_id = 0;
		int slden = regui.dataused[0].getNumOfDimensions();
		int colorType = 1; //0: jenk; 1: SOM color; 2: bivariate

		float[][] vector = new float[result_region_id][slden];
		if (colorType == 2) {
			Color maincolor[] = map.getLayerColors(redcap.getDataMapLayerID());
			int region_RGB[][] = new int[3][result_region_id];
			
		} else {
			// Multivariate case: sums each unit's smoothed vector into its region, then divides by
			// the unit count to get the region's mean vector.
			if (!redcap.univariate && colorType != 0) {
				double[] count = new double[result_region_id];
				for (int i = 0; i < regui.dataused.length; i++) {
					temp_id = regResult[i][result_region_id - 1];
					float[] temp_vector = regui.datausedSmoothed[i].getVector();
					for (int j = 0; j < slden; j++) {
						vector[temp_id][j] += temp_vector[j];
					}
					count[temp_id]++;
				}
				for (int i = 0; i < result_region_id; i++) {
					for (int j = 0; j < vector[i].length; j++) {
						vector[i][j] = (float) (vector[i][j] / count[i]);
					}
				}
			}
			else {
				// Univariate case: every element of every unit in the region adds to both sum and
				// count, so rate is the mean over all elements; e.g., one-dimensional units with
				// values 3 and 5 give rate 4.
				double temp_var[] = new double[result_region_id];
				double count[] = new double[result_region_id];
				for (int i = 0; i < regui.dataused.length; i++) {
					temp_id = regResult[i][result_region_id - 1];
					for (int j = 0; j < slden; j++) {
						temp_var[temp_id] += regui.datausedSmoothed[i].getElement(j);
						count[temp_id]++;
					}
				}
				for (int i = 0; i < result_region_id; i++) {
					rate[i] = temp_var[i]/count[i];
				}
			}
		}
		if (colorType == 1) {
			if (redcap.univariate) {
				// Classes come from the same breaks the univariate classifier uses, so region
				// colors line up with its classes.
				double[] breaks = redcap.uvclassification.getBreaks();
				for (int i = 0; i < result_region_id; i++) {
					int classid = findClassID(rate[i], breaks);
					region_colors[i] = redbluecolors[redbluecolors.length
							- classid - 1];
				}
				return region_colors;
			} else {
				SOMCell[] somcells = redcap.somvis.getDenseSOMCells();
				region_colors = assignDataToSOMCells(somcells, vector);
			}

		} else if (colorType == 0) {
			double[] breaks = JenkOptimization.getBreaks(rate, 9);
			for (int i = 0; i < result_region_id; i++) {
				int classid = findClassID(rate[i], breaks);
				region_colors[i] = redbluecolors[redbluecolors.length
						- classid - 1];
			}
			return region_colors;
		}
		return region_colors;
	}

	/**
	 * For each region vector, finds the SOM cell with the smallest squared distance and takes that
	 * cell's color; mindiff is reset per region so earlier regions do not affect later ones.
	 */
	private Color[] assignDataToSOMCells(SOMCell[] somcells, float[][] vector) {
		int datalen = vector.length;
		int somlen = somcells.length;
		double mindiff = Float.MAX_VALUE;

		Color[] color = new Color[datalen];
		for (int data = 0; data < datalen; data++) {
			mindiff = Float.MAX_VALUE;
			SOMCell winner = null;
			for (int som = 0; som < somlen; som++) {
				double diff = calEuclideanDistanceTo(somcells[som], vector[data]);
				if (diff < mindiff) {
					mindiff = diff;
					winner = somcells[som];
				}
				System.out.println(somcells[som].vector);
			}
			// winner stays null when somcells is empty or no distance is below Float.MAX_VALUE
			// (NaN distances never compare smaller); that region's color is then left null.
			if (winner == null){
				try {
					throw new Exception("no winner !!! that's weird. ");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			} else {
				color[data] = winner.color;
			}
		}
		return color;
	}
	
	/**
	 * Compares only the dimensions the cell carries: dimensions[i] says which element of vector
	 * lines up with sc.vector[i]. No square root is taken, which keeps the nearest-cell ordering.
	 * Example: dimensions {0,2}, cell {1,1}, vector {2,9,3} gives (2-1)^2 + (3-1)^2 = 5.
	 */
	public double calEuclideanDistanceTo(SOMCell sc, float[] vector) {
		// squared euclidean distance
		float difference = 0f;
		int[] dimensions = sc.getDimensions();
		int dim = sc.getDimensionality();
		float[] vs = vector;
		for (int i = 0; i < dim; i++) {
			int d = dimensions[i];
			double diff = (vs[d] - sc.vector[i]);
			difference += diff * diff;
		}		
		return difference;
	}
	
	/**
	 * Returns the first class whose break is at least value; values above every break fall in the
	 * last class. With breaks {1,2,3}: 2 gives 1, 2.5 gives 2, 7 gives 2.
	 */
	private int findClassID(double value, double[] breaks) {
		for (int i = 0; i < breaks.length; i++) {
			if (!(value > breaks[i])) {
				return i;
			}
		}
		return breaks.length - 1;
	}

	/**
	 * Saves the level chosen in the combo box as polygons plus a table of per-region sums and
	 * averages of attributes the user picks; suffix only shapes the default file name.
	 */
	protected void saveAggregation(String suffix) {
		int regIdx = regCntOptions.getSelectedIndex();
		int regNum = regCnt[regIdx];
		
		MyFileFilter regShpFilter = new MyFileFilter("shp",
				"regionalization file as a shp");
		File file = new File(chooser.getCurrentDirectory() + "/region" + suffix + "_reg" +Integer.toString(regIdx+1) );
		chooser.setDialogTitle("Save shapes of regions");
		chooser.setFileFilter(regShpFilter);
		chooser.setSelectedFile(file);
		String basePath;
		// Shows the save dialog until the user picks a name whose .shp does not exist yet, or
		// cancels, which returns without writing anything.
		while (true) {
			int returnVal = chooser.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				file = chooser.getSelectedFile();
				basePath = file.getAbsolutePath();
				// Any extension is dropped so both writers below get the same base path.
				int idx = basePath.lastIndexOf('.');
				if (idx > 0) {
					basePath = basePath.substring(0, idx);
				}
				file = new File(basePath + ".shp");
				if (file.exists()) {
					JOptionPane.showMessageDialog(chooser, "File: "
							+ file.getName() + " already exist!");
					continue;
				}
			} else {
				return;
			}
			break;
		}
		try {
			JFrame frame = (JFrame) SwingUtilities.getRoot(this);
			// The dialog is modal, so setVisible(true) further down blocks until OK or Cancel
			// hides it; the listeners set selectedAttIndex, which the code after the dialog reads.
			attributeChooser = new JDialog(frame,
					"Choose attributes", true);
			attributeChooser.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			
			c.weighty = 0.1;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			JLabel warningLabel = new JLabel(
					"<html>The sum and average of attributes will be saved for each region. <br>Please choose the attributes you need:</html>");
			attributeChooser.add(warningLabel, c);

			dual = new DualListBox(true);
			dual.setListBackground(ColorSetting.background);
			dual.setListForeground(ColorSetting.labelcolor);
			dual.setDestinationChoicesTitle("Selected attributes ");
			dual.setSourceChoicesTitle("Available attributes");
			int attCnt = dataOriginal.getDimSize();
			String[] attOption = new String[attCnt];
			// Maps the names shown in the list back to attribute indices; if two attributes share
			// a name, the later index wins.
			attNameToIndex =new HashMap(attCnt);
			for (int i=0;i<attCnt;i++){
				attOption[i]=dataOriginal.getAttNames()[i];
				attNameToIndex.put(attOption[i], i);
			}
			dual.addSourceElements(attOption);
			c.weighty = 1;
			c.gridx = 0;
			c.gridy = 1;

			c.fill = GridBagConstraints.BOTH;
			attributeChooser.add(dual, c);
			JPanel attControlPanel = new JPanel();

			JButton okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// An empty selection keeps the dialog open with a message, so a closed dialog
					// after OK always has at least one attribute.
					Object[] selectedElements = dual.getSelectedElements();
					if (selectedElements.length != 0) {
						selectedAttIndex = new Integer[selectedElements.length];
						selectedAttNames = new String[selectedElements.length];
						for (int i = 0; i < selectedAttIndex.length; i++){
							selectedAttNames[i] = (String) selectedElements[i];
							selectedAttIndex[i] = attNameToIndex
							.get(selectedAttNames[i]);
						}
						attributeChooser.setVisible(false);
					} else {
						JOptionPane.showMessageDialog(attributeChooser,
								"Please choose and add attribute(s)");
					}
				}
			});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectedAttIndex = null;
					attributeChooser.setVisible(false);
				}
			});
			attControlPanel.add(okButton);
			attControlPanel.add(cancelButton);

			c.weighty = 0.1;
			c.gridx = 0;
			c.gridy = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			attributeChooser.add(attControlPanel, c);

			attributeChooser.setBounds(300, 300, 320, 400);
			attributeChooser.setResizable(false);			
			attributeChooser.setVisible(true);
			
			if (selectedAttIndex == null){
				return;
			}else{
				int selectedAttCnt = selectedAttIndex.length;
				// Sums use column regNum-1 of regResult and assume unit row i matches instance i
				// of dataOriginal. Averages divide by the unit count; e.g., a region with units
				// valued 2 and 4 gets sum 6 and average 3.
				double[][] attSum = new double[regNum][selectedAttCnt];
				double[][] attAvg = new double[regNum][selectedAttCnt];
				for (int i=0;i<regNum;i++){
					Arrays.fill(attSum[i], 0d);
				}
				int[] unitCnt = new int[regNum];
				for (int i=0;i<regResult.length;i++){
					int regId = regResult[i][regNum-1];
					unitCnt[regId]++;
					for (int j=0;j<selectedAttCnt;j++){
						attSum[regId][j]+=dataOriginal.getInstance(i).getOriginalElementValue(selectedAttIndex[j]);
					}
				}
				for (int i=0;i<regNum;i++){
					for (int j=0;j<selectedAttCnt;j++){
						attAvg[i][j]=attSum[i][j]/unitCnt[i];
					}
				}
				// Shapes are taken by combo position, and record i is region ID i, so polygon
				// order and record order must agree.
				Shape[] shapes=regions[regIdx];
				// Layout is regionID first, then a Sum_ and Avg_ pair per attribute at slots 2i+1
				// and 2i+2.
				String[] fieldNames= new String[selectedAttCnt*2+1];
				fieldNames[0]="regionID";
				for (int i=0; i<selectedAttCnt;i++){
					fieldNames[i*2+1]="Sum_"+selectedAttNames[i];
					fieldNames[i*2+2]="Avg_"+selectedAttNames[i];
					if (fieldNames[i*2+1].length()>10) fieldNames[i*2+1] = fieldNames[i*2+1].substring(0, 10); // max of 10 characters for the field header string limit
					if (fieldNames[i*2+2].length()>10) fieldNames[i*2+2] = fieldNames[i*2+2].substring(0, 10);
					// Truncation can make two names equal, e.g., Sum_populationA and
					// Sum_populationB both become Sum_popula, so each name goes through
					// RegUtil.uniqueFieldName with its slot.
					fieldNames[i*2+1] = RegUtil.uniqueFieldName(fieldNames[i*2+1], fieldNames, i*2+1);
					fieldNames[i*2+2] = RegUtil.uniqueFieldName(fieldNames[i*2+2], fieldNames, i*2+2);
				}
				Object[][] records=new Object[regNum][2*selectedAttCnt+1];
				for (int i =0;i<regNum;i++){
					records[i][0]=i;
					for (int j=0;j<selectedAttCnt;j++){
						records[i][2*j+1]=attSum[i][j];
						records[i][2*j+2]=attAvg[i][j];
					}
				}
				// Geometry and attribute table are written under the same base path, one polygon
				// per record.
				ShapefileDataReader.writeShapes(shapes, basePath,ShapeType.POLYGON);
				ShapefileDataReader.writeDbfData(fieldNames, records, basePath);
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Saving failed: " + e.getMessage());
		}
	}

	/**
	 * Copies in 1024-byte chunks; if either file cannot be opened it prints a message and ends the
	 * process with System.exit(0), while other I/O errors are only printed.
	 */
	private static void copyfile(String srFile, String dtFile) {
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			System.out.println("File copied.");
		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
			System.exit(0);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}		
	}

	/**
	 * Assumes map layer 0 is the unit polygon layer; any failure, such as a cast error, is
	 * ignored.
	 */
	protected void showPolygonBoundary(boolean b) {
		try {
			LayerPolygon p = (LayerPolygon) map.getLayer(0);
			p.setDrawBoundary(b);
			map.repaint();
		} catch (Exception ex) {

		}
	}

	/**
	 * Univariate data is reclassified into 9 classes from smoothed or raw cells; multivariate data
	 * replaces the SOM's data cells and restarts training. Exceptions are ignored.
	 */
	protected void showSmoothedRate(boolean b) {
		try {
			if (redcap.univariate){
				BasicInstance[] tempSD;
				if (b){
					tempSD = redcap.instancesToEntries.getSmoothedDataCells();
				}else{
					tempSD = redcap.instancesToEntries.getDataCells();
				}
				redcap.uvclassification.setData(tempSD,0,9);
					
			}else{
				if (b) {
					redcap.somvis.setDataCells(redcap.instancesToEntries
							.getSmoothedDataCells());
				} else {
					redcap.somvis.setDataCells(redcap.instancesToEntries
						.getDataCells());
				}
				redcap.somumat.startTraining();
			}
		} catch (Exception e) {
		}		
	}

	public void setData(Map map, Shape[] shps, 
			int[][] reg_result, DataSetByInstances dataoriginal, 
			boolean loadedFromFile, 
			SystemOutputNonstatic output, 
			int [][][]regTreeID,
			REDCAPc redcap) {
		this.map = map;
		regResult = reg_result;
		this.dataOriginal= dataoriginal;
		this.loadedFromFile = loadedFromFile;
		this.regTreeID= regTreeID;
		// Each unit shape becomes an Area so units can be merged into regions and their centroids
		// taken.
		Area[] shapesAsArea = new Area[shps.length];
		this.redcap = redcap;
		System.out.println("Extracting region boundaries....");
		System.out.flush();
		for (int i = 0; i < shps.length; i++){
			shapesAsArea[i] = new Area(shps[i]);
		}
		long startTime = System.currentTimeMillis();
		// set the regions based on the results
		if (isHierarchy(regResult)&&regResult[0].length <= 100) {
			// progress dialog
			regui.progressDlg.setVisible(true);
			System.out.println("The regions are hierarchical");
			// Region count per level is the largest ID plus one, which assumes IDs run from 0 with
			// no gaps.
			int[] regNum = new int[regResult[0].length];
			for (int j = 0; j < regResult[0].length; j++) {

				int maxID = 0;
				for (int i = 0; i < regResult.length; i++) {
					if (regResult[i][j] > maxID) {
						maxID = regResult[i][j];
					}
				}
				regNum[j] = maxID + 1;
			}

			mxK = regResult[0].length;
			regions = new Area[mxK][];
			int[] column = new int[shps.length];
			for (int i = 0; i < shps.length; i++) {
				column[i] = regResult[i][mxK - 1];
		}

			// Only the finest level is merged from unit shapes; each coarser level below is merged
			// from the level above it.
			Area[] mxKRegions = RegUtil.extractRegionShapes(
					shapesAsArea, column, regNum[mxK - 1]);

			regions[mxK - 1] = mxKRegions;
			output.print(".");
		// now combine shapes
		for (int r = mxK - 2; r >= 0; r--) {
			// For level r, keeps one unit row per region of level r+1; because levels nest, any
			// unit of that region carries the same level-r ID. The scan stops once every region
			// has a row.
			int[][] newregresult = new int[regNum[r + 1]][];
			int count = 0;
			for (int i = 0; i < shps.length; i++) {
				if (newregresult[regResult[i][r + 1]] == null) {
					newregresult[regResult[i][r + 1]] = regResult[i];
					count++;
					if (count == newregresult.length) {
						break;
					}
				}
			}
			// column[k] becomes the level-r parent of region k at level r+1, so the next call
			// merges the r+1 region areas, not the many unit shapes.
			for (int i = 0; i < newregresult.length; i++) {
				column[i] = newregresult[i][r];
				}
				Area[] regionsAsArea = new Area[r + 1];
				regionsAsArea = RegUtil.extractRegionShapes(
						regions[r + 1], column, regNum[r]);
				regions[r] = regionsAsArea;
				output.print(".");
			}
			// Every level is shown, numbered from 1.
			selectedLevels = new Integer[regResult[0].length];
			for (int i = 0; i < regResult[0].length; i++)
				selectedLevels[i] = i + 1;
		} else {
			int maxLevel = regResult[0].length;
			// Results with more than 100 levels that were just computed ask the user which levels
			// to extract; Cancel returns before the progress dialog opens and leaves the map as it
			// was.
			if (!this.loadedFromFile && (regResult[0].length > 100)){				
				
				JFrame frame = (JFrame) SwingUtilities.getRoot(this);
				levelChooser = new JDialog(frame,
						"Choose levels", true);
				levelChooser.setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				
				c.weighty = 0.1;
				c.gridx = 0;
				c.gridy = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				JLabel warningLabel = new JLabel(
						"<html><b>Warning</b>: it takes a long time to extract the <br> shapes for all the levels of regionalization.<br> Please only choose the levels you need:</html>");
				levelChooser.add(warningLabel, c);

				dual = new DualListBox(false);
				dual.setListBackground(ColorSetting.background);
				dual.setListForeground(ColorSetting.labelcolor);
				dual.setDestinationChoicesTitle("Selected levels ");
				dual.setSourceChoicesTitle("Available levels");
				Integer[] levelOption = new Integer[maxLevel];
				for (int i = 0; i < maxLevel; i++)
					levelOption[i] = i + 1;
				dual.addSourceElements(levelOption);
				c.weighty = 1;
				c.gridx = 0;
				c.gridy = 1;

				c.fill = GridBagConstraints.BOTH;
				levelChooser.add(dual, c);
				JPanel levelControlPanel = new JPanel();

				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Object[] selectedElements = dual
								.getSelectedElements();
						if (selectedElements.length != 0) {
							selectedLevels = new Integer[selectedElements.length];

							for (int i = 0; i < selectedLevels.length; i++)
								selectedLevels[i] = (Integer) selectedElements[i];
							levelChooser.setVisible(false);
						} else {
							JOptionPane.showMessageDialog(null,
									"Please select at least one level");
						}
					}
				});


				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						selectedLevels = null;
						levelChooser.setVisible(false);
					}
				});
				levelControlPanel.add(okButton);
				levelControlPanel.add(cancelButton);

				c.weighty = 0.1;
				c.gridx = 0;
				c.gridy = 2;
				c.fill = GridBagConstraints.HORIZONTAL;
				levelChooser.add(levelControlPanel, c);

				levelChooser.setBounds(300, 300, 320, 400);
				levelChooser.setResizable(false);
				levelChooser.setVisible(true);
				if (selectedLevels == null) {
					return;
				}
			}
			else{
				selectedLevels = new Integer[regResult[0].length];
				for (int i = 0; i < regResult[0].length; i++)
					selectedLevels[i] = i + 1;
			}					
			regui.progressDlg.setVisible(true);
			// From here regions holds one entry per selected level, so combo indices are positions
			// in selectedLevels, not level numbers.
			mxK = selectedLevels.length;			
			regions =RegUtil.extractShapesFaster(shapesAsArea, regResult, selectedLevels);
		}
		// Unit centroids are the end points of tree edges.
		double[][] cen = MapUtil.getCentroids(shapesAsArea);
		
		// Without a tree, each level gets one zero-length edge from unit 0 to itself, so the tree
		// layers and toggle still exist.
		if (this.regTreeID==null){
			this.regTreeID = new int[regions.length][1][2];
			for (int i=0;i<this.regTreeID.length;i++){
				this.regTreeID[i][0][0]=0;
				this.regTreeID[i][0][1]=0;
			}
			System.out.println("No tree built at this time!");
			output.println("\nNo tree built at this time!");
		}
	
		// One polyline layer per tree level; an edge runs from the centroid of unit tempID[0] to
		// that of tempID[1]. A first ID of -1 leaves an empty path in its slot so positions stay
		// aligned.
		this.linelayers = new Layer[this.regTreeID.length];
		for (int r = 0; r < this.regTreeID.length; r++) {
			GeneralPath[] treeEdge = new GeneralPath[this.regTreeID[r].length];
			for (int i = 0; i < this.regTreeID[r].length; i++) {
				treeEdge[i] = new GeneralPath();
				int[] tempID = this.regTreeID[r][i];
				if(tempID[0] != -1){
					treeEdge[i].moveTo(cen[tempID[0]][0], cen[tempID[0]][1]);
					treeEdge[i].lineTo(cen[tempID[1]][0], cen[tempID[1]][1]);
				}				
			}
			linelayers[r] = new LayerPolyLine(treeEdge, 3);
			linelayers[r].setDrawColor(Color.green);
			linelayers[r].setDefaultLineWidth((float) 2.0);
		}

	
		long endTime = System.currentTimeMillis();
		System.out.println("Extracting boundaries takes: "
				+ (endTime - startTime) + " ms");

		// One polygon layer per region level, drawn as black outlines only; fill comes from the
		// colors set on the shown layer.
		regionlayers = new Layer[regions.length];

		for (int i = 0; i < regions.length; i++) {
			regionlayers[i] = new LayerPolygon(regions[i], 5);
			((LayerPolygon) regionlayers[i]).setFillColor(null);
			((LayerPolygon) regionlayers[i]).setDrawColor(Color.black);
			((LayerPolygon) regionlayers[i])
					.setDefaultLineWidth((float) 1.7);
		}
		// The first call adds the region and tree layers; later calls replace them in place, so
		// reglayerId and linelayerId stay valid for the toggles.
		// The tree of the last level; a result loaded from file may have fewer trees than levels.
		int treeIdx = Math.max(Math.min(regionlayers.length - 2, linelayers.length - 1), 0);
		// Example: with 5 region layers and 5 tree layers treeIdx = min(3, 4) = 3, the same layer
		// setRegionShown(4) picks; with one region layer it is max(-1, 0) = 0.
		if (reglayerId == -1) {
			reglayerId = map.addLayer(regionlayers[regionlayers.length - 1])
					.getId();
			linelayerId = map.addLayer(linelayers[treeIdx]).getId();
			LayerPolyLine p = (LayerPolyLine) map.getLayer(linelayerId);
			p.setVisible(false);
		} else {
			map.replaceLayer(regionlayers[regionlayers.length - 1], reglayerId);
			map.replaceLayer(linelayers[treeIdx], linelayerId);
			LayerPolyLine p = (LayerPolyLine) map.getLayer(linelayerId);
			p.setVisible(false);
		}

		// The finest shown level's shape count is its region count, which setRegLayersColor needs
		// to pick its column.
		int temp_v = regionlayers[regionlayers.length - 1].getShapes().length;
		Color colors[] = setRegLayersColor(temp_v);
		map.setLayerColors(colors, this.reglayerId);
		map.setIndicationLayer(this.reglayerId);
		System.out.println("Regionalization successfully finished. ");
		System.out.flush();
		
		JButton colorButton = new JButton("Boundary Color");
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				regionBoundaryColor();
			}
		});
		layerBox=new JCheckBox("Region Boundary");
		layerBox.setSelected(true);
		layerBox.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox)e.getSource()).isSelected();
				regionOnOff(b);
			}
		});
		layerColorBox=new JCheckBox("Region Color");
		layerColorBox.setSelected(true);
		layerColorBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox)e.getSource()).isSelected();
				regionColorOnOff(b);
			}
		});
		// Region fill starts on, so the map starts in pan mode with selection off, matching what
		// regionColorOnOff(true) sets.
		this.map.setSelectActionEnabled(false);
		this.map.panAction();
		unitBox=new JCheckBox("Unit Boundary");
		unitBox.setSelected(true);
		unitBox.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {			
				boolean b = ((JCheckBox)e.getSource()).isSelected();	
				showPolygonBoundary(b);
			}
		});
		soBox=new JCheckBox("Smoothed Rate");
		soBox.setSelected(true);
		soBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox)e.getSource()).isSelected();	
				showSmoothedRate(b);	
			}
		});
		// Smoother type 0 means no smoothing, so the smoothed toggle is unchecked and disabled.
		int smID=redcap.instancesToEntries.getSmootherType();
		if (smID == 0){
			soBox.setEnabled(false);
			soBox.setSelected(false);
		}
		
		treeBox=new JCheckBox("Tree");
		treeBox.setSelected(false);
		treeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox)e.getSource()).isSelected();
				showTree(b);
			}
		});
		// Applies the stored visibility now that the tree layer is on the map.
		showTree(bShowTree);
		
		// One combo entry per region level, labeled with its region count; the finest level is
		// selected to match the layer added above.
		regCntVariables = new String[mxK];
		regCnt = new int[mxK];
		for (int i = 0; i < regCntVariables.length; i++) {
			regCntVariables[i] = regions[i].length + " regions";
			regCnt[i] = regions[i].length;
		}
		regCntOptions = new JComboBox(regCntVariables);
		regCntOptions.setSelectedIndex(mxK - 1);
		regCntOptions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
				int idx = cb.getSelectedIndex();
				if (idx > mxK - 1) {
					JOptionPane
							.showMessageDialog(
									null,
									"the number of regions  must be less than the maximum number: "
											+ mxK, "Warning",
									JOptionPane.WARNING_MESSAGE);
				} else {
					setRegionShown(idx);
				}

			}
		});
		
		// setData can run again with a new result; the old panel is removed so controls do not
		// stack.
		if (resultPanel != null){
			this.remove(resultPanel);
		}
		resultPanel = new JPanel();
		Border b = BorderFactory.createTitledBorder("Result");
		resultPanel.setBorder(b);
		// Seven controls in a 2 by 6 grid.
		resultPanel.setLayout(new GridLayout(2, 6));
		resultPanel.add(soBox);
		resultPanel.add(unitBox);
		resultPanel.add(colorButton);
		resultPanel.add(layerColorBox);
		resultPanel.add(layerBox);
		resultPanel.add(treeBox); // built above with its listener
		resultPanel.add(regCntOptions);
		this.setLayout(new GridLayout(1, 1));
		this.setPreferredSize(new Dimension(450,70));
		this.add(resultPanel);
		this.validate();
	}	

	/**
	 * True when each region at level j has a single parent at level j-1, checked over all units;
	 * columns run from coarse to fine. Example: rows [0,0],[0,1],[0,1] nest, while [0,1],[1,1] do
	 * not, since region 1 gets parents 0 and 1. Null input or a single level gives false.
	 */
	private boolean isHierarchy(int[][] regResult) {
		if (regResult == null) {
			return false;
		}
		if (regResult[0] != null && regResult[0].length == 1) {
			return false;
		}
		
		// Largest ID over levels 1 and up sizes the parent table; -999 marks a region not seen
		// yet.
		int maxID = -999;
		for (int j = 1; j < regResult[0].length; j++) {
			for (int i = 0; i < regResult.length; i++) {
				if (regResult[i][j] > maxID) {
					maxID = regResult[i][j];
				}
			}
		}
		int[] superRegID = new int[maxID + 1];
		for (int j = 1; j < regResult[0].length; j++) {
			Arrays.fill(superRegID, -999);
			for (int i = 0; i < regResult.length; i++) {
				int regID = regResult[i][j];
				if (superRegID[regID] == -999) {
					superRegID[regID] = regResult[i][j - 1];
				} else if (superRegID[regID] != regResult[i][j - 1]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * idx is a level position, and the colors use that level's region count. The tree layer
	 * for level idx is linelayers[idx-1], with level 0 reusing linelayers[0].
	 */
	protected void setRegionShown(int idx) {
		// A negative index means nothing is selected.
		if(idx<0) return;
		// Colors are computed for this level's region count before its layer replaces the shown
		// one.
		Color colors[] = this.setRegLayersColor(regCnt[idx]);
		map.setLayerColors(colors, this.reglayerId);
		// The new layers take on the current fill and tree toggles so switching levels keeps the
		// user's choices.
		Layer l = map.replaceLayer(regionlayers[idx], reglayerId);
		Layer ll;
		if (idx==0)
			ll = map.replaceLayer(linelayers[0], linelayerId);
		else
			ll = map.replaceLayer(linelayers[idx-1], linelayerId);
		l.setFill(layerColorBox.isSelected());
		ll.setVisible(treeBox.isSelected());
	}

	/**
	 * Colors every level's layer, not only the shown one, so the color stays after switching
	 * levels.
	 */
	private void setRegionBoundaryColor(Color c) {
		if(this.regionlayers != null){
			for(int i = 0; i < regionlayers.length; i++){
				((LayerPolygon) regionlayers[i]).setDrawColor(c);
			}
			map.repaint();
		}
	}

	/**
	 * The list index is used directly as a region layer index.
	 */
	protected void regionSelected() {
		int idx = regionList.getSelectedIndex();
		if (idx < 0) {
			return;
		}
		map.replaceLayer(regionlayers[idx], reglayerId);
	}

	protected void regionOnOff(boolean b){
		if (this.reglayerId != -1) {
			LayerPolygon p = (LayerPolygon) map
					.getLayer(reglayerId);
			p.setDrawBoundary(b);
			map.repaint();
		}
	}
	
	protected void showTree(boolean b){
		if (this.linelayerId != -1) {
			LayerPolyLine p = (LayerPolyLine) map
					.getLayer(linelayerId);
			p.setVisible(b);
			map.repaint();
		}
	}
	
	/**
	 * Only stores the flag; it takes effect at the next setData.
	 */
	protected void setShowTree(boolean b){
		bShowTree=b;
	}
	
	/**
	 * Filled regions go with pan mode; unfilled ones turn selection on and switch the map to
	 * select mode.
	 */
	public void regionColorOnOff(boolean b){
		if (this.reglayerId != -1) {
			LayerPolygon p = (LayerPolygon) map
					.getLayer(reglayerId);
			p.setFill(b);
			map.setSelectActionEnabled(!b);
			if(b){
				map.panAction();
			}else{
				map.selectAction();
			}
			map.repaint();
		}
	}

	/**
	 * One dialog is reused for every call.
	 */
	JDialog dialog = new JDialog();

	protected void regionBoundaryColor() {
		// Removing before adding keeps a single chooser in the dialog however often it is opened.
		dialog.getContentPane().remove(ch);
		dialog.getContentPane().add(ch);
		dialog.setSize(new Dimension(300, 300));
		Point p = new Point(100, 30);
		SwingUtilities.convertPointToScreen(p, this);
		dialog.setLocation(p);
		dialog.setVisible(true);
	}
		
	/**
	 * Copy-on-write: add and remove change a clone and then swap it in, so a vector is never
	 * changed after it is assigned.
	 */
	private transient Vector selectionListeners;

	public synchronized void addSelectionListener(SelectionListener l) {
		// A listener already present is not added twice.
		Vector v = (selectionListeners == null) ? new Vector(2)
			: (Vector) selectionListeners.clone();
		if (!v.contains(l)) {
		v.addElement(l);
		selectionListeners = v;
		}
	}

	public Area[][] getRegionShp(){
		return regions;
	}
	
	public synchronized void removeSelectionListener(SelectionListener l) {
		if (selectionListeners != null && selectionListeners.contains(l)) {
		Vector v = (Vector) selectionListeners.clone();
		v.removeElement(l);
		selectionListeners = v;
		}
	}

	/**
	 * Reads the current vector once; since vectors are never changed after being assigned, adds or
	 * removes during the loop do not affect it.
	 */
	protected void fireSelectionChanged(SelectionEvent e) {
		if (selectionListeners != null) {
			Vector listeners = selectionListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((SelectionListener) listeners.elementAt(i)).selectionChanged(e);
			}
		}
	}

	/**
	 * Returns -1 when no region is selected.
	 */
	public int getSelctedRegionIndex() {
		int idx = this.regionList.getSelectedIndex();
		return idx;
	}


}
