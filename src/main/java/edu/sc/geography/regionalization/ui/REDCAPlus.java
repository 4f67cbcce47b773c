/*
 * A Swing desktop frame that loads a polygon shapefile, its same-named attribute CSV and an
 * origin–destination flow CSV, derives per-location flow statistics, and passes the result to a
 * regionalization panel, a SOM view and a parallel-coordinates view. main asks about memory, sets
 * the look and feel, then calls initGUI, which builds hidden internal frames and calls
 * setConnections to chain variable selection through weighting, classification or SOM training
 * into the PCP. loadData shows a modal file dialog whose OK button starts loadDataThread; run
 * parses everything off the event thread and, only on success, sets fileloaded and hides the
 * dialog so loadData can rebuild the map and hand the data on. flowMatrix, flowMatrix_backup,
 * population, shapes, shapeIDs and data are shared between these steps, and IPFPTransform and
 * recoverOriginalFlowMatrix rewrite flowMatrix against the untouched backup.
 */
package edu.sc.geography.regionalization.ui;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.demo.Settings;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.vividsolutions.jts.geom.Geometry;

import edu.psu.geovista.app.coordinator.CoordinationManagerGUI;
import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.SOM.DataInstancesToDataEntries;
import edu.sc.geography.SOM.SOMViewer;
import edu.sc.geography.SOM.SomUmat;
import edu.sc.geography.SOM.SomVis;
import edu.sc.geography.data.DataElement;
import edu.sc.geography.data.DataSetByInstances;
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
import edu.sc.geography.regionalization.si.IPFP;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.SystemOutput;
import edu.sc.geography.util.SystemOutputNonstatic;
import edu.sc.geography.util.findDataFolder;
import edu.sc.geography.vis.hd.HDClusterViewer_New;
import edu.sc.geography.vis.hd.PCPCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The frame is its own Runnable, so each loader Thread created on this object executes run() below
 * as the file-loading job.
 */
public class REDCAPlus extends JFrame implements Runnable{
	
	
	private static final long serialVersionUID = 3912950395941399516L;
	/**
	 * Shown in the about dialog.
	 */
	private String version = "(Version 1.0.0)";
	

	/**
	 * One chooser serves every open and save dialog, so each caller sets its own filter and title
	 * first, and the last visited folder carries over between them.
	 */
	private JFileChooser fileChooser = new JFileChooser();
	

	// for file configuration dialog box
	private JDialog fileDialog;
	private JPanel filePanel;
	private JPanel fileControlPanel;
	private JTextField shapeText;	// for browsing shape file
	private JTextField flowText; 	// for browsing flow file
	private JTextField popText;  	// for browsing population file
	private JButton shapeButton;
	private JButton flowButton;
	private JButton popButton;
	private JButton okButton;
	private JButton cancelButton;
	private JLabel shapeLabel;
	private JLabel flowLabel;
	private JLabel popLabel;
	/**
	 * Set by the Open buttons and overwritten from the text fields when OK is pressed, so a typed
	 * path works as well as a browsed one.
	 */
	private String shapefilename = null;
	private String flowfilename = null;
	private String popfilename = null; 
	/**
	 * Becomes true only at the very end of a successful run(); loadData reads it after the modal
	 * dialog closes and clears it again.
	 */
	private boolean fileloaded = false;
	/**
	 * One strictly positive value per shape, taken from the column picked in loadPopDialog, or
	 * null when "No Population" is chosen.
	 */
	private float[] population = null;
	double[] cntrlPopulation = null;
	/**
	 * Square locCnt-by-locCnt array indexed by shape index, row as origin and column as
	 * destination; pairs absent from the flow file stay zero.
	 */
	private float[][] flowMatrix;
	/**
	 * The flows as parsed, never altered afterwards here; recoverOriginalFlowMatrix copies it back
	 * into flowMatrix and stability tests receive it.
	 */
	private float[][] flowMatrix_backup;
	private int locCnt;
	/**
	 * Built in run(): the numeric columns of the shape CSV followed by the derived flow columns.
	 */
	private DataSetByInstances data;
	private Shape[] shapes;
	private DataInstancesToDataEntries instancesToEntries = new DataInstancesToDataEntries();
	private SomUmat somumat = new SomUmat();
	private SomVis somvis = new SomVis();
	private HDClusterViewer_New pcp = new HDClusterViewer_New();
	protected Map map = new Map();
	protected RegionalizationPlusUI regui = new RegionalizationPlusUI(this);
	private CoordinationManagerGUI cm = new CoordinationManagerGUI();
	private JPanel mvConfigurePanel = new JPanel(new BorderLayout());
	private JPanel regCnfgVisPanel = new JPanel(new BorderLayout());
	private ClassificationUI uvclassification=new ClassificationUI();
	private DataPreprocessing selVariables = new DataPreprocessing();
	/**
	 * True when one variable is chosen, which routes weighting to the univariate classification
	 * instead of the SOM.
	 */
	private boolean univariate = false;
	private String[] selectedVarNames=null;
	
	// Intenal frames to hold all the panels
	private JInternalFrame controlFrame;
	private JInternalFrame somFrame;
	private JInternalFrame mapFrame;
	private JInternalFrame pcpFrame;
	private JInternalFrame outputFrame;
	private JInternalFrame helpFrame;
	
	// three panels
	private JPanel controlPanel;
	private JPanel rExplorer;
	private JDesktopPane desktop;
	
	// use only when creating MV configurePanel and RegCnfgViewsPanel within JScrollPane.
	private JScrollPane scrollPaneMV;
	private JScrollPane scrollPaneReg;

	
	
	// for help
	JEditorPane helpTOC;
	JEditorPane helpMain;
	MyHyperlinkListener linkListener=new MyHyperlinkListener();
	
	
	// for file dialog reading progress
	private Thread loadDataThread = new Thread(this);
	private JDialog progressDlg;
	private JProgressBar progressBar;
	
    
    /**
     * Shape ID from the first CSV column to its row index; run() uses it to place each flow row
     * into flowMatrix.
     */
    HashMap<String, Integer> shapeIDtoIndex;

    String[] shapeIDs;
    
    /**
     * Geometry area per shape, in the same order as shapeIDs.
     */
    public double[] area;
  
    // Whether to simplify the polygons when loading the shape file
    private boolean simplifyShapes = true;

    // The flag indicates whether user chooses to do pure clustering (with no contiguity
    // contraint. By default, pureClustering is false, meaning that we don't do pure clustering
    protected boolean pureClustering = false;
    
    
    // for populatin selection combobox
    JComboBox popComboBox;
    /**
     * Index of the population column in the shape CSV, or -1 for none; the combo box index minus
     * one.
     */
    int popIdx=-1;
    JDialog popDialog;
    
    
    // indicates whether IPFP has been applied to the original flow data
    boolean ipfped = false;
    /**
     * Set when the noise dialog's OK adds noise, cleared by recoverOriginalFlowMatrix.
     * IPFPTransform reads it to offer noised or original data.
     */
    boolean flowNoised = false;
    
    
    // Menubar of REDCAP+
    RPlusMenuBar menuBar;
    /**
     * 
     * 
     * Initialize the GUI
     */
	protected void initGUI() {
		
		// Menu bar
		menuBar = new RPlusMenuBar(this);
		// The menu bar keeps a reference to this frame, so its items call back into the public
		// methods here.
		this.setJMenuBar(menuBar.buildMenuBar());
		
		this.setTitle("GraphRECAP (Graph Regionalization with clustering And Partitioning)");
		
		
		// The desktop hosts every internal frame; all of them start hidden and are shown by
		// loadData, the listeners, or the makeXPanelTop methods.
		desktop=new JDesktopPane();
	    desktop.setBackground(new Color(216,232,254));
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());			
		p.add(new JScrollPane(desktop));		
		this.setContentPane(p);
		
	
		
		controlPanel=new JPanel(new FlowLayout());
		
		
		// REDCAP UI: Algorithm
		regCnfgVisPanel.add(regui, BorderLayout.CENTER);
		
