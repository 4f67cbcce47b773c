/*
 * Builds a Swing panel where the user picks, for each selected attribute of a data set, a
 * normalizing attribute, a weight and whether to smooth it, then turns those choices into weighted
 * rows for clustering. setDataInstances stores the data, contiguity and centroids, and
 * setSelectedDimensions then builds one control row per selected attribute plus the contiguity,
 * smoother and OK controls. The OK button (or optionsSet when driven from code) fills normVariable
 * and calls weightsSet. weightsSet computes rates, normalizes them, optionally smooths them
 * through SmootherUI, drops rows containing NaN, fills dataentries and notifies the registered
 * ChangeListeners. The calls must come in that order, and weightsSet does nothing until a
 * contiguity table exists.
 */
package edu.sc.geography.regionalization.tgisui;

import edu.sc.geography.SOM.DataEntries;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.SmootherUI;
import edu.sc.geography.util.MyFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jh9gpz.ai.neural.som_lvq.MtEntries;

/**
 * A custom panel for people to set the parameters used to cluster data, e.g. the
 * normalizing variables, weights, smoothing, and/or load the contiguity file.
 * 
 */

@SuppressWarnings("rawtypes")
public class DataInstancesToDataEntriesC extends JPanel {

    private static final long serialVersionUID = -6781584112258066242L;

    public boolean debug = false;

    public DataSetByInstances datainstances; // the original data

    /**
     * One cell per instance kept by weightsSet, carrying the weighted normalized values; rows with
     * a NaN raw value are absent, so positions need not match instance indices.
     */
    public BasicInstance[] data_cells;

    public DataEntries dataentries; // processed data which will be used in som
                                    // clustering

    public String[] attnames; // selected varibles

    public String[] allOrigAttNames; // all original attribute names

    public String[] origAttNames; // original selected attribute names

    /**
     * Attribute indices into the original data, one per selected variable, in the order passed to
     * setSelectedDimensions.
     */
    private int[] selectedDims; // selected dimensions in original data

    /**
     * Per selected variable, the attribute index of its normalizer, or -1 for none; rebuilt by the
     * OK button, optionsSet or setNormalizer.
     */
    private int[] normVariable; // normalizing variable

    /**
     * One row per kept instance: the normalized value of each variable multiplied by its weight.
     */
    public float[][] values;// values selected and processed in new data_instances.
    
    public float[][] originalvals;// original selected values in new data_instances.

    private float[] weights; // the weights for values

    public float[][] smoothedValues; // smoothed value * weight;
                                    
    public float[][] smoothedOriginalvals;// smoothed original values in new data_instances.

    public boolean[] ratetype; // ratetype = true means we use rates;

    /**
     * Refilled for every instance inside the row loop of weightsSet, so after a build it holds the
     * last instance's denominators.
     */
    public float[] rateDenominator; // rate denominators; 1 when no normalizer is selected

    private JTextField ctgPath;

    /**
     * One Hashtable per instance, supplied by setDataInstances or read by loadContiguity; while it
     * is null, weightsSet refuses to run.
     */
    protected Hashtable[] contiguity;

    /**
     * Minimum population read from the smoother panel when the smoother type is 1 or 2.
     */
    protected double EBSminPop;

    protected String contiguityFilename;

    /**
     * n by sdlen raw numerators handed to the smoother.
     */
    protected double[][] cancer;

    /**
     * Matching denominators: the normalizer value, or 1 when a variable has no normalizer.
     */
    protected double[][] population;

    public BasicInstance[] SmoothedDataCells;

    protected double[][] localEBSRate;

    protected double[][] globalEBSRate;

    /**
     * Indexed [variable][instance]; without a smoother it is a copy of the normalized, unsmoothed
     * rates.
     */
    public double[][] normalizedSmoothRate;

    /**
     * Indexed [variable][instance]; without a smoother it is a copy of the raw, unnormalized
     * rates.
     */
    public double[][] originalSmoothRate;

