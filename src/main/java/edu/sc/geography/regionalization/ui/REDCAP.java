/*
 * Main REDCAP window: it lays out internal frames for the control panel, SOM, map, PCP, system
 * messages and help on one desktop, and links the steps of a regionalization run through
 * listeners. loadData picks a shapefile and starts a worker thread whose run() reads the
 * same-named CSV, checks its rows and IDs, records each polygon's area and loads the shapes into
 * the map. Choosing variables in selVariables calls variableSelected, and the weight panel's
 * change event calls variableWeightsConfigured. That method hands the loaded data to regui, then
 * either classifies one variable or trains a SOM whose results feed the PCP. The fields data,
 * shapes, shapeIDs, shapeIDtoIndex and area are written by run() and read later by
 * setDataForRegionalization, so a file must be loaded before the variable and algorithm steps.
 */
package edu.sc.geography.regionalization.ui;

import com.vividsolutions.jts.geom.Geometry;

import edu.psu.geovista.app.coordinator.CoordinationManagerGUI;
import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.SOM.DataInstancesToDataEntries;
import edu.sc.geography.SOM.SOMViewer;
import edu.sc.geography.SOM.SomUmat;
import edu.sc.geography.SOM.SomVis;
import edu.sc.geography.data.DataSetByInstances;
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
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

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
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The REDCAP GUI.
 */
public class REDCAP extends JFrame implements  Runnable {
	private static final long serialVersionUID = 3912950395941399516L;

	private String version = "(Version 1.2.2)";
	protected RegionalizationUI regui = new RegionalizationUI(this);
	protected String title = "REDCAP (Regionalization with Dynamically Constrained Clustering and Partitioning)";

	private JFileChooser fileChooser = new JFileChooser();
	private String filename;
	private DataSetByInstances data;
	private Shape[] shapes;

	private DataInstancesToDataEntries instancesToEntries = new DataInstancesToDataEntries();
	private SomUmat somumat = new SomUmat();
	private SomVis somvis = new SomVis();
	private HDClusterViewer_New pcp = new HDClusterViewer_New();
	protected Map map = new Map();
	private CoordinationManagerGUI cm = new CoordinationManagerGUI();

	private JPanel mvConfigurePanel = new JPanel(new BorderLayout());
	private JPanel regCnfgVisPanel = new JPanel(new BorderLayout());

	private ClassificationUI uvclassification = new ClassificationUI();
	private DataPreprocessing selVariables = new DataPreprocessing();
	/**
	 * Set by variableSelected and read by variableWeightsConfigured to choose between classing one
	 * variable and training a SOM.
	 */
	private boolean univariate = false;
	private String[] selectedVarNames = null;

	private JInternalFrame controlFrame;
	private JInternalFrame somFrame;
	private JInternalFrame mapFrame;
	private JInternalFrame pcpFrame;
	private JInternalFrame outputFrame;
	private JInternalFrame helpFrame;

	private JPanel controlPanel;
	private JPanel rExplorer;
	private JDesktopPane desktop;
	private JScrollPane scrollPaneMV;
	private JScrollPane scrollPaneReg;

	// Help components
	JEditorPane helpTOC;
	JEditorPane helpMain;
	MyHyperlinkListener linkListener = new MyHyperlinkListener();

	/**
	 * A Thread can be started only once, so run() replaces this with a fresh Thread on every exit,
	 * and loadData can then start a new load.
	 */
	private Thread loadDataThread = new Thread(this);
	private JDialog progressDlg;
	private JProgressBar progressBar;


	/**
	 * Maps each shape ID from the CSV's first column to its row index; filled in run() along with
	 * shapeIDs and area.
	 */
	HashMap<String, Integer> shapeIDtoIndex;
	String[] shapeIDs;
	
	protected boolean simplifyShapes = false;

	/**
	 * Area of each row's geometry, indexed like the CSV rows, passed to regui in
	 * setDataForRegionalization.
	 */
	private double[] area;
	private int areaIdx = 1;

