package edu.sc.geography.regionalization.ui;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.Map;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.map.data.LineComponent;
import edu.sc.geography.map.data.LineSegment;
import edu.sc.geography.map.data.ShapeSimplifier;
import edu.sc.geography.regionalization.ALKDynamicRegionalization;
import edu.sc.geography.regionalization.CLKDynamicRegionalization;
import edu.sc.geography.regionalization.MSTDynamicRegionalization;
import edu.sc.geography.regionalization.PartitionSimilarity;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.WARDRegionalizationModularity;
import edu.sc.geography.regionalization.art.PureClusteringTreePartition;
import edu.sc.geography.regionalization.art.TreePartitionFTArt;
import edu.sc.geography.regionalization.art.TreePartitionNodeFTArt;
import edu.sc.geography.regionalization.si.ExpectationSI;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW_Adjusted;
import edu.sc.geography.regionalization.si.ExpectationSI_FLOW_Symmetric_Adj;
import edu.sc.geography.regionalization.si.ExpectationSI_POP;
import edu.sc.geography.regionalization.si.IPFP;
import edu.sc.geography.regionalization.si.MeasureSI;
import edu.sc.geography.regionalization.si.MeasureSI_EDGERATIO;
import edu.sc.geography.regionalization.si.MeasureSI_EVEN_SIZE;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY_Compactness;
import edu.sc.geography.regionalization.si.MeasureSI_MODULARITY_CompactnessBachi;
import edu.sc.geography.regionalization.si.MeasureSI_RAW;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.MyFileFilter;
import edu.sc.geography.util.NoiseGenerator;
import edu.sc.geography.util.SystemOutputNonstatic;
import edu.sc.geography.util.findDataFolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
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
import java.util.Random;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The panel is its own Runnable, so a worker task reads whatever fields the event handler set just
 * before t.start(), tasktype above all.
 */
public class RegionalizationPlusUI extends JPanel implements Runnable {

	private static final long serialVersionUID = 1L;
	/**
	 * Parent frame, used as owner of every dialog, as the source of unit areas and the
	 * pureClustering flag, and to bring the message panel to the front.
	 */
	protected REDCAPlus redcaplus;
	protected DataSetByInstances dataoriginal; /*
												 * The original data before
												 * normalization.
												 */

	protected float[][] flowmatrix; /*
									 * The flow data entered by the user or
									 * synthesized.
									 */

	Hashtable[] contiguity; // A sparse contiguity matrix of shapes.

	/**
	 * After a successful load this refers to the same array as contiguity, not a copy; the
	 * stability test uses it to put the full-data contiguity back after each subsample.
	 */
	Hashtable[] contiguity_backup;

	/**
	 * May be null; then setData offers no population expectation, and the stability test refuses
	 * to start.
	 */
	protected float[] population;

	/**
	 * Per-unit control values compared against minpop; all ones when " # of features" is chosen,
	 * so the threshold then counts units. Allocated only on the first setData, so callers that
	 * change the unit count must reallocate it.
	 */
	protected double[] controlpopulation;
	/**
	 * The Ward method in regMethods receives this same instance at construction; changeMeasure
	 * keeps the two in step when the user picks another measure.
	 */
	protected MeasureSI measure = new MeasureSI_MODULARITY();; // A measure

	// calculator
	// instance to give
	// similarity/dissimilarities
	// between cases.

	protected int maxNumOfRegions = 10; // max number of regions

	/**
	 * Inclusive minimum of the summed control variable per region, parsed from minpopfield and
	 * reset to 0 when the text does not parse.
	 */
	protected float minpop = 0.f;
	/**
	 * Codes for contiguitytype, chosen in makeAndSaveContiguity and read by run to pick queen or
	 * rook adjacency.
	 */
	static public int QUEEN = 0;
	static public int ROOK = 1;
	/**
	 * testType codes for stabillityTestGeneral; any value other than RESAMPLING takes the noising
	 * branch.
	 */
	static public int NOISING = 10;
	static public int RESAMPLING = 20;

	// graph
	// theorectic
	// regionalization
	// algorithms to
	// be used.
	String[] contiguityNames = new String[] { "Queen", "Rook" };
	/**
	 * Items of regOptions; only the Ward entry depends on the current measure.
	 */
	Regionalization[] regMethods = { new ALKDynamicRegionalization(),
			new CLKDynamicRegionalization(),
			new MSTDynamicRegionalization(),
			new WARDRegionalizationModularity(measure)
	};

	/**
	 * Expectation models shown in exOptions; filled in setData, with the population model added
	 * only when population is present.
	 */
	ExpectationSI[] exMeasures;

	/**
	 * Selected row of popOptions; 0 is the feature-count entry, and row k reads attribute k-1.
	 */
	protected int popIdx;

	protected Regionalization regMethod;

	protected JComboBox popOptions;

	protected JComboBox regOptions;

	protected JComboBox exOptions;

	protected JTextField maxkfield;

	protected JTextField minpopfield;

	protected JTextField ctgPath;

	protected JButton okButton;

	protected JButton saveButton;

	protected JButton loadButton;

	protected JCheckBox tabuBox;

	protected JCheckBox trueHierarchyBox;

	String[] wtOptions = new String[] { "Population (if assigned)",
			"Marginal Flows" };

	/**
	 * Weighting choice for random noise; its items are the very String objects of wtOptions, which
	 * lets the OK handler compare them by reference.
	 */
	JComboBox popWeighted_ran = new JComboBox<>(wtOptions);

	protected int[][] regionalizationResult; /*
											 * Resulting regionalization in the
											 * form of indication arrays.
											 */

	protected double[] measureReduction; // Measure reduction at each split for

	// the user to analyze.

	protected RegionPlusExplorerMV re = new RegionPlusExplorerMV(this);

	protected Shape[] shapes; /* Shapes of units. */

	/**
	 * Total measure per level from TreePartitionFTArt; not updated by the pure-clustering path.
	 */
	protected double modularities[];

	protected Map map; /* The map panel. */

	/**
	 * reset() sets this back to true so the next setData rebuilds the form after removeAll.
	 */
	protected boolean firsttime = true; /*
										 * A flag determines if this is the
										 * first time a data is input.
										 */

	protected static boolean applyTrueHierarchy = true;

	/**
	 * Single worker thread. A Java thread can be started only once, so every task ends by
	 * replacing t, and the isAlive checks keep a second task from starting meanwhile.
	 */
	Thread t = new Thread(this);

	/**
	 * Task code set by an event handler just before t.start(); run dispatches on it.
	 */
	protected int tasktype;

	protected int contiguitytype;

	/**
	 * Task codes for tasktype. LOADREGION is also passed on to TreePartitionFTArt as a constructor
	 * argument.
	 */
	protected static int REGIONALIZATION = 111;
	protected static int LOADREGION = 222;
	protected static int CREATECONTIGUITY = 333;
	protected ShapeFile contiguityshp;

	protected Shape[] contiguityShapes;

	/**
	 * Adjacency matrix, featureCnt by featureCnt, built on the worker thread and written to a .ctg
	 * file.
	 */
	protected boolean[][] tempCtg;

	protected JDialog progressDlg;

	protected JProgressBar progressBar;

	protected String[] shapeIDs;

	/**
	 * Maps a shape ID string to its row in flowmatrix, shapes and the attribute table; used to
	 * place contiguity rows and loaded region rows.
	 */
	protected HashMap<String, Integer> shapeIDtoIndex;

	/**
	 * IDs of the shapefile chosen for contiguity building, in feature order, written alongside
	 * tempCtg.
	 */
	protected String[] contigShapeIDs;

	SystemOutputNonstatic output = new SystemOutputNonstatic();

	/**
	 * Boundary components: each one is a run of consecutive shared edges between one unit and one
	 * neighbour, with its total length; the compactness measures use them.
	 */
	protected ArrayList<LineComponent> lineCom;

	protected int[][] shapeComponents;// this array records the connected-line

	// components for each shapes

	private double[] area;

	/**
	 * One centroid per unit, computed from the unit shapes in setData.
	 */
	private double[][] unitCentroids;

	/**
	 * Copy of the caller's flow matrix for the stability test; restored through setData after
	 * every sample or noise trial.
	 */
	float[][] flowmatrix_backup;

	/**
	 * Builds no widgets; the form is created on the first setData call.
	 */
	public RegionalizationPlusUI(REDCAPlus redcaplus) {
		this.redcaplus = redcaplus;

	}


	/**
	 * Clears the widgets and drops contiguity and population, so the next setData starts over and
	 * must be followed by a new contiguity load.
	 */
	protected void reset() {
		removeAll();
		contiguity = null;
		population = null;
		firsttime = true;
	}

	public RegionPlusExplorerMV getExplorer() {
		return re;
	}