		scrollPaneReg=new JScrollPane(regCnfgVisPanel);
		scrollPaneReg.setPreferredSize(new Dimension(410,252));
		Border b=BorderFactory.createTitledBorder("Algorithm");
		scrollPaneReg.setBorder(b);
		
		controlPanel.add(scrollPaneReg);
		
		
		// Data
		mvConfigurePanel.add(selVariables, BorderLayout.WEST);
		
			
		scrollPaneMV=new JScrollPane(mvConfigurePanel);
		scrollPaneMV.setPreferredSize(new Dimension(410,208));
		
		b=BorderFactory.createTitledBorder("Data");
		scrollPaneMV.setBorder(b);
		
		controlPanel.add(scrollPaneMV);
		
		
		// The four flags are resizable, closable, maximizable and iconifiable in that order, so
		// this frame and the other views below cannot be closed by the user, only iconified.
		controlFrame=new JInternalFrame("Control",true,false,true,true); // resizable, closable, maximizable 

		controlFrame.setPreferredSize(new Dimension(415,550));
		controlFrame.setContentPane(controlPanel);
		controlFrame.setBounds(5,5,415,550);
				
		controlFrame.setVisible(false);
		desktop.add(controlFrame);		
		
		
		// SOM features panel.
		somvis.setPreferredSize(new Dimension(280,280));
		
		somFrame=new JInternalFrame("SOM",true,false,true,true); // resizable, closable, maximizable 
		JScrollPane scrollPane=new JScrollPane(somvis);
		somFrame.setContentPane(scrollPane);
		somFrame.setBounds(15,550,360,320);
		
		somFrame.setVisible(false);
		desktop.add(somFrame);
		
		
		// Message display
		JPanel messagePanel= new JPanel();
		messagePanel.setLayout(new GridLayout(1,1));
		messagePanel.add(SystemOutputNonstatic.messageBoard);
		outputFrame=new JInternalFrame("System Message",true,false,true,true); // resizable, closable, maximizable 
		JScrollPane outputPane=new JScrollPane(messagePanel);
		outputFrame.setContentPane(outputPane);

		outputFrame.setBounds(5,560,415,265);
		
		outputFrame.setVisible(false);
		desktop.add(outputFrame);
		
		
		
		//Map area
 		mapFrame=new JInternalFrame("Map",true,false,true,true); // resizable, closable, maximizable 
 		
		scrollPane=new JScrollPane(map);
	
		scrollPane.setPreferredSize(new Dimension(640,500));
		mapFrame.setContentPane(scrollPane);
		mapFrame.setBounds(430,5,740,550);
		
		mapFrame.setVisible(false);
		desktop.add(mapFrame);
		
		
		//PCPPanel
		pcpFrame=new JInternalFrame("PCP",true,false,true,true); // resizable, closable, maximizable 
		scrollPane=new JScrollPane(pcp);
		scrollPane.setPreferredSize(new Dimension(740,265));
		pcpFrame.setContentPane(scrollPane);
		pcpFrame.setBounds(430,560,740,265);
		
		pcpFrame.setVisible(false);
		desktop.add(pcpFrame);
			
		
		// help content
		helpFrame=new JInternalFrame("A Guide To REDCAP+",true,true,true,true); // resizable, closable, maximizable 
		URL helpGif=null;
		ImageIcon helpIcon = null;
		
		// The icon is looked up next to this class; any failure is only printed and the frame
		// keeps a null icon.
		try {
			Class helpcl = this.getClass();		
			helpGif =helpcl.getResource("resources/help32.gif");
			helpIcon = new ImageIcon(helpGif);
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		
		helpFrame.setFrameIcon(helpIcon);
		helpFrame.setContentPane(makeHelpSplitPanes());
		helpFrame.setBounds(30,30,660,460);		
		helpFrame.setVisible(false);
		desktop.add(helpFrame);
		helpFrame.setVisible(false);
		
		// Wiring has to come after every component above exists, because the listeners touch these
		// frames and views.
		setConnections();		
						
	}
	
	/*
	 * 
	 * Help contents
	 */
	private JComponent makeHelpSplitPanes(){
		
		// Plain, non-editable text joining the interaction tips supplied by the map, PCP canvas
		// and SOM viewer classes.
		JTextArea message=new JTextArea("\nPlease see User Manual and related publication for detailed help, especially on how to prepare data and \n"
				+"configure the graph partition and regionalization algorithms. \n\n"
				+"Following are only some quick tips for interacting with the map, PCP, and SOM. \n"
				+Map.getHelp()+"\n"+PCPCanvas.getHelp()+"\n"
				+SOMViewer.getHelp()
				);
		message.setEditable(false);
		message.setBackground(Color.white);
				
		JScrollPane scrollPane=new JScrollPane(message);
		scrollPane.setPreferredSize(new Dimension(660,460));
		return scrollPane;
	}
	
	
	
