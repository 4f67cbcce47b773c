/*
 * Drives a regionalization tool from one main window. It loads a shapefile and its dbf attribute
 * table and gives every unit an integer index. It reads or builds a table of neighbouring units,
 * lets the user pick variables, normalizers and weights, and hands the prepared cells, shapes and
 * neighbour table to the regionalization panel. Interactive use runs main, then initGUI, then
 * loadData, which starts a thread that executes run(); API callers call REDCAPsetData, then
 * REDCAPcAPI, which loads on the calling thread, and then setPara, validatePara and runRedcap.
 * Loading fills data, shapeIDs, shapeIDtoIndex, contiguity and shapes, and later steps read those
 * shared fields.
 */
package edu.sc.geography.regionalization.tgisui;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.demo.Settings;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;

import edu.psu.geovista.app.coordinator.CoordinationManagerGUI;
import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.SOM.SOMViewer;
import edu.sc.geography.SOM.SomUmat;
import edu.sc.geography.SOM.SomVis;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.dimension.DataPreprocessing;
import edu.sc.geography.dimension.hypertree.SubspaceChooserEvent;
import edu.sc.geography.dimension.hypertree.SubspaceChooserListener;
import edu.sc.geography.map.Layer;
import edu.sc.geography.map.LayerPolygon;
import edu.sc.geography.map.Map;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.classification.ClassificationUI;
import edu.sc.geography.map.data.ShapeSimplifier;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.ui.RegionalizationEvent;
import edu.sc.geography.regionalization.ui.RegionalizationListener;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.SystemOutput;
import edu.sc.geography.util.SystemOutputNonstatic;
import edu.sc.geography.vis.hd.HDClusterViewer_New;
import edu.sc.geography.vis.hd.PCPCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.geotools.data.shapefile.shp.ShapeType;

/**
 * Implements Runnable so that the frame itself can be the target of loadDataThread, whose run()
 * does the interactive loading work.
 */
public class REDCAPc extends JFrame implements Runnable{
	
	private static final long serialVersionUID = 3912950395941399516L;
	/**
	 * Shown in the about dialog under the toolkit name.
	 */
	private String version = "(Version 2.0.1)";
	
	/**
	 * Panel that receives the prepared cells through setData and runs the regionalization; it is
	 * built with this frame as owner, and its regionalizationReady event makes the frame show the
	 * region explorer.
	 */
	protected RegionalizationUIc regui=new RegionalizationUIc(this);
	
	protected String title="REDCAP (Regionalization with Dynamically Constrained Clustering and Partitioning)";
	
	//true when called through the API
	public boolean APIcontrol=false;

	/**
	 * Opens in the working directory; both load paths share this one chooser, so the last folder
	 * used is kept between opens.
	 */
	private JFileChooser fileChooser = new JFileChooser(new File("."));
	/**
	 * Absolute path of the chosen .shp file; it is set on the calling thread before loadDataThread
	 * starts, and run() then reads it.
	 */
	private String filename;
	
	/**
	 * Attribute table read from the dbf, with one instance per record, so instance i lines up with
	 * shape i and with contiguity index i.
	 */
	private DataSetByInstances data;
	/**
	 * Unit outlines in record order; an array position is the integer index used as the key in
	 * contiguity.
	 */
	private Shape[] shapes;
	
	//read data, specify selected variables and weights, 
	public DataInstancesToDataEntriesC instancesToEntries=new DataInstancesToDataEntriesC();
	
	//som
	public SomUmat somumat = new SomUmat();
	/**
	 * Shows the trained map from somumat; its change event sends dense SOM cells to the parallel
	 * coordinate plot.
	 */
	public SomVis somvis=new SomVis();
	
	//par coord and multivariate distribution stuff
	private HDClusterViewer_New pcp = new HDClusterViewer_New();
	/**
	 * Shows the data units; in the interactive path run() clears it and adds one data layer per
	 * load.
	 */
	protected Map map = new Map();
	/**
	 * Links the components registered with addBean: somvis and pcp in setConnections, and the map
	 * after each load in run().
	 */
	private CoordinationManagerGUI cm = new CoordinationManagerGUI();

	//GUI stuff
	private JPanel mvConfigurePanel=new JPanel(new BorderLayout()); //read data, specify selected variables and weights
	private JPanel regCnfgVisPanel=new JPanel(new BorderLayout()); //regional config's and vis's
	/**
	 * Used only when one variable is selected; its change event passes class cells to the parallel
	 * coordinate plot.
	 */
	public ClassificationUI uvclassification=new ClassificationUI();
	
	//determines variable to configure for regionalization
	private DataPreprocessing selVariables = new DataPreprocessing();
	/**
	 * True when one column is selected, or two with the same index; for example {4} or {4,4} gives
	 * true and {4,5} gives false.
	 */
	public boolean univariate=false;
	private String[] selectedVarNames=null;
	
	/**
	 * REDCAPcAPI creates only controlFrame; somFrame, mapFrame, pcpFrame, outputFrame and
	 * helpFrame are created in initGUI, so the methods that show them need initGUI to have run
	 * first.
	 */
	private JInternalFrame controlFrame;
	private JInternalFrame somFrame;
	private JInternalFrame mapFrame;
	private JInternalFrame pcpFrame;
	private JInternalFrame outputFrame;
	private JInternalFrame helpFrame;
	private JPanel controlPanel;
	private JPanel rExplorer; //region explorer
	private JDesktopPane desktop;
	
	private JScrollPane scrollPaneMV;
	private JScrollPane scrollPaneReg;
	
	JEditorPane helpTOC;
	/**
	 * Pane that MyHyperlinkListener loads a clicked link into.
	 */
	JEditorPane helpMain;
	MyHyperlinkListener linkListener = new MyHyperlinkListener();
	
	/**
	 * A Thread can be started only once, so every exit of run() and of the API load puts a new
	 * Thread(this) here; isAlive() is checked before a load to refuse a second one while the first
	 * is running.
	 */
	private Thread loadDataThread=new Thread(this);
	
	//the progress dialog when loading data
	private JDialog progressDlg;
	private JProgressBar progressBar;
	
	/**
	 * One table per unit index, mapping each neighbour's Integer index to Float 1; the readers
	 * below always store both directions, so the relation is symmetric.
	 */
	protected Hashtable[] contiguity;
	//we need a map to connect a shape ID (string) with a integer id (0, 1, ..., up to #shapes)
	//so we can use contiguity Hashtable[] to store contiguous shapes
	HashMap<String, Integer> shapeIDtoIndex;
	
	/**
	 * shapeIDs[i] is the string ID of unit i; on the dbf path it is just the row number, so unit 7
	 * has ID "7".
	 */
	String[] shapeIDs;

	/**
	 * When true, run() builds outlines with ShapeSimplifier; the value is also passed on whenever
	 * a contiguity file is built.
	 */
	protected boolean simplifyShapes = false;

	/**
	 * Only stored by setSingletree; nothing in this class reads it.
	 */
	protected boolean singletree=true;
	
	/**
	 * Returned as is by getResult.
	 */
	public int[][] regionalizationResult;
	
	// the following parameters are set by an API caller
	//determines whether data file has been selected already
	protected boolean fileSelected = false;;
	/**
	 * shpFilename is used in place of the chooser by REDCAPcAPI; when ctgFilename is not null,
	 * loadContiguity reads it instead of the default name.
	 */
	protected String shpFilename,ctgFilename;
	/**
	 * 1 is used for polygon data and 2 for point data; loadContiguity replaces the value from the
	 * shape type whenever it has to build a new .ctg file.
	 */
	protected int ctgType=1;
	
	private String basefilename; // ".csv", ".shp", ".ctg" will be appended to it
	private static final boolean WRITE_SMOOTHRATE_FILE = false; // true appends smoothrates to a csv for checking
	
