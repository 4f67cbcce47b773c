/*
 * Builds the regionalization control panel, checks the user's settings, and runs long jobs on one
 * reusable worker thread: a regionalization run, loading a saved result, or building a Queen, Rook
 * or point-Delaunay contiguity file from a shapefile. setData must be called first. Its first call
 * creates every Swing control the later methods read and stores the data, shapes and contiguity
 * they share. A button handler sets tasktype and starts the thread; run dispatches on tasktype and
 * then replaces the thread object so it can be started again. Finished results go into
 * regionalizationResult, then to the RegionhutestExplorerMVc explorer (or to the REDCAPc owner in
 * API mode), and are announced to registered RegionalizationListener objects.
 */
package edu.sc.geography.regionalization.tgisui;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.Map;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.data.ShapeSimplifier;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.ALKDynamicRegionalization;
import edu.sc.geography.regionalization.CLKDynamicRegionalization;
import edu.sc.geography.regionalization.MSTDynamicRegionalization;
import edu.sc.geography.regionalization.MSTStaticRegionalization;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.TreePartitionFTArtHutest;
import edu.sc.geography.regionalization.TreePartitionNodeFTArtHutest;
import edu.sc.geography.regionalization.WARDRegionalization;
import edu.sc.geography.regionalization.mv.MeasureMV;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;
import edu.sc.geography.regionalization.ui.RegionalizationEvent;
import edu.sc.geography.regionalization.ui.RegionalizationListener;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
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
 * The class handles the user interface of regionalization
 * The regionalization is performed in this class and then passed to RegionhutestExplorerMVc for visualize regionalized shape and maps.
 *
 */
