/*
 * Shows the result of a multi-level regionalization on a shared map and lets the user browse,
 * style and export it. setData must be called first: it dissolves the unit shapes into region
 * polygons for each level, builds tree-edge line layers from unit centroids, installs one region
 * layer and one tree layer in the map, colors regions by p-value class, and builds the control
 * panel. Every later action reaches the map through the stored layer ids reglayerId and
 * linelayerId; before setData they are -1 and most handlers do nothing. The level combo box drives
 * setRegionShown, which swaps the shown layers. saveAggregation writes the currently chosen
 * level's regions, with per-region sums and averages of chosen attributes, to a shapefile.
 */
package edu.sc.geography.regionalization.aagui;

import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.map.Layer;
import edu.sc.geography.map.LayerPolyLine;
import edu.sc.geography.map.LayerPolygon;
import edu.sc.geography.map.Map;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.util.ColorSetting;
import edu.sc.geography.util.DualListBox;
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

public class RegionhutestExplorerMV extends JPanel  {

	
	private static final long serialVersionUID = -747391298488056132L;
	/**
	 * Supplies dataused, whose entries line up with the rows of regResult, and the progress dialog
	 * shown while shapes are extracted.
	 */
	private RegionalizationUIhutest regui;
	/**
	 * One row per unit and one column per level; each cell is the zero-based region ID of that
	 * unit at that level.
	 */
	private int[][] regResult;
	
	private DefaultListModel valueListModel;
	private JList regionList;
	private JCheckBox unitBox,treeBox;
	private JCheckBox layerColorBox;
	private JCheckBox layerBox;
	private JCheckBox soBox;
	private String[] regCntVariables;
	private int[] regCnt;
	private JComboBox regCntOptions;
	/**
	 * regions[k] holds the dissolved region shapes for selectedLevels[k], indexed by region ID.
	 */
	private Area[][] regions;
	/**
	 * Parallel to regions; only one of these is in the map at a time, under reglayerId.
	 */
	private Layer[] regionlayers;
	/**
	 * One line layer per level of regTreeID, swapped into the map under linelayerId.
	 */
	private Layer[] linelayers;
	private Map map;
	/**
	 * reglayerId stays -1 until setData first adds a layer. mxK is the number of extracted levels
	 * and is also the combo index of the "min pvalue" entry.
	 */
	private int reglayerId = -1, mxK = -1;
	private int linelayerId = -1;
	private JColorChooser ch;
	/**
	 * regTreeID[r][e] is a pair of unit indices joined by tree edge e at level r; a first index of
	 * -1 draws nothing.
	 */
	protected int[][][] regTreeID;
	private DualListBox dual;
	/**
	 * One-based level numbers whose shapes were extracted; position k matches regions[k] and
	 * regCnt[k].
	 */
	public Integer[] selectedLevels;
	/**
	 * Filled by the OK button of the attribute dialog; Cancel sets it to null, which aborts the
	 * save.
	 */
	public Integer[] selectedAttIndex;
	public String[] selectedAttNames;
	private JDialog levelChooser;
	private JDialog attributeChooser;
	/**
	 * Maps each attribute name to its dimension index; if two names are equal, the later index
	 * wins.
	 */
	private  HashMap<String, Integer> attNameToIndex;
	/**
	 * Five classes ordered from red (index 0) to blue (index 4).
	 */
	private Color[] redbluecolors=new Color[]{
			new Color(215,48,39),
			new Color(253,174,97),
			new Color(255,255,191),
			new Color(171,217,233),
			new Color(69,117,180)}; 
	private REDCAPhutest redcap;
	/**
	 * When true, the level dialog is skipped even for more than 100 levels, so all levels are
	 * extracted.
	 */
	private boolean loadedFromFile = false;
	public JPanel resultPanel;	
	/**
	 * One row per unit; setRegLayersPvalueColor reads the column given by its one-based pvalue_id.
	 */
	private double[][] unit_p_value;
	