	/**
	 * Builds the GUI.
	 */
	protected void initGUI() {
		setJMenuBar(new RMenuBar(this).buildMenuBar());
		setTitle(this.title);

		// ------------------------------------------------------------------------
		desktop = new JDesktopPane();
		// The desktop sits in a scroll pane, and every internal frame below is added to it hidden;
		// menu actions and load steps show them later.
		desktop.setBackground(new Color(176, 202, 254));

		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(new JScrollPane(desktop));

		setContentPane(p);

		// ------------------------------------------------------------------------
		mvConfigurePanel.add(selVariables, BorderLayout.WEST);

		controlPanel = new JPanel(new FlowLayout());

		scrollPaneMV = new JScrollPane(mvConfigurePanel);

		scrollPaneMV.setPreferredSize(new Dimension(450, 275));

		Border border = BorderFactory.createTitledBorder("Data");
		scrollPaneMV.setBorder(border);
		controlPanel.add(scrollPaneMV);

		regCnfgVisPanel.add(regui, BorderLayout.CENTER);

		scrollPaneReg = new JScrollPane(regCnfgVisPanel);
		scrollPaneReg.setPreferredSize(new Dimension(450, 220));
		border = BorderFactory.createTitledBorder("Algorithm");
		scrollPaneReg.setBorder(border);
		controlPanel.add(scrollPaneReg);

		// control frame on the desktop pane
		controlFrame = new JInternalFrame("Control", true, false, true, true);
		controlFrame.setPreferredSize(new Dimension(455, 585));
		controlFrame.setContentPane(controlPanel);
		controlFrame.setBounds(5, 5, 455, 555);
		controlFrame.setVisible(false);

		desktop.add(controlFrame);

		// ------------------------------------------------------------------------
		somvis.setPreferredSize(new Dimension(280, 280));
		somFrame = new JInternalFrame("SOM", true, false, true, true);
		JScrollPane scrollPane = new JScrollPane(somvis);
		somFrame.setContentPane(scrollPane);
		somFrame.setBounds(50, 550, 360, 320);
		somFrame.setVisible(false);
		desktop.add(somFrame);

		// ------------------------------------------------------------------------
		// messageboard
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new GridLayout(1, 1));
		messagePanel.add(SystemOutputNonstatic.messageBoard);

		outputFrame = new JInternalFrame("System Message", true, false, true,
				true);

		JScrollPane outputPane = new JScrollPane(messagePanel);
		outputFrame.setContentPane(outputPane);
		outputFrame.setBounds(5, 565, 455, 260);
		outputFrame.setVisible(false);
		desktop.add(outputFrame);

		// ------------------------------------------------------------------------
		mapFrame = new JInternalFrame("Map", true, false, true, true);

		scrollPane = new JScrollPane(map);
		scrollPane.setPreferredSize(new Dimension(600, 400));

		mapFrame.setContentPane(scrollPane);
		mapFrame.setBounds(470, 5, 700, 500);
		mapFrame.setVisible(false);
		desktop.add(mapFrame);

		// ------------------------------------------------------------------------
		pcpFrame = new JInternalFrame("PCP", true, false, true, true);

		scrollPane = new JScrollPane(pcp);
		scrollPane.setPreferredSize(new Dimension(700, 320));

		pcpFrame.setContentPane(scrollPane);
		pcpFrame.setBounds(470, 505, 700, 320);
		pcpFrame.setVisible(false);
		desktop.add(pcpFrame);


		// -----------------------------------------------------------------------
		helpFrame = new JInternalFrame("A Guide To REDCAP", true, true, true,
				true);
		URL url = null;
		ImageIcon image = null;

