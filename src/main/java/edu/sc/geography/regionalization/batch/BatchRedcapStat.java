/*
 * Runs a batch Monte Carlo significance test of regionalizations, one run for each attribute
 * column in a range, and writes region memberships and per-unit p-values to CSV files. setData
 * loads polygons, attribute rows and contiguity into fields, then sets the case totals for each
 * column and calls startRegionalization(). That method regionalizes many random redistributions of
 * the cases and keeps each run's largest likelihood ratio. It then regionalizes the observed data
 * and scores every region against those maxima. tempBasicInstanceGenearte must fill temp_dataused
 * and temp_datausedSmoothed before each call to the three-argument startRegionalization, and
 * firstLoop decides whether the measure object is rebuilt or reused.
 */
package edu.sc.geography.regionalization.batch;

import edu.psu.geovista.io.geog.ShapeFile;
import edu.sc.geography.data.DataSetByInstances;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.data.HD.BasicInstance;
import edu.sc.geography.data.InstanceData;
import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.map.MapUtil;
import edu.sc.geography.regionalization.ALKDynamicRegionalization;
import edu.sc.geography.regionalization.CLKDynamicRegionalization;
import edu.sc.geography.regionalization.EmpiricalBayesSmoother;
import edu.sc.geography.regionalization.KernelSmoother;
import edu.sc.geography.regionalization.LLRRegionalization;
import edu.sc.geography.regionalization.MSTDynamicRegionalization;
import edu.sc.geography.regionalization.MSTStaticRegionalization;
import edu.sc.geography.regionalization.MeasureMV_LLR;
import edu.sc.geography.regionalization.RegUtil;
import edu.sc.geography.regionalization.Regionalization;
import edu.sc.geography.regionalization.TreePartitionFTArtHutest;
import edu.sc.geography.regionalization.TreePartitionNodeFTArtHutest;
import edu.sc.geography.regionalization.WARDRegionalization;
import edu.sc.geography.regionalization.WeightedRandomGenerator;
import edu.sc.geography.regionalization.calNeighbor;
import edu.sc.geography.regionalization.likelihoodRate;
import edu.sc.geography.regionalization.mv.MeasureMV;
import edu.sc.geography.regionalization.mv.MeasureMV_SSD;
import edu.sc.geography.util.SystemOutputNonstatic;

import java.awt.Shape;
import java.awt.geom.Area;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

public class BatchRedcapStat {
	
	/**
	 * Number of units (CSV rows); every per-unit array below is sized by it.
	 */
	private int n;
	/**
	 * Number of attribute dimensions; both dimensions are filled from the same case and population
	 * columns, so they carry identical values.
	 */
	private int sdlen;
	/**
	 * Number of Monte Carlo replications; it also sets the denominator repeatTime + 1 of each
	 * p-value.
	 */
	private int repeatTime;
	/**
	 * CSV column index of the current case counts; saveRegionalizationResult writes this value
	 * minus 2 into the file name.
	 */
	private int seletedCancer;
	private int popID;
	private int smID;
	/**
	 * Selects high (0) or low (1) likelihood ratios throughout scoring, measure and
	 * regionalization.
	 */
	private int hlIdx;
	/**
	 * With 1, every hierarchy level is scored in each replication; with 0, only the last level is.
	 */
	private int bottom_flag;
	/**
	 * Regions whose population is above this percentage of the total population get ratio 0.
	 */
	private int maxSizePercentage;
	/**
	 * Picks the measure in the three-argument startRegionalization: 0 builds an SSD measure, 1 an
	 * LLR measure, and any other value makes it return null.
	 */
	private int measureIdx;
	private int maxNumOfRegions;
	
	private String filename;
	protected SystemOutputNonstatic output = new SystemOutputNonstatic();
	 
	private Regionalization[] regMethods = {new WARDRegionalization(), new ALKDynamicRegionalization(),
			new CLKDynamicRegionalization(), new MSTDynamicRegionalization(), new MSTStaticRegionalization(), 
			new LLRRegionalization()};
	
	private Hashtable[] contiguity;
	private ShapeFile shp;
	private Shape[] shapes;
	private double[][] centroids;
	private HashMap<String, Integer> shapeIDtoIndex;
	private String[] shapeIDs;
	

	private DataSetByInstances datainstances;
	private InstanceData[] instances;
	private double[] controlpopulation;
	private int[] selVar;
	private int[] selNor;
	private Regionalization regMethod;
	private double[][] unit_var_used;
	private double[][] unit_nor_used;
	private double[][] region_attri;
	private double[][] cumu_weight;
	private double[][] unit_no_cancer;
	private int[] temp_total_var;
	private int[] temp_total_nor;
	private int[] temp_whole_cancer_id;
	private int[] temp_cancer;
	private double smoothMinPop;
	/**
	 * One-element array, so the value is handed to the tree partition as an array.
	 */
	private double[] minpop = {0.0};
	/**
	 * True only for the first replication of a column; the three-argument startRegionalization
	 * creates and initializes the measure only while it is set.
	 */
	private boolean firstLoop;
	
	
	private double[][] temp_unit_var;
	private double[][] temp_unit_nor;
	private double[][] unit_p_value;
	private float[] selWeight;
	