	/**
	 * Loads data for API callers on the calling thread, without using loadDataThread. It builds a
	 * reduced GUI with only the control frame, registers the listeners that are needed, opens the
	 * shapefile from shpFilename or a chooser, reads the dbf, loads or builds contiguity, computes
	 * centroids and fills the variable selector. The argument sets whether the frame and the
	 * progress dialog are shown. On cancel or on any load error it returns early and the control
	 * frame stays hidden.
	 */
	public void REDCAPcAPI(boolean redcapVisble) {
		
		// Set before anything else so that variableWeightsConfigured skips the SOM and
		// classification views, which use frames this method never creates.
		APIcontrol=true;
		
		setTitle(title);
		
		//initialize our GUI
		desktop = new JDesktopPane(); // a specialized layered pane
	    desktop.setBackground(new Color(176,202,254));
	    
	    JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		// Wraps the desktop in a scroll pane so that internal frames placed past the window edge
		// can still be reached.
		p.add(new JScrollPane(desktop));
		this.setContentPane(p);
		
		//construct the panel with variable selector
		mvConfigurePanel.add(selVariables, BorderLayout.WEST);

		controlPanel=new JPanel(new FlowLayout());
		
		scrollPaneMV = new JScrollPane(mvConfigurePanel);
		scrollPaneMV.setPreferredSize(new Dimension(450, 310));
		Border b = BorderFactory.createTitledBorder("Data");
		scrollPaneMV.setBorder(b);
		
		controlPanel.add(scrollPaneMV);
		
		regCnfgVisPanel.add(regui, BorderLayout.CENTER);
		
		scrollPaneReg = new JScrollPane(regCnfgVisPanel);
		scrollPaneReg.setPreferredSize(new Dimension(450, 215));
		b = BorderFactory.createTitledBorder("Algorithm");
		scrollPaneReg.setBorder(b);
		controlPanel.add(scrollPaneReg);
		
		
		// The flags make the frame resizable, not closable, maximizable and iconifiable, so the
		// settings window cannot be closed and lost.
		controlFrame = new JInternalFrame("Setting", true, false, true, true);
		controlFrame.setPreferredSize(new Dimension(455, 575));
		controlFrame.setContentPane(controlPanel);
		controlFrame.setBounds(5, 5, 455, 575);
		controlFrame.setVisible(false);
		desktop.add(controlFrame);
		
		// Choosing variables leads to variableSelected, which puts the weight and normalizer
		// editor into the data panel.
		selVariables.addSubspaceChooserListener(new SubspaceChooserListener() {

			public void subspaceConstructed(SubspaceChooserEvent e) {
				//Not implemented
			}

			public void subspaceSelected(SubspaceChooserEvent e) {
				
				variableSelected();
				
			}

		});

		// Any change in the weight editor leads to variableWeightsConfigured, which passes the
		// current cells to regui.
		instancesToEntries.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				
				variableWeightsConfigured();

			}

		});
		
		//for exiting the program
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE);
		// The window closes only through closeProject's confirmation, because the default close
		// operation was set to do nothing.
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeProject();
            }
        });
		
		// When a result is ready, the region explorer is put into the control panel.
		regui.addRegionalizationListener(new RegionalizationListener() {

			public void regionalizationReady(RegionalizationEvent e) {
				
				addRegionExplorer();
				
			}

		});
		
		setSize(480, 630);		
		this.setVisible(redcapVisble);
		
		// Stops a second load while an interactive one is still running on loadDataThread.
		if(loadDataThread.isAlive()) {
			
			JOptionPane.showMessageDialog(this, "One thread is running. Please wait.");
			
			return;
		
		}
		
		
		//first get and process the shape file
		if( ! fileSelected ) {	// no file given by the caller: ask the user
			
			// Only .shp files are offered in the chooser.
			MyFileFilter filter = new MyFileFilter(new String[]{"shp"});
			fileChooser.setFileFilter(filter);
			
			fileChooser.setDialogTitle("Open Shape File (.SHP)");
			
		    int fopen = fileChooser.showOpenDialog(this);

		    // If the response was NOT "OK", then return
			
		    filename = null;
		    
			// On cancel filename stays null and nothing is loaded.
			if (fopen != JFileChooser.APPROVE_OPTION) {
				return;
			}
			
			filename = fileChooser.getSelectedFile().getAbsolutePath();
			
			System.out.println("\n" + filename);
		    
		} else {
			
			// Path given earlier through REDCAPsetData.
			filename = shpFilename;
		}
	    
	    try {
	        // Opening the file checks that it can be read before the progress dialog appears; the
	        // object is kept in shp.
	        shp = new ShapeFile(filename);
	    }catch (Exception e1) {
			
			JOptionPane.showMessageDialog(null, "Cannot open the shape file: "+ filename);
			e1.printStackTrace();
			return;
	    }
	    
	    // Prevents dialogs from earlier loads from piling up.
	    if (progressDlg!=null) progressDlg.dispose();// the dialog of the previous load
	    progressDlg=new JDialog(this,"Loading data...");
		
	    progressBar = new JProgressBar(0, 100);
	    progressBar.setIndeterminate(true);
	    
	    progressDlg.add(progressBar);
	    progressDlg.setBounds(300, 300, 400, 60);
	    progressDlg.setVisible(redcapVisble);
	    

		ReadCSVFile csv=null;
		boolean readdbf=true;
		try {
			if(readdbf) {
				// The extension is replaced, so "/d/a.shp" gives "/d/a.prj" and base name "/d/a";
				// a path with no dot makes substring throw, and the catch below reports it as
				// "Cannot open".
				prjPath=filename.substring(0,filename.lastIndexOf("."))+".prj";
				basefilename=filename.substring(0,filename.lastIndexOf(".")); // as run() does: loadContiguity needs it to make a missing .ctg
				
				//parameter is base file name: a.shp, a.csv, a.shx, a.dbf, a.prj
				Object[][] records=ShapefileDataReader.getDbfRecords(filename.substring(0,filename.lastIndexOf(".")));
				String[] fieldNames=ShapefileDataReader.getFieldNames(filename.substring(0,filename.lastIndexOf(".")));
				data = ShapefileDataReader.getDataSetByInstances(records,fieldNames);
				// An empty dbf makes records[0] throw, and the catch below handles it.
				SystemOutput.println(records.length+" rows and "+records[0].length+" columns");
				
				//check the number | uniqueness of the shape IDs
				if(records.length>50000) {

					// Each early exit closes the progress dialog and renews the thread, as the
					// other exits do.
					progressBar.setIndeterminate(false);
					progressBar.setValue(100);
					progressDlg.setVisible(false);

					JOptionPane.showMessageDialog(null, "The dataset cannot have more than 50,000 items.");
					loadDataThread=new Thread(this);

					return;
				}

				// IDs are the row numbers as strings, so "0" maps to 0 and "1" maps to 1; the .ctg
				// reader and converMatrixttoHashtable look units up by these keys.
				shapeIDtoIndex=new HashMap<String, Integer>();
				shapeIDs=new String[records.length];

				for(int i=0;i<records.length;i++) {

					String temp=Integer.toString(i);

					if(shapeIDtoIndex.containsKey(temp)) {

						progressBar.setIndeterminate(false);
						progressBar.setValue(100);
						progressDlg.setVisible(false);

						JOptionPane.showMessageDialog(null, "The shape ID "+records[i][0]+"is not unique.");
						loadDataThread=new Thread(this);

						return;
					}

					shapeIDtoIndex.put(temp, i);
					shapeIDs[i]=temp;

				}
			} else {
				
				//modify filename to a.csv, not a.shp
				filename=filename.substring(0,filename.lastIndexOf("."))+".csv";
				
				prjPath=filename.substring(0,filename.lastIndexOf("."))+".prj";
				
				csv=new ReadCSVFile(filename,true);
				SystemOutput.println(csv.rowCount+" rows and "+csv.colCount+" columns");

				//check the number | uniqueness of the shape IDs
				if(csv.rowCount>50000) {

					progressBar.setIndeterminate(false);
					progressBar.setValue(100);
					progressDlg.setVisible(false);

					JOptionPane.showMessageDialog(null, "The dataset cannot have more than 50,000 items.");
					loadDataThread=new Thread(this);

					return;
				}

				shapeIDtoIndex=new HashMap<String, Integer>();
				shapeIDs=new String[csv.rowCount];

				for(int i=0;i<csv.rowCount;i++) {

					if(shapeIDtoIndex.containsKey(csv.values[i][0])) {

						progressBar.setIndeterminate(false);
						progressBar.setValue(100);
						progressDlg.setVisible(false);

						JOptionPane.showMessageDialog(null, "The shape ID "+csv.values[i][0]+"is not unique.");
						loadDataThread=new Thread(this);

						return;
					}

					shapeIDtoIndex.put(csv.values[i][0], i);
					shapeIDs[i]=csv.values[i][0];

				}
				
				data=csv.getDataSetByInstances();
		
				csv.values=null;
				csv=null;
				
			}
			
			
		} catch (Exception e) {

			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);

			JOptionPane.showMessageDialog(null, "Cannot open: "+filename);
			e.printStackTrace();
			loadDataThread=new Thread(this);
			
			return;
		}
				
		//load the contiguity matrix
		//if it does not exist, create it
        if(loadContiguity(filename)==null) {
			// loadContiguity has already shown its own message, so this exit only closes the
			// dialog.
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			loadDataThread=new Thread(this);
			return;
		}

        // Clears the previous state of the regionalization panel before new data is passed to it.
        regui.reset();
        
		// Unlike run(), this path always builds plain polygons and takes area centroids; it
		// ignores simplifyShapes and the shape type.
		shapes=MapUtil.createPolygons(basefilename);
		Area[] shapesAsArea=new Area[shapes.length];
		
		for(int i=0;i<shapes.length;i++) {
			// Each outline is turned into an Area so that MapUtil can compute its centroid;
			// centroid i belongs to unit i.
			shapesAsArea[i]=new Area(shapes[i]);
		}

		double[][] centroids=MapUtil.getCentroids(shapesAsArea);
		
		// Gives the weight editor the instances together with the neighbour table and the
		// centroids of the same units.
		this.instancesToEntries.setDataInstances(data,contiguity,centroids);
		
		//select variables for configure
		selVariables.setData(data);
		
		// The weight editor is removed until variables are chosen again; variableSelected adds it
		// back.
		mvConfigurePanel.remove(instancesToEntries);
		
		mvConfigurePanel.validate();

		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		progressDlg.setVisible(false);
		
		scrollPaneMV.setVisible(true);
		mvConfigurePanel.setVisible(true);
		
		// The algorithm pane stays hidden until setDataForRegionalization has given regui data.
		scrollPaneReg.setVisible(false);
		
		if(rExplorer!=null) {
			controlPanel.remove(rExplorer);
		}
		
		// Resizes the frame to fit the panels that were just shown or hidden.
		controlFrame.pack();
		
		controlFrame.validate();
		
		controlFrame.setVisible(true);
		
		//reinitialize loadDataThread (has run once at this point)
		loadDataThread=new Thread(this);
		
	}
	
	//receives data files (shp) from an API caller
	public void REDCAPsetData(String shpFilename) {
		
		// Must be called before REDCAPcAPI, which reads fileSelected and shpFilename when it
		// starts.
		this.fileSelected = true;
		this.shpFilename = shpFilename;
	}
	
	//receives data files (shp, ctg) from an API caller
	public void REDCAPsetData(String shpFilename, String ctgFilename) {
		
		this.fileSelected = true;
		this.shpFilename = shpFilename;
		// loadContiguity reads this file instead of the .shp path plus ".ctg".
		this.ctgFilename = ctgFilename;
	}

	//receives data files (shp, ctg type 1/2) from an API caller
	public void REDCAPsetData(String shpFilename, int ctgType) {
		
		this.fileSelected = true;
		
		this.shpFilename = shpFilename;
		// loadContiguity replaces this value from the shape type whenever it has to build a new
		// .ctg file.
		this.ctgType=ctgType;
	}
	
	/**
	 * Does for API callers what variableSelected and the option dialogs do interactively: it
	 * records the selected columns, decides univariate as variableSelected does, and pushes
	 * normalizer, weight, smoother and regionalization options into the two editors. It needs
	 * data, so REDCAPcAPI must have loaded it. An empty selection returns with nothing changed.
	 */
	public void setPara(REDCAPsettings settings) {

		// selected variables
	    int[] selvars = settings.getSelectedVars();
	    if (selvars.length <= 0)
	    	return;

	    if ((selvars.length == 1) || ((selvars.length == 2)&&(selvars[0]==selvars[1])))
	    	this.univariate = true;
	    else {
	    	this.univariate = false;
	    }

	    // this is strange, but we need it to look up the name for a column.
	    this.selectedVarNames = new String[selvars.length];
		    for (int i = 0; i < selvars.length; i++) {
		    	// Each selected index must be a valid column of data; a larger index throws
		    	// ArrayIndexOutOfBoundsException.
		    	this.selectedVarNames[i] = data.getAttNames()[selvars[i]];
		    }

		    instancesToEntries.setSelectedDimensions(selvars);

		    instancesToEntries.optionsSet(settings.getSelectedNors(), settings.getWeights(), settings.getSmoothBoolean(),
		    		settings.getSmootherIdx(), settings.getSmootherControlPopIdx(), settings.getSmootherControlPop());

		    // The editor replaces any earlier CENTER component, and the SOM panel is removed so
		    // that it does not show results for earlier settings.
		    this.mvConfigurePanel.add(instancesToEntries, BorderLayout.CENTER);
		    this.mvConfigurePanel.remove(this.somumat);
		    this.mvConfigurePanel.validate();

		    // regionalization configurations
		    this.regui.optionsSet(settings.getSOIdx(), settings.getRegionalizationIdx(), settings.getControlPopIdx(), 
		    		settings.getControlPop(), settings.getMaxRegions(), settings.getCstrLogicIdx());

		    this.instancesToEntries.repaint();
		    this.regui.repaint();

	  }
	
	/**
	 * Checks API settings against the loaded data and only prints errors and warnings to standard
	 * output; it never throws on purpose and does not stop a later runRedcap. The only early
	 * return is for a length mismatch between the constraint arrays, which skips the checks that
	 * follow it.
	 */
	public void validatePara(REDCAPsettings settings)
	{
		System.out.println("=============================Parameter Validation================================");
		
		int[] selvars = settings.getSelectedVars();
		int[] selnors = settings.getSelectedNors();
	    float[] weights = settings.getWeights();
	    boolean[] smBoolean = settings.getSmoothBoolean();
	    try{
	    	// These mismatches are only printed; if selnors is shorter than selvars, the
	    	// normalizer loop below indexes past its end and throws outside this try.
	    	if (selvars.length != selnors.length){
	    		System.out.println("Error:");
	    		System.out.println("Inconsistent number in selected variables and selected normalizers,"+Integer.toString(selvars.length) + " V.S. " + Integer.toString(selnors.length));
			    System.out.println("");
	    	}
	    	
	    	if (selvars.length != weights.length){
	    		System.out.println("Error:");
	    		System.out.println("Inconsistent number in selected variables and weights,"+Integer.toString(selvars.length) + " V.S. " + Integer.toString(weights.length));
			    System.out.println("");
	    	}
	    	
	    	if (selvars.length != smBoolean.length){
	    		System.out.println("Error:");
	    		System.out.println("Inconsistent number in selected variables and selected smoothing booleans,"+Integer.toString(selvars.length) + " V.S. " + Integer.toString(smBoolean.length));
			    System.out.println("");
	    	}
	    }catch (Exception e){
	    	System.out.println(e + "");
	    }
	    
	    //checking positive numbers for normalizers
	    String[] varNames = data.getAttNames();
	    // Names are shifted by one with a blank at position 0, so that a selected index of -1
	    // meaning none maps to the blank; for example a normalizer index of 2 prints variables[3],
	    // which is varNames[2].
	    String[] variables = new String[varNames.length + 1];
		variables[0] = "     ";
		for (int i = 1; i < variables.length; i++)
			variables[i] = varNames[i - 1];
	    
	    int smoothID = settings.getSmootherIdx();
	    InstanceData[] instances = data.getInstances();	    
	    double smootherMinPop = settings.getSmootherControlPop();
	    int smootherMinPopIdx = settings.getSmootherControlPopIdx();
	    
	    for (int d = 0; d < selvars.length; d++)
	    {		    	
	    	for (int ins = 0; ins < data.getInstSize(); ins++)
	    	{
	    		// A normalizer of -1 is skipped; every row whose value is below 1e-7 prints its
	    		// own error, so one bad column can print many lines.
	    		if (selnors[d]!=-1){
	    			double tempV = instances[ins].getOriginalElementValue(selnors[d]);
	    			if (tempV < 0.0000001 ) {
	    				System.out.println("Error:");
	    				System.out.println("The numbers of normalizer " + variables[selnors[d]+1] + " you selected contain non-positive numbers.");
	    				System.out.println("");
	    			}
	    		}
	    	}
	    }
	    
	    // Only smoother index 1 needs non-negative variable values; the message points the user to
	    // the kernel smoother instead.
	    if (smoothID == 1){
		    for (int d = 0; d < selvars.length; d++)
		    {
		    	
		    	for (int ins = 0; ins < data.getInstSize(); ins++)
		    	{
		    		if (selvars[d]!=-1){
			    		double tempV = instances[ins].getOriginalElementValue(selvars[d]);
			    		if (tempV < 0.0 ) {
			    			System.out.println("Error:");
			    			System.out.println("The numbers of variable [" + variables[selvars[d]+1] + "] you selected contain negative numbers. "
			    					+ " Please select again OR choose Kernel Smoother.");
			    			System.out.println("");
			    		}
		    		}
		    	}
		    	
		    }
		    
		    // The cast truncates, so a minimum of 0.7 also counts as 0 and prints the warning.
		    if ((int)smootherMinPop==0){
    			System.out.println("Warning:");
    			System.out.println("Minimum population constraint used for smoothing data is 0. We will only use the neighbors to smooth data. ");
    			System.out.println("");
    		}
	    }	    
	    
	    //checking minimum population for smoother
	    if (smoothID > 0 && smootherMinPopIdx > -1){
		    if (smootherMinPop < 0.0 ){
		    	System.out.println("Error:");
		    	System.out.println("Minimum population," + Double.toString(smootherMinPop) + ", "
		    			+ "set in smoother need to be larger than 0.");
			    System.out.println("");
		    }else{
		    	double tempV = 0.0;
		    	for (int ins = 0; ins < data.getInstSize(); ins++)
		    		tempV += instances[ins].getOriginalElementValue(smootherMinPopIdx);
		    	if (smootherMinPop > tempV){
		    		System.out.println("Error:");
		    		System.out.println("Minimum population," + Double.toString(smootherMinPop) + ", "
		    				+ "set in smoother need to be smaller than sum of the " + variables[smootherMinPopIdx+1] 
		    				+ ": " + Double.toString(tempV));
				    System.out.println("");
		    		
		    	}
		    }
	    }
	    
	    // constraint variables and minimum values per region validation
	    int[] popIdx = settings.getControlPopIdx();
	    float[] temp = settings.getControlPop();
	    if(popIdx.length!=temp.length){
	    	System.out.println("Error:");
			System.out.println("Please set the same dimension of constraint vairables and values.");
			System.out.println("");
			return;
	    }
	    
	    //maximum of regions
	    int maxRegions = settings.getMaxRegions();

	    
	    // One buffer is reused for every constraint and refilled before each sum.
	    double[] controlpopulation = new double[data.getInstSize()];
	    double temp_sum = 0.0;
	    for (int k = 0; k < popIdx.length; k++){
	    	if (popIdx[k]>0){
			      temp_sum = 0.0;
			      for (int i = 0; i < controlpopulation.length; i++) {
			    	  controlpopulation[i] = instances[i].getOriginalElementValue(popIdx[k] - 1);
				      temp_sum += controlpopulation[i];
			      }
			      // Values from 0 up to the column total pass, even though the message says the
			      // range starts at 1.
			      if ((temp[k] < 0.0) || (temp[k] > temp_sum)) {
			    	  System.out.println("Error:");
			    	  System.out.println("Please set correct minimum population per region (between 1 and " + temp_sum + ") for CSTR #" + k +  ".");
					  System.out.println("");
			      }
	    	}
	    	
	    }
	    
	    int cstrLogicIdx = settings.getCstrLogicIdx();
	    // Only 0 (AND) and 1 (OR) are accepted.
	    if (cstrLogicIdx < 0 || cstrLogicIdx > 1){
	    	System.out.println("Error:");
	    	System.out.println("Please set correct logical operator index (0: AND, 1: OR)");
			System.out.println("");
	    }
	    
	    // At least 2 regions are needed, and no more than there are units; with 100 units, 2 to
	    // 100 pass.
	    if ((maxRegions <= 1) || (maxRegions > data.getInstSize())) {
	    	System.out.println("Error:");
	    	System.out.println("Please set correct maximum of regions (between 2 and " + data.getInstSize() + ").");
		    System.out.println("");
	    }
	    
	    System.out.println("=================================================================================");

	}

	  /**
	   * Starts the regionalization with whatever data and options regui holds; setPara and the
	   * weight editor's change event must have supplied them first.
	   */
	  public void runRedcap() {
	    this.regui.startRegionalization();
	  }
	
	/**
	 * Handles a new variable choice: it hides the algorithm pane and removes any stale region
	 * explorer so that no results are shown against the new variables, sets univariate, and passes
	 * the columns to the weight editor. An empty selection leaves the pane hidden and changes
	 * nothing else.
	 */
	private void variableSelected() {
		//making sure variables are newly chosen
		scrollPaneReg.setVisible(false);
		
		if(rExplorer!=null) {
			controlPanel.remove(rExplorer);
			controlPanel.validate();
			controlFrame.pack();
		}
		
		int[] selvars=selVariables.getSelectedVariableIdx();
		if(selvars.length<=0) {
			return;
		} else if ((selvars.length==1)||(selvars.length==2&&selvars[0]==selvars[1])) {
			univariate=true;
		} else {
			univariate=false;
		}
		
		//this is strange, but we need it to look up the name for a column.
		selectedVarNames=new String[selvars.length];
		for(int i=0; i<selvars.length;i++) {
			selectedVarNames[i]=data.getAttNames()[selvars[i]];
		}
		
		instancesToEntries.setSelectedDimensions(selvars);
		
		// Removing somumat here means the SOM is trained again only after the weights are set.
		mvConfigurePanel.add(instancesToEntries, BorderLayout.CENTER);
		mvConfigurePanel.remove(somumat);
		mvConfigurePanel.validate();
		
	}
	
	/**
	 * Always passes the current cells to regui. Only in interactive mode does it also build the
	 * exploratory view: a classification for one variable, or SOM training for several. Its second
	 * step depends on univariate, which variableSelected or setPara set beforehand.
	 */
	private void variableWeightsConfigured() {
		setDataForRegionalization();
		
		if(!APIcontrol) {
		
			//making sure old region explorers not used
			regui.getExplorer().regionOnOff(false);
			
			if(univariate) {
				
				//univariate classification
				int smID=instancesToEntries.getSmootherType();
				BasicInstance[] tempSD;
				// A smoother type above 0 means the smoothed cells are shown; 0 uses the raw
				// cells.
				if(smID>0) {
					tempSD=instancesToEntries.getSmoothedDataCells();
				} else {
					tempSD=instancesToEntries.getDataCells();
				}
				// The univariate view has no SOM, so the SOM frame is hidden.
				uvclassification.setData(tempSD, 0, 9);
				somFrame.setVisible(false);
			} else {
				somumat.setInputData(instancesToEntries.getMtEntries());
				somvis.setAttNames(instancesToEntries.getAttNames());
				
				int smID=instancesToEntries.getSmootherType();
				BasicInstance[] tempSD;
				if(smID>0) {
					tempSD=instancesToEntries.getSmoothedDataCells();
				} else {
					tempSD=instancesToEntries.getDataCells();
				}
				somvis.setDataCells(tempSD);
				
				// Removing and then adding again places the SOM panel once, at the bottom, even if
				// it was already there.
				mvConfigurePanel.remove(somumat);
				mvConfigurePanel.add(somumat,BorderLayout.SOUTH);
				mvConfigurePanel.validate();
				
				// When training finishes, somumat's change event (see setConnections) shows the
				// SOM frame and gives the result to somvis.
				somumat.startTraining();
			}
		}
	}
	
	/**
	 * Replaces the old explorer so that the control panel holds at most one.
	 */
	private void addRegionExplorer() {
		if(rExplorer!=null) {
			controlPanel.remove(rExplorer);
		}
		
		rExplorer=regui.getExplorer();
		controlPanel.add(rExplorer);
		
		controlPanel.validate();
	}
	
	public void saveRegionalization() {
		// regFinished is set by regui once a run has completed; until then only a warning is
		// shown.
		if(!regui.regFinished) {
			JOptionPane.showMessageDialog(null, "Nothing to save--you have not run the regionalization yet :-)", "Warning", JOptionPane.WARNING_MESSAGE);
		} else regui.saveRegionalization();
	}
	
	public void saveAggregation() {
		if(!regui.regFinished) {
			JOptionPane.showMessageDialog(null, "Nothing to save--you have not run the regionalization yet :-)", "Warning", JOptionPane.WARNING_MESSAGE);
		} else regui.getExplorer().saveAggregation("");
	}

	//return true if the program is closed
	public boolean closeProject() {
		
		// On No the method returns false and the program keeps running; on Yes System.exit ends
		// the JVM.
		int ok = JOptionPane.showConfirmDialog ( this, "Want to close REDCAP?","Confirmation", JOptionPane.YES_NO_OPTION );
		if ( ok != JOptionPane.YES_OPTION )
			return false;
		
		System.out.println("Program terminated. ");
		System.exit(0); // terminate the program
		return true;		
	}
	
	/**
	 * helpFrame is the only closable internal frame, so after a close it is added back to the
	 * desktop. setIcon may throw a veto exception, which is ignored, and the frame is still shown
	 * and raised.
	 */
	public void openHelpContents() {
		try {
			if (helpFrame.isClosed()) {
				helpFrame.setClosed(false);
				desktop.add(helpFrame);
			}
			if (helpFrame.isIcon())
				helpFrame.setIcon(false);
		} catch (Exception ex) {
		}		
		helpFrame.setVisible(true);
		helpFrame.moveToFront();
	}

	public void about() {
		JOptionPane.showMessageDialog(this, "REDCAP"
				+ "\n\nA Regionalization Software Toolkit\n"
				+version+"\n" 
				+ "\u00A9 2007-2011. \n\nAll Rights Reserved.\n\n" 
				+ "Jordan Reyes.\n\n", "About REDCAP",
				JOptionPane.INFORMATION_MESSAGE);		
	}
	
	/**
	 * Gives regui the raw and smoothed cells, the attribute table, the map, the shapes, both ID
	 * lookups, the neighbour table and the weight editor itself. The algorithm pane is shown only
	 * after this. The smooth-rate column is built from originalSmoothRate[0] for every cell, so
	 * that array must be at least as long as the cell array.
	 */
	public void setDataForRegionalization() {
		// The data for regionalization is passed to regui from dataInstancesToEntries variable
		
		//write out the smoothrate to file for checking when WRITE_SMOOTHRATE_FILE is set
		String[][] smoothrate_printout = new String[instancesToEntries.getDataCells().length][1];
		for (int i = 0; i < instancesToEntries.getDataCells().length; i++){
			smoothrate_printout[i][0] = String.valueOf(instancesToEntries.originalSmoothRate[0][i]);
		}
		// The file is written only when the constant is true.
		if (WRITE_SMOOTHRATE_FILE) ReadCSVFile.appendToCSV(new String[]{"smoothrate"}, null, smoothrate_printout, "C:/WORK/examplelab/data/twitter_data2/Output/actually.csv");
		
		regui.setData(instancesToEntries.getDataCells(), instancesToEntries.getSmoothedDataCells(), data, map, shapes, shapeIDs, shapeIDtoIndex, contiguity, instancesToEntries); // originalSmoothRate is in instancesToEntries
		this.scrollPaneReg.setVisible(true);
	}

	/**
	 * Menu entry for building a contiguity file; unlike loadContiguity it passes true and no
	 * shapefile name, and it ignores the returned pairs.
	 */
	public void makeAndSaveContiguity(int type) {
		regui.makeAndSaveContiguity(type,true, simplifyShapes,null);
	}	
	
	/**
	 * Only ACTIVATED events, which are link clicks, change the page; an IOException leaves the
	 * current page in place.
	 */
	class MyHyperlinkListener implements HyperlinkListener {
		
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				JEditorPane sourcePane = (JEditorPane) e.getSource();
				
				try {
					helpMain.setPage(e.getURL());
				} catch (IOException e1) {}
			}
		}	
		
	}
	
	/**
	 * Shows, restores from an icon and raises the frame; a veto while restoring is ignored and the
	 * frame is raised anyway. The other make...PanelTop methods do the same for their frames.
	 */
	public void makeControlPanelTop() {
		controlFrame.setVisible(true);
		if (controlFrame.isIcon()) {
			try {
				controlFrame.setIcon(false);
			} catch (Exception e) {}
		}
		controlFrame.moveToFront();
	}
	public void makeSOMPanelTop() {
		somFrame.setVisible(true);
		if (somFrame.isIcon()) {
			try {
				somFrame.setIcon(false);
			} catch (Exception e) {}
		}
		somFrame.moveToFront();
	}
	public void makeMapPanelTop() {
		mapFrame.setVisible(true);
		if (mapFrame.isIcon()) {
			try {
				mapFrame.setIcon(false);
			} catch (Exception e) {}
		}
		mapFrame.moveToFront();
	}
	public void makeOutputPanelTop() {
		outputFrame.setVisible(true);
		if (outputFrame.isIcon()) {
			try {
				outputFrame.setIcon(false);
			} catch (Exception e) {}
		}
		outputFrame.moveToFront();
	}
	/**
	 * Here the frame is restored before it is made visible; the result is the same as in the other
	 * methods.
	 */
	public void makePCPPanelTop() {
		if (pcpFrame.isIcon()) {
			try {
				pcpFrame.setIcon(false);
			} catch (Exception e) {}
		}
		pcpFrame.setVisible(true);
		pcpFrame.moveToFront();
	}

	/**
	 * Asks first whether the JVM was started with a larger heap; No ends the process with status
	 * 1. Then it sets up the look and feel and builds the full interactive GUI.
	 */
	public static void main(String[] args) {

		int ok = JOptionPane.showConfirmDialog ( null, "<html>If you started this program by double clicking the redcap.jar file, <br>then the program may only process relatively small data sets " +
				"<br><br>If your data has more than 1000 spatial objects, it is recommended that <br>you use the following command to start redcap.jar:<br><br><font color=blue size=+1>java -jar -Xmx1024m redcap.jar</font><br><br>The above command basically allocates 1GB memory for REDCAP. <br><br>If your shape file is very large due to high-resolution shape boundaries,<br> it is recommended to use ArcMap to simplfy (generalize) the shapes first.<br>Otherwise, it may take a long time to create its contiguity matrix." +
				" <br><br>Do you want to continue?<br><br> <font size=+1><b>YES</b></font>, this run is already from the above command.<br><font size=+1><b>NO</b></font>, I'll restart REDCAP using the command. </html>","Confirmation", JOptionPane.YES_NO_OPTION );
		if ( ok != JOptionPane.YES_OPTION ) {
			System.exit(1);
			return;
		}
	
	    			//use options demo settings class
	    			Settings settings = Settings.createDefault();
	    			
	    			// JGoodies Plastic XP is chosen by class name through the demo Settings
	    			// helper.
	    			String lafClassName = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";
					
					settings.setSelectedLookAndFeel(lafClassName);
					Options.setDefaultIconSize(new Dimension(18, 18));
					Options.setUseNarrowButtons(settings.isUseNarrowButtons());
					// Global options
					Options.setTabIconsEnabled(settings.isTabIconsEnabled());
					UIManager.put("jgoodies.popupDropShadowEnabled", settings.isPopupDropShadowEnabled());
					
					// Swing Settings
					LookAndFeel selectedLaf = settings.getSelectedLookAndFeel();
					// Theme, tab style and focus colours apply only to the Plastic family; plain
					// Metal gets its default theme instead.
					if (selectedLaf instanceof PlasticLookAndFeel) {
						PlasticLookAndFeel.setPlasticTheme(settings.getSelectedTheme());
						PlasticLookAndFeel.setTabStyle(settings.getPlasticTabStyle());
						PlasticLookAndFeel.setHighContrastFocusColorsEnabled(
								settings.isPlasticHighContrastFocusEnabled());
					}
					else if(selectedLaf.getClass() == MetalLookAndFeel.class) {
						MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
					}
					// If the look and feel cannot be set, the failure is only printed and Swing's
					// default look is used.
					try {
						UIManager.setLookAndFeel(selectedLaf);
					} catch (Exception e) {
						System.out.println("Can't change L&F: " + e);
					}
					
        		// initGUI must run before the frame is shown, because it creates the menu, the
        		// internal frames and the listeners.
        		REDCAPc reg = new REDCAPc();
        		reg.initGUI();
        		reg.setSize(1180, 910);
        		reg.setVisible(true);
		
	}
	
	/**
	 * Builds the full desktop: the menu bar, the control frame with its Data and Algorithm panes,
	 * and the SOM, message, map, parallel coordinate and help frames, all hidden at first. run()
	 * later shows the map and message frames. It ends with setConnections, which links all these
	 * components.
	 */
	protected void initGUI() {
		
		// Menu actions call back into this frame, for example loadData and the make...PanelTop
		// methods.
		setJMenuBar(new RcMenuBar(this).buildMenuBar());
		
		setTitle(title);

		//initialize our GUI
		desktop = new JDesktopPane(); // a specialized layered pane
	        desktop.setBackground(new Color(176,202,254));
	        
	        JPanel p = new JPanel();
			p.setLayout(new BorderLayout());
			p.add(new JScrollPane(desktop));
			this.setContentPane(p);
		
			//construct the panel with variable selector
			mvConfigurePanel.add(selVariables, BorderLayout.WEST);

			controlPanel=new JPanel(new FlowLayout());
			
			scrollPaneMV = new JScrollPane(mvConfigurePanel);
			scrollPaneMV.setPreferredSize(new Dimension(450, 270));
			Border b = BorderFactory.createTitledBorder("Data");
			scrollPaneMV.setBorder(b);
			
			controlPanel.add(scrollPaneMV);
			
			regCnfgVisPanel.add(regui, BorderLayout.CENTER);
			
			scrollPaneReg = new JScrollPane(regCnfgVisPanel);
			scrollPaneReg.setPreferredSize(new Dimension(450, 250));
			b = BorderFactory.createTitledBorder("Algorithm");
			scrollPaneReg.setBorder(b);
			controlPanel.add(scrollPaneReg);
			
			
			// Same flags as the API control frame: it cannot be closed, only iconified.
			controlFrame = new JInternalFrame("Control", true, false, true, true);
			controlFrame.setPreferredSize(new Dimension(455, 635));
			controlFrame.setContentPane(controlPanel);
			controlFrame.setBounds(5, 5, 455, 635);
			controlFrame.setVisible(false);
			desktop.add(controlFrame);

		this.somvis.setPreferredSize(new Dimension(280, 280));
		this.somFrame = new JInternalFrame("SOM", true, false, true, true);
		JScrollPane scrollPane = new JScrollPane(somvis);
		somFrame.setContentPane(scrollPane);
		somFrame.setBounds(50, 550, 360, 320);
		somFrame.setVisible(false);
		desktop.add(somFrame);

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new GridLayout(1, 1));
		// Message board shared through SystemOutputNonstatic, so text printed there appears in
		// this frame.
		messagePanel.add(SystemOutputNonstatic.messageBoard);
		outputFrame = new JInternalFrame("System Message", true, false, true, true);
		JScrollPane outputPane = new JScrollPane(messagePanel);
		outputFrame.setContentPane(outputPane);
		outputFrame.setBounds(5, 645, 455, 200);
		outputFrame.setVisible(false);
		desktop.add(outputFrame);

		this.mapFrame = new JInternalFrame("Map", true, false, true, true);
		scrollPane = new JScrollPane(map);
		scrollPane.setPreferredSize(new Dimension(600, 400));
		mapFrame.setContentPane(scrollPane);
		mapFrame.setBounds(470, 5, 700, 500);
		mapFrame.setVisible(false);
		desktop.add(mapFrame);

		this.pcpFrame = new JInternalFrame("PCP", true, false, true, true);
		JScrollPane pscrollPane = new JScrollPane(pcp);
		pscrollPane.setPreferredSize(new Dimension(700, 320));
		pcpFrame.setContentPane(pscrollPane);
		pcpFrame.setBounds(470, 505, 700, 320);
		pcpFrame.setVisible(false);
		desktop.add(pcpFrame);

		// The second flag makes this frame closable, which is why openHelpContents may have to add
		// it back.
		helpFrame = new JInternalFrame("A Guide To REDCAP",
				true, true, true, true);

		URL helpGif = null;
		ImageIcon helpIcon = null;
		try {
			Class helpcl = this.getClass();
			// The path is resolved relative to this class's package; if the image is missing, the
			// error is printed and the frame has no icon.
			helpGif = helpcl.getResource("resources/help32.gif");
			helpIcon = new ImageIcon(helpGif);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		helpFrame.setFrameIcon(helpIcon);
		scrollPane = new JScrollPane(makeHelpSplitPanes());
		scrollPane.setPreferredSize(new Dimension(950, 700));
		helpFrame.setContentPane(makeHelpSplitPanes());
		helpFrame.setBounds(30, 30, 800, 460);
		helpFrame.setVisible(false);
		desktop.add(helpFrame);
		helpFrame.setVisible(false);

		// Done last because the listeners show frames created above.
		setConnections();

	}

	/**
	 * Builds read-only help text from a fixed introduction and the help strings of Map, PCPCanvas
	 * and SOMViewer.
	 */
	private JComponent makeHelpSplitPanes() {

		JTextArea message = new JTextArea("\nPlease see User Manual and related publication for detailed "
				+ "help, especially on how to prepare data and configure the regionalization algorithm. " + "\n\n"
				+ "Following are only some quick tips for interacting with the map, PCP, and SOM. \n"
				+ Map.getHelp() + "\n" + PCPCanvas.getHelp() + "\n"
				+ SOMViewer.getHelp());

		message.setEditable(false);
		message.setBackground(Color.white);
		JScrollPane scrollPane = new JScrollPane(message);

		scrollPane.setPreferredSize(new Dimension(660, 460));

		return (scrollPane);
	}

	/**
	 * player is the data layer that run() added; before a load it is null and this throws. The
	 * cast works because addDataLayer received polygon shapes.
	 */
	public void setUnitBoundary(boolean b) {
		((LayerPolygon) player).setDrawBoundary(b);
		int lid = player.getId();
		map.setVisibleLayer(lid, true);
	}

	/**
	 * Connects the event chain of the interactive GUI: a variable choice leads to
	 * variableSelected, weights lead to variableWeightsConfigured, and classification or SOM
	 * results go to the parallel coordinate plot. REDCAPcAPI registers its own copies of the first
	 * two listeners, the close listener and the regionalization listener, and does not call this
	 * method.
	 */
	private void setConnections() {

		selVariables.addSubspaceChooserListener(new SubspaceChooserListener() {

			public void subspaceConstructed(SubspaceChooserEvent e) {

				// Not implemented

			}

			public void subspaceSelected(SubspaceChooserEvent e) {

				variableSelected();

			}

		});

		instancesToEntries.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {

				variableWeightsConfigured();

			}

		});

		uvclassification.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {

				pcp.setAttributeNames(instancesToEntries.getAttNames());
				pcp.setCells(uvclassification.getClassCells());

				pcpFrame.setVisible(true);

			}

		});

		somumat.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {

				somFrame.setVisible(true);
				// The trained map goes to the viewer only after training has reported a change.
				somvis.setSomUmat(somumat.getThis());

			}

		});

		somvis.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {

				pcp.setAttributeNames(somvis.getAttNames());
				pcp.setCells(somvis.getDenseSOMCellsAsBasicCells());

				pcpFrame.setVisible(true);

			}

		});

		// for exiting the program
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeProject();
			}
		});

		regui.addRegionalizationListener(new RegionalizationListener() {

			public void regionalizationReady(RegionalizationEvent e) {

				addRegionExplorer();

			}

		});

		// The map is not added here because it has no data until run() adds it after each load.
		cm.addBean(somvis);
		cm.addBean(pcp);

	}
	
	/**
	 * Loads contiguity matrix into {@link #contiguity}.
	 * 
	 * @param shpfilename A shape file name.
	 * @return The corresponding contiguity file name.
	 */
	protected String loadContiguity(String shpfilename) {
				
		//if the contiguity matrix file for this shapefile has already existed,
		//then load it directly;
		//otherwise, create a contiguity matrix for this shapeFile (and save it to
		//an existing or newly created .ctg file).
		String ctgfilename = (ctgFilename != null) ? ctgFilename : shpfilename + ".ctg";
		
		// The array size comes from shapeIDtoIndex, so the IDs must be filled before this is
		// called; without a ctgFilename the default name is the full path plus ".ctg", so
		// "/d/a.shp" gives "/d/a.shp.ctg".
		contiguity = new Hashtable[shapeIDtoIndex.size()];
		
		boolean exists= (new File(ctgfilename)).exists();

		if(exists) {
			try { 
				// An existing file is read directly; any read error is reported and the method
				// returns null, which makes both callers stop the load.
				RegUtil.readCCMatrix(contiguity,ctgfilename, shapeIDtoIndex);
			} catch (Exception e1) {
				
				JOptionPane.showMessageDialog(this, "Cannot open the contiguity file: "+ctgfilename);
				e1.printStackTrace();
				return null;
			}
		} else {						    	
			
			// Check type of shapefile; first we need the base file name.
			ShapeType type = ShapefileDataReader.getShapeType(basefilename);
			// A polygon shapefile builds contiguity type 1 and a point shapefile type 2; any other
			// shape type cannot be used and ends the load.
			if (type == ShapeType.POLYGON) {
				ctgType = 1; 
			} else if (type == ShapeType.POINT) {
				ctgType = 2;
			} else {
				JOptionPane.showMessageDialog(this, "Cannot create the contiguity file!");
				return null;
			}

			// Create, store, and return the contiguity matrix as a String[][].
			String[][] temp = regui.makeAndSaveContiguity(ctgType, false, simplifyShapes, shpfilename);
			// regui builds and saves the neighbour pairs, and they are then loaded into contiguity
			// here.
			readCtgFileMatrix(contiguity, temp, shapeIDtoIndex);
			
		}

		return ctgfilename;
	}
	
	/**
	 * Fills cc from rows of (origin ID, destination ID) strings. Each table's initial capacity is
	 * three times the average number of rows per unit; for example 600 rows and 200 units give 3.0
	 * and a capacity of 9. With a null map the IDs are parsed as integers; otherwise they are
	 * looked up, and an unknown ID unboxes null and throws NullPointerException.
	 */
	public static void readCtgFileMatrix(Hashtable[] cc, String[][] temp, HashMap<String, Integer> shapeIDtoIndex) {
		
		float avgDegree=(float)temp.length/cc.length;
		System.out.println("Contiuty Matrix avgDree = " + avgDegree);
		
		int hashtableCapacity=(int)(3*avgDegree);
		
		for(int i=0;i<cc.length;i++) {
			cc[i]=new Hashtable<Integer, Float>(hashtableCapacity);
		}
	    
	    // One Float instance is shared by every entry; only the keys carry information.
	    Float value=new Float(1);
	    
	    for(int i=0;i<temp.length;i++) {
	    	
	    	//ID's are String's
	    	int o;
	    	int d;
	    	
	    	if(shapeIDtoIndex==null) {
	    		o=Integer.valueOf(temp[i][0]);
	    		d=Integer.valueOf(temp[i][1]);
	    	} else {
	    		o = shapeIDtoIndex.get(temp[i][0]);
	    		d = shapeIDtoIndex.get(temp[i][1]);
	    	}
	    	
	    	//avoid self-adjacency
	    	if(o!=d) {
	    		// Both directions are stored, so a list with each pair once or twice gives the
	    		// same tables; duplicate pairs and self-pairs add nothing.
	    		cc[o].put(d, value);
		    	cc[d].put(o, value);
	    	}
	    }
	}	
	
	/**
	 * 
	 * @param hh the Hashtable "hash[]" variable to put data in
	 * @param mm the boolean[][] matrix to get data from
	 * @param shapeIDtoIndex the HashMap that maps shapeIDs to array indices
	 */
	public static void converMatrixttoHashtable(Hashtable[] hh, boolean[][] mm, HashMap<String, Integer> shapeIDtoIndex) {
		
	    int count=0;
	    
	    //find average connectivity
	    for(int i=0;i<mm.length;i++) {
	    	for(int j=0;j<mm[i].length;j++) {
	    		if(mm[i][j]) count++;
	    	}
	    }
		
		float avgDegree=(float)count/hh.length;
		System.out.println("Ctg Matrix avgDegree = " + avgDegree);
		
		int hashtableCapacity=(int)(3*avgDegree);
				
		for(int i=0;i<hh.length;i++) {
			hh[i]=new Hashtable<Integer, Float>(hashtableCapacity);
		}
	    
	    Float value=new Float(1);
	    for(int i=0;i<mm.length;i++) {
	    	for(int j=0;j<mm[i].length;j++) {
		    	if(mm[i][j]){
		    		
		    		int o;
		    		int d;
		    		
		    		if(shapeIDtoIndex==null) {
		    			o=i;
		    			d=j;
		    		} else {
		    			o=shapeIDtoIndex.get(Integer.toString(i));
		    			d=shapeIDtoIndex.get(Integer.toString(j));
		    		}
		    		
		    		//avoid self-adjacency
		    		if(o!=d) {
		    			
		    			hh[o].put(d, value);
		    			hh[d].put(o, value);
		    			
		    		}
		    		
		    	}
	    	}
	    }
	}	

	/**
	 * Data layer added by run(); getDataMapLayerID and setUnitBoundary read it.
	 */
	private Layer player = null;
	/**
	 * Opened shapefile kept after the readability check made at load time.
	 */
	private ShapeFile shp = null;
	private String prjPath = null;

	//listeners for API interaction
	private transient Vector FinishListeners;


	/**
	 * Interactive load: picks the file and shows the progress dialog on the calling thread, then
	 * starts loadDataThread, which runs run() for the slow reading. It refuses to start while an
	 * earlier load is still alive; run() renews the thread at every exit, so the next call can
	 * start again.
	 */
	public void loadData() {

		if (loadDataThread.isAlive()) {
			JOptionPane
					.showMessageDialog(this,
							"One thread is running. Please wait.");
			return;
		}
		// first get and process the shape file
		MyFileFilter filter = new MyFileFilter(new String[] { "shp" });
		fileChooser.setFileFilter(filter);

		fileChooser.setDialogTitle("Open Shape File (.SHP)");

		int fopen = fileChooser.showOpenDialog(this);

		// If the response was NOT "OK", then return
		filename = null;
		if (fopen != JFileChooser.APPROVE_OPTION) {
			return;
		}
		filename = fileChooser.getSelectedFile().getAbsolutePath();

		System.out.println("\n" + filename);

		try {
			shp = new ShapeFile(filename);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(null, "Cannot open the shape file: "
					+ filename);
			e1.printStackTrace();
			return;
		}

		if (progressDlg != null) progressDlg.dispose();// the dialog of the previous load
		progressDlg = new JDialog(this, "Loading data...");

		progressBar = new JProgressBar(0, 100);
		progressBar.setIndeterminate(true);

		progressDlg.add(progressBar);
		progressDlg.setBounds(300, 300, 400, 60);
		progressDlg.setVisible(true);

		loadDataThread.start();

	}
	
	private static final int MIN_HEAP = 500;
	private static final int SECOND_MIN_HEAP = 2048;	

	/**
	 * Copy-on-write: the list is cloned, changed and swapped in, so fireAPIFinished, which walks a
	 * snapshot without locking, never sees a list that is changing.
	 */
	public synchronized void removeFinishListener(FinishListener l) {
	    if (FinishListeners != null && FinishListeners.contains(l)) {
	        Vector<FinishListener> v = (Vector<FinishListener>) FinishListeners.clone();
	        v.removeElement(l);
	        FinishListeners = v;
	    }
	}
	/**
	 * A listener already present is not added twice; the first list is created with room for two.
	 */
	public synchronized void addFinishListener(FinishListener l) {
	    Vector<FinishListener> v = FinishListeners == null ? new Vector<FinishListener>(2) : (Vector<FinishListener>) FinishListeners.clone();
	    if (!v.contains(l)) {
	        v.addElement(l);
	        FinishListeners = v;
	    }
	}
	protected void fireAPIFinished(FinishEvent e) {
	    if (FinishListeners != null) {
	        // The field is read once, so listeners added or removed while events are being sent
	        // take effect only on the next call.
	        Vector listeners = FinishListeners;
	        int count = listeners.size();
	        for (int i = 0; i < count; i++) {
	            FinishListener p = (FinishListener) listeners.elementAt(i);
	            p.RedcapFinished(e);
	        }
	    }
	}

	/**
	 * Body of loadDataThread. It does what REDCAPcAPI does for the shapefile, dbf, unit IDs and
	 * contiguity, but it also honours simplifyShapes, takes point coordinates as centroids for
	 * point data, rebuilds the map layer, registers the map with the coordination manager and
	 * shows the map and message frames. Every exit, including failures, closes the progress dialog
	 * and puts a new Thread here.
	 */
	public void run(){
		
		// this runs in its own thread, started by loadData()
		ReadCSVFile csv=null;
		boolean readdbf=true;
		try {
			
			if(readdbf) {

					//parameter is base file name: a.shp, a.csv, a.shx, a.dbf, a.prj
					basefilename=filename.substring(0,filename.lastIndexOf(".")); // before loading
					prjPath=basefilename+".prj";

					Object[][] records=ShapefileDataReader.getDbfRecords(basefilename);
				 
					String[] fieldNames=ShapefileDataReader.getFieldNames(basefilename);
					data = ShapefileDataReader.getDataSetByInstances(records,fieldNames);
					SystemOutput.println(records.length+" rows and "+records[0].length+" columns");
					
					
					//check the number | uniqueness of the shape IDs
					if(records.length>50000) {
	
						progressBar.setIndeterminate(false);
						progressBar.setValue(100);
						progressDlg.setVisible(false);
	
						JOptionPane.showMessageDialog(null, "The dataset cannot have more than 50,000 items.");
						// The thread is renewed on this exit too, so the user can load another
						// file afterwards.
						loadDataThread=new Thread(this);
	
						return;
					}
	
					shapeIDtoIndex=new HashMap<String, Integer>();
					shapeIDs=new String[records.length];
	
					for(int i=0;i<records.length;i++) {
	
						String temp=Integer.toString(i);
	
						if(shapeIDtoIndex.containsKey(temp)) {
	
							progressBar.setIndeterminate(false);
							progressBar.setValue(100);
							progressDlg.setVisible(false);
	
							JOptionPane.showMessageDialog(null, "The shape ID "+records[i][0]+"is not unique.");
							loadDataThread=new Thread(this);
	
							return;
						}
	
						shapeIDtoIndex.put(temp, i);
						shapeIDs[i]=temp;
	
					}
				
				
			} else {
				prjPath= basefilename + ".prj";
				csv=new ReadCSVFile(basefilename + ".csv", true);
				SystemOutput.println(csv.rowCount+" rows and "+csv.colCount+" columns");
				
				//check the number | uniqueness of the shape IDs
				if(csv.rowCount>50000) {
	
					progressBar.setIndeterminate(false);
					progressBar.setValue(100);
					progressDlg.setVisible(false);
	
					JOptionPane.showMessageDialog(null, "The dataset cannot have more than 50,000 items.");
					loadDataThread=new Thread(this);
	
					return;
				}
	
				shapeIDtoIndex=new HashMap<String, Integer>();
				shapeIDs=new String[csv.rowCount];
	
				for(int i=0;i<csv.rowCount;i++) {
	
					if(shapeIDtoIndex.containsKey(csv.values[i][0])) {
	
						progressBar.setIndeterminate(false);
						progressBar.setValue(100);
						progressDlg.setVisible(false);
	
						JOptionPane.showMessageDialog(null, "The shape ID "+csv.values[i][0]+"is not unique.");
						loadDataThread=new Thread(this);
	
						return;
					}
	
					shapeIDtoIndex.put(csv.values[i][0], i);
					shapeIDs[i]=csv.values[i][0];
	
				}
			} //end of if readdbf
		} catch (Exception e1) {

			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);

			JOptionPane.showMessageDialog(null, "Cannot open: "+filename);
			e1.printStackTrace();
			loadDataThread=new Thread(this);
			
			return;
		}
				
		//load the contiguity matrix
		//if it does not exist, create it
		String temp=this.loadContiguity(filename);
		if(temp==null) {
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			
			loadDataThread=new Thread(this);
			
			return;
					
		}

        regui.reset();
        
        // create shapes from shape file
        if (simplifyShapes) {
 			// Simplified outlines render and build contiguity faster; outline i still belongs to
 			// unit i.
 			shapes = ShapeSimplifier.simplify(basefilename);
        } else {
        	shapes=MapUtil.createPolygons(basefilename);
        }

		// Check type of shapefile and guide form of unit centroids
        ShapeType type = ShapefileDataReader.getShapeType(basefilename);
        double[][] centroids = null;
        
        // Points have no area, so their centroids come from the point coordinates in the file
        // rather than from Area centroids.
        if (type != ShapeType.POINT) {
			Area[] shapesAsArea=new Area[shapes.length];
							
			for(int i=0;i<shapes.length;i++) {
				shapesAsArea[i]=new Area(shapes[i]);
			}
						
			centroids=MapUtil.getCentroids(shapesAsArea);
        } else {
        	centroids = MapUtil.getPointShapefileXY( basefilename );
        }
        
		map.removeAllLayers();
		// All old layers are removed first, so exactly one data layer exists after each load; its
		// id is printed and getDataMapLayerID returns it.
		player = map.addDataLayer(shapes, 5);
		System.out.println("Data layer id = " + player.getId() );
		
		this.instancesToEntries.setDataInstances(data,contiguity,centroids);
		
		//select variables for configure
		this.selVariables.setData(data);
	
		this.mvConfigurePanel.remove(instancesToEntries);
		// Both editors are removed so that no weights or SOM from the previous file remain on
		// screen.
		this.mvConfigurePanel.remove(somumat);
		this.mvConfigurePanel.validate();

		this.cm.addBean(map);
		
		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		progressDlg.setVisible(false);
		
		this.scrollPaneMV.setVisible(true);
		this.mvConfigurePanel.setVisible(true);
		
		this.scrollPaneReg.setVisible(false);
		
		if(rExplorer!=null) {
			controlPanel.remove(rExplorer);
		}
		
		this.mapFrame.setVisible(true);
		this.outputFrame.setVisible(true);
		// SOM and parallel coordinate views are hidden until new settings produce new results for
		// them.
		this.somFrame.setVisible(false);
		this.pcpFrame.setVisible(false);
		
		controlFrame.pack();
		
		controlFrame.validate();
		
		controlFrame.setVisible(true);
		
		//reinitialize loadDataThread (has run once at this point)
		loadDataThread=new Thread(this);
		
	}

	/**
	 * Takes effect on the next load or the next contiguity build; outlines already loaded are not
	 * changed.
	 */
	public void setSimplifyShapes(boolean selected) {
		simplifyShapes = selected;
	}

	/**
	 * Return id of layer holding data unit polygons in the map.
	 * 
	 * @return id of layer holding data unit polygons in the map
	 */
	public int getDataMapLayerID() {
		// Throws NullPointerException before run() has added the data layer.
		return player.getId();
	}
	
	public void setSingletree(boolean selected) {
		singletree = selected;
	}

	/**
	 * Returns the field itself, not a copy, so callers share the array; it is null until something
	 * assigns it.
	 */
	public int[][] getResult() {
		return regionalizationResult;
	}

	
}