//GUI components and regionalization computation
public class RegionalizationUIc extends JPanel implements Runnable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Owning window. It is the parent of the progress dialogs and the source of the APIcontrol and
	 * singletree flags; in API mode results are written back to it instead of to the explorer.
	 */
	REDCAPc redcap;	
	
	/**
	 * Contiguity types. QUEEN and ROOK equal the positions of their names in contiguityNames;
	 * POINTDELAUARY is accepted only for point shapefiles (shape type 1) when the contiguity is
	 * built in run.
	 */
	protected static int QUEEN = 0, ROOK = 1, POINTDELAUARY = 2;
	protected String[] contiguityNames = {"Queen", "Rook"};// "POINTDELAUARY for points only"
	/**
	 * Choices shown in the method combo box, which returns the selected Regionalization object
	 * itself. setData selects index 1, so the ALK dynamic method is the default.
	 */
	protected Regionalization regMethods[] = {new WARDRegionalization(), new ALKDynamicRegionalization(),
			new CLKDynamicRegionalization(),new MSTDynamicRegionalization(), new MSTStaticRegionalization()};
	protected String soMethods[];
	protected String hlMethods[] = {"High", "Low"};//for LISA and Gi*
	protected String[] bottomMethod = {"Bottom hierarchy", "Whole hierarchies"};
	
	protected DataSetByInstances dataoriginal;
	/**
	 * Unit data arrays indexed by feature id; setData expects dataused[i] to carry id i.
	 * dataBuildT and dataPartitionT are set on each run to the smoothed or original arrays chosen
	 * by the rate option.
	 */
	protected BasicInstance[] dataused, datausedSmoothed, dataBuildT, dataPartitionT, temp_dataused, temp_datausedSmoothed;
	/**
	 * Contiguity passed to the tree partitioner. While it is null startRegionalization refuses to
	 * run, and reset clears it.
	 */
	protected Hashtable[] contiguity;
	/**
	 * Region label of each feature per level: the first index is the feature and the second the
	 * level, so column j holds the partition of level j+1.
	 */
	protected int[][] regionalizationResult;
	/**
	 * Per-level measure reduction from the last tree partition run; loading a result from a file
	 * does not change it.
	 */
	protected double[] measureReduction;
	protected RegionhutestExplorerMVc re = new RegionhutestExplorerMVc(this);
	protected Shape[] shapes;
	protected Map map;	
	protected boolean firsttime = true;
	
	/**
	 * Worker thread for every long task. A Thread can be started only once, so each branch of run
	 * ends by replacing this field. t.isAlive() is the guard that keeps two tasks from
	 * overlapping.
	 */
	protected Thread t = new Thread(this);

	/**
	 * Selects the job run performs next. The button handlers and makeAndSaveContiguity set it just
	 * before t.start().
	 */
	protected int tasktype;
	protected int contiguitytype;
	protected static int REGIONALIZATION = 111, LOADREGION = 222, CREATECONTIGUITY = 333, SAVECONTIGUITY = 444;
	
	protected ShapeFile contiguityshp;//the shape file of the selected contiguity
	protected Shape[] contiguityShapes;
	protected boolean[][] tempCtg;

	protected JDialog progressDlg;
	protected JProgressBar progressBar;
	/**
	 * Message sink for progress text. It is also passed to the tree partitioner and the explorer,
	 * so all three print to the same place.
	 */
	protected SystemOutputNonstatic output = new SystemOutputNonstatic();
	
	//for modeling
	protected double[][] controlpopulation;	
	protected int[][][] regTreeID;//<tree<iterate<feature>>>
	protected MeasureMV measure;
	
	/**
	 * Number of levels the partitioner produces. The Run handler accepts 2 to n, where n is the
	 * feature count; loading a file sets it to the file's number of level columns.
	 */
	protected int maxNumOfRegions = 10;
	protected double[] minpop;	 // when using SIGNED and PAIRWISE, minimal sum of each region (or subsumption of a feature if smaller)
	/**
	 * Fixed at two in the panel. controlpopulation, popIdx, minpop and the per-constraint widgets
	 * are all sized from it on the first setData call.
	 */
	protected int numConstraint = 2;
	protected int repeatTime = 99;

	
	//for Swing
	private int[] popIdx;
	private Regionalization regMethod;
	private JComboBox soOptions, popOptions[],regOptions, cstrOperatorOptions;
	private JTextField maxkfield;
	private JTextField minpopfield[];
	private JTextField ctgPath;
	private JButton okButton, saveButton, loadButton, saveShapeButton;
	private int soIdx;
	private int hlIdx;
	private int measureIdx;

	
	/**
	 * Maps a shape ID string to its feature index; loadRegionalization uses it to place each CSV
	 * row by ID rather than by file order.
	 */
	protected HashMap<String, Integer> shapeIDtoIndex;
	protected String[] shapeIDs;
	protected String[] contigShapeIDs;
	private DataInstancesToDataEntriesC instancesToEntries = new DataInstancesToDataEntriesC();
	protected int smID;//smoother ID
	protected Area regions[][];
	private String ctgfilename;
	private String basefilename;
	//constuctor
	public RegionalizationUIc(REDCAPc r){
		redcap = r;
	}
	
	/**
	 * Stores the data for a new run and, on the first call only, builds the panel's controls.
	 * Later calls keep the controls and hide the old explorer result. Every call then points each
	 * control population box at the normalizer variable and fills the rate option box for the
	 * smoother in use.
	 */
	public void setData(BasicInstance[] dataUsed,BasicInstance[] dataUsedSmoothed, DataSetByInstances dataOriginal, 
			Map mM, Shape[] shapes, String[] insID, HashMap<String, Integer> shapeIDtoIndex, Hashtable[] ctg,
			DataInstancesToDataEntriesC instancesToEntries){//one Map
		
		//check if input data are valid
		if(dataUsed==null || dataOriginal==null){
			// Null input leaves all previous data in place.
			return;
		}
		// Each unit must have an original record. A size mismatch also returns without storing
		// anything.
		if(dataUsed.length!=dataOriginal.getInstSize() ){
			System.out.println("\ndataUsed.length!=dataOriginal.getInstSize()");
			return;
		}
		// Mismatches are only printed; data whose ids are out of order is still stored.
		for(int i=0; i<dataUsed.length; i++){
			if(dataUsed[i].getId()!=i || dataOriginal.getInstance(i).getId()!=dataUsed[i].getId()){
				System.out.println("\nID doesn't match order "+i);
			}
		}
		this.datausedSmoothed = dataUsedSmoothed;
		dataused = dataUsed;
		this.dataoriginal = dataOriginal;
		map = mM;	
		this.shapes = shapes;
		this.shapeIDs = insID;
		this.shapeIDtoIndex = shapeIDtoIndex;
		this.instancesToEntries = instancesToEntries;
		// first time run
		if(firsttime == true){		
			// Allocated on the first call only, with one row per feature and one column per
			// constraint.
			this.controlpopulation = new double[dataUsed.length][numConstraint];
			popIdx = new int[numConstraint];
			minpop = new double[numConstraint];

			contiguity = ctg;
			regOptions = new JComboBox(regMethods);
			regOptions.setSelectedIndex(1);
			
			//variable of population and minimal population		
			String[] variables = new String[dataOriginal.getDimSize()+1];
			// Entry 0 means "count features", so a combo index k above 0 stands for attribute k-1.
			// For example, index 3 reads attribute 2.
			variables[0] = " # of features(e.g., counties)";
			System.arraycopy(dataOriginal.getAttNames(), 0, variables, 1, variables.length-1);//starts from the second item of variables
			JLabel[] minpoplabel = new JLabel[numConstraint];
			popOptions = new JComboBox[numConstraint];
			minpopfield = new JTextField[numConstraint];
			for (int k=0;k<numConstraint;k++){
				popOptions[k] = new JComboBox(variables);
				popOptions[k].setSelectedIndex(0);
				minpopfield[k] = new JTextField("0");
				minpoplabel[k] = new JLabel(" Minimum population per region: ");
			}
			
			maxkfield = new JTextField(maxNumOfRegions+"");
			JLabel maxklabel = new JLabel(" Maximum of regions: ");

			//buttons
			okButton = new JButton("Run...");
			okButton.setForeground(Color.red);
			okButton.setFont(new Font("Times New Roman", Font.BOLD, 14));
			okButton.addActionListener(new ActionListener(){//
				public void actionPerformed(ActionEvent e){
					
					// Refuses a second start while any task thread is alive.
					if(t.isAlive()){
						JOptionPane.showMessageDialog(null, "One thread is running. Please wait.");
						return;
					}
					// Total of each control variable over all features; this total is the upper
					// bound for its minimum.
					double[] temp_sum = new double[numConstraint];
					for(int k=0;k<numConstraint;k++){
						popIdx[k] = popOptions[k].getSelectedIndex();
						double temp;
						try{
							temp = Double.valueOf(minpopfield[k].getText());//not including this, i.e., > temp
						}
						catch(NumberFormatException nfe){
							JOptionPane.showMessageDialog(null, "Please set correct minimum population per region.",
									"Warning",
									JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
							return;
						}
						minpop[k] = temp;
						
						// For a real variable, copies each feature's original value into the
						// control column and checks that the minimum lies between 0 and the column
						// total. For example, a total of 5000 accepts 0 to 5000.
						if(popIdx[k]>0){
							for(int i=0;i<controlpopulation.length;i++){
								controlpopulation[i][k] = dataoriginal.getInstance(i).getOriginalElementValue(popIdx[k]-1);
								temp_sum[k] += controlpopulation[i][k];
							}
							System.out.println(temp);
							if(temp<0 || temp>temp_sum[k]){
								JOptionPane.showMessageDialog(null, "Please set correct minimum population per region (between 1 and "
										+temp_sum[k]+").",
										"Warning",
										JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
								return;
							}
						}
						else{
							// The feature-count choice gives every feature weight 1, so the
							// minimum becomes a minimum number of features per region.
							for(int i=0;i<controlpopulation.length;i++){
								controlpopulation[i][k] = 1;
							}
						}
					}

					int temp_maxNumRegions = dataoriginal.getInstSize()+1;//maxNumOfRegions would be > dataoriginal.getInstSize()
					if(JTextFieldisInt(maxkfield)==false){
						JOptionPane.showMessageDialog(null, "Please set correct maximum of regions (between 2 and "
								+(temp_maxNumRegions-1)+").",
								"Warning",
								JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
						return;
					}
						
					// The range check uses n+1 from the line above. With 100 features
					// temp_maxNumRegions is 101, so 2 to 100 regions are accepted.
					int temp = Integer.valueOf(maxkfield.getText());//not including this, i.e., < temp_Regions
					// is valid
					if(temp <= 1 || temp > temp_maxNumRegions-1){
						JOptionPane.showMessageDialog(null, "Please set correct maximum of regions (between 2 and "
								+(temp_maxNumRegions-1)+").",
								"Warning",
								JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
						return;
					}
					maxNumOfRegions = temp;
					
					SystemOutputNonstatic.messageBoard.setText("");
					tasktype = REGIONALIZATION;	
					// The dialog is created but not made visible on this path; run updates its bar
					// and hides it when the task ends.
					progressDlg = new JDialog(redcap,"Aggregating shapes...");
					progressBar = new JProgressBar(0,100);
					progressBar.setIndeterminate(true);
					progressDlg.add(progressBar);				 
					progressDlg.setBounds(300,300,400,60);
					// Starts run on the worker thread with tasktype REGIONALIZATION. By this point
					// the checks above have stored maxNumOfRegions, minpop and controlpopulation.
					t.start();			

				}// end of actionPerformed
			}
			);//end of ActionListener

			saveButton = new JButton("Save CSV ...");
			saveButton.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent e){
							// Saving runs directly on the event thread rather than on the worker.
							// The buttons are re-enabled whether or not a file was written.
							okButton.setEnabled(false);
							saveButton.setEnabled(false);
							loadButton.setEnabled(false);
							saveRegionalization();
							okButton.setEnabled(true);
							saveButton.setEnabled(true);
							loadButton.setEnabled(true);

						}
					}
					);//end of ActionListener


			saveShapeButton = new JButton("Save Shape ...");
			saveShapeButton.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent e){
							okButton.setEnabled(false);
							saveShapeButton.setEnabled(false);
							saveRegionShape();
							okButton.setEnabled(true);
							saveShapeButton.setEnabled(true);
						}
					}
					);//end of ActionListener

			loadButton = new JButton("Load...");
			loadButton.addActionListener(
					new ActionListener(){
						public void actionPerformed(ActionEvent e){
							// Loading goes through the worker, so the shape aggregation in the
							// explorer runs off the event thread; the same alive check guards it.
							if(t.isAlive()){
								JOptionPane.showMessageDialog(null, "One thread is running. Please wait.");
								return;
							}

							tasktype = LOADREGION;	
							progressDlg = new JDialog(redcap,"Aggregating shapes...");
							progressBar = new JProgressBar(0,100);
							progressBar.setIndeterminate(true);
							progressDlg.add(progressBar);				 
							progressDlg.setBounds(300,300,400,60);
							t.start();	
						}
					}
					);//end of ActionListener

			JPanel panelMid = new JPanel();
			// The rows are: rate option, method, maximum regions, two per constraint, and the
			// logical operator. With two constraints that is 3+4+1 = 8 rows.
			panelMid.setLayout(new GridLayout(3+numConstraint*2+1,2));
			
			panelMid.add(new JLabel(" Use smoothed or original rate:"));
			soMethods = new String[]{"Smoothed + Original", "Smoothed + Smoothed"};
			
			soOptions = new JComboBox(soMethods);
			
			panelMid.add(soOptions);
			
			panelMid.add(new JLabel(" Regionalization method:"));
			panelMid.add(regOptions);			
			
			//maximum number of regions
			panelMid.add(maxklabel); 
			panelMid.add(maxkfield);
			for(int k=0;k<numConstraint;k++){
				panelMid.add(new JLabel(" #"+(k+1)+" Control population: "));
				panelMid.add(popOptions[k]);
				panelMid.add(minpoplabel[k]); panelMid.add(minpopfield[k]);
			}// end of k
			
			
			panelMid.add(new JLabel(" Logical operator of CSTR #1 and #2: "));
			String[] cstrOperator = {"AND" , "OR"};
			cstrOperatorOptions = new JComboBox(cstrOperator);
			panelMid.add(cstrOperatorOptions);
			
			//Scroll Panel
			JPanel panelMider = new JPanel();
			panelMider.setLayout(new BorderLayout());
			panelMider.add(panelMid, BorderLayout.CENTER);
			JScrollPane scrollMid = new JScrollPane(panelMider);
			//All buttons Panel
			JPanel panelLower = new JPanel();
			panelLower.setLayout(new GridLayout(1,4));
			panelLower.add(okButton);
			panelLower.add(saveButton);
			panelLower.add(saveShapeButton);
			panelLower.add(loadButton);
			// Both save buttons stay disabled until run finishes a regionalization or a load.
			saveButton.setEnabled(false);
			saveShapeButton.setEnabled(false);
			// In API mode the save and load buttons are hidden, leaving only Run.
			if(redcap.APIcontrol == true){	
				saveButton.setVisible(false);
				saveShapeButton.setVisible(false);
				loadButton.setVisible(false);		
			}
			
			
		    JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(scrollMid, BorderLayout.CENTER);
			panel.add(panelLower, BorderLayout.SOUTH);
			this.setLayout(new BorderLayout());
			this.add( panel, BorderLayout.CENTER);
			
			validate();
			firsttime = false;
		}
		else{//not the first time : i.e., change data
			// Later calls keep every control and its settings; only the explorer's region
			// colouring and result panel are switched off. Any exception from hiding the result
			// panel is ignored.
			re.regionColorOnOff(false);
			try{
				re.resultPanel.setVisible(false);
			}
			catch(Exception exc){
				
			}
		}
		
		 // Every constraint box is set to the first normalizer variable. The index is one past the
		 // normalizer's because entry 0 is the feature count, and this overrides any earlier
		 // choice on each call.
		 int[] norVarIdx = instancesToEntries.getNormalizerInx();
		for(int k=0;k<numConstraint;k++){
			popOptions[k].setSelectedIndex(norVarIdx[0]+1);
		}
		//decide which raw rate or smoothed rate will be passed
		//for empirical bayes and Kernel
		smID = instancesToEntries.getSmootherType();
		// smID 1 and 2 rename the two rate options for Empirical Bayes and Kernel. With 0 the box
		// is disabled, and startRegionalization then uses original data for both steps.
		if(smID > 0){
			soOptions.removeAllItems();
			if(smID == 1){
				soOptions.addItem("Empirical Bayes + Original");
				soOptions.addItem("Empirical Bayes + Empirical Bayes");
			}
			else if(smID == 2){
				soOptions.addItem("Kernel + Original");
				soOptions.addItem("Kernel + Kernel");
			}
			soOptions.setEnabled(true);
		}
		else
			soOptions.setEnabled(false);		
	}
	/**
	 * check if a JTextField is int number
	 * @param tf
	 * @return Boolean if it is int 
	 */
	public boolean JTextFieldisInt(JTextField tf){
		// Accepts exactly what Integer.parseInt accepts. Blank text, decimals such as 2.5, and
		// values beyond the int range all give false; a leading sign is allowed.
		boolean isInt = true;
		try {  
	           Integer.parseInt(tf.getText()); 
	    }  
	    catch(NumberFormatException e){  
	    	isInt = false;
	    }
	    return isInt;
	}
	
	/**
	 * Change Measure function when measure toolbar changed
	 * @param m
	 */
	protected void changeMeasure(MeasureMV m){
		measure = m;
		return;
	}
	
	/**
	 * Starting regionalization and assigns all regionalization values to RegionhutestExplorer
	 */
	protected void startRegionalization(){
		// Re-reads the field, so this method expects the text to hold an integer; the Run handler
		// checks that before starting the thread.
		maxNumOfRegions = Integer.valueOf(maxkfield.getText());

		// Without a contiguity the partitioner has no neighbours, so nothing runs.
		if(contiguity==null){
			JOptionPane.showMessageDialog(this, "Please load a contiguity matrix first.",
					"Warning",
					JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
			return;
		}	
		
		if(maxNumOfRegions <=1){
			JOptionPane.showMessageDialog(this, "# of regions < 2. Not need to partition :) ",
					"Warning",
					JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
			return;
		}
		
		int n = dataoriginal.getInstSize();
		// The feature cap is checked before any explorer state is removed.
		if(n>50000){
			JOptionPane.showMessageDialog(this, "This software package only allows you to process <50000 data points.",
					"Warning",
					JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
			return;
		}
		
		// Clears the previous explorer content and detaches it from this panel before the new run.
		re.removeAll();
		remove(re);
		
		regMethod = (Regionalization)regOptions.getSelectedItem();
		// Runs the tree partition with the chosen method. The same call also sets regTreeID and
		// measureReduction.
		regionalizationResult = startRegionalization(regMethod,dataused, datausedSmoothed);
		// choose all regionalization levels at the beginning
		re.selectedLevels = new Integer[regionalizationResult[0].length];
	    for (int i=0; i < regionalizationResult[0].length; i++ )
	    	re.selectedLevels[i] = i+1;
	    
	    
		// Normal mode aggregates shapes in the explorer. API mode skips the explorer, leaves the
		// result on redcap and fires its finish event.
		if(redcap.APIcontrol == false){
			//set data, calculate clas members
			output.println("Regionalization algorithm finished.\nAggregating unit shapes into region shapes...");
			re.setData(map, shapes, regionalizationResult, dataoriginal, false, output, regTreeID, redcap);
			output.println("Done!");
		}
		else{
			output.println("Regionalization algorithm finished.");
			redcap.regionalizationResult = regionalizationResult;
			//API control, cannot set re data
			redcap.fireAPIFinished(new FinishEvent());
		}
				
		// Listeners are notified in both modes, after the result is stored.
		fireRegionalizationEvent(new RegionalizationEvent());
}
		
	/**
	 * Saves regionalization results, pvalue
	 * @param results
	 * @param filename
	 * @param temp_suffix
	 */
	protected void saveCSV( double[][] results, String filename, String temp_suffix){
    	//convert to CSV
    	int idx = filename.lastIndexOf('.');
    	// Replaces the part after the last dot with the suffix and .csv. With the suffix "_df",
    	// "out.txt" gives "out_df.csv" and "out" gives "out_df.csv".
    	if(idx ==-1){
    		filename += temp_suffix+".csv";
    	}
    	else{
    		filename = filename.substring(0,idx)+temp_suffix+".csv";
    	}
	  	// The header has one column per result column plus the row-label column, and rows are
	  	// named by position 0..n-1. results needs at least one row, because its width comes from
	  	// results[0].
	  	String[] colnames = new String[results[0].length+1];
	  	String[] rownames = new String[results.length];
	  	colnames[0] = "RegionID";	  		  	
	  	for(int i=1;i<colnames.length;i++)
	  		colnames[i] = "COL_"+Integer.toString(i);
	  		
	  		
	  	for(int i=0;i<rownames.length;i++)
	  		rownames[i] = ""+Integer.toString(i);
	  	
	  	ReadCSVFile.writeToCSV(colnames, rownames , results,filename);
}
		
	/**
	 * Saves _(temp_suffix) e.g. _df, _deflate, _SD... to csv
	 * @param results
	 * @param filename
	 * @param temp_suffix
	 */
	protected void saveCSV( double[] results, String filename, String temp_suffix){
		//convert to CSV
    	int idx = filename.lastIndexOf('.');
    	if(idx ==-1){
    		filename += temp_suffix+".csv";
    	}
    	else{
    		filename = filename.substring(0,idx)+temp_suffix+".csv";
    	}
	  	String[] colnames = new String[2];
	  	String[] rownames = new String[results.length];
	  	colnames[0] = "RegionID";	  		  	
	  	colnames[1] = "COL";
	  		
	  		
	  	for(int i=0;i<rownames.length;i++)
	  		rownames[i] = ""+Integer.toString(i);
	  	
	  	// The writer takes a 2D table, so each value becomes a one-column row.
	  	double[][] results_a = new double[results.length][1];//convert 1D to 2D
	  	for(int i=0;i<results.length;i++){
	  		results_a[i][0] = results[i];
	  	}
	  	
	  	ReadCSVFile.writeToCSV(colnames, rownames , results_a,filename);
}
		
	/**
	 * Save regionalization 
	 * @param results
	 * @param filename
	 * @param temp_suffix
	 */
	protected void saveCSV( int[][] results, String filename, String temp_suffix){
    	//convert to CSV
    	int idx = filename.lastIndexOf('.');
    	// This overload inserts its own underscore before the suffix: "reg.txt" with "levels"
    	// gives "reg_levels.csv".
    	if(idx ==-1){
    		filename += "_" + temp_suffix+".csv";
    	}
    	else{
    		filename = filename.substring(0,idx)+ "_" + temp_suffix+".csv";
    	}
	  	String[] colnames = new String[results[0].length+1];
	  	String[] rownames = new String[results.length];
	  	colnames[0] = "RegionID";	  		  	
	  	for(int i=1;i<colnames.length;i++)
	  		colnames[i] = "COL_"+Integer.toString(i);
	  		
	  		
	  	for(int i=0;i<rownames.length;i++)
	  		rownames[i] = ""+Integer.toString(i);
	  	
	  	ReadCSVFile.writeToCSV(colnames, rownames , results,filename);
}
		
	/**
	 * Save a specific regionalization level
	 * @param results
	 * @param filename
	 * @param temp_suffix
	 */
	protected void saveCSV( int[] results, String filename, String temp_suffix){
		//convert to CSV
    	int idx = filename.lastIndexOf('.');
    	if(idx ==-1){
    		filename += temp_suffix+".csv";
    	}
    	else{
    		filename = filename.substring(0,idx)+temp_suffix+".csv";
    	}
	  	String[] colnames = new String[2];
	  	String[] rownames = new String[results.length];
	  	colnames[0] = "RegionID";	  		  	
	  	colnames[1] = "COL";
	  		
	  		
	  	for(int i=0;i<rownames.length;i++)
	  		rownames[i] = ""+Integer.toString(i);
	  	
	  	// Same one-column reshaping as the double version.
	  	int[][] results_a = new int[results.length][1];//convert 1D to 2D
	  	for(int i=0;i<results.length;i++){
	  		results_a[i][0] = results[i];
	  	}
	  	
	  	ReadCSVFile.writeToCSV(colnames, rownames , results_a,filename);
}

	/**
	 * Returns regional attribute for each region.
	 * It sums up both attributes of the units in each region.
	 * @param temp_unit_attri - usedData
	 * @param temp_region_id - id for each observation
	 * @param num_region_id - number of regions
	 * @return temp_region_attri - sums of both attributes for each region
	 */
	protected double[][] cal_region_attri(double[][] temp_unit_attri, int[] temp_region_id, int num_region_id){
		// Labels must be 0-based and below num_region_id, or indexing fails. For example, ids
		// {0,1,0} with rows {2,5},{1,1},{3,0} give region 0 = {5,5} and region 1 = {1,1}. Only the
		// first two columns are summed.
		double[][] temp_region_attri = new double[num_region_id][2];
		for(int i=0;i<temp_region_id.length;i++){
			temp_region_attri[temp_region_id[i]][0] += temp_unit_attri[i][0];
			temp_region_attri[temp_region_id[i]][1] += temp_unit_attri[i][1];//not divided by pop
		}
		return temp_region_attri;
	}
	
	/**
	 * Set TGISAgent GUI Options
	 * @param soIdx
	 * @param regIdx
	 * @param ctlIdx
	 * @param ctlPop
	 * @param numRegs
	 * @param cstrLogicIdx
	 */
	public void optionsSet(int soIdx, int regIdx, int[] ctlIdx, float[] ctlPop, int numRegs, int cstrLogicIdx){
		// Must follow the first setData call, which creates the boxes, and ctlIdx may not be
		// longer than the constraint boxes made there. Each minimum is written as text (1000
		// becomes "1000.0") and is parsed back with Double.valueOf at run time.
		numConstraint = ctlIdx.length;
		soOptions.setSelectedIndex(soIdx);
		regOptions.setSelectedIndex(regIdx);
		for(int i=0; i<numConstraint; i++){
			popOptions[i].setSelectedIndex(ctlIdx[i]);
			minpopfield[i].setText(Float.toString(ctlPop[i]));
		}
		cstrOperatorOptions.setSelectedIndex(cstrLogicIdx);
		maxkfield.setText(Integer.toString(numRegs));	
	}	
	
	/**
	 * False while a partition is running; true after a run or a load finishes.
	 */
	protected boolean regFinished = false;
	/**
	 * using Regionalizationors
	 * @param reg regionalization method
	 * @param temp_dataused original data
	 * @param temp_datausedSmoothed smoothed data
	 * @return result
	 */
	protected int[][] startRegionalization(Regionalization reg, BasicInstance[] temp_dataused, BasicInstance[] temp_datausedSmoothed){
		
    	//check which entries should be chosen
		if(smID > 0){
	     	// Option 0 builds the tree on smoothed rates but measures partitions on original
	     	// rates. Option 1 uses smoothed rates for both.
	     	soIdx = soOptions.getSelectedIndex();
	    	try{
		    	if(soIdx == 0){//Smoothed + Original
		    		dataBuildT = temp_datausedSmoothed;
		     		dataPartitionT = temp_dataused;
		     	}
		    	else if(soIdx == 1){//Smoothed + Smoothed
		    		dataBuildT = temp_datausedSmoothed;
		     		dataPartitionT = temp_datausedSmoothed;
		     	}
	      	}
	      	catch(Exception e1){
	      		JOptionPane.showMessageDialog(this, "Please choose a correct smoothed/original rate method",
	      				"Warning",
	      				JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
	      		e1.printStackTrace();
	      		return null;
	      	}
		}
		else{
			dataBuildT = temp_dataused;
			dataPartitionT = temp_dataused;
		}
		regFinished = false;
		
		
		//use initial values if w/o user assigns
		if(redcap.APIcontrol == true){
			// API mode skips the Run handler, so the control populations and minima are rebuilt
			// here from the current widgets. A feature-count choice keeps a minimum of 0, because
			// minpop is freshly zeroed.
			controlpopulation = new double[dataBuildT.length][numConstraint];
			minpop=new double[numConstraint];
			for(int k=0;k<numConstraint;k++){
				popIdx[k] = popOptions[k].getSelectedIndex();

				if(popIdx[k]>0){//or may be -1
					minpop[k] = Double.valueOf(minpopfield[k].getText());//not including this, i.e., > temp
					for(int i=0;i<controlpopulation.length;i++){
						controlpopulation[i][k] = dataoriginal.getInstance(i).getOriginalElementValue(popIdx[k]-1);
					}
				}
				else{//if not be chosen
					for(int i=0;i<controlpopulation.length;i++){
						controlpopulation[i][k] = 1;
					}
				}
			}
		}

		// Debug print of at most five control values from the first constraint.
		int numprintpop = 5;
		if(controlpopulation.length<5)
			numprintpop = controlpopulation.length;
		System.out.println("region pop > "+minpop[0]+"\n\tpop of the first "+numprintpop+" features:");
		for(int i=0; i<numprintpop; i++){
			System.out.println("\t"+controlpopulation[i][0]);
		}

		int[] dims = null;
		int i = 0;
		BasicCell[] cells = new BasicCell[dataPartitionT.length];
		
	  	// Dimensions and rate flags are taken from the first instance, so every instance is
	  	// expected to share that layout; an empty array fails here.
	  	dims = new int[dataPartitionT[0].getNumOfDimensions()];
	    boolean[] rateData = new boolean[dims.length];
	    
	    
	    for(i=0;i<dims.length;i++){
	      dims[i] = i;
	      if(dataPartitionT[0].isRate(i)){
	    	  rateData[i] = true;	    	
	      }
	      else
	    	  rateData[i] = false;
	    }
			
	   	// dataRowCol holds the partition-side values (feature by dimension) for the measure, while
	   	// each cell wraps the build-side instance, so the two sides can come from different
	   	// arrays.
	   	double[][] dataRowCol = new double[cells.length][dims.length];
	   	double rateDenominatorColRow[][] = new double[dims.length][];
	    for(i=0;i<dataPartitionT.length;i++){	      
	      cells[i] = new BasicCell(i, dims, null, true);	      
	      for(int k=0;k<dims.length;k++){
	    	  dataRowCol[i][k] = dataPartitionT[i].getElement(k);
	      }
	      cells[i].addInstance(dataBuildT[i],false);
	    }
	    
	    //set weight as population
	    for(int d=0;d<dims.length;d++){
	      if(rateData[d] == true){
	    	rateDenominatorColRow[d] = new double[temp_dataused.length];
	        for(i=0;i<temp_dataused.length;i++)
		    	rateDenominatorColRow[d][i] = temp_dataused[i].getWeight(d);//The weight associated with an bottom-level region.	      
	      }
	    }

	    // A fresh sum-of-squared-deviation measure is created on every run and given this run's
	    // data.
	    measure = new MeasureMV_SSD();
	    measure.setData(dataRowCol, null, rateDenominatorColRow);
	    
	    // This is a static field, so the stopping rule applies to every tree partition node in the
	    // process, not only to this run.
	    TreePartitionNodeFTArtHutest.stoppingRule = 1;//smaller than control population
	    TreePartitionFTArtHutest tr;
	    // The arguments pass the cells, the contiguity, the method, the measure, and the control
	    // populations with their minima. They also pass the AND/OR index of the two constraints (0
	    // is AND, 1 is OR, as in the combo), the level count, and the output sink with the owner's
	    // singletree flag.
	    tr = new TreePartitionFTArtHutest(cells, 
	    		null, 
	    		contiguity,
	    		reg, 
	    		measure, 
	    		controlpopulation, 
	    		minpop, 
	    		cstrOperatorOptions.getSelectedIndex(),
	    		maxNumOfRegions,
	    		false,
	    		0, 
	    		true, //need output 
	    		output, redcap.singletree
	    		);	
	   
	    regTreeID = tr.getRegTreeID();
	    regionalizationResult = tr.getResult();
	    measureReduction = tr.getMeasureReduction();
			
	    // Set only after all three results have been read from the partitioner.
	    regFinished = true;
		return regionalizationResult;
	}
	

	/**
	 * Save regionalization result
	 */
	protected void saveRegionalization(){
	  	saveRegionalizationResult(regionalizationResult);	
	  	
	}
	/**
	 * Shared file chooser that keeps its last folder. makeAndSaveContiguity replaces it with a new
	 * one when it opens a dialog, so later dialogs open wherever that one left off.
	 */
	JFileChooser chooser = new JFileChooser();
	//load a regionalization
	protected void loadRegionalization(){		
		MyFileFilter regfilter = new MyFileFilter("csv", "regionalization file as CSV");
		chooser.setDialogTitle("Please choose the regionalization file (.csv)");
		chooser.setFileFilter( regfilter );
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal!=JFileChooser.APPROVE_OPTION)//user hit any button except select
			return;
		re.removeAll();
		File fileReg = chooser.getSelectedFile();
		
		// Read with a header row. Column 0 holds shape IDs and each further column is one level,
		// so setCnt levels are loaded.
		ReadCSVFile regCSV = new ReadCSVFile(fileReg,true);
		int locCnt = regCSV.rowCount;
		int setCnt = regCSV.colCount-1;
		// Sized by the shapes known to this panel, not by the file's row count.
		int[][] regResults = new int[shapeIDtoIndex.size()][setCnt];
		
		for(int i=0; i<locCnt; i++)
			for(int j=0; j<setCnt; j++){
				//obtain id to index
				Integer idx = shapeIDtoIndex.get(regCSV.values[i][0]);
				// An ID unknown to the shape map aborts the load and leaves the previous result in
				// place, although the explorer has already been cleared.
				if(idx == null){
					JOptionPane.showMessageDialog(this, "The region file does not match the shape file");
					return;
				}					
				// Rows are stored by shape position from shapeIDtoIndex, not by file order, so
				// shapes missing from the file stay in region 0.
				regResults[idx][j] = Integer.parseInt(regCSV.values[i][j+1]);
			}
		
		regionalizationResult = regResults;
		// A file with k level columns sets the level count to k.
		maxNumOfRegions = regResults[0].length;

		
		regFinished = true;

		output.println("Loading regionalization result...\nAggregating unit shapes into region shapes...");
		// regTreeID still holds the last run's trees, or null when no run has happened.
		re.setData(map, shapes, regionalizationResult, dataoriginal, true, output, regTreeID, redcap);
		fireRegionalizationEvent(new RegionalizationEvent());
		output.println("Done!");
		
	}
	  
	MyFileFilter regfilter = new MyFileFilter("csv", "regionalization file as a CSV");
	MyFileFilter regShpFilter = new MyFileFilter("shp", "regionalization file as a shp");
	/**
	 * Copy-on-write list: add and remove build a new Vector and swap it in, so firing can iterate
	 * a snapshot without locking.
	 */
	private transient Vector listeners;
	boolean[][] tempContiguity;//test contiguity
     
    /** Save P-value for all clas members 
	 * @param results
	 * @param filename
	 * @param temp_suffix
	 */
	protected void savePvalue( double[][] results, String filename, String temp_suffix){
    	//convert to CSV
    	int idx = filename.lastIndexOf('.');
    	if(idx ==-1){
    		filename += "_" + temp_suffix+".csv";
    	}
    	else{
    		filename = filename.substring(0,idx)+ "_" + temp_suffix+".csv";
    	}
	  	String[] colnames = new String[results[0].length+1];
	  	String[] rownames = new String[results.length];
	  	colnames[0] = "RegionID";	  		  	
	  	// The header is RegionID, then Reg_1 up to the next-to-last column, with the last column
	  	// named Min. For example, 4 result columns give RegionID, Reg_1, Reg_2, Reg_3, Min.
	  	for(int i=1;i<colnames.length-1;i++)
	  		colnames[i] = "Reg_"+Integer.toString(i);
	  	
	  		
	  	for(int i=0;i<rownames.length;i++)
	  		rownames[i] = ""+Integer.toString(i);
	  	
	  	colnames[colnames.length-1] = "Min";
	  	ReadCSVFile.writeToCSV(colnames, rownames , results,filename);
}
	
	
	//add file name as suffix
	protected void saveRegionalizationResult(int[][] results){
		// Nothing is saved until a run or a load has filled selectedLevels.
		if(results == null || re.selectedLevels == null){
			JOptionPane.showMessageDialog(this, "No regionalization results to be saved.");
			return;
		}
		String suffix = "_result";
		String so_method = "";
		// Tag for the rate option: SO or SS with a smoother, OO without one. A smoother with no
		// selected option leaves the tag empty.
		if(smID > 0){
			int soIdx = soOptions.getSelectedIndex();
	     		if	(soIdx == 0){
	     			so_method = "SO";
	     		}
	     		else if (soIdx == 1){
	     			so_method = "SS";
	     		}
		}
		else
			so_method = "OO";
		//with number of clas levels
		if(regMethod != null && popOptions != null && re != null && re.selectedLevels != null )
	    	suffix = "_"+regMethod.toString()+"_"+so_method+"_"+popOptions[0].getItemAt(popIdx[0]).toString()+"_min_"+new DecimalFormat("#0.#").format(minpop[0])+"_"+re.selectedLevels.length+"reg.csv";
		File file = new File(chooser.getCurrentDirectory()+"/regionalization"+suffix);
		  
		chooser.setDialogTitle( "Save regionalization result (_reg.csv)" );
		chooser.setFileFilter( regfilter );
		chooser.setSelectedFile(file);
		int returnVal = chooser.showSaveDialog(this);
	    if(returnVal == JFileChooser.APPROVE_OPTION) {
	    	file = chooser.getSelectedFile();
	    	String[] colnames = new String[re.selectedLevels.length+1];
			String[] rownames = new String[results.length];
			colnames[0] = "ObjectID";
			for(int i=1; i<colnames.length; i++)
				colnames[i] = "regions" + re.selectedLevels[i-1];
			for(int i=0; i<rownames.length; i++)
				rownames[i] = "" + shapeIDs[i];
			// selected clas levels
			int[][] selectedResults = new int[results.length][re.selectedLevels.length];
			for(int i=0; i<results.length; i++)
				for(int j=0; j<re.selectedLevels.length; j++)
					selectedResults[i][j] = results[i][re.selectedLevels[j]-1];
			String filename = file.getAbsolutePath();
			// Whatever extension the user typed is replaced by .csv.
			int idx = filename.lastIndexOf('.');
	    	if(idx ==-1){
	    		filename += ".csv";
	    	}
	    	else{
	    		filename = filename.substring(0,idx)+".csv";
	    	}
			ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
         	
	    }	    
	}

	protected void saveRegionShape(){
		if(re.selectedLevels == null){
			JOptionPane.showMessageDialog(this, "No regionalization results to be saved.");
			return;
		}
		String suffix = "_result";
		String so_method = "";
		if(smID > 0){
			int soIdx = soOptions.getSelectedIndex();
	     		if	(soIdx == 0){
	     			so_method = "SO";
	     		}
	     		else if (soIdx == 1){
	     			so_method = "SS";
	     		}
		}
		else
			so_method = "OO";
		//with number of regionalization levels
		if(regMethod != null && popOptions != null && re != null && re.selectedLevels != null )
	    	suffix = "_"+regMethod.toString()+"_"+so_method+"_"+popOptions[0].getItemAt(popIdx[0]).toString()+"_min_"+new DecimalFormat("#0.#").format(minpop[0]);
		re.saveAggregation(suffix);
	}
	
	
	protected void savesmoothedrate(int[][] results, String filename){
		// Writes each feature's smoothed values, one SR_ column per dimension, with rows labelled
		// by shape ID.
		int slden = dataused[0].getNumOfDimensions();
		String[] colnames = new String[slden+1];
		String[] rownames = new String[results.length];
		colnames[0] = "ObjectID";
		for(int i=1; i<slden+1; i++)
			colnames[i] = "SR_" + i;
		for(int i=0; i<rownames.length; i++)
			rownames[i] = "" + shapeIDs[i];
		double[][] selectedResults = new double[rownames.length][slden];
		for(int i=0; i<results.length; i++)
			for(int j=0; j<slden; j++)
				selectedResults[i][j] = datausedSmoothed[i].getOriginalElementValue(j);
		int idx = filename.lastIndexOf('.');
    	if(idx ==-1){
    		filename += "_smoothed_rate.csv";
    	}
    	else{
    		filename = filename.substring(0,idx)+"_smoothed_rate.csv";
    	}
    	
    	// With two dimensions the first ten rows are compared. If any of them has equal values in
    	// both columns, only the first column is written.
    	if(slden == 2){
    		int p=0;
    		for(int i=0; i<10; i++){
    			try{
    				if(selectedResults[i][0]==selectedResults[i][1])
    					p=1;
    				}
    			catch(Exception e1){
    				ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);		    				
    			 }
    			}
    		if(p==1){
    			String[] colnames_a = new String[2];
    			colnames_a[0] = colnames[0];
    			colnames_a[1] = colnames[1];
    			double[][] selectedResults_a = new double[rownames.length][1];
    	    		for(int i=0; i<results.length; i++)
    	    				selectedResults_a[i][0] = selectedResults[i][0];
    	    		ReadCSVFile.writeToCSV(colnames_a, rownames, selectedResults_a, filename);	
    	    	}
    		else
    			ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);	
    	}
    	else
    		ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);	
		}

	
	
	/**
	 * Removing everything and setting firsttime makes the next setData rebuild all controls.
	 * Clearing contiguity makes runs refuse until setData supplies a new one.
	 */
	protected void reset(){
		this.removeAll();
		contiguity = null;
		firsttime = true;
		re = new RegionhutestExplorerMVc(this); // the old one holds ids of map layers the new load removed
	}
	  
	public RegionhutestExplorerMVc getExplorer(){
		return re;
	}
	
	public int[][] getRegionalizationResult(){
		return regionalizationResult;
	}
	
	public double[] getMeasureReduction(){
		return measureReduction;
	}
	//-------------------------------------------------------
    /**
     * Removes the regionalization listener from the list.
     */
    public synchronized void removeRegionalizationListener(RegionalizationListener l) {
        // Removal also copies, so a fire that is already iterating the old Vector is not
        // disturbed.
        if( listeners != null && listeners.contains( l ) ) {
            Vector v = (Vector) listeners.clone();
            v.removeElement( l );
            listeners = v;
        }
    }

    /**
     * Adds the specified regionalization listener to receive regionalization events
     * from this component.
     * 
     * @param l the regionalization listener.
     */
    public synchronized void addRegionalizationListener(RegionalizationListener l) {
        // Adding a listener that is already registered does nothing; otherwise a copy with the new
        // listener replaces the list.
        Vector v = listeners == null ? new Vector(2) : (Vector) listeners.clone();
        if( !v.contains(l) ){
          v.addElement(l);
          listeners = v;
        }
    }
    /*
     * Fires a regionalization event to all registered listeners.
     * 
     * @param e The RegionalizationEvent to send
     */
    protected void fireRegionalizationEvent( RegionalizationEvent e ) {
        if(listeners != null) {
            // Reads the current list reference once. Changes made during dispatch replace the
            // field and do not affect this loop.
            Vector l = listeners;
            int count = l.size();
            for( int i=0; i<count; i++ )
                ((RegionalizationListener)l.elementAt(i)).regionalizationReady( e );
        }
    }//end of fire event
  
    /**
     * create contiguity; if diag is false, the contiguity is saved next to the shape file
     * @param ctgtype
     * @param diag whether the shape file is chosen in a dialog
     * @param simplifyShapes - use simplified shapes to make contiguity
     * @param shpfilename if diag = false, shpfilename is used to lookup shapefiles
     * @return
     */
	public String[][] makeAndSaveContiguity(int ctgtype, boolean diag, boolean simplifyShapes, String shpfilename){
		String[][] tempCtgRst;
		// Returns null at once while another task is running.
		if(t.isAlive()){
			JOptionPane.showMessageDialog(this, "One thread is running. Please wait.");
			return null;
		}
		this.contiguitytype = ctgtype;
		this.contiguityshp = null;
		String filename = null;
		// With a dialog, a new chooser replaces the shared one and the user picks the shapefile.
		if(diag){
			MyFileFilter filter;
			
			filter = new MyFileFilter( new String[] {"shp"} );
			chooser = new JFileChooser();
			chooser.setFileFilter( filter );
			chooser.setDialogTitle( "Open Shape File (.SHP)" );
			int fopen = chooser.showOpenDialog( this);
			if( fopen != JFileChooser.APPROVE_OPTION )//user hit any button except select
				return null;
			filename = chooser.getSelectedFile().getAbsolutePath();
			System.out.println("\n"+filename);
		}
		else
			filename = shpfilename;
			
		// The path without its extension, used to find the matching geometry and .dbf files; the
		// path must contain a dot.
		basefilename = filename.substring(0, filename.lastIndexOf("."));
		try {
			contiguityshp = new ShapeFile(filename);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(this, "Cannot open the shape file: "+filename);
			e1.printStackTrace();
			return null;
		} 

		int featureCnt;
		
		//create contiguity shapes
		if(simplifyShapes)
			contiguityShapes = ShapeSimplifier.simplify(basefilename);
		else
			contiguityShapes = MapUtil.createPolygons(basefilename);
		// Feature count from the shapefile; the dbf must have exactly as many records.
		featureCnt = contiguityshp.getData().size();
		
		String shapedbfname = filename.substring(0, filename.lastIndexOf("."));
		Object[][] records;
		try {
			records = ShapefileDataReader.getDbfRecords(shapedbfname);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Cannot open the dbf file: "+shapedbfname+".dbf");
			e.printStackTrace();
			return null;
		}
		if(records.length != featureCnt){
			JOptionPane.showMessageDialog(null, "The dbf file does not match the shape file.");
			return null;
		}
		// Contiguity IDs are feature positions as strings, "0" to "n-1". The dbf records serve
		// only the count check.
		this.contigShapeIDs = new String[records.length];
		HashMap<String, Integer> shapeIDtoIdx = new HashMap<String, Integer>();
		for(int i=0; i<records.length; i++){
			String temp = Integer.toString(i);
			
			if(shapeIDtoIdx.containsKey(temp)){
				JOptionPane.showMessageDialog(null, "The shape ID " + temp + "is not unique.");
				return null;
			}
			shapeIDtoIdx.put(temp, i);
			this.contigShapeIDs[i] = temp;
		}
		// An n by n matrix for the Queen or Rook result.
		tempCtg=new boolean[featureCnt][featureCnt];
		tempCtgRst = null;
		// With a dialog, the matrix is built later in run and this method returns null. Without
		// one, the work happens here and run only closes the progress dialog.
		if(diag){
			tasktype = CREATECONTIGUITY;
		}
		else{
			
			tasktype = SAVECONTIGUITY;

			// The output name appends .ctg to the full shapefile name, so "counties.shp" gives
			// "counties.shp.ctg". An existing file with that name is deleted first.
			ctgfilename = filename+".ctg";
			boolean exists = (new File(ctgfilename)).exists();//has been made
			if (exists) {
				boolean success = (new File(ctgfilename)).delete();
				if (!success) {
					JOptionPane.showMessageDialog(null, "A ctg file with the same name (" + ctgfilename + ") exists",
							"Warning",
							JOptionPane.WARNING_MESSAGE);// WARNING_MESSAGE
					return null;
				} 
			}
		
			// For point data, Delaunay neighbour pairs are written as a two-column id1,id2 CSV and
			// also returned.
			if(contiguitytype == POINTDELAUARY){
				Shape[] tempCtgPts = MapUtil.createPoints(basefilename);
				tempCtgRst = MapUtil.createContiguityMatrixDelauaryPts(tempCtgPts);//list of ctg id, no diagnol
				tempCtgRst = convertCtglistToCTGIDlist(tempCtgRst,this.contigShapeIDs);
				String colnames[] = new String[2];
				colnames[0] = "id1";
				colnames[1] = "id2";
				ReadCSVFile.writeToCSV(colnames,null, tempCtgRst,ctgfilename);	
			}
			else{
				// For polygon data, the Queen or Rook matrix is saved in matrix form, and its pair
				// list, diagonal included, is returned.
				if(contiguitytype==QUEEN)
					tempCtg = MapUtil.createContiguityMatrixQueen(contiguityShapes);
				else if(contiguitytype==ROOK)
					tempCtg = MapUtil.createContiguityMatrixRook(contiguityShapes);					
				tempCtgRst = convertMatrixToFilelist(tempCtg,this.contigShapeIDs);// as a matrix, this.contigShapeIDs are feature names
				RegUtil.writeCCMatrixToFile(tempCtg, this.contigShapeIDs, ctgfilename);
			}
				
		}
		// The dialog is shown here in both modes and is closed by run.
		progressDlg = new JDialog(redcap,"Creating contiguity file...");
		progressBar = new JProgressBar(0,100);
		progressBar.setIndeterminate(true);
		progressDlg.add(progressBar);
		progressDlg.setBounds(300,300,400,60);
		progressDlg.setVisible(true);
		t.start(); 
		return tempCtgRst;
	}
	//returns the contiguity list unchanged
	private String[][] convertCtglistToCTGIDlist(String[][] ctgrst,
			String[] contigShapeIDs2) {
			// The ID array is not read; the list comes back exactly as given.
			return ctgrst;
	}
	  
	public String[][] convertMatrixToFilelist(boolean[][] cc, String[] featurenames){
		// The buffer holds twenty pairs per feature, and the total number of pairs written,
		// diagonal included, must fit in it.
		String[][] cclist = new String[cc.length*20][2];
		//go over it one by one
		int count = 0;
		for(int i=0; i<cc.length; i++)
			for(int k=0; k<cc[0].length; k++)
				if(cc[i][k] == true ||i==k){
					cclist[count][0] = featurenames[i];
					cclist[count][1] = featurenames[k];
					count++;
				}
		//clip spread
		String[][] cclistcopy = new String[count][5];
		// Copies the row references, so each kept row is the original two-element pair despite the
		// five-column allocation.
		System.arraycopy(cclist, 0, cclistcopy, 0, count);
		return cclistcopy;			
	}

    /**
     * Runs the job named by tasktype, then closes the progress dialog and replaces t with a new
     * Thread so the next start succeeds.
     */
    public void run() {
    	String[][] tempCtgRst  = null;
									
   		if(tasktype==REGIONALIZATION){
			// Buttons stay disabled for the whole run and are re-enabled only after it returns,
			// including when startRegionalization returned early on a failed check.
			okButton.setEnabled(false);
			saveButton.setEnabled(false);
			loadButton.setEnabled(false);
			saveShapeButton.setEnabled(false);
		
			startRegionalization();
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			t = new Thread(this);
			okButton.setEnabled(true);
			saveButton.setEnabled(true);
			saveShapeButton.setEnabled(true);
			loadButton.setEnabled(true);

		}	
		else if(tasktype==LOADREGION){
   			okButton.setEnabled(false);
			saveButton.setEnabled(false);
			saveShapeButton.setEnabled(false);
			loadButton.setEnabled(false);
			loadRegionalization();
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			t = new Thread(this);
			okButton.setEnabled(true);
			saveButton.setEnabled(true);
			saveShapeButton.setEnabled(true);
			loadButton.setEnabled(true);
		}
		else if(tasktype==CREATECONTIGUITY){
			if(contiguitytype == POINTDELAUARY){
				// Shape type 1 is the shapefile Point type; other types are refused before any
				// matrix is built.
				int type = this.contiguityshp.getFileHeader().getShapeType();
				if(type!=1){//not a point file
					System.out.println("Error in createContiguityMatrixDelauaryPts: shapefile is not point");
					JOptionPane.showMessageDialog(this, "Cannot create contiguity for non-points data by this method!");
					progressDlg.setVisible(false);
					t = new Thread(this); // as every other branch, so that Run and Load can start it again
					return;
				}
				Shape[] tempCtgPts = MapUtil.createPoints(basefilename);
				tempCtgRst = MapUtil.createContiguityMatrixDelauaryPts(tempCtgPts);
			}
			else if(contiguitytype==QUEEN)
				tempCtg = MapUtil.createContiguityMatrixQueen(contiguityShapes);
			else if(contiguitytype==ROOK)
				tempCtg = MapUtil.createContiguityMatrixRook(contiguityShapes);
				
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);	
			
			
			MyFileFilter filter = new MyFileFilter(new String[]{"ctg"});
			chooser.setDialogTitle( "Save Contiguity File" );
			// These settings persist on the shared chooser for later dialogs.
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileFilter( filter );

			int returnVal = chooser.showSaveDialog( this);
			if( returnVal == JFileChooser.APPROVE_OPTION ){
			    final File file = chooser.getSelectedFile();
			    if(contiguitytype == POINTDELAUARY){
				String colnames[] = new String[2];
				colnames[0] = "id1";
				colnames[1] = "id2";
				// The chosen path gets .ctg appended, as in the non-dialog path.
				ReadCSVFile.writeToCSV(colnames,null, tempCtgRst,file.getAbsolutePath()+".ctg");	
			    }
			    else
			    	RegUtil.writeCCMatrixToFile(tempCtg, this.contigShapeIDs, file.getAbsolutePath()+".ctg");
			}

			t = new Thread(this);			
		}
		else if(tasktype==SAVECONTIGUITY){
			// The contiguity was already written in makeAndSaveContiguity, so only the dialog is
			// closed here.
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);	
			t = new Thread(this);	
		}
    	
    }//end of RUN
}