	/**
	 * set layer visible (polygon outline) when loading data from shapefile
	 */
	public void setUnitBoundary(boolean b){
		((LayerPolygon)this.player).setDrawBoundary(b);
		int lid=player.getId();

		map.setVisibleLayer(lid, true);
	}
	
	
	protected void setConnections(){
		// Control chain: a subspace selection calls variableSelected, which shows the weighting
		// panel; a weight change calls variableWeightsConfigured, which either classifies one
		// variable or trains the SOM; the SOM and classification listeners then feed the PCP.
		selVariables.addSubspaceChooserListener(new SubspaceChooserListener(){
			public void subspaceConstructed(SubspaceChooserEvent e){			
			}
			public void subspaceSelected(SubspaceChooserEvent e){
				variableSelected(); 
			}
						
		});		
		
		instancesToEntries.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				variableWeightsConfigured();
			}
		});
		
		
		// When variable's been selected, then PCP updates immediately
		uvclassification.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				// Names are set before the cells so the PCP labels match the classified variables.
				pcp.setAttributeNames(selectedVarNames);				
				pcp.setCells(uvclassification.getClassCells());
				pcpFrame.setVisible(true);	
			}});
		
		
		// update SOM viewer and its PCP view
		somumat.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				somFrame.setVisible(true);				
				// Each training update pushes the current SOM state into the viewer, whose own
				// change event then refreshes the PCP below.
				somvis.setSomUmat(somumat.getThis());				
			}
		});
	
		somvis.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				pcp.setAttributeNames(somvis.getAttNames());
				pcp.setCells(somvis.getDenseSOMCellsAsBasicCells());
				pcpFrame.setVisible(true);
			}
		});
				
		// The frame ignores the close button itself, so the confirmation in closeProject decides
		// whether the program exits.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);//change default close operation
	    addWindowListener(new WindowAdapter(){
		public void windowClosing(WindowEvent e){
			closeProject();			
		}
	    });				
		
		// show the region explorer once the regionalization is ready
		regui.addRegionalizationListener(new RegionalizationListener(){
			public void regionalizationReady(RegionalizationEvent e){
				addRegionExplorer();				
			}
			
		});
		
		
		// The SOM view and PCP are linked through the coordination manager here; the map joins on
		// each data load.
		cm.addBean(somvis);
		cm.addBean(pcp);
		
	}
	
	
	
	private Layer player=null;
	private ShapeFile shp=null;
	private String prjPath=null;
	/**
	 * Opens a dialog for choosing the shape file and the flow file.
	 * Data is loaded immediately and once done, ready for optimization.
	 */
	public void loadData(){
		
		
		// The progress window of a previous load is discarded and rebuilt; it is not modal, so it
		// can appear above the modal file dialog.
		if (progressDlg!=null) progressDlg.dispose();// the dialog of the previous load
		progressDlg=new JDialog(this,"Loading data...");// show progress bar
		progressBar=new JProgressBar(0,100);
		progressBar.setIndeterminate(true);
		progressDlg.add(progressBar);
		progressDlg.setBounds(350,350,400,60);
		
		
		// When a default data folder is found the chooser starts there.
		String datafolder=findDataFolder.find();
		if (datafolder!=null){
			fileChooser.setCurrentDirectory(new File(datafolder));
		}
		
		// Modal, so the setVisible call further down blocks this method until the dialog is
		// hidden.
		fileDialog=new JDialog(this,"Choose files",true);
		filePanel=new JPanel();
		filePanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
	
		//shp file
		shapeLabel=new JLabel("Shape file (required):");
		c.weightx=0.1;
		c.gridx=0;
		c.gridy=0;
		c.insets = new Insets(0,0,20,0);
		c.fill=GridBagConstraints.NONE;
		filePanel.add(shapeLabel,c);
		
		shapeText=new JTextField();
		c.gridx=1;
		c.gridy=0;
		c.weightx=0.8;
		c.fill=GridBagConstraints.HORIZONTAL;
		filePanel.add(shapeText,c);
		
		shapeButton=new JButton("Open");	
		shapeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				loadShapefile();
			}
		});
		c.gridx=2;
		c.gridy=0;
		c.weightx=0.1;
		c.fill=GridBagConstraints.NONE;
		filePanel.add(shapeButton,c);
	
		//flow file
		flowLabel=new JLabel("Flows file (required):");
		c.gridx=0;
		c.gridy=1;
		c.fill=GridBagConstraints.NONE;
		filePanel.add(flowLabel,c);
		
		flowText=new JTextField();
		c.gridx=1;
		c.gridy=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		filePanel.add(flowText,c);
				
		flowButton=new JButton("Open");
		flowButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				loadFlowfile();
			}
		});
		c.gridx=2;
		c.gridy=1;
		c.fill=GridBagConstraints.NONE;
		filePanel.add(flowButton,c);
		
			
		//buttons panel
		fileControlPanel=new JPanel();
		fileControlPanel.setLayout(new GridBagLayout());		
		okButton=new JButton("OK");
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				
				// The loader thread cannot be started twice, so a second OK while a load runs is
				// refused.
				if (loadDataThread.isAlive()){
					JOptionPane.showMessageDialog(null, "One thread is running. Please wait.");
					return;				
				}
				
				shapefilename=shapeText.getText();
				if (shapefilename.isEmpty()){
					JOptionPane.showMessageDialog(null, "Please choose a shape file");
					return;
				}				
				
				flowfilename=flowText.getText();
				if (flowfilename.isEmpty()){
					JOptionPane.showMessageDialog(null, "Please choose a flows file");
					return;
				}

				// The progress window is lifted above the modal dialog so it stays visible during
				// the load.
				fileDialog.setAlwaysOnTop(false);
				progressDlg.setAlwaysOnTop(true);
				
				progressBar.setIndeterminate(true);
		
				progressDlg.setVisible(true);
				
				// reset the population choice, no matter whether the old data has input population
				popIdx=-1;
				// Catches errors that escape run(), such as a shape CSV with fewer columns than
				// expected, reports them, and replaces the spent thread so OK can be pressed
				// again.
				loadDataThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
					public void uncaughtException(Thread t, Throwable ex){
						progressBar.setIndeterminate(false);
						progressBar.setValue(100);
						progressDlg.setVisible(false);
						JOptionPane.showMessageDialog(null, "Cannot load the data from: " + shapefilename);
						ex.printStackTrace();
						loadDataThread=new Thread(REDCAPlus.this);
					}
				});
				// The load runs off the event thread and this handler returns at once; the file
				// dialog stays open and loadData stays blocked until run() hides it.
				loadDataThread.start();
			
			}
		});
		c.gridx=0;
		c.gridy=0;
		c.ipadx = 55;
		c.weightx=0.9;
		c.anchor=GridBagConstraints.LINE_END;
		c.insets = new Insets(0,0,20,0);
		c.fill=GridBagConstraints.NONE;
		fileControlPanel.add(okButton, c);
		
		cancelButton=new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (loadDataThread.isAlive()){
					JOptionPane.showMessageDialog(null, "One thread is running. Please wait.");
					return;				
				}
				// Cleared so loadData, once unblocked, restores the previous project instead of
				// building a new one.
				fileloaded = false;
				fileDialog.setVisible(false);
			}
		});
		c.gridx=1;
		c.gridy=0;
		c.ipadx =30;
		c.weightx=0.1;
		c.anchor=GridBagConstraints.CENTER;
		c.fill=GridBagConstraints.NONE;
		fileControlPanel.add(cancelButton, c);
		
		
		// file dialog layout
		fileDialog.setLayout(new BorderLayout());
		fileDialog.add(filePanel,BorderLayout.CENTER);
		fileDialog.add(fileControlPanel,BorderLayout.SOUTH);
										
		fileDialog.setBounds(300,300, 500, 260);
		
		// The dialog is modal, so this call blocks until Cancel or run() hides it. fileloaded then
		// tells the two apart. A failed load may have replaced the flows and population, so the
		// shown project gets its own back on cancel.
		float[][] oldFlows = flowMatrix, oldFlowsBackup = flowMatrix_backup;
		float[] oldPopulation = population;
		fileDialog.setVisible(true);
		
		
		if (fileloaded==false){// the dialog was cancelled or loading failed
			flowMatrix = oldFlows;
			flowMatrix_backup = oldFlowsBackup;
			population = oldPopulation;
			return;
		}
		
		// reset regionalization views, map
		fileloaded = false;
		ipfped = false;
		
		// Results and layers of any earlier project are dropped before the new shapes are added.
		regui.reset();
		map.removeAllLayers();
		
		// shapeIDs names the polygons in the order they were loaded, matching the indices used in
		// flowMatrix.
		player = map.addDataLayer(shapes,5);
		System.out.println ("Data layer id = " + player.getId());
		player.setShpNames(shapeIDs);
		
		// The same dataset feeds the SOM entry converter and the variable chooser.
		instancesToEntries.setDataInstances(data);               
		selVariables.setData(data);
		
		// Weighting and SOM panels belonging to the previous data are removed; variableSelected
		// adds them back for the new data.
		mvConfigurePanel.remove(instancesToEntries);
		mvConfigurePanel.remove(somumat);  
		mvConfigurePanel.validate();
		cm.addBean(map);
		
		scrollPaneMV.setVisible(true);
		mvConfigurePanel.setVisible(true);
		scrollPaneReg.setVisible(true);
		
		// An explorer left from the previous regionalization is removed from the control panel.
		if(rExplorer!=null) controlPanel.remove(rExplorer);
		

		this.mapFrame.setVisible(true);
		outputFrame.setVisible(true);		
		somFrame.setVisible(false);
		pcpFrame.setVisible(false);
		
		// Runs after run() has filled flowMatrix, population, shapes and the ID tables, all of
		// which it passes on.
		setDataForRegionalization();
		
		controlFrame.pack();
		controlFrame.validate();
		controlFrame.setVisible(true);	

	}
	

	
	
	
	/**
	 * load population file
	 */
	protected void loadpopfile() {
		
		MyFileFilter popfilter = new MyFileFilter(new String[] { "csv" });
		fileChooser.setDialogTitle("Open population file (.CSV)");
		fileChooser.setFileFilter(popfilter);
		// Cancelling the chooser leaves the previous population path unchanged.
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		popfilename= fileChooser.getSelectedFile().getAbsolutePath();
		popText.setText(popfilename);
		System.out.println("\n"+popfilename);
	}
	
	
	
	/**
	 * load flow csv file
	 */
	protected void loadFlowfile() {
	
		MyFileFilter filter = new MyFileFilter(new String[] { "csv" });
		fileChooser.setFileFilter(filter);
		fileChooser.setDialogTitle("Open Flow File (.CSV)");

		// The chosen path goes into the text field, which the OK button reads; cancelling keeps
		// whatever was there.
		int fopen = fileChooser.showOpenDialog(this);
		if (fopen == JFileChooser.APPROVE_OPTION) {
			flowfilename= fileChooser.getSelectedFile().getAbsolutePath();
			flowText.setText(flowfilename);
			System.out.println("\n"+flowfilename);
		} else {			
			return;
		}
	}
	
	
	/**
	 * load shape file
	 */
	protected void loadShapefile() {
	
		MyFileFilter filter = new MyFileFilter(new String[] { "shp" });
		fileChooser.setFileFilter(filter);
		fileChooser.setDialogTitle("Open Shape File (.SHP)");

		// As for the flow file, only the text field's contents matter when OK is pressed.
		int fopen = fileChooser.showOpenDialog(this);
		if (fopen == JFileChooser.APPROVE_OPTION) {
			shapefilename= fileChooser.getSelectedFile().getAbsolutePath();
			shapeText.setText(shapefilename);
			System.out.println("\n"+shapefilename);
		} else {			
			return;
		}
	}
		
		
		
	/**
	 * Carrying out when variable(s) is selected, where data needs processing before 
	 * sent to SOM or Classification
	 */
	private void variableSelected(){
		int[] selvars=selVariables.getSelectedVariableIdx();
		// An empty selection changes nothing.
		if(selvars.length<=0) return;
		
		// One index, or a pair naming the same variable twice such as [3, 3], counts as
		// univariate.
		if(selvars.length==1||(selvars.length==2&&selvars[0]==selvars[1])){
			univariate=true;
		}else{
			univariate=false;
		}
		
		// Variable names already selected by the user.
		selectedVarNames=new String[selvars.length];
		for (int i=0; i<selvars.length; i++){
			selectedVarNames[i]=data.getAttNames()[selvars[i]];
		}
		
		
		instancesToEntries.setSelectedDimensions(selvars);
		// The weighting panel appears for the new selection, and the SOM panel is taken away so
		// stale SOM controls do not remain until weights are set.
		mvConfigurePanel.add(instancesToEntries,BorderLayout.CENTER);
		
		mvConfigurePanel.remove(somumat);    
		 
		mvConfigurePanel.validate();
	}
	
	
	
	/**
	 * Carrying out after variable weight is configured
	 */
	private void variableWeightsConfigured(){
		
		if(univariate){
			// One variable goes straight to classification and the SOM window is hidden; the
			// classification change event then fills the PCP.
			uvclassification.setData(instancesToEntries.getDataCells(),0,9);
			somFrame.setVisible(false);
		}else{
			
			somumat.setInputData(instancesToEntries.getMtEntries());				
			
			
			somvis.setAttNames(instancesToEntries.getAttNames());
			somvis.setDataCells(instancesToEntries.getDataCells());
			// The SOM panel is removed and added again so it ends up at the south edge exactly
			// once.
			mvConfigurePanel.remove(somumat);    
			mvConfigurePanel.add(somumat,BorderLayout.SOUTH);
			mvConfigurePanel.validate();
			// Training starts here; its change events reach somvis through the listener wired in
			// setConnections.
			somumat.startTraining();
		}
		
	}
	
	
	// Add a panel for exploring of regions after users have finished regionalization
	private void addRegionExplorer(){	
		// Only one explorer is kept, replacing the one from any earlier run.
		if(rExplorer!=null) controlPanel.remove(rExplorer);
		rExplorer=regui.getExplorer();
		controlPanel.add(rExplorer);
		controlPanel.validate();
	}
	
	public void saveRegionalization(){
		// Saving is refused until the regionalization panel reports a finished run.
		if (!regui.regFinished){
			JOptionPane.showMessageDialog(null, "Nothing to save--you have not run the regionalization yet :-)","Warning",JOptionPane.WARNING_MESSAGE);
			return;			
		}
		regui.saveRegionalization();
	}
	
	
	public void saveAggregation(){
		if (!regui.regFinished){
			JOptionPane.showMessageDialog(null, "Nothing to save--you have not run the regionalization yet :-)","Warning",JOptionPane.WARNING_MESSAGE);
			return;			
		}
		
		// Aggregation results come from the explorer panel rather than from the regionalization
		// panel.
		regui.getExplorer().saveAggregation();		
	}
	
	
	
	
	
	/**
	 * close project
	 */
	public boolean closeProject(){
		
		int ok=JOptionPane.showConfirmDialog(this, 
                "Want to close GraphRECAP?",
                "Confirmation",JOptionPane.YES_NO_OPTION);
		// Any answer other than Yes, including closing the dialog, keeps the program running.
		if(ok!=0) return false;
		
		System.out.println("Program terminated. ");
		System.exit(0);
		return true;
	}

	
	
	/**
	 * some simple help on brushing, linking, and filtering
	 */
	public void openHelpContents(){
		try{
			// A closed internal frame is detached from the desktop, so it is reopened and added
			// back; veto exceptions from reopening or de-iconifying are ignored.
			if(helpFrame.isClosed()==true){
				helpFrame.setClosed(false);
				desktop.add(helpFrame);
			}
			if(helpFrame.isIcon()==true){helpFrame.setIcon(false);}
		}catch(Exception e){}

		helpFrame.setVisible(true);
		helpFrame.moveToFront();

	}
	
	
	
	
	/**
	 * open about dialog
	 */
	public void about(){
		
		// Message type 1 is JOptionPane.INFORMATION_MESSAGE.
		JOptionPane.showMessageDialog(this, "GraphRECAP"+"\n"+
				"\n"+"A Spatially Constrained Graph Partitioning for Spatial Interaction Data" +"\n"+
				version +"\n"+
				"© 2010. \n\n"+"All Rights Reserved.\n\n"+
				"Alex Morgan.\n\n",
				"About REDCAP+",1);
	}
	
	
	
	
	
	



	/*
	 * 
	 * setData for regionalization algorithm.
	 * 
	 */
	public void setDataForRegionalization(){
		
		// Must follow a successful load, since every argument is filled by run().
		regui.setData(flowMatrix, data, map, shapes, population, shapeIDs, shapeIDtoIndex);
		scrollPaneReg.setVisible(true);
		
	}
	
	
	
	public void makeAndSaveContiguity(int type){
		// Uses the current simplify setting, so contiguity is built from the same kind of polygons
		// as the map.
		regui.makeAndSaveContiguity(type,simplifyShapes);
	}
	

		
	class MyHyperlinkListener implements HyperlinkListener{

		public void  hyperlinkUpdate( HyperlinkEvent  e) {
			// Only activated links are followed; loading errors are ignored and the page stays as
			// it was.
			if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED){
				JEditorPane sourcePane=(JEditorPane)e.getSource();		
				try{
					helpMain.setPage(e.getURL());
				}catch(IOException ex){					
				}					
			}			
		}		
	}


	
	
	public void makeControlPanelTop(){
		this.controlFrame.setVisible(true);
		// An iconified frame is restored first; vetoed changes are ignored and the frame is still
		// brought forward.
		if(controlFrame.isIcon()){try{controlFrame.setIcon(false);}catch(Exception e){}}
		controlFrame.moveToFront();
	}
	
	public void makeSOMPanelTop(){
		this.somFrame.setVisible(true);
		if(somFrame.isIcon()){try{somFrame.setIcon(false);}catch(Exception e){}}
		somFrame.moveToFront();
	}
	
	public void makeMapPanelTop(){
		this.mapFrame.setVisible(true);
		if(mapFrame.isIcon()){try{mapFrame.setIcon(false);}catch(Exception e){}}
		mapFrame.moveToFront();
	}

	
	public void makePCPPanelTop(){
		if(pcpFrame.isIcon()){try{pcpFrame.setIcon(false);}catch(Exception e){}}
		pcpFrame.setVisible(true);
		pcpFrame.moveToFront();
	}
	
	public void makeSystemMessagePanelTop(){
		if(outputFrame.isIcon()){try{outputFrame.setIcon(false);}catch(Exception e){}}
		outputFrame.setVisible(true);
		outputFrame.moveToFront();
	}
	
	/**
	 * Main
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Any answer other than Yes, including closing the dialog, ends the program before any
		// window is built.
		int ok=JOptionPane.showConfirmDialog(null, 
                "<html>If you started this program by double clicking the redcapplus.jar file, <br>" +
                "then the program may only process relatively small data sets due to a memory limit.<br><br>"+
                "If your data set has more than 1000 spatial objects,<br>" +
                "make sure you use the following command to start graphrecap.jar:<br><br>"+
                "<font color=blue size=+1>java -jar -Xmx1024m graphrecap.jar</font><br><br>" +
                "The above command allocates 1GB RAM memory for GraphRECAP. <br>" +
                "(You can allocate more by changing the above number). <br><br>" +                
                "Do you want to continue?<br> " +
                "<b>>> YES</b>, my data set is small or this run is already from the above command.<br>" +
                "<b>>> NO </b>, please terminate this run and I'll restart GraphRECAP using the above command. </html>",
                "Confirmation", JOptionPane.YES_NO_OPTION);
		if(ok!=JOptionPane.YES_OPTION){
			System.exit(0);
			return;
		}
			
		
		// Look and feel settings
		Settings settings = Settings.createDefault();
		String lafClassName = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";
		settings.setSelectedLookAndFeel(lafClassName);

		Options.setDefaultIconSize(new Dimension(18, 18));
		Options.setUseNarrowButtons(settings.isUseNarrowButtons());

		// Global options
		Options
				.setTabIconsEnabled(settings.isTabIconsEnabled());
		UIManager.put(Options.POPUP_DROP_SHADOW_ENABLED_KEY, settings
				.isPopupDropShadowEnabled());

		// Swing Settings
		LookAndFeel selectedLaf = settings.getSelectedLookAndFeel();
		// Theme options are applied only for the Plastic family or plain Metal; any other look
		// keeps its own theme.
		if (selectedLaf instanceof PlasticLookAndFeel) {
			PlasticLookAndFeel.setPlasticTheme(settings.getSelectedTheme());
			PlasticLookAndFeel.setTabStyle(settings.getPlasticTabStyle());
			PlasticLookAndFeel.setHighContrastFocusColorsEnabled(settings
					.isPlasticHighContrastFocusEnabled());
		} else if (selectedLaf.getClass() == MetalLookAndFeel.class) {
			MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
		}

		try {
			UIManager.setLookAndFeel(selectedLaf);

		} catch (Exception e) {
			System.out.println("Can't change L&F: " + e);
		}
		
		// initGUI must run before the frame is shown so menus and frames exist.
		REDCAPlus reg = new REDCAPlus();
		reg.initGUI();
		reg.setSize(1180,910);
		reg.setVisible(true);

	}



	@Override
	public void run() {
				
		try {
			// Opening the shapefile first makes a bad path fail with its own message before any
			// other reading.
			shp=new ShapeFile(shapefilename);
		} catch (Exception e1) {			
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			JOptionPane.showMessageDialog(null, "Cannot open the shape file: " + shapefilename);
			e1.printStackTrace();
			// On every failure the file dialog stays open with fileloaded still false, so the user
			// can correct the paths or cancel; the spent thread is replaced so OK can start
			// another.
			loadDataThread=new Thread(this);
			return;
		} 
	
		
		// Drops the last four characters, the ".shp" extension, so "/d/tracts.shp" becomes
		// "/d/tracts", the base path the readers expect.
		String fileShpName=shapefilename.substring(0,shapefilename.length()-4);
		
		// Simplify the shapes if requested
		if (simplifyShapes){
			shapes = ShapeSimplifier.simplify(fileShpName); 
		}else{
			shapes = MapUtil.createPolygons(fileShpName);
			
		}
		locCnt = shapes.length;
		// The attribute table must sit beside the shapefile with the same base name:
		// "/d/tracts.shp" gives "/d/tracts.csv".
		String shapecsvname=shapefilename.substring(0,shapefilename.lastIndexOf("."))+".csv";
		ReadCSVFile csvShape=null;
		try{
			csvShape = new ReadCSVFile(shapecsvname, true);
		}catch (Exception e){
			JOptionPane.showMessageDialog(null, "Cannot open the csv file: " + shapecsvname);
			e.printStackTrace();
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			loadDataThread=new Thread(this);
			return;
		}

		// Check if the csv rows correspond with the shapes
		if(csvShape.rowCount!=locCnt){
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			JOptionPane.showMessageDialog(null, "The csv file does not match the shape file.");
			loadDataThread=new Thread(this);
			return;
		}
								
		// Map each shape ID to its index (from 0 to rowCount-1)
		shapeIDtoIndex = new HashMap<String, Integer>();
		 
		// Allocate space to hold shape IDs, indexed by the shape index
		shapeIDs = new String [csvShape.rowCount];
		
		// Allocate space to hold area, indexed by the shape index
		area = new double [csvShape.rowCount];
		
		String shpPath=shapefilename.substring(0,shapefilename.lastIndexOf("."));
		Geometry[] geoms= ShapefileDataReader.getGeoms(shpPath);
		LinkedHashSet<String> shapeIDset=new LinkedHashSet<String>();
		
		// The first CSV column is the shape ID; a repeated ID stops the load, for example a second
		// row with ID 1001 after row 0 already used 1001.
		for (int i=0; i< csvShape.rowCount; i++){
			// Check the key hasn't been used in shapeIDtoIndex.
			if(shapeIDtoIndex.containsKey(csvShape.values[i][0] )){
				// The shape ID is NOT unique: stop loading
				progressBar.setIndeterminate(false);
				progressBar.setValue(100);
				progressDlg.setVisible(false);
				JOptionPane.showMessageDialog(null, "The shape ID "+ csvShape.values[i][0] +"is not unique.");
				loadDataThread=new Thread(this);
				return;
			}else{
				// The shape ID is still UNIQUE in the shape file.
				shapeIDtoIndex.put(csvShape.values[i][0], i);
				shapeIDs[i]=csvShape.values[i][0];
				shapeIDset.add(csvShape.values[i][0]);
			}
			
			// Get the corresponding area			
			area[i]=geoms[i].getArea();
		
		}
		
		
		// The population field is taken from the shape's csv file
		popfilename=shapecsvname;
		
		if (!popfilename.isEmpty()){
			try{
				
				ReadCSVFile csvPop=new ReadCSVFile(popfilename, true);
				
				// The progress window is hidden while the modal population dialog is open; that
				// dialog's OK button shows it again.
				progressDlg.setVisible(false);
				
				// Blocks this thread until the population dialog is hidden; popIdx is set
				// meanwhile by the combo box listener.
				loadPopDialog(csvPop.colName);  // user choose one attribute as population					
								
				if(popIdx!=-1){ // Population field is selected by the user.
					population=new float[csvPop.rowCount];
					for(int i=0;i<population.length;i++){
						// A non-numeric value makes Float.valueOf throw, which ends in the catch
						// below with the cannot-open message.
						population[i]=Float.valueOf(csvPop.values[i][popIdx]);
						// Populations later divide the flows, so a value such as 0 at row 4 stops
						// the load with an error line but no message box.
						if (population[i]<=0){
							SystemOutput.error("???? Population["+i+ "] <=0 ");
							progressBar.setIndeterminate(false);
							progressBar.setValue(100);
							progressDlg.setVisible(false);
							loadDataThread=new Thread(this);
							return;
							
						}
					}
				}else{
					population = null;
				}
				csvPop.values = null;  // release unused large amount of memory.
				csvPop = null;
								
			}catch(Exception ee){
				progressBar.setIndeterminate(false);
				progressBar.setValue(100);
				progressDlg.setVisible(false);
				JOptionPane.showMessageDialog(null, "Cannot open the csv file: " + popfilename);
				ee.printStackTrace();
				loadDataThread=new Thread(this);
				return;
				
			}
		}else{
			population = null;
		}
		
		// Double check the number of shapes and the number of population entries. 
		if(population != null && population.length != shapes.length ){
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			JOptionPane.showMessageDialog(null, "The population file does not match the shape file.");
			loadDataThread=new Thread(this);
			return;
		}
		
		
		ReadCSVFile csvFlow=null;
		try{
			SystemOutput.println("Reading FLOWS file: " + flowfilename);
			csvFlow = new ReadCSVFile(flowfilename, true);
			System.out.println(csvFlow.rowCount +" rows and " + csvFlow.colCount + " columns");
			// Fresh arrays start at zero, so every pair missing from the flow file counts as no
			// flow.
			flowMatrix = new float[locCnt][locCnt];
			flowMatrix_backup = new float[locCnt][locCnt];
			
			// Only the first ten unknown IDs are kept for the message, but all of them are
			// counted.
			String unknowID[] = new String[10];  
			int unknownIDcnt = 0;
			int nonzeroflows = 0;
			for(int i=0;i<csvFlow.rowCount;i++){
				// Each flow row is origin ID, destination ID, flow value; rows with an unknown
				// origin or destination are skipped with a warning.
				Integer oid=shapeIDtoIndex.get(csvFlow.values [i][0]);
				if(oid==null){
					System.out.println("Warning: flow file (row "+(i+1)+"): Origin ID "+ 
							csvFlow.values [i][0] +" cannot be found in the shape file.");
					if (unknownIDcnt<10)
						unknowID[unknownIDcnt] = csvFlow.values [i][0];
					unknownIDcnt++;
				}else{
					
					// Removing every matched ID leaves in shapeIDset only the shapes that no
					// usable flow row mentions; an origin is removed even when its destination is
					// unknown.
					shapeIDset.remove(csvFlow.values[i][0]);
					Integer did=shapeIDtoIndex.get(csvFlow.values [i][1]);
					
					if(did==null){
						System.out.println("Warning: flow file (row "+(i+1)+"): Destination ID "+
								csvFlow.values [i][1]+" cannot be found in the shape file.");
						if (unknownIDcnt<10)
							unknowID[unknownIDcnt] = csvFlow.values [i][1];
						unknownIDcnt++;
					}else{
						shapeIDset.remove(csvFlow.values[i][1]);
						
						// A repeated origin–destination pair keeps the value of its last row; a
						// value that does not parse ends the load in the catch below.
						flowMatrix[oid][did] = Float.parseFloat(csvFlow.values [i][2]);
						flowMatrix_backup[oid][did] = Float.parseFloat(csvFlow.values [i][2]);
						
						nonzeroflows++;
					}
				}
			
			}//end for
			
			if (unknownIDcnt!=0){
				String warningMessage=unknownIDcnt + " IDs can not be found in the shape file, including: ";
				for (int i=0;i<Math.min(unknownIDcnt, 10); i++){
					warningMessage = warningMessage + " "+unknowID[i];
				}
				JOptionPane.showMessageDialog(this, warningMessage);
			
			}
			
			// Unused shapes are only reported; the load still succeeds.
			if (shapeIDset.size()!=0){
				String warningMessage="Following shape IDs do not appear in the flow file. "
                +"\n(This may be totally normal or an error, depending your applicaiton). "
                +"\nIt is not a problem for REDCAP+ but it is better to remove "
                +"\nthose un-used objects from your shape file. ";
				
				int count=0;
				for (String str: shapeIDset){
					warningMessage+=str+",  ";
					count++;
					if(count%10==0) warningMessage+="\n";

				}
				
				System.out.println(warningMessage);
				JOptionPane.showMessageDialog(this, warningMessage);
			}
			
			
			// total in/out flows and in/out degrees of each location
			float[] flowOut = new float[locCnt];
			float[] flowIn = new float[locCnt];
			int[] flowOutDegree = new int[locCnt];
			int[] flowInDegree = new int[locCnt];
			
			// Self-flows on the diagonal are left out, and degrees count destinations or origins
			// with nonzero flow.
			for(int i=0; i<locCnt; i++){					
				flowOut[i] = 0;
				flowIn[i] = 0;
				flowOutDegree[i] = 0;
				flowInDegree[i] = 0;
				for(int j=0;j<locCnt; j++){
					if (j == i) continue; // ignore internal flow
					if (flowMatrix[i][j] != 0){
						// Running sums are float, so fractional flows are kept: adding 2.7 twice
						// gives 5.4.
						flowOut[i] += flowMatrix[i][j];
						flowOutDegree[i] += 1;
					}
					
					if (flowMatrix[j][i] != 0){
						flowIn[i] += flowMatrix[j][i];
						flowInDegree[i] +=1;
					}
					
				}
			}
			
			// calculate net flow of each location
			float[] netFlow = new float[locCnt];
			
			
			for(int i=0; i<locCnt; i++){
				// Positive means more arriving than leaving: 30 in and 50 out gives -20.
				netFlow[i] = flowIn[i] - flowOut[i];
			}
			
			
			/* Tell if the variable (column) is numeric by inspecting how many rows 
			 * have numbers in format of double
			 */			
			int colCount = csvShape.colCount;
			boolean[] numtype=new boolean[colCount];
			int[] numindex=new int[colCount];
			int countNumVars=0;
			int firstStrVar=-1; // assumption: there should be only one ID column
			
			// A column counts as numeric once its first three non-null values parse; a parse
			// failure before that marks it as text. A later non-numeric value in a numeric column
			// makes Double.valueOf below throw, ending the load with the flow-file message.
			for(int i=0;i<colCount;i++){
				try{
					int count=0;
					for(int j=0;j<locCnt;j++){
						if (csvShape.values[j][i] == null) continue;
						Double.valueOf(csvShape.values[j][i]);
						count++;
						if (count == 3) break;
					}
					
					// A column with only one or two numbers, even if they parse, is not used as a
					// variable.
					if (count < 3){  // fewer than 3 numeric values in this column
						numtype[i]=false;
					}else{
						numtype[i]=true;
						numindex[countNumVars]=i;						
						countNumVars++;
					}					
				}catch (Exception ee){
					numtype[i]=false;
					
					if (firstStrVar==-1){
						firstStrVar=i;  // the first string: a good guess for ID column
					}
				}
			}
			
			
			// Prepare variable names. assumption: only one column belongs to string; normally, it is ID
			String []varnames;
			// Names hold the numeric CSV columns plus six derived flow columns, or nine with
			// population; four numeric columns give 10 or 13 names.
			if (population!=null){
				varnames=new String[countNumVars+9];
			}else{
				varnames=new String[countNumVars+6];
			}
			
			for(int v=0;v<countNumVars;v++){
				varnames[v]=csvShape.colName[numindex[v]];
			}
			
			float[] flowOutRatio = new float[locCnt];
			float[] flowInRatio = new float[locCnt];
			float[] netFlowRatio = new float[locCnt];
			
			String []tempvarnames;
			if (population != null){
				for(int i=0; i<locCnt; i++){
					// Per-capita rates: 500 outgoing with a population of 1000 gives 0.5.
					flowOutRatio[i] = flowOut[i]/population[i];
					flowInRatio[i] = flowIn[i]/population[i];
					netFlowRatio[i] = netFlow[i]/population[i];
				}
			
				tempvarnames = new String[]{"outFlowDegree", "inFlowDegree", "outFlow", "inFlow", "netFlow", "netFlowRatio", "outFlowRatio", "inFlowRatio", "population"};
			} else{
				
				for(int i=0; i<locCnt; i++){
					// in case the denominator is zero
					float checkZero = (float)(flowIn[i]+flowOut[i]);
					if (Float.compare(checkZero, 0F)==0){
						netFlowRatio[i] = 0;
					}else{
						netFlowRatio[i] = (float)netFlow[i] / (flowIn[i]+flowOut[i]);
					}
				}
				
				tempvarnames = new String[]{"outFlowDegree", "inFlowDegree", "outFlow", "inFlow", "netFlow", "netFlowRatio" };

			}
			
			
			// The derived names follow the numeric columns in the same order as the element
			// indices filled below.
			for (int i=0; i<tempvarnames.length; i++){
				varnames[countNumVars+i] = tempvarnames[i];
			}
			
			
			InstanceData[] dataitems=new InstanceData[locCnt];
			Random rand=new Random();
			
			for(int i=0;i<locCnt;i++){
				
				DataElement[] elements;
				if (population != null){
					// Element layout: numeric CSV columns first, then degrees, flows, net flow and
					// net ratio, and with population the two per-capita ratios and population
					// last.
					elements=new DataElement[countNumVars+9];//only num vars but no string id var
					elements[countNumVars+6] = new DataElement(flowOutRatio[i]);
					elements[countNumVars+7] = new DataElement(flowInRatio[i]);
					elements[countNumVars+8] = new DataElement(population[i]);
				}else{
					elements=new DataElement[countNumVars+6];//only num vars but no string id var
				}
				
				for(int v=0;v<countNumVars;v++){
					// Empty cells in a numeric column become 0.0.
					if ( csvShape.values[i][numindex[v]] == null)
						elements[v] = new DataElement(0.0);
					else
						elements[v]=new DataElement(Double.valueOf(csvShape.values[i][numindex[v]]));									 
				}
				
				elements[countNumVars] = new DataElement(flowOutDegree[i]);
				
				elements[countNumVars+1] = new DataElement(flowInDegree[i]);
				
				elements[countNumVars+2] = new DataElement(flowOut[i]);
				elements[countNumVars+3] = new DataElement(flowIn[i]);
				elements[countNumVars+4] = new DataElement(netFlow[i]);
				elements[countNumVars+5] = new DataElement(netFlowRatio[i]);
				
				
				// Each instance carries its shape index i, which ties dataset rows to map polygons
				// and flow matrix rows.
				dataitems[i]=new InstanceData(elements, rand.nextDouble(), rand.nextDouble(), i);
				
			}
			data=new DataSetByInstances(dataitems, varnames);	

			csvFlow.values = null;  // no longer needed
			csvFlow = null;
			
			
		}catch (Exception e1){
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);
			JOptionPane.showMessageDialog(null, "Cannot open the Flow file: " + flowfilename);
			e1.printStackTrace();
			loadDataThread=new Thread(this);
			return;
		}

		
		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		progressDlg.setVisible(false);
		
		// this is a global variable. END the dialog(loadData).
		fileloaded = true;
		fileDialog.setVisible(false);
		
		// Create a new loadData thread
		loadDataThread=new Thread(this);
		
	}
	
	
	
	private void loadPopDialog(String[] attNames){
		
		// Attribnutes
		popDialog=new JDialog(this,"Identify Population Field",true);
						
		
		// Attribute list
		String[] attListPop=new String[attNames.length+1];//plus 1 stands for no population
		attListPop[0]="No Population";
		System.arraycopy(attNames, 0, attListPop, 1, attNames.length);
		
		popComboBox=new JComboBox(attListPop);
		popComboBox.setSelectedIndex(0);
		popComboBox.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				
				// For example, combo index 3 selects CSV column 2.
				if(popComboBox.getSelectedIndex()<=0)
					popIdx=-1;
				else
					popIdx=popComboBox.getSelectedIndex()-1;
			}
		});
		
		// The drop-down shows at most ten rows at a time.
		if(attListPop.length<10)
			popComboBox.setMaximumRowCount(attListPop.length);
		else
			popComboBox.setMaximumRowCount(10);		
		
		
		JButton setPopButton=new JButton();
		setPopButton.setText(" OK  ");
		setPopButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Hiding the modal dialog lets run() continue with the current popIdx; closing the
				// window instead has the same effect.
				popDialog.setVisible(false);
				progressDlg.setVisible(true); // show progress bar
				
			}
		});
		
			
		// Layout of population choice dialog
		JPanel attPanel=new JPanel();
		attPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		 
		
		// Choose attributes 		
		c.gridx = 0; 
		c.gridy = 0;  
		c.insets = new Insets(10,20,0,20);
		c.ipady = 5;
		c.weightx = 0.8;
		c.weighty = 0.2;
		c.fill = GridBagConstraints.NONE;	
		c.anchor = GridBagConstraints.LINE_START;
		
		JLabel pop = new JLabel("Select a Field for the Population:     ");
		pop.setFont(new Font("Tahoma", Font.PLAIN, 11));
		attPanel.add(pop,c);		
		
		
		c.gridy = 1;
		c.weightx = 0.8;
		c.weighty = 0.4;
		c.ipady = 8;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,20,10,10);
		
		attPanel.add(popComboBox,c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weighty = 0.3;
		c.weightx = 0.4;
		c.ipady = 8;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,20,10,10);
		
		attPanel.add(setPopButton,c);
		
		popDialog.setLayout(new BorderLayout());
		popDialog.add(attPanel,BorderLayout.CENTER);
		
		// Placed just below the file dialog when it is showing.
		if(fileDialog!=null&&fileDialog.isVisible())
			popDialog.setBounds(fileDialog.getX()+100, fileDialog.getY()+100, 350,100);
			
		popDialog.setVisible(true);
	}
	
	
	
	public void setSimplifyShapes(boolean selected){
		this.simplifyShapes=selected;
	}
	
	
	
	/**
	 * In the GUI, the user can choose whether doing pure (non-spatial) clustering or not.
	 * 
	 * @param selected
	 */
	public void setPureClustering(boolean selected){
		this.pureClustering=selected;
		// Tabu search and the true-hierarchy option are disabled for pure clustering; either box
		// may not exist yet, hence the null checks.
		if (regui.tabuBox!=null) 
			regui.tabuBox.setEnabled(!pureClustering);
		if (regui.trueHierarchyBox!=null)
			regui.trueHierarchyBox.setEnabled(!pureClustering);
		

}
	
	

	
	/**
	 * Recover original flow matrix
	 */
	protected void recoverOriginalFlowMatrix(){
		// Nothing is restored before a flow file has been loaded.
		if(flowMatrix==null){
			JOptionPane.showMessageDialog(null, "The flow data has not been set yet."+
                    "Plese select your flow file first.");
			return;
		}
		
		for(int i=0; i<flowMatrix.length; i++){        	
        	// Copies row by row into the existing arrays, so flowMatrix keeps its identity while
        	// its values, diagonal included, return to the parsed flows.
        	System.arraycopy(flowMatrix_backup[i], 0, flowMatrix[i], 0, flowMatrix[0].length);    
		}
		
		flowNoised = false;
		ipfped = false;
		JOptionPane.showMessageDialog(null, "The original flow data has been successfully retrieved.");
		System.out.println("The original flow data has been successfully retrieved.");		
	}
    
	
	/**
	 * Apply IPFP to the original (or IPFP-ed) flow matrix
	 */
	public void IPFPTransform(){
		
		// Cleared first so a cancelled or failed run does not leave an earlier success recorded.
		ipfped = false;  // might call IPFP again, so reset to false first
		int ipfp=-1;
		// With no project loaded, a flow list is read, balanced and saved to a new CSV without
		// touching any project field.
		if(flowMatrix==null){
			
			MyFileFilter filter = new MyFileFilter(new String[] { "csv" });
			fileChooser.setFileFilter(filter);
			fileChooser.setDialogTitle("Open Flow File--list format (.CSV)");

			int fopen = fileChooser.showOpenDialog(this);
			String flowFName= new String();
			if (fopen == JFileChooser.APPROVE_OPTION) {
				flowFName= fileChooser.getSelectedFile().getAbsolutePath();
				System.out.println("\n"+flowFName);
			} else {			
				return;
			}
			
			// read the flow file
        	ReadCSVFile flowCSV=new ReadCSVFile(flowFName,true);
        	
        	// pairs map an "origin_destination" key to its row so the result can be compared with
        	// the input.
        	Hashtable<String,Integer> shpIDHash=new Hashtable<String,Integer>();  // index indicates the location in the flow file's ID list
        	Hashtable<String,Integer> shpIDPairHash=new Hashtable<String,Integer>(); // "fromID_toID" -> row in the flow file
        	
        	// At most 10000 distinct IDs fit; one more makes the assignment throw, and nothing
        	// here catches it.
        	String shapeIDs[]=new String[10000];
        	int cnt=0;
        	// Origins get indices in order of first appearance, then destination-only IDs follow:
        	// rows (A,B) and (B,C) give A=0, B=1, C=2.
        	for(int i=0;i<flowCSV.rowCount;i++){
        		
        		
        		String pairedID=flowCSV.values[i][0].trim()+"_"+flowCSV.values[i][1].trim();
        		if(shpIDHash.isEmpty()||!shpIDHash.containsKey(pairedID)){
        			
        			shpIDPairHash.put(pairedID,i);
        			
        			
        		}
        		
        		if(shpIDHash.isEmpty()||!shpIDHash.containsKey(flowCSV.values[i][0])){
        			shpIDHash.put(flowCSV.values[i][0], cnt);
        			shapeIDs[cnt++]=flowCSV.values[i][0];
        			
        		}
        	}
        	
        
        	for(int i=0;i<flowCSV.rowCount;i++){           		
        		if(shpIDHash.isEmpty()||!shpIDHash.containsKey(flowCSV.values[i][1])){
        			shpIDHash.put(flowCSV.values[i][1], cnt);
        			shapeIDs[cnt++]=flowCSV.values[i][1];
        			
        		}
        	}
        	
        	
        	String []shapeIDs_s=new String[cnt];
        	System.arraycopy(shapeIDs, 0, shapeIDs_s, 0, cnt);
        	float [][]flowMatrix_=new float[cnt][cnt];
        	
        	for(int i=0;i<flowCSV.rowCount;i++){
        		int fromIdx=shpIDHash.get(flowCSV.values[i][0]);
        		int toIdx=shpIDHash.get(flowCSV.values[i][1]);
        		// Self-flows are forced to zero; for a repeated pair the last row wins.
        		if(fromIdx==toIdx){
        			flowMatrix_[fromIdx][toIdx]=0.f;
        		}else{
        			flowMatrix_[fromIdx][toIdx]=Float.parseFloat(flowCSV.values[i][2]);
        		}
        		
        	}
        	
        	
        	float [] rowTotalTarget=new float[flowMatrix_.length];
            float [] colTotalTarget=new float[flowMatrix_.length];
        	
            // Every location gets the same row and column target; the inner loop just writes those
            // values repeatedly.
            for (int i=0; i<flowMatrix_.length; i++) {
                
                for (int j=0; j<flowMatrix_.length; j++) {
                	rowTotalTarget[i] = 1000;
                	
                	colTotalTarget[j] = 1000;
                }
            }
        	 
	    // If balancing does not converge nothing is saved.
	    if (!IPFP.standardizeMatrix(null, flowMatrix_, rowTotalTarget, colTotalTarget,0.2f)) {
	    	System.err.println("IPFP fails to converge. ");
	    	return;
	    }
		
		
			String []colNames={"From ID","To ID","Flow"};
			fileChooser.setDialogTitle("Save IPFP flow file (.csv):");
			
			MyFileFilter projectFilter=new MyFileFilter("csv","IPFP as .csv");
			fileChooser.setFileFilter(projectFilter);
			int returnVal=fileChooser.showSaveDialog(this);
			String newFileName=new String();
			if (returnVal==JFileChooser.APPROVE_OPTION){
	         
					
					// A first pass counts nonzero cells so the output table can be sized.
					int rowIdx=0;
					for(int i=0;i<flowMatrix_.length;i++){	        			
						for(int j=0;j<flowMatrix_[0].length;j++){
							if(flowMatrix_[i][j]!=0.){
								rowIdx++;
			                
							}
			        	
						}				
					}
	        
					String [][]ipfpList=new String[rowIdx][3];
	        
					rowIdx=0;
					for(int i=0;i<flowMatrix_.length;i++){
						for(int j=0;j<flowMatrix_[0].length;j++){
							if(i!=j){
								String paired=shapeIDs[i].trim() +"_"+shapeIDs[j].trim();
								if(flowMatrix_[i][j]!=0.){
									ipfpList[rowIdx][0]=shapeIDs[i].trim();
									ipfpList[rowIdx][1]=shapeIDs[j].trim();
									// Rounds to two decimals: 3.14159 becomes (int)(314.159 + 0.5)
									// = 314, then 3.14.
									ipfpList[rowIdx++][2]=Float.toString(((int)(flowMatrix_[i][j]*100+0.5))/100.f);
									// Pairs whose zero or nonzero status differs from the input
									// are reported on the console.
									Integer o=shpIDPairHash.get(paired);
									if(o==null){
										System.out.println("The following paire of ID Is not found"+paired+") : zero flow becomes nonzero");
									}else if(Float.parseFloat(flowCSV.values[o][2]) == 0.f){
										System.out.println("IPFP transform conflict (line "+ o + ") : zero flow becomes nonzero");
									}
								}else{
									Integer o=shpIDPairHash.get(paired);
									if(o!=null && Float.parseFloat(flowCSV.values[o][2])!=0.f){
										System.out.println("IPFP transform conflict (line "+ o + ") : nonzero flow becomes zero");
									}                					
								}
								
							}
						}
					}
	        
					File file=fileChooser.getSelectedFile();
					newFileName=file.getAbsolutePath();
					// Adds ".csv" only when the name does not already end with it.
					if(!newFileName.endsWith(".csv"))
						newFileName+=".csv";
					ReadCSVFile.writeToCSV(colNames, null, ipfpList, newFileName);
					System.out.println("Finished writing IPFP transformed flow file.");
					
					JOptionPane.showMessageDialog(null, "The IPFP transformed flow matrix has been saved.");
					
					// Set only after the balanced list has been written.
					ipfped = true;
            }
			
			
			return;
		}//end if(flowMatrix==null)
		    
        
		// flowNoised decides the question: Yes balances the noised flows, No first restores the
		// originals, Cancel stops.
		if (flowNoised){		    	
	    	String origMessage = "Choose 'Yes' to apply IPFP to the noised flow data. Choose 'No' to apply IPFP to the original flow data. Choose 'Cancel' to discontinue.";
	    	ipfp = JOptionPane.showConfirmDialog(null,origMessage,"Apply IPFP to flow data",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
	    	if (ipfp == JOptionPane.NO_OPTION)
	    		recoverOriginalFlowMatrix();
	    	else if (ipfp == JOptionPane.CANCEL_OPTION)
	    		return;
	    	
		}else{
			ipfp = JOptionPane.showConfirmDialog(null,"Choose 'OK' to apply IPFP to the original flow data. Choose 'Cancel' to discontinue.","Apply IPFP to flow data",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
			
			if (ipfp == JOptionPane.CANCEL_OPTION)
	    		return;
		}
		
		
		
		// OK_OPTION and YES_OPTION have the same value; after No the original flows were restored
		// above. Closing a dialog returns CLOSED_OPTION, which skips the transform.
		if (ipfp == JOptionPane.OK_OPTION || ipfp == JOptionPane.YES_OPTION || ipfp == JOptionPane.NO_OPTION){
			
			float [] rowTotalTarget=new float[flowMatrix.length];
            float [] colTotalTarget=new float[flowMatrix.length];
        	
            // The diagonal is zeroed in flowMatrix itself; the backup keeps the parsed self-flows
            // for recoverOriginalFlowMatrix.
            for (int i=0; i<flowMatrix.length; i++) {
                // remove the influence of 'flow wihin a location' on IPFP balancing
                flowMatrix[i][i] = 0; 

                for (int j=0; j<flowMatrix.length; j++) {
                	rowTotalTarget[i] = 1000;
                	
                	colTotalTarget[j] = 1000;
                }
            }
			 
            System.out.println("IPFP standardizing flow data.....");
            // ipfped records whether balancing converged, which controls the message shown.
            ipfped = IPFP.standardizeMatrix(null, flowMatrix, rowTotalTarget, colTotalTarget,0.05f);
            if (ipfped){
            	System.out.println("Finished transforming the flow data with IPFP. ");
            	JOptionPane.showMessageDialog(null, "Finished transforming. Now the transformed data is to be used as the flow data in your analysis.");
            }else{
            	System.err.println("IPFP fails to converge. ");
            }
			
		}
		
	}
	
	
	public void addNoise(){		
		// The noise pane is owned by the regionalization panel; its OK sets flowNoised.
		regui.loadNoisePane();
	}
	
	
	public void stabillityTestGeneral(int testType, boolean ipfp_, boolean popWt){
		
		// Stability tests always start from the backup, the flows as parsed, regardless of any
		// noise or IPFP applied to flowMatrix.
		regui.stabillityTestGeneral(testType,flowMatrix_backup,ipfp_,popWt);
				
	}
    
 

}
