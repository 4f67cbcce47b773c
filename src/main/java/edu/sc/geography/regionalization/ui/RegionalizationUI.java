/*
 * Collects regionalization settings, runs a tree-partitioning regionalization on a background
 * thread, and shows, saves or reloads the resulting region labels. The settings are a contiguity
 * file, a method, a control population, a minimum population, a maximum region count, and
 * fine-tuning and compactness options. setData must be called first: it stores the data and
 * shapes, derives polygon boundary components and, on its first call, builds the controls. Buttons
 * set tasktype and start the single worker thread t, whose run() dispatches on tasktype and then
 * replaces t, because a Thread can be started only once. Finished results go to the
 * RegionExplorerMV, and registered RegionalizationListeners are notified.
 */
package edu.sc.geography.regionalization.ui;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.Map;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.data.LineComponent;
import edu.sc.geography.map.data.LineSegment;
import edu.sc.geography.map.data.ShapeSimplifier;
import edu.sc.geography.regionalization.ALKDynamicRegionalization;
import edu.sc.geography.regionalization.CLKDynamicRegionalization;
import edu.sc.geography.regionalization.MSTDynamicRegionalization;
import edu.sc.geography.regionalization.MSTStaticRegionalization;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.WARDRegionalization;
import edu.sc.geography.regionalization.art.TreePartitionFTArt;
import edu.sc.geography.regionalization.art.TreePartitionFTArtCompact;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArt;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArtCompact;
import edu.sc.geography.regionalization.mv.MeasureMV;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD_Compact;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Runs its own long tasks: the instance is the Runnable of thread t, and tasktype tells run()
 * which task to perform.
 */
public class RegionalizationUI extends JPanel implements Runnable{
	

	private static final long serialVersionUID = 1L;
	/**
	 * Owner frame used as the parent of every progress dialog.
	 */
	REDCAP redcap;
	/**
	 * Contiguity type codes compared against contiguitytype in run(); their values also index
	 * contiguityNames.
	 */
	protected static int QUEEN = 0;
	protected static int ROOK = 1;
	protected String[] contiguityNames = {"Queen", "Rook"};
	
	/**
	 * The instances listed in regOptions; the selected one is passed unchanged to the tree
	 * partitioner.
	 */
	protected Regionalization[] regMethods = {	new WARDRegionalization(),
			new ALKDynamicRegionalization(), new CLKDynamicRegionalization(),
			new MSTDynamicRegionalization(), new MSTStaticRegionalization() }; 
			
	protected DataSetByInstances dataoriginal;
	protected BasicInstance[] dataused;
	/**
	 * One Hashtable per data unit, sized to dataused.length and filled by RegUtil.readCCMatrix;
	 * null means no contiguity is loaded, and startRegionalization then refuses to run.
	 */
	protected Hashtable[] contiguity;
	
	/**
	 * One row per unit in dataused order and one column per level; saveRegionalizationResult reads
	 * level L from column L-1.
	 */
	protected int[][] regionalizationResult;
	protected double[] measureReduction;
	
	protected RegionExplorerMV re = new RegionExplorerMV(this);
	protected Shape[] shapes;
	protected Map map;
	/**
	 * Guards the one-time construction of the controls in setData; reset() sets it back to true so
	 * the next setData rebuilds them.
	 */
	protected boolean firsttime = true;
	
	/**
	 * Worker thread for the three tasks; isAlive() is checked before each start so only one task
	 * runs at a time.
	 */
	protected Thread t = new Thread(this);
	protected int tasktype;

	protected int contiguitytype;
	
	/**
	 * Distinct task codes stored in tasktype and compared in run().
	 */
	protected static int REGIONALIZATION = 111;
	protected static int LOADREGION = 222;
	protected static int CREATECONTIGUITY = 333;
	
	/**
	 * Shape file, polygons and boolean matrix used only while building a new contiguity file in
	 * makeAndSaveContiguity and run().
	 */
	protected ShapeFile contiguityshp;
	protected Shape[] contiguityShapes;
	protected boolean[][] tempCtg;

	protected JDialog progressDlg;
	protected JProgressBar progressBar;
	
	protected SystemOutputNonstatic output = new SystemOutputNonstatic();
	
	/**
	 * Per-unit population whose region totals are checked against minpop; starts as all 1s, so by
	 * default each unit counts as one.
	 */
	protected double[] controlpopulation;
	
	protected MeasureMV measure;//e.g., SSD
	/**
	 * Default shown in maxkfield; overwritten by the parsed field value before each run and by the
	 * column count after a load.
	 */
	protected int maxNumOfRegions = 10;

	protected float minpop = 0;
	

	/**
	 * Selected index of popOptions; index 0 is the feature-count entry, so attribute k sits at
	 * index k+1.
	 */
	private int popIdx;
	
	//popOptions, regOptions and measures
	private Regionalization regMethod;
	private JComboBox popOptions, regOptions;
	
	private JTextField maxkfield;
	private JTextField minpopfield;
	private JTextField ctgPath;
	private JButton okButton;
	private JButton saveButton;
	private JButton loadButton;
	
	protected JCheckBox finetuneBox;
	protected JCheckBox tabuBox;
	protected JCheckBox compactBox;
	
	private JTextField shapeThreshField;
	private JTextField shapePowerField;
	private JTextField shapeWeightField;
	
	
	private JLabel shapeThreshLabel;
	private JLabel shapePowerLabel;
	private JLabel shapeWeightLabel;
	
	protected HashMap<String, Integer> shapeIDtoIndex;//map shape ID to the data index

