/*
 * Loads a polygon shapefile and its attribute table, lets the user pick and weight variables, and
 * hands the result to a regionalization panel, all shown as internal frames on one desktop. The
 * class is its own Runnable: loadData picks the .shp on the event thread and then starts
 * loadDataThread. run() reads the sibling CSV, builds row-index IDs, asks for a contiguity file,
 * builds shapes and centroids, and fills the map and the variable selector. After that, listeners
 * wired in setConnections drive the rest: variable selection, then weight configuration, then
 * either univariate classification or SOM training, and finally the PCP and region explorer.
 * initGUI must run after construction and before any other method, because every frame and scroll
 * pane is created there.
 */
package edu.sc.geography.regionalization.aagui;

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
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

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

/**
 * Main window of the tool; run() is the body of the background load, executed by loadDataThread
 * rather than called directly.
 */
@SuppressWarnings("deprecation")
public class REDCAPhutest extends JFrame implements Runnable {
    private static final long serialVersionUID = 3912950395941399516L;
    /**
     * Appended to the text of the About dialog.
     */
    private String version = "(Version 1.2.2)";
    /**
     * Receives this frame as its owner; its regionalizationReady event is what makes
     * addRegionExplorer put the region explorer into the control panel.
     */
    protected RegionalizationUIhutest regui = new RegionalizationUIhutest(this);
    protected String title = "REDCAP (Regionalization with Dynamically Constrained Clustering and"
            + " Partitioning)";
    /**
     * One chooser is reused for every load, so each open dialog starts in the folder used last;
     * the first one starts in the working directory.
     */
    private JFileChooser fileChooser = new JFileChooser(new File("."));
    /**
     * Absolute path of the chosen .shp; run() rewrites it to the .csv with the same base name, and
     * later steps recover that base name by cutting at the last dot.
     */
    public String filename;
    /**
     * Attribute table read from the CSV; variableSelected indexes its attribute names by the
     * selected column indices.
     */
    private DataSetByInstances data;
    /**
     * One polygon per data row, in row order, so index i in shapes, data, labels and centroids
     * refers to the same unit.
     */
    private Shape[] shapes;

    /**
     * Holds the selected dimensions together with raw and smoothed cells; each of its change
     * events triggers variableWeightsConfigured.
     */
    public DataInstancesToDataEntriesSmoother instancesToEntries = new DataInstancesToDataEntriesSmoother();
    public SomUmat somumat = new SomUmat();
    public SomVis somvis = new SomVis();

    /**
     * Parallel coordinate view; its cells come either from the univariate classification or from
     * the dense SOM cells, whichever fired last.
     */
    private HDClusterViewer_New pcp = new HDClusterViewer_New();

    protected Map map = new Map();
    /**
     * Links views for coordinated interaction; somvis and pcp are added once in setConnections,
     * and the map is added again on every successful load.
     */
    private CoordinationManagerGUI cm = new CoordinationManagerGUI();

    /**
     * The selector sits on the west side permanently; instancesToEntries is added to the centre
     * after a selection, and somumat to the south only for multivariate data.
     */
    private JPanel mvConfigurePanel = new JPanel(new BorderLayout());
    private JPanel regCnfgVisPanel = new JPanel(new BorderLayout());
    public ClassificationUI uvclassification = new ClassificationUI();
    private DataPreprocessing selVariables = new DataPreprocessing();
    /**
     * Chosen in variableSelected and read by variableWeightsConfigured to pick classification or
     * SOM training.
     */
    public boolean univariate = false;
    private String[] selectedVarNames = null;

    // GUI component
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

    // JEditorPane for about, help
    JEditorPane helpTOC;
    JEditorPane helpMain;
    MyHyperlinkListener linkListener = new MyHyperlinkListener();
    // create separate thread for loading data
    private Thread loadDataThread = new Thread(this);
    private JDialog progressDlg;
    private JProgressBar progressBar;
    // contiguity
    protected Hashtable[] contiguity;
    // shapefile id
    HashMap<String, Integer> shapeIDtoIndex;
    String[] shapeIDs;
    // shp
    protected boolean simplifyShapes = false;
    // measures
    protected double[][] centroids;
    protected double[] area;
    protected double[] perimeter;
    // compactness
    public double compactnessThreshold;