    /**
     * Copy-on-write list: add and remove replace the Vector rather than change it.
     */
    private transient Vector changeListeners;

    private JTextField[] weightFields = null;

    /**
     * Per-variable check boxes telling the smoother which variables to smooth; shown only while a
     * smoother tab other than the first is selected.
     */
    private JCheckBox[] smChcekBox;

    private JComboBox[] normVarOptions;

    /**
     * Set by setDataInstances so the contiguity button shows its red prompt instead of an earlier
     * file name.
     */
    private boolean filechanged = false;

    /**
     * Passed to RegUtil.readCCMatrix when a contiguity file is read.
     */
    HashMap<String, Integer> shapeIDtoIndex;

    /**
     * Coordinates passed on to the smoother together with the contiguity.
     */
    protected double[][] centroids;

    protected int sdlen;// number of selected dimensions

    protected SmootherUI smPanel;

    private JPanel mainPanel = new JPanel();

    private int smoothID;

    public boolean APIcontrol = false;

    private boolean[] smBoolean;

    /**
     * Creates an empty panel; its controls are built in setSelectedDimensions.
     */
    public DataInstancesToDataEntriesC() {
        // The outer panel takes the header labels at NORTH, the scrolling variable rows at CENTER
        // and the smoother and OK controls at SOUTH.
        this.setLayout(new BorderLayout());
        mainPanel.setLayout(new BorderLayout());
    }

    /**
     * Replaces the data source and clears the names and entries derived from the previous one;
     * setSelectedDimensions has to run afterwards, because the controls are sized by the selected
     * dimensions.
     */
    public void setDataInstances(DataSetByInstances data, Hashtable[] ctg, double[][] cen) {
        datainstances = data;

        /*
         * attnames need to be reset in case we had originally selected to cluster on different
         * variables
         */
        attnames = null;
        origAttNames = null;

        dataentries = null;
        allOrigAttNames = data.getAttNames();
        contiguity = ctg;
        this.centroids = cen;

        // Makes the next setSelectedDimensions show the load prompt on the contiguity button.
        filechanged = true;
    }

