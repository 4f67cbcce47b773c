/*
 * Shows a regionalization result on a map and saves one level of it as a shapefile. The input is a
 * table with one row per unit, in the same order as the unit shapes and the instances of
 * dataOriginal, and one column per level; each cell is that unit's 0-based region id at that
 * level. setData dissolves unit shapes into region outlines for each built level, makes one
 * polygon layer per level, shows the finest one under a single map layer id, and rebuilds the
 * control panel. Results that nest and have at most 100 levels are built by merging upward from
 * the finest level; other results go through RegUtil.extractShapesFaster for the chosen levels.
 * setData must run before the controls or saveAggregation are used, because it fills every
 * per-level array they index.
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

public class RegionExplorerMV extends JPanel {
	private static final long serialVersionUID = -747391298488056132L;
	private RegionalizationUI regui;
	/**
	 * Rows are units and columns are levels; column j holds level j + 1, and the ids are used
	 * directly as array indexes.
	 */
	private int regResult[][];

	private DefaultListModel valueListModel = new DefaultListModel();

	private JList regionList = new JList(valueListModel);

	private String regCntVariables[];

	private int regCnt[];

	@SuppressWarnings("rawtypes")
	private JComboBox regCntOptions;

	/**
	 * One array of region outlines per built level; it runs parallel to regionLevels, regCnt,
	 * regionlayers and the combo box entries.
	 */
	private Area regions[][];
	/**
	 * Only one of these layers is on the map at a time, under reglayerId.
	 */
	private Layer regionlayers[];
	private Map map;

	/**
	 * Stays -1 until the first setData adds a layer; later calls replace that layer, so the id
	 * stays the same.
	 */
	private int reglayerId = -1;

	/**
	 * Number of built levels, so the last combo index is mxK - 1.
	 */
	private int mxK = -1;

	private JColorChooser ch;
	private DualListBox dual;

	/**
	 * 1-based level numbers; level L is column L - 1 of regResult.
	 */
	public Integer[] selectedLevels;
	/**
	 * The levels that regions and regCnt were built for; a cancelled setData keeps them.
	 */
	private Integer[] regionLevels;
	/**
	 * Set by the attribute dialog's OK button; null means the dialog was cancelled or closed.
	 */
	public Integer[] selectedAttIndex;
	public String[] selectedAttNames;
	private JDialog levelChooser, attributeChooser;

	/**
	 * Maps an attribute name to its column in dataOriginal; if a name appears twice, the later
	 * column wins.
	 */
	private HashMap<String, Integer> attNameToIndex;

	/**
	 * When true, setData builds every level without asking, even if there are more than 100.
	 */
	private boolean loadedFromFile = false;

	/**
	 * Kept so that the next setData can remove it before adding a new one.
	 */
	private JPanel resultPanel;

	/**
	 * @param regui
	 *            the owning regionalization UI
	 */
	public RegionExplorerMV(RegionalizationUI regui) {
		super();
		this.regui = regui;
		ch = new JColorChooser();
		// Every colour change in the chooser is applied at once to all region layers.
		ch.getSelectionModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				setRegionBoundaryColor(ch.getColor());
			}
		});
	}

	/**
	 * One chooser is reused, so the last directory is remembered between saves.
	 */
	JFileChooser chooser = new JFileChooser("c:/_DATA/");

	private DataSetByInstances dataOriginal;

	/**
	 * Asks for a target path and a set of attributes, then writes the outlines of the level chosen
	 * in the combo box as polygons, plus a table with each region's id and the sum and average of
	 * every chosen attribute.
	 */
	protected void saveAggregation() {
		chooser.setDialogTitle("Save shapes of regions");
		File file = null;
		String basePath;

		// Prompts again until the .shp path does not exist yet; cancelling returns before anything
		// is written.
		while (true) {
			int returnVal = chooser.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				file = chooser.getSelectedFile();
			} else {
				return;
			}
			basePath = file.getAbsolutePath();
			// The extension is dropped so both writers share one base, e.g. C:/out/reg.dbf becomes
			// C:/out/reg and the target is C:/out/reg.shp.
			int idx = basePath.lastIndexOf('.');
			if (idx > 0) {
				basePath = basePath.substring(0, idx);
			}

			file = new File(basePath + ".shp");
			if (file.exists()) {
				JOptionPane.showMessageDialog(chooser, "File: " + file.getName() + " already exist!");
			} else {
				break;
			}
		}

		// regIdx indexes regions and regCnt; regionLevels[regIdx] - 1 is its column of regResult.
		int regIdx = regCntOptions.getSelectedIndex();
		// Number of regions at the chosen level; it sizes the sum, average and record arrays.
		int regNum = regCnt[regIdx];

		try {
			JFrame frame = (JFrame) SwingUtilities.getRoot(this);

			// The dialog is modal, so setVisible(true) below blocks until OK or Cancel hides it.
			attributeChooser = new JDialog(frame, "Choose attributes", true);
			attributeChooser.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.weighty = 0.1;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			JLabel warningLabel = new JLabel("<html>The sum and average of attributes will be saved for each region. <br>"
					+ "Please choose the attributes you need:</html>");
			attributeChooser.add(warningLabel, c);

			dual = new DualListBox(true);
			dual.setListBackground(ColorSetting.background);
			dual.setListForeground(ColorSetting.labelcolor);
			dual.setDestinationChoicesTitle("Selected attributes ");
			dual.setSourceChoicesTitle("Available attributes");

			int attCnt = dataOriginal.getDimSize();
			String attOption[] = new String[attCnt];
			attNameToIndex = new HashMap<String, Integer>(attCnt);
			for (int i = 0; i < attCnt; i++) {
				attOption[i] = dataOriginal.getAttNames()[i];
				attNameToIndex.put(attOption[i], i);
			}
			dual.addSourceElements(attOption);
			c.weighty = 1;
			c.gridx = 0;
			c.gridy = 1;
			c.fill = GridBagConstraints.BOTH;
			attributeChooser.add(dual, c);

			JPanel attControlPanel = new JPanel();
			JButton okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Object selectedElements[] = dual.getSelectedElements();
					// An empty selection leaves the dialog open.
					if (selectedElements.length == 0) {
						JOptionPane.showMessageDialog(attributeChooser, "Please choose and add attribute(s)");
						return;
					}
					selectedAttIndex = new Integer[selectedElements.length];
					selectedAttNames = new String[selectedElements.length];
					for (int i = 0; i < selectedAttIndex.length; i++) {
						selectedAttNames[i] = (String) selectedElements[i];
						// Selected names are mapped back to their data columns.
						selectedAttIndex[i] = attNameToIndex.get(selectedAttNames[i]);
					}
					attributeChooser.setVisible(false);
				}
			});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selectedAttIndex = null;
					attributeChooser.setVisible(false);
				}
			});
			attControlPanel.add(okButton);
			attControlPanel.add(cancelButton);
			c.weighty = 0.1;
			c.gridx = 0;
			c.gridy = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			attributeChooser.add(attControlPanel, c);

			attributeChooser.setBounds(300, 300, 320, 400);
			attributeChooser.setResizable(false);
			// Reset before showing, so closing the window without OK counts as a cancel.
			selectedAttIndex = null;
			attributeChooser.setVisible(true);

			if (selectedAttIndex == null) {
				return;
			}

			int selectedAttCnt = selectedAttIndex.length;
			double attSum[][] = new double[regNum][selectedAttCnt];
			double attAvg[][] = new double[regNum][selectedAttCnt];

			for (int i = 0; i < regNum; i++) {
				Arrays.fill(attSum[i], 0.0d);
			}
			int unitCnt[] = new int[regNum];
			// Each unit adds its attribute values to the region it belongs to at the chosen level;
			// row i of regResult is instance i of dataOriginal.
			for (int i = 0; i < regResult.length; i++) {
				int regId = regResult[i][regionLevels[regIdx] - 1];
				unitCnt[regId]++;
				for (int j = 0; j < selectedAttCnt; j++) {
					attSum[regId][j] += dataOriginal.getInstance(i).getOriginalElementValue(this.selectedAttIndex[j]);
				}
			}
			for (int i = 0; i < regNum; i++) {
				for (int j = 0; j < selectedAttCnt; j++) {
					// Average = sum / number of units, e.g. sums 30 over 3 units give 10; a region
					// id with no units gives 0.0 / 0, which is NaN.
					attAvg[i][j] = attSum[i][j] / unitCnt[i];
				}
			}

			Shape shapes[] = regions[regIdx];
			// Column layout is the id, then one Sum/Avg pair per attribute: for A and B, regionID,
			// Sum_A, Avg_A, Sum_B, Avg_B.
			String fieldNames[] = new String[selectedAttCnt * 2 + 1];
			fieldNames[0] = "regionID";
			// field names are cut to at most 10 characters
			for (int i = 0; i < selectedAttCnt; i++) {
				fieldNames[i * 2 + 1] = "Sum_" + selectedAttNames[i];
				fieldNames[i * 2 + 2] = "Avg_" + selectedAttNames[i];
				// For example, Sum_Population (14 characters) becomes Sum_Popula.
				if (fieldNames[i * 2 + 1].length() > 10) {
					fieldNames[i * 2 + 1] = fieldNames[i * 2 + 1].substring(0, 10);
				}
				if (fieldNames[i * 2 + 2].length() > 10) {
					fieldNames[i * 2 + 2] = fieldNames[i * 2 + 2].substring(0, 10);
				}
				// Cutting can make two names equal, e.g. Sum_PopulationA and Sum_PopulationB; each
				// name is passed to RegUtil.uniqueFieldName along with the array and its own slot.
				fieldNames[i * 2 + 1] = RegUtil.uniqueFieldName(fieldNames[i * 2 + 1], fieldNames, i * 2 + 1);
				fieldNames[i * 2 + 2] = RegUtil.uniqueFieldName(fieldNames[i * 2 + 2], fieldNames, i * 2 + 2);
			}
			Object records[][] = new Object[regNum][selectedAttCnt * 2 + 1];

			for (int i = 0; i < regNum; i++) {
				// Row i stores id i, so the table rows follow the same region order as shapes.
				records[i][0] = i;
				for (int j = 0; j < selectedAttCnt; j++) {
					records[i][j * 2 + 1] = attSum[i][j];
					records[i][j * 2 + 2] = attAvg[i][j];
				}
			}

			// The geometry and the attribute table are written to the same base path.
			ShapefileDataReader.writeShapes(shapes, basePath, ShapeType.POLYGON);
			ShapefileDataReader.writeDbfData(fieldNames, records, basePath);

		} catch (Exception e) {
			// Any failure during dialog building, aggregation or writing ends here and is shown in
			// an error dialog.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Failed to save the regions: " + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private static void copyfile(String srFile, String dtFile) {
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);

			// For Overwrite the file.
			OutputStream out = new FileOutputStream(f2);

			// Copies srFile over dtFile in 1024-byte chunks until read reports no more bytes.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			System.out.println("File copied.");
		}

		catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
			System.exit(0);
		}

		catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	protected void showPolygonBoundary(boolean b) {
		try {
			// Unit boundaries are taken to be map layer 0; any exception, such as a failed cast,
			// is swallowed, so the toggle then does nothing.
			LayerPolygon p = (LayerPolygon) map.getLayer(0);
			p.setDrawBoundary(b);
			map.repaint();
		} catch (Exception e) {
		}
	}

	/**
	 * Set the data for display and regionalization.
	 */
	public void setData(Map map, Shape[] shps, int[][] reg_result, DataSetByInstances dataoriginal, boolean loadedFromFile,
			SystemOutputNonstatic output) {
		// Earlier state is saved so that cancelling the level chooser can restore it and leave the
		// current display unchanged.
		Map prevMap = this.map;
		int[][] prevRegResult = this.regResult;
		DataSetByInstances prevDataOriginal = this.dataOriginal;
		boolean prevLoadedFromFile = this.loadedFromFile;
		Integer[] prevSelectedLevels = this.selectedLevels;
		this.map = map;

		this.regResult = reg_result;
		this.dataOriginal = dataoriginal;
		this.loadedFromFile = loadedFromFile;

		// Each unit shape becomes an Area once; both build paths use these.
		Area shapesAsArea[] = new Area[shps.length];

		System.out.println("Extracting region boundaries....");
		System.out.flush();
		for (int i = 0; i < shps.length; i++) {
			shapesAsArea[i] = new Area(shps[i]);
		}

		long startTime = System.currentTimeMillis();
		// Full building level by level runs only when the levels nest and there are at most 100 of
		// them.
		if (isHierarchy(regResult) && (regResult[0].length <= 100)) {

			regui.progressDlg.setVisible(true);
			System.out.println("The regions are hierarchical");

			// regNum[j] = largest id in column j + 1, e.g. ids 0..4 give 5 regions; this counts on
			// ids starting at 0 with no gaps.
			int regNum[] = new int[regResult[0].length];

			for (int j = 0; j < regResult[0].length; j++) {
				int maxID = 0;
				for (int i = 0; i < regResult.length; i++) {
					if (regResult[i][j] > maxID) {
						maxID = regResult[i][j];
					}
				}
				regNum[j] = maxID + 1;
			}
			mxK = regResult[0].length;
			regions = new Area[mxK][];

			// Sized to the unit count and reused below as a per-region id column for each coarser
			// level.
			int column[] = new int[shps.length];

			for (int i = 0; i < shps.length; i++) {
				column[i] = regResult[i][mxK - 1];
			}

			// The finest level (the last column) is dissolved straight from the unit areas.
			Area[] mxKRegions = RegUtil.extractRegionShapes(shapesAsArea, column, regNum[mxK - 1]);

			regions[mxK - 1] = mxKRegions;
			output.print(".");
			// each coarser level is built by merging the regions of the next finer level
			for (int r = mxK - 2; r >= 0; r--) {
				// Picks one representative unit row for each region at level r + 1, the first unit
				// met with that id; the scan stops once every region has one.
				int[][] newregresult = new int[regNum[r + 1]][];
				int count = 0;
				for (int i = 0; i < shps.length; i++) {
					if (newregresult[regResult[i][r + 1]] == null) {
						newregresult[regResult[i][r + 1]] = regResult[i];
						count++;
						if (count == newregresult.length) {
							break;
						}
					}
				}
				for (int i = 0; i < newregresult.length; i++) {
					// Because the levels nest, the representative's column r is the parent of
					// finer region i, so the regions of level r + 1 can be merged by parent; only
					// the first regNum[r + 1] slots are rewritten.
					column[i] = newregresult[i][r];
				}
				Area[] regionsAsArea = new Area[r + 1];
				// The returned array replaces the one allocated on the line above.
				regionsAsArea = RegUtil.extractRegionShapes(regions[r + 1], column, regNum[r]);

				regions[r] = regionsAsArea;
				output.print(".");
			}

			// Every level was built, so the levels are 1..mxK.
			selectedLevels = new Integer[regResult[0].length];
			for (int i = 0; i < regResult[0].length; i++) {
				selectedLevels[i] = i + 1;
			}

		} else { // the regions are not hierarchical or have too many levels
			// The chooser appears only for more than 100 levels on data not loaded from a file;
			// otherwise every level is built.
			if (!loadedFromFile && (regResult[0].length > 100)) {

				int maxLevel = regResult[0].length;

				JFrame frame = (JFrame) SwingUtilities.getRoot(this);

				levelChooser = new JDialog(frame, "Choose levels", true);
				levelChooser.setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.weighty = 0.1;
				c.gridx = 0;
				c.gridy = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				JLabel warningLabel = new JLabel("<html><b>Warning</b>: it takes a long time to extract the <br> "
						+ "shapes for all the levels of regionalization.<br> Please only choose the levels you need:</html>");
				levelChooser.add(warningLabel, c);

				dual = new DualListBox(false);
				dual.setListBackground(ColorSetting.background);
				dual.setListForeground(ColorSetting.labelcolor);
				dual.setDestinationChoicesTitle("Selected levels ");
				dual.setSourceChoicesTitle("Available levels");
				Integer[] levelOption = new Integer[maxLevel];
				for (int i = 0; i < maxLevel; i++) {
					levelOption[i] = i + 1;
				}

				dual.addSourceElements(levelOption);
				c.weighty = 1;
				c.gridx = 0;
				c.gridy = 1;
				c.fill = GridBagConstraints.BOTH;
				levelChooser.add(dual, c);

				JPanel levelControlPanel = new JPanel();
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Object selectedElements[] = dual.getSelectedElements();
						if (selectedElements.length == 0) {
							JOptionPane.showMessageDialog(null, "Please select at least one level");
							return;
						}
						selectedLevels = new Integer[selectedElements.length];
						for (int i = 0; i < selectedLevels.length; i++) {
							selectedLevels[i] = (Integer) selectedElements[i];
						}
						levelChooser.setVisible(false);
					}
				});
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						selectedLevels = null;
						levelChooser.setVisible(false);
					}
				});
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

				// Cancel restores the saved fields and returns before regions or layers are
				// touched.
				if (selectedLevels == null) {
					this.map = prevMap;
					this.regResult = prevRegResult;
					this.dataOriginal = prevDataOriginal;
					this.loadedFromFile = prevLoadedFromFile;
					selectedLevels = prevSelectedLevels;
					return;
				}
			} else {
				selectedLevels = new Integer[regResult[0].length];
				for (int i = 0; i < regResult[0].length; i++) {
					selectedLevels[i] = i + 1;
				}
			}
			regui.progressDlg.setVisible(true);
			mxK = selectedLevels.length;
			// Only the chosen levels are built, so regions[k] belongs to selectedLevels[k].
			regions = RegUtil.extractShapesFaster(shapesAsArea, regResult, selectedLevels);
		}
		// Recorded only once building has finished, so a cancelled call leaves saveAggregation
		// using the old levels.
		regionLevels = selectedLevels;
		long endTime = System.currentTimeMillis();
		System.out.println("Extracting boundaries takes: " + (endTime - startTime) + " ms");

		regionlayers = new Layer[regions.length];

		for (int i = 0; i < regions.length; i++) {
			// One layer per built level: no fill, black outline, line width 1.7.
			regionlayers[i] = new LayerPolygon(regions[i], 5);

			((LayerPolygon) regionlayers[i]).setFillColor(null);
			((LayerPolygon) regionlayers[i]).setDrawColor(Color.black);
			((LayerPolygon) regionlayers[i]).setDefaultLineWidth(1.7f);

		}

		if (reglayerId == -1) {
			// The first call adds the finest built level as a new map layer; later calls swap it
			// into the same slot.
			reglayerId = map.addLayer(regionlayers[regionlayers.length - 1]).getId();
		} else {
			map.replaceLayer(regionlayers[regionlayers.length - 1], reglayerId);
		}
		// Marks the region layer as the map's indication layer.
		map.setIndicationLayer(reglayerId);
		System.out.println("Regionalization successfully finished. ");
		System.out.flush();
		JButton colorButton = new JButton("Boundary Color");
		colorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				regionBoundaryColor();
			}
		});
		JCheckBox layerBox = new JCheckBox("Region Boundary");
		layerBox.setSelected(true);
		layerBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox) e.getSource()).isSelected();
				regionOnOff(b);
			}

		});

		JCheckBox unitBox = new JCheckBox("Unit Boundary");
		unitBox.setSelected(true);
		unitBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean b = ((JCheckBox) e.getSource()).isSelected();
				showPolygonBoundary(b);
			}

		});

		// Labels read like "12 regions"; regCnt holds the same counts as numbers.
		regCntVariables = new String[mxK];
		regCnt = new int[mxK];
		for (int i = 0; i < regCntVariables.length; i++) {
			regCntVariables[i] = regions[i].length + " regions";
			regCnt[i] = regions[i].length;
		}

		regCntOptions = new JComboBox(regCntVariables);
		// Starts at the finest level, which matches the layer just placed on the map.
		regCntOptions.setSelectedIndex(mxK - 1);
		regCntOptions.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("rawtypes")
				JComboBox cb = (JComboBox) e.getSource();
				int idx = cb.getSelectedIndex();

				// Guards against an index past the last built level.
				if (idx > mxK - 1) {
					JOptionPane.showMessageDialog(null, "the number of regions  must be less than the maximum number: "
							+ mxK, "Warning", JOptionPane.WARNING_MESSAGE);
					return;
				}

				setRegionShown(idx);
			}

		});
		// Removing the old panel stops repeated setData calls from stacking panels.
		if (resultPanel != null)
			remove(resultPanel);
		resultPanel = new JPanel();
		Border b = BorderFactory.createTitledBorder("Result");
		resultPanel.setBorder(b);
		resultPanel.setLayout(new GridLayout(1, 4));

		resultPanel.add(unitBox);
		resultPanel.add(layerBox);
		resultPanel.add(colorButton);
		resultPanel.add(regCntOptions);

		setLayout(new GridLayout(1, 1));
		setPreferredSize(new Dimension(450, 50));
		add(resultPanel);

		validate();

	}

	/**
	 * not consider the disconnectivity
	 *
	 * @param regResult
	 * @return
	 */
	private boolean isHierarchy(int[][] regResult) {
		if (regResult == null)
			return false;
		// A single level gives false, so one-column results take the non-hierarchical path.
		if (regResult[0] != null && regResult[0].length == 1) {
			return false;
		}

		// Largest id over columns 1 and up; it sizes the parent lookup array.
		int maxID = -999;
		for (int j = 1; j < regResult[0].length; j++) {
			for (int i = 0; i < regResult.length; i++) {
				if (regResult[i][j] > maxID) {
					maxID = regResult[i][j];
				}
			}
		}

		int superRegID[] = new int[maxID + 1];

		// At each level j, every region must have one parent at level j - 1; e.g. unit rows (0,1)
		// and (1,1) fail, because region 1 would have parents 0 and 1.
		for (int j = 1; j < regResult[0].length; j++) {
			// -999 marks a region whose parent has not been seen yet at this level.
			Arrays.fill(superRegID, -999);
			for (int i = 0; i < regResult.length; i++) {
				int regID = regResult[i][j];
				if (superRegID[regID] == -999) {
					superRegID[regID] = regResult[i][j - 1];

				} else {
					if (superRegID[regID] != regResult[i][j - 1]) {
						return false;
					}
				}
			}

		}

		return true;
	}

	protected void setRegionShown(int idx) {
		// idx indexes regionlayers; -1 (no selection) is ignored.
		if (idx < 0)
			return;

		map.replaceLayer(regionlayers[idx], reglayerId);

	}

	private void setRegionBoundaryColor(Color c) {
		if (regionlayers != null) {
			// All layers are recoloured, including ones not on the map, so switching levels keeps
			// the colour.
			for (int i = 0; i < regionlayers.length; i++) {
				((LayerPolygon) regionlayers[i]).setDrawColor(c);
			}
			map.repaint();
		}
	}

	protected void regionSelected() {
		// The list index is used as a level index into regionlayers.
		int idx = regionList.getSelectedIndex();
		if (idx < 0)
			return;
		map.replaceLayer(regionlayers[idx], reglayerId);
	}

	protected void regionOnOff(boolean b) {
		// Does nothing before the first setData has given the layer an id.
		if (reglayerId != -1) {
			map.setVisibleLayer(reglayerId, b);
		}
	}

	/**
	 * One dialog is reused each time the colour button is pressed.
	 */
	JDialog dialog = new JDialog();

	protected void regionBoundaryColor() {
		// Removing before adding keeps exactly one copy of the chooser in the content pane.
		dialog.getContentPane().remove(ch);
		dialog.getContentPane().add(ch);
		dialog.setSize(new java.awt.Dimension(300, 300));
		java.awt.Point p = new java.awt.Point(100, 30);
		// Places the dialog 100 by 30 pixels from this panel's top-left corner, in screen
		// coordinates.
		javax.swing.SwingUtilities.convertPointToScreen(p, this);
		dialog.setLocation(p);

		dialog.setVisible(true);
	}

	/**
	 * Copy-on-write list: add and remove swap in a changed clone, so firing walks a snapshot that
	 * changes during dispatch cannot alter.
	 */
	private transient Vector selectionListeners;

	/**
	 * Adds a SelectionListener in order to be notified of selection changes.
	 * 
	 * @param l
	 *            the listener
	 */
	public synchronized void addSelectionListener(SelectionListener l) {
		// A listener already present is not added again.
		Vector v = selectionListeners == null ? new Vector(2) : (Vector) selectionListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			selectionListeners = v;
		}
	}

	/**
	 * Removes a SelectionListener.
	 * 
	 * @param l
	 *            the listener
	 */
	public synchronized void removeSelectionListener(SelectionListener l) {
		if (selectionListeners != null && selectionListeners.contains(l)) {
			Vector v = (Vector) selectionListeners.clone();
			v.removeElement(l);
			selectionListeners = v;
		}
	}

	/**
	 * Fires a selection changed event to all listeners.
	 * 
	 * @param e
	 *            the event
	 */
	protected void fireSelectionChanged(SelectionEvent e) {
		if (selectionListeners != null) {
			// Holds the current list so a swap during the loop does not affect this round.
			Vector listeners = selectionListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((SelectionListener) listeners.elementAt(i)).selectionChanged(e);
			}
		}
	}
}