	/**
	 * Does nothing unless both flowMatrix and dataOriginal are non-null. All arrays must share one
	 * unit order: row i of the flow matrix, shape i, population i and instance i describe the same
	 * unit. Later calls only swap data; the widgets built the first time are kept.
	 */
	public void setData(float[][] flowMatrix, DataSetByInstances dataOriginal,
			Map mM, Shape[] shapes, float[] Population, String[] shapeIDs,
			HashMap<String, Integer> shapeIDtoIndex) {
		if (flowMatrix != null && dataOriginal != null) {
			flowmatrix = flowMatrix;

			dataoriginal = dataOriginal;

			map = mM;

			this.shapes = shapes; // shapes of all the unit in the

			// original
			// shape file

			this.shapeIDs = shapeIDs;

			this.shapeIDtoIndex = shapeIDtoIndex;

			population = Population;

			// Each Shape is wrapped in an Area so that MapUtil.getCentroids can compute one
			// centroid per unit.
			int aa = this.shapes.length;
			Area[] shapesAsArea = new Area[aa];
			for (int i = 0; i < aa; i++) {
				shapesAsArea[i] = new Area(this.shapes[i]);
			}
			unitCentroids = MapUtil.getCentroids(shapesAsArea);

			// Unit areas come from the parent frame, not from the shapes passed in.
			area=redcaplus.area;

			// Must run before the form is built, because the compactness measures created below
			// take lineCom and shapeComponents from this call.
			getShapeComponents(shapes);

			if (firsttime) {

				// Sized from the first flow matrix; later setData calls with another unit count
				// leave it unchanged.
				controlpopulation = new double[flowmatrix.length];

				Arrays.fill(controlpopulation, 1.0);

				ctgPath = new JTextField("Need a contiguity file -->");
				ctgPath.setEditable(false);
				ctgPath.setPreferredSize(new Dimension(160, 20));

				JButton ctgButton = new JButton(
						"<html><font color=red>Load Congtiguity File</font></html>");
				// Clears the explorer, then loads; the path field shows the chosen file name, or
				// the prompt again when loading is cancelled or fails.
				ctgButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						re.removeAll();
						String temp = loadContiguity();
						if (temp != null) {
							ctgPath.setText(temp);
						} else {
							ctgPath.setText("Need a contiguity file -->");
						}
					}

				});
				regOptions = new JComboBox(regMethods);
				regOptions.setSelectedIndex(0);

				// The population expectation is offered only when population values exist, because
				// it needs them.
				if (population == null) {
					exMeasures = new ExpectationSI[] {
							new ExpectationSI_FLOW_Adjusted(),
							new ExpectationSI_FLOW_Symmetric_Adj(),
							new ExpectationSI_FLOW() };
				} else {
					exMeasures = new ExpectationSI[] {
							new ExpectationSI_FLOW_Adjusted(),
							new ExpectationSI_FLOW_Symmetric_Adj(),
							new ExpectationSI_FLOW(), new ExpectationSI_POP() };
				}

				exOptions = new JComboBox(exMeasures);
				exOptions.setSelectedIndex(0);

				// One slot longer than the attribute list, so attribute k sits at combo index k+1
				// behind the feature-count entry.
				String[] variables = new String[dataOriginal.getDimSize() + 1];

				variables[0] = " # of features";

				System.arraycopy(dataOriginal.getAttNames(), 0, variables, 1,
						variables.length - 1);

				popOptions = new JComboBox(variables);
				popOptions.setSelectedIndex(0);

				minpopfield = new JTextField(Integer.toString(0));
				JLabel minpoplabel = new JLabel(" Control Threshold (incl.): ");

