/*
 * Runs a permutation-tested spatial regionalization from a Swing settings panel and also loads and
 * saves results and builds contiguity files. setData must be called first: it stores the data,
 * builds the widgets once and wires the Run, Save and Load buttons. Run checks the fields, sets
 * tasktype and starts the single worker thread t, whose run() dispatches to
 * startRegionalization(), loadRegionalization() or contiguity building. startRegionalization()
 * simulates repeatTime random case maps through tempBasicInstanceGenearte and partitions each one
 * with the overload taking a Regionalization, keeping each replication's largest likelihood ratio.
 * It then partitions the observed data and turns the comparison into per-unit p-values for every
 * level. Fields such as tasktype, minpop, controlpopulation, measure and firstLoop carry state
 * between the listener, the thread and these helpers.
 */
package edu.sc.geography.regionalization.aagui;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.Map;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.data.ShapeSimplifier;
import edu.sc.geography.map.data.ShapefileDataReader;
import edu.sc.geography.regionalization.ALKDynamicRegionalization;
import edu.sc.geography.regionalization.CLKDynamicRegionalization;
import edu.sc.geography.regionalization.KernelSmoother;
import edu.sc.geography.regionalization.LLRRegionalization;
import edu.sc.geography.regionalization.MSTDynamicRegionalization;
import edu.sc.geography.regionalization.MSTStaticRegionalization;
import edu.sc.geography.regionalization.MeasureMV_LLR;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.SmootherUI;
import edu.sc.geography.regionalization.TreePartitionFTArtHutest;
import edu.sc.geography.regionalization.TreePartitionNodeFTArtHutest;
import edu.sc.geography.regionalization.WARDRegionalization;
import edu.sc.geography.regionalization.WeightedRandomGenerator;
import edu.sc.geography.regionalization.likelihoodRate;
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
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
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
 * Graphical User Interface of the regionalization package
 */

public class RegionalizationUIhutest extends JPanel implements Runnable {

    private static final long serialVersionUID = 1L;

    /**
     * Owning frame; used as parent for progress dialogs and as the source of area, perimeter,
     * compactnessThreshold and the start directory for loading.
     */
    REDCAPhutest redcap;

    /**
     * QUEEN and ROOK are compared with contiguitytype in run() to choose the queen or rook matrix
     * builder, and match positions in contiguityNames.
     */
    protected static int QUEEN = 0;
    protected static int ROOK = 1;
    protected String[] contiguityNames = { "Queen", "Rook" };

    /**
     * These instances back the method combo box, so the object chosen for a run is the one
     * configured in startRegionalization and the same object is reused for every replication and
     * later runs.
     */
    protected Regionalization[] regMethods = { new WARDRegionalization(),
            new ALKDynamicRegionalization(),
            new CLKDynamicRegionalization(),
            new MSTDynamicRegionalization(),
            new MSTStaticRegionalization(),
            new LLRRegionalization() };
    /**
     * Assigned only while setData builds the widgets; its labels are for display, and
     * startRegionalization derives soIdx from the smoother type instead.
     */
    protected String[] soMethods;
    protected String[] hlMethods = { "High", "Low" };
    protected String[] bottomMethod = { "Bottom hierarchy",
            "Whole hierarchies" };

    /**
     * Observed inputs set by setData; dataused and datausedSmoothed are partitioned once per run
     * after all random replications.
     */
    protected DataSetByInstances dataoriginal;
    protected BasicInstance[] dataused;
    protected BasicInstance[] datausedSmoothed;
    /**
     * Chosen on each partition call: dataBuildT supplies the instance stored in each cell,
     * dataPartitionT the values handed to the measure.
     */
    protected BasicInstance[] dataBuildT, dataPartitionT;

    /**
     * Rebuilt by tempBasicInstanceGenearte for every replication from the simulated counts, then
     * passed straight to the partition overload.
     */
    protected BasicInstance[] temp_dataused;
    protected BasicInstance[] temp_datausedSmoothed;

    // 1st dim. -- node; 2nd dim. -- connected node
    protected Hashtable[] contiguity;
    /**
     * Indexed [unit][level]; level k (counting from 0) is summed with cal_region_attri using k + 1
     * regions, so its ids must lie in 0..k.
     */
    protected int[][] regionalizationResult;
    protected double[] measureReduction;
    protected RegionhutestExplorerMV re = new RegionhutestExplorerMV(this);
    protected Shape[] shapes;
    /**
     * Indexed [unit][level] with one extra last column holding each unit's minimum p-value over
     * all levels.
     */
    protected double[][] unit_p_value;
    protected Map map;

    /**
     * Gates widget construction in setData; reset() sets it back to true so the next setData
     * rebuilds the panel.
     */
    protected boolean firsttime = true;

    /**
     * A Thread object can be started only once, so every branch of run() except the contiguity
     * branch's error paths replaces t with a fresh Thread before returning; the isAlive checks
     * keep a second task from starting while one runs.
     */
    protected Thread t = new Thread(this);

    /**
     * Must be set before t.start(), because run() reads it on the worker thread to decide which
     * task to perform.
     */
    protected int tasktype;
    protected int contiguitytype;
    /**
     * Three distinct codes for tasktype; only their inequality matters.
     */
    protected static int REGIONALIZATION = 111;
    protected static int LOADREGION = 222;
    protected static int CREATECONTIGUITY = 333;
    protected ShapeFile contiguityshp;
    protected Shape[] contiguityShapes;
    protected boolean[][] tempCtg;
    protected JDialog progressDlg;
    protected JProgressBar progressBar;

    /**
     * Per-panel console that receives replication banners and progress text and is passed on to
     * the tree partition and the explorer.
     */
    protected SystemOutputNonstatic output = new SystemOutputNonstatic();
    /**
     * One weight per unit; 1.0 everywhere when regions are limited by feature count, otherwise the
     * values of the chosen attribute.
     */
    protected double[] controlpopulation; // population to balance
    protected int[][][] regTreeID;
    /**
     * Created on the first replication of a run and reused afterwards, so a measure set with
     * changeMeasure is replaced when the next run starts.
     */
    protected MeasureMV measure;
    protected int maxNumOfRegions = 10; // maximum # of regions
    /**
     * Single-element array so the tree partition receives the minimum regional population as an
     * array argument.
     */
    protected double[] minpop = { 0D };
    protected int repeatTime = 99; // default # of permutation test
    /**
     * Selected position in the population combo box; 0 means count features, a value k > 0 means
     * attribute k - 1.
     */
    private int popIdx;
    private Regionalization regMethod;

    private JComboBox soOptions;
    private JComboBox hlOptions;
    private JComboBox popOptions, bottomOptions, regOptions;

    // SSD -> MeasureMV_SSD.java; LLR -> MeasureMV_LLR.java;
    protected String[] measureMethod = { "SSD", "LLR" };
    private JComboBox measureOptions;
    private JTextField maxkfield, minpopfield, repeatTimeField, maxSizeField;
    /**
     * Regions whose population exceeds this percentage of the total get a likelihood ratio of
     * zero, both in replications and for the observed data.
     */
    protected int maxSizePercentage = 50;

    // bottom_flag = 0 -> only the bottom hierarchy;
    // bottom_flag = 1 -> compare the likelihood ratio from each groups.
    protected int bottom_flag;

    private JTextField ctgPath;
    private JButton okButton;
    private JButton saveButton;
    private JButton loadButton;
    /**
     * Recomputed from the smoother type: 0 when a smoother is active (smoothed build, original
     * partition), 1 otherwise.
     */
    private int soIdx;
    /**
     * 0 searches for high-risk regions, 1 for low-risk regions; read once at the start of each
     * run.
     */
    private int hlIdx;
    /**
     * 0 selects the SSD measure and 1 the LLR measure, matching positions in measureMethod.
     */
    private int measureIdx;

    /**
     * Maps the shape ID strings found in loaded CSV files to unit positions.
     */
    protected HashMap<String, Integer> shapeIDtoIndex;
    protected String[] shapeIDs;
    /**
     * IDs written beside the contiguity matrix; filled by makeAndSaveContiguity before the worker
     * thread builds the matrix.
     */
    protected String[] contigShapeIDs;
    protected double[][] centroids;
    private DataInstancesToDataEntriesSmoother instancesToEntries = new DataInstancesToDataEntriesSmoother();
    protected int[][] neighbor;

    protected KernelSmoother ks;

    protected SmootherUI smPanel;
    /**
     * Smoother type from the smoothing panel; 2 triggers kernel weights in setData and any value
     * at or below 0 makes tempBasicInstanceGenearte skip smoothing.
     */
    private int smoothID;

    /**
     * True only during the first replication of a run, so the measure is created and its one-time
     * LLR setup is done once per run.
     */
    private boolean firstLoop = true;

    /**
     * Construct the regionalization panel.
     * 
     * @param redcap
     *            redcap super container of this panel.
     */
    public RegionalizationUIhutest(REDCAPhutest redcap) {
        this.redcap = redcap;
    }