    /**
     * Rebuilds the whole panel for the given attribute indices, discarding any earlier controls
     * and settings.
     */
    public void setSelectedDimensions(int sd[]) {

        selectedDims = sd;
        sdlen = sd.length;

        attnames = new String[sd.length];
        origAttNames = new String[sd.length];

        String names[] = datainstances.getAttNames();
        int actuald = -1;
        // Names follow the order of sd; for example, sd = {3, 0} gives origAttNames = {names[3],
        // names[0]}.
        for (int i = 0; i < sdlen; i++) {
            actuald = sd[i];
            origAttNames[i] = names[actuald];
        }

        JPanel wpanel = new JPanel();
        wpanel.setLayout(new BorderLayout());
        // Each variable row is given 25 pixels of height.
        wpanel.setPreferredSize(new Dimension(280, 25 * (sdlen)));

        JPanel varPanel = new JPanel(new GridLayout(sdlen, 1));
        varPanel.setPreferredSize(new Dimension(100, 25 * sdlen));

        JPanel normalizerPanel = new JPanel(new GridLayout(sdlen, 1));

        JPanel weightPanel = new JPanel(new GridLayout(sdlen, 1));
        weightPanel.setPreferredSize(new Dimension(80, 25 * sdlen));

        weightFields = new JTextField[sdlen];

        wpanel.add(varPanel, BorderLayout.WEST);
        wpanel.add(weightPanel, BorderLayout.EAST);
        wpanel.add(normalizerPanel, BorderLayout.CENTER);

        smChcekBox = new JCheckBox[sdlen];

        String varNames[] = datainstances.getAttNames();
        // Slot 0 is a blank entry, so a combo box index equals the attribute index plus one: index
        // 0 means no normalizer and index 4 means attribute 3.
        String Variables[] = new String[varNames.length + 1];
        Variables[0] = "     ";

        for (int i = 1; i < Variables.length; i++) {
            Variables[i] = varNames[i - 1];
        }

        normVarOptions = new JComboBox[sdlen];

        JPanel pl;
        JLabel label1 = new JLabel(" SELECTED VARIABLES:");
        JLabel label4 = new JLabel(" [Variable/Normalizer] * Weight");

        pl = new JPanel(new GridLayout(3, 1));
        pl.add(label1);
        pl.add(new JLabel());
        pl.add(label4);

        for (int d = 0; d < sdlen; d++) {
            // When the same attribute is chosen twice, both slots point to one combo box and one
            // weight field, and the loop stops after building that single row.
            if (sdlen == 2 && sd[0] == sd[1])// the same variable selected twice shares
                                             // one set of controls.
            {
                weightFields[0] = new JTextField("1.0", 2);
                normVarOptions[0] = new JComboBox(Variables);

                varPanel.add(new JLabel(origAttNames[0] + " /", JLabel.RIGHT));
                normalizerPanel.add(normVarOptions[0]);
                weightPanel.add(new JLabel());

                weightFields[1] = weightFields[0];

                normVarOptions[1] = normVarOptions[0];
                smChcekBox[0] = new JCheckBox();
                smChcekBox[0].setSelected(true);

                smChcekBox[1] = new JCheckBox();
                smChcekBox[1].setSelected(true);

                break;

            }

            // Each row adds three components to weightPanel, and a GridLayout with a fixed row
            // count adds columns as needed, so every row shows the weight field, a spacer and the
            // smoothing check box.
            weightFields[d] = new JTextField("1.0", 2);
            normVarOptions[d] = new JComboBox(Variables);

            varPanel.add(new JLabel(origAttNames[d] + " /", JLabel.RIGHT));
            normalizerPanel.add(normVarOptions[d]);

            smChcekBox[d] = new JCheckBox();
            smChcekBox[d].setSelected(true);
            // Stays hidden until a smoother tab other than the first is chosen.
            smChcekBox[d].setVisible(false);
            smChcekBox[d].setToolTipText("select to be smoothed");

            weightPanel.add(weightFields[d]);
            weightPanel.add(new JLabel());
            weightPanel.add(smChcekBox[d]);

        }

        // this is just the panel for the contiguity
        ctgPath = new JTextField(" Need a contiguity file -->");
        ctgPath.setEditable(false);
        final JButton ctgButton = new JButton("<html><font color=red>Load Contiguity File</font></html>");
        // For the same data set, the button keeps showing the previously loaded file name.
        if (!filechanged)
            ctgButton.setText(contiguityFilename);
        ctgButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {

                // loadContiguity returns null on cancel or failure, and the button then shows the
                // prompt again.
                String temp = loadContiguity();
                contiguityFilename = temp;
                if (temp != null)
                    ctgButton.setText(temp);
                else
                    ctgButton.setText(" Need a contiguity file -->");
            }
        });
        ctgButton.setPreferredSize(new Dimension(150, 20));

        // the ok button check the consistency of the normalizing variable. and
        // set correct noramlizing variables index.
        // then call the function to calculate the normalized values.
        // get the smoothing parameters .then set the smoother, and smoothing the data.
        final JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Combo index minus one, so the blank entry becomes -1.
                normVariable = new int[sdlen];

                boolean norm_flag = true;

                for (int d = 0; d < sdlen; d++) {

                    normVariable[d] = normVarOptions[d].getSelectedIndex() - 1;
                    if (normVariable[d] == -1)
                        norm_flag = false;

                }

                int ins;
                InstanceData[] instances = datainstances.getInstances();

                // Any normalizer value below 1e-7 (zero or negative) stops the action with a
                // warning before any state is changed.
                for (int d = 0; d < sdlen; d++) {

                    for (ins = 0; ins < datainstances.getInstSize(); ins++) {
                        if (normVariable[d] != -1) {
                            double tempV = instances[ins].getOriginalElementValue(normVariable[d]);
                            if (tempV < 1e-7) {
                                JOptionPane.showMessageDialog(null, "The numbers of normalizer "
                                        + Variables[normVariable[d] + 1] + " you selected contain non-positive numbers.\n"
                                        + "Please select again.", "Warning", JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }
                    }
                }

                // Type 1 also requires every selected variable to be non-negative; both type 1 and
                // type 2 ask for confirmation when the minimum population is 0.
                int smoothID = smPanel.getSmootherType();
                if (smoothID == 1) {
                    EBSminPop = smPanel.getEBSminPop();
                    for (int d = 0; d < sdlen; d++) {

                        for (ins = 0; ins < datainstances.getInstSize(); ins++) {
                            if (selectedDims[d] != -1) {
                                double tempV = instances[ins].getOriginalElementValue(selectedDims[d]);
                                if (tempV < 0) {
                                    JOptionPane.showMessageDialog(null, "The numbers of variable "
                                            + Variables[selectedDims[d] + 1] + " you selected contain negative numbers.\n"
                                            + "Please select again OR choose Kernel Smoother.", "Warning", JOptionPane.WARNING_MESSAGE);
                                    return;
                                }
                            }
                        }
                    }
                    // The cast truncates, so a minimum population of 0.5 also counts as 0; any
                    // answer other than YES (index 0) cancels.
                    if ((int) EBSminPop == 0) {
                        int ok = JOptionPane.showConfirmDialog(null, "Minimum population constraint used for smoothing data is 0.\n"
                                + "We will only use the neighbors to smooth data.\n" + "Do you want to continue?", "Confirmation", JOptionPane.YES_NO_OPTION);
                        if (ok != 0)
                            return;
                    }
                } else if (smoothID == 2) {
                    EBSminPop = smPanel.getEBSminPop();
                    if ((int) EBSminPop == 0) {
                        int ok = JOptionPane.showConfirmDialog(null, "Minimum population constraint used for smoothing data is 0.\n"
                                + "We will only use the neighbors to smooth data.\n" + "Do you want to continue?", "Confirmation", JOptionPane.YES_NO_OPTION);
                        if (ok != 0)
                            return;
                    }
                }

                // Validation has passed, so the tab of the smoother in use is marked before the
                // data are built.
                smPanel.setTabColor(smoothID);

                weightsSet();

            }
        });

        // mainPanel survives rebuilds, so its old variable rows are removed first.
        mainPanel.removeAll();
        mainPanel.add(wpanel, BorderLayout.CENTER);
        JPanel p = new JPanel(new FlowLayout());
        p.add(mainPanel);

        JScrollPane sp = new JScrollPane(p);

        this.removeAll();

        // this is just the panel for the contiguity
        JPanel p2_upper = new JPanel(new GridLayout(1, 2));

        p2_upper.add(ctgPath);
        p2_upper.add(ctgButton);
        p2_upper.setPreferredSize(new Dimension(250, 5));

        okButton.setPreferredSize(new Dimension(320, 20));

        // The same array, with its first slot relabelled, is handed to SmootherUI after the combo
        // boxes have been built from it.
        Variables[0] = " # of features(e.g., counties)";
        smPanel = new SmootherUI(Variables);
        smPanel.setPreferredSize(new Dimension(320, 70));

        // Tab 0 hides the smoothing check boxes and any other tab shows them.
        JTabbedPane tabbedPane = smPanel.getTabbedPane();
        // add tab change listener
        tabbedPane.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {

                JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
                int index = sourceTabbedPane.getSelectedIndex();
                boolean flag = false;
                if (index > 0) {
                    flag = true;
                }
                for (int i = 0; i < smChcekBox.length; i++)
                    smChcekBox[i].setVisible(flag);
            }
        });

        JPanel p2 = new JPanel();
        p2.add(smPanel, BorderLayout.NORTH);
        p2.add(okButton, BorderLayout.SOUTH);
        p2.setPreferredSize(new Dimension(320, 100));

        this.add(pl, BorderLayout.NORTH);
        this.add(sp, BorderLayout.CENTER);
        this.add(p2, BorderLayout.SOUTH);
        this.validate();
        this.repaint();

        // Later rebuilds with the same data keep the loaded file name on the button.
        filechanged = false;
    }

    /**
     * Asks for a contiguity file and fills one Hashtable per instance through
     * RegUtil.readCCMatrix; it returns the bare file name, or null on cancel or error.
     */
    protected String loadContiguity() {

        // Filter for contiguity files
        MyFileFilter ctgfilter = new MyFileFilter("ctg", "contiguity file in comma separated file format");

        chooser.setDialogTitle("Please choose the Contiguity file (.ctg)");
        chooser.setFileFilter(ctgfilter);

        // In response to a button click:
        int returnVal = chooser.showOpenDialog(this);

        // On cancel, the current contiguity table is left as it is.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File fileCtg = chooser.getSelectedFile();
        // The table is allocated before reading, so a failed read ends with contiguity set to null
        // rather than the earlier table.
        contiguity = new Hashtable[datainstances.getInstSize()];

        try {
            RegUtil.readCCMatrix(contiguity, fileCtg.getAbsolutePath(), shapeIDtoIndex);
        } catch (Exception e1) {
            JOptionPane.showMessageDialog(this, "Cannot open the contiguity file: " + fileCtg.getAbsolutePath());
            e1.printStackTrace();
            contiguity = null;
            return null;
        }
        return fileCtg.getName();

    }

    /**
     * A single chooser is reused, so each dialog opens in the directory used last.
     */
    JFileChooser chooser = new JFileChooser();

    public int[] getSelectedDimensions() {
        return selectedDims;
    }

    // get the selected varibles' corresponding normalizing variable index, see
    // normVariable[]
    public int[] getNormDimensions() {
        return normVariable;
    }

    public float[] getWeights() {
        return weights;
    }

    /**
     * Counterpart of the OK button for callers in code: it sets the controls and normVariable
     * directly and skips the normalizer and population checks. Each array needs at least sdlen
     * entries, and smoothID, ctlIdx and ctl go to smPanel.setPara.
     */
    public void optionsSet(int norVarIdx[], float weights[], boolean[] smBoolean, int smoothID, int ctlIdx, double ctl) {// for
                                                                                                                        // API
        normVariable = new int[sdlen];
        for (int d = 0; d < sdlen; d++) {
            weightFields[d].setText(Float.toString(weights[d]));
            // A negative index leaves the combo box unchanged, but the negative value is still
            // stored in normVariable.
            if (norVarIdx[d] >= 0)
                normVarOptions[d].setSelectedIndex(norVarIdx[d] + 1);

            normVariable[d] = norVarIdx[d];
            smChcekBox[d].setSelected(smBoolean[d]);
        }

        smPanel.setPara(smoothID, ctlIdx, ctl);
        weightsSet();

    }

    // builds the weighted, normalized and smoothed data entries from the current options
    public void weightsSet()

    {
        // This check applies even when no smoother is selected.
        if (contiguity == null) {

            JOptionPane.showMessageDialog(this, "Please load a contiguity matrix first.", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int d = 0;
        int ins;

        int n = datainstances.getInstSize();

        int actuald = -1;

        double rate;
        double[][] tempvalues;
        double[][] tempOrigValues;

        InstanceData[] instances = datainstances.getInstances();
        int smoothID = smPanel.getSmootherType();

        values = new float[n][sdlen];
        originalvals = new float[n][sdlen];
        smoothedValues = new float[n][sdlen];
        smoothedOriginalvals = new float[n][sdlen];
        cancer = new double[n][sdlen];
        population = new double[n][sdlen];
        tempvalues = new double[sdlen][];
        tempOrigValues = new double[sdlen][];

        double[] tempStdDev = new double[sdlen];

        // the weights need to be process before use
        weights = new float[sdlen];

        for (d = 0; d < sdlen; d++) {
            attnames[d] = origAttNames[d];

            try {
                // A non-numeric weight stops the build before dataentries is replaced and before
                // listeners are notified.
                weights[d] = Double.valueOf(weightFields[d].getText()).floatValue();
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(null, "The weight of " + attnames[d] + " is not a number.\nPlease enter it again.",
                        "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            }

            if (normVariable[d] != -1) // if the users have selected a normalizing variable
            {

                // Display name becomes "variable/normalizer".
                attnames[d] += "/" + datainstances.getAttNames()[normVariable[d]];
                System.out.println(attnames[d]);
                tempvalues[d] = new double[n];

                for (ins = 0; ins < n; ins++) {

                    double v1 = instances[ins].getOriginalElementValue(selectedDims[d]);
                    double v2 = instances[ins].getOriginalElementValue(normVariable[d]);

                    cancer[ins][d] = v1;
                    population[ins][d] = v2;

                    if (!(Double.isNaN(v1) || Double.isNaN(v2))) {
                        // A zero denominator gives rate 0 and a NaN input gives NaN; for example,
                        // 12 over 4000 gives 0.003.
                        if ((Double.compare(v2, 0.0)) == 0)// in case the denomiator is 0.
                            rate = 0.0;
                        else
                            rate = v1 / v2;
                    } else {
                        rate = Double.NaN;
                    }
                    tempvalues[d][ins] = rate;
                } // end of 'for' of instance

                tempOrigValues[d] = new double[n];
                // tempvalues[d] is passed to normalizingData and later read as normalized values,
                // so the raw rates are copied out first.
                System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);

                // # # # # the tempvalues contain "rates" # # # #
                // we need to normalize rates before smoothing.
                double[] normalizingStdDev = datainstances.normalizingData(tempvalues[d]);
                // A null result, for example when every value is equal, aborts the whole build.
                if (normalizingStdDev == null) {
                    JOptionPane.showMessageDialog(null, "One of more set of normalized values should not be all equal. \n"
                            + "Please reselect normalizing variables or reselect variables to normalize.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                tempStdDev[d] = normalizingStdDev[1];
            }

            else {
                attnames[d] = origAttNames[d];

                System.out.println(attnames[d]);
                tempvalues[d] = new double[n];
                // A denominator of 1 lets the smoother treat the raw value as a rate over one
                // unit.
                double v2 = 1;
                if (smoothID == 2)
                    v2 = 1.0;
                for (ins = 0; ins < n; ins++) {
                    double v1 = instances[ins].getOriginalElementValue(selectedDims[d]);

                    cancer[ins][d] = v1;
                    population[ins][d] = v2;

                    if (!(Double.isNaN(v1) || Double.isNaN(v2))) {
                        rate = v1;
                    } else {
                        rate = Double.NaN;
                    }
                    tempvalues[d][ins] = rate;
                } // end of 'for' of instance

                tempOrigValues[d] = new double[n];
                System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);
                double[] normalizingStdDev = datainstances.normalizingData(tempvalues[d]);
                if (normalizingStdDev == null) {
                    JOptionPane.showMessageDialog(null, "One of more set of normalized values should not be all equal. \n"
                            + "Please reselect normalizing variables or reselect variables to normalize.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                tempStdDev[d] = normalizingStdDev[1];
            }
        } // end of variable

        data_cells = new BasicInstance[n];
        SmoothedDataCells = new BasicInstance[n];
        // calculate the smoothed rates
        boolean[] smBoolean = new boolean[smChcekBox.length];
        int i = 0;
        for (i = 0; i < smChcekBox.length; i++)
            smBoolean[i] = smChcekBox[i].isSelected();

        // No smoother is chosen: the smoothed arrays become copies of the unsmoothed normalized
        // and raw rates.
        if (smoothID <= 0) {
            originalSmoothRate = new double[sdlen][n];
            normalizedSmoothRate = new double[sdlen][n];
            for (i = 0; i < sdlen; i++) {
                System.arraycopy(tempvalues[i], 0, normalizedSmoothRate[i], 0, n);
                System.arraycopy(tempOrigValues[i], 0, originalSmoothRate[i], 0, n);
            }
        } else {
            // The smoother must be given the current numerators, denominators, contiguity and
            // centroids before it computes the rates.
            smPanel.setSmoother(cancer, population, datainstances, contiguity, centroids);
            smPanel.calSmootherRate(smBoolean);
            originalSmoothRate = smPanel.getOriginalSmoothedRate();
            normalizedSmoothRate = smPanel.getNormalizedlSmoothedRate();
        }

        // values = normalized value times its weight
        // smoothedValues = smoothed value times its weight
        // data_cells hold the normalized values
        // SmoothedDataCells hold the smoothed values

        ins = 0;
        int count = 0;
        int dim = 0;
        boolean nullvalue = false;

        ratetype = new boolean[sdlen];// we use rates

        rateDenominator = new float[sdlen];

        boolean[] smoothedratetype = new boolean[sdlen];// we use non-rates

        float[] smoothedRateDenominator = new float[sdlen];// we use non-rates

        // print out

        for (d = 0; d < sdlen; d++) {
            System.out.println(selectedDims[d] + ": " + attnames[d] + "\t weight = " + weights[d]);
        }

        ins = 0;
        try {
            // count is the next free output row. A row with NaN in any raw value is dropped, and
            // its partial writes are overwritten by the next kept instance; for example, with 5
            // instances and instance 2 NaN, instance 3 fills row 2 and count ends at 4.
            for (ins = 0; ins < n; ++ins) {
                nullvalue = false;
                for (dim = 0; dim < sdlen; ++dim) {
                    // Every variable is marked as a rate for the normalized cells and as a
                    // non-rate for the smoothed cells, whether or not it has a normalizer.
                    ratetype[dim] = true;
                    smoothedratetype[dim] = false;
                    double v = tempvalues[dim][ins];
                    double originalv = tempOrigValues[dim][ins];
                    double vs = normalizedSmoothRate[dim][ins];
                    double originalvs = originalSmoothRate[dim][ins];

                    if (normVariable[dim] != -1) {
                        rateDenominator[dim] = (float) instances[ins].getOriginalElementValue(normVariable[dim]);
                    } else
                        rateDenominator[dim] = 1.0f;
                    if (Double.isNaN(originalv)) {
                        nullvalue = true;
                        break;
                    }

                    values[count][dim] = (float) (v * weights[dim]);
                    originalvals[count][dim] = (float) originalv;
                    smoothedValues[count][dim] = (float) (vs * weights[dim]);
                    smoothedOriginalvals[count][dim] = (float) originalvs;

                }

                if (!nullvalue) {
                    // Every cell receives n - 1 and the same ratetype and rateDenominator array
                    // objects.
                    data_cells[count] = new BasicInstance(n - 1, instances[ins].getId(), values[count], originalvals[count], ratetype, rateDenominator);
                    SmoothedDataCells[count] = new BasicInstance(n - 1, instances[ins].getId(), smoothedValues[count], smoothedOriginalvals[count],
                            smoothedratetype, smoothedRateDenominator);
                    count++;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        // Shrinks the value arrays and cell arrays to the rows actually kept, so dataentries sees
        // only complete instances.
        if (count < n) {
            // For example, 5 instances with one dropped leave 4 rows in each array.
            float[][] temp = new float[count][sdlen];
            System.arraycopy(values, 0, temp, 0, count);
            values = temp;

            temp = new float[count][sdlen];
            System.arraycopy(originalvals, 0, temp, 0, count);
            originalvals = temp;

            temp = new float[count][sdlen];
            System.arraycopy(smoothedValues, 0, temp, 0, count);
            smoothedValues = temp;

            temp = new float[count][sdlen];
            System.arraycopy(smoothedOriginalvals, 0, temp, 0, count);
            smoothedOriginalvals = temp;

            BasicInstance[] smCells = new BasicInstance[count];
            System.arraycopy(SmoothedDataCells, 0, smCells, 0, count);
            SmoothedDataCells = smCells;

            BasicInstance[] cells = new BasicInstance[count];
            System.arraycopy(data_cells, 0, cells, 0, count);
            data_cells = cells;
        }

        // Only the weighted normalized values go into dataentries; the smoothed values are
        // reachable only through the smoothed arrays and cells.
        dataentries = new DataEntries();
        dataentries.setVectors(values);

        // Listeners hear about a build only after it succeeds; every earlier return skips this
        // notification.
        fireStateChanged(new ChangeEvent(this));

    }

    public DataEntries getDataEntries() {
        return dataentries;
    }

    public double getEBSMinPop() {
        return EBSminPop;
    }

    public BasicInstance[] getDataCells() {
        return data_cells;
    }

    public BasicInstance[] getSmoothedDataCells() {
        return SmoothedDataCells;
    }

    public float[][] getValues() {

        return values;
    }

    public float[][] getOriginalValues() {
        return originalvals;
    }

    public boolean[] getRateType() {
        return ratetype;
    }

    public float[] getRateDenominator() {
        return rateDenominator;
    }

    /**
     * Returns the same DataEntries object, typed as MtEntries.
     */
    public MtEntries getMtEntries() {
        return dataentries;
    }

    public String[] getAttNames() {
        return attnames;
    }

    public Hashtable[] getcontiguity() {
        return contiguity;
    }

    public String getContiguityFilename() {
        return contiguityFilename;
    }

    /**
     * The clone is changed and then swapped in, so a fireStateChanged already running keeps
     * iterating over the old Vector.
     */
    public synchronized void removeChangeListener(javax.swing.event.ChangeListener l) {
        if (changeListeners != null && changeListeners.contains(l)) {
            @SuppressWarnings("unchecked")
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
    }

    /**
     * The Vector is created on first use, and a listener that is already registered is not added a
     * second time.
     */
    public synchronized void addChangeListener(javax.swing.event.ChangeListener l) {
        @SuppressWarnings("unchecked")
        Vector v = changeListeners == null ? new Vector(2) : (Vector) changeListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }

    /**
     * Takes a reference to the current Vector and calls each listener on the caller's thread, in
     * the order they were added.
     */
    protected void fireStateChanged(javax.swing.event.ChangeEvent e) {
        if (changeListeners != null) {
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ChangeListener p = (ChangeListener) listeners.elementAt(i);
                p.stateChanged(e);
            }
        }
    }

    /**
     * Ignored unless the array lengths match and every attribute name matches, either as the same
     * reference or by equals; normVariable must already exist, from the OK button or optionsSet.
     */
    public void setNormalizer(int normalizerIdx[], String attNames[]) {
        if (normalizerIdx.length != normVariable.length || attNames.length != this.allOrigAttNames.length)
            return;
        for (int i = 0; i < attNames.length; i++)
            if (attNames[i] != this.allOrigAttNames[i] && (attNames[i] == null || !attNames[i].equals(this.allOrigAttNames[i])))
                return;

        // The caller's array itself is stored, so later changes made by the caller show up here.
        normVariable = normalizerIdx;

        // normalizerIdx is read by selected dimension; combo index is the attribute index plus one.
        for (int i = 0; i < selectedDims.length; i++)
            normVarOptions[i].setSelectedIndex(normalizerIdx[i] + 1);

    }

    /**
     * Same array as getNormDimensions returns.
     */
    public int[] getNormalizerInx() {
        return normVariable;
    }

    /**
     * Read live from the smoother panel rather than from the last build.
     */
    public int getSmootherType() {
        return smPanel.getSmootherType();
    }

}// end of class
