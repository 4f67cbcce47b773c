/*
 * Builds region boundary shapes for every level of a multi-level regionalization result, shows one
 * level at a time as a map layer, and saves a level's shapes as a shapefile with per-region
 * attribute sums and averages. setData must run first: it turns the unit shapes into Areas,
 * extracts one array of merged shapes per level, wraps each array in a polygon layer, puts the
 * last level on the map and rebuilds the result panel. The panel's combo box, check boxes and
 * colour buttons then swap, hide or recolour those layers, with map layer 0 treated as the unit
 * layer. saveAggregation reads the combo box choice together with regResult, regionLevels and
 * dataOriginal, all of which setData sets.
 */
package edu.sc.geography.regionalization.ui;

import edu.psu.geovista.ui.event.SelectionEvent;
import edu.psu.geovista.ui.event.SelectionListener;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.map.Layer;
import edu.sc.geography.map.LayerPolygon;
import edu.sc.geography.map.Map;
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

public class RegionPlusExplorerMV extends JPanel
{

	private static final long		serialVersionUID	=	-747391298488056132L;
	/*Reference to RegionalizationPlusUI */
	private	RegionalizationPlusUI 	regui 				= null;

	/**
	 * Region id of each unit (row) at each level (column); rows line up with the instances of
	 * dataOriginal.
	 */
	private int[][]					regResult;
	
	private DefaultListModel 		valueListModel = new DefaultListModel();
	private JList    				regionList = new JList(valueListModel);
	
	private String            		regCntVariables[];
	private int               		regCnt[];
	private JComboBox         		regCntOptions;
	/**
	 * Merged region shapes indexed [level position][region id]; regionlayers, regCnt and
	 * regCntVariables share its first index.
	 */
	private Area[][]            	regions;
	private Layer[]             	regionlayers;
	private Map 					map;
	/**
	 * Stays -1 until setData first adds a region layer; after that setData and setRegionShown
	 * replace the layer in this slot rather than adding new ones.
	 */
	private int 					reglayerId = -1;
	/**
	 * Number of level arrays in regions, which is fewer than the columns of regResult when only
	 * some levels are chosen.
	 */
	private int						mxK = -1;
	private JColorChooser      		regColorChooser;
	
	private JColorChooser      		unitColorChooser;
	
	private DualListBox				dual;
	/**
	 * Levels as 1-based column numbers of regResult; level 3 means column 2.
	 */
	public Integer[]				selectedLevels;
	/*the levels that regions and regCnt were built for; a cancelled setData keeps them*/
	private Integer[]				regionLevels;
	/*attributes that the users want to save in the aggregation shape file*/
	public Integer[]				selectedAttIndex;
	/*the names of attributes that the users want to save in the aggregation shape file*/
	public String[]					selectedAttNames; 
	private JDialog					levelChooser;
	private JDialog					attributeChooser;
	/**
	 * Maps attribute names shown in the chooser back to the column indices of dataOriginal;
	 * rebuilt on each save.
	 */
	private HashMap<String, Integer>	attNameToIndex;
	
	/**
	 * When true, the level chooser is skipped even for more than 100 levels and every level is
	 * extracted.
	 */
	private boolean loadedFromFile = false;
	private JPanel resultPanel;
	
	/**
	 * Leaves regui null, so setData shows no progress dialog.
	 */
	public RegionPlusExplorerMV()
	{
		initDialog();
	}
	
	public RegionPlusExplorerMV( RegionalizationPlusUI regui )
	{	
		initDialog();
		
		this.regui = regui;
	}
	
	/**
	 * Both colour choosers push each change straight to the layers, so a colour takes effect while
	 * the chooser is still open.
	 */
	private void initDialog()
	{
		regColorChooser = new JColorChooser();
		regColorChooser.getSelectionModel().addChangeListener(
				new ChangeListener() {
                    // This method is called whenever the region boundary color is changed
                    public void stateChanged(ChangeEvent e) 
                    {
                            setRegionBoundaryColor(regColorChooser.getColor());
                    }
				}
	    );
		unitColorChooser = new JColorChooser();
		unitColorChooser.getSelectionModel().addChangeListener(
				new ChangeListener() {
                    // This method is called whenever the unit boundary color is changed
                    public void stateChanged(ChangeEvent e) 
                    {
                            setUnitBoundaryColor(unitColorChooser.getColor());
                    }
				}
	    );
	}
	