    /**
     * Builds the menu bar and six internal frames on one desktop: control top left, output below
     * it, map top right, PCP below the map, SOM overlapping lower left, and help. Every frame
     * starts hidden; run() reveals the control, map and output frames after a load, and the
     * listeners reveal SOM and PCP. setConnections is called last because its listeners refer to
     * frames created above.
     */
    protected void initGUI() {
        setJMenuBar(new RhutestMenuBar(this).buildMenuBar());
        setTitle(title);

        // Desktop panel
        desktop = new JDesktopPane();
        desktop.setBackground(new Color(176, 202, 254)); // light blue

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(new JScrollPane(desktop));

        setContentPane(p); // set content pane

        // The variable selector is the first thing the user sees in the Data box; its selection
        // event starts the whole analysis chain.
        mvConfigurePanel.add(selVariables, BorderLayout.WEST);

        controlPanel = new JPanel(new FlowLayout());

        // Data Panel
        scrollPaneMV = new JScrollPane(mvConfigurePanel);
        scrollPaneMV.setPreferredSize(new Dimension(450, 210));
        // border
        Border b = BorderFactory.createTitledBorder("Data");
        scrollPaneMV.setBorder(b);
        // add
        controlPanel.add(scrollPaneMV);

        // Regionalization config panel
        regCnfgVisPanel.add(regui, BorderLayout.CENTER);
        scrollPaneReg = new JScrollPane(regCnfgVisPanel);
        scrollPaneReg.setPreferredSize(new Dimension(450, 275));
        // border
        b = BorderFactory.createTitledBorder("Algorithm");
        scrollPaneReg.setBorder(b);
        // add
        controlPanel.add(scrollPaneReg);
        // control frame is top container for control panel
        controlFrame = new JInternalFrame("Control", true, false, true, true);
        controlFrame.setPreferredSize(new Dimension(455, 595));
        controlFrame.setContentPane(controlPanel);
        controlFrame.setBounds(5, 5, 455, 555);
        controlFrame.setVisible(false);
        // add to desktop
        desktop.add(controlFrame);

        // SOM
        somvis.setPreferredSize(new Dimension(280, 280));
        somFrame = new JInternalFrame("SOM", true, false, true, true);
        JScrollPane scrollPane = new JScrollPane(somvis);
        somFrame.setContentPane(scrollPane);
        somFrame.setBounds(50, 550, 360, 320);
        somFrame.setVisible(false);
        // add to desktop
        desktop.add(somFrame);

        // output panel to display messages
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new java.awt.GridLayout(1, 1));
        // messageBoard is a static component of SystemOutputNonstatic, so messages written there
        // appear in this frame.
        messagePanel.add(SystemOutputNonstatic.messageBoard);
        outputFrame = new JInternalFrame("System Message", true, false, true,
                true);
        JScrollPane outputPane = new JScrollPane(messagePanel);

        outputFrame.setContentPane(outputPane);
        outputFrame.setBounds(5, 605, 455, 220);
        outputFrame.setVisible(false);
        desktop.add(outputFrame);

        // map
        mapFrame = new JInternalFrame("Map", true, false, true, true);
        scrollPane = new JScrollPane(map);
        scrollPane.setPreferredSize(new Dimension(600, 400));
        mapFrame.setContentPane(scrollPane);
        mapFrame.setBounds(470, 5, 700, 500);
        mapFrame.setVisible(false);
        desktop.add(mapFrame);

        // pcp
        // add scrollbar
        pcpFrame = new JInternalFrame("PCP", true, false, true, true);
        scrollPane = new JScrollPane(pcp);
        scrollPane.setPreferredSize(new Dimension(700, 320));
        pcpFrame.setContentPane(scrollPane);
        pcpFrame.setBounds(470, 505, 700, 320);
        pcpFrame.setVisible(false);
        desktop.add(pcpFrame);

        // help
        helpFrame = new JInternalFrame("A Guide To REDCAP", true, true, true,
                true);

        java.net.URL helpGif = null;
        ImageIcon helpIcon = null;
        // getResource returns null when the image is missing, and ImageIcon then throws on the
        // null URL; the catch leaves helpIcon null so the frame shows no icon.
        try {
            Class helpcl = this.getClass();
            helpGif = helpcl.getResource("resources/help32.gif");
            helpIcon = new ImageIcon(helpGif);

        }
        // If problem reading image, go on without image icon.
        catch (Exception ex) {
            ex.printStackTrace();
        }
        helpFrame.setFrameIcon(helpIcon);

        scrollPane = new JScrollPane(makeHelpSplitPanes());
        scrollPane.setPreferredSize(new Dimension(950, 700));
        // The help content is a fresh read-only text panel built by makeHelpSplitPanes; the scroll
        // pane built just above is not the one installed.
        helpFrame.setContentPane(makeHelpSplitPanes());
        helpFrame.setBounds(30, 30, 800, 460);
        helpFrame.setVisible(false);
        desktop.add(helpFrame);
        helpFrame.setVisible(false);