	public RegionhutestExplorerMV(RegionalizationUIhutest regui) {
		
		this.regui = regui; 
		valueListModel = new DefaultListModel();
		regionList = new JList(valueListModel);
		ch = new JColorChooser();
	  	
		// A color change applies at once to every region layer; before setData,
		// setRegionBoundaryColor ignores it because regionlayers is still null.
		ch.getSelectionModel().addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {	
				setRegionBoundaryColor( ch.getColor());
			}
		});
	}
	JFileChooser chooser = new JFileChooser("c:/_DATA/");
	private DataSetByInstances dataOriginal;
	 
	    /**
	     * Each unit writes its p-value into the slot of its region, so a region takes the value of
	     * its last unit in row order. The level column read is result_region_id-1, and every
	     * region ID in it must be below result_region_id. Breaks use strict less-than: 0.004 gives
	     * red, 0.03 gives pink, 0.05 gives orange, and 0.1 or more gives pale yellow.
	     */
	    private Color[] setRegLayersPvalueColor(int result_region_id, int pvalue_id) {//max perm pvalue=result_region_id
			    	Color[] region_colors = new Color[result_region_id];
			    	//following the result id , get the region p-value from the unit_p_value
			    	double[] region_pvalue = new double[result_region_id];
					
					for (int i = 0; i < regui.dataused.length; i++) {//put unit p_value to region p-value
						int temp_id = regResult[i][result_region_id-1];//regUNITID to regID
						region_pvalue[temp_id] = unit_p_value[i][pvalue_id-1];//column last is permutation number
					}
					
					double[] breaks = {0.01, 0.05, 0.1};//from red to pale yellow 
					for (int i = 0; i < result_region_id; i++){
						if (region_pvalue[i] < breaks[0])
							region_colors[i] = Color.red;
						else if (region_pvalue[i] < breaks[1])
							region_colors[i] = Color.pink;						
						else if (region_pvalue[i] < breaks[2])
							region_colors[i] = Color.orange;						
						else 
							region_colors[i] = new Color(255, 255, 221); //pale yellow 
					}
					return region_colors;
	    	
		}
	    
	//Set colors for the layers
    private Color[] setRegLayersColor(int result_region_id) {
    	Color[] region_colors = new Color[result_region_id+1];
    	//following the result id , get the region value from the regui.dataused
    	double[] rate = new double[result_region_id];
		int temp_id = 0;
		int dimCount = regui.dataused[0].getNumOfDimensions();
		boolean temp_isRate = true;
		for(int i = 0; i < dimCount; i++){
			if(regui.dataused[0].isRate(i) == false){ 				
				temp_isRate = false;
				break;
			}		
		}//check if all dimensions are rate variables
		
		if(temp_isRate == true){//the data are all rate type
			double[] cancer = new double[result_region_id];
			double[] pop = new double[result_region_id];
			for (int k = 0; k < regui.dataused.length; k++) {
				temp_id = regResult[k][result_region_id-1];//regUNITID to regID
					for (int j=0; j < dimCount; j++){
						cancer[temp_id] = regui.dataused[k].getOriginalElementValue(j) * regui.dataused[k].getWeight(j);
						pop[temp_id] = regui.dataused[k].getWeight(j);
					}
			}//assign cancer and population according to region groups
			for (int k = 0; k < result_region_id; k++) rate[k] = cancer[k]/pop[k];//for all data types are rate 
		}
		else{
			double[] vector = new double[result_region_id];
			double[] count = new double[result_region_id];
			for (int k = 0; k < regui.dataused.length; k++) {
				temp_id = regResult[k][result_region_id-1];//regUNITID to regID
				float[] temp_vector = new float[dimCount];
				temp_vector = regui.dataused[k].getVector();
				for (int j=0; j < dimCount; j++){
					vector[temp_id] = temp_vector[j];
				}
				count[temp_id] = 1;
			}//assign vector and count according to region groups	
			for (int k = 0; k < result_region_id; k++) rate[k] = vector[k] / count[k];//for cases of counts
			
		}
		
		//find the extremes (maximum and minimum values) of region rates
		double temp_max = -1000, temp_min = 1000; 
		for (int k = 0; k < result_region_id+1; k++){
			if (rate[k] > temp_max) temp_max = rate[k];
			if (rate[k] < temp_min) temp_min = rate[k];
		}
    	
		double interval = (temp_max - temp_min) / 5.0;//5 levels 
		
		double [] breaks = {temp_min+interval, temp_min+2*interval, temp_min+3*interval,temp_max-interval};//4 breaks from red to blue
		for (int k = 0; k < result_region_id+1; k++){
			if (rate[k] < breaks[0])
				region_colors[k] = redbluecolors[4];
			else if (rate[k] < breaks[1])
				region_colors[k] = redbluecolors[3];
			else if (rate[k] < breaks[2])
				region_colors[k] = redbluecolors[2];
			else if (rate[k] < breaks[3])
				region_colors[k] = redbluecolors[1];
			else 
				region_colors[k] = redbluecolors[0];
			
		}
		return region_colors;
	}
 
    /**
     * Repeats the save dialog until the user cancels or picks a name whose .shp does not exist
     * yet. The extension is cut at the last dot, so choosing "C:/out/regions.dbf" gives base
     * "C:/out/regions" and checks "regions.shp". The shapefile and dbf are then written under that
     * same base.
     */
    protected void saveAggregation() {		
	  	chooser.setDialogTitle("Save shapes of regions");
	  	String basePath;
	  		while(true){
		  		int returnVal = chooser.showSaveDialog(null);
				if (returnVal != JFileChooser.APPROVE_OPTION) return;
				String fileName;
		        File file = chooser.getSelectedFile();
		        basePath =file.getAbsolutePath();
		        
		        int idx = basePath.lastIndexOf('.');
		        if (idx > 0) 		
		        	basePath = basePath.substring(0, idx);
		        fileName = basePath + ".shp"; 
		        file = new File(fileName);
		        if (!file.exists()) 	break;
		        else 	JOptionPane.showMessageDialog(chooser,"File: " + file.getName() +" already exist!");
	        }

	  		//output regionIDS and attribute sum/avg for each region
	  		int regIdx = this.regCntOptions.getSelectedIndex();		
	  		// The "min pvalue" entry has no level of its own, so it exports the last extracted
	  		// level; regNum is then that level's region count.
	  		if (regIdx == mxK) regIdx = mxK - 1; // "min pvalue" shows the regions of the last level
			int regNum = this.regCnt[regIdx];
			
			try{
				
				// The dialog is modal, so setVisible(true) blocks until OK or Cancel hides it, and
				// only then is selectedAttIndex read.
				JFrame frame = (JFrame) SwingUtilities.getRoot(this);		
				attributeChooser = new JDialog(frame,"Choose attributes",true);
				attributeChooser.setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.weighty= 0.1;
				c.gridx=0;
				c.gridy =0;
				c.fill = GridBagConstraints.HORIZONTAL;
				JLabel warningLabel = new JLabel("<html>The sum and average of attributes will be saved for each region. <br>Please choose the attributes you need:</html>");
				attributeChooser.add(warningLabel,c);
				dual = new DualListBox(true);
				dual.setListBackground( ColorSetting.background );
				dual.setListForeground( ColorSetting.labelcolor );
				dual.setDestinationChoicesTitle("Selected attributes ");
				dual.setSourceChoicesTitle("Available attributes");
				int attCnt = this.dataOriginal.getDimSize();
				String[] attOption = new String[attCnt];
				this.attNameToIndex = new HashMap<String, Integer>(attCnt);
				for(int i=0; i<attCnt ; i++){
					attOption[i] = this.dataOriginal.getAttNames()[i];
					this.attNameToIndex.put(attOption[i], i);
				}
				dual.addSourceElements(attOption);
				
				c.weighty=1.0;
				c.gridx=0;
				c.gridy=1;
				c.fill = GridBagConstraints.BOTH;
				attributeChooser.add(dual,c);
				JPanel attControlPanel = new JPanel();
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						Object[] selectedElements = dual.getSelectedElements();
						// An empty selection shows a message and returns without hiding, so the
						// dialog stays open.
						if(selectedElements.length != 0){
							selectedAttIndex = new Integer[selectedElements.length];
							selectedAttNames = new String[selectedElements.length];
							for(int i = 0; i < selectedAttIndex.length; i++){
								 selectedAttNames[i] = (String) selectedElements[i];
								 selectedAttIndex[i] = attNameToIndex.get(selectedAttNames[i]);
							}
						}
						else{
							JOptionPane.showMessageDialog(attributeChooser, "Please choose and add attribute(s)");
							return;
						}
						attributeChooser.setVisible(false);
					}
				});
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						selectedAttIndex = null;
						attributeChooser.setVisible(false);
					}
				});
				attControlPanel.add(okButton);
				attControlPanel.add(cancelButton);
				c.weighty=0.1;
				c.gridx=0;
				c.gridy=2;
				c.fill = GridBagConstraints.HORIZONTAL;
				attributeChooser.add(attControlPanel,c);
				attributeChooser.setBounds(300, 300, 320, 400);
				attributeChooser.setResizable(false);
				attributeChooser.setVisible(true);
				
				if(selectedAttIndex == null) return;
				
				int selectedAttCnt = selectedAttIndex.length;
				// Java zero-fills new arrays; a region with no units would average 0/0, which is
				// NaN for doubles.
				double[][] attSum = new double[regNum][selectedAttCnt];
				double[][] attAvg = new double[regNum][selectedAttCnt];
				for(int i=0; i < regNum; i++) Arrays.fill(attSum[i], 0);//set all values to 0
				int[] unitCnt = new int[regNum];//re-initial to 0		    				
			
				//-------------- k level, get sum and avg of each region ------------------
				for(int i=0; i< regResult.length ; i++){
					// The column is the same level whose shapes are taken from regions[regIdx], so
					// record i and shape i describe the same region i.
					int regId = regResult[i][selectedLevels[regIdx]-1];//regionalization results of the given regIdx
					unitCnt[regId]++;
					for(int j = 0; j < selectedAttCnt; j++)
						attSum[regId][j] += dataOriginal.getInstance(i).getOriginalElementValue(selectedAttIndex[j]);
				}
				
				//				 ---------------- calculate avg ------------------
				for(int i = 0; i< regNum; i++)
					for(int j = 0; j < selectedAttCnt; j++)
						attAvg[i][j] = attSum[i][j] / unitCnt[i];

				Shape[] shapes = regions[regIdx];	
				// The layout is regionID followed by a Sum_/Avg_ pair per attribute, giving 2*n+1
				// fields. Names are cut to 10 characters, the dBASE field-name limit; "POPULATION"
				// becomes "Sum_POPULA" and "Avg_POPULA". uniqueFieldName receives the array and
				// the slot so it can compare against the names already placed.
				String[] fieldNames = new String[selectedAttCnt * 2 + 1];
				fieldNames[0] = "regionID";
				for(int i=0; i< selectedAttCnt ; i++){
					fieldNames[i*2+1] = "Sum_" + selectedAttNames[i];
					fieldNames[i*2+2] = "Avg_" + selectedAttNames[i];
					if (fieldNames[i*2+1].length() > 10) fieldNames[i*2+1] = fieldNames[i*2+1].substring(0, 10);
	 				if (fieldNames[i*2+2].length() > 10) fieldNames[i*2+2] = fieldNames[i*2+2].substring(0, 10);
					fieldNames[i*2+1] = RegUtil.uniqueFieldName(fieldNames[i*2+1], fieldNames, i*2+1);
					fieldNames[i*2+2] = RegUtil.uniqueFieldName(fieldNames[i*2+2], fieldNames, i*2+2);
				}
				 
	 			// The regionID column is simply the row index, which matches the shape order in
	 			// regions[regIdx].
	 			Object records[][] = new Object[regNum][selectedAttCnt * 2 + 1];
	 			for (int i = 0; i < regNum; i++){
	 				records[i][0]= i;
	 				for(int j = 0; j < selectedAttCnt; j++){
	 					records[i][j*2+1] = attSum[i][j]; 
	 					records[i][j*2+2] = attAvg[i][j];
	 					}
	 			}

	 			// Both writes use the same base path, so the .shp and .dbf pair up.
	 			ShapefileDataReader.writeShapes(shapes, basePath, ShapeType.POLYGON);
	 			ShapefileDataReader.writeDbfData(fieldNames, records, basePath);

			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Saving the regions failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			
		}	
	
    private static void copyfile(String srFile, String dtFile){
		try{
		      File f1 = new File(srFile);
		      File f2 = new File(dtFile);
		      InputStream in = new FileInputStream(f1);

		      //For Overwrite the file.
		      OutputStream out = new FileOutputStream(f2);

		      byte[] buf = new byte[1024];
		      int len;
		      while ((len = in.read(buf)) > 0){
		        out.write(buf, 0, len);
		      }
		      in.close();
		      out.close();
		      System.out.println("File copied.");
		    }
		    catch(FileNotFoundException ex){
		      System.out.println(ex.getMessage() + " in the specified directory.");
		      System.exit(0);
		    }
		    catch(IOException e){
		      System.out.println(e.getMessage());      
		    }
		  }
	
	/**
	 * Treats map layer 0 as the unit polygon layer; any exception, such as a different layer type,
	 * is swallowed so the checkbox simply has no effect.
	 */
	public void showPolygonBoundary(boolean b) {

		try{
		LayerPolygon p = (LayerPolygon)map.getLayer(0);
	    p.setDrawBoundary(b);
		map.repaint();	
		}catch(Exception e){}
	
	}
	
	/**
	 * Keeps the previous field values so that cancelling the level dialog can undo the assignments
	 * below and leave the panel as it was.
	 */
	public void setData(Map map, Shape[] shps, double[][] unit_p_value, int[][] reg_result, DataSetByInstances dataoriginal,  boolean loadedFromFile, SystemOutputNonstatic output, int[][][] regTreeID, REDCAPhutest redcap){
			
		Map oldMap = this.map;
		int[][] oldRegResult = regResult;
		DataSetByInstances oldDataOriginal = dataOriginal;
		boolean oldLoadedFromFile = this.loadedFromFile;
		int[][][] oldRegTreeID = this.regTreeID;
		REDCAPhutest oldRedcap = this.redcap;
		double[][] oldUnitPValue = this.unit_p_value;
		Integer[] oldSelectedLevels = selectedLevels;
		this.map = map;
		regResult = reg_result;
		dataOriginal = dataoriginal;
		this.loadedFromFile = loadedFromFile;
		this.regTreeID = regTreeID;
		this.redcap = redcap;
		this.unit_p_value = unit_p_value;
		// Shapes are converted to Area because the extraction routines dissolve units by area
		// union.
		Area[] shapesAsArea = new Area[shps.length];
		System.out.println("Extracting region boundaries....");
		System.out.flush();
		for(int i=0;i<shps.length;i++) shapesAsArea[i] = new Area(shps[i]);//from shape to area
				
		long startTime = System.currentTimeMillis();
		// Non-hierarchical results, and hierarchical ones with more than 100 levels, are dissolved
		// level by level from the units. Hierarchical results with 100 levels or fewer take the
		// faster bottom-up path in the else branch.
		if(!isHierarchy(regResult) || regResult[0].length > 100 ) {
			
			// The level dialog appears only for fresh results with more than 100 levels; otherwise
			// every level from 1 to the column count is selected.
			if(!loadedFromFile && regResult[0].length > 100){//number of levels larger than 100
				int maxLevel = regResult[0].length; 
				JFrame frame = (JFrame) SwingUtilities.getRoot(this);		
				levelChooser = new JDialog(frame,"Choose levels",true);
				levelChooser.setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.weighty= 0.1;
				c.gridx=0;
				c.gridy=0;
				c.fill = GridBagConstraints.HORIZONTAL;
				JLabel warningLabel = new JLabel("<html><b>Warning</b>: it takes a long time to extract the <br> shapes for all the levels of regionalization.<br> Please only choose the levels you need:</html>");
				levelChooser.add(warningLabel,c);
				dual = new DualListBox(false);
				dual.setListBackground( ColorSetting.background );
				dual.setListForeground( ColorSetting.labelcolor );
				dual.setDestinationChoicesTitle("Selected levels ");
				dual.setSourceChoicesTitle("Available levels");
				Integer[] levelOption = new Integer[maxLevel];
				for(int i = 0; i < maxLevel; i++) levelOption[i] = i+1;
				dual.addSourceElements(levelOption);
				c.weighty=1.0;
				c.gridx=0;
				c.gridy=1;
				c.fill = GridBagConstraints.BOTH;
				levelChooser.add(dual,c);
				JPanel levelControlPanel = new JPanel();
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						Object[] selectedElements = dual.getSelectedElements();
						if(selectedElements.length != 0){
							selectedLevels = new Integer[selectedElements.length];
							for(int i = 0; i < selectedLevels.length; i++){
								 selectedLevels[i] = (Integer) selectedElements[i];
							}
						}
						else{
							// An empty selection keeps the dialog open, so the user must pick
							// levels or cancel.
							JOptionPane.showMessageDialog(null, "Please select at least one level");
							return;
						}
						levelChooser.setVisible(false);;
					}
				});
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						selectedLevels = null;
						levelChooser.setVisible(false);
					}
				});
				levelControlPanel.add(okButton);
				levelControlPanel.add(cancelButton);
				c.weighty=0.1;
				c.gridx=0;
				c.gridy=2;
				c.fill = GridBagConstraints.HORIZONTAL;
				levelChooser.add(levelControlPanel,c);
				levelChooser.setBounds(300, 300, 320, 400);
				levelChooser.setResizable(false);
				// Modal, so execution waits here. Cancel restores the fields assigned above and
				// returns before any layer is built.
				levelChooser.setVisible(true);
				
				if(selectedLevels == null) {
					this.map = oldMap;
					regResult = oldRegResult;
					dataOriginal = oldDataOriginal;
					this.loadedFromFile = oldLoadedFromFile;
					this.regTreeID = oldRegTreeID;
					this.redcap = oldRedcap;
					this.unit_p_value = oldUnitPValue;
					selectedLevels = oldSelectedLevels;
					return;
				}
			}
			else{
				selectedLevels = new Integer[regResult[0].length];
				for(int i = 0; i < regResult[0].length; i++) selectedLevels[i] = i+1;
			}
			// Shown here but not hidden by this method.
			regui.progressDlg.setVisible(true);
			mxK = selectedLevels.length;
			// Returns one shape array per selected level, in the order of selectedLevels.
			regions = RegUtil.extractShapesFaster(shapesAsArea, regResult, selectedLevels);
		}
		else{
			regui.progressDlg.setVisible(true);
			System.out.println("The regions are hierarchical");
			// The region count per level is the largest ID plus one; for example, IDs 0..4 give 5
			// regions.
			int[] regNum = new int[regResult[0].length];
			for(int j=0; j< regResult[0].length ; j++){
				int maxID = 0;
				for(int i=0; i< regResult.length ; i++)
					if(regResult[i][j]> maxID) maxID = regResult[i][j];
				regNum[j] = maxID + 1;
			}			
			mxK = regResult[0].length;
			regions = new Area[mxK][];
			// The last column is dissolved from the units first; each coarser level is then built
			// from the shapes of the level after it.
			int[] column = new int[shps.length];
			for(int i=0; i< shps.length ; i++)
					column[i] = regResult[i][mxK-1];
			Area[] mxKRegions = RegUtil.extractRegionShapes(shapesAsArea, column, regNum[mxK-1]);
			regions[mxK-1] = mxKRegions;
			output.print(".");
			
			// For each region of level r+1, one representative unit row is kept; its level-r ID is
			// that region's parent. isHierarchy guarantees every unit of a region has the same
			// parent, so one unit is enough. For example, if regions 0,1,2 have parents 0,0,1,
			// then column starts {0,0,1} and two shapes result.
			for(int r = mxK-2; r>=0; r--){
				int[][] newregresult = new int[regNum[r+1]][];				
				int count = 0;
				for(int i=0; i< shps.length ; i++){//only need to save one unit for each region
					if(newregresult[regResult[i][r+1]] == null) {
						newregresult[regResult[i][r+1]] = regResult[i];
						
						count ++;
						// Stops scanning units once every region of level r+1 has a
						// representative.
						if(count == newregresult.length) break;
					}
				}
					
				for(int i=0; i< newregresult.length ; i++)
					column[i] = newregresult[i][r];
				Area[] regionsAsArea = new Area[r+1];

				regionsAsArea = RegUtil.extractRegionShapes(regions[r+1], column, regNum[r]);
				regions[r] = regionsAsArea;
				output.print(".");
			}
			selectedLevels = new Integer[regResult[0].length];
			for(int i=0;i<regResult[0].length;i++) selectedLevels[i] = i+1;
		}
		
		if(this.regTreeID == null) //no tree given: use one placeholder edge per level
		{
			this.regTreeID = new int[regions.length][1][2];
			for(int i=0; i< this.regTreeID.length; i++){
				this.regTreeID[i][0][0]=0;
				this.regTreeID[i][0][1]=0;
			}
			System.out.println("No Tree Built in this time!");
			output.println("\nNo Tree Built in this time!");
		}
		
		// Tree edges join unit centroids, because regTreeID stores unit indices.
		double[][] cen = MapUtil.getCentroids(shapesAsArea);
		linelayers = new Layer[this.regTreeID.length];
		for(int r=0;r< this.regTreeID.length; r++){
			GeneralPath[] treeEdge = new GeneralPath[this.regTreeID[r].length];
			for (int i = 0; i < this.regTreeID[r].length; i++) {
				treeEdge[i] = new GeneralPath();
				int[] tempID = this.regTreeID[r][i]; 
				// The placeholder pair (0,0) still draws a zero-length path at unit 0's centroid.
				if (tempID[0] != -1) {
					treeEdge[i].moveTo(cen[tempID[0]][0], cen[tempID[0]][1]);
					treeEdge[i].lineTo(cen[tempID[1]][0], cen[tempID[1]][1]);
				}
			}

			linelayers[r] = new LayerPolyLine(treeEdge, 3);
			linelayers[r].setDrawColor(Color.green);
			((LayerPolyLine) linelayers[r]).setDefaultLineWidth(2.0f);
		}
				
		long endTime = System.currentTimeMillis();				
		System.out.println("Extracting boundaries takes: "+(endTime-startTime)+ " ms");
		
		// Layers start unfilled with black outlines; fill colors come later from setLayerColors.
		regionlayers = new Layer[regions.length];
		for(int i=0;i<regions.length;i++){
			regionlayers[i] = new LayerPolygon(regions[i], 5);
			((LayerPolygon) regionlayers[i]).setFillColor(null);
			((LayerPolygon) regionlayers[i]).setDrawColor(Color.black);

			((LayerPolygon) regionlayers[i]).setDefaultLineWidth(1.7f);
		}
				
		// The first call adds the layers and records their ids; later calls replace the layers
		// under the same ids, so the handlers keep working. The tree layer starts hidden to match
		// the unchecked Tree box.
		if (reglayerId == -1) {
			reglayerId = map.addLayer(regionlayers[regionlayers.length-1]).getId();
			linelayerId =map.addLayer(linelayers[0]).getId();
			LayerPolyLine p = (LayerPolyLine) map.getLayer(linelayerId);
			p.setVisible(false);
			
		} else {
			map.replaceLayer(regionlayers[regionlayers.length-1], reglayerId);
			map.replaceLayer(linelayers[0], linelayerId);
			LayerPolyLine p = (LayerPolyLine) map.getLayer(linelayerId);
			p.setVisible(false);
		}
		//get max perm pvalue=result_region_id from region
		int temp_v = regionlayers[regionlayers.length-1].getShapes().length;
		Color[] colors = setRegLayersPvalueColor(temp_v, unit_p_value[0].length);//pvalue_id is 1-based; the last column is the min p
		map.setLayerColors(colors, reglayerId);
		
		map.setIndicationLayer(reglayerId);//last region layer
		
		System.out.println("Regionalization successfully finished. ");
		System.out.flush();
		
		final JButton colorButton = new JButton("Boundary Color");
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				regionBoundaryColor();
			}
		});
		
		layerBox = new JCheckBox("Region Boundary");
		layerBox.setSelected(true);
		layerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox) e.getSource()).isSelected();
				regionOnOff(b);
			}
		});
		layerColorBox = new JCheckBox("Region Color");
		layerColorBox.setSelected(true);
		layerColorBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox) e.getSource()).isSelected();
				regionColorOnOff(b);
			}
		});
		unitBox = new JCheckBox("Unit Boundary");
		unitBox.setSelected(true);
		unitBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox) e.getSource()).isSelected();
				showPolygonBoundary(b);
			}
		});
		soBox = new JCheckBox("Smoothed Rate");
		soBox.setSelected(true);
		soBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox) e.getSource()).isSelected();
				showSmoothedRate(b);
			}
		});
		// A smoother type of 0 leaves no smoothed data to show, so the checkbox is disabled and
		// cleared.
		int smID = redcap.instancesToEntries.getSmootherType();
		if(smID == 0) {
			soBox.setEnabled(false);
			soBox.setSelected(false);
		}
		treeBox = new JCheckBox("Tree");
		treeBox.setSelected(false);
		treeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox) e.getSource()).isSelected();
				showTree(b);
			}
		});
			
		// Holds one entry per extracted level, labelled with its region count, plus a final "min
		// pvalue" entry at index mxK.
		regCntVariables = new String[mxK+1];
		regCnt = new int[mxK];
		for(int i=0; i< regCntVariables.length-1;i++) {
			regCntVariables[i] = regions[i].length + " regions";
			regCnt[i] = regions[i].length;
		}
		regCntVariables[mxK]="min pvalue";
		regCntOptions = new JComboBox(regCntVariables);
		
		// This is set before the listener is added, so it does not trigger setRegionShown; the map
		// already shows this state.
		regCntOptions.setSelectedIndex(mxK);//minpvalue
		regCntOptions.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox) e.getSource();
			    int idx = cb.getSelectedIndex();
			    if(idx > mxK) JOptionPane.showMessageDialog(null, "the number of regions "+
	 			          " must be less than the maximum number: " + mxK,"Warning", JOptionPane.WARNING_MESSAGE);
	 			else setRegionShown(idx);
			   
			}
		});
		
		// Removing the previous panel keeps repeated setData calls from stacking result panels.
		if(resultPanel != null)	remove(resultPanel);
		resultPanel = new JPanel();        
        javax.swing.border.Border b = BorderFactory.createTitledBorder("Result");
        this.resultPanel.setBorder(b);
        // Two rows of four; the empty label pads the second row so the combo box sits in the last
        // cell.
        resultPanel.setLayout(new GridLayout(2,4));
        
        resultPanel.add(soBox);
        resultPanel.add(unitBox);
        resultPanel.add(layerBox);
        resultPanel.add(colorButton);
        
        
        resultPanel.add(layerColorBox);
        resultPanel.add(treeBox);
        resultPanel.add(new JLabel());        
        resultPanel.add(regCntOptions);
        
        setLayout(new GridLayout(1,1));
        setPreferredSize(new Dimension(450, 70));
        add( resultPanel );
        validate();
        
	}
	
	/**
	 * Returns true only when, for every column j from 1 on, all units that share a region ID at j
	 * also share one ID at j-1, so each region has one parent. For example, units with IDs (0,0),
	 * (0,1), (1,2) pass, while (0,0), (1,0) fail because region 0 at column 1 has two parents.
	 * Null input and a single column return false.
	 */
	private boolean isHierarchy(int[][] regResult) {
		if(regResult == null) return false;
		if(regResult[0] != null && regResult[0].length == 1) return false;

		int maxID = -999;
		for (int j = 1; j < regResult[0].length; j++) {
			for (int i = 0; i < regResult.length; i++) {
				if (regResult[i][j] > maxID)
					maxID = regResult[i][j];
			}
		}

// Sized by the largest ID in columns 1 and later, so every such ID can index it directly.
int[] superRegID = new int[maxID + 1];
	for (int j = 1; j < regResult[0].length; j++) {
		// -999 marks a region whose parent has not been seen yet in this column.
		Arrays.fill(superRegID, -999);
		for (int i = 0; i < regResult.length; i++) {
			int regID = regResult[i][j];
			if (superRegID[regID] == -999)
				superRegID[regID] =  regResult[i][j-1];
			else if (superRegID[regID] != regResult[i][j - 1]) return false;
		}
	}
	return true;
}

	//set Region a certain number (level) to be shown
	 protected void setRegionShown(int idx) {
		
		// Index mxK shows the last level colored by the last p-value column with the first tree
		// layer. Any other index k shows regions[k], colored with p column selectedLevels[k], and
		// tree layer k-1, or tree layer 0 when k is 0. For example, with levels 1..10, index 3
		// shows level 4 with tree layer 2. Fill and tree visibility are re-applied from the
		// checkboxes because the swapped-in layers keep their own state.
		if(idx<0) return;
		Layer l ;
		Color[] colors;
		if(idx == mxK){//the last one, min pvalue
			colors = setRegLayersPvalueColor(selectedLevels[idx-1], unit_p_value[0].length);
			map.setLayerColors(colors, reglayerId);
			l = map.replaceLayer(regionlayers[idx-1],reglayerId);
			Layer ll = map.replaceLayer(linelayers[0],linelayerId);
			l.setFill(layerColorBox.isSelected());
			ll.setVisible(treeBox.isSelected());
		}else{
			colors = setRegLayersPvalueColor(selectedLevels[idx], selectedLevels[idx]);
			map.setLayerColors(colors, reglayerId);
			l = map.replaceLayer(regionlayers[idx],reglayerId);
			Layer ll;
			if(idx == 0) ll =map.replaceLayer(linelayers[0],linelayerId);
			else ll =map.replaceLayer(linelayers[idx-1],linelayerId); 
			
			l.setFill(layerColorBox.isSelected());
			ll.setVisible(treeBox.isSelected());
		}
	}
		
	/**
	 * Recolors every level, not only the shown one, so switching levels keeps the chosen boundary
	 * color.
	 */
	private void setRegionBoundaryColor(Color c) {
		if (regionlayers != null) {
			for (int i = 0; i < regionlayers.length; i++) {
				((LayerPolygon) regionlayers[i]).setDrawColor(c);
			}
			map.repaint();
		}
	}
	
	protected void regionSelected() {
		int idx = regionList.getSelectedIndex();
		if(idx<0) return;
		map.replaceLayer(regionlayers[idx],reglayerId);
	}
	
	/**
	 * Works only after setData has set reglayerId.
	 */
	protected void regionOnOff(boolean b) {
		if(reglayerId != -1){
			LayerPolygon p = (LayerPolygon) map.getLayer(reglayerId);
			p.setDrawBoundary(b);
			map.repaint();
		}
	}

	public void showTree(boolean b){
		if(linelayerId != -1){
			LayerPolyLine p = (LayerPolyLine) map.getLayer(linelayerId);
			p.setVisible(b);
			map.repaint();
		}
	}
	
	
	/**
	 * Univariate results refresh the classification with the smoothed or raw cells; otherwise the
	 * SOM view gets the new cells and its training is restarted. Exceptions are swallowed, so a
	 * missing component leaves the view unchanged.
	 */
	protected void showSmoothedRate(boolean b) {
		try{
			if(redcap.univariate){
				BasicInstance[] tempSD;
				if(b) tempSD = redcap.instancesToEntries.getSmoothedDataCells();
				else tempSD = redcap.instancesToEntries.getDataCells();
				redcap.uvclassification.setData(tempSD,0,9);
			}
			else{
				if(b) redcap.somvis.setDataCells(redcap.instancesToEntries.getSmoothedDataCells());
				else redcap.somvis.setDataCells(redcap.instancesToEntries.getDataCells());
				redcap.somumat.startTraining();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Fill and map selection are kept exclusive: turning fill on disables selection and switches
	 * to pan mode, and turning it off switches to select mode.
	 */
	protected void regionColorOnOff(boolean b) {
		if(reglayerId != -1){
			LayerPolygon p = (LayerPolygon) map.getLayer(reglayerId);
			p.setFill(b);
			map.setSelectActionEnabled(!b);// set selection and fill color as
											// exclusive modes
			if (b)
				map.panAction();
			else
				map.selectAction();
			map.repaint();
		}
	}

	/**
	 * A single dialog is reused for every Boundary Color click.
	 */
	JDialog dialog = new JDialog();

	protected void regionBoundaryColor() {
		 

		// Removing before adding keeps one copy of the chooser in the dialog across repeated
		// opens.
		dialog.getContentPane().remove(ch);
		dialog.getContentPane().add(ch);
		dialog.setSize(new Dimension(300, 300));
		Point p = new Point(100,30);
		// The offset (100,30) is relative to this panel and is converted to screen coordinates for
		// the dialog position.
		SwingUtilities.convertPointToScreen(p, this);
		dialog.setLocation(p);
		dialog.setVisible(true);
	}
	
	/**
	 * Copy-on-write list: add and remove install a new clone instead of changing the vector in
	 * place, so a fire in progress keeps iterating its own snapshot. It is transient, so it is not
	 * serialized.
	 */
	private transient Vector selectionListeners;

	/**
	 * add selection listener
	 * 
	 * @param l
	 *            edu.psu.geovista.ui.event.SelectionListener
	 */
	public synchronized void addSelectionListener(SelectionListener l) {
		// A listener already present is not added again, so each listener is notified once per
		// event.
		Vector v = selectionListeners == null ? new Vector(2)
				: (Vector) selectionListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			selectionListeners = v;
		}
	}

	/**
	 * remove selection listener
	 * 
	 * @param l
	 *            edu.psu.geovista.ui.event.SelectionListener
	 */
	public synchronized void removeSelectionListener(SelectionListener l) {
		if (selectionListeners != null && selectionListeners.contains(l)) {
			Vector v = (Vector) selectionListeners.clone();
			v.removeElement(l);
			selectionListeners = v;
		}
	}

	/**
	 * fire selection event to all registered listeners
	 * 
	 * @param e
	 *            edu.psu.geovista.ui.event.SelectionEvent
	 */
	protected void fireSelectionChanged(SelectionEvent e) {
		// if we've got no listeners, then forget it
		if (selectionListeners == null) {
			return;
		}
		// Reads the current vector once; listeners added or removed during the loop affect only
		// later events.
		Vector listeners = selectionListeners;
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			((SelectionListener) listeners.elementAt(i)).selectionChanged(e);
		}
	}
}