	protected String[] shapeIDs;
	protected String[] contigShapeIDs;

	/**
	 * Every boundary component, appended in ID order so that lineCom.get(id) has that id.
	 */
	protected ArrayList<LineComponent> lineCom;
	/**
	 * For each polygon, the IDs of the boundary components along its rings, without duplicates and
	 * in first-seen order.
	 */
	protected int[][] shapeComponents;
	
	/**
	 * Per-unit area handed to the compact measure together with shapeComponents and lineCom.
	 */
	private double[] area;
	private double[][] unitCentroids;

	/**
	 * Mirrored from the fine-tuning and compact check boxes and read in startRegionalization.
	 */
	protected boolean finetune = false;
	protected boolean compact = false;
	
	private int finetuningType;
	
	public RegionalizationUI(REDCAP redcap){
		this.redcap = redcap;
	}
	
	/**
	 * Silently keeps the previous state when either data argument is null or their sizes differ. A
	 * unit whose ID differs from its position is only reported on the console, so callers must
	 * pass instances ordered by ID for results, contiguity and shapes to line up.
	 */
	public void setData(BasicInstance[] dataUsed, DataSetByInstances dataOriginal, Map mM, 
			Shape[] s, String[] shapeIDs, HashMap<String, Integer> shapeIDtoIndex, double[] area){
		if(dataUsed == null || dataOriginal == null)
			return;
		if(dataUsed.length != dataOriginal.getInstSize()){
			System.out.println("\ndataUsed.length != dataOriginal.getInstSize()");
			return;
		}
		// The contiguity, shape and result arrays are all indexed by position, which is why each
		// ID is expected to equal its index.
		for(int i=0; i<dataUsed.length; i++)
			if(dataUsed[i].getId()!=i || dataOriginal.getInstance(i).getId()!=dataUsed[i].getId())
				System.out.println("\nID doesn't match order "+i);
		
		this.dataused = dataUsed;
		this.dataoriginal = dataOriginal;

		this.map = mM;
		this.shapes = s;

		// Shapes are wrapped as Area objects because MapUtil.getCentroids takes Areas.
		Area[] shapesAsArea = new Area[shapes.length];
		for(int i=0; i<shapes.length; i++)
			shapesAsArea[i] = new Area(shapes[i]);
		unitCentroids = MapUtil.getCentroids(shapesAsArea);
		
		this.shapeIDs = shapeIDs;
		this.shapeIDtoIndex = shapeIDtoIndex;
		this.area = area;
		
		//find out the shape components and line components
		getShapeComponents(shapes);
		
		// The controls are created only once; later calls replace the data fields but keep the
		// existing widgets.
		if(firsttime){
			// All 1s matches popOptions index 0, where each feature counts as one.
			controlpopulation = new double[dataUsed.length];
			Arrays.fill(controlpopulation, 1);

			ctgPath = new JTextField("Need a contiguity file -->");
			ctgPath.setEditable(false);
			ctgPath.setPreferredSize(new Dimension(200, 20));

			JButton ctgButton = new JButton("<html><font color=red>Load Congtiguity File</font></html>");
			
			// The explorer is cleared before the file dialog so stale statistics are not shown
			// against a new contiguity.
			ctgButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					//hide the stats
					re.removeAll();
					
					String temp = loadContiguity();
					if(temp!=null) 
						ctgPath.setText(temp);
					else
						ctgPath.setText("Need a contiguity file -->");
				}
			});

			regOptions = new JComboBox<Regionalization>(regMethods);
			regOptions.setSelectedIndex(0);
			JPanel methodPanel = new JPanel();
			methodPanel.add(new JLabel(" Regionalization:"));
			methodPanel.add(regOptions);

			// Slot 0 is the feature-count pseudo entry and the attribute names follow, e.g.
			// attributes {pop, income} give the list {count entry, pop, income}.
			String[] variables = new String[dataOriginal.getDimSize()+1];
			variables[0] = " # of features(e.g.counties)";
			System.arraycopy(dataOriginal.getAttNames(), 0, variables, 1, variables.length-1);
			popOptions = new JComboBox<String>(variables);
			popOptions.setSelectedIndex(0);
			JPanel controlPopPanel = new JPanel();
			controlPopPanel.add(new JLabel(" Control population: "));
			controlPopPanel.add(popOptions);

			minpopfield = new JTextField("0");
			JLabel minpoplabel = new JLabel(" Minimum population per region: ");
			JPanel minPopPanel = new JPanel();
			minPopPanel.add(minpoplabel);
			minPopPanel.add(minpopfield);

			JComboBox measureOptions = new JComboBox<MeasureMV>(new MeasureMV[]{new MeasureMV_SSD()});
			measureOptions.setSelectedIndex(0);
			measureOptions.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					JComboBox cb = (JComboBox)e.getSource();
					MeasureMV meaure = (MeasureMV)cb.getSelectedItem();
					changeMeasure(meaure);
				}
			});
			
			maxkfield = new JTextField(""+maxNumOfRegions);
			JLabel maxklabel = new JLabel(" Maximum of regions: ");
			JPanel maxkPanel = new JPanel();
			maxkPanel.add(maxklabel);
			maxkPanel.add(maxkfield);

			finetuneBox = new JCheckBox("Fine tuning");
			finetuneBox.setSelected(false);
			// Tabu and compact options only make sense with fine tuning, so they are enabled or
			// disabled together with it.
			finetuneBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					finetune = ((JCheckBox)e.getSource()).isSelected();
					compactBox.setEnabled(finetune);
					tabuBox.setEnabled(finetune);				
				}
			});

			tabuBox = new JCheckBox("Tabu");
			tabuBox.setSelected(false);
			tabuBox.setEnabled(false);
			//stopping rule: 1 with tabu, 2 without
			TreePartitionNodeFTArt.stoppingRule = 2;
			TreePartitionNodeFTArtCompact.stoppingRule = 2;
			// stoppingRule is a static field of both node classes, so a click here affects every
			// later run regardless of which partitioner is used.
			tabuBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(((JCheckBox)e.getSource()).isSelected()){
						TreePartitionNodeFTArt.stoppingRule = 1;
						TreePartitionNodeFTArtCompact.stoppingRule = 1;
					}else{
						TreePartitionNodeFTArt.stoppingRule = 2;
						TreePartitionNodeFTArtCompact.stoppingRule = 2;
					}
				}
			});

			compactBox = new JCheckBox("Compact:");
			compactBox.setSelected(false);
			compactBox.setEnabled(false);
			// The threshold and weight fields are editable only while compact is on; their text is
			// parsed in startRegionalization.
			compactBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					compact = ((JCheckBox)e.getSource()).isSelected();
					shapeThreshField.setEnabled(compact);				
					shapeWeightField.setEnabled(compact);
				}
			});
						
			JPanel ftPanel = new JPanel();
			ftPanel.add(finetuneBox);
			ftPanel.add(tabuBox);		
			ftPanel.add(compactBox);
			
			// Threshold and weight default to 1, the same value used when their text cannot be
			// parsed.
			shapeThreshLabel = new JLabel("Threshold:");
			shapeThreshField = new JTextField("1");
			shapeThreshField.setPreferredSize(new Dimension(20,20));
			shapeThreshField.setEnabled(false);
			JPanel shpPowerPanel = new JPanel();
			shpPowerPanel.add(shapeThreshLabel);
			shpPowerPanel.add(shapeThreshField);
			ftPanel.add(shpPowerPanel);

			shapeWeightLabel = new JLabel("weight:");
			shapeWeightField = new JTextField("1");
			shapeWeightField.setPreferredSize(new Dimension(20,20));
			shapeWeightField.setEnabled(false);
			JPanel shpWeightPanel = new JPanel();
			shpWeightPanel.add(shapeWeightLabel);
			shpWeightPanel.add(shapeWeightField);
			ftPanel.add(shpWeightPanel);

			okButton = new JButton("Run...");
			okButton.setForeground(Color.red);
			okButton.setFont(new Font("Times New Roman", Font.BOLD, 14));
			// The regionalization runs in run() on the worker thread; a click while a task is
			// alive only shows a message.
			okButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(t.isAlive()){
						JOptionPane.showMessageDialog(null,"One thread is running. Please wait.");
						return;
					}
					// Clears the shared message board so the new run's output starts empty.
					SystemOutputNonstatic.messageBoard.setText("");
					tasktype = REGIONALIZATION;
					progressDlg= new JDialog(redcap,"Aggregating shapes...");
					progressBar=new JProgressBar(0,100);
					progressBar.setIndeterminate(true);
					progressDlg.add(progressBar);
					progressDlg.setBounds(300, 300, 400, 60);
					t.start();
					
				}
			});

			saveButton = new JButton("Save...");
			// Saving runs on the event thread, and the buttons are disabled around the save
			// dialog.
			saveButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					okButton.setEnabled(false);
					saveButton.setEnabled(false);
					loadButton.setEnabled(false);
					saveRegionalization();
					okButton.setEnabled(true);
					saveButton.setEnabled(true);
					loadButton.setEnabled(true);
				}
			});

			loadButton = new JButton("Load...");
			// Loading also goes through the worker thread, with tasktype LOADREGION selecting
			// loadRegionalization in run().
			loadButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(t.isAlive()){
						JOptionPane.showMessageDialog(null,"One thread is running. Please wait.");
						return;
					}
					tasktype = LOADREGION;
					progressDlg= new JDialog(redcap,"Aggregating shapes...");
					progressBar=new JProgressBar(0,100);
					progressBar.setIndeterminate(true);
					progressDlg.add(progressBar);
					progressDlg.setBounds(300, 300, 400, 60);
					t.start();
				}
			});

			//Upper Panel
			JPanel panelUpper = new JPanel();
			panelUpper.setLayout(new GridLayout(1, 2));
			panelUpper.add(ctgPath);
			panelUpper.add(ctgButton);

			//Middle Panel
			JPanel panelMid = new JPanel();
			// Four label and control rows; the labels are reused here after being put in the
			// single-row panels, which moves them into this grid.
			panelMid.setLayout(new GridLayout(4, 2));
			panelMid.add(new JLabel(" Regionalization:"));
			panelMid.add(regOptions);
			
			panelMid.add(new JLabel(" Control population: "));
			panelMid.add(popOptions);
		
			panelMid.add(minpoplabel);
			panelMid.add(minpopfield);

			panelMid.add(maxklabel);
			panelMid.add(maxkfield);
			
			// GridBagLayout stacks the settings grid above the fine-tuning row inside a scroll
			// pane.
			JPanel panelMider = new JPanel();
			panelMider.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.weighty=0.85;
			c.gridx=0;
			c.gridy = 0;
			c.fill=GridBagConstraints.BOTH;
			panelMider.add(panelMid, c);
			c.gridx=0;
			c.gridy=1;
			panelMider.add(ftPanel, c);

			
			JScrollPane scrollMid = new JScrollPane(panelMider);

			//Low Panel
			JPanel panelLower = new JPanel();
			panelLower.setLayout(new GridLayout(1, 3));
			panelLower.add(okButton);
			panelLower.add(saveButton);
			panelLower.add(loadButton);

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(panelUpper, BorderLayout.NORTH);
			panel.add(scrollMid, BorderLayout.CENTER);
			panel.add(panelLower, BorderLayout.SOUTH);

			this.setLayout(new BorderLayout());
			this.add(panel, BorderLayout.CENTER);

			this.validate();//need to call this every time adding new panels

			firsttime = false;
		}

	}
	
	protected void changeMeasure(MeasureMV m){
		measure = m;
	}

	/**
	 * Validates and reads the form, then runs the chosen method. Each check that fails shows a
	 * warning and returns before any state changes.
	 */
	protected void startRegionalization(){
		if(contiguity == null){
			JOptionPane.showMessageDialog(this, "Please load a contiguity matrix first.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}

		try{
			// Text that does not parse falls back to 30 regions rather than aborting.
			maxNumOfRegions = Integer.valueOf(maxkfield.getText()).intValue();
		}catch(Exception ee){
			maxNumOfRegions = 30;
		}
		if(maxNumOfRegions <= 1){
			JOptionPane.showMessageDialog(this, "# of regions < 2. Not need to partition :) ", "Warning", JOptionPane.WARNING_MESSAGE);
			return ;
		}
	
		int n = dataoriginal.getInstSize();
		if(n>50000){
			JOptionPane.showMessageDialog(this, "This software package only allows you to process <50000 data points.", "Warning", JOptionPane.WARNING_MESSAGE);
			return ;
		}
		
		// Time estimate picked by unit count: e.g. n=5000 falls in the 3600 to 9999 band and shows
		// "1~3 minutes", while n up to 2000 keeps " several seconds ".
		String timeWarning = " several seconds ";
		if(n>2000 && n<3600)
			timeWarning = " up to 1 minute ";
		else if(n>=3600 && n<10000)
			timeWarning = " 1~3 minutes ";
		else if(n>=10000 && n<20000)
			timeWarning = " about 9 minutes ";
		else if(n>=20000) 
			timeWarning = " 10 minutes or more ";
		int ok = JOptionPane.showConfirmDialog(this, "Regionalization is about to begin. \nIt may take" +timeWarning+
				"(with a 3GHz CPU).\nDo you want to continue?" ,"Confirmation",JOptionPane.YES_NO_OPTION);
		if(ok != JOptionPane.YES_OPTION)
			return;

		// Removes the explorer so old regions are not shown while the new run is computing.
		re.removeAll();
		remove(re);
	
		popIdx = popOptions.getSelectedIndex();
		// The combo index is shifted by one because entry 0 means counting features. At index 0,
		// every unit counts as 1.
		if(popIdx > 0)
			for(int i=0; i<controlpopulation.length; i++)
				controlpopulation[i] = dataoriginal.getInstance(i).getOriginalElementValue(popIdx-1);
		else
			Arrays.fill(controlpopulation, 1);
		// Unparsable minimum population means no population constraint (0).
		try{
			float p= Float.valueOf(minpopfield.getText()).floatValue();
			minpop = p;
		}catch(Exception ee){
			minpop = 0;
		}
		
		regMethod = (Regionalization) regOptions.getSelectedItem();
		startRegionalization(regMethod);
	}

	//it's set true when the first regionalization result is generated or loaded.
	protected boolean regFinished = false;

	/**
	 * Builds the data matrices, picks the plain or compact SSD measure, runs the tree partitioner,
	 * then saves, displays and announces the result. Requires a non-empty dataused and a loaded
	 * contiguity.
	 */
	protected void startRegionalization(Regionalization reg){
		// Stays false while the partitioner runs, so readers can tell a half-finished run from a
		// finished one.
		regFinished = false;

		System.out.println("region pop > " + minpop +"\n\tpop of the first 5 features:");

		for(int i=0; i<5 && i<controlpopulation.length; i++)
			System.out.println("\t" + controlpopulation[i]);
		
		//convert the data format. 
		BasicCell[] cells = new BasicCell[dataused.length];
		// Dimension count and rate flags are taken from the first instance, so every instance is
		// assumed to share its layout.
		int[] dims = new int[dataused[0].getNumOfDimensions()];
		boolean[] rateData = new boolean [dims.length];
		for(int i=0; i<dims.length; i++){
			dims[i] = i;
			if(dataused[0].isRate(i))
				rateData[i] = true;
			else 
				rateData[i] = false;
		}
		double[][] dataRowCol = new double[cells.length][dims.length];
		// Column-major per dimension; entries stay null for non-rate dimensions and hold each
		// unit's weight as the denominator for rate dimensions.
		double[][] rateDenominatorColRow = new double[dims.length][];
		for(int i=0; i<dataused.length; i++){
			// Each unit becomes its own cell containing only its instance, giving the partitioner
			// one cell per unit with cell ID equal to the unit index.
			cells[i] = new BasicCell(i, dims, null, true);
			for(int k=0; k<dims.length; k++)
				dataRowCol[i][k] = dataused[i].getElement(k);
			cells[i].addInstance(dataused[i], false);
		}
		for(int d=0; d<dims.length; d++){
			if(rateData[d]){
				rateDenominatorColRow[d] = new double[dataused.length];
				for(int i=0; i<dataused.length; i++)
					rateDenominatorColRow[d][i] = dataused[i].getWeight(d);					
			}
		}
			
		//finetuning
		if(finetune){
			// The partitioner receives 222 with fine tuning on and 0 with it off.
			finetuningType = 222;
		}
		else{
			finetuningType = 0;
		}
		
		// The shape threshold and weight are static on MeasureMV_SSD_Compact, so they are set
		// before the measure is created; bad text falls back to 1.
		if(compact){
			try{
				double tem = Double.valueOf(shapeThreshField.getText()).doubleValue();	
				MeasureMV_SSD_Compact.threshShape = tem;
			}catch(Exception e){
				MeasureMV_SSD_Compact.threshShape = 1;
			}
			try{
				double tem = Double.valueOf(shapeWeightField.getText()).doubleValue();	
				MeasureMV_SSD_Compact.weightShape = tem;
			}catch(Exception e){
				MeasureMV_SSD_Compact.weightShape = 1;
			}
			
			TreePartitionFTArtCompact tr;

			// A fresh measure is created for each run; the compact one also gets areas and the
			// boundary components from getShapeComponents.
			measure = new MeasureMV_SSD_Compact();
			((MeasureMV_SSD_Compact)measure).setData(dataRowCol, null, rateDenominatorColRow, area, shapeComponents, lineCom);
			//regionalize
			tr = new TreePartitionFTArtCompact(cells, null, contiguity, reg, measure, controlpopulation, minpop, maxNumOfRegions, false, finetuningType, true, output); 
			// The result and measure reduction are read right after construction, so the
			// partitioner has finished its work by the time these calls return.
			regionalizationResult = tr.getResult();
			measureReduction = tr.getMeasureReduction();
			
		}else{//without compact shapes
			
			TreePartitionFTArt tr;
			
			measure = new MeasureMV_SSD();
			measure.setData(dataRowCol, null, rateDenominatorColRow);
			//regionalize
			tr = new TreePartitionFTArt(cells, null, contiguity, reg, measure, controlpopulation, minpop, maxNumOfRegions, false, finetuningType, true, output); 
			regionalizationResult = tr.getResult();
			measureReduction = tr.getMeasureReduction();
		}
				
		regFinished = true;
	
		// All levels are selected, e.g. a 10-column result gives levels 1 to 10, which the save
		// dialog then writes as columns regions1 to regions10.
		re.selectedLevels = new Integer[regionalizationResult[0].length];
		for(int i=0; i<re.selectedLevels.length; i++)
			re.selectedLevels[i] = i+1;
		
		// The save dialog opens right after the run, still on the worker thread.
		this.saveRegionalizationResult(regionalizationResult);

		output.println("Regionalization algorithm finished.\nAggregating unit shapes into region shapes...");

		// The false flag marks a freshly computed result; loadRegionalization passes true.
		re.setData(map, shapes, regionalizationResult, dataoriginal, false, output);
	
		fireRegionalizationEvent(new RegionalizationEvent());

		output.println("Done!");

	}
	
	protected void saveRegionalization(){
		saveRegionalizationResult(regionalizationResult);
	}

	/**
	 * Asks for a .ctg file and reads it into a new contiguity array indexed through
	 * shapeIDtoIndex. Returns the file name for display, or null when cancelled or unreadable.
	 */
	protected String loadContiguity(){
		//load contiguity file
		MyFileFilter ctgfilter = new MyFileFilter("ctg", "contiguity file in comma separated file format");
		
		chooser.setDialogTitle("Please choose the Contiguity file (.ctg)");
		chooser.setFileFilter(ctgfilter);
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal != JFileChooser.APPROVE_OPTION)
			return null;
		File fileCtg = chooser.getSelectedFile();
		//set up the contiguity matrix
		contiguity = new Hashtable[dataused.length];
		try{
			RegUtil.readCCMatrix(contiguity, fileCtg.getAbsolutePath(), shapeIDtoIndex);
		}catch(Exception e1){
			// A read failure leaves contiguity null, which blocks regionalization until a file
			// loads.
			contiguity = null;
			JOptionPane.showMessageDialog(this, "Cannot open the contiguity file: "+fileCtg.getAbsolutePath());
			e1.printStackTrace();
			return null;
		}
		return fileCtg.getName();
	}
	
	/**
	 * Shared by the load, save and contiguity dialogs, so each starts in the directory last used;
	 * makeAndSaveContiguity replaces it with a new chooser.
	 */
	JFileChooser chooser = new JFileChooser();

	/**
	 * Reads a CSV whose first column holds shape IDs and whose remaining columns hold region
	 * labels, one column per level. An unknown ID or a non-numeric label aborts with a message,
	 * leaving regionalizationResult unchanged.
	 */
	protected void loadRegionalization(){
		//load regionalization file
		MyFileFilter regfilter = new MyFileFilter("csv", "regionalization file as CSV");
		
		chooser.setDialogTitle("Please choose the regionalization file (.csv)");
		chooser.setFileFilter(regfilter);
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal != JFileChooser.APPROVE_OPTION)
			return;
		re.removeAll();
		
		File fileReg = chooser.getSelectedFile();
		ReadCSVFile regCSV = new ReadCSVFile(fileReg, true);
		int locCnt = regCSV.rowCount;
		// One column is the ID, so e.g. 11 columns give 10 levels.
		int setCnt = regCSV.colCount-1;
		
		// Rows are placed by looking up each ID, so file row order does not matter; units missing
		// from the file keep label 0.
		int[][] regResults = new int[dataused.length][setCnt];
		
		for(int i=0; i<locCnt; i++) {
			for (int j=0; j<setCnt;j++){
				
				Integer idx = shapeIDtoIndex.get(regCSV.values[i][0]);
				if(idx==null){
					JOptionPane.showMessageDialog(this, "The region file does not match the shape file");
					return;
				}
				try{
					regResults[idx] [j] = Integer.parseInt(regCSV.values[i][j+1]);
				}catch(NumberFormatException e){
					JOptionPane.showMessageDialog(this, "The region file contains a non-numeric value");
					return;
				}
				
				
			}
		}
		regionalizationResult=regResults;
		// The column count becomes the region count, so the next save uses it.
		maxNumOfRegions = regResults[0].length;
		regFinished=true;
		output.println("Loading regionalization result...\nAggregating unit shapes into region shapes...");

		re.setData(map, shapes, regionalizationResult, dataoriginal, true, output);
		
		fireRegionalizationEvent(new RegionalizationEvent());

		output.println("Done!");
	}
	
	MyFileFilter regfilter = new MyFileFilter("csv", "regionalization file as a CSV");

	//the following codes are for the listener
	private transient Vector listeners;
	
	boolean[][] tempContiguity;

	/**
	 * Proposes a default file name from the run settings, then writes the selected levels as CSV
	 * with shape IDs as row names.
	 */
	protected void saveRegionalizationResult(int[][] results){
		if(results==null || re.selectedLevels==null){
			JOptionPane.showMessageDialog(this,"No regionalization results to be saved.");
			return;
		}

		String suffix = "_result";
		// Suffix pattern: "_" + method + "_" + population choice + "_min_" + minpop formatted with
		// "#0.#" + "_" + level count + "reg.csv". For example, minpop 3 gives "3", 12.34 gives
		// "12.3", and 10 levels give "10reg.csv".
		if(regMethod!=null && popOptions!=null && re!=null && re.selectedLevels!=null){
			suffix = "_"+regMethod.toString()+"_"+popOptions.getItemAt(popIdx).toString()+"_min_"+(new DecimalFormat("#0.#")).format(minpop)+"_"
			+re.selectedLevels.length+"reg.csv";
		}
		
		File file = new File(chooser.getCurrentDirectory()+ "/regionalization" + suffix);
		chooser.setDialogTitle("Save regionalization result (_reg.csv)");
		chooser.setFileFilter(regfilter);
		chooser.setSelectedFile(file);

		int returnVal = chooser.showSaveDialog(this);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			//colnames / rownames / data
			String[] colnames = new String[re.selectedLevels.length+1];
			String[] rownames = new String[results.length];
			colnames[0] = "ObjectID";
			for(int i=1; i<colnames.length; i++)
				colnames[i] = "regions"+re.selectedLevels[i-1];
			for(int i=0; i<rownames.length; i++)
				rownames[i] = ""+shapeIDs[i];
			
			// Copies only the selected levels, e.g. levels {2,5} take columns 1 and 4 of results.
			int[][] selectedResults = new int[results.length][re.selectedLevels.length];
			for(int i=0; i<results.length; i++)
				for(int j=0; j<re.selectedLevels.length; j++)
					selectedResults[i][j] = results[i][re.selectedLevels[j]-1];

			String filename = file.getAbsolutePath();
			// The extension is forced to .csv: "/d/out" becomes "/d/out.csv" and "/d/out.txt"
			// becomes "/d/out.csv". A dot at or before the last separator, as in "/d.x/out",
			// counts as no extension.
			int idx = filename.lastIndexOf('.');
			if(idx <= filename.lastIndexOf(File.separatorChar))
				filename = filename+".csv";
			else
				filename = filename.substring(0, idx)+".csv";
			ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
		}
	}
	
	/**
	 * Clears the widgets and contiguity; with firsttime true again, the next setData rebuilds the
	 * controls.
	 */
	protected void reset(){
		this.removeAll();
		contiguity = null;
		firsttime = true;
	}
	
	public RegionExplorerMV getExplorer(){
		return re;
	}
	//the results of this method will correspond to dataUsed
	public int[][] getRegionalizationResult(){
		return regionalizationResult;
	}
	//returns the reduction of the heterogeneity measure. 
	public double[] getMeasureReduction(){
		return measureReduction;
	}
	
	/**
	 * The copy is taken inside the lock, so a concurrent add or remove never alters a Vector being
	 * iterated.
	 */
	public synchronized void removeRegionalizationListener(RegionalizationListener l) {
		if (listeners != null && listeners.contains(l)) {
			Vector v = (Vector) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	/**
	 * A listener already present is ignored, so each listener is notified at most once per event.
	 */
	public synchronized void addRegionalizationListener(RegionalizationListener l) {
		Vector v = listeners == null ? new Vector(2) : (Vector) listeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	/**
	 * Listeners are called on the calling thread, which for runs and loads is the worker thread,
	 * not the event thread.
	 */
	protected void fireRegionalizationEvent(RegionalizationEvent e) {
		if (listeners != null) {
			Vector l = listeners;
			int count = l.size();
			for (int i = 0; i < count; i++)
				((RegionalizationListener) l.elementAt(i)).regionalizationReady(e);
		}
	}

	/**
	 * Builds a Queen or Rook contiguity matrix from a shape file and saves it as a .ctg file. The
	 * companion CSV with the same base name must have one row per feature and a unique ID in its
	 * first column. Validation runs here; building and saving run on the worker thread.
	 */
	public void makeAndSaveContiguity(int type, boolean simplifyShapes){
		if(t.isAlive()){
			JOptionPane.showMessageDialog(this,"One thread is running. Please wait.");
			return;
		}
		
		contiguitytype = type;
		contiguityshp = null;
		MyFileFilter filter = new MyFileFilter(new String[]{"shp"});
		chooser = new JFileChooser(); 
		chooser.setFileFilter(filter);
		chooser.setDialogTitle("Open Shape File (.SHP)");
		int fopen = chooser.showOpenDialog(this); 
		String filename = null;
		if(fopen == JFileChooser.APPROVE_OPTION){
			filename = chooser.getSelectedFile().getAbsolutePath();
			System.out.println("\n"+filename);

			try{
				contiguityshp = new ShapeFile(filename);
			}catch(Exception e1){
				JOptionPane.showMessageDialog(this, "Cannot open the shape file: "+filename);
				e1.printStackTrace();
				return;
			}
			
			// Simplified or raw polygons are the input from which contiguity is computed.
			if(simplifyShapes)
				contiguityShapes = ShapeSimplifier.simplify(filename);
			else
				contiguityShapes = MapUtil.createPolygons(filename);
			
			int featureCnt = contiguityshp.getData().size();	
			
			//read the corresponding CSV file
			String shapecsvname = filename.substring(0, filename.lastIndexOf("."))+".csv";
			ReadCSVFile csvShape = null;
			try{
				csvShape = new ReadCSVFile(shapecsvname, true); 
			}catch(Exception e){
				JOptionPane.showMessageDialog(null, "Cannot open the csv file: "+shapecsvname);
				e.printStackTrace();
				return ;
			}
			if(csvShape.rowCount!=featureCnt){
				JOptionPane.showMessageDialog(null, "The csv file does not match the shape file.");
				return ;
			}
			// IDs are kept in feature order so run() can write them next to the matrix rows.
			contigShapeIDs = new String[csvShape.rowCount];
			HashMap<String, Integer> shapeIDtoIdx = new HashMap<String, Integer>();
			for(int i=0; i<csvShape.rowCount; i++){
				if(shapeIDtoIdx.containsKey(csvShape.values[i][0])){
					JOptionPane.showMessageDialog(null, "The shape ID "+csvShape.values[i][0]+"is not unique.");
					return;
				}else{
					shapeIDtoIdx.put(csvShape.values[i][0], i);
					contigShapeIDs[i] = csvShape.values[i][0];
				}
			}

			tempCtg = new boolean[featureCnt][featureCnt];
			
			//create contiguity matrix and save it in the worker thread
			tasktype = CREATECONTIGUITY;
			progressDlg= new JDialog(redcap,"Creating contiguity file...");
			progressBar=new JProgressBar(0,100);
			progressBar.setIndeterminate(true);
			progressDlg.add(progressBar);
			progressDlg.setBounds(300, 300, 400, 60);
			progressDlg.setVisible(true);
			t.start();
		}
	}
	
	/**
	 * Dispatches on tasktype and, at the end of each branch, replaces t with a new Thread so the
	 * next button press can call start() again.
	 */
	public void run(){
		if(tasktype==REGIONALIZATION){
			okButton.setEnabled(false);
			saveButton.setEnabled(false);
			loadButton.setEnabled(false);
			startRegionalization();
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			t = new Thread(this);
			okButton.setEnabled(true);
			saveButton.setEnabled(true);
			loadButton.setEnabled(true);
			
		}else if(tasktype==LOADREGION){
			okButton.setEnabled(false);
			saveButton.setEnabled(false);
			loadButton.setEnabled(false);
			loadRegionalization();
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			t = new Thread(this);
			okButton.setEnabled(true);
			saveButton.setEnabled(true);
			loadButton.setEnabled(true);
			
		}else if(tasktype==CREATECONTIGUITY){
	
			// For a type that is neither QUEEN nor ROOK, tempCtg keeps the all-false matrix
			// allocated in makeAndSaveContiguity.
			if(contiguitytype==QUEEN){
				tempCtg = MapUtil.createContiguityMatrixQueen(contiguityShapes);
			}else if(contiguitytype==ROOK){
				tempCtg = MapUtil.createContiguityMatrixRook(contiguityShapes);
			}
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);

			MyFileFilter filter = new MyFileFilter(new String[]{"ctg"});
			
			chooser.setDialogTitle("Save Contiguity File");
			// Switching off the accept-all filter also affects later dialogs, since the same
			// chooser is reused.
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileFilter(filter);

			int returnVal = chooser.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// ".ctg" is always appended, e.g. choosing "ny" writes "ny.ctg" and choosing
				// "ny.ctg" writes "ny.ctg.ctg".
				File file = chooser.getSelectedFile();
				//write contiguity file
				RegUtil.writeCCMatrixToFile(tempCtg, this.contigShapeIDs, file.getAbsolutePath()+".ctg");
			} 
			t= new Thread(this);
		}	
	}	

	//splits each polygon boundary into line components, one per run of segments shared with the same neighbour
	private void getShapeComponents(Shape[] shapes){
		// Works in two passes. The first records which polygons trace each segment; the second
		// groups consecutive segments into components and assigns component IDs.
		int polygonCount = shapes.length;
	
		// Six floats is the largest coordinate output of PathIterator.currentSegment.
		float[] vals = new float[6];
		float x1 = 0;
		float y1 = 0;
		
		// Value slots: [0] first polygon tracing the segment, [1] the later polygon tracing an
		// equal segment or -1, [2] its component ID or -1 until the second pass assigns one.
		HashMap<LineSegment, Integer[]> lineMap = new HashMap<LineSegment, Integer[]>(polygonCount*10);//key:seg value:two polygon IDs and component ID
		LineSegment curSeg = new LineSegment();
		
		for (int i = 0; i < polygonCount; i++) {
			Shape path = shapes[i];
			PathIterator pi = path.getPathIterator(new AffineTransform());
			
			while (!pi.isDone()) {

				int type = pi.currentSegment(vals);
				
				// Only SEG_LINETO records a segment. SEG_MOVETO just moves the pen, and SEG_CLOSE
				// leaves vals unchanged, so x1,y1 keep the last point.
				if (type == PathIterator.SEG_LINETO) {
					curSeg = new LineSegment(x1, y1, vals[0], vals[1]);
					
					if(lineMap.containsKey(curSeg)){					
						lineMap.get(curSeg)[1] = i;
					}else{
						Integer[] polygonID = new Integer[3];
						polygonID[0] = i;
						polygonID[1] = -1;
						polygonID[2] = -1;
						lineMap.put(curSeg, polygonID);
					}
				}
				
				x1 = vals[0];
				y1 = vals[1];
				pi.next(); // next path segment
			}// while
		}
		System.out.println("unique seg:" + lineMap.size());
		lineCom = new ArrayList<LineComponent>(polygonCount*5);
		shapeComponents = new int[polygonCount][];
		
		LineComponent curCom = null;
		// -99 means no open component and no current neighbour, which is distinct from -1, the
		// no-neighbour value in lineMap.
		int curNbID = -99;
		int totalCntCom = 0;
		int curComID = -99;
		float curLength=0;
		// True when no newly started component is waiting to be closed.
		boolean lastComExist = true;
		
		// Collects one polygon's component IDs in encounter order without duplicates; it is
		// cleared after each polygon.
		LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
		
		for (int i = 0; i < polygonCount; i++) {
			curComID = -99;
			curNbID = -99;
			curLength=0;
			lastComExist = true;
			
			Shape path = shapes[i];
			PathIterator pi = path.getPathIterator(new AffineTransform());

			while (!pi.isDone()) {
				int type = pi.currentSegment(vals);
				// A new ring starts, so an open component is closed before segments from separate
				// rings could be joined.
				if(type == PathIterator.SEG_MOVETO){
					if(curLength!=0){
						curCom.length = curLength;
						lineCom.add(curCom);
						set.add(totalCntCom);
						totalCntCom++;	
						
						curComID = -99;
						curNbID = -99;
						curLength=0;
						lastComExist = true;
					}
				}
				if(type == PathIterator.SEG_LINETO){
					curSeg = new LineSegment(x1, y1, vals[0], vals[1]);
					//if this line is already a component, go to the next line
					int tempComID = lineMap.get(curSeg)[2];
					// A segment that already has an ID was claimed earlier, usually by the
					// neighbour that shares it. The polygon just lists that component instead of
					// creating one, so each shared boundary piece exists once.
					if(tempComID != -1){
						// Only the first segment of a run of the same reused component is handled;
						// curNbID is reset so the next unclaimed segment starts a fresh component.
						if(tempComID != curComID){
							if(lastComExist == false){//we need to finish the last component in another part.
								curCom.length = curLength;
								lineCom.add(curCom);
								set.add(totalCntCom);
								totalCntCom++;
								curLength=0;
								lastComExist = true;
							}
							set.add(tempComID);
							curComID = tempComID;
							curLength=0;
							curNbID = -99;
						}
					}
					else{
						lastComExist = false;
						
						Integer[] curPolygonComID = lineMap.get(curSeg);
						int nbID;
						// The neighbour is the other polygon on the segment, or -1 for an outer
						// boundary that nobody else traces.
						if(curPolygonComID[0]==i)
							nbID = curPolygonComID[1];
						else
							nbID = curPolygonComID[0];
						if(curNbID == -99){
							curNbID = nbID;
							curPolygonComID[2] = totalCntCom;
							lineMap.put(curSeg, curPolygonComID);
							curLength+=Math.sqrt((x1-vals[0])*(x1-vals[0])+(y1-vals[1])*(y1-vals[1]));

							curCom = new LineComponent(totalCntCom, i, curNbID);							
							curCom.addPoint(x1, y1);
							curCom.addPoint(vals[0], vals[1]);
						}
						else if(nbID != curNbID){
							curCom.length = curLength;
							lineCom.add(curCom);
							set.add(totalCntCom);
							totalCntCom++;
							
							curPolygonComID[2] = totalCntCom;
							lineMap.put(curSeg, curPolygonComID);							
							
							curNbID = nbID;
							curLength=0;
														
							curCom = new LineComponent(totalCntCom, i, curNbID);
							curLength+=Math.sqrt((x1-vals[0])*(x1-vals[0])+(y1-vals[1])*(y1-vals[1]));
							curCom.addPoint(x1, y1);
							curCom.addPoint(vals[0], vals[1]);
						}
						else{
							// Same neighbour: the segment extends the current component, adding
							// its end point and Euclidean length.
							curPolygonComID[2] = totalCntCom;
							lineMap.put(curSeg, curPolygonComID);							
							curLength+=Math.sqrt((x1-vals[0])*(x1-vals[0])+(y1-vals[1])*(y1-vals[1]));

							curCom.addPoint(vals[0], vals[1]);
						}
					}
				}
				x1 = vals[0];
				y1 = vals[1];
				pi.next(); // next path segment
			
			}//	while (!pi.isDone()) {

			// Closes the component still open when the polygon's path ends.
			if(curLength!=0){
				curCom.length = curLength;
				lineCom.add(curCom);
				set.add(totalCntCom);
				totalCntCom++;
			}
			
					
			// Freezes the collected IDs into this polygon's row before the set is cleared for the
			// next polygon.
			int j = 0;
			shapeComponents[i] = new int[set.size()];
			for(Integer n:set)
				shapeComponents[i][j++] = n;
			set.clear();
			
				
		}
	}

}