        setConnections();
    }

    /**
     * Joins a fixed introduction with the interaction tips that Map, PCPCanvas and SOMViewer each
     * supply, in a non-editable white text area inside a scroll pane sized 660 by 460.
     */
    private JComponent makeHelpSplitPanes() {
        // create a message area with some initial text, then
        // create a scrollpane containing the text area
        JTextArea message = new JTextArea(
                "\nPlease see User Manual and related publication for detailed help, especially "
                        + "on how to prepare data and configure the regionalization algorithm. \n\n"
                        + "Following are only some quick tips for interacting with the map, PCP, and SOM. \n"
                        + Map.getHelp()
                        + "\n"
                        + PCPCanvas.getHelp()
                        + "\n" + SOMViewer.getHelp());
        message.setEditable(false);
        message.setBackground(Color.white);

        JScrollPane scrollPane = new JScrollPane(message);

        scrollPane.setPreferredSize(new Dimension(660, 460));

        return scrollPane;
    }

    /**
     * Only valid after a load, since player is null until run() adds the data layer; it assumes
     * that layer is a LayerPolygon, then re-shows the layer so the boundary change is drawn.
     */
    public void setUnitBoundary(boolean b) {
        ((LayerPolygon) player).setDrawBoundary(b);
        // layer ID
        int lid = player.getId();
        map.setVisibleLayer(lid, true);
    }

    /**
     * Wires the event chain. A variable selection calls variableSelected; a weight change calls
     * variableWeightsConfigured; classification or SOM results feed the PCP; a finished
     * regionalization adds the explorer. It also routes window closing through closeProject.
     */
    private void setConnections() {
        selVariables.addSubspaceChooserListener(
                new SubspaceChooserListener() {
                    public void subspaceConstructed(SubspaceChooserEvent e) {
                    }

                    public void subspaceSelected(SubspaceChooserEvent e) {
                        // Only the selection event matters; the construction event is ignored.
                        variableSelected();
                    }
                });

        // Connect data
        instancesToEntries.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                variableWeightsConfigured();
            }
        });

        // uvcs
        uvclassification.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // uvcs
                pcp.setAttributeNames(instancesToEntries.getAttNames());
                // Univariate path: the PCP shows the class cells built by uvclassification under
                // the current attribute names.
                pcp.setCells(uvclassification.getClassCells());

                pcpFrame.setVisible(true);
            }
        });

        // SOM
        somumat.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // uvcs
                somFrame.setVisible(true);

                // Fires when SOM training reports a change; the trained SOM is handed to the
                // display and its frame is shown.
                somvis.setSomUmat(somumat.getThis());
            }
        });

        // som energy
        somvis.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {

                // mvcs
                pcp.setAttributeNames(somvis.getAttNames());

                // Multivariate path: only the dense SOM cells are shown as PCP lines, labelled
                // with the SOM's attribute names.
                pcp.setCells(somvis.getDenseSOMCellsAsBasicCells());
                // mvcs
                pcpFrame.setVisible(true);
            }
        });

        // The frame ignores the close button on its own so that windowClosing can ask for
        // confirmation in closeProject first.
        setDefaultCloseOperation(
                javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeProject();
            }
        });

        // Regionalization
        regui.addRegionalizationListener(
                new edu.sc.geography.regionalization.ui.RegionalizationListener() {

                    public void regionalizationReady(RegionalizationEvent e) {
                        addRegionExplorer();
                    }
                });

        // coordination manager
        cm.addBean(somvis);
        cm.addBean(pcp);

    }

    /**
     * Data layer created in run(); setUnitBoundary relies on it.
     */
    private Layer player = null;
    /**
     * Opened in loadData before the background thread starts, because run() measures the area of
     * the polygons from it.
     */
    private ShapeFile shp = null;
    private String prjPath = null;

    /**
     * Runs on the event thread: it rejects a second load while one is running, asks for a .shp,
     * opens it, shows an indeterminate progress dialog and starts loadDataThread. Cancelling the
     * chooser or failing to open the shapefile returns before any dialog is shown or thread
     * started.
     */
    public void loadData() {

        // loadDataThread is alive only while run() executes; once it returns the field holds a
        // fresh, unstarted thread.
        if (this.loadDataThread.isAlive()) {

            JOptionPane
                    .showMessageDialog(this, "One thread is running. Please wait.");

            return;
        }

        // choose a file to open
        MyFileFilter filter = new MyFileFilter(new String[] { "shp" });
        fileChooser.setFileFilter(filter);
        fileChooser.setDialogTitle("Open Shape File (.SHP)");
        int fopen = fileChooser.showOpenDialog(this);
        // Cleared first so a cancelled dialog leaves no stale path; the method returns right after
        // in that case.
        filename = null;
        if (fopen == JFileChooser.APPROVE_OPTION) {
            filename = fileChooser.getSelectedFile().getAbsolutePath();
        } else {
            return;
        }
        System.out.println("\n" + filename);
        try {
            shp = new ShapeFile(filename);

        } catch (Exception e1) {
            JOptionPane.showMessageDialog(null, "Cannot open the shape file: "
                    + filename);
            e1.printStackTrace();
            return;
        }
        // Each load gets a new dialog; the previous one is only hidden by run(), so it is disposed
        // here.
        if (progressDlg != null) progressDlg.dispose();// the dialog of the previous load
        progressDlg = new JDialog(this, "Loading data...");
        progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        progressDlg.add(progressBar);
        progressDlg.setBounds(300, 300, 400, 60);
        progressDlg.setVisible(true);

        loadDataThread.start();

    }

    /**
     * Hides the algorithm box and removes any old region explorer, because a new variable set
     * invalidates the current setup. An empty selection stops there. One index, or two equal
     * indices, counts as univariate: {3,3} is univariate, {3,4} is multivariate. The selected
     * names are stored, the smoother gets the dimensions, and the SOM panel is removed until
     * weights are configured.
     */
    private void variableSelected() {
        scrollPaneReg.setVisible(false);
        if (rExplorer != null) {
            controlPanel.remove(rExplorer);
            controlPanel.validate();
            controlFrame.pack();
        }

        int[] selvars = selVariables.getSelectedVariableIdx();

        if (selvars.length <= 0) {
            return;
        } else if (selvars.length == 1 || selvars.length == 2
                && selvars[0] == selvars[1]) {
            univariate = true;
        } else {
            univariate = false;
        }

        // system var
        selectedVarNames = new String[selvars.length];
        for (int i = 0; i < selvars.length; i++) {
            selectedVarNames[i] = data.getAttNames()[selvars[i]];
        }

        instancesToEntries.setSelectedDimensions(selvars);

        // Showing the weights panel is what lets the user fire the change event that leads to
        // variableWeightsConfigured.
        mvConfigurePanel.add(instancesToEntries, BorderLayout.CENTER);

        mvConfigurePanel.remove(somumat);
        mvConfigurePanel.validate();
    }

    /**
     * Runs after the user confirms weights. The regionalization panel always gets fresh data first
     * and the explorer's regions are turned off. Univariate data then goes to classification and
     * the SOM frame is hidden. Multivariate data resets SOM input and starts training, and
     * training completion later updates the SOM view and PCP through listeners.
     */
    private void variableWeightsConfigured() {
        // with regionalized classification
        setDataForRegionalization();
        regui.getExplorer().regionOnOff(false);

        // uvcs
        // check smoothing type
        if (univariate) {

            // A smoother type above 0 means smoothing is applied, so the smoothed cells are used;
            // 0 or less uses the raw cells. The same rule is repeated in the multivariate branch.
            int smID = instancesToEntries.getSmootherType();
            BasicInstance[] tempSD;
            if (smID > 0) {
                tempSD = instancesToEntries.getSmoothedDataCells();
            } else {
                tempSD = instancesToEntries.getDataCells();
            }

            // univariate classification
            uvclassification.setData(tempSD, 0, 9);
            somFrame.setVisible(false);
        } else {
            // mvcs
            // multivariate process
            // resets som input data
            somumat.setInputData(instancesToEntries.getMtEntries());
            somvis.setAttNames(instancesToEntries.getAttNames());
            // check smoothing type
            int smID = instancesToEntries.getSmootherType();
            if (smID > 0) {
                somvis.setDataCells(instancesToEntries.getSmoothedDataCells());
            } else {
                somvis.setDataCells(instancesToEntries.getDataCells());
            }
            // Removing before adding keeps one copy of the SOM controls in the south slot when
            // weights are configured again.
            mvConfigurePanel.remove(somumat);
            mvConfigurePanel.add(somumat, BorderLayout.SOUTH);
            mvConfigurePanel.validate();

            // Training is started only after the input data, names and cells are set, since the
            // listeners it triggers read them.
            somumat.startTraining();
        }

    }

    /**
     * Swaps any previous explorer for the current one from regui so the control panel holds at
     * most one explorer.
     */
    private void addRegionExplorer() {

        if (rExplorer != null) {
            controlPanel.remove(rExplorer);
        }

        rExplorer = regui.getExplorer();
        controlPanel.add(rExplorer);
        controlPanel.validate();

    }

    /**
     * regFinished on regui is the guard; before a run only a warning is shown.
     */
    public void saveRegionalization() {
        if (!regui.regFinished) {
            JOptionPane
                    .showMessageDialog(
                            null,
                            "Nothing to save--you have not run the regionalization yet :-)",
                            "Warning", JOptionPane.WARNING_MESSAGE);
        } else {
            regui.saveRegionalization();
        }

    }

    /**
     * Same guard as saveRegionalization; the aggregation itself is written by the explorer.
     */
    public void saveAggregation() {
        if (!regui.regFinished) {
            JOptionPane
                    .showMessageDialog(
                            null,
                            "Nothing to save--you have not run the regionalization yet :-)",
                            "Warning", JOptionPane.WARNING_MESSAGE);
        } else {
            regui.getExplorer().saveAggregation();
        }
    }

    /**
     * Shutdown the program after confirmation
     * 
     * @return boolean
     */
    public boolean closeProject() {
        // Any answer other than Yes, including closing the dialog, keeps the program running.
        int ok = JOptionPane.showConfirmDialog(this, "Want to close REDCAP?",
                "Confirmation", JOptionPane.YES_NO_OPTION);
        if (ok != JOptionPane.YES_OPTION) {
            return false;
        }
        System.out.println("Program terminated. ");
        // Ends the JVM, so callers only ever observe the false return.
        System.exit(0);
        return true;
    }

    /**
     * Open help frame
     * 
     */
    public void openHelpContents() {
        try {
            // The help frame is the only closable frame, and closing removes it from the desktop,
            // so it is reopened and added back before being shown; errors from vetoed state
            // changes are ignored.
            if (helpFrame.isClosed()) {
                helpFrame.setClosed(false);
                desktop.add(helpFrame);
            }
            if (helpFrame.isIcon()) {
                helpFrame.setIcon(false);
            }
        } catch (Exception ex) {
            // ignore
        }
        helpFrame.setVisible(true);
        helpFrame.moveToFront();
    }

    public void about() {
        JOptionPane.showMessageDialog(this, "REDCAP\n\n"
                + "A Regionalization Software Toolkit\n" + version + "\n"
                + "\u00A9 2007-2009. \n\n" + "All Rights Reserved.\n\n"
                + "Jane Doe.\n\n", "About REDCAP",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Passes raw and smoothed cells, the table, map, shapes, ID mappings, contiguity, centroids
     * and the smoother itself in one call, then reveals the algorithm box; called on every weight
     * change so the panel always sees the current selection.
     */
    public void setDataForRegionalization() {
        // set data
        regui.setData(instancesToEntries.getDataCells(),
                instancesToEntries.getSmoothedDataCells(), data, map, shapes,
                shapeIDs, shapeIDtoIndex, contiguity, centroids,
                instancesToEntries);
        scrollPaneReg.setVisible(true);
    }

    /**
     * The type code is handed to regui unchanged, together with the current shape simplification
     * choice.
     */
    public void makeAndSaveContiguity(int type) {
        // auto save contiguity

        regui.makeAndSaveContiguity(type, simplifyShapes);

    }

    // --------------------------------------------------------------------------------------

    // inner class

    class MyHyperlinkListener implements HyperlinkListener {

        @SuppressWarnings("static-access")
        public void hyperlinkUpdate(HyperlinkEvent e) {

            // Only clicks on links (ACTIVATED) load a page; hover enter and exit events are
            // ignored, and a page that fails to load leaves the current one shown.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                JEditorPane sourcePane = (JEditorPane) e.getSource();

                try {
                    helpMain.setPage(e.getURL());
                } catch (IOException ioe) {
                    // ignore
                }
            }

        }

    }

    /**
     * Same pattern for every frame below: show it, restore it if iconified (a vetoed restore is
     * ignored) and bring it to the front.
     */
    public void makeControlPanelTop() {

        controlFrame.setVisible(true);
        if (controlFrame.isIcon()) {
            try {
                controlFrame.setIcon(false);
            } catch (Exception ex) {
                // ignore
            }
        }
        controlFrame.moveToFront();

    }

    public void makeSOMPanelTop() {
        somFrame.setVisible(true);
        if (somFrame.isIcon()) {

            try {

                somFrame.setIcon(false);
            } catch (Exception ex) {
                // ignore
            }

        }
        somFrame.moveToFront();

    }

    public void makeMapPanelTop() {
        mapFrame.setVisible(true);
        if (mapFrame.isIcon()) {

            try {

                mapFrame.setIcon(false);
            } catch (Exception ex) {
                // ignore
            }

        }
        mapFrame.moveToFront();

    }

    public void makeOutputPanelTop() {
        outputFrame.setVisible(true);
        if (outputFrame.isIcon()) {

            try {

                outputFrame.setIcon(false);
            } catch (Exception ex) {
                // ignore
            }

        }
        outputFrame.moveToFront();

    }

    /**
     * Here the frame is restored before being made visible; the end state is the same as in the
     * other methods.
     */
    public void makePCPPanelTop() {

        if (pcpFrame.isIcon()) {

            try {

                pcpFrame.setIcon(false);
            } catch (Exception ex) {
                // ignore
            }

        }
        pcpFrame.setVisible(true);
        pcpFrame.moveToFront();

    }

    /**
     * Main method of REDCAP
     * 
     * @param args
     *            String[]
     */
    public static void main(String args[]) {
        // give a reminder to user

        int ok = javax.swing.JOptionPane
                .showConfirmDialog(
                        null,
                        "<html>If you started this program by double clicking the redcap.jar file, <br>"
                                + "then the program may only process relatively small data sets <br>"
                                + "<br>If your data has more than 1000 spatial objects, it is recommended that <br>"
                                + "you use the following command to start redcap.jar:<br><br><font color=blue size=+1>"
                                + "java -jar "
                                + "-Xmx1024m redcap.jar</font><br><br>"
                                + ""
                                + "The above command basically allocates 1GB memory for REDCAP. <br><br>"
                                + "If your shape file is very large due to high-resolution shape boundaries,<br> it is recommended to "
                                + "use ArcMap to simplfy (generalize) the shapes first.<br>Otherwise, it may take a long time to create its"
                                + " contiguity matrix. <br><br>"
                                + "Do you want to continue?"
                                + "<br><br> <font size=+1><b>YES</b></font>, this run is already from the above command.<br>"
                                + "<font size=+1><b>NO</b></font>, I'll restart REDCAP using the command. </html>",
                        "Confirmation", JOptionPane.YES_NO_OPTION);
        // No, or dismissing the dialog, exits with status 1 before any window is built.
        if (ok != JOptionPane.YES_OPTION) {
            System.exit(1);
            return;
        }

        // Default JGoodies demo settings supply the look and feel options, with Plastic XP chosen
        // explicitly.
        Settings settings = Settings.createDefault();

        // L&F
        String lafClassName = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";

        settings.setSelectedLookAndFeel(lafClassName);
        Options.setDefaultIconSize(new Dimension(18, 18));

        Options.setUseNarrowButtons(settings.isUseNarrowButtons());

        // Global options
        Options.setTabIconsEnabled(settings.isTabIconsEnabled());

        UIManager.put("jgoodies.popupDropShadowEnabled",
                settings.isPopupDropShadowEnabled());

        // Set selected theme
        LookAndFeel selectedLaf = settings.getSelectedLookAndFeel();
        // Plastic themes, tab style and focus colours apply only to Plastic looks; plain Metal
        // gets its default theme instead.
        if (selectedLaf instanceof PlasticLookAndFeel) {
            PlasticLookAndFeel.setPlasticTheme(settings
                    .getSelectedTheme());
            PlasticLookAndFeel.setTabStyle(settings
                    .getPlasticTabStyle());
            PlasticLookAndFeel
                    .setHighContrastFocusColorsEnabled(settings
                            .isPlasticHighContrastFocusEnabled());
        } else if (selectedLaf.getClass() == MetalLookAndFeel.class) {
            MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
        }
        // If the look and feel cannot be installed, the message is printed and the default Swing
        // look is kept.
        try {
            UIManager.setLookAndFeel(selectedLaf);
        } catch (Exception e) {
            System.out.println("Can't change L&F: " + e);
        }

        // Construction creates only the field components; initGUI must follow before the window is
        // shown.
        REDCAPhutest reg = new REDCAPhutest();
        reg.initGUI();
        reg.setSize(1180, 910);
        reg.setVisible(true);
    }

    /**
     * Load contiguity information for use in this program
     * 
     * @return the name of the loaded contiguity file, or null if none was
     *         loaded
     */
    protected String loadContiguity() {

        // chooses file
        JFileChooser chooser = new JFileChooser(filename);
        // Restricts the chooser to .ctg files; the table is read as comma-separated text by
        // RegUtil.readCCMatrix.
        MyFileFilter ctgfilter = new MyFileFilter("ctg",
                "contiguity file in comma separated file format");
        chooser.setDialogTitle("Please choose the Contiguity file (.ctg)");
        chooser.setFileFilter(ctgfilter);
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File fileCtg = chooser.getSelectedFile();
        // Sized from the ID map, so this must run after run() has built shapeIDtoIndex; for 120
        // rows it allocates 120 tables.
        contiguity = new Hashtable[shapeIDtoIndex.size()];
        try {
            // The ID map lets readCCMatrix turn IDs in the file into row positions.
            RegUtil.readCCMatrix(contiguity, fileCtg.getAbsolutePath(),
                    shapeIDtoIndex);
        } catch (Exception e1) {
            JOptionPane.showMessageDialog(this,
                    "Cannot open the contiguity file: "
                            + fileCtg.getAbsolutePath());

            e1.printStackTrace();
            return null;
        }
        // The file name, not the path, is returned; null means the user cancelled or reading
        // failed, and run() treats both as an abort.
        return fileCtg.getName();
    }

    /**
     * Invoked when this thread is run.
     */
    public void run() {
        ReadCSVFile csv = null;
        // With readdbf false, attributes come from the CSV that sits next to the shapefile.
        boolean readdbf = false;

        try {
            // load attributes from the DBF file
            if (readdbf) {
                prjPath = filename.substring(0, filename.lastIndexOf("."))
                        + ".prj";

                Object[][] records = ShapefileDataReader.getDbfRecords(filename
                        .substring(0, filename.lastIndexOf(".")));
                String fieldNames[] = ShapefileDataReader.getFieldNames(filename
                        .substring(0, filename.lastIndexOf(".")));
                data = ShapefileDataReader.getDataSetByInstances(records,
                        fieldNames);

                SystemOutput.println(records.length + " rows and "
                        + records[0].length + " columns");

                if (records.length > 50000) {
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    progressDlg.setVisible(false);

                    JOptionPane
                            .showMessageDialog(null,
                                    "The dataset cannot have more than 50,000 items.");

                    loadDataThread = new Thread(this);
                    return;
                }

                // objectID vs. zero-based index
                shapeIDtoIndex = new HashMap<String, Integer>();
                shapeIDs = new String[records.length];
                for (int i = 0; i < records.length; i++) {
                    String temp = Integer.toString(i);
                    if (shapeIDtoIndex.containsKey(temp)) {
                        // reset shape loading
                        progressBar.setIndeterminate(false);
                        progressBar.setValue(100);
                        progressDlg.setVisible(false);

                        JOptionPane
                                .showMessageDialog(null, "The shape ID "
                                        + records[i][0] + "is not unique.");
                        loadDataThread = new Thread(this);
                        return;
                    } else {
                        shapeIDtoIndex.put(temp, i);

                    }
                    shapeIDs[i] = temp;
                }
            } else {
                // load CSV
                filename = filename
                        .substring(0, filename.lastIndexOf(".")) + ".csv";
                // The projection file path uses the same base name, e.g. C:\d\tracts.shp gives
                // C:\d\tracts.csv and C:\d\tracts.prj.
                prjPath = filename.substring(0, filename.lastIndexOf("."))
                        + ".prj";

                csv = new ReadCSVFile(filename, true);
                SystemOutput.println(csv.rowCount + " rows and "
                        + csv.colCount + " columns");
                // More than 50,000 rows aborts the load: the progress dialog is closed, a message
                // is shown and the thread is replaced.
                if (csv.rowCount > 50000) {
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    progressDlg.setVisible(false);

                    JOptionPane
                            .showMessageDialog(null,
                                    "The dataset cannot have more than 50,000 items.");
                    loadDataThread = new Thread(this);
                    return;
                }

                data = csv.getDataSetByInstances();

                // With useidx true, IDs are row numbers as strings, so 3 rows give keys "0", "1"
                // and "2" mapped to 0, 1 and 2, and duplicates cannot occur.
                boolean useidx = true;
                if (useidx) {
                    shapeIDtoIndex = new HashMap<String, Integer>();
                    shapeIDs = new String[csv.rowCount];
                    for (int i = 0; i < csv.rowCount; i++) {
                        String temp = Integer.toString(i);
                        shapeIDtoIndex.put(temp, i);
                        shapeIDs[i] = temp;
                    }
                } else {
                    // verify id
                    shapeIDtoIndex = new HashMap<String, Integer>();
                    shapeIDs = new String[csv.rowCount];
                    for (int i = 0; i < csv.rowCount; i++) {
                        // When the first CSV column is used as the ID, a repeated value aborts the
                        // load like the other errors.
                        if (shapeIDtoIndex.containsKey(csv.values[i][0])) {
                            progressBar.setIndeterminate(false);
                            progressBar.setValue(100);
                            progressDlg.setVisible(false);

                            JOptionPane
                                    .showMessageDialog(null, "The shape ID "
                                            + csv.values[i][0]
                                            + "is not unique.");
                            loadDataThread = new Thread(this);
                            return;
                        } else {
                            shapeIDtoIndex.put(csv.values[i][0], i);
                        }
                        shapeIDs[i] = csv.values[i][0];
                    }
                }
                // Drops the references to the raw string table once the data set and IDs are
                // built.
                csv.values = null;
                csv = null;
            }

        } catch (Exception e1) {
            // Any exception while reading the table aborts the load in the same way as the size
            // check.
            progressBar.setIndeterminate(false);
            progressBar.setValue(100);
            progressDlg.setVisible(false);

            JOptionPane.showMessageDialog(null, "Cannot open: " + filename);
            e1.printStackTrace();
            loadDataThread = new Thread(this);
            return;
        }
        // load contiguity file

        String temp = loadContiguity();
        if (temp == null) {
            progressBar.setIndeterminate(false);
            progressBar.setValue(100);
            progressDlg.setVisible(false);
            loadDataThread = new Thread(this);
            return;
        }

        // reset regionalization ui
        regui.reset();

        // shp
        if (simplifyShapes) {
            // The .csv name is cut back to its base name, so shapes are read from the files that
            // share the .shp base name.
            shapes = ShapeSimplifier.simplify(filename.substring(0, filename
                    .lastIndexOf(".")));
        } else {
            shapes = MapUtil.createPolygons(filename.substring(0, filename
                    .lastIndexOf(".")));
        }

        // measures
        centroids = MapUtil.getCentroids(shapes);
        // Measured from the ShapeFile opened in loadData rather than from the shapes built above.
        area = MapUtil.calculateArea(shp);
        perimeter = MapUtil.calculateArea(shp);

        // map
        map.removeAllLayers();
        // The old layers are cleared first, so the map only holds the polygons of the current
        // load; the labels are row numbers and start hidden.
        player = map.addDataLayer(shapes, 5);
        String[] labels = new String[shapes.length];
        for (int i = 0; i < shapes.length; i++)
            labels[i] = String.valueOf(i);
        map.setLabel(labels, player.getId());
        map.setLabelVisible(false, player.getId());
        System.out.println("Data layer id = " + player.getId());

        // mvcs
        // process data for pcp
        instancesToEntries.setDataInstances(data, contiguity, centroids);
        // New data resets the selector, and both the weights panel and SOM controls are removed
        // until a new selection is made.
        selVariables.setData(data);
        // Removing components that are not present does nothing, so this is valid on the first
        // load too.
        mvConfigurePanel.remove(instancesToEntries);
        mvConfigurePanel.remove(somumat);

        mvConfigurePanel.validate();

        // coordination
        cm.addBean(map);

        // Successful end: the progress dialog closes, the Data box is shown while the algorithm
        // box and old explorer are hidden until variables are chosen, and the map and message
        // frames appear.
        progressBar.setIndeterminate(false);
        progressBar.setValue(100);
        progressDlg.setVisible(false);
        scrollPaneMV.setVisible(true);// multi
        mvConfigurePanel.setVisible(true);
        scrollPaneReg.setVisible(false);
        if (rExplorer != null) {
            controlPanel.remove(rExplorer);
        }
        mapFrame.setVisible(true);
        outputFrame.setVisible(true);
        somFrame.setVisible(false);
        pcpFrame.setVisible(false);

        // pack recomputes the control frame size after panels were added or removed.
        controlFrame.pack();
        controlFrame.validate();
        controlFrame.setVisible(true);

        // Replaced so the next loadData can start a new thread.
        loadDataThread = new Thread(this);
    }

    /**
     * Takes effect on the next load and on the next contiguity build.
     */
    public void setSimplifyShapes(boolean selected) {
        simplifyShapes = selected;
    }

    /**
     * A compactness measure is set up as a stop-criterion
     */
    public void setCompactnessThreshold() {
        // Cancelling returns null, and Double.valueOf then throws, as it does for non-numeric
        // text; both fall back to 0.
        String temp = JOptionPane
                .showInputDialog("Please input a compactness threshold:");
        double dTemp;
        try {
            dTemp = Double.valueOf(temp);
        } catch (RuntimeException e) {
            dTemp = 0;
        }
        // Only values strictly between 0 and 1 are stored: 0.5 is accepted, while 0, 1, 1.2 or
        // invalid input only show the warning and keep the previous threshold.
        if ((dTemp >= 1) || (dTemp <= 0)) {
            JOptionPane
                    .showMessageDialog(
                            null,
                            "Please set correct compactness threshold (between 0 and 1",
                            "Warning", JOptionPane.WARNING_MESSAGE);
        } else {
            compactnessThreshold = dTemp;
        }

    }

}