	protected BasicInstance[] dataBuildT;
	protected BasicInstance[] dataPartitionT;
	protected BasicInstance[] temp_dataused;
	protected BasicInstance[] temp_datausedSmoothed;
	
	protected int[][] regionalizationResult;
	
	private Integer[] selectedLevels;
	
	protected MeasureMV measure;

	protected double[] area;
	protected double[] perimeter;
	/**
	 * Largest likelihood ratio found in each replication, in replication order; observed ratios
	 * are compared against these maxima.
	 */
	protected double[] permutate_lambda;
	
	private KernelSmoother ks;
	private int[][] neighbor;
	
	
	int[][] weight;
	double[][] unit_attri_used;
	double[][] dataRowCol;
	double[][] rateDenominatorColRow;
	BasicCell[] cells;
	
	BasicInstance[] data_cells;
	BasicInstance[] SmoothedDataCells;

	float[][] values;
	float[][] originalvals;
	float[][] smoothedValues;
	float[][] smoothedOriginalvals;

	double[][] cancer;
	double[][] population;
	
	double[][] tempvalues;
	double[][] tempOrigValues;
	
	double[][] originalSmoothRate;
	double[][] normalizedSmoothRate;
	
	double[][] temp_region_attri;

	public static void main(String[] args) {
		BatchRedcapStat batchReg = new BatchRedcapStat();
		batchReg.setData();
	}
		