    /**
     * Call this method before opening the RegionalizationUI panel.
     */
    public void setData(BasicInstance[] dataUsed, BasicInstance[] datausedSmoothed,
            DataSetByInstances dataOriginal, Map dataMap,
            Shape[] shapes, String[] shapeIDs, HashMap<String, Integer> shapeIDtoIndex,
            Hashtable[] contiguity, double[][] centroids,
            DataInstancesToDataEntriesSmoother instancesToEntries) {
        // Missing data leaves the panel unchanged and, on the first call, without widgets.
        if ((dataUsed == null) || (dataOriginal == null))
            return;

        // Every later loop pairs unit i of dataUsed with instance i of dataOriginal, so a count
        // mismatch aborts before any field is replaced.
        if (dataUsed.length != dataOriginal.getInstSize()) {
            System.out.println("\ndataUsed.length != dataOriginal.getInstSize()");
            return;
        }

        // A mismatched ID is only reported; the data are still accepted.
        for (int i = 0; i < dataUsed.length; i++) {
            // double check.
            if ((dataUsed[i].getId() != i)
                    || (dataOriginal.getInstance(i).getId() != dataUsed[i].getId())) {
                System.out.println("\nID doesn't match order " + i);
            }
        }


        this.datausedSmoothed = datausedSmoothed;
        this.dataused = dataUsed;
        this.dataoriginal = dataOriginal;
        this.map = dataMap;
        this.shapes = shapes;
        this.shapeIDs = shapeIDs;
        this.shapeIDtoIndex = shapeIDtoIndex;
        this.centroids = centroids;
        this.instancesToEntries = instancesToEntries;

        // The smoother supplies the neighbour lists and its type; both are replaced on every call.
        smPanel = instancesToEntries.getSmoother();

        neighbor = smPanel.getNeighbor();
        smoothID = smPanel.getSmootherType();

        // For the kernel smoother, weights are computed with a zero-filled bandwidth array holding
        // one entry per neighbour list, a Gaussian kernel and the unit centroids.
        if (smoothID == 2) { // check kernel method
            ks = new KernelSmoother(neighbor);
            double[] bandwidth = new double[neighbor.length];
            ks.kernel_weight(bandwidth, false, neighbor, "gaussian", centroids);
        }

        // Widgets and listeners are built only once; later calls keep the earlier field values and
        // selections.
        if (firsttime) {
            // Default weight of 1.0 per unit, so a region's control population equals its number
            // of features.
            controlpopulation = new double[dataUsed.length];
            Arrays.fill(controlpopulation, 1.0);
            // Contiguity is taken only on the first call; later calls keep the earlier matrix
            // unless reset() cleared it.
            this.contiguity = contiguity;
            regOptions = new JComboBox(regMethods);
            // Position 1 of regMethods preselects the ALK dynamic method.
            regOptions.setSelectedIndex(1);
            // One extra slot at the front holds the feature-count choice, shifting attribute k to
            // position k + 1.
            String[] variables = new String[dataOriginal.getDimSize() + 1];
            variables[0] = " # of features(e.g., counties)";
            System.arraycopy(dataOriginal.getAttNames(), 0, variables, 1, variables.length - 1);
            popOptions = new JComboBox(variables);
            popOptions.setSelectedIndex(0);

            minpopfield = new JTextField("0");
            JLabel minpoplabel = new JLabel(" Minimum population per region: ");

            maxkfield = new JTextField(maxNumOfRegions + "");
            JLabel maxklabel = new JLabel(" Maximum of regions: ");

            repeatTimeField = new JTextField(repeatTime + "");
            JLabel repeatTimeLable = new JLabel(" # of replications: ");

            maxSizeField = new JTextField(maxSizePercentage + "");
            JLabel maxSizeLabel = new JLabel(" maximum percentage of total population: ");

            okButton = new JButton("Run...");
            okButton.setForeground(Color.red);
            okButton.setFont(new Font("Times New Roman", Font.BOLD, 14));
            // Checks run in order (replications, maximum size, minimum population, maximum
            // regions); the first failure shows a warning and returns before any task state is set
            // or the thread started.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Starting t while it runs would throw, so a running task blocks a new one.
                    if (t.isAlive()) {
                        JOptionPane.showMessageDialog(null, "One thread is running. Please wait.");
                        return;
                    }

                    if (!JTextFieldisInt(repeatTimeField)) {
                        JOptionPane.showMessageDialog(null,
                                "Please set correct # of replications (between 1 and 999).", "Warning", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // Parsing is safe here because JTextFieldisInt just accepted the text.
                    int temp = Integer.valueOf(repeatTimeField.getText()).intValue();

                    // Accepted range is 1 to 999 replications.
                    if ((temp <= 0) || (temp > 999)) {
                        JOptionPane.showMessageDialog(null,
                                "Please set correct # of replications (between 1 and 999).", "Warning", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    repeatTime = temp;

                    if (!JTextFieldisInt(maxSizeField)) {
                        JOptionPane.showMessageDialog(null,
                                "Please set correct maximum percentage (between 1 and 50).", "Warning", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    temp = Integer.valueOf(maxSizeField.getText()).intValue();

                    // Accepted range is 1 to 50 percent.
                    if ((temp <= 0) || (temp > 50)) {
                        JOptionPane.showMessageDialog(null,
                                "Please set correct maximum percentage (between 1 and 50).", "Warning", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    maxSizePercentage = temp;

                    float tempFloat;
                    popIdx = popOptions.getSelectedIndex();

                    // For an attribute, position popIdx - 1 in the original values is the weight
                    // of each unit and the upper bound depends on their total.
                    if (popIdx > 0) {
                        // control population is taken from the selected variable
                        double temp_sum = 0;
                        for (int i = 0; i < controlpopulation.length; i++) {
                            controlpopulation[i] = dataoriginal.getInstance(
                                    i).getOriginalElementValue(
                                    popIdx - 1);
                            temp_sum += controlpopulation[i];
                        }

                        // Upper bound for the minimum population: a total of 200000 at 50 percent
                        // gives 100000, so any value from 0 to 100000 passes.
                        double temp_minpop = temp_sum * maxSizePercentage / 100.0;

                        if (!JTextFieldisInt(minpopfield)) {
                            JOptionPane.showMessageDialog(
                                    null,
                                    "Please set correct minimum population per "
                                            + "region (between 1 and " + temp_minpop + ").",
                                    "Warning", JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        // The field must parse as an int above, yet it is stored through a float,
                        // so a decimal entry such as 12.5 is rejected.
                        tempFloat = Float.valueOf(minpopfield.getText()).floatValue();

                        if ((tempFloat < 0) || (tempFloat > temp_minpop)) {
                            JOptionPane.showMessageDialog(null,
                                    "Please set correct minimum population per "
                                            + "region (between 1 and " + temp_minpop + ").",
                                    "Warning", JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        minpop[0] = tempFloat;
                    } else {
                        // Feature-count bound: the int product is taken first, so 120 units at 50
                        // percent give 6000 / 100.0 = 60.0 features.
                        double temp_minpop = controlpopulation.length * maxSizePercentage / 100.0;

                        if (!JTextFieldisInt(minpopfield)
                                || (Integer.parseInt(minpopfield.getText()) < 0)
                                || (Integer.parseInt(minpopfield.getText()) > temp_minpop)) {
                            JOptionPane.showMessageDialog(null,
                                    "Please set correct minimum population per "
                                            + "region (between 1 and " + temp_minpop + ").",
                                    "Warning", JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        minpop[0] = Integer.valueOf(minpopfield.getText()).intValue();

                        // Weights are reset to 1.0 because an earlier run with an attribute left
                        // population values in this shared array.
                        for (int i = 0; i < controlpopulation.length; i++) {
                            RegionalizationUIhutest.this.controlpopulation[i] = 1.0; // control number of cases
                        }
                    }

                    // Upper bound on regions is the number of units.
                    int temp_maxNumRegions = RegionalizationUIhutest.this.dataoriginal.getInstSize();

                    if (!JTextFieldisInt(maxkfield)) {
                        JOptionPane.showMessageDialog(null,
                                "Please set correct maximum of regions (between 2 and " + temp_maxNumRegions + ").",
                                "Warning", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    temp = Integer.valueOf(maxkfield.getText()).intValue();

                    // Accepted range is 2 to the number of units.
                    if ((temp <= 1) || (temp > temp_maxNumRegions)) {
                        JOptionPane.showMessageDialog(null,
                                "Please set correct maximum of regions (between 2 and " + temp_maxNumRegions + ").",
                                "Warning", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    maxNumOfRegions = temp;
                    // Both combo boxes are read here, on the event thread, before the worker
                    // starts.
                    bottom_flag = bottomOptions.getSelectedIndex();
                    measureIdx = measureOptions.getSelectedIndex();

                    SystemOutputNonstatic.messageBoard.setText("");

                    tasktype = REGIONALIZATION;
                    // A fresh progress dialog and indeterminate bar are built for each run; run()
                    // stops the bar and hides the dialog when the task ends.
                    progressDlg = new JDialog(RegionalizationUIhutest.this.redcap,
                            "Aggregating shapes...");
                    progressBar = new JProgressBar(0, 100);
                    progressBar.setIndeterminate(true);
                    progressDlg.add(progressBar);
                    progressDlg.setBounds(300, 300, 400, 60);
                    // run() will see tasktype REGIONALIZATION and call startRegionalization().
                    t.start();
                }
            });

            // Saving runs synchronously on the event thread; the three buttons are disabled only
            // for the duration of the save dialog and writes.
            saveButton = new JButton("Save...");
            saveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    okButton.setEnabled(false);
                    saveButton.setEnabled(false);
                    loadButton.setEnabled(false);
                    saveRegionalization();
                    okButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    loadButton.setEnabled(true);
                }
            });

            // Loading goes through the worker thread with tasktype LOADREGION, so the same busy
            // check applies.
            loadButton = new JButton("Load...");
            loadButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (t.isAlive()) {
                        JOptionPane.showMessageDialog(null, "One thread is running. Please wait.");
                        return;
                    }

                    tasktype = LOADREGION;
                    progressDlg = new JDialog(RegionalizationUIhutest.this.redcap,
                            "Aggregating shapes...");
                    progressBar = new JProgressBar(0, 100);
                    progressBar.setIndeterminate(true);
                    progressDlg.add(progressBar);
                    progressDlg.setBounds(300, 300, 400, 60);
                    t.start();
                }
            });

            // Nine label and control pairs fill the two-column grid.
            final JPanel panelMid = new JPanel();
            panelMid.setLayout(new GridLayout(9, 2));

            soMethods = new String[] { "Smoothed + original",
                    "original + original" };

            soOptions = new JComboBox(soMethods);

            // Preselects "Smoothed + original" when a smoother is active, mirroring the rule
            // startRegionalization applies.
            int smID = instancesToEntries.getSmootherType();

            if (smID > 0) {
                soOptions.setSelectedIndex(0);
            } else {
                soOptions.setSelectedIndex(1);
            }

            panelMid.add(new JLabel(" Regionalization method:"));
            panelMid.add(regOptions);
            panelMid.add(new JLabel(" Control population: "));
            panelMid.add(popOptions);
            panelMid.add(minpoplabel);
            panelMid.add(minpopfield);
            panelMid.add(maxklabel);
            panelMid.add(maxkfield);
            panelMid.add(new JLabel(" Detect high or low risk:"));
            hlOptions = new JComboBox(hlMethods);
            panelMid.add(hlOptions);
            panelMid.add(repeatTimeLable);
            panelMid.add(repeatTimeField);
            panelMid.add(maxSizeLabel);
            panelMid.add(maxSizeField);
            panelMid.add(new JLabel(" Permutation likelihood from:"));
            bottomOptions = new JComboBox(bottomMethod);
            // Position 1, "Whole hierarchies", makes bottom_flag 1 by default.
            bottomOptions.setSelectedIndex(1);
            panelMid.add(bottomOptions);

            panelMid.add(new JLabel(" Measure to partition the tree:"));
            measureOptions = new JComboBox(measureMethod);
            // Position 1 makes the LLR measure the default.
            measureOptions.setSelectedIndex(1);
            panelMid.add(measureOptions);

            JPanel panelMider = new JPanel();
            panelMider.setLayout(new BorderLayout());
            panelMider.add(panelMid, BorderLayout.CENTER);
            JScrollPane scrollMid = new JScrollPane(panelMider);

            final JPanel panelLower = new JPanel();
            panelLower.setLayout(new GridLayout(1, 3));
            panelLower.add(okButton);
            panelLower.add(saveButton);
            panelLower.add(loadButton);

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(scrollMid, BorderLayout.CENTER);
            panel.add(panelLower, BorderLayout.SOUTH);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
            validate();
            // Cleared only after the whole panel is built, so a failure above makes the next call
            // try again.
            firsttime = false;
        } else {
            re.regionColorOnOff(false);
            re.showTree(false);
            re.showPolygonBoundary(true);
            // A failure while hiding the result panel is ignored so the rest of setData still
            // runs.
            try {
                re.resultPanel.setVisible(false);
            } catch (Exception e1) {
            }
        }

        // The normalizer is the default control population. Position 0 is the feature count, so
        // attribute k sits at position k + 1.
        int[] norVarIdx = instancesToEntries.getNormalizerInx();

        popOptions.setSelectedIndex(norVarIdx[0] + 1);
    }

    /**
     * True only when Integer.parseInt accepts the whole text, so empty text, "12.5" or "abc"
     * return false.
     */
    public boolean JTextFieldisInt(JTextField field) {
        try {
            Integer.parseInt(field.getText());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * The replacement lasts only until the first replication of the next run, which creates a new
     * measure.
     */
    protected void changeMeasure(MeasureMV newMeasure) {
        measure = newMeasure;
    }

    // 111-- for startRegionalization();

    /**
     * Do aggregation.
     */
    protected void startRegionalization() {
        // Read once here; every replication and the observed pass use this high or low choice.
        hlIdx = hlOptions.getSelectedIndex();

        // Partitioning needs the contiguity graph, which setData stores and reset() clears.
        if (contiguity == null) {
            JOptionPane.showMessageDialog(this,
                    "Please load a contiguity matrix first.", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (this.maxNumOfRegions <= 1) {
            JOptionPane.showMessageDialog(this,
                    "# of regions < 2. Not need to partition :) ", "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        int n = this.dataoriginal.getInstSize();

        // Runs with more than 50000 units are refused before any arrays are allocated.
        if (n > 50000) {
            JOptionPane.showMessageDialog(this,
                    "This software package only allows you to process <50000 data points.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }

        re.removeAll();
        // The explorer is taken off this panel before a new run so old results are not shown while
        // it computes.
        remove(re);

        // The selected object is shared with the combo box, so settings applied to it persist
        // between runs.
        this.regMethod = (Regionalization) this.regOptions.getSelectedItem();

        // Makes the first partition call build a new measure and do the one-time LLR setup.
        this.firstLoop = true;

        InstanceData[] instances = dataoriginal.getInstances();
        // Only the first selected variable and first normalizer are read below; selWeight is
        // passed on to tempBasicInstanceGenearte.
        int[] selVar = instancesToEntries.getSelectedDimensions();
        int[] selNor = instancesToEntries.getNormDimensions();
        float[] selWeight = instancesToEntries.getWeights();

        // only the first selected variable is used, copied into both dimensions
        int dimension = 2;

        // Column 0 and column 1 hold the same values, so both dimensions carry the first selected
        // variable (cases) and its normalizer (population).
        double[][] temp_unit_var = new double[n][dimension];
        double[][] temp_unit_nor = new double[n][dimension];

        for (int i = 0; i < n; i++) {
            for (int dim = 0; dim < dimension; dim++) {
                temp_unit_var[i][dim] = instances[i].getOriginalElementValue(selVar[0]);
                temp_unit_nor[i][dim] = instances[i].getOriginalElementValue(selNor[0]);
            }
        }

        // Compound assignment converts each sum back to long, so fractional counts are truncated
        // as they accumulate: 2 plus 0.5 stays 2.
        long[] temp_total_var = new long[dimension]; // sum of cases
        long[] temp_total_nor = new long[dimension]; // sum of population

        for (int i = 0; i < n; i++) {
            for (int dim = 0; dim < dimension; dim++) {
                temp_total_var[dim] += temp_unit_var[i][dim];
                temp_total_nor[dim] += temp_unit_nor[i][dim];
            }
        }

        // *** DATA STORAGE..
        double[][] unit_var_used = new double[n][dimension];
        // Working copies: the case column is overwritten by each replication while the population
        // column stays the observed population.
        double[][] unit_nor_used = new double[n][dimension];

        for (int i = 0; i < n; i++) {
            for (int dim = 0; dim < dimension; dim++) {
                unit_var_used[i][dim] = temp_unit_var[i][dim];
                unit_nor_used[i][dim] = temp_unit_nor[i][dim];
            }
        }

        // *** permutation setup
        // *** random_option == 0 old method.. Shuffle values
        // *** random_option == 1 randomly assign values.
        // *** random_option == 2 generate a random value given population
        // *** random_option == 3 randomly swap maps"
        int random_option = 1;
        // One maximum likelihood ratio per replication; the observed ratios are ranked against
        // these.
        double[] permutate_lambda = new double[repeatTime];
        // Reused for every level: unit index to region id at that level.
        int[] region_id = new int[n];
        // Supplies the per-region high and low ratios for replications and the single-region
        // ratios for the observed data.
        likelihoodRate LLR = new likelihoodRate();

        // ****** [1] Shuffle map codes..
        ArrayList<Integer> temp_list = new ArrayList<Integer>();
        // ****** [2] Randomly assign cases by the same size of population
        int[][] weight = new int[temp_unit_var[0].length][n];
        // cumu_weight is filled only for option 2 and unit_no_cancer only for option 3.
        double[][] cumu_weight = new double[n][temp_unit_var[0].length];
        double[][] unit_no_cancer = new double[n][temp_unit_var[0].length];

        // Preparation depends on random_option: 0 lists unit indices to shuffle, 1 stores
        // populations as draw weights, 2 builds running case totals, 3 stores population minus
        // cases per unit.
        if (random_option == 0) {
            for (int i = 0; i < n; i++) {
                temp_list.add(i);
            }
        } else if (random_option == 1) {
            for (int i = 0; i < n; i++) {
                for (int dim = 0; dim < dimension; dim++) {
                    // Populations are truncated to int for weighting, so 1234.7 becomes 1234.
                    weight[dim][i] = (int) temp_unit_nor[i][dim];
                }
            }
        } else if (random_option == 2) {
            double[] temp_weight = new double[temp_unit_var[0].length];

            for (int i = 0; i < n; i++) {
                for (int dim = 0; dim < dimension; dim++) {
                    temp_weight[dim] = temp_weight[dim] + temp_unit_var[i][dim];
                    cumu_weight[i][dim] = temp_weight[dim];
                }
            }
        } else if (random_option == 3) {
            for (int i = 0; i < n; i++) {
                for (int dim = 0; dim < dimension; dim++) {
                    // Persons without a case per unit; option 3 swaps these slots with case slots.
                    unit_no_cancer[i][dim] = temp_unit_nor[i][dim] - temp_unit_var[i][dim];
                }
            }
        }

        double[] total_rate = new double[dimension];

        for (int dim = 0; dim < dimension; dim++) {
            // Overall rate per dimension, e.g. 50 cases over 10000 people gives 0.005; option 2
            // uses it as each person's case probability.
            total_rate[dim] = ((double) temp_total_var[dim]) / temp_total_nor[dim];
        }

        Random rand = new Random();

        WeightedRandomGenerator x = new WeightedRandomGenerator(weight[0]);

        // **************************************************************************
        // ****** Start permutation
        // **************************************************************************

        double temp_sum = 0;
        String filename = "";
        // Simulated counts kept per unit and replication by options 1 and 3.
        double[][] randomCancer = new double[n][repeatTime];

        // Each replication builds a simulated case map, partitions it and records the largest
        // allowed ratio of that map.
        for (int rep = 0; rep < repeatTime; rep++) {
            output.println("\n============================");
            output.println("Repeat #" + Integer.toString(rep + 1));
            output.println("============================\n");

            if (random_option == 0) {
                // *******************************************************************
                // ******* option 1. Shuffle map codes
                // *******************************************************************
                Collections.shuffle(temp_list);

                int value;
                // Whole unit records (cases with their population) are moved to shuffled
                // positions.
                for (int k = 0; k < temp_list.size(); k++) {
                    value = temp_list.get(k);

                    for (int dim = 0; dim < dimension; dim++) {
                        unit_var_used[k][dim] = temp_unit_var[value][dim];
                        unit_nor_used[k][dim] = temp_unit_nor[value][dim];
                    }
                }

            } else if (random_option == 1) {
                // *******************************************************************
                // ******* option 2. Randomly assign cases
                // *******************************************************************

                for (int dim = 0; dim < 1; dim++) {
                    // generate the random cancer cases...
                    int[] temp_cancer = new int[n];

                    // One draw per observed case, so the simulated map keeps the observed total,
                    // e.g. 50 cases spread over units.
                    for (int k = 0; k < temp_total_var[dim]; k++) {
                        // The drawn value is used as a unit index, and that unit gains one case.
                        int temp = x.getNext();
                        temp_cancer[temp] = temp_cancer[temp] + 1;
                    }

                    // Simulated counts replace column 0 and are recorded for this replication.
                    for (int k = 0; k < temp_cancer.length; k++) {
                        unit_var_used[k][dim] = temp_cancer[k];
                        randomCancer[k][rep] = temp_cancer[k];
                    }
                }

                for (int k = 0; k < n; k++) {
                    // case 2 rate followed by case 1 rate by same location
                    unit_var_used[k][1] = unit_var_used[k][0];
                }
            } else if (random_option == 2) {
                // *******************************************************************
                // ******* option 3. Generate random values by population
                // *******************************************************************
                for (int dim = 0; dim < 1; dim++) {
                    int[] temp_cancer = new int[n];

                    // Each person is a trial with probability total_rate, so 1000 people at 0.005
                    // yield about 5 cases on average.
                    for (int k = 0; k < n; k++) {
                        for (int p = 0; p < temp_unit_nor[k][dim]; p++) {
                            double temp_value = rand.nextDouble();

                            if (temp_value < total_rate[dim]) {
                                temp_cancer[k] += 1;
                            }
                        }
                    }

                    for (int k = 0; k < temp_cancer.length; k++) {
                        unit_var_used[k][dim] = temp_cancer[k];
                    }

                    // The simulated total differs from the observed one, so temp_total_var is
                    // updated and used for this replication's ratios.
                    temp_sum = 0;

                    for (int k = 0; k < temp_cancer.length; k++) {
                        temp_sum += temp_cancer[k];
                    }

                    temp_total_var[dim] = (int) temp_sum;
                }

                for (int k = 0; k < n; k++) {
                    // case 2 rate followed by case 1 rate by same location
                    unit_var_used[k][1] = unit_var_used[k][0];
                }

                temp_total_var[1] = temp_total_var[0];
            } else if (random_option == 3) {
                // *******************************************************************
                // ******* option 4. Randomly swap maps.
                // *******************************************************************

                for (int dim = 0; dim < 1; dim++) {
                    // One slot per case and one per non-case person, each holding the unit it
                    // belongs to.
                    int temp_length = (int) temp_total_var[dim];
                    int[] temp_cancer_id = new int[temp_length];
                    int[] temp_no_caner_id = new int[(int) (temp_total_nor[dim] - temp_total_var[dim])];

                    // get cancer id in 1-D format..
                    int id = 0;

                    for (int k = 0; k < n; k++) {
                        for (int p = 0; p < temp_unit_var[k][dim]; p++) {
                            temp_cancer_id[id] = k;
                            id++;
                        }
                    }

                    // get no-cancer id in 1-D format..
                    id = 0;

                    for (int k = 0; k < n; k++) {
                        for (int p = 0; p < unit_no_cancer[k][dim]; p++) {
                            temp_no_caner_id[id] = k;
                            id++;
                        }
                    }

                    // swap maps..
                    for (int k = 0; k < temp_total_var[dim] * 3; k++) {
                        // Each of 3 × total-cases swaps exchanges a random case slot with a random
                        // non-case slot, moving that case to the non-case person's unit.
                        int random_a = (int) (rand.nextDouble() * temp_total_var[dim]);
                        int random_b = (int) (rand.nextDouble() * (temp_total_nor[dim] - temp_total_var[dim]));

                        int temp_value = temp_cancer_id[random_a];
                        temp_cancer_id[random_a] = temp_no_caner_id[random_b];
                        temp_no_caner_id[random_b] = temp_value;
                    }

                    // update cancer counts per map..
                    int[] temp_cancer = new int[n];

                    // Cases are recounted per unit from the swapped slots; the total stays
                    // unchanged.
                    for (int k = 0; k < temp_cancer_id.length; k++) {
                        temp_cancer[temp_cancer_id[k]] = temp_cancer[temp_cancer_id[k]] + 1;
                    }

                    for (int k = 0; k < temp_cancer.length; k++) {
                        unit_var_used[k][dim] = temp_cancer[k];
                        randomCancer[k][rep] = temp_cancer[k];
                    }
                }

                for (int k = 0; k < n; k++) {
                    // case 2 rate followed by case 1 rate by same location
                    unit_var_used[k][1] = unit_var_used[k][0];
                }
            }

            // generate temp basic instance
            tempBasicInstanceGenearte(unit_var_used, unit_nor_used, selWeight);

            // regionalization ************************************
            regionalizationResult = startRegionalization(regMethod,
                    temp_dataused, temp_datausedSmoothed);
            // regionalization ************************************

            double temp_max_lambda = 0;
            // Column 0 holds the simulated cases and column 1 the population, the layout
            // cal_region_attri sums and the ratio calls read.
            double[][] unit_attri_used = new double[n][2];

            for (int i = 0; i < n; i++) {
                unit_attri_used[i][0] = unit_var_used[i][0];
                unit_attri_used[i][1] = unit_nor_used[i][0];
            }

            // ****** bottom_flag == 0: choose lambda from the bottom level only.
            if (bottom_flag == 0) {
                // reg is the number of levels; the bottom level, index reg - 1, has reg regions.
                int reg = regionalizationResult[0].length;

                for (int j = 0; j < n; j++) {
                    region_id[j] = regionalizationResult[j][reg - 1];
                }

                // calculate regional sum..
                double[][] region_attri = cal_region_attri(unit_attri_used,
                        region_id, reg);

                // The allocation is replaced by the array the ratio call returns.
                double[] temp_lambda = new double[region_attri.length];

                if (hlIdx == 0) {
                    // hlIdx==0, high-risk clusters. hlIdx==1, low-risk clusters.
                    temp_lambda = LLR.per_region_high_likelihood_ratio(
                            region_attri, temp_total_var[0], temp_total_nor[0]);
                } else if (hlIdx == 1) {
                    temp_lambda = LLR.per_region_low_likelihood_ratio(
                            region_attri, temp_total_var[0], temp_total_nor[0]);
                }

                // remove regions larger than the maximum percentage of population
                for (int j = 0; j < temp_lambda.length; j++) {
                    // Integer arithmetic: 50 percent of 10001 people gives 500050 / 100 = 5000, so
                    // a region of 5001 or more is excluded.
                    if (region_attri[j][1] > maxSizePercentage * temp_total_nor[0] / 100) {
                        temp_lambda[j] = 0;
                    }
                }

                // The maximum starts at 0 for this replication, so a map whose ratios are all
                // excluded records 0.
                for (int j = 0; j < temp_lambda.length; j++) {
                    if (temp_lambda[j] >= temp_max_lambda) {
                        temp_max_lambda = temp_lambda[j];
                    }
                }
            }

            // ****** bottom_flag == 1: choose likelihood ratio from every level
            if (bottom_flag == 1) {
                // Level reg holds reg + 1 regions, so every level from 2 regions up to the finest
                // is scored.
                for (int reg = 0; reg < regionalizationResult[0].length; reg++) {
                    for (int j = 0; j < n; j++) {
                        region_id[j] = regionalizationResult[j][reg];
                    }

                    // calculate regional sum..
                    double[][] region_attri = cal_region_attri(unit_attri_used,
                            region_id, reg + 1);
                    double[] temp_lambda = new double[region_attri.length];

                    if (hlIdx == 0) {
                        // hlIdx==0, high-risk clusters. hlIdx==1, low-risk clusters.
                        temp_lambda = LLR.per_region_high_likelihood_ratio(
                                region_attri, temp_total_var[0],
                                temp_total_nor[0]);
                    } else if (hlIdx == 1) {
                        temp_lambda = LLR.per_region_low_likelihood_ratio(
                                region_attri, temp_total_var[0],
                                temp_total_nor[0]);
                    }

                    // remove regions larger than the maximum percentage of population
                    for (int j = 0; j < temp_lambda.length; j++) {
                        if (region_attri[j][1] > (maxSizePercentage * temp_total_nor[0]) / 100) {
                            temp_lambda[j] = 0;
                        }
                    }

                    // temp_max_lambda is not reset between levels, so it ends as the largest ratio
                    // over every level and region of this map.
                    for (int j = 0; j < temp_lambda.length; j++) {
                        if (temp_lambda[j] >= temp_max_lambda) {
                            temp_max_lambda = temp_lambda[j];
                        }
                    }
                }
            }

            // maximum likelihood ratio of this random sample
            permutate_lambda[rep] = temp_max_lambda;

            // Later replications reuse the measure created above without repeating its one-time
            // setup.
            firstLoop = false;
        }

        // real attribute
        regionalizationResult = startRegionalization(regMethod, dataused,
                datausedSmoothed);

        // number of levels.
        int region_length = regionalizationResult[0].length;

        // Observed cases and population from the first dimension, in the same layout as the
        // simulated arrays.
        double[][] unit_attri_used = new double[n][2];

        for (int i = 0; i < n; i++) {
            unit_attri_used[i][0] = temp_unit_var[i][0];
            unit_attri_used[i][1] = temp_unit_nor[i][0];
        }

        // One column per level plus the final minimum column.
        unit_p_value = new double[n][region_length + 1];

        // For each level, every region gets a p-value that is then copied to its units.
        for (int level = 0; level < region_length; level++) {
            for (int i = 0; i < n; i++) {
                region_id[i] = regionalizationResult[i][level];
            }

            // calculate regional sum
            double[][] region_attri = cal_region_attri(unit_attri_used,
                    region_id, level + 1);
            // Level k (counting from 0) has k + 1 regions.
            double[] region_lambda = new double[level + 1];

            // calculate likelihood ratio for each region..
            for (int i = 0; i < region_lambda.length; i++) {
                // Observed ratios are computed region by region with the single-region functions,
                // against the observed totals.
                if (hlIdx == 0) {
                    region_lambda[i] = LLR.cal_poisson_likelihood_ratio(
                            region_attri[i][0], temp_total_var[0],
                            region_attri[i][1], temp_total_nor[0]);
                } else if (hlIdx == 1) {
                    region_lambda[i] = LLR.cal_low_poisson_likelihood_ratio(
                            region_attri[i][0], temp_total_var[0],
                            region_attri[i][1], temp_total_nor[0]);
                }
            }

            // remove regions larger than the maximum percentage of population
            for (int j = 0; j < region_lambda.length; j++) {
                // A zeroed region ties with every permutation maximum (each is at least 0), so its
                // p-value becomes (repeatTime + 1) / (repeatTime + 1) = 1.
                if (region_attri[j][1] > (maxSizePercentage * temp_total_nor[0]) / 100) {
                    region_lambda[j] = 0;
                }
            }

            int[] region_lambda_count = new int[region_lambda.length];

            for (int i = 0; i < region_lambda.length; i++) {
                for (int j = 0; j < permutate_lambda.length; j++) {
                    // Permutation maxima greater than or equal to the observed ratio are
                    // counted, so ties count against the region.
                    if (region_lambda[i] <= permutate_lambda[j]) {
                        region_lambda_count[i] = region_lambda_count[i] + 1;
                    }
                }
            }

            double[] p_value = new double[region_lambda.length];

            for (int i = 0; i < region_lambda.length; i++) {
                // The observed statistic adds to both numerator and denominator. With 99
                // replications and 4 larger maxima the p-value is 5 / 100 = 0.05, and the smallest
                // possible value is 1 / (repeatTime + 1).
                p_value[i] = (region_lambda_count[i] + 1.0)
                        / (repeatTime + 1);
            }

            // Each unit takes the p-value of its region at this level.
            for (int i = 0; i < n; i++) {
                int temp_value = region_id[i];
                unit_p_value[i][level] = p_value[temp_value];
            }
        }

        // ************************
        // *update the min p-value
        // ************************

        for (int i = 0; i < n; i++) {
            // Every p-value is at most 1, so starting from 1.0 gives the true minimum.
            double temp_min = 1.0;

            // Scans only the level columns, leaving out the minimum column being filled.
            for (int level = 0; level < region_length; level++) {
                if (unit_p_value[i][level] < temp_min) {
                    temp_min = unit_p_value[i][level];
                }
            }

            unit_p_value[i][region_length] = temp_min;
        }

        // update selected levels...
        re.selectedLevels = new Integer[regionalizationResult[0].length];

        // Levels are stored 1-based, matching the "- 1" applied when results are saved.
        for (int i = 0; i < regionalizationResult[0].length; i++) {
            re.selectedLevels[i] = Integer.valueOf(i + 1);
        }

        // After each run the user is offered the save dialog with a suggested file name.
        saveRegionalizationResult(regionalizationResult, unit_p_value);

        output.println("Regionalization algorithm finished.\nAggregating unit shapes into region shapes...");

        re.setData(map, shapes, unit_p_value, regionalizationResult,
                dataoriginal, false, output, regTreeID, redcap);
        // Listeners are notified only after results, p-values and the explorer data are set.
        fireRegionalizationEvent(new RegionalizationEvent());
        output.println("Done!");
    }

    protected void saveCSV(double[][] results, String filename,
            String temp_suffix) {
        // The suffix goes before the last dot: "out.txt" with "_a" becomes "out_a.csv", and "out"
        // becomes "out_a.csv".
        int idx = filename.lastIndexOf('.');

        if (idx == -1) {
            filename += temp_suffix + ".csv";
        } else {
            filename = filename.substring(0, idx) + temp_suffix + ".csv";
        }

        // Header is RegionID followed by COL_1..COL_k; rows are labelled with their index from 0.
        String[] colnames = new String[results[0].length + 1];
        String[] rownames = new String[results.length];
        colnames[0] = "RegionID";

        for (int i = 1; i < colnames.length; i++) {
            colnames[i] = "COL_" + Integer.toString(i);
        }

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = "" + Integer.toString(i);
        }

        ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
    }

    /**
     * Same layout as the overload above, but the file name is used unchanged.
     */
    protected void saveCSV(double[][] results, String filename) {
        String[] colnames = new String[results[0].length + 1];
        String[] rownames = new String[results.length];
        colnames[0] = "RegionID";

        for (int i = 1; i < colnames.length; i++) {
            colnames[i] = "COL_" + Integer.toString(i);
        }

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = "" + Integer.toString(i);
        }

        ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
    }

    /**
     * Writes a single value column named COL, wrapping the array as a one-column matrix.
     */
    protected void saveCSV(double[] results, String filename, String temp_suffix) {
        int idx = filename.lastIndexOf('.');

        if (idx == -1) {
            filename += temp_suffix + ".csv";
        } else {
            filename = filename.substring(0, idx) + temp_suffix + ".csv";
        }

        String[] colnames = new String[2];
        String[] rownames = new String[results.length];
        colnames[0] = "RegionID";
        colnames[1] = "COL";

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = "" + Integer.toString(i);
        }

        double[][] results_a = new double[results.length][1];

        for (int i = 0; i < results.length; i++) {
            results_a[i][0] = results[i];
        }

        ReadCSVFile.writeToCSV(colnames, rownames, results_a, filename);
    }

    /**
     * Adds the underscore itself: "out.csv" with "reg" becomes "out_reg.csv".
     */
    protected void saveCSV(int[][] results, String filename, String temp_suffix) {
        int idx = filename.lastIndexOf('.');

        if (idx == -1) {
            filename += ("_" + temp_suffix + ".csv");
        } else {
            filename = filename.substring(0, idx) + ("_" + temp_suffix + ".csv");
        }

        String[] colnames = new String[results[0].length + 1];
        String[] rownames = new String[results.length];
        colnames[0] = "RegionID";

        for (int i = 1; i < colnames.length; i++) {
            colnames[i] = "COL_" + Integer.toString(i);
        }

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = "" + Integer.toString(i);
        }

        ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
    }

    /**
     * Integer variant of the single-column writer.
     */
    protected void saveCSV(int[] results, String filename, String temp_suffix) {
        int idx = filename.lastIndexOf('.');

        if (idx == -1) {
            filename += temp_suffix + ".csv";
        } else {
            filename = filename.substring(0, idx) + temp_suffix + ".csv";
        }

        String[] colnames = new String[2];
        String[] rownames = new String[results.length];
        colnames[0] = "RegionID";
        colnames[1] = "COL";

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = "" + Integer.toString(i);
        }

        int[][] results_a = new int[results.length][1];

        for (int i = 0; i < results.length; i++) {
            results_a[i][0] = results[i];
        }

        ReadCSVFile.writeToCSV(colnames, rownames, results_a, filename);
    }

    /**
     * Sums cases and population per region: ids {0, 1, 0} with cases {2, 3, 4} give 6 for region 0
     * and 3 for region 1. Every id must lie in 0..num_region_id - 1.
     */
    protected double[][] cal_region_attri(double[][] temp_unit_attri,
            int[] temp_region_id, int num_region_id) {
        double[][] temp_region_attri = new double[num_region_id][2];

        for (int i = 0; i < temp_region_id.length; i++) {
            temp_region_attri[temp_region_id[i]][0] += temp_unit_attri[i][0];
            temp_region_attri[temp_region_id[i]][1] += temp_unit_attri[i][1];
        }

        return temp_region_attri;
    }

    /**
     * Cleared while a partition runs and set when results are stored or loaded.
     */
    protected boolean regFinished = false;

    /**
     * Called by startRegionalization(). We cannot call startRegionalization()
     * recursively using the thread "t".
     */
    protected int[][] startRegionalization(Regionalization reg,
            BasicInstance[] temp_dataused,
            BasicInstance[] temp_datausedSmoothed) {
        // Builds the tree-partition inputs from the given instances, configures the measure and
        // method, and returns the [unit][level] result, also storing it with regTreeID and
        // measureReduction. The pairing mode follows the smoother type rather than soOptions.
        int smID = instancesToEntries.getSmootherType();

        if (smID > 0) {
            soIdx = 0;
        } else {
            soIdx = 1;
        }

        try {
            // With smoothing the smoothed instances build the tree while the unsmoothed ones drive
            // partitioning; without it both roles use the same array.
            if (soIdx == 0) {
                dataBuildT = temp_datausedSmoothed;
                dataPartitionT = temp_dataused;
            } else if (soIdx == 1) {
                dataBuildT = temp_dataused;
                dataPartitionT = temp_dataused;
            } else {
                JOptionPane.showMessageDialog(this,
                        "Please choose a correct smoothed/original rate method",
                        "Warning", JOptionPane.WARNING_MESSAGE);

                return null;
            }
        } catch (Exception e1) {
            JOptionPane.showMessageDialog(this,
                    "Please choose a correct smoothed/original rate method",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            e1.printStackTrace();

            return null;
        }

        // Marks results as unavailable until the partition below finishes.
        regFinished = false;
        System.out.println("region pop > " + minpop[0]
                + "\n\tpop of the first 5 features:");

        for (int i = 0; i < 5; i++) {
            System.out.println("\t" + controlpopulation[i]);
        }

        // One cell per unit; the number of dimensions and which of them are rates come from the
        // first instance.
        BasicCell[] cells = new BasicCell[dataPartitionT.length];
        int[] dims = new int[dataPartitionT[0].getNumOfDimensions()];
        boolean[] rateData = new boolean[dims.length];

        for (int i = 0; i < dims.length; i++) {
            dims[i] = i;

            if (dataPartitionT[0].isRate(i)) {
                rateData[i] = true;
            } else {
                rateData[i] = false;
            }
        }

        double[][] dataRowCol = new double[cells.length][dims.length];
        double[][] rateDenominatorColRow = new double[dims.length][];

        for (int i = 0; i < dataPartitionT.length; i++) {
            // Each cell takes the build instance, while dataRowCol keeps the partition values.
            cells[i] = new BasicCell(i, dims, null, true);

            for (int k = 0; k < dims.length; k++) {
                dataRowCol[i][k] = dataPartitionT[i].getElement(k);
            }

            cells[i].addInstance(dataBuildT[i], false);
        }

        // Rate denominators come from the weights of temp_dataused for rate dimensions only; other
        // rows stay null.
        for (int d = 0; d < dims.length; d++) {
            if (rateData[d]) {
                rateDenominatorColRow[d] = new double[temp_dataused.length];

                for (int i = 0; i < temp_dataused.length; i++) {
                    rateDenominatorColRow[d][i] = temp_dataused[i].getWeight(d);
                }
            }
        }

        int start_col = 0;

        if (measureIdx == 0) { // SSD
            // The measure is built only on the first replication; later calls only replace its
            // data and settings.
            if (firstLoop) {
                measure = new MeasureMV_SSD();
            }

            measure.setData(dataRowCol, null, rateDenominatorColRow);
            measure.setHighLowLLR(hlIdx);
        } else if (measureIdx == 1) { // LLR
            if (firstLoop) {
                measure = new MeasureMV_LLR();
            }

            // convert rates back to counts
            for (int i = 0; i < dataPartitionT.length; i++) {
                // Rates are turned back into counts using the dimension-0 denominator: a rate of
                // 0.0025 with 2000 people becomes 5.
                for (int k = 0; k < dims.length; k++) {
                    if (rateData[k]) {
                        dataRowCol[i][k] = Math.round(dataPartitionT[i].getOriginalElementValue(k)
                                * rateDenominatorColRow[0][i]);
                    }
                }
            }

            measure.setData(dataRowCol, null, rateDenominatorColRow);
            measure.setHighLowLLR(hlIdx);
            measure.setMaxSize(maxSizePercentage);

            // Area, perimeter, contiguity graph and compactness threshold are set once per run, on
            // the first replication.
            if (firstLoop) {
                MeasureMV_LLR llrMeasure = (MeasureMV_LLR) measure;
                llrMeasure.setArea(redcap.area);
                llrMeasure.setPerimeter(redcap.perimeter);
                llrMeasure.initialContiguityGraph(contiguity);
                llrMeasure.setCompactnessThreshold(redcap.compactnessThreshold);
            }
        } else {
            JOptionPane.showMessageDialog(this,
                    "Please choose a correct measure method", "Warning",
                    JOptionPane.WARNING_MESSAGE);

            return null;
        }

        // For the LLR method, the high or low choice and the geometry are applied to the shared
        // method object before each partition.
        if ((reg.toString().trim() == "LLR")) {
            LLRRegionalization llrReg = (LLRRegionalization) reg;
            boolean highLow = true;

            if (hlIdx == 1) {
                highLow = false;
            }

            llrReg.setHighLow(highLow);
            llrReg.setArea(redcap.area);
            llrReg.setPerimeter(redcap.perimeter);
        }

        // The partition expects control population as a one-column matrix.
        double[][] tcontrolpopulation = new double[controlpopulation.length][1];

        for (int i = 0; i < controlpopulation.length; i++) {
            tcontrolpopulation[i][0] = controlpopulation[i];
        }

        // The stopping rule is a static setting, so this assignment applies class-wide before each
        // partition.
        TreePartitionNodeFTArtHutest.stoppingRule = 1;

        // Partitions the cells over the contiguity graph, bounded by minpop and maxNumOfRegions,
        // with the selected method and measure.
        TreePartitionFTArtHutest tr = new TreePartitionFTArtHutest(cells, null,
                contiguity, reg, measure, tcontrolpopulation, minpop, start_col,
                maxNumOfRegions, false, 0, true, output, true);
        regTreeID = tr.getRegTreeID();

        regionalizationResult = tr.getResult();
        measureReduction = tr.getMeasureReduction();
        regFinished = true;

        return regionalizationResult;
    }

    /**
     * Saves whatever results and p-values the last run or load left in the fields.
     */
    protected void saveRegionalization() {
        saveRegionalizationResult(regionalizationResult, unit_p_value);
    }

    /**
     * Shared chooser; its current directory is the default location for saved results and it is
     * reused by the contiguity save.
     */
    JFileChooser chooser = new JFileChooser();

    /**
     * Load an existing regionalization.
     */
    protected void loadRegionalization() {
        // Reads two CSV files in turn, regions then p-values, each keyed by shape ID in column 0;
        // results are stored only after both parse.
        MyFileFilter regfilter = new MyFileFilter("csv", "regionalization file as CSV");

        chooser = new JFileChooser(redcap.filename);
        chooser.setDialogTitle("Please choose the regionalization file (.csv)");
        chooser.setFileFilter(regfilter);

        int returnVal = chooser.showOpenDialog(this);

        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        re.removeAll();

        File fileReg = chooser.getSelectedFile();
        ReadCSVFile regCSV = new ReadCSVFile(fileReg, true);
        int locCnt = regCSV.rowCount;
        int setCnt = regCSV.colCount - 1;
        // Rows are sized to the number of shapes, so units absent from the CSV keep region 0.
        int[][] regResults = new int[shapes.length][setCnt];

        for (int i = 0; i < locCnt; i++) {
            for (int j = 0; j < setCnt; j++) {
                // An ID not found among the shape IDs aborts the whole load with the earlier
                // results untouched.
                Integer idx = shapeIDtoIndex.get(regCSV.values[i][0]);

                if (idx == null) {
                    JOptionPane.showMessageDialog(this,
                            "The region file does not match the shape file");

                    return;
                }

                // Column j + 1 because column 0 holds the shape ID.
                regResults[idx.intValue()][j] = Integer.parseInt(regCSV.values[i][j + 1]);
            }
        }

        regfilter = new MyFileFilter("csv", "p-value file as CSV");

        chooser.setDialogTitle("Please choose the P-VALUE file (.csv)");
        chooser.setFileFilter(regfilter);

        returnVal = chooser.showOpenDialog(this);

        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        re.removeAll();

        fileReg = chooser.getSelectedFile();
        regCSV = new ReadCSVFile(fileReg, true);

        locCnt = regCSV.rowCount;
        setCnt = regCSV.colCount - 1;
        // Units absent from the p-value file keep a p-value of 0.
        double[][] pvalueResults = new double[shapes.length][setCnt];

        for (int i = 0; i < locCnt; i++) {
            for (int j = 0; j < setCnt; j++) {
                Integer idx = shapeIDtoIndex.get(regCSV.values[i][0]);

                if (idx == null) {
                    JOptionPane.showMessageDialog(this,
                            "The region file does not match the shape file");

                    return;
                }

                pvalueResults[idx.intValue()][j] = Double.parseDouble(regCSV.values[i][j + 1]);
            }
        }

        // Reached only when both dialogs were accepted and every ID matched.
        this.regionalizationResult = regResults;
        this.unit_p_value = pvalueResults;
        // The number of loaded result columns becomes the maximum region count.
        maxNumOfRegions = regResults[0].length;
        regFinished = true;
        output.println("Loading regionalization result...\nAggregating unit shapes into region shapes...");
        re.setData(map, shapes, unit_p_value, regionalizationResult,
                dataoriginal, true, output, regTreeID, redcap);
        fireRegionalizationEvent(new RegionalizationEvent());
        output.println("Done!");
    }

    MyFileFilter regfilter = new MyFileFilter("csv",
            "regionalization file as a CSV");
    /**
     * Replaced with a new copy on every add or remove, so a dispatch loop holding the old Vector
     * is unaffected.
     */
    private transient Vector listeners;
    boolean[][] tempContiguity;

    /**
     * Suggests a file name built from the run settings, then writes the p-value file and the
     * selected-level result file next to each other.
     */
    protected void saveRegionalizationResult(int[][] results, double[][] p_value) {
        if ((results == null) || (re.selectedLevels == null)) {
            JOptionPane.showMessageDialog(this,
                    "No regionalization results to be saved.");

            return;
        }

        String suffix = "_result";
        String so_method = "";

        int smID = instancesToEntries.getSmootherType();

        if (smID > 0) {
            soIdx = 0;
        } else {
            soIdx = 1;
        }

        if (soIdx == 0) {
            so_method = "SO";
        } else if (soIdx == 1) {
            so_method = "OO";
        }

        if ((this.regMethod != null) && (this.popOptions != null)
                && (this.re != null) && (re.selectedLevels != null)) {
            // The minimum population is formatted with "#0.#", so 0.0 appears as 0 and 2.5 as 2.5;
            // the level count is the number of selected levels.
            suffix = "_" + this.regMethod.toString() + "_" + so_method + "_"
                    + this.popOptions.getItemAt(popIdx).toString() + "_min_"
                    + new DecimalFormat("#0.#").format(this.minpop[0]) + "_"
                    + re.selectedLevels.length + "reg.csv";
        }

        File file = new File(chooser.getCurrentDirectory()
                + "/regionalization" + suffix);
        chooser.setDialogTitle("Save regionalization result (_reg.csv)");
        chooser.setFileFilter(regfilter);
        chooser.setSelectedFile(file);

        int returnVal = chooser.showSaveDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();

            // One column per selected level, named from its 1-based level number.
            String[] colnames = new String[re.selectedLevels.length + 1];
            String[] rownames = new String[results.length];
            colnames[0] = "ObjectID";

            for (int i = 1; i < colnames.length; i++) {
                colnames[i] = "regions" + re.selectedLevels[i - 1];
            }

            for (int i = 0; i < rownames.length; i++) {
                rownames[i] = shapeIDs[i] + "";
            }

            int[][] selectedResults = new int[results.length][re.selectedLevels.length];

            for (int i = 0; i < results.length; i++) {
                for (int j = 0; j < re.selectedLevels.length; j++) {
                    // Levels are stored 1-based, so level 3 reads column 2 of the results.
                    selectedResults[i][j] = results[i][re.selectedLevels[j].intValue()
                                                               - 1];
                }
            }

            String filename = file.getAbsolutePath();

            String temp_suffix = "pvalue";

            // The p-value file is written first, named from the chosen path: "a_reg.csv" becomes
            // "a_reg_pvalue.csv".
            savePvalue(p_value, filename, temp_suffix);

            // The result file always ends in .csv, replacing whatever extension was typed.
            int idx = filename.lastIndexOf('.');

            if (idx == -1) {
                filename += ".csv";
            } else {
                filename = filename.substring(0, idx) + ".csv";
            }

            ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
        }
    }

    /**
     * Header is RegionID, Reg_1..Reg_k for the level columns and Min for the last column; rows are
     * labelled with their index, not shape IDs.
     */
    protected void savePvalue(double[][] results, String filename,
            String temp_suffix) {
        int idx = filename.lastIndexOf('.');

        if (idx == -1) {
            filename += ("_" + temp_suffix + ".csv");
        } else {
            filename = filename.substring(0, idx) + ("_" + temp_suffix + ".csv");
        }

        String[] colnames = new String[results[0].length + 1];
        String[] rownames = new String[results.length];
        colnames[0] = "RegionID";

        for (int i = 1; i < colnames.length - 1; i++) {
            colnames[i] = "Reg_" + Integer.toString(i);
        }

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = "" + Integer.toString(i);
        }

        colnames[colnames.length - 1] = "Min";

        ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
    }

    /**
     * Same as the p-value variant above but writes only the selected-level result file.
     */
    protected void saveRegionalizationResult(int[][] results) {
        if ((results == null) || (re.selectedLevels == null)) {
            JOptionPane.showMessageDialog(this,
                    "No regionalization results to be saved.");

            return;
        }

        String suffix = "_result";
        String so_method = "";

        int smID = instancesToEntries.getSmootherType();

        if (smID > 0) {
            soIdx = 0;
        } else {
            soIdx = 1;
        }

        if (soIdx == 0) {
            so_method = "SO";
        } else if (soIdx == 1) {
            so_method = "OO";
        }

        if ((this.regMethod != null) && (this.popOptions != null)
                && (this.re != null) && (re.selectedLevels != null)) {
            suffix = "_" + this.regMethod.toString() + "_" + so_method + "_"
                    + this.popOptions.getItemAt(popIdx).toString() + "_min_"
                    + new DecimalFormat("#0.#").format(this.minpop[0]) + "_"
                    + re.selectedLevels.length + "reg.csv";
        }

        File file = new File(chooser.getCurrentDirectory()
                + "/regionalization" + suffix);
        chooser.setDialogTitle("Save regionalization result (_reg.csv)");
        chooser.setFileFilter(regfilter);
        chooser.setSelectedFile(file);

        int returnVal = chooser.showSaveDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();

            String[] colnames = new String[re.selectedLevels.length + 1];
            String[] rownames = new String[results.length];
            colnames[0] = "ObjectID";

            for (int i = 1; i < colnames.length; i++) {
                colnames[i] = "regions" + re.selectedLevels[i - 1];
            }

            for (int i = 0; i < rownames.length; i++) {
                rownames[i] = shapeIDs[i] + "";
            }

            int[][] selectedResults = new int[results.length][re.selectedLevels.length];

            for (int i = 0; i < results.length; i++) {
                for (int j = 0; j < re.selectedLevels.length; j++) {
                    selectedResults[i][j] = results[i][re.selectedLevels[j].intValue()
                                                               - 1];
                }
            }

            String filename = file.getAbsolutePath();

            int idx = filename.lastIndexOf('.');

            if (idx == -1) {
                filename += ".csv";
            } else {
                filename = filename.substring(0, idx) + ".csv";
            }

            ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
        }
    }

    /**
     * Writes every level without a dialog, with columns regions1..regionsK and shape IDs as row
     * names.
     */
    protected void saveRegionalizationResult(int[][] results, String filename) {
        if (results == null) {
            JOptionPane.showMessageDialog(this,
                    "No regionalization results to be saved.");

            return;
        }

        String[] colnames = new String[results[0].length + 1];
        String[] rownames = new String[results.length];
        colnames[0] = "ObjectID";

        for (int i = 1; i < colnames.length; i++) {
            colnames[i] = "regions" + Integer.toString(i);
        }

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = shapeIDs[i] + "";
        }

        ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
    }

    /**
     * Writes the original-scale smoothed values of every dimension; results is used only for its
     * row count.
     */
    protected void savesmoothedrate(int[][] results, String filename) {
        int slden = dataused[0].getNumOfDimensions();
        String[] colnames = new String[slden + 1];
        String[] rownames = new String[results.length];
        colnames[0] = "ObjectID";

        for (int i = 1; i < slden + 1; i++) {
            colnames[i] = "SR_" + i;
        }

        for (int i = 0; i < rownames.length; i++) {
            rownames[i] = shapeIDs[i] + "";
        }

        double[][] selectedResults = new double[rownames.length][slden];

        for (int i = 0; i < results.length; i++) {
            for (int j = 0; j < slden; j++) {
                selectedResults[i][j] = datausedSmoothed[i].getOriginalElementValue(j);
            }
        }

        int idx = filename.lastIndexOf('.');

        if (idx == -1) {
            filename += "_smoothed_rate.csv";
        } else {
            filename = filename.substring(0, idx) + "_smoothed_rate.csv";
        }

        // With two dimensions, if any of the first ten units holds equal values in both columns,
        // as when one variable fills both dimensions, only the first column is written.
        if (slden == 2) {
            int p = 0;

            for (int i = 0; i < 10; i++) {
                try {
                    if (selectedResults[i][0] == selectedResults[i][1]) {
                        p = 1;
                    }
                } catch (Exception e1) {
                    ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
                }
            }

            if (p == 1) {
                String[] colnames_a = new String[2];
                colnames_a[0] = colnames[0];
                colnames_a[1] = colnames[1];

                double[][] selectedResults_a = new double[rownames.length][1];

                for (int i = 0; i < results.length; i++) {
                    selectedResults_a[i][0] = selectedResults[i][0];
                }

                ReadCSVFile.writeToCSV(colnames_a, rownames, selectedResults_a, filename);

                return;
            }
        }

        ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);
    }

    /**
     * Clears the panel and the contiguity graph so the next setData rebuilds everything.
     */
    protected void reset() {
        removeAll();
        contiguity = null;
        firsttime = true;
    }

    /**
     * Get the explorer panel.
     */
    public RegionhutestExplorerMV getExplorer() {
        return re;
    }

    /**
     * Get the regionalization results.
     */
    public int[][] getRegionalizationResult() {
        return regionalizationResult;
    }

    /**
     * Get the measure reduction after each iteration of the tree partition.
     */
    public double[] getMeasureReduction() {
        return measureReduction;
    }

    /**
     * Remove a RegionalizationListener from the component.
     * 
     * @param l
     *            The RegionalizationListener to be removed.
     */
    public synchronized void removeRegionalizationListener(
            RegionalizationListener l) {
        // Copy-on-write: a new Vector without l replaces the old one.
        if ((listeners != null) && listeners.contains(l)) {
            Vector v = (Vector) listeners.clone();
            v.removeElement(l);
            listeners = v;
        }
    }

    /**
     * Add a RegionalizationListener to the component.
     * 
     * @param l
     *            The RegionalizationListener to be added.
     */
    public synchronized void addRegionalizationListener(
            RegionalizationListener l) {
        // Copy-on-write; duplicates are not added.
        Vector v = (listeners == null) ? new Vector(2) : (Vector) listeners.clone();

        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }

    /**
     * Dispatch a regionalization event to all the listeners. This method is
     * called after regionalization is completed.
     * 
     * @param e
     *            The regionalization event to be dispatched.
     */
    protected void fireRegionalizationEvent(RegionalizationEvent e) {
        // Iterates the current snapshot; listeners added or removed during dispatch change only a
        // later copy.
        if (listeners != null) {
            Vector l = listeners;
            int count = l.size();

            for (int i = 0; i < count; i++) {
                ((RegionalizationListener) l.elementAt(i)).regionalizationReady(e);
            }
        }
    }

    // 333 -- for makeAndSaveContiguity();
    public void makeAndSaveContiguity(int type, boolean simplifyShapes) {
        // Asks for a shapefile and a matching CSV, prepares the shapes and IDs, then hands matrix
        // building and saving to the worker thread.
        if (t.isAlive()) {
            JOptionPane.showMessageDialog(this, "One thread is running. Please wait.");
            return;
        }

        contiguitytype = type;
        contiguityshp = null;

        MyFileFilter filter = new MyFileFilter(new String[] { "shp" });

        chooser = new JFileChooser();
        chooser.setFileFilter(filter);
        chooser.setDialogTitle("Open Shape File (.SHP)");

        int fopen = chooser.showOpenDialog(this);
        String filename = null;

        if (fopen == JFileChooser.APPROVE_OPTION) {
            filename = chooser.getSelectedFile().getAbsolutePath();
        } else {
            return;
        }

        System.out.println("\n" + filename);

        try {
            // The ShapeFile is opened to count features and to fail early on an unreadable file.
            contiguityshp = new ShapeFile(filename);
        } catch (Exception e1) {
            JOptionPane.showMessageDialog(this,
                    "Cannot open the shape file: " + filename);
            e1.printStackTrace();
            return;
        }

        // Shapes come either simplified or as full polygons; the matrix is built from these.
        if (simplifyShapes) {
            contiguityShapes = ShapeSimplifier.simplify(filename);
        } else {
            contiguityShapes = MapUtil.createPolygons(filename);
        }

        int featureCnt = contiguityshp.getData().size();

        boolean readdbf = false;

        if (readdbf) {
            String shapedbfname = filename.substring(0, filename.lastIndexOf("."));
            Object[][] records = null;

            try {
                records = ShapefileDataReader.getDbfRecords(shapedbfname);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null,
                        "Cannot open the dbf file: " + shapedbfname + ".dbf");
                e.printStackTrace();
                return;
            }

            // one dbf record per shape is expected
            if (records.length != featureCnt) {
                JOptionPane.showMessageDialog(null,
                        "The dbf file does not match the shape file.");
                return;
            }

            contigShapeIDs = new String[records.length];
            HashMap<String, Integer> shapeIDtoIdx = new HashMap<String, Integer>();

            for (int i = 0; i < records.length; i++) {
                String temp = Integer.toString(i);

                if (shapeIDtoIdx.containsKey(temp)) {
                    JOptionPane.showMessageDialog(null, "The shape ID " + temp
                            + "is not unique.");
                    return;
                }

                shapeIDtoIdx.put(temp, i);
                contigShapeIDs[i] = temp;
            }
        } else {
            // The CSV must share the shapefile's base name and have one row per feature.
            String shapecsvname = filename.substring(0, filename.lastIndexOf("."))
                    + ".csv";
            ReadCSVFile csvShape = null;

            try {
                csvShape = new ReadCSVFile(shapecsvname, true);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null,
                        "Cannot open the csv file: " + shapecsvname);
                e.printStackTrace();
                return;
            }

            // one csv row per shape is expected
            if (csvShape.rowCount != featureCnt) {
                JOptionPane.showMessageDialog(null,
                        "The csv file does not match the shape file.");
                return;
            }

            // With useidx set, contiguity IDs are the row positions as strings ("0", "1", …)
            // rather than values read from the CSV.
            boolean useidx = true;
            HashMap<String, Integer> shapeIDtoIdx = new HashMap<String, Integer>();
            contigShapeIDs = new String[csvShape.rowCount];

            if (useidx) {
                contigShapeIDs = new String[csvShape.rowCount];

                for (int i = 0; i < csvShape.rowCount; i++) {
                    String temp = Integer.toString(i);
                    shapeIDtoIdx.put(temp, i);
                    contigShapeIDs[i] = temp;
                }
            } else {
                for (int i = 0; i < csvShape.rowCount; i++) {
                    if (shapeIDtoIdx.containsKey(csvShape.values[i][0])) {
                        JOptionPane.showMessageDialog(null, "The shape ID "
                                + csvShape.values[i][0] + "is not unique.");
                        return;
                    }

                    shapeIDtoIdx.put(csvShape.values[i][0], i);
                    contigShapeIDs[i] = csvShape.values[i][0];
                }
            }
        }

        tempCtg = new boolean[featureCnt][featureCnt];
        tasktype = CREATECONTIGUITY;
        progressDlg = new JDialog(redcap, "Creating contiguity file...");
        progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        progressDlg.add(progressBar);
        progressDlg.setBounds(300, 300, 400, 60);
        // Unlike the Run and Load listeners, this path shows the progress dialog before starting
        // the worker.
        progressDlg.setVisible(true);
        t.start();
    }

    /**
     * Executes the various threads for the regionalization and load
     * regionalizationresult and the creation of a contiguity matrix.
     */
    public void run() {
        // Each branch runs one task on the worker thread; the first two restore the buttons and
        // replace t in finally, so an exception still leaves a startable thread.
        if (tasktype == REGIONALIZATION) {
            okButton.setEnabled(false);
            saveButton.setEnabled(false);
            loadButton.setEnabled(false);
            try {
                startRegionalization();
            } finally {
                progressBar.setIndeterminate(false);
                progressBar.setValue(100);
                progressDlg.setVisible(false);
                // A finished Thread cannot be restarted, so the next task needs a new one.
                t = new Thread(this);
                okButton.setEnabled(true);
                saveButton.setEnabled(true);
                loadButton.setEnabled(true);
            }
        } else if (tasktype == LOADREGION) {
            okButton.setEnabled(false);
            saveButton.setEnabled(false);
            loadButton.setEnabled(false);
            try {
                loadRegionalization();
            } finally {
                progressBar.setIndeterminate(false);
                progressBar.setValue(100);
                progressDlg.setVisible(false);
                t = new Thread(this);
                okButton.setEnabled(true);
                saveButton.setEnabled(true);
                loadButton.setEnabled(true);
            }
        } else if (tasktype == CREATECONTIGUITY) {
            // contiguitytype, set by makeAndSaveContiguity, selects the queen or rook builder.
            if (contiguitytype == QUEEN) {
                tempCtg = MapUtil.createContiguityMatrixQueen(contiguityShapes);
            } else if (contiguitytype == ROOK) {
                tempCtg = MapUtil.createContiguityMatrixRook(contiguityShapes);
            }

            progressBar.setIndeterminate(false);
            progressBar.setValue(100);
            progressDlg.setVisible(false);

            MyFileFilter filter = new MyFileFilter(new String[] { "ctg" });

            // Reuses the chooser from makeAndSaveContiguity with only the ctg filter offered.
            chooser.setDialogTitle("Save Contiguity File");
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(filter);

            int returnVal = chooser.showSaveDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                // ".ctg" is appended to the chosen path, so "regions" is saved as "regions.ctg".
                RegUtil.writeCCMatrixToFile(tempCtg, this.contigShapeIDs,
                        file.getAbsolutePath() + ".ctg");
            }

            t = new Thread(this);
        }
    }

    /***************************************************************************
     * generate new dataused (basic instances); update temp_dataused;
     * temp_datausedSmoothed;
     **************************************************************************/

    public void tempBasicInstanceGenearte(double[][] temp_cancer,
            double[][] temp_pop, float[] selWeight) {
        // Turns the given case and population arrays into rate instances, normalizes them, smooths
        // them when a smoother is active, and stores the results in temp_dataused and
        // temp_datausedSmoothed. An early return leaves both fields as they were.
        int n = dataoriginal.getInstSize();

        InstanceData[] instances = dataoriginal.getInstances();
        int sdlen = instancesToEntries.getSelectedDimensions().length;
        float[][] values = new float[n][sdlen];
        float[][] originalvals = new float[n][sdlen];
        float[][] smoothedValues = new float[n][sdlen];
        float[][] smoothedOriginalvals = new float[n][sdlen];

        double[][] cancer = new double[n][sdlen];
        double[][] population = new double[n][sdlen];

        double[][] tempvalues = new double[sdlen][];
        double[][] tempOrigValues = new double[sdlen][];
        double[] tempStdDev = new double[sdlen];
        int[] normVariable = instancesToEntries.getNormDimensions();

        // for non-normalized values, tempvalues and tempOrigValues are null.
        for (int d = 0; d < sdlen; d++) {
            // A normalizer index of -1 marks a dimension used as raw values; its rate arrays stay
            // null.
            if (normVariable[d] != -1) {
                tempvalues[d] = new double[n];

                for (int ins = 0; ins < n; ins++) {
                    double v1 = temp_cancer[ins][d];
                    double v2 = temp_pop[ins][d];
                    cancer[ins][d] = v1;
                    population[ins][d] = v2;

                    double rate;

                    if (!Double.isNaN(v1) && !Double.isNaN(v2)) {
                        // Zero population gives a rate of 0 instead of a division by zero; a NaN
                        // input gives a NaN rate.
                        if (Double.compare(v2, 0.0d) == 0) {
                            rate = 0;
                        } else {
                            rate = v1 / v2;
                        }
                    } else {
                        rate = Double.NaN;
                    }

                    tempvalues[d][ins] = rate;
                }

                tempOrigValues[d] = new double[n];
                // The raw rates are copied before tempvalues[d] is passed to normalizingData, so
                // tempOrigValues keeps the unnormalized rates.
                System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);

                double[] normalizingStdDev = dataoriginal.normalizingData(tempvalues[d]);

                // A null result aborts the whole rebuild, as the message says for values that are
                // all equal.
                if (normalizingStdDev == null) {
                    JOptionPane.showMessageDialog(
                            null,
                            "One of more set of normalized values should not be all equal. "
                                    + "\nPlease reselect normalizing variables or reselect variables to normalize.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                tempStdDev[d] = normalizingStdDev[1];
            }
        }

        BasicInstance[] data_cells = new BasicInstance[n];
        BasicInstance[] SmoothedDataCells = new BasicInstance[n];

        double[][] originalSmoothRate;
        double[][] normalizedSmoothRate;

        // Without a smoother the smoothed rates are plain copies of the normalized and original
        // rates.
        if (smoothID <= 0) {
            originalSmoothRate = new double[sdlen][n];
            normalizedSmoothRate = new double[sdlen][n];

            // directly use normalized and original rates
            for (int d = 0; d < sdlen; d++) {
                System.arraycopy(tempvalues[d], 0, normalizedSmoothRate[d], 0, n);
                System.arraycopy(tempOrigValues[d], 0, originalSmoothRate[d], 0, n);
            }
        } else {
            // update normalized smoothed rate
            smPanel.calSmootherRate(cancer, population);
            // With a smoother active, the smoother first recomputes rates from this call's cases
            // and population, then its results are read.
            originalSmoothRate = smPanel.getOriginalSmoothedRate(); // original
            normalizedSmoothRate = smPanel.getNormalizedlSmoothedRate();// normalized
        }

        int count = 0;
        boolean nullvalue = false;
        boolean[] ratetype = new boolean[sdlen];
        float[] rateDenominator = new float[sdlen];
        boolean[] smoothedratetype = new boolean[sdlen];
        float[] smoothedRateDenominator = new float[sdlen];

        try {
            // for every observation
            for (int ins = 0; ins < n; ins++) {
                nullvalue = false;

                // dim advances only at the end of the body, so the break below leaves the unit
                // part-filled and skipped.
                for (int dim = 0; dim < sdlen;) {
                    double v;
                    double originalv;
                    double vs;
                    double originalvs;

                    // Rate dimensions take their denominator from the observed instance, not from
                    // temp_pop.
                    if (normVariable[dim] != -1) {
                        ratetype[dim] = true;
                        smoothedratetype[dim] = false;
                        v = tempvalues[dim][ins]; // normalized
                        originalv = tempOrigValues[dim][ins]; // original
                        // Smoothed arrays are indexed per unit, like the rates above.
                        vs = normalizedSmoothRate[dim][ins]; // normalized
                        originalvs = originalSmoothRate[dim][ins]; // original
                        rateDenominator[dim] = (float) instances[ins].getOriginalElementValue(normVariable[dim]);
                    } else {
                        ratetype[dim] = false;
                        smoothedratetype[dim] = false;
                        v = temp_cancer[ins][dim];
                        originalv = temp_cancer[ins][dim];
                        vs = v;
                        originalvs = originalv;
                    }

                    // A unit with a NaN original value is dropped; count does not advance, so
                    // following units move up and the arrays end with unused slots.
                    if (Double.isNaN(originalv)) {
                        nullvalue = true;
                        break;
                    }

                    // Selection weights scale the normalized and smoothed values but not the
                    // original ones.
                    values[count][dim] = (float) (v * selWeight[dim]); // normalized rate
                    originalvals[count][dim] = (float) originalv;
                    smoothedValues[count][dim] = (float) (vs * selWeight[dim]); // smoothed;
                                                                                    // normalized;
                    smoothedOriginalvals[count][dim] = (float) originalvs; // smoothed; original;

                    dim++;
                }

                if (!nullvalue) {
                    // Unit and smoothed instances share the unit's original ID, the rate flags and
                    // the denominators.
                    data_cells[count] = new BasicInstance(n - 1,
                            instances[ins].getId(), values[count],
                            originalvals[count], ratetype, rateDenominator);
                    SmoothedDataCells[count] = new BasicInstance(n - 1,
                            instances[ins].getId(), smoothedValues[count],
                            smoothedOriginalvals[count], smoothedratetype,
                            rateDenominator);
                    count++;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();

            return;
        }

        // Assigned only when the loop finishes without an exception.
        temp_dataused = data_cells;
        temp_datausedSmoothed = SmoothedDataCells;
    }
}