		try {
			Class cl = getClass();
			url = cl.getResource("resources/help32.gif");
			image = new ImageIcon(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		helpFrame.setFrameIcon(image);
		scrollPane = new JScrollPane(makeHelpSplitPanes());
		scrollPane.setPreferredSize(new Dimension(950, 700));
		// Unlike the other frames, the help frame is created closable, so openHelpContents may
		// have to reopen it and add it again.
		helpFrame.setContentPane(makeHelpSplitPanes());
		helpFrame.setBounds(30, 30, 800, 460);
		helpFrame.setVisible(false);
		desktop.add(helpFrame);



		// final step: setting connections
		helpFrame.setVisible(false);
		setConnections();
	}

	private JComponent makeHelpSplitPanes() {
		// Create the help viewing pane.
		JTextArea message = new JTextArea("\n"
				+ "Please see User Manual and related publication for detailed help, especially on how to prepare data and configure the regionalization algorithm. \n"
				+ "\n"
				+ "Following are only some quick tips for interacting with the map, PCP, and SOM. \n"
				+ Map.getHelp() + "\n" + PCPCanvas.getHelp() + "\n"
				+ SOMViewer.getHelp());
		message.setEditable(false);
		message.setBackground(Color.white);

		JScrollPane scrollPane = new JScrollPane(message);
		scrollPane.setPreferredSize(new Dimension(660, 460));
		return scrollPane;
	}

	/**
	 * Depends on player, which is only set once run() has loaded a shapefile, and on that layer
	 * being a LayerPolygon, or the cast fails.
	 */
	public void setUnitBoundary(boolean draw) {
		((LayerPolygon) player).setDrawBoundary(draw);
		int lid = player.getId(); // layer id
		map.setVisibleLayer(lid, true);
	}

	private void setConnections() {
		new SubspaceChooserListener() {
			public void subspaceConstructed(SubspaceChooserEvent e) {
			}

			public void subspaceSelected(SubspaceChooserEvent e) {
				variableSelected();
			}
		};
		// Each change to the selected variables restarts the setup from variableSelected, which
		// hides the algorithm panel until weights are configured again.
		selVariables.addSubspaceChooserListener(new SubspaceChooserListener() {
			public void subspaceConstructed(SubspaceChooserEvent e) {
			}

			public void subspaceSelected(SubspaceChooserEvent e) {
				variableSelected();
			}
		});

		instancesToEntries.addChangeListener(new ChangeListener() {
			public  void stateChanged(ChangeEvent e) {
				variableWeightsConfigured();
			}
		});
		// Fires once univariate classing is done; the PCP then shows the class cells in place of
		// SOM cells.
		uvclassification.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// classify done, now update pcp
				pcp
						.setAttributeNames(instancesToEntries.getAttNames());
				pcp.setCells(uvclassification.getClassCells());
				pcpFrame.setVisible(true);
			}
		});
		// SOM training in somumat ends here: the SOM frame is shown and somvis gets the trained
		// map, and somvis's own change event then updates the PCP.
		somumat.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				somFrame.setVisible(true);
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
		// With DO_NOTHING_ON_CLOSE the window stays open unless the user confirms in closeProject.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeProject();
			}
		});

		// When regui reports a finished regionalization, its explorer is added below the data and
		// algorithm panels.
		regui.addRegionalizationListener(new RegionalizationListener() {
			public void regionalizationReady(RegionalizationEvent e){
				addRegionExplorer();
			}
		});

		cm.addBean(somvis);
		cm.addBean(pcp);
	}

	private Layer player = null;	//the main one
	private ShapeFile shp = null;
	private String prjPath = null;

	/**
	 * Loads data.
	 * 
	 */
	public void loadData() {
		// Only one load at a time: while the worker is still running, a second request only shows
		// a message.
		if (loadDataThread.isAlive()) {
			JOptionPane.showMessageDialog(this,
					"One thread is running. Please wait.");
			return;
		}

		MyFileFilter filter = new MyFileFilter(new String[] { "shp" });
		fileChooser.setFileFilter(filter); // only one filter can be used
		fileChooser.setDialogTitle("Open Shape File (.SHP)");
		int fopen = fileChooser.showOpenDialog(this);
		// Cleared first so a cancelled dialog leaves no old path behind for run() to use.
		filename = null;
		if (fopen != JFileChooser.APPROVE_OPTION) {
			return;
		}
		filename = fileChooser.getSelectedFile().getAbsolutePath();

		System.out.println("\n" + filename);
		try {
			// Opening the .shp here reports an unreadable file before any progress dialog or
			// worker thread is started.
			shp = new ShapeFile(filename);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Cannot open the shape file: " + filename);
			e.printStackTrace();
			return;
		}
		// A new progress dialog is made for each load; run() disposes of it on each of its early exits
		// and when loading finishes.
		progressDlg = new JDialog(this, "Loading data...");
		progressBar = new JProgressBar(0, 100);
		progressBar.setIndeterminate(true);
		progressDlg.add(progressBar);
		progressDlg.setBounds(300, 300, 400, 60);
		// The dialog is indeterminate because the load has no measured progress; run() sets it to
		// 100 only just before disposing of it.
		progressDlg.setVisible(true);

		// start to load content
		loadDataThread.start();

	}

	/**
	 * Handles a new Variable addition or deduction.
	 * 
	 */
	private void variableSelected() {
		// Hiding the algorithm panel and removing an old explorer means no earlier result stays on
		// screen while the variables change.
		int i;
		scrollPaneReg.setVisible(false);

		if (rExplorer != null) {
			controlPanel.remove(rExplorer);
			controlPanel.validate();
			controlFrame.pack();
		}

		int[] selvars = selVariables.getSelectedVariableIdx();
		// With no variable selected, the weight panel is left as it was and nothing else changes.
		if (selvars.length <= 0) {
			return;
		}

		// One index, or the same index picked twice, counts as univariate; for example [3, 3]
		// gives univariate = true and [3, 5] gives false.
		if (selvars.length == 1
				|| (selvars.length == 2 && selvars[0] == selvars[1])) {
			univariate = true;
		} else {
			univariate = false;
		}

		selectedVarNames = new String[selvars.length];
		for (i = 0; i < selvars.length; i++) {
			selectedVarNames[i] = data.getAttNames()[selvars[i]];
		}

		// The weight panel is added to the centre and any SOM panel from an earlier run is
		// removed, so training controls appear only after weights are set.
		instancesToEntries.setSelectedDimensions(selvars);
		mvConfigurePanel.add(instancesToEntries, BorderLayout.CENTER);
		mvConfigurePanel.remove(somumat);
		mvConfigurePanel.validate();

	}

	/**
	 * Assigns variable weights, employed by SOM training.
	 * 
	 */
	private void variableWeightsConfigured() {

		// regui must get the current data cells before the explorer is switched off and before any
		// classing or training starts.
		setDataForRegionalization();
		regui.getExplorer().regionOnOff(false);

		if (univariate) {
			// The univariate branch skips the SOM, so its frame is hidden and the result arrives
			// through uvclassification's change event.
			uvclassification.setData(instancesToEntries.getDataCells(), 0, 9);
			somFrame.setVisible(false);
		} else {

			somumat.setInputData(instancesToEntries.getMtEntries());
			somvis.setAttNames(instancesToEntries.getAttNames());
			somvis.setDataCells(instancesToEntries.getDataCells());

			// Removing before adding keeps exactly one SOM panel in the south slot, even when
			// weights are configured more than once.
			mvConfigurePanel.remove(somumat);
			mvConfigurePanel.add(somumat, BorderLayout.SOUTH);
			mvConfigurePanel.validate();
			// Training runs last, after somvis already has the attribute names and data cells to
			// show the result against.
			somumat.startTraining();

		}
	}


	/**
	 * Add explorer component when regionalization done.
	 * 
	 * 
	 */

	private void addRegionExplorer() {
		// Replaces any earlier explorer so only one is in the control panel at a time.
		if (rExplorer != null) {
			controlPanel.remove(rExplorer);
		}

		rExplorer = regui.getExplorer();
		controlPanel.add(rExplorer);
		controlPanel.validate();

	}



	/**
	 * Saves the regionalization result.
	 * 
	 */
	public void saveRegionalization() {
		// regFinished is the only check; both save methods warn and do nothing until a
		// regionalization has run.
		if (regui.regFinished == false) {
			JOptionPane.showMessageDialog(null,
					"Nothing to save--you have not run the regionalization yet :-)", "Warning",
					JOptionPane.WARNING_MESSAGE);
		} else {
			regui.saveRegionalization();
		}
	}
	/**
	 * Saves the aggregation.
	 * 
	 */
	public void saveAggregation() {
		if (regui.regFinished == false) {
			JOptionPane.showMessageDialog(null,
					"Nothing to save--you have not run the regionalization yet :-)", "Warning",
					JOptionPane.WARNING_MESSAGE);
		} else {
			regui.getExplorer().saveAggregation();
		}
	}

	public boolean closeProject() {
		int ok = JOptionPane.showConfirmDialog(this, "Want to close REDCAP?",
				"Confirmation", JOptionPane.YES_NO_OPTION);
		// Only YES ends the program, with exit status 0; NO or closing the dialog keeps the window
		// open.
		if (ok == JOptionPane.YES_OPTION) {

			System.out.println("Program terminated. ");
			System.exit(0);
			return true;
		}
		return false;
	}

	public void openHelpContents() {
		try {
			// If the frame was previously closed, it's closed
			// property will be true. We need to reopen it
			if (helpFrame.isClosed()) {
				// setClosed(false) and setIcon(false) can throw PropertyVetoException; it is
				// ignored and the frame is shown either way.
				helpFrame.setClosed(false);
				desktop.add(helpFrame);
			}

			// If the frame is iconified, we need to deiconify it
			if (helpFrame.isIcon()) {
				helpFrame.setIcon(false);
			}
		} catch (Exception e) {
		}

		helpFrame.setVisible(true);
		helpFrame.moveToFront();

	}

	public void about() {
		JOptionPane.showMessageDialog(this, "REDCAP"
				+ "\n\n" + "A Regionalization Software Toolkit" + "\n"
				+ version + "\n" + "© 2007-2009. " + "\n\n"
				+ "All Rights Reserved." + "\n\n" + "Jordan Ellis." + "\n\n",
				"About REDCAP", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Sets the data for regionalization.
	 */
	public void setDataForRegionalization() {
		// Sends the selected data cells together with the geometry, IDs, ID index and areas from
		// run(), then shows the algorithm panel.
		regui.setData(instancesToEntries.getDataCells(), data, map, shapes,
				shapeIDs, shapeIDtoIndex, area);
		scrollPaneReg.setVisible(true);
	}


	/**
	 * Makes adjacency list for contiguity matrix.
	 */
	public void makeAndSaveContiguity(int type){
		// The simplifyShapes flag from the menu tells regui whether the contiguity should be built
		// from simplified shapes.
		regui.makeAndSaveContiguity(type, this.simplifyShapes);
	}


	class MyHyperlinkListener implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				JEditorPane sourcePane = (JEditorPane) e.getSource();
				try {
					// Activated links open in the main help pane, whatever pane the link came
					// from; a page that fails to load is ignored.
					helpMain.setPage(e.getURL());
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Brings the control frame to the front.
	 * 
	 */
	public void makeControlPanelTop() {
		controlFrame.setVisible(true);
		// setIcon(false) can throw PropertyVetoException, which is ignored so the frame still
		// comes to the front.
		if (controlFrame.isIcon()) {
			try {
				controlFrame.setIcon(false);
			} catch (Exception e) {
			}
		}
		controlFrame.moveToFront();

	}

	public void makeSOMPanelTop() {
		somFrame.setVisible(true);
		if (somFrame.isIcon()) {
			try {
				somFrame.setIcon(false);
			} catch (Exception e) {
			}
		}
		somFrame.moveToFront();

	}
	public void makeMapPanelTop() {
		mapFrame.setVisible(true);
		if (mapFrame.isIcon()) {
			try {
				mapFrame.setIcon(false);
			} catch (Exception e) {
			}
		}
		mapFrame.moveToFront();

	}
	public void makeOutputPanelTop() {
		outputFrame.setVisible(true);
		if (outputFrame.isIcon()) {
			try {
				outputFrame.setIcon(false);
			} catch (Exception e) {
			}
		}
		outputFrame.moveToFront();

	}
	public void makePCPPanelTop() {
		if (pcpFrame.isIcon()) {
			try {
				pcpFrame.setIcon(false);
			} catch (Exception e) {
			}
		}

		pcpFrame.setVisible(true);
		pcpFrame.moveToFront();

	}

	public static void main(String args[]) {
		// Any answer but YES exits with status 1 before the GUI is built, so the user can restart
		// with more heap.
		int ok = JOptionPane.showConfirmDialog(null, "<html>If you started this program by double clicking the redcap.jar file, <br>then the program may only process relatively small data sets <br>" +
				"<br>If your data has more than 1000 spatial objects, it is recommended that <br>you use the following command to start redcap.jar:<br><br>" +
				"<font color=blue size=+1>java -jar -Xmx1024m redcap.jar</font><br>" +
				"<br>The above command basically allocates 1GB memory for REDCAP. <br>" +
				"<br>If your shape file is very large due to high-resolution shape boundaries,<br> it is recommended to use ArcMap to simplfy (generalize) the shapes first.<br>" +
				"Otherwise, it may take a long time to create its contiguity matrix. <br>" +
				"<br>Do you want to continue?<br><br> <font size=+1><b>YES</b></font>, this run is already from the above command.<br><font size=+1><b>NO</b></font>, I'll restart REDCAP using the command. </html>", "Confirmation", JOptionPane.YES_NO_OPTION);
		if (ok != JOptionPane.YES_OPTION){
			System.exit(1);
			return;
		}
		REDCAP reg = new REDCAP();
		// initGUI must run before the frame is shown, since it builds the menu, desktop and
		// listeners.
		reg.initGUI();
		reg.setSize(1180, 910);
		reg.setVisible(true);

	}

	public void run() {
		// load file the first time
		ReadCSVFile csv = null;
		String shpPath = null;

		// filename still holds the .shp path from loadData and is rewritten here; for example
		// data/counties.shp gives data/counties.csv, then data/counties.prj, and shpPath becomes
		// data/counties.
		try {
			// csv should be the same name as shp
			filename = filename.substring(0, filename.lastIndexOf(".")) + ".csv";
			prjPath = filename.substring(0, filename.lastIndexOf(".") ) + ".prj";
			csv = new ReadCSVFile(filename, true);

			SystemOutput.println(csv.rowCount + " rows and " + csv.colCount + " columns");
			// Over 50,000 rows the load stops; the dialog is closed, a message shown and the
			// thread replaced before returning, as on every early exit.
			if (csv.rowCount > 50000) {
				progressBar.setIndeterminate(false);
				progressBar.setValue(100);
				progressDlg.dispose();
				JOptionPane.showMessageDialog(null, "The dataset cannot have more than 50,000 items.");
				loadDataThread = new Thread(this);
				return;
			}

			// check if shape ID is unique.
			shapeIDtoIndex = new HashMap<String, Integer>();
			// Both arrays are sized by the CSV row count, so row i of the CSV is matched to
			// geometry i by position.
			shapeIDs = new String[csv.rowCount];

			area = new double[csv.rowCount];
			shpPath = filename.substring(0, filename.lastIndexOf("."));
			Geometry[] geoms= ShapefileDataReader.getGeoms(shpPath);

			for (int i = 0; i < csv.rowCount; i++) {
				// The first column of each row is its shape ID; a repeated ID stops the load,
				// since the ID-to-index map needs one row per ID.
				if (shapeIDtoIndex.containsKey(csv.values[i][0])) {
					progressBar.setIndeterminate(false);
					progressBar.setValue(100);
					progressDlg.dispose();
					JOptionPane.showMessageDialog(null, "The shape ID "
							+ csv.values[i][0] + "is not unique.");
					loadDataThread = new Thread(this);
					return;

				}
				//also record area
				shapeIDtoIndex.put(csv.values[i][0], i);
				shapeIDs[i] = csv.values[i][0];
				// If the shapefile has fewer geometries than the CSV has rows, this throws and the
				// catch below reports the file as unreadable.
				area[i] = geoms[i].getArea();

			}

			data = csv.getDataSetByInstances();

			// Dropping the raw values and the reader lets them be collected once the dataset is
			// built.
			csv.values = null; //for gc
			csv = null;
		} catch (Exception e1) {
			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.dispose();
			JOptionPane.showMessageDialog(null, "Cannot open: " + filename);
			e1.printStackTrace();
			loadDataThread = new Thread(this);
			return;
		}

		// regui is reset only after the CSV has passed every check, so a failed load leaves the
		// previous state in place.
		regui.reset();

		// load gis file
		if(simplifyShapes){
			shapes = ShapeSimplifier.simplify(shpPath);
		}else{
			shapes = MapUtil.createPolygons(shpPath);
		}
		map.removeAllLayers();
		// The new layer becomes player, the main layer that setUnitBoundary changes later.
		player = map.addDataLayer(shapes, 5);
		System.out.println("Data layer id = " + player.getId());

		instancesToEntries.setDataInstances(data);
		selVariables.setData(data);

		// Removing the weight and SOM panels sends the user back to variable selection for the new
		// data.
		mvConfigurePanel.remove(instancesToEntries);
		mvConfigurePanel.remove(somumat);
		mvConfigurePanel.validate();

		cm.addBean(map);

		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		progressDlg.dispose();


		// control frame
		scrollPaneMV.setVisible(true);
		mvConfigurePanel.setVisible(true);
		scrollPaneReg.setVisible(false);
		if (rExplorer != null){
			controlPanel.remove(rExplorer);

		}

		mapFrame.setVisible(true);
		outputFrame.setVisible(true);
		somFrame.setVisible(false);
		pcpFrame.setVisible(false);
		controlFrame.pack();
		controlFrame.validate();
		controlFrame.setVisible(true);

		// Reached only after a full load; it lets the next loadData start a fresh thread.
		loadDataThread = new Thread(this);
	}

	public void setSimplifyShapes(boolean selected) {
		this.simplifyShapes = selected;
	}



}