	/**
	 * One chooser is kept for all saves, so it reopens in the directory used last.
	 */
	JFileChooser chooser = new JFileChooser("c:/_DATA/");
	
	/**
	 * Writes the shapes of the level selected in regCntOptions, plus a DBF table, after the user
	 * picks attributes in a modal dialog; any exception is reported in an error box.
	 */
	protected void saveAggregation()
	{
		chooser.setDialogTitle("Save shapes of regions");
		int returnVal = chooser.showSaveDialog(null);
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			int regIdx = this.regCntOptions.getSelectedIndex();
			int	regNum = regCnt[regIdx];
			try
			{
				// The region count is appended to the chosen name, e.g. "out" with 12 regions
				// gives the base path "out12" for the shape and DBF files.
				String basePath = file.getAbsolutePath() + regNum;
				
				JFrame frame = (JFrame) SwingUtilities.getRoot(this);
				attributeChooser = new JDialog(frame, "Choose attributes", true);
				attributeChooser.setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.weighty = 0.1;
				c.gridx = 0;
				c.gridy = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				JLabel warningLabel = new JLabel( 
						"<html>The sum and average of attributes will be saved for each region. " +
						"<br>Please choose the attributes you need:</html>");
				attributeChooser.add(warningLabel, c);
				
				dual = new DualListBox(true);
				dual.setListBackground(ColorSetting.background);
				dual.setListForeground(ColorSetting.labelcolor);
				dual.setDestinationChoicesTitle("Selected attributes ");
				dual.setSourceChoicesTitle("Available attributes");
				
				
				int attCnt = dataOriginal.getDimSize();
				String[] attOption = new String[attCnt];
				attNameToIndex = new HashMap<String, Integer>(attCnt);
				for(int i=0; i<attCnt; i++)
				{
					attOption[i] = dataOriginal.getAttNames()[i];
					attNameToIndex.put(attOption[i], i);
				}
				dual.addSourceElements(attOption);
				
				c.weighty = 1.0;
				c.gridx = 0;
				c.gridy = 1;
				c.fill = GridBagConstraints.BOTH;
				attributeChooser.add(dual, c);
				JPanel attControlPanel = new JPanel();
				JButton okButton = new JButton("OK");
				okButton.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent e)
						{
			                // An OK with nothing selected leaves selectedAttIndex as it was, so an
			                // earlier save's choice is reused, or the save stops if it is null.
			                Object[] selectedElements =  dual.getSelectedElements();
			                if(selectedElements.length != 0)
			                {
				                selectedAttIndex = new Integer[selectedElements.length];
				                selectedAttNames = new String[selectedElements.length];
				                for(int i=0; i<selectedAttIndex.length; i++)
				                {
				                	selectedAttNames[i] = (String) selectedElements[i];
				                	selectedAttIndex[i] = (Integer) attNameToIndex.get(selectedAttNames[i]);
				                }
			                }
			                
			                attributeChooser.setVisible(false);
						}
					}
				);
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent e)
						{
			                selectedAttIndex = null;
			                attributeChooser.setVisible(false);
						}
					}
				);
				attControlPanel.add(okButton);
				attControlPanel.add(cancelButton);
				c.weighty = 0.1;
				c.gridx = 0;
				c.gridy = 2;
				c.fill = GridBagConstraints.HORIZONTAL;
				attributeChooser.add(attControlPanel, c);
				attributeChooser.setBounds(300, 300, 320, 400);
				attributeChooser.setResizable(false);
				// The dialog is modal, so this call blocks until OK or Cancel hides it and only
				// then are the choices read below.
				attributeChooser.setVisible(true);
				
				if(selectedAttIndex == null)
				{
					return;
				}
				
				int selectedAttCnt = selectedAttIndex.length;
				double [][] attSum = new double[regNum][selectedAttCnt];
				double [][] attAvg = new double[regNum][selectedAttCnt];
				
				for(int i=0; i<regNum; i++)
				{
					Arrays.fill(attSum[i], 0.0);
				}
				int [] unitCnt = new int[regNum];
				for(int i=0; i< regResult.length; i++)
				{
					// regionLevels holds 1-based levels, so subtracting one gives the regResult
					// column for this combo position.
					int regId = regResult[i][regionLevels[regIdx] - 1];
					unitCnt[regId]++;
					for(int j=0;j<selectedAttCnt;j++)
					{
						attSum[regId][j] += dataOriginal.getInstance(i).getOriginalElementValue(selectedAttIndex[j]);
					}
				}
				for(int i=0; i<regNum; i++)
				{
					for(int j=0;j<selectedAttCnt;j++)
					{
						// A region id with no units gives 0.0 / 0, which in double arithmetic is
						// NaN.
						attAvg[i][j] =  (attSum[i][j] / unitCnt[i]);
					}
				}
				
				
				Shape[] shapes = regions[regIdx];
				// Column 0 is the region id, then a Sum and Avg column per attribute; with
				// attributes A and B the order is regionID, Sum_A, Avg_A, Sum_B, Avg_B.
				String[] fieldNames = new String[selectedAttCnt*2+1];
				fieldNames[0] = "regionID";
				for(int i=0; i<selectedAttCnt; i++)
				{
					fieldNames[i*2+1] = "Sum_" + selectedAttNames[i];
					fieldNames[i*2+2] = "Avg_" + selectedAttNames[i];
					// DBF field names hold at most 10 characters, so "Sum_Population" becomes
					// "Sum_Popula".
					if(fieldNames[i*2+1].length() > 10)
					{
						fieldNames[i*2+1] = fieldNames[i*2+1].substring(0, 10);
					}
					if(fieldNames[i*2+2].length() > 10)
					{
						fieldNames[i*2+2] = fieldNames[i*2+2].substring(0, 10);
					}
					// Clipping can make two names equal, so each one is checked against the slots
					// filled before it.
					fieldNames[i*2+1] = RegUtil.uniqueFieldName(fieldNames[i*2+1], fieldNames, i*2+1);
					fieldNames[i*2+2] = RegUtil.uniqueFieldName(fieldNames[i*2+2], fieldNames, i*2+2);
				}
				
				// Record i carries region id i, the same index as shape i in regions[regIdx].
				Object[][] records = new Object[regNum][selectedAttCnt*2+1];
				for(int i=0; i<regNum; i++)
				{
					records[i][0] = i;
					for(int j=0;j<selectedAttCnt;j++)
					{
						records[i][j*2+1] = Double.valueOf(attSum[i][j]);
						records[i][j*2+2] = Double.valueOf(attAvg[i][j]);
					}
				}
				
				ShapefileDataReader.writeShapes(shapes, basePath, ShapeType.POLYGON);
				ShapefileDataReader.writeDbfData(fieldNames, records, basePath);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(this,
						"Saving the region shapes failed: " + e.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
			}

		}
	}
	
	/**
	 * Copies a file in 1024-byte chunks, overwriting the target; a missing file ends the JVM with
	 * status 0, and other I/O errors are only printed.
	 */
	private static void copyfile(String srFile, String dtFile)
    {
		try
		{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);

			//For Overwrite the file.
			OutputStream out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			System.out.println("File copied.");
		}
		catch(FileNotFoundException ex)
		{
			System.out.println(ex.getMessage() + " in the specified directory.");
			System.exit(0);
		}
		catch(IOException e)
		{
			System.out.println(e.getMessage());  
		}
    }
	
	/**
	 * Assumes map layer 0 is the unit polygon layer; a null map or a layer of another type throws,
	 * and the exception is ignored.
	 */
	protected void showUnitBoundary(boolean b)
	{
		try
		{
			LayerPolygon p = (LayerPolygon) this.map.getLayer(0);
			p.setDrawBoundary(b);
			this.map.repaint();
		}
		catch(Exception e)
		{
			
		}
	}
	
	private DataSetByInstances dataOriginal;
	
	/**
	 * Replaces all state with the new result; cancelling the level chooser restores the earlier
	 * state, so the previously built layers stay usable.
	 */
	public void setData(Map map, Shape shps[], int reg_result[][], float flowmatrix[][], DataSetByInstances dataoriginal, boolean loadedFromFile, final SystemOutputNonstatic output)
	{
		// Snapshot of the current state, restored only when the level chooser is cancelled.
		int prevMxK = mxK;
		int[][] prevRegResult = regResult;
		float[][] prevFlowMatrix = flowMatrix;
		DataSetByInstances prevDataOriginal = dataOriginal;
		boolean prevLoadedFromFile = this.loadedFromFile;
		Integer[] prevSelectedLevels = selectedLevels;
		this.map = map;
		// reg_result must have at least one row; the column count is the number of levels.
		mxK = reg_result[0].length;
		regResult = reg_result;
		flowMatrix = flowmatrix;
		dataOriginal = dataoriginal;
		this.loadedFromFile = loadedFromFile;
		
		Area shapesAsArea[] = new Area[shps.length];
		System.out.println("Extracting region boundaries....");
		System.out.flush();
		
		for (int i = 0; i < shps.length; i++)
		{
			shapesAsArea[i] = new Area(shps[i]);
		}
		
		long startTime = System.currentTimeMillis();
		
		// Nested levels with at most 100 columns are built by merging shapes level by level
		// instead of extracting each level from the units.
		if(this.isHierarchy(regResult) && regResult[0].length <= 100)
		{
			if(regui != null)
				regui.progressDlg.setVisible(true);
			System.out.println("The regions are hierarchical");
			
			// Regions per level is the largest id plus one, so ids are expected to run from 0
			// upward; ids 0, 1, 4 give 5.
			int regNum[] = new int[regResult[0].length];

			for (int j=0; j< regResult[0].length; j++)
			{
				int maxID = 0;
				for(int i=0; i< regResult.length; i++)
				{
					if (regResult[i][j] > maxID)
					{
						maxID = regResult[i][j];
					}
				}
				regNum[j] = maxID + 1;
			}
			
			int k = regResult[0].length;
			
			this.mxK = regResult[0].length;
			
			regions = new Area[mxK][];
			
			// Sized for all units; for coarser levels only the first regNum[r+1] entries are
			// overwritten.
			int [] column = new int [shps.length];
			for (int i=0; i< shps.length; i++)
			{
				column[i] = regResult[i][k-1];
			}
			
			// The last column is the finest level, because isHierarchy checked that each id in a
			// column fixes the id in the column before it.
			Area mxKRegions[] = RegUtil.extractRegionShapes(shapesAsArea, column, regNum[k-1]);
			
			regions[k-1] = mxKRegions;
			
			output.print(".");
			
			// Each coarser level is built by merging the region shapes of the next finer level
			for(int r=k-2; r>=0; r--)
			{
				// one representative unit row for every region of level r+1
				int newregresult[][] = new int[regNum[r+1]][];
				
				int count =0;
				for(int i=0; i<shps.length;i++)
				{
					// Any unit of a region stands for it, since nesting guarantees all its units
					// share one coarser id; the loop stops once every region has a row.
					if(newregresult[regResult[i][r+1]] == null)
					{
						newregresult[regResult[i][r+1]] = regResult[i];
						count++;
						if(count == newregresult.length)
							break;
					}
				}

				// column[i] now maps region i of level r+1 to its parent region at level r, so
				// regions[r+1] can be merged into regNum[r] shapes.
				for (int i=0; i< newregresult.length; i++)
				{
					column[i] = newregresult[i][r];
				}
				
				Area[] regionsAsArea = new Area[r+1];
				
				regionsAsArea = RegUtil.extractRegionShapes(regions[r+1], column, regNum[r]);
				regions[r] = regionsAsArea;

				output.print( ".");
			}
			
			// All levels are kept here, so selectedLevels is 1, 2, ... k.
			selectedLevels = new Integer[regResult[0].length];
			for(int i=0; i<regResult[0].length; i++)
			{
				selectedLevels[i] = i+1;
			}
		}
		else
		{
			// Extracting every one of more than 100 levels is slow, so the user picks which levels
			// to build.
			if(!this.loadedFromFile && regResult[0].length>100)
			{
				int maxLevel = regResult[0].length;
				
				JFrame frame = (JFrame) SwingUtilities.getRoot(this);
				levelChooser = new JDialog(frame, "Choose levels", true);
				levelChooser.setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.weighty = 0.1;
				c.gridx = 0;
				c.gridy = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				JLabel warningLabel = new JLabel( 
						"<html><b>Warning</b>: it takes a long time to extract the <br>" +
						" shapes for all the levels of regionalization.<br>" +
						" Please only choose the levels you need:</html>");
				levelChooser.add(warningLabel, c);
				
				dual = new DualListBox(false);
				dual.setListBackground(ColorSetting.background);
				dual.setListForeground(ColorSetting.labelcolor);
				dual.setDestinationChoicesTitle("Selected levels ");
				dual.setSourceChoicesTitle("Available levels");
				
									
				Integer[] levelOption = new Integer[maxLevel];
				for(int i=0; i<maxLevel; i++)
				{
					levelOption[i] = i+1;
				}
				dual.addSourceElements(levelOption);
				
				c.weighty = 1.0;
				c.gridx = 0;
				c.gridy = 1;
				c.fill = GridBagConstraints.BOTH;
				levelChooser.add(dual, c);
				JPanel levelControlPanel = new JPanel();
				JButton okButton = new JButton("OK");
				okButton.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent e)
						{
			                Object[] selectedElements =  dual.getSelectedElements();
			                // An OK with nothing selected leaves selectedLevels as it was before
			                // this call, which acts as a cancel when that was null.
			                if(selectedElements.length != 0)
			                {
				                selectedLevels = new Integer[selectedElements.length];
				                for(int i=0; i<selectedLevels.length; i++)
				                {
				                	selectedLevels[i] = (Integer) selectedElements[i];
				                }
			                }
			                
			                levelChooser.setVisible(false);
						}
					}
				);
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent e)
						{
			                selectedLevels = null;
			                levelChooser.setVisible(false);
						}
					}
				);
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
				
				// Cancel or an empty first choice: put back the snapshot and leave the map and
				// panel untouched.
				if(selectedLevels == null)
				{
					mxK = prevMxK;
					regResult = prevRegResult;
					flowMatrix = prevFlowMatrix;
					dataOriginal = prevDataOriginal;
					this.loadedFromFile = prevLoadedFromFile;
					selectedLevels = prevSelectedLevels;
					return;
				}
			}
			else
			{
				selectedLevels = new Integer[regResult[0].length];
				for(int i=0; i<regResult[0].length; i++)
				{
					selectedLevels[i] = i+1;
				}
			}
			
			if(regui != null)
				regui.progressDlg.setVisible(true);
			this.mxK = selectedLevels.length;
			
			// Extraction here works for non-nested levels too, over only the chosen columns.
			regions = RegUtil.extractShapesFaster(shapesAsArea, regResult, selectedLevels);
		}
		// Saved separately so saveAggregation maps a combo position to the right regResult column
		// even after a later cancelled setData.
		regionLevels = selectedLevels;
		long endTime = System.currentTimeMillis();
        System.out.println("Extracting boundaries takes: " + (endTime - startTime) + " ms");
        
        // Each level becomes an unfilled polygon layer with black 1.7-width outlines.
        this.regionlayers = new Layer[regions.length];

        for (int i = 0; i < regions.length; i++)
        {
                this.regionlayers[i] = new LayerPolygon(regions[i], 5);
                ((LayerPolygon)this.regionlayers[i]).setFillColor(null);
                ((LayerPolygon)this.regionlayers[i]).setDrawColor(Color.black);
                ((LayerPolygon)this.regionlayers[i]).setDefaultLineWidth(1.7f);
        }
		
		// The first call adds the last level's layer; later calls reuse the same slot so layers do
		// not pile up on the map.
		if(reglayerId == -1)
			reglayerId = map.addLayer(regionlayers[regionlayers.length-1]).getId();
		else
			map.replaceLayer(regionlayers[regionlayers.length-1], reglayerId);
		
		// The region layer becomes the map's indication layer.
		map.setIndicationLayer(reglayerId);

        System.out.println("Regionalization successfully finished. ");
        System.out.flush();
        
        JButton regColorButton = new JButton("Reg. Color");
	    regColorButton.addActionListener(
	    	new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			regionBoundaryColor();
	    		}
	    	}
	    );
	    
	    JButton unitColorButton = new JButton("Unit Color");
	    unitColorButton.addActionListener(
	    	new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			unitBoundaryColor();
	    		}
	    	}
	    );
	    
        JCheckBox layerBox = new JCheckBox("Region");
        layerBox.setSelected(true);
        layerBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        boolean b = ((JCheckBox)e.getSource()).isSelected();
                        regionOnOff(b);
                    }
            }
        );
        
        JCheckBox unitBox = new JCheckBox("Unit");
        unitBox.setSelected(true);
        unitBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        boolean b = ((JCheckBox)e.getSource()).isSelected();

                        showUnitBoundary(b);
                    }
            }
        );
        // Combo entries read like "25 regions", one per level position, in the same order as
        // regionlayers.
        regCntVariables = new String[mxK];
        regCnt = new int[mxK];
        for (int i=0; i<regCntVariables.length;i++)
        {
        	regCntVariables[i] = regions[i].length
			+ " regions";
        	regCnt[i] = regions[i].length;
        }

        regCntOptions = new JComboBox(regCntVariables);
        // Matches the last level, which is the layer just placed on the map.
        regCntOptions.setSelectedIndex(mxK - 1);
        regCntOptions.addActionListener(new ActionListener()
        {

				public void actionPerformed(ActionEvent e)
				{
					JComboBox cb = (JComboBox) e.getSource();
					int idx = cb.getSelectedIndex();
					if (idx > mxK - 1)
					{
						JOptionPane.showMessageDialog(null,
								"the number of regions "
										+ " must be less than the maximum number: "
										+ mxK, "Warning", JOptionPane.WARNING_MESSAGE);
					}
					else
						setRegionShown(idx);
				}
        	}
        );
        
        // The panel is rebuilt on each call, so the old one is removed to keep a single result
        // panel.
        if(resultPanel != null)
        	remove(resultPanel);
	    resultPanel = new JPanel();
	    Border b = BorderFactory.createTitledBorder("Result");
	    resultPanel.setBorder(b);
	    
	    resultPanel.setLayout(new GridLayout(1, 5));
	    resultPanel.add(unitBox);
	    resultPanel.add(unitColorButton);
	    resultPanel.add(layerBox);
	    resultPanel.add(regColorButton);
	    resultPanel.add(regCntOptions);
	    
	    setLayout(new java.awt.GridLayout(1, 1));
	    setPreferredSize(new Dimension(410, 50));
	    add(resultPanel);
	    validate();
	}

	/**
	 * True when each region id in a column maps to exactly one id in the previous column, i.e.
	 * finer levels nest inside coarser ones; null or single-column input gives false.
	 */
	private boolean isHierarchy(int[][] regResult)
	{
		if(regResult == null)
			return false;
		
		// regResult[0] is read without a length check, so an empty array throws here.
		if(regResult[0] != null && regResult[0].length == 1)
			return false;
		
		int maxID = -999;
		for(int j=1; j< regResult[0].length; j++)
		{
			for(int i=0; i< regResult.length; i++)
			{
				if (regResult[i][j] > maxID )
				{
					maxID = regResult[i][j];
				}
			}
		}
		// Ids must be non-negative to index this array; -999 marks an id not yet seen in the
		// current column.
		int [] superRegID = new int[maxID+1];
		for(int j=1; j< regResult[0].length; j++)
		{
			Arrays.fill(superRegID, -999);
			for(int i=0; i< regResult.length; i++)
			{
				int regID = regResult[i][j];
				// Example: column 1 ids [0, 0, 1] over column 0 ids [0, 1, 1] give id 0 two
				// parents, 0 and 1, so the result is false.
				if(superRegID[regID] == -999)
				{
					superRegID[regID] = regResult[i][j-1];
				}
				else if(superRegID[regID] != regResult[i][j-1])
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * A negative index, as a combo box with no selection reports, is ignored.
	 */
	protected void setRegionShown( int idx )
	{
	    if ( idx < 0 ) return;
	    map.replaceLayer(regionlayers[idx], reglayerId);
	}
	
	/**
	 * Every level's layer is recoloured, so switching levels keeps the chosen colour.
	 */
	private void setRegionBoundaryColor(Color c)
    {
		if(this.regionlayers != null)
		{
			for ( int i = 0; i < regionlayers.length; i++ )
			{
					((LayerPolygon)regionlayers[i]).setDrawColor(c);
			}
			map.repaint();
		}
    }
	
	/**
	 * Same layer-0 assumption as showUnitBoundary; failures are ignored.
	 */
	private void setUnitBoundaryColor(Color c)
    {
		try
		{
			LayerPolygon p = (LayerPolygon) this.map.getLayer(0);
			p.setDrawColor(c);
			this.map.repaint();
		}
		catch(Exception e)
		{
			
		}
    }

	/**
	 * Uses the selected row of regionList as a level position into regionlayers.
	 */
	protected void regionSelected()
	{
	    int idx = this.regionList.getSelectedIndex();
	    if ( idx < 0 ) return;
	    map.replaceLayer(this.regionlayers[idx], this.reglayerId);
	}
	
	/**
	 * Does nothing until setData has added a region layer.
	 */
	protected void regionOnOff( boolean b )
	{
		if(this.reglayerId != -1)
			this.map.setVisibleLayer(this.reglayerId, b);
	}
	  
	/**
	 * One non-modal dialog is shared by both colour buttons; its content is cleared before each
	 * use so only one chooser shows.
	 */
	JDialog dialog = new JDialog();
	/**
	 * Replaced by a new copy on every add or remove, so firing never sees a list that changes
	 * mid-loop.
	 */
	private transient Vector selectionListeners;
	private float[][] flowMatrix;
	
	protected void regionBoundaryColor()
	{
		this.dialog.getContentPane().removeAll();
		dialog.getContentPane().add(regColorChooser);
		dialog.setSize(new Dimension(500,300));
		Point p = new Point(100,30);
		// The point (100, 30) is relative to this panel and converted to screen coordinates so the
		// dialog opens near it.
		SwingUtilities.convertPointToScreen(p, this);
		dialog.setLocation(p);
		dialog.setVisible(true);
	}
	
	protected void unitBoundaryColor()
	{
		this.dialog.getContentPane().removeAll();
		dialog.getContentPane().add(unitColorChooser);
		dialog.setSize(new Dimension(500,300));
		Point p = new Point(100,30);
		SwingUtilities.convertPointToScreen(p, this);
		dialog.setLocation(p);
		dialog.setVisible(true);
	}
	
	public synchronized void addSelectionListener(SelectionListener l)
    {
        // A listener already present is not added again.
        Vector v = selectionListeners == null ? new Vector(2) : (Vector) selectionListeners.clone();
        if(!v.contains(l))
        {
            v.addElement(l);
            selectionListeners = v;
        }
    }

    public synchronized void removeSelectionListener(SelectionListener l)
    {
        if(selectionListeners != null && selectionListeners.contains(l))
        {
            Vector v = (Vector) selectionListeners.clone();
            v.removeElement(l);
            selectionListeners = v;
        }
    }

    protected void fireSelectionChanged(SelectionEvent e)
    {
        if(selectionListeners != null)
        {
            // The current list is read once, so listeners added or removed during this loop affect
            // only later events.
            Vector listeners = selectionListeners;
            int count = listeners.size();
            for(int i = 0; i < count; i++)
                ((SelectionListener)listeners.elementAt(i)).selectionChanged(e);

        }
    }
}