	/**
	 * Loads every input, fixes the run settings, and then regionalizes and saves one column at a
	 * time. Any failure to read the shapefile, or a repeated ID in the CSV, ends the whole batch
	 * with no output.
	 */
	protected void setData(){
		ReadCSVFile csv = null;
		filename = "C:/_DATA/CancerData/SatScan/NorthEasternUS.shp";
		String csvFile = "C:/_DATA/CancerData/SatScan/own/temp_6000.csv";
		String contiguityFilePath  = "C:/_DATA/CancerData/SatScan/NortheeaternUS_re_contiguity.ctg";
		
		try {
			shp = new ShapeFile(filename);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Centroids come from the Area form of each polygon; they feed neighbor finding and kernel
		// weights.
		shapes = MapUtil.createPolygons(filename);
		Area[] shapesAsArea = new Area[shapes.length];
		for (int i=0; i<shapes.length; i++) {
			shapesAsArea[i] = new Area(shapes[i]);
		}
		centroids = MapUtil.getCentroids(shapesAsArea);
		
		area = MapUtil.calculateArea(shp);
		perimeter = MapUtil.calculateArea(shp);		
		
		csv = new ReadCSVFile(csvFile, true);
		System.out.println(csv.rowCount + " rows and " + csv.colCount + " columns");
		shapeIDtoIndex = new HashMap<String, Integer>();
		shapeIDs = new String[csv.rowCount];
		// The first CSV column is the unit ID, and its row number becomes the unit index used for
		// contiguity lookup. A repeated ID stops the method, because two rows would map to one
		// index.
		for (int i=0; i<csv.rowCount; i++) {
			if (shapeIDtoIndex.containsKey(csv.values[i][0])) {
				return;
			}
			shapeIDtoIndex.put(csv.values[i][0], i);
			shapeIDs[i] = csv.values[i][0];
		}		

		datainstances = csv.getDataSetByInstances(); 
		csv.values = null;
		csv = null;
		
		// One Hashtable per unit, filled by RegUtil.readCCMatrix through the ID-to-index map.
		contiguity = new Hashtable[datainstances.getInstSize()];
	    RegUtil.readCCMatrix(contiguity, contiguityFilePath, shapeIDtoIndex);
		
		n = datainstances.getInstSize();
		instances = datainstances.getInstances();
		controlpopulation = new double[n];
		// Filled with 1 first, then overwritten with the population column a few lines below.
		Arrays.fill(controlpopulation,1);
		
		popID = 1;
		hlIdx = 0;
		repeatTime = 99;
		sdlen = 2;
		smID = 1;
		maxSizePercentage = 50;		
		measureIdx = 1;
		bottom_flag = 1;
		minpop[0] = 300000;
		smoothMinPop = 0;
		maxNumOfRegions = 100;
		// Index 5 is the LLRRegionalization entry of regMethods.
		regMethod = regMethods[5];		
		boolean kFixed = false;
		String kernelFunction = "gaussian";
		selWeight = new float[] {1.0f, 1.0f};	
		temp_unit_var = new double[n][sdlen];
		temp_unit_nor = new double[n][sdlen];
		unit_var_used = new double[n][sdlen];
		unit_nor_used = new double[n][sdlen];
		permutate_lambda = new double[repeatTime]; 
		cumu_weight = new double[n][sdlen];
		unit_no_cancer = new double[n][sdlen];
		// Both dimensions use column popID as their population.
		selNor = new int[] {popID, popID};
		for(int i = 0; i < n; i++){
			controlpopulation[i] = instances[i].getOriginalElementValue(selNor[0]);
		}
		// Smoothing setup: mode 1 only needs the neighbor lists, which tempBasicInstanceGenearte
		// later passes to the empirical Bayes smoother. Mode 2 also builds kernel weights, and any
		// other value skips smoothing.
		if (smID == 1) {
			calNeighbor calN = new calNeighbor(controlpopulation, smoothMinPop, contiguity, centroids);
			neighbor = calN.getNeighbor();
		} else if (smID == 2) {
			calNeighbor calN = new calNeighbor(controlpopulation, smoothMinPop, contiguity, centroids);
			neighbor = calN.getNeighbor();
			ks = new KernelSmoother(neighbor);
			double[] bandwidth = new double[neighbor.length];
			ks.kernel_weight(bandwidth, kFixed, neighbor, kernelFunction, centroids);
		}
						
		for(int i = 0; i < n; i++){
			for (int dim = 0; dim < sdlen; dim++)
				temp_unit_nor[i][dim] = instances[i].getOriginalElementValue(selNor[0]);
		}
		// Totals are cast to int after each addition, so the fractional part of every partial sum
		// is dropped.
		temp_total_nor = new int[sdlen];
		for(int i = 0; i < n; i++){
			for (int dim = 0; dim < sdlen; dim++)
				temp_total_nor[dim] = (int)(temp_total_nor[dim] + temp_unit_nor[i][dim]);
		}
				        
        // Each p from 241 to 999 analyses CSV column p + 2 as case counts. The population totals
        // are fixed, but the case totals are rebuilt for each column.
        for (int p = 241; p < 1000; p++)
		{
			seletedCancer = p + 2;
			selVar = new int[] {seletedCancer, seletedCancer};
			for(int i = 0; i < n; i++){
				for (int dim = 0; dim < sdlen; dim++)
					temp_unit_var[i][dim] = instances[i].getOriginalElementValue(selVar[0]);
			}
			temp_total_var = new int[sdlen];
			for(int i = 0; i < n; i++){
				for (int dim = 0; dim < sdlen; dim++)
					temp_total_var[dim] = (int)(temp_total_var[dim] + temp_unit_var[i][dim]);
			}			
			// Fills regionalizationResult and unit_p_value, which the save call below reads.
			startRegionalization();
			
			saveRegionalizationResult(regionalizationResult, unit_p_value);
		}
        System.out.println("DONE!!!");
	}
			
	/**
	 * Writes two CSVs for the current column: the p-value table and, under the same base name,
	 * each unit's region ID at each selected level.
	 */
	protected void saveRegionalizationResult(int[][] results, double[][] p_value) {
		String suffix = "_result";
		
		String so_method = "";
		if (smID == 1) {
			so_method = "EBS";
		} else if (smID == 2) {
			so_method = "KERNEL";
		} else if (smID == 0) {
			so_method = "OO";
		}
		
		String highString = "";
		if (hlIdx == 0) {
			highString = "high";
		} else if (hlIdx == 1) {
			highString = "low";
		}		
		
		// Name pattern is method_smoothing_highlow_p.csv; for example, method LLR, smID 1, hlIdx 0
		// and seletedCancer 243 give "LLR_EBS_high_241.csv".
		suffix = regMethod.toString() + "_" + so_method + "_" + highString + "_" + new DecimalFormat("#0.#").format(seletedCancer - 2) + ".csv";
		
		String[] colnames = new String[selectedLevels.length + 1];
		String[] rownames = new String[results.length];
		colnames[0] = "ObjectID";
		for (int i=1; i<colnames.length; i++) {
			colnames[i] = "regions" + selectedLevels[i-1];
		}
		for (int i=0; i < rownames.length; i++) {
			rownames[i] = shapeIDs[i] + "";
		}
		
		// Level k is stored in result column k - 1; selectedLevels holds 1..L, so every column is
		// copied in order.
		int[][] selectedResults = new int[results.length][selectedLevels.length];
		for (int i=0; i<results.length; i++) {
			for (int j=0; j<selectedLevels.length; j++) {
				selectedResults[i][j] = results[i][selectedLevels[j] - 1];				
			}
		}
		
		String filename = "C:/_DATA/CancerData/SatScan/own/old/temp_6000/LLR/" + suffix;
        savePvalue(p_value, filename);
        	        
		// The name already ends in ".csv", so replacing the extension leaves it unchanged.
		int idx = filename.lastIndexOf('.');
		if (idx == -1) {
			filename += ".csv";
		} else {
			filename = filename.substring(0, idx) + ".csv";
		}

		ReadCSVFile.writeToCSV(colnames, rownames, selectedResults, filename);

	}
	
	/**
	 * Writes the unit-by-level p-value matrix next to the result file, replacing the extension
	 * with "_pvalue.csv"; for example, "a.csv" becomes "a_pvalue.csv".
	 */
	protected void savePvalue(double[][] results, String filename) {
		int idx = filename.lastIndexOf('.');
		if (idx == -1) {
			filename += "_pvalue.csv";
		} else {
			filename = filename.substring(0, idx) + "_pvalue.csv";
		}
		
		// Columns are RegionID, Reg_1 to Reg_L for the L levels, and Min for the last column,
		// which holds each unit's smallest p-value.
		String[] colnames = new String[results[0].length + 1];
		String[] rownames = new String[results.length];
		colnames[0] = "RegionID";
		for (int i=1; i<colnames.length - 1; i++) {
			colnames[i] = "Reg_" + Integer.toString(i);
		}
		for (int i=0; i < rownames.length; i++) {
			rownames[i] = i + "";
		}
		
		colnames[colnames.length - 1] = "Min";
		ReadCSVFile.writeToCSV(colnames, rownames, results, filename);
	}
	
	/**
	 * Significance test for the current column. Each replication spreads the cases at random,
	 * regionalizes them, and records the largest eligible region ratio over the scored levels. The
	 * observed data are then regionalized once, and each region's ratio is ranked against the
	 * recorded maxima.
	 */
	protected void startRegionalization(){
        
        firstLoop = true;
		for(int i = 0; i < n; i++){
			for (int dim = 0; dim < sdlen; dim++){
				unit_var_used[i][dim] = temp_unit_var[i][dim];
				unit_nor_used[i][dim] = temp_unit_nor[i][dim];
			}
		}
		
		// Fixed at 1, so only the population-weighted redistribution runs. The other options are:
		// 0 shuffles unit rows, 2 draws each person as a case with the overall rate, and 3 swaps
		// case and non-case person IDs.
		int random_option = 1;
		int[] region_id = new int[n];
		likelihoodRate LLR = new likelihoodRate();
		ArrayList<Integer> temp_list = new ArrayList<Integer>();	
		weight = new int [temp_unit_var[0].length][n];
		cumu_weight = new double[n][temp_unit_var[0].length];
		unit_no_cancer = new double[n][temp_unit_var[0].length];
	
        if (random_option == 0) {
        	for(int i = 0; i < n; i++){
				temp_list.add(i);
			}
        }
        else if (random_option == 1) {
			for (int i = 0; i < n; i++) {
				for (int dim = 0; dim < sdlen; dim++) {
					// Populations are truncated to int to serve as draw weights.
					weight[dim][i] = (int)temp_unit_nor[i][dim];
				}
			}			
        }
        else if (random_option == 2) {
        	double[] temp_weight = new double[temp_unit_var[0].length];	
        	for(int i = 0; i < n; i++){
				for (int dim = 0; dim < sdlen; dim++) {
					temp_weight[dim] = temp_weight[dim] + temp_unit_var[i][dim];
					cumu_weight[i][dim] = temp_weight[dim];
				}
        	}			
        }
        else if (random_option == 3) {			
			for(int i = 0; i < n; i++){
				for (int dim = 0; dim < sdlen; dim++) {
					unit_no_cancer[i][dim] = temp_unit_nor[i][dim] - temp_unit_var[i][dim];
				}
        	}			
		}
        
        double[] total_rate = new double[sdlen];
        for (int dim = 0; dim < sdlen; dim++) {
        	// Overall case rate for each dimension; only option 2 uses it.
        	total_rate[dim] = (double)(temp_total_var[dim] + 0) / (double)(temp_total_nor[dim]);
        }
        
        Random rand = new Random();
       
        // Built once from dimension 0's weights and reused by every replication.
        WeightedRandomGenerator x = new WeightedRandomGenerator(weight[0]);
        double temp_sum = 0;
        // Monte Carlo replications: redistribute the cases randomly and record the maximum likelihood ratio of each run
        for(int rep = 0; rep < repeatTime; rep++) {
        	
        	System.out.println("\n" + "============================");
        	System.out.println("Repeat #" + Integer.toString(rep + 1));
        	System.out.println("============================" + "\n");        	
        	
        	
        	if (random_option == 0) {
        		Collections.shuffle(temp_list);
        		for(int k = 0; k < temp_list.size(); k++) {
        			int value = (int) temp_list.get(k);
        			for (int dim = 0; dim < sdlen; dim++){
        				unit_var_used[k][dim] = temp_unit_var[value][dim];
        				unit_nor_used[k][dim] = temp_unit_nor[value][dim];
        			}	
        		}
        	}
        	else if(random_option == 1) {
        		// Only dimension 0 is drawn: temp_total_var[0] indices are drawn from the
        		// generator and each draw adds one case to that unit, so the case total stays
        		// fixed. Dimension 1 is then copied from dimension 0.
        		for (int dim = 0; dim < 1; dim++) {
        			int[] temp_cancer = new int[n];
        			for (int k = 0; k < temp_total_var[dim]; k++) {
        				int temp = x.getNext();
        				temp_cancer[temp] = temp_cancer[temp] + 1;
        			}			
        			for (int k = 0; k < temp_cancer.length; k++) {
        				unit_var_used[k][dim] = temp_cancer[k];
        			}
        		}
        		for (int k = 0; k < n; k++) {
        			unit_var_used[k][1] = unit_var_used[k][0];
        		}        			
        	}
        	else if (random_option == 2)  {
        		for (int dim = 0; dim < 1; dim++) {     
        			int[] temp_cancer = new int[n];
					for (int k = 0; k < n; k++) {											
						for (int p = 0; p < temp_unit_nor[k][dim]; p++) {
							double temp_value = rand.nextDouble();
							if (temp_value < total_rate[dim]){
								temp_cancer[k] = temp_cancer[k] + 1;
							}
						}
					}
        			for (int k = 0; k < temp_cancer.length; k++) {
        				unit_var_used[k][dim] = temp_cancer[k];
        			}
        			temp_sum = 0;
					for (int k = 0; k < temp_cancer.length; k++) {
						temp_sum = temp_sum + temp_cancer[k];
					}
					// Under this option the number of cases changes between replications, so the
					// total is recounted from the draws.
					temp_total_var[dim] = (int)temp_sum;        			
        		}
        		for (int k = 0; k < n; k++) {
        			unit_var_used[k][1] = unit_var_used[k][0];
        		}	
				temp_total_var[1] = temp_total_var[0];
			} 
        	else if (random_option == 3) {
        		for (int dim = 0; dim < 1; dim++) {
        			// Builds one entry per person: case IDs hold the unit index of each case, and
        			// non-case IDs hold population minus cases for each unit. Then 3 × total cases
        			// random swaps between the two lists mix the case labels among the people.
        			int[] temp_cancer_id = new int[temp_total_var[dim]];
					int[] temp_no_caner_id = new int[temp_total_nor[dim] - temp_total_var[dim]];
					int id = 0;
					for (int k = 0; k < n; k++) {
						for (int p = 0; p < temp_unit_var[k][dim]; p++) {
							temp_cancer_id[id] = k;
							id = id + 1;
						}
					}
					id = 0;
					for (int k = 0; k < n; k++) {
						for (int p = 0; p < unit_no_cancer[k][dim]; p++) {
							temp_no_caner_id[id] = k;
							id = id + 1;
						}
					}
					for (int k = 0; k < temp_total_var[dim] * 3; k++) {
						int random_a = (int) (rand.nextDouble() * temp_total_var[dim]);
						int random_b = (int) (rand.nextDouble() * (temp_total_nor[dim] - temp_total_var[dim]));
						int temp_value = temp_cancer_id[random_a];
						temp_cancer_id[random_a] = temp_no_caner_id[random_b];
						temp_no_caner_id[random_b] = temp_value;
					}
					int[] temp_cancer = new int[n];
					for (int k = 0; k < temp_cancer_id.length; k++) {
						temp_cancer[temp_cancer_id[k]] = temp_cancer[temp_cancer_id[k]] + 1;
					}
					for (int k = 0; k < temp_cancer.length; k++) {
						unit_var_used[k][dim] = temp_cancer[k];
					}
      		
				}
				for (int k = 0; k < n; k++) {
					unit_var_used[k][1] = unit_var_used[k][0];
				}
			}
        			        	
        	// Turns this replication's counts into instances, then regionalizes them; both calls
        	// overwrite shared fields.
        	tempBasicInstanceGenearte(unit_var_used, unit_nor_used, selWeight);
        	regionalizationResult = startRegionalization(regMethod, temp_dataused, temp_datausedSmoothed); 
        	
        	double temp_max_lambda = 0;
        	
        	// Columns are cases and population from dimension 0, the input that cal_region_attri
        	// sums per region.
        	unit_attri_used = new double[n][2];
        	for (int i = 0; i < n; i++) {
        		unit_attri_used[i][0] = unit_var_used[i][0];
        		unit_attri_used[i][1] = unit_nor_used[i][0];
        	}
        	
        	if (bottom_flag == 0) {
        		// The last level has as many regions as there are levels, so its region IDs run
        		// from 0 to reg - 1.
        		int reg = regionalizationResult[0].length;
        		for (int j = 0; j < n; j++) {
					region_id[j] = regionalizationResult[j][reg - 1];
				}
				region_attri = cal_region_attri(unit_attri_used, region_id, reg);

				double[] temp_lambda = new double[region_attri.length];
				
				if (hlIdx == 0) {
					temp_lambda = LLR.per_region_high_likelihood_ratio(region_attri, temp_total_var[0], temp_total_nor[0]);
				} else if (hlIdx == 1) {
					temp_lambda = LLR.per_region_low_likelihood_ratio(region_attri, temp_total_var[0], temp_total_nor[0]);
				}					

				for (int j = 0; j < temp_lambda.length; j++) {
					// maxSizePercentage * temp_total_nor[0] / 100 is computed in long arithmetic,
					// so the product cannot overflow. With 50 and a total population of
					// 1,000,000, regions above 500,000 get ratio 0 and cannot set the maximum.
					if (region_attri[j][1] > maxSizePercentage * (long) temp_total_nor[0] / 100)
						temp_lambda[j] = 0;
				}
				// The maximum starts at 0, so a replication whose ratios are all 0 records 0.
				for (int j = 0; j < temp_lambda.length; j++) {
					if (temp_lambda[j] >= temp_max_lambda)
						temp_max_lambda = temp_lambda[j];
				}
        	}
        	
        	if (bottom_flag == 1) {
        		
				// Level reg has reg + 1 regions. The maximum is taken over every region of every
				// level, matching the search over all levels done later on the observed data.
				for (int reg = 0; reg < regionalizationResult[0].length; reg++) {				
					for (int j = 0; j < n; j++) {
						region_id[j] = regionalizationResult[j][reg];
					}
					
					region_attri = cal_region_attri(unit_attri_used, region_id, reg + 1);

					double[] temp_lambda = new double[region_attri.length];
					
					if (hlIdx == 0) {
						temp_lambda = LLR.per_region_high_likelihood_ratio(region_attri, temp_total_var[0], temp_total_nor[0]);
					} else if (hlIdx == 1) {
						temp_lambda = LLR.per_region_low_likelihood_ratio(region_attri, temp_total_var[0], temp_total_nor[0]);
					}					

					for (int j = 0; j < temp_lambda.length; j++) {
						if (region_attri[j][1] > maxSizePercentage * (long) temp_total_nor[0] / 100)
							temp_lambda[j] = 0;
					}
					for (int j = 0; j < temp_lambda.length; j++) {
						if (temp_lambda[j] >= temp_max_lambda)
							temp_max_lambda = temp_lambda[j];
					}	
				}
        	}     			
    		
        	// Clearing firstLoop makes later regionalizations reuse the measure built in the first
        	// one.
        	permutate_lambda[rep] = temp_max_lambda;
			firstLoop = false;        	 
        }
        
        
		// Observed phase: the unpermuted counts are regionalized once with the same method and
		// settings.
		unit_attri_used = new double[n][2];
		for (int i = 0; i < n; i++) {
			unit_attri_used[i][0] = temp_unit_var[i][0];
    		unit_attri_used[i][1] = temp_unit_nor[i][0];
		}				
		tempBasicInstanceGenearte(temp_unit_var, temp_unit_nor, selWeight);
		regionalizationResult = startRegionalization(regMethod, temp_dataused, temp_datausedSmoothed);
		
		int region_length = regionalizationResult[0].length;
		// One column per level, plus a final column for each unit's smallest p-value.
		unit_p_value = new double[n][region_length + 1];
		// p-value of each region at each level: share of replications whose maximum ratio exceeds the region's ratio
        for (int level = 0; level < region_length; level++) {
				
			for (int i = 0; i < n; i++) {
				region_id[i] = regionalizationResult[i][level];
			}
			// Level level + 1 splits the units into level + 1 regions, so region_lambda gets one
			// entry per region.
			region_attri = cal_region_attri(unit_attri_used, region_id, level + 1);			
			
			double[] region_lambda = new double[level+1];
			for (int i = 0; i < region_lambda.length; i++) {
				if (hlIdx == 0) {
					region_lambda[i] = LLR.cal_poisson_likelihood_ratio(region_attri[i][0], temp_total_var[0], region_attri[i][1], temp_total_nor[0]);
				} else if (hlIdx == 1) {
					region_lambda[i] = LLR.cal_low_poisson_likelihood_ratio(region_attri[i][0], temp_total_var[0], region_attri[i][1], temp_total_nor[0]);
				}										
			}	
			for (int j = 0; j < region_lambda.length; j++) {
				// Applies the same population cap as the replications, so an oversized region gets
				// ratio 0.
				if (region_attri[j][1] > maxSizePercentage * (long) temp_total_nor[0] / 100)
					region_lambda[j] = 0;
			}					

			// Counts the replications whose maximum is at least this region's ratio; a capped
			// region at 0 is reached by every replication.
			int[] region_lambda_count = new int[region_lambda.length];
			for (int i = 0; i < region_lambda.length; i++) {
				for (int j = 0; j < permutate_lambda.length; j++) {
					if (region_lambda[i] <= permutate_lambda[j])
						region_lambda_count[i]++;
				}
			}
			
			double[] p_value = new double[region_lambda.length];
			for (int i = 0; i < region_lambda.length; i++) {
				// The observed ratio counts together with the replications that reach it, over
				// repeatTime + 1. With repeatTime = 99, a region reached by 4 replications gets
				// 5 / 100 = 0.05, and the smallest possible value is 1 / 100.
				p_value[i] = (double)(region_lambda_count[i] + 1)/(double)(repeatTime + 1);
			}
			
			int temp_value;
			// Each unit inherits the p-value of its region at this level.
			for (int i = 0; i < n; i++) {
				temp_value = region_id[i];                                        
				unit_p_value[i][level] = p_value[temp_value];
			}	
        }
        
        for (int i = 0; i < n; i++) {
        	// Starts at 1, the largest possible p-value, which is (repeatTime + 1) / (repeatTime +
        	// 1).
        	double temp_min = 1;
        	for (int level = 0; level < region_length; level++) {
        		if (unit_p_value[i][level] < temp_min)
        			temp_min = unit_p_value[i][level];
        	}
        	unit_p_value[i][region_length] = temp_min;
        }
        
        // Marks every level 1..L for output, so saveRegionalizationResult writes all of them.
        selectedLevels = new Integer[regionalizationResult[0].length];
		for (int i=0; i < regionalizationResult[0].length; i++) {
			selectedLevels[i] = i+1;
		}
        
	}
	
	/**
	 * Builds one cell per unit, prepares the measure, and runs the contiguity-constrained tree
	 * partition, returning each unit's region ID per level. It reads the instances filled by
	 * tempBasicInstanceGenearte. With smoothing on, the tree is built from the smoothed instances
	 * while partition values come from the raw ones.
	 */
	protected int[][] startRegionalization(Regionalization reg, BasicInstance[] temp_dataused, BasicInstance[] temp_datausedSmoothed) {

		if (smID > 0) {
			dataBuildT = temp_datausedSmoothed;
			dataPartitionT = temp_dataused;
		} else {
			dataBuildT = temp_dataused;
			dataPartitionT = temp_dataused;
		}
		System.out.println("region pop > " + minpop[0] + "\n" +
				"	pop of the first 5 features:");
		// Prints the population of the first five units, so at least five units are needed.
		for(int i=0;i<5;i++){
			System.out.println("	" + controlpopulation[i]);	
		}
		cells = new BasicCell[dataPartitionT.length];
		// Dimension count and rate flags come from the first instance and are taken to hold for
		// all of them.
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

		dataRowCol = new double[cells.length][dims.length];
		rateDenominatorColRow = new double[dims.length][];
		
		for (int i = 0; i < dataPartitionT.length; i++) {				
			cells[i] = new BasicCell(i, dims, null, true);	
			for (int k = 0; k < dims.length; k++) {
				dataRowCol[i][k] = dataPartitionT[i].getElement(k);
			}
			cells[i].addInstance(dataBuildT[i], false);			
		}
		// For each rate dimension, keeps each instance's weight in that dimension as the
		// denominator handed to the measure.
		for (int d =0; d < dims.length; d++) {
			if (rateData[d]) {
				rateDenominatorColRow[d] = new double[temp_dataused.length];				
				for (int i=0; i<temp_dataused.length; i++){
					rateDenominatorColRow[d][i] = temp_dataused[i].getWeight(d);
				}
			}
		}
		
				
		switch (measureIdx) {
		case 0:		
			// The measure is created only on the first replication; later calls just load new data
			// into it.
			if (firstLoop) measure = new MeasureMV_SSD();
			measure.setData(dataRowCol, null, rateDenominatorColRow);
			measure.setHighLowLLR(hlIdx);
			break;
			
		case 1:		
			if (firstLoop) measure = new MeasureMV_LLR();
			for (int i = 0; i < dataPartitionT.length; i++) {
				for (int k = 0; k < dims.length; k++) {
					if (rateData[k]) {
						// Turns rates back into counts by multiplying the original rate by
						// dimension 0's denominator and rounding; for example, rate 0.002 with
						// denominator 5000 gives 10.
						dataRowCol[i][k] = Math.round(dataPartitionT[i].getOriginalElementValue(k) * rateDenominatorColRow[0][i]);
					}
				}								
			}
			measure.setData(dataRowCol, null, rateDenominatorColRow);
			measure.setHighLowLLR(hlIdx);
			measure.setMaxSize(maxSizePercentage);
			// Area, perimeter and contiguity do not change between replications, so they are set
			// only when the measure is new.
			if (firstLoop){
				MeasureMV_LLR llrMeasure = (MeasureMV_LLR) measure;
				llrMeasure.setArea(area);
				llrMeasure.setPerimeter(perimeter);
				llrMeasure.initialContiguityGraph(contiguity);
			}
			break;
		default:
			return null;
		}

		// The cast is valid only because the method's name is compared first; only the LLR method
		// gets the high/low setting and the geometry.
		if (reg.toString().trim().equals("LLR")) {
			LLRRegionalization llrReg = (LLRRegionalization) reg;
					
			boolean highLow = true;
			if (hlIdx == 1) {
				highLow = false;
			}
			llrReg.setHighLow(highLow);
			llrReg.setArea(area);
			llrReg.setPerimeter(perimeter);
		}
		
		// The tree partition takes population as a one-column matrix.
		double[][] tcontrolpopulation = new double[controlpopulation.length][1];
		for(int i=0;i<controlpopulation.length;i++){
			tcontrolpopulation[i][0] = controlpopulation[i]; 
		}
		
		// Static field, so it holds for every tree partition node in the program, not only this
		// run.
		TreePartitionNodeFTArtHutest.stoppingRule = 1;
		TreePartitionFTArtHutest tr = new TreePartitionFTArtHutest(
				cells, 
				null,
				contiguity,
				reg,
				measure,
				tcontrolpopulation,
				minpop, 
				0, 
				maxNumOfRegions, 
				false, 
				0, 
				true, 
				output, 
				true); 
		
		regionalizationResult = tr.getResult();
		return regionalizationResult;

	}
	/**
	 * Converts case and population counts into rate instances: first normalized rates, then
	 * smoothed rates, then one raw and one smoothed BasicInstance per unit. The results go into
	 * temp_dataused and temp_datausedSmoothed for the next regionalization.
	 */
	public void tempBasicInstanceGenearte(double[][] temp_cancer, double[][] temp_pop, float[] selWeight)
	{
		values = new float[n][sdlen];
		originalvals = new float[n][sdlen];
		smoothedValues = new float[n][sdlen];
		smoothedOriginalvals = new float[n][sdlen];
		
		cancer = new double[n][sdlen];

		population = new double[n][sdlen];

		tempvalues = new double[sdlen][];
		tempOrigValues = new double[sdlen][];
		
		double[] tempStdDev = new double[sdlen];
		int normVariable[] = new int[sdlen];
		
		for (int d = 0; d < sdlen; d++) {
            // Always popID, so the rate branch is taken for every dimension and the count-only
            // branches below stay idle.
            normVariable[d] = popID;
			if (normVariable[d] != -1) {
				tempvalues[d] = new double[n];
				for (int ins = 0; ins < n; ins++) {
					double v1 = temp_cancer[ins][d];
					double v2 = temp_pop[ins][d];

					cancer[ins][d] = v1;
					population[ins][d] = v2;

					// Rate is cases divided by population; for example, 12 / 4000 gives 0.003. It
					// is NaN if either value is NaN and 0 when population is zero.
					double rate;
					if (Double.isNaN(v1) || Double.isNaN(v2))
						rate = Double.NaN;
					else if (Double.compare(v2,0) == 0)
						rate = 0;
					else
						rate = v1 / v2;
					tempvalues[d][ins] = rate;
				}
				// Raw rates are copied before the array is passed to normalizingData, so the
				// unnormalized values stay available as the original values.
				tempOrigValues[d] = new double[n];
				System.arraycopy(tempvalues[d], 0, tempOrigValues[d], 0, n);
				double[] normalizingStdDev = datainstances.normalizingData(tempvalues[d]);

				// On a null result the method returns without assigning temp_dataused or
				// temp_datausedSmoothed, so they keep whatever an earlier call left.
				if (normalizingStdDev == null) {
					return;
				}
				tempStdDev[d] = normalizingStdDev[1];
			}
		}


		data_cells = new BasicInstance[n];
		SmoothedDataCells = new BasicInstance[n];
		
		// Smoothed rates are chosen by smID: empirical Bayes over the neighbor lists, kernel
		// rates, or plain copies of the raw rates.
		if (smID == 1) {
			EmpiricalBayesSmoother LBS = new EmpiricalBayesSmoother(cancer, population, neighbor);
			originalSmoothRate = LBS.getOriginalLEBSRate();
			normalizedSmoothRate = LBS.getNormalizedEBSRate();
		} else if (smID == 2) {
			ks.kernelRate(cancer, population);
			originalSmoothRate = ks.getOriginalKR();
			normalizedSmoothRate = ks.getNormalizedKR();
		} else {
			originalSmoothRate = new double[sdlen][n];
			normalizedSmoothRate = new double[sdlen][n];
			for (int d = 0; d < sdlen; d++) {
				System.arraycopy(tempvalues[d], 0, normalizedSmoothRate[d], 0, n);
				System.arraycopy(tempOrigValues[d], 0, originalSmoothRate[d], 0, n);
			}
		}
		
		int count = 0;		
		boolean nullvalue = false;
		boolean[] ratetype = new boolean[sdlen];
		float rateDenominator[] = new float[sdlen];
		
		boolean[] smoothedratetype =  new boolean[sdlen];
		float smoothedRateDenominator[] = new float[sdlen];
		
		try {
			for (int ins = 0; ins < n; ins++) {
			
					nullvalue = false;
					for (int dim = 0; dim < sdlen; dim++) {
						double v;
						double originalv;
						double vs;
						double originalvs;						
						if (normVariable[dim] != -1) {
							ratetype[dim] = true;
							smoothedratetype[dim] = false;
							v = tempvalues[dim][ins];
							originalv = tempOrigValues[dim][ins];
							vs = normalizedSmoothRate[dim][ins];
							originalvs = originalSmoothRate[dim][ins];
							// The denominator is read from the population column of the loaded
							// data, not from temp_pop.
							rateDenominator[dim] = (float) instances[ins].getOriginalElementValue(normVariable[dim]);
						} else {
							ratetype[dim] = false;
							smoothedratetype[dim] = false;
							v = temp_cancer[ins][dim];
							originalv = temp_cancer[ins][dim];
							vs = v;
							originalvs = originalv;
						}
					
						// A NaN rate skips the unit. count does not advance, so the arrays end
						// with null entries and later units shift forward.
						if (Double.isNaN(originalv)) {
							nullvalue = true;
							break;
						}

						// Each value is scaled by its dimension weight, which is 1 for both
						// dimensions here.
						values[count][dim] = (float) (v * selWeight[dim]);
						originalvals[count][dim] = (float) originalv;
						smoothedValues[count][dim] = (float) (vs * selWeight[dim]);
						smoothedOriginalvals[count][dim] = (float) originalvs;
					}				
					
				if (!nullvalue) {
					data_cells[count] = new BasicInstance(
							n - 1,
							instances[ins].getId(),
							values[count],
							originalvals[count],
							ratetype,
							rateDenominator);
					
					SmoothedDataCells[count] = new BasicInstance(
							n - 1,
							instances[ins].getId(),
							smoothedValues[count],
							smoothedOriginalvals[count],
							smoothedratetype,
							rateDenominator);
					count++;
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		temp_dataused = data_cells;
		temp_datausedSmoothed = SmoothedDataCells;
	}
	
	/**
	 * Sums cases (column 0) and population (column 1) for each region ID. Every ID must lie in
	 * 0..num_region_id - 1; for example, IDs {0,1,0} with cases {3,5,2} give region 0 five cases
	 * and region 1 five.
	 */
	protected double[][] cal_region_attri(double [][] temp_unit_attri, int [] temp_region_id, int num_region_id) {  		
        // A new array is built on each call and also kept in the field, so the caller's
        // region_attri and this field refer to the same array.
        temp_region_attri = new double[num_region_id][2];
		for (int i = 0; i < temp_region_id.length; i++) {
			temp_region_attri[temp_region_id[i]][0] = temp_region_attri[temp_region_id[i]][0] + temp_unit_attri[i][0];
			temp_region_attri[temp_region_id[i]][1] = temp_region_attri[temp_region_id[i]][1] + temp_unit_attri[i][1];
		}		
		return temp_region_attri;
	}
	
}