				// The two compactness measures keep the line components, areas and centroids of
				// the first setData; later data swaps do not rebuild them.
				JComboBox measureOptions = new JComboBox(
						new MeasureSI[] { new MeasureSI_MODULARITY(),
								new MeasureSI_MODULARITY_Compactness(lineCom,
										area, shapeComponents),
								new MeasureSI_MODULARITY_CompactnessBachi(
										lineCom, area, shapeComponents,
										unitCentroids),
								new MeasureSI_RAW(), new MeasureSI_EDGERATIO(),
								new MeasureSI_EVEN_SIZE() });
				measureOptions.setSelectedIndex(0);
				// Picking a measure routes through changeMeasure, so the field and the Ward method
				// stay in step.
				measureOptions.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						JComboBox cb = (JComboBox) e.getSource();
						MeasureSI meaure = (MeasureSI) cb.getSelectedItem();
						changeMeasure(meaure);

					}
				});

				maxkfield = new JTextField(Integer.toString(maxNumOfRegions));
				JLabel maxklabel = new JLabel(" Max # of Regions: ");

				okButton = new JButton("Run...");
				okButton.setForeground(Color.red);
				okButton.setFont(new Font("Times New Roman", Font.BOLD, 14));

				// Logs the chosen settings to the message board, then starts the worker with
				// REGIONALIZATION; the isAlive guard keeps a running task from being started
				// twice.
				okButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (t.isAlive()) {

							JOptionPane.showMessageDialog(null,
									"One thread is running. Please wait.");
							return;

						}

						SystemOutputNonstatic.messageBoard.setText("");

						redcaplus.makeSystemMessagePanelTop();

						output.println("Expectation: "
								+ exOptions.getSelectedItem());
						output.println("Measure: "+measure);

						output.println("Using Tabu: "
								+ tabuBox.isSelected());

						output.println("Using Hierarchical Expectation: "
								+ applyTrueHierarchy);

						output.println();

						tasktype = REGIONALIZATION;
						progressDlg = new JDialog(redcaplus,
								"Aggregating shapes...");
						progressBar = new JProgressBar(0, 100);
						progressBar.setIndeterminate(true);
						progressDlg.add(progressBar);

						progressDlg.setBounds(300, 300, 400, 60);
						t.start();

					}

				});

				saveButton = new JButton("Save...");
				saveButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						saveRegionalization();

					}

				});

				// Runs the file chooser and CSV parsing on the worker through the LOADREGION task.
				loadButton = new JButton("Load...");
				loadButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {

						if (t.isAlive()) {

							JOptionPane.showMessageDialog(null,
									"One thread is running. Please wait.");
							return;

						}

						tasktype = LOADREGION;
						progressDlg = new JDialog(redcaplus,
								"Aggregating shapes...");
						progressBar = new JProgressBar(0, 100);
						progressBar.setIndeterminate(true);
						progressDlg.add(progressBar);

						progressDlg.setBounds(300, 300, 400, 60);
						t.start();

					}

				});

				// stopping rule 1 is used with tabu, 2 without
				TreePartitionNodeFTArt.stoppingRule = 1;
				// Toggling the box switches the static stopping rule of TreePartitionNodeFTArt, so
				// it affects every partition that starts afterwards.
				tabuBox = new JCheckBox("Tabu");
				tabuBox.setSelected(true);
				tabuBox.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						boolean b = ((JCheckBox) e.getSource()).isSelected();
						if (b) {
							TreePartitionNodeFTArt.stoppingRule = 1;
						} else {
							TreePartitionNodeFTArt.stoppingRule = 2;
						}

					}

				});
				// Tabu and hierarchical expectation apply only to the tree-partition path, so both
				// boxes are disabled in pure-clustering mode.
				if (redcaplus.pureClustering)
					tabuBox.setEnabled(false);

				trueHierarchyBox = new JCheckBox("Hierarchical Expectation");
				trueHierarchyBox.setSelected(true);
				trueHierarchyBox.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						applyTrueHierarchy = ((JCheckBox) e.getSource())
								.isSelected();
						System.out.println("Using Hierarchical Expectation: "
								+ applyTrueHierarchy);
					}

				});

				if (redcaplus.pureClustering)
					trueHierarchyBox.setEnabled(false);

				// Make panels
				JPanel panelUpper = new JPanel();
				panelUpper.setLayout(new GridLayout(1, 2));

				panelUpper.add(ctgPath);
				panelUpper.add(ctgButton);

				JPanel panelMid = new JPanel();
				// Seven rows of label and control pairs; the last row holds the two check boxes.
				panelMid.setLayout(new GridLayout(7, 2));

				panelMid.add(new JLabel(" Constrained Clustering:"));
				panelMid.add(regOptions);
				panelMid.add(new JLabel(" Flow Expectation Model:"));
				panelMid.add(exOptions);
				panelMid.add(new JLabel(" Optimization Measure:"));
				panelMid.add(measureOptions);

				panelMid.add(new JLabel(" Control Variable: "));
				panelMid.add(popOptions);
				panelMid.add(minpoplabel);
				panelMid.add(minpopfield);

				panelMid.add(maxklabel);
				panelMid.add(maxkfield);

				panelMid.add(tabuBox);
				panelMid.add(trueHierarchyBox);

				JPanel panelMider = new JPanel();
				panelMider.setLayout(new BorderLayout());
				panelMider.add(panelMid, BorderLayout.CENTER);

				JScrollPane scrollMid = new JScrollPane(panelMider);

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

				setLayout(new BorderLayout());
				add(panel, BorderLayout.CENTER);
				validate();

				firsttime = false;
			}
		}
	}

	/**
	 * Makes two passes over the unit outlines. The first keys every SEG_LINETO edge and records
	 * the first and last unit that contain it; SEG_CLOSE adds no edge. The second walks each
	 * unit's edges in order and cuts them into components wherever the neighbour changes. For
	 * example, edges shared with unit 5, then 5, then none (-1) give one component with neighbour
	 * 5 and a second with neighbour -1. shapeComponents[i] lists the component IDs touching unit i
	 * in the order they are met.
	 */
	private void getShapeComponents(Shape[] shapes) {
		int polygonCount = shapes.length;
		float[] vals = new float[6];
		float x1 = 0, y1 = 0;
		// Value slots: [0] the unit that first had the edge, [1] the other unit or -1 on the outer
		// boundary, [2] the component ID, or -1 while unassigned.
		HashMap<LineSegment, Integer[]> lineMap = new HashMap<>(
				polygonCount * 10);// integers record the polygon ID and
//		 component ID

		LineSegment curSeg = new LineSegment();

		for (int i = 0; i < polygonCount; i++) {
			Shape path = shapes[i];
			PathIterator pi = path.getPathIterator(new AffineTransform());
			// x1, y1 always hold the previous point, so each SEG_LINETO forms an edge from the
			// last point to the new one.
			while (!pi.isDone()) {
				int type = pi.currentSegment(vals);

				if (type == PathIterator.SEG_LINETO) {
					curSeg = new LineSegment(x1, y1, vals[0], vals[1]);
					if (lineMap.containsKey(curSeg)) {
						// A second unit has the same edge, so it becomes the neighbour; with more
						// than two units, the last one seen wins.
						lineMap.get(curSeg)[1] = i;
					} else {
						Integer[] polygonID = new Integer[3];// integers record
//					 polygon ID, adjacent shape ID and component ID
						polygonID[0] = i;
						polygonID[1] = -1;
						polygonID[2] = -1;
						lineMap.put(curSeg, polygonID);
					}
				}
				// Updated on every segment type, so after a SEG_MOVETO the next edge starts at the
				// new subpath's first point.
				x1 = vals[0];
				y1 = vals[1];
				pi.next();
			}

		}
		System.out.println("unique seg:" + lineMap.size());
		// Second pass: component IDs are handed out in order from totalCntCom, and an edge already
		// labelled by an earlier unit is reused rather than added again.
		lineCom = new ArrayList<LineComponent>(polygonCount * 5);
		shapeComponents = new int[polygonCount][];
		LineComponent curCom = null;
		int curNbID = -99;
		int totalCntCom = 0;
		int curComID = -99;
		float curLength = 0;
		boolean lastComExist = true;

		// LinkedHashSet keeps one unit's component IDs unique and in the order they are met; it is
		// cleared after each unit.
		LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();

		for (int i = 0; i < polygonCount; i++) {
			curComID = -99;
			curNbID = -99;
			curLength = 0;
			lastComExist = true;

			Shape path = shapes[i];
			PathIterator pi = path.getPathIterator(new AffineTransform());
			while (!pi.isDone()) {
				int type = pi.currentSegment(vals);

				// A new subpath (a ring or hole) ends any open component, so a component never
				// spans two rings.
				if (type == PathIterator.SEG_MOVETO && curLength != 0) {

					curCom.length = curLength;
					lineCom.add(curCom);
					set.add(totalCntCom);
					totalCntCom++;

					curComID = -99;
					curNbID = -99;
					curLength = 0;
					lastComExist = true;

				}
				if (type == PathIterator.SEG_LINETO) {

					curSeg = new LineSegment(x1, y1, vals[0], vals[1]);
					// get current line segment's component ID
					int tempComID = (lineMap.get(curSeg))[2];
					if (tempComID == -1)// line segment has not been assigned id
					{
						lastComExist = false;

						Integer[] curPolygonComID = lineMap.get(curSeg);

						int nbID;
						// The edge record holds both units, so the one that is not i is the
						// neighbour; it is -1 for an outer-boundary edge.
						if (curPolygonComID[0] == i)
							nbID = curPolygonComID[1];// get neighbor polygon ID
						else
							nbID = curPolygonComID[0];// get neighbor polygon ID

						// No component is open yet, so one starts here with this edge's length and
						// both end points.
						if (curNbID == -99)// current neighbor was not assigned
						{
							curNbID = nbID;
							curPolygonComID[2] = totalCntCom;
							lineMap.put(curSeg, curPolygonComID);
							curLength += Math.sqrt((x1 - vals[0]) * (x1 - vals[0]) + (y1 - vals[1])
									* (y1 - vals[1]));
							curCom = new LineComponent(totalCntCom, i, curNbID);
							curCom.addPoint(x1, y1);
							curCom.addPoint(vals[0], vals[1]);
						} else if (nbID != curNbID)// form a new component
						{

							// The neighbour changed, so the open component is stored and a new one
							// starts with ID totalCntCom+1.
							curCom.length = curLength;
							lineCom.add(curCom);
							set.add(totalCntCom);
							totalCntCom++;
							curPolygonComID[2] = totalCntCom;

							lineMap.put(curSeg, curPolygonComID);

							curNbID = nbID;
							curLength = 0;
							curCom = new LineComponent(totalCntCom, i, curNbID);
							curLength += Math.sqrt((x1 - vals[0]) * (x1 - vals[0]) + (y1 - vals[1])
									* (y1 - vals[1]));
							curCom.addPoint(x1, y1);
							curCom.addPoint(vals[0], vals[1]);

						} else {

							// Same neighbour as the open component: the edge joins it, adding its
							// length and its end point.
							curPolygonComID[2] = totalCntCom;
							lineMap.put(curSeg, curPolygonComID);

							curLength += Math.sqrt((x1 - vals[0]) * (x1 - vals[0]) + (y1 - vals[1])
									* (y1 - vals[1]));

							curCom.addPoint(vals[0], vals[1]);

						}

					} else if (tempComID != curComID)// line segment is not the
					// current line component but
					// belongs to an existing
					// connected-component
					{
						// The edge belongs to a component built from the neighbour's side. Any
						// component opened here is stored first, so its edges are not lost.
						if (!lastComExist) {
							curCom.length = curLength;
							lineCom.add(curCom);
							set.add(totalCntCom);
							totalCntCom++;

							curLength = 0;
							lastComExist = true;
						}

						// The reused ID is still listed for this unit, since the shared boundary
						// touches both sides.
						set.add(tempComID);

						curComID = tempComID;

						curLength = 0;
						curNbID = -99;

					}

				}
				x1 = vals[0];
				y1 = vals[1];
				pi.next();
			}
			// Stores the component still open when the unit's path ends.
			if (curLength != 0) {

				curCom.length = curLength;
				lineCom.add(curCom);
				set.add(totalCntCom);
				totalCntCom++;

			}
			// Copies the ordered IDs into the unit's row; a unit with no edges gets an empty
			// array.
			int j = 0;
			shapeComponents[i] = new int[set.size()];
			for (Integer n : set) {
				shapeComponents[i][j++] = n;
			}
			set.clear();
		}

	}

	/**
	 * Only the Ward method holds a measure, so it is the only one updated; the other methods
	 * ignore the choice.
	 */
	void changeMeasure(MeasureSI m) {
		measure = m;
		for (int i = 0; i < regMethods.length; i++) {

			if (regMethods[i] instanceof WARDRegionalizationModularity) {
				((WARDRegionalizationModularity) regMethods[i])
						.setMeasure(measure);
				;
			}
		}
	}

	/**
	 * Interactive run on the worker thread. It checks that contiguity is loaded, reads the form,
	 * asks for confirmation and then delegates to startRegionalization(reg). Max region text that
	 * does not parse becomes 30, and values of 1 or less stop with a warning.
	 */
	protected void startRegionalization() {
		if (contiguity == null) {
			JOptionPane.showMessageDialog(this,
					"Please load a contiguity matrix first.", "Warning",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			maxNumOfRegions = Integer.valueOf(maxkfield.getText());
		} catch (Exception ee) {
			maxNumOfRegions = 30;
		}
		if (maxNumOfRegions <= 1) {
			JOptionPane.showMessageDialog(this,
					"# of regions < 2. Not need to partition :) ", "Warning",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// More than 3000 units switches the confirmation text to warn of minutes rather than
		// seconds.
		int n = dataoriginal.getInstSize();
		String timeWarning = " several seconds ";
		if (n > 3000) {
			timeWarning = " several minutes or more ";
		}

		int ok = JOptionPane.showConfirmDialog(this,
				"Regionalization is about to begin. \nIt may take"
						+ timeWarning + ".\nDo you want to continue?",
				"Confirmation", JOptionPane.YES_NO_OPTION);
		if (ok != JOptionPane.YES_OPTION) {
			return; // user does not have confidence
		}

		// The old explorer view is removed before the new results arrive.
		re.removeAll();
		remove(re);

		// redistribute the population variable(could be other variables.)
		popIdx = popOptions.getSelectedIndex();
		// Index 0 is the " # of features" entry, and with it every unit counts as 1, so the
		// threshold counts units. Any other index reads attribute
		// popIdx-1, because the feature-count entry was placed in front of the attribute names.
		if (popIdx > 0) {
			for (int i = 0; i < controlpopulation.length; i++) {
				controlpopulation[i] = dataoriginal.getInstance(i)
						.getOriginalElementValue(popIdx - 1);
			}
		} else
			Arrays.fill(controlpopulation, 1.0);

		// Threshold text that does not parse falls back to 0, so nothing is then limited by the
		// control variable.
		try {
			float p = Float.valueOf(minpopfield.getText());
			minpop = p;
		} catch (Exception ee) {
			minpop = 0.f;
		}

		regMethod = (Regionalization) regOptions.getSelectedItem();

		startRegionalization(regMethod);

	}

	protected boolean regFinished = false;

	/**
	 * Prints the first five control values, then turns the measure into a dissimilarity matrix and
	 * runs either pure clustering or the tree partition. It stores the labels and, on the tree
	 * path, the per-level measure values. It then prompts to save, hands the results to the
	 * explorer and fires a RegionalizationEvent.
	 */
	protected void startRegionalization(Regionalization reg) {

		regFinished = false;

		System.out.println("region pop > " + minpop
				+ "\n\tpop of the first 5 features:");
		for (int i = 0; i < 5; i++) {
			System.out.println("\t" + controlpopulation[i]);
		}

		// Apply regionalization algorithms.

		ExpectationSI ex = (ExpectationSI) exOptions.getSelectedItem();
		// The expectation model gets the shapes and flows before the measure reads it, so
		// measure.setData must follow these two calls.
		ex.setUnitShapes(shapes);
		ex.setFlowData(flowmatrix, population);

		measure.setData(ex);

		// Entry [i][k] is measure(i,k) + measure(k,i), so the matrix is symmetric with a zero
		// diagonal. For example, 3 from i to k and 5 from k to i give 8 in both cells.
		float[][] dissimilarity = new float[flowmatrix.length][flowmatrix[0].length];

		for (int i = 0; i < flowmatrix.length; i++) {
			for (int k = i + 1; k < flowmatrix.length; k++) {

				dissimilarity[i][k] = dissimilarity[k][i] = (float) measure
						.calculateBetweenUnitMeasure(i, k)
						+ (float) measure.calculateBetweenUnitMeasure(k, i);
			}
		}

		// A measure that is a similarity is flipped into a dissimilarity by subtracting it from
		// the largest value. Values 8 and 2 with max 8 become 0 and 6.
		if (!measure.isDissimillarityForClustering()) {
			// The scan starts at j = i and takes in the zero diagonal, so max ends up at least 0.
			float max = Integer.MIN_VALUE;
			for (int i = 0; i < dissimilarity.length; i++) {
				for (int j = i; j < dissimilarity[0].length; j++) {
					if (max < dissimilarity[i][j]) {
						max = dissimilarity[i][j];
					}

				}

			}

			for (int i = 0; i < dissimilarity.length; i++) {
				dissimilarity[i][i] = 0;
				for (int j = i + 1; j < dissimilarity[0].length; j++) {
					dissimilarity[i][j] = max - dissimilarity[i][j];
					dissimilarity[j][i] = dissimilarity[i][j];
				}
			}

		}

		// Pure clustering and the tree partition take the same inputs; only the tree path also
		// reports measure reduction and totals.
		if (redcaplus.pureClustering) {
			PureClusteringTreePartition pc = new PureClusteringTreePartition(
					null, dissimilarity, contiguity, reg, measure,
					controlpopulation, minpop, maxNumOfRegions, false, true,
					output);
			regionalizationResult = pc.getResult();
		} else {
			// Static flag read by TreePartitionNodeFTArt, set from the Hierarchical Expectation
			// box just before the partition is built.
			TreePartitionNodeFTArt.trueHierarchy = applyTrueHierarchy;

			TreePartitionFTArt tr = new TreePartitionFTArt(null, dissimilarity,
					contiguity, reg, measure, controlpopulation, minpop,
					maxNumOfRegions, false,
					RegionalizationPlusUI.LOADREGION, true, output);

			regionalizationResult = tr.getResult();
			measureReduction = tr.getMeasureReduction();

			modularities = tr.getTotalMeasure();

		}

		regFinished = true;

		// All levels are selected by default, numbered from 1 up to the number of result columns;
		// saving and the explorer read this list.
		re.selectedLevels = new Integer[regionalizationResult[0].length];

		for (int i = 0; i < regionalizationResult[0].length; i++) {
			re.selectedLevels[i] = i + 1;
		}

		// The save prompt opens right after a run; cancelling it does not discard the results.
		saveRegionalizationResult(regionalizationResult);
		output.println("Regionalization algorithm finished.\n"
				+ "Aggregating unit shapes into region shapes...");

		// The false flag marks results computed here; loadRegionalization passes true.
		re.setData(map, shapes, regionalizationResult, flowmatrix,
				dataoriginal, false,output);

		fireRegionalizationEvent(new RegionalizationEvent());

		output.println("Done!");
	}


	/**
	 * Saves the last results with the levels currently chosen in the explorer.
	 */
	protected void saveRegionalization() {


		saveRegionalizationResult(regionalizationResult);

	}


	/**
	 * Returns the chosen file name, or null when the dialog is cancelled or reading fails; on
	 * failure contiguity is set back to null, so a run is refused until a load succeeds.
	 */
	String loadContiguity() {

		MyFileFilter ctgfilter = new MyFileFilter("ctg",
				"contiguity file in comma separated file format");

		chooser = new JFileChooser();

		chooser.setDialogTitle("Please choose the Contiguity file (.ctg)");

		chooser.setFileFilter(ctgfilter);

		String datafolder = findDataFolder.find();
		if (datafolder != null)
			chooser.setCurrentDirectory(new File(datafolder));

		int returnVal = chooser.showOpenDialog(this);

		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		File fileCtg = chooser.getSelectedFile();

		// One sparse row per unit, sized to the current flow matrix; RegUtil.readCCMatrix fills
		// it, mapping the file's IDs to rows through shapeIDtoIndex.
		contiguity = new Hashtable[flowmatrix.length];
		contiguity_backup = new Hashtable[flowmatrix.length];

		try {

			RegUtil.readCCMatrix(contiguity, fileCtg.getAbsolutePath(),
					shapeIDtoIndex);

			// This only makes the backup refer to the same array; no copy is taken.
			contiguity_backup = contiguity;

		} catch (Exception e1) {
			contiguity = null;
			JOptionPane.showMessageDialog(this,
					"Cannot open the contiguity file: "
							+ fileCtg.getAbsolutePath());
			e1.printStackTrace();
			return null;
		}

		return fileCtg.getName();

	}

	/**
	 * Shared chooser: the save dialog opens in its current directory, so the last folder used is
	 * reused.
	 */
	JFileChooser	chooser		= new JFileChooser();

	/**
	 * Reads a CSV with a header row: column 0 is a shape ID, and each further column is one level
	 * of region labels. Rows are placed by shapeIDtoIndex, and units missing from the file keep
	 * label 0. Any unknown ID or non-numeric label aborts the load and leaves the previous results
	 * in place.
	 */
	private void loadRegionalization() {
		MyFileFilter regfilter = new MyFileFilter("csv",
				"regionalization file as CSV");

	chooser	= new JFileChooser();

		chooser.setDialogTitle("Please choose the regionalization file (.csv)");

		chooser.setFileFilter(regfilter);

	int returnVal	= chooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;// cancel

		re.removeAll();

	File fileReg	= chooser.getSelectedFile();

	ReadCSVFile	regCSV	= new ReadCSVFile(fileReg, true);

	int locCnt	= regCSV.rowCount;
	int setCnt	= regCSV.colCount - 1;
	// Sized by unit count, not by the CSV row count, so a file with fewer rows still fills the
	// matrix.
	int[][]	regResults	= new int[flowmatrix.length][setCnt];

		for (int i	= 0; i < locCnt; i++) {
		Integer idx	= shapeIDtoIndex.get(regCSV.values[i][0]);
			if (idx == null) {
				JOptionPane.showMessageDialog(this,
						"The region file does not match the shape file");
				return;
			}
			for (int j	= 0; j < setCnt; j++) {
				try {
					regResults[idx][j]	= Integer.parseInt(regCSV.values[i][j + 1]);
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(this, "The region file contains a non-numeric value");
					return;
				}
			}
		}

		regionalizationResult	= regResults;
		// The region limit becomes the number of level columns read.
		maxNumOfRegions	= regResults[0].length;

		regFinished	= true;
		output.println("Loading regionalization result...\n"
				+ "Aggregating unit shapes into region shapes...");

		// The true flag tells the explorer these results were loaded from a file.
		re.setData(map, shapes, regionalizationResult, flowmatrix,
				dataoriginal, true,output);
		fireRegionalizationEvent(new RegionalizationEvent());

		output.println("Done!");

	}

	MyFileFilter	regfilter	= new MyFileFilter("csv",
									"regionalization file as a CSV");

	boolean			tempContiguity[][];

	/**
	 * Writes only the levels in re.selectedLevels, as columns named regions<k>, with shape IDs as
	 * row names. It refuses to save when there are no results or no selected levels.
	 */
	protected void saveRegionalizationResult(int[][] results) {

		if (results == null || re.selectedLevels == null) {
			JOptionPane.showMessageDialog(this,
					"No regionalization results to be saved.");
			return;
		}

		// The default name joins the method, control variable, threshold and level count. With a
		// threshold of 2.5 and 9 levels, the part after the control variable is
		// "_min_2.5_9reg.csv"; a threshold of 100 becomes "100".
		String suffix = "_" + regMethod.toString() + "_"
				+ popOptions.getItemAt(popIdx).toString() + "_min_"
				+ new DecimalFormat("#0.#").format(minpop) + "_"
				+ re.selectedLevels.length + "reg.csv";
		File file = new File(chooser.getCurrentDirectory()
				+ "/regionalization" + suffix);
		chooser.setDialogTitle("Save regionalization result (_reg.csv)");

		chooser.setFileFilter(regfilter);

		chooser.setSelectedFile(file);

		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			file = chooser.getSelectedFile();
		} else {
			return;
		}

		// regionalizationResult for full regions
		int[][] allRegionalizations = results;

		String[] colnames = new String[re.selectedLevels.length + 1];
		String[] rownames = new String[allRegionalizations.length];
		colnames[0] = "ObjectID";
		for (int i = 1; i < colnames.length; i++) {
			colnames[i] = "regions" + re.selectedLevels[i - 1];
		}
		for (int i = 0; i < rownames.length; i++) {
			rownames[i] = "" + shapeIDs[i];
		}

		// selectedLevels holds 1-based level numbers, so level k is column k-1 of results.
		int[][] selectedResults = new int[results.length][re.selectedLevels.length];

		for (int i = 0; i < results.length; i++) {
			for (int j = 0; j < re.selectedLevels.length; j++) {
				selectedResults[i][j] = results[i][re.selectedLevels[j] - 1];
			}
		}

		String filename = file.getAbsolutePath();
		// When there is no dot after the last path separator, ".csv" is appended; otherwise the
		// extension is replaced. "/d/out.txt" becomes "/d/out.csv", and "/d.v2/out" becomes
		// "/d.v2/out.csv".
		int idx = filename.lastIndexOf('.');

		if (idx <= filename.lastIndexOf(File.separatorChar))
			filename += ".csv";
		else
			filename = filename.substring(0, idx) + ".csv";

		ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);

	}

	/**
	 * Copy-on-write list: add and remove swap in a new Vector, so a fire loop already running
	 * keeps its old snapshot.
	 */
	private transient Vector	listeners;

	public int[][] getRegionalizationResult() {
		return regionalizationResult;
	}

	public double[] getMeasureReduction() {
		return measureReduction;
	}

	/**
	 * Clones, removes and swaps the list; a listener that is not registered leaves it untouched.
	 */
	public synchronized void removeRegionalizationListener(
			RegionalizationListener l) {
		if (listeners != null && listeners.contains(l)) {
			java.util.Vector v = (java.util.Vector) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	/**
	 * Adding a listener twice has no effect; the first add creates the Vector.
	 */
	public synchronized void addRegionalizationListener(
			RegionalizationListener l) {
		java.util.Vector v = listeners == null ? new java.util.Vector(2)
				: (java.util.Vector) listeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	/**
	 * Iterates over the snapshot it read, so listeners added or removed during delivery do not
	 * change this round.
	 */
	protected void fireRegionalizationEvent(RegionalizationEvent e) {
		if (listeners != null) {
			java.util.Vector l = listeners;
			int count = l.size();
			for (int i = 0; i < count; i++) {
				((RegionalizationListener) l.elementAt(i))
						.regionalizationReady(e);
			}
		}
	}

	/**
	 * Reads a shapefile and a CSV with the same base name on the event thread, then builds queen
	 * or rook adjacency on the worker and asks where to save it. The CSV row count must equal the
	 * feature count, and column-0 IDs must be unique, or nothing is built.
	 */
	public void makeAndSaveContiguity(int type, boolean simplifyShapes) {
		if (t.isAlive()) {

			JOptionPane.showMessageDialog(this,
					"One thread is running. Please wait.");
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
			contiguityshp = new ShapeFile(filename);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(this,
					"Cannot open the shape file: " + filename);
			e1.printStackTrace();
			return;
		}

		// Drops the last four characters, assumed to be ".shp", to get the base name the shape
		// helpers expect.
		String fileShpName = filename.substring(0, filename.length() - 4);

		if (simplifyShapes) {
			contiguityShapes = ShapeSimplifier.simplify(fileShpName);
		} else {
			contiguityShapes = MapUtil.createPolygons(fileShpName);
		}

		int featureCnt = contiguityshp.getData().size();

		// The ID table is the shapefile path with its extension replaced by ".csv".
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

		if (csvShape.rowCount != featureCnt) {
			JOptionPane.showMessageDialog(null,
					"The csv file does not match the shape file.");
			return;
		}

		contigShapeIDs = new String[csvShape.rowCount];

		HashMap<String, Integer> shapeIDtoIdx = new HashMap<String, Integer>();

		// A duplicate ID stops the build, because the written file names its rows by these IDs.
		for (int i = 0; i < csvShape.rowCount; i++) {
			if (shapeIDtoIdx.containsKey(csvShape.values[i][0])) {
				JOptionPane.showMessageDialog(null, "The shape ID "
						+ csvShape.values[i][0] + "is not unique.");
				return;
			} else {
				shapeIDtoIdx.put(csvShape.values[i][0], i);
				contigShapeIDs[i] = csvShape.values[i][0];
			}

		}

		// Allocated here with size featureCnt squared; run then replaces it with the matrix from
		// MapUtil.
		tempCtg = new boolean[featureCnt][featureCnt];

		tasktype = CREATECONTIGUITY;

		progressDlg = new JDialog(redcaplus, "Creating contiguity file...");
		progressBar = new JProgressBar(0, 100);
		progressBar.setIndeterminate(true);
		progressDlg.add(progressBar);

		progressDlg.setBounds(300, 300, 400, 60);
		progressDlg.setVisible(true);

		t.start();

	}

	/**
	 * Each branch ends by replacing t, so the next handler can start a task. The two UI tasks also
	 * disable Run, Save and Load while they work.
	 */
	@Override
	public void run() {
		if (tasktype == REGIONALIZATION) {

			okButton.setEnabled(false);
			saveButton.setEnabled(false);
			loadButton.setEnabled(false);

			startRegionalization();

			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);

			// A new Thread is needed because the finished one cannot be started again.
			t = new Thread(this);

			okButton.setEnabled(true);
			saveButton.setEnabled(true);
			loadButton.setEnabled(true);
		} else if (tasktype == LOADREGION) {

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
		} else if (tasktype == CREATECONTIGUITY) {

			// A contiguity type other than QUEEN or ROOK leaves tempCtg as the empty matrix
			// allocated earlier.
			if (contiguitytype == QUEEN)
				tempCtg = MapUtil.createContiguityMatrixQueen(contiguityShapes);
			else if (contiguitytype == ROOK)
				tempCtg = MapUtil.createContiguityMatrixRook(contiguityShapes);

			progressBar.setIndeterminate(false);
			progressBar.setValue(100);
			progressDlg.setVisible(false);

			MyFileFilter filter = new MyFileFilter(new String[] { "ctg" });

			chooser.setDialogTitle("Save Contiguity File");
			chooser.setAcceptAllFileFilterUsed(false);

			chooser.setFileFilter(filter);
			int returnVal = chooser.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// ".ctg" is always appended to the chosen path, even when the name already ends in
				// it.
				RegUtil.writeCCMatrixToFile(tempCtg, contigShapeIDs, file
						.getAbsolutePath()
						+ ".ctg");
			}

			t = new Thread(this);

		}

	}

	/**
	 * Stability test settings: m trials, the share of units kept per resample (0.8 keeps 8 of 10),
	 * and whether samples treat every pair of units as adjacent instead of recomputing rook
	 * contiguity.
	 */
	int m					= 20;
	float dilutionFactor	= .8f;
	boolean contiguityEnforcedOnSamples	= false;

	/**
	 * Copies original_flowMatrix into both flowmatrix and a backup, optionally balances the flows
	 * with IPFP, and runs once on the full data as the reference. Each trial then swaps in a
	 * subsample or noised flows with setData, reruns the partition and scores it against the
	 * reference with two similarity measures. Averages and standard deviations are written to two
	 * CSV files. The whole test runs on the calling thread, not on t.
	 */
	void stabillityTestGeneral(int testType, float[][] original_flowMatrix,
			boolean ipfp_, boolean popWt) {
		if (original_flowMatrix == null || dataoriginal == null
				|| shapeIDs == null || population == null || contiguity == null) {
			JOptionPane.showMessageDialog(null,
					"Your data is not ready yet. Please check.");
			return;
		}

		if (t.isAlive()) {

			JOptionPane
					.showMessageDialog(null,
							"One thread is running. Please wait.");
			return;

		}

		// /////////////////////// backup
		flowmatrix_backup	= new float[flowmatrix.length][flowmatrix[0].length];
		// Shapes, population, IDs and instances are copied element by element, so each trial can
		// be undone by passing the backups back to setData.
		Shape[] shapes_backup	= new Shape[shapes.length];
		float[] population_backup	= new float[population.length];
		String[] shapeIDs_backup	= new String[shapeIDs.length];
		HashMap<String, Integer> shapeIDtoIndex_backup	= (HashMap<String, Integer>) shapeIDtoIndex
		.clone();

		InstanceData[] instance_backup	= new InstanceData[population.length];

		// The copy overwrites the current flowmatrix rows, so the test starts from the caller's
		// matrix and drops any earlier in-place noise.
		for (int i	= 0; i < flowmatrix.length; i++) {
			System.arraycopy(original_flowMatrix[i], 0, flowmatrix[i], 0,
					original_flowMatrix[0].length);
			System.arraycopy(original_flowMatrix[i], 0,
					flowmatrix_backup[i], 0, original_flowMatrix[0].length);
			shapes_backup[i]	= shapes[i];
			population_backup[i]	= population[i];
			shapeIDs_backup[i]	= shapeIDs[i];
			instance_backup[i]	= dataoriginal.getInstance(i);
		}
		String[] varN	= dataoriginal.getAttNames();

		DataSetByInstances dataoriginal_backup	= new DataSetByInstances(
				instance_backup, varN);

		float[] rowTotalTarget	= new float[flowmatrix.length];
		float[] colTotalTarget	= new float[flowmatrix.length];

		// The diagonal is zeroed, and every row and column total is aimed at 1000 before
		// IPFP.standardizeMatrix runs with the 0.2 argument.
		if (ipfp_) {

			for (int i	= 0; i < flowmatrix.length; i++) {
				// standardize ori flows
				flowmatrix[i][i]	= 0;
				for (int j	= 0; j < flowmatrix.length; j++) {
					rowTotalTarget[i]	= 1000;
					colTotalTarget[j]	= 1000;
				}
			}
			System.out.println("IPFP standardizing flow data.....");
			IPFP.standardizeMatrix(null, flowmatrix, rowTotalTarget,
					colTotalTarget, .2f);

		}

		SystemOutputNonstatic.messageBoard.setText("");

		redcaplus.makeSystemMessagePanelTop();

		output.println("Stability test : " + m + " samples(subsets), ");
		;

		output.println();
		tasktype	= REGIONALIZATION;
		progressBar	= new JProgressBar(0, 100);
		progressBar.setIndeterminate(true);
		progressDlg	= new JDialog(redcaplus, "Stability test: " + m
				+ " samples(subsets).... ");
		progressDlg.add(progressBar);

		progressDlg.setBounds(300, 300, 400, 60);

		// Non-interactive full-data run; its labels are the reference every trial is compared to.
		startRegionalization(false);

		int[][] resultsFull	= getRegionalizationResult();

		okButton.setEnabled(false);
		saveButton.setEnabled(false);
		loadButton.setEnabled(false);

		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		progressDlg.setVisible(false);

		t	= new Thread(this);

		// [0] holds the MS scores and [1] the FM scores. Rows 0 to m-1 are trials, row m is the
		// mean and row m+1 the standard deviation, with one column per level. maxNumOfRegions was
		// just read by the full run.
		float[][][] resultsSimi	= new float[2][m + 2][maxNumOfRegions];
		if (testType == RESAMPLING) {
			int n;

			for (n	= 0; n < m; n++) {

				output.println("Resampling  : " + (n + 1)
						+ "th resampling....");

				// Sorted original unit indices of this sample; the subset arrays below keep that
				// order.
				int[] indices	= getSampleIDs(popWt);
				// make flowmatrix small for regionalization
				float[][] flowMatrixSub	= new float[indices.length][indices.length];
				float[] populationSub	= new float[indices.length];
				Shape[] shpSub	= new Shape[indices.length];
				String[] shpIdsSub	= new String[indices.length];
				HashMap<String, Integer> shapeIDtoIndexSub	= new HashMap<String, Integer>();
				InstanceData[] instSub	= new InstanceData[indices.length];

				int i, j;
				for (i	= 0; i < flowMatrixSub.length; i++) {
					instSub[i]	= dataoriginal.getInstance(indices[i]);
					populationSub[i]	= population[indices[i]];
					shpSub[i]	= shapes[indices[i]];
					shpIdsSub[i]	= shapeIDs[indices[i]];
					// IDs map to the unit's original index, not to its position in the subset.
					shapeIDtoIndexSub.put(shapeIDs[indices[i]], new Integer(
							indices[i]));
					for (j	= 0; j < flowMatrixSub[0].length; j++) {
						flowMatrixSub[i][j]	= flowmatrix[indices[i]][indices[j]];
					}
				}
				if (ipfp_) {
					// standardize flows subset
					System.out.println("IPFP standardizing flow data subset.....");
					IPFP.standardizeMatrix(null, flowMatrixSub, rowTotalTarget,
							colTotalTarget, .2f);
				}
				DataSetByInstances dataoriginalSub	= new DataSetByInstances(
						instSub, varN);

				Hashtable[] contiguitySub	= new Hashtable[indices.length];

				// When enforced, every pair of sampled units counts as adjacent with value 1.0;
				// otherwise rook contiguity is recomputed from the sampled shapes, because removed
				// units can break the original adjacency.
				if (contiguityEnforcedOnSamples) {
					int hashtableCapacity	= indices.length;
					for (int i1	= 0; i1 < indices.length; i1++) {
						contiguitySub[i1]	= new Hashtable(
								hashtableCapacity);
					}
					Float value	= 1.0f;
					// populate contiguity data structure based on sample
					for (int i1	= 0; i1 < indices.length; i1++) {
						for (int j1	= 0; j1 < indices.length; j1++) {
							if (i1 != j1) {
								Integer key	= j1;
								contiguitySub[i1].put(key, value);
							}
						}
					}
				} else {
					// construct contiguity matrix for samples.
					boolean[][] ccMatrix	= MapUtil
							.createContiguityMatrixRook(shpSub);
					RegUtil.readCCMatrix(contiguitySub, ccMatrix);
				}


				contiguity	= new Hashtable[indices.length];
				// Array clone is shallow: a new array referring to the same Hashtable rows.
				contiguity	= contiguitySub.clone();

				// firsttime is already false, so this only swaps the data arrays; the form and its
				// measures are kept.
				setData(flowMatrixSub, dataoriginalSub, map, shpSub,
						populationSub, shpIdsSub, shapeIDtoIndexSub);

				// Reallocated to the subset size, since setData does not resize it; the control
				// variable becomes a unit count during trials.
				controlpopulation	= new double[flowmatrix.length];
				java.util.Arrays.fill(controlpopulation, 1);

				startRegionalization(false);

				int[][] resultsSub	= getRegionalizationResult();
				// The sample indices let the comparison match subset units to their rows in the
				// full result.
				resultsSimi[0][n]	= PartitionSimilarity
						.calculateFullAndSubsetMS(resultsFull, resultsSub,
								indices);
				resultsSimi[1][n]	= PartitionSimilarity
						.calculateFullAndSubsetFM(resultsFull, resultsSub,
								indices);

				output.println((n + 1)
						+ " th resampling ended. This sample has "
						+ indices.length + " nodes");
				// Puts the full data back before the next sample is drawn.
				setData(flowmatrix_backup, dataoriginal_backup, map,
						shapes_backup, population_backup, shapeIDs_backup,
						shapeIDtoIndex_backup);

				// Restores the full contiguity rows saved when the file was loaded.
				contiguity	= new Hashtable[contiguity_backup.length];
				contiguity	= contiguity_backup.clone();

			}
		} else {// noising
			// Cancelling the noise dialog clears this flag, and the noising test then stops before
			// any trial.
			if (!readyForNoising) {
				System.out.println("Test cannot be compinued.");
				okButton.setEnabled(true);
				saveButton.setEnabled(true);
				loadButton.setEnabled(true);
				return;
			}
			for (int n	= 0; n < m; n++) {
				output.println("Noising  : " + (n + 1) + "th trial....");
				// Changes flowmatrix in place, using the mode and parameters last set in the noise
				// dialog.
				addNoise(popWt);

				if (ipfp_) {
					// standardize flows
					System.out
							.println("IPFP standardizing flow data subset.....");
					IPFP.standardizeMatrix(null, flowmatrix, rowTotalTarget,
							colTotalTarget, .2f);
				}

				setData(flowmatrix, dataoriginal, map, shapes, population,
						shapeIDs, shapeIDtoIndex);

				controlpopulation	= new double[flowmatrix.length];
				java.util.Arrays.fill(controlpopulation, 1);
				startRegionalization(false);
				int[][] resultsTest	= getRegionalizationResult();
				// Noised runs keep every unit, so no index map is passed.
				resultsSimi[0][n]	= PartitionSimilarity
						.calculateFullAndSubsetMS(resultsFull, resultsTest,
								null);
				resultsSimi[1][n]	= PartitionSimilarity
						.calculateFullAndSubsetFM(resultsFull, resultsTest,
								null);

				output.println((n + 1) + " th noising-test ended.");

				setData(flowmatrix_backup, dataoriginal_backup, map,
						shapes_backup, population_backup, shapeIDs_backup,
						shapeIDtoIndex_backup);

			}

		}

		// calculate the average

		for (int i	= 0; i < resultsSimi[0][0].length; i++) {
			// For each level, the mean and standard deviation are taken over the m trial rows
			// only.
			float sum0	= 0;
			float sum1	= 0;

			float[] tempCopy0	= new float[m];
			float[] tempCopy1	= new float[m];

			for (int j	= 0; j < m; j++) {
				sum0	+= resultsSimi[0][j][i];
				sum1	+= resultsSimi[1][j][i];

				tempCopy0[j]	= resultsSimi[0][j][i];
				tempCopy1[j]	= resultsSimi[1][j][i];
			}
			resultsSimi[0][m][i]	= sum0 / m;
			resultsSimi[1][m][i]	= sum1 / m;

			resultsSimi[0][m + 1][i]	= MathUtil
			.getStdDev(tempCopy0);
			resultsSimi[1][m + 1][i]	= MathUtil
			.getStdDev(tempCopy1);
		}

		controlpopulation	= new double[flowmatrix.length];
		java.util.Arrays.fill(controlpopulation, 1);

		// One column name per level plus one, starting at "Region 0".
		String[] colNames	= new String[maxNumOfRegions + 1];

		for (int i	= 0; i < colNames.length; i++) {
			colNames[i]	= "Region " + Integer.toString(i);
		}
		String[] rowNames	= new String[m + 2];
		for (int i	= 0; i < rowNames.length; i++) {
			rowNames[i]	= "Sample " + Integer.toString(i + 1);
		}

		// The last two sample names are overwritten with the labels of the summary rows.
		rowNames[m]	= "Average";
		rowNames[m + 1]	= "Std. Deviation";

		JFileChooser chooser	= new JFileChooser();

		chooser.setDialogTitle("Save partition comparison scores--MS (.csv)");

		// Opens in the data folder that findDataFolder reports.
		chooser.setCurrentDirectory(new File(findDataFolder.find()));

		int returnVal	= chooser.showSaveDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			okButton.setEnabled(true);
			saveButton.setEnabled(true);
			loadButton.setEnabled(true);
			return;
		}

	File file	= chooser.getSelectedFile();


		String filename0	= file.getAbsolutePath();

		// Only the MS file gets ".csv" appended; the FM path is used exactly as chosen.
		if (!filename0.endsWith(".csv")) {
			filename0	+= ".csv";
		}

		ReadCSVFile.writeToCSV(colNames, rowNames, resultsSimi[0],
				filename0);

		// The second dialog starts from the location of the first file.
		chooser.setCurrentDirectory(file);

		chooser.setDialogTitle("Save partition comparison scores--FM (.csv)");

		returnVal	= chooser.showSaveDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			okButton.setEnabled(true);
			saveButton.setEnabled(true);
			loadButton.setEnabled(true);
			return;
		}

		file	= chooser.getSelectedFile();
		String filename1	= file.getAbsolutePath();
		ReadCSVFile.writeToCSV(colNames, rowNames, resultsSimi[1],
				filename1);

		progressBar.setIndeterminate(false);
		progressBar.setValue(100);
		progressDlg.setVisible(false);

		t	= new Thread(this);

		okButton.setEnabled(true);
		saveButton.setEnabled(true);
		loadButton.setEnabled(true);
	}

	/**
	 * Draws dilutionFactor × n distinct units without replacement, each unit given a weight by
	 * population or equal weights. Unit i owns the interval [wtIdx[i][0], wtIdx[i][1]] of
	 * cumulative weight, and a random integer in [0, totalWeight) picks the first unflagged unit
	 * whose interval contains it. With populations 3, 1, 2 the intervals are [0,3], [3,4], [4,6]
	 * and totalWeight is 6.
	 */
	private int[] getSampleIDs(boolean popWt) {
		int[][] wtIdx;
		int totalWeight	= 0;
		wtIdx	= new int[population.length][2];

		if (popWt) {
			for (int i	= 0; i < population.length; i++) {
				wtIdx[i][0]	= totalWeight;

				// The compound assignment truncates the running float sum to an int at each step,
				// so fractional populations lose weight.
				totalWeight	+= population[i];

				wtIdx[i][1]	= totalWeight;
			}
		} else {
			for (int i	= 0; i < wtIdx.length; i++) {
				wtIdx[i][0]	= totalWeight;

				totalWeight++;

				wtIdx[i][1]	= totalWeight;
			}
		}
		// //////////////////////////////////////////////////////////
		Random ran	= new Random();
		// Sample size is truncated: 0.8 of 10 units gives 8, and of 7 units gives 5.
		int cells	= (int) (dilutionFactor * flowmatrix.length);
		int v;
		int count	= 0;
		int[] indices	= new int[cells];
		boolean[] flags	= new boolean[flowmatrix.length];
		v	= -1;
		while (count < cells) {
			v	= ran.nextInt(totalWeight);
			for (int i	= 0; i < wtIdx.length; i++) {

				// A draw that lands only on flagged units is discarded, and the loop draws again
				// until cells units are chosen.
				if (v >= wtIdx[i][0] && v <= (wtIdx[i][1]) && !flags[i]) {
					flags[i]	= true;

					indices[count++]	= i;
					break;
				}
			}
		}

		// Sorted so the subset keeps the original unit order.
		java.util.Arrays.sort(indices);
		return indices;
	}

	// //////////////////Disturbances//////////////////////////
	int noiseMode	= RegionalizationPlusUI.RANDOM;
	/**
	 * Codes for noiseMode; addNoise treats any value other than RANDOM as Gaussian.
	 */
	static int	RANDOM	= 0;
	static int	GAUSSIAN	= 1;

	// //Gaussian;
	float defaultDev	= .1f;
	/**
	 * Mean and deviation passed to the Gaussian noise generator; text that does not parse becomes
	 * NaN.
	 */
	float defaultMean	= 0f;
	private Float	minRan	= 0.f;
	/**
	 * NaN here means no upper bound; the dialog's default text "None" parses to NaN.
	 */
	private Float	maxRan	= Float.NaN;

	private Float	minGau	= 0.f;
	private Float	maxGau	= Float.NaN;

	// //Random;
	float coverage	= .1f;

	/**
	 * Random noise level and shared generator used by both noise kinds; the generator is never
	 * reseeded here.
	 */
	float randomNoise	= 2.f;

	Random ran	= new Random();

	Long seed	= 0L;

	boolean ipfped	= false;
	boolean flowNoised	= false;

	JTextField devText;
	JTextField meanText;
	JTextField minRanText;
	JTextField maxRanText;

	JTextField minGauText;
	JTextField maxGauText;
	JTextField seedTextGau;

	JTextField ptgeText;
	JTextField randomVText;
	JTextField seedTextRan;
	JTabbedPane	tabbedPane;

	JDialog noiseDialog;
	/**
	 * Set by OK and cleared by Cancel in the noise dialog; the noising stability test checks it.
	 */
	boolean readyForNoising	= true;

	/**
	 * Builds a non-modal two-tab dialog. Each OK button stores its parsed fields, sets noiseMode
	 * and applies one round of noise to flowmatrix at once.
	 */
	protected void loadNoisePane() {

		tabbedPane	= new JTabbedPane();

		// /////////////////////////////////////////////////////Random

		JPanel randNoisePanel	= new JPanel();
		randNoisePanel.setLayout(new GridBagLayout());

		GridBagConstraints c	= new GridBagConstraints();

		JLabel ptgeLabel	= new JLabel("Coverage (0-1):  ");
		c.weightx	= .5;
		c.gridx	= 0;
		c.gridy	= 0;
		c.insets	= new Insets(10, 10, 10, 10);
		c.fill	= GridBagConstraints.NONE;
		c.anchor	= GridBagConstraints.ABOVE_BASELINE_LEADING;
		;

		randNoisePanel.add(ptgeLabel, c);

		ptgeText	= new JTextField(Float.toString(coverage));

		c.gridx	= 1;
		c.gridy	= 0;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.HORIZONTAL;
		randNoisePanel.add(ptgeText, c);

		JLabel noiseLabel	= new JLabel("Noise Level: ");
		c.gridx	= 0;
		c.gridy	= 1;
		c.weightx	= .5;
		c.insets	= new Insets(5, 10, 10, 10);
		c.fill	= GridBagConstraints.NONE;

		randNoisePanel.add(noiseLabel, c);

		randomVText	= new JTextField(Float.toString(randomNoise));
		c.gridx	= 1;
		c.gridy	= 1;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.HORIZONTAL;

		randNoisePanel.add(randomVText, c);

		JLabel minLabelRan	= new JLabel("Minimum value (optional):");
		c.gridx	= 0;
		c.gridy	= 2;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.NONE;

		randNoisePanel.add(minLabelRan, c);

		minRanText	= new JTextField(Float.toString(minGau));
		c.gridx	= 1;
		c.gridy	= 2;
		c.fill	= GridBagConstraints.HORIZONTAL;

		randNoisePanel.add(minRanText, c);

		JLabel maxLabelRan	= new JLabel("Maximum value (optional):");
		c.gridx	= 0;
		c.gridy	= 3;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.NONE;

		randNoisePanel.add(maxLabelRan, c);

		maxRanText	= new JTextField("None");
		c.gridx	= 1;
		c.gridy	= 3;
		c.fill	= GridBagConstraints.HORIZONTAL;

		randNoisePanel.add(maxRanText, c);

		JLabel wtLabelRan	= new JLabel("Noising chance weighted by:");
		c.gridx	= 0;
		c.gridy	= 4;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.NONE;

		randNoisePanel.add(wtLabelRan, c);

		popWeighted_ran.setSelectedIndex(0);
		c.gridx	= 1;
		c.gridy	= 4;
		c.fill	= GridBagConstraints.NONE;

		randNoisePanel.add(popWeighted_ran, c);

		JButton randOKButton	= new JButton("  OK  ");

		randOKButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Every field falls back to NaN when its text does not parse; only the bound
				// fields are silent about it.
				try {
					randomNoise	= Float
					.parseFloat(randomVText.getText());
				} catch (NumberFormatException e1) {
					randomNoise	= Float.NaN;
					e1.printStackTrace();
				}

				try {
					coverage	= Float.parseFloat(ptgeText.getText());
				} catch (NumberFormatException e1) {
					coverage	= Float.NaN;
					e1.printStackTrace();
				}

				try {
					minRan	= Float.parseFloat(minRanText.getText());
				} catch (NumberFormatException e2) {
					minRan	= Float.NaN;
					e2.printStackTrace();
				}
				try {
					maxRan	= Float.parseFloat(maxRanText.getText());
				} catch (NumberFormatException e2) {
					maxRan	= Float.NaN;

				}
				noiseMode	= RANDOM;
				readyForNoising	= true;
				noiseDialog.setVisible(false);
				String popWeighting_ran	= ((String) popWeighted_ran
				.getSelectedItem());
				// Reference comparison works because the combo box holds the same String objects
				// as wtOptions.
				if (popWeighting_ran == wtOptions[0]) {

					addRandomNoise(true);

				} else if (popWeighting_ran == wtOptions[1]) {

					addRandomNoise(false);
				}
				// Tells the parent frame that the flow data has been changed.
				redcaplus.flowNoised	= true;

			}

		});
		c.weightx	= .5;
		c.gridx	= 0;
		c.gridy	= 5;
		c.insets	= new Insets(10, 5, 20, 10);
		c.fill	= GridBagConstraints.NONE;
		c.anchor	= GridBagConstraints.CENTER;
		randNoisePanel.add(randOKButton, c);

		JButton randCancelButton	= new JButton("Cancel");
		randCancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel leaves flowmatrix untouched but blocks a later noising test.
				readyForNoising	= false;
				noiseDialog.setVisible(false);
			}

		});
		c.gridx	= 1;
		c.gridy	= 5;
		c.fill	= GridBagConstraints.HORIZONTAL;
		randNoisePanel.add(randCancelButton, c);

		tabbedPane.addTab("Random Noise", null, randNoisePanel,
		"paramtering for random noise");

		// /////////////////////////////////////////////////////////Gaussian
		JPanel gauNoisePanel	= new JPanel();
		gauNoisePanel.setLayout(new GridBagLayout());

		JLabel meanLabel	= new JLabel("Mean of proportion: ");



		c.weightx	= .5;
		c.gridx	= 0;
		c.gridy	= 0;
		c.weightx	= .3;
		c.insets	= new Insets(10, 10, 10, 10);
		c.fill	= GridBagConstraints.NONE;
		c.anchor	= GridBagConstraints.ABOVE_BASELINE_LEADING;
		;

		gauNoisePanel.add(meanLabel, c);

		meanText	= new JTextField(Float.toString(defaultMean));

		c.gridx	= 1;
		c.gridy	= 0;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.HORIZONTAL;
		gauNoisePanel.add(meanText, c);

		JLabel devLabel	= new JLabel("Deviation of Noise Proportion: ");
		c.gridx	= 0;
		c.gridy	= 1;
		c.insets	= new Insets(5, 10, 10, 10);
		c.fill	= GridBagConstraints.NONE;

		gauNoisePanel.add(devLabel, c);

		devText	= new JTextField(Float.toString(defaultDev));
		c.gridx	= 1;
		c.gridy	= 1;
		c.fill	= GridBagConstraints.HORIZONTAL;

		gauNoisePanel.add(devText, c);

		JLabel minLabel	= new JLabel("Minimum value (optional):");
		c.gridx	= 0;
		c.gridy	= 2;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.NONE;

		gauNoisePanel.add(minLabel, c);

		minGauText	= new JTextField(Float.toString(minGau));
		c.gridx	= 1;
		c.gridy	= 2;
		c.fill	= GridBagConstraints.HORIZONTAL;

		gauNoisePanel.add(minGauText, c);

		JLabel maxLabel	= new JLabel("Maximum value (optional):");
		c.gridx	= 0;
		c.gridy	= 3;
		c.weightx	= .5;
		c.fill	= GridBagConstraints.NONE;

		gauNoisePanel.add(maxLabel, c);

		maxGauText	= new JTextField("None");
		c.gridx	= 1;
		c.gridy	= 3;
		c.fill	= GridBagConstraints.HORIZONTAL;

		gauNoisePanel.add(maxGauText, c);

		JButton gauOKButton	= new JButton("   OK   ");

		gauOKButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				try {
					defaultMean	= Float.parseFloat(meanText.getText());
				} catch (NumberFormatException e2) {
					defaultMean	= Float.NaN;
					e2.printStackTrace();
				}

				try {
					defaultDev	= Float.parseFloat(devText.getText());
				} catch (NumberFormatException e2) {
					defaultDev	= Float.NaN;
					e2.printStackTrace();
				}

				try {
					minGau	= Float.parseFloat(minGauText.getText());
				} catch (NumberFormatException e2) {
					minGau	= Float.NaN;
					e2.printStackTrace();

				}
				try {
					maxGau	= Float.parseFloat(maxGauText.getText());
				} catch (NumberFormatException e2) {
					maxGau	= Float.NaN;

				}

				// Records the Gaussian mode so that later stability trials use the same noise
				// kind.
				noiseMode	= GAUSSIAN;
				readyForNoising	= true;
				noiseDialog.setVisible(false);
				addGaussianNoise();
				redcaplus.flowNoised	= true;

			}

		});
		c.weightx	= .5;
		c.gridx	= 0;
		c.gridy	= 5;
		c.insets	= new Insets(10, 10, 20, 10);
		c.fill	= GridBagConstraints.NONE;
		c.anchor	= GridBagConstraints.CENTER;

		gauNoisePanel.add(gauOKButton, c);

		JButton gauCancelButton	= new JButton("Cancel");
		gauCancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				readyForNoising	= false;
				noiseDialog.setVisible(false);
			}

		});
		c.gridx	= 1;
		c.gridy	= 5;
		c.fill	= GridBagConstraints.HORIZONTAL;

		gauNoisePanel.add(gauCancelButton, c);
		tabbedPane.addTab("Gaussian Noise", null, gauNoisePanel,
		"paramtering for Gaussian noise");

		JPanel noisePanel	= new JPanel();
		noisePanel.setLayout(new GridLayout(1, 1));

		noisePanel.add(tabbedPane);
		noisePanel.setVisible(true);
		// Non-modal, so the setters run from the buttons after this method has returned.
		noiseDialog	= new JDialog(redcaplus, "Noise Setting", false);
		noiseDialog.add(noisePanel, BorderLayout.CENTER);
		noiseDialog.setBounds(300, 300, 330, 300);

		noiseDialog.setVisible(true);

	}

	/**
	 * Applies the noise kind last confirmed in the dialog; popWt matters only for random noise.
	 */
	private void addNoise(boolean popWt) {
		if (noiseMode == RANDOM) {
			addRandomNoise(popWt);

		} else {
			addGaussianNoise();

		}
	}

	/**
	 * Random noise where the chance of a flow being noised follows unit weights. Marginal flows
	 * are used when population is missing or not chosen, and population values otherwise.
	 */
	private void addRandomNoise(boolean popWt_) {
		String noiseType	= null;
		String dataType	= null;

		String notes	= "";
		if (popWt_) {
			notes	= "The possibilty of a flow to be noised is proportional to population field you selected.";
		} else {
			notes	= "The possibilty of a flow to be noised is proportional to marginal flows.";
		}

		dataType	= "the flow data";

		System.out.println("Adding noise.....");

		noiseType	= "Random noise";


		// A unit's weight is its outflow plus inflow without the diagonal. Flows [[0,3],[5,0]]
		// give 8 for both units.
		if (population == null || (!popWt_)) {
			float[] marginalAsWts	= new float[flowmatrix.length];
			for (int i	= 0; i < flowmatrix.length; i++) {
				for (int j	= 0; j < flowmatrix.length; j++) {
					if (i != j) {
						marginalAsWts[i]	+= flowmatrix[i][j];

						marginalAsWts[i]	+= flowmatrix[j][i];
					}
				}
			}
			NoiseGenerator.getRandomNoise(ran, flowmatrix, marginalAsWts,
					randomNoise, coverage, minRan, maxRan, false);
		} else {

			NoiseGenerator.getRandomNoise(ran, flowmatrix, population,
					randomNoise, coverage, minRan, maxRan, false);
		}

		String message	= noiseType + " has been added to " + dataType + ". "
		+ notes;
		System.out.println(message);
	}

	private void addGaussianNoise() {
		String noiseType;
		String dataType	= "the flow data";

		noiseType	= "Gaussian noise";
		// Noise is added in place, then every flow is rounded to a whole number.
		NoiseGenerator.getGaussianNoise(ran, flowmatrix, defaultMean,
				defaultDev, minGau, maxGau, false);
		for (int i	= 0; i < flowmatrix.length; i++) {
			for (int j	= 0; j < flowmatrix[0].length; j++) {
				flowmatrix[i][j]	= Math.round(flowmatrix[i][j]);

			}
		}

		String message	= noiseType + " has been added to " + dataType + ". ";
		// The message dialog blocks and appears on every call, including each trial of the noising
		// stability test.
		JOptionPane.showMessageDialog(null, message);

		System.out.println(message);
	}

	/**
	 * With false, reads the form and runs the partition without confirmation, save prompt,
	 * explorer update or event, leaving results in the fields for the stability test. With true,
	 * it hands off to the interactive run.
	 */
	private void startRegionalization(boolean interactive) {
		// Unlike the interactive path, there is no contiguity check and no lower limit on the
		// number of regions.
		if (!interactive) {
			re.removeAll();
			remove(re);

			try {
				maxNumOfRegions	= Integer.valueOf(maxkfield.getText());
			} catch (Exception ee) {
				maxNumOfRegions	= 30;
			}

			// redistribute the population variable(could be other variables.)
			popIdx	= popOptions.getSelectedIndex();
			if (popIdx > 0) {
				for (int i	= 0; i < controlpopulation.length; i++) {
					controlpopulation[i]	= dataoriginal.getInstance(i)
					.getOriginalElementValue(popIdx - 1);
				}
			} else
				Arrays.fill(controlpopulation, 1.0);

			try {
				float p	= Float.valueOf(minpopfield.getText());
				minpop	= p;
			} catch (Exception ee) {
				minpop	= 0.f;
			}

			// Apply regionalization algorithms.
			Regionalization reg	= (Regionalization) regOptions
			.getSelectedItem();

			regFinished	= false;

			System.out.println("region pop > " + minpop
					+ "\n\tpop of the first 5 features:");
			for (int i	= 0; i < 5; i++) {
				System.out.println("\t" + controlpopulation[i]);
			}

			// Apply regionalization algorithms.

			ExpectationSI ex	= (ExpectationSI) exOptions.getSelectedItem();
			ex.setUnitShapes(shapes);
			ex.setFlowData(flowmatrix, population);

			measure.setData(ex);

			float[][] dissimilarity	= new float[flowmatrix.length][flowmatrix[0].length];

			for (int i	= 0; i < flowmatrix.length; i++) {
				for (int k	= i + 1; k < flowmatrix.length; k++) {

					dissimilarity[i][k]	= dissimilarity[k][i]	= (float) measure
					.calculateBetweenUnitMeasure(i, k)
					+ (float) measure.calculateBetweenUnitMeasure(k,
							i);
				}
			}

			if (!measure.isDissimillarityForClustering()) {
				float max	= Integer.MIN_VALUE;
				for (int i	= 0; i < dissimilarity.length; i++) {
					for (int j	= i; j < dissimilarity[0].length; j++) {
						if (max < dissimilarity[i][j]) {
							max	= dissimilarity[i][j];
						}

					}

				}


				for (int i	= 0; i < dissimilarity.length; i++) {
					dissimilarity[i][i]	= 0;
					for (int j	= i + 1; j < dissimilarity[0].length; j++) {
						dissimilarity[i][j]	= max - dissimilarity[i][j];
						dissimilarity[j][i]	= dissimilarity[i][j];
					}
				}

			}

			// Same partition choice and arguments as startRegionalization(reg), so results from
			// both paths can be compared.
			if (redcaplus.pureClustering) {
				PureClusteringTreePartition pc	= new PureClusteringTreePartition(
						null, dissimilarity, contiguity, reg, measure,
						controlpopulation, minpop, maxNumOfRegions, false,
						true, output);
				regionalizationResult	= pc.getResult();
			} else {

				TreePartitionNodeFTArt.trueHierarchy	= applyTrueHierarchy;

				TreePartitionFTArt tr	= new TreePartitionFTArt(null,
						dissimilarity, contiguity, reg, measure,
						controlpopulation, minpop, maxNumOfRegions, false,
						RegionalizationPlusUI.LOADREGION, true, output);

				regionalizationResult	= tr.getResult();

				measureReduction	= tr.getMeasureReduction();

				modularities	= tr.getTotalMeasure();
			}

			regFinished	= true;

		} else {

			// Interactive path, with its checks and confirmation dialog.
			startRegionalization();

		}

	}


}
