package edu.sc.geography.regionalization;

import edu.sc.geography.data.ReadCSVFile;
import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.MyFileFilter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is the implementation of the WADP, the entropy measure, and the Full/Subset
 * versions of the MS and Fowlkes and Mallows measures.
 */

public class PartitionSimilarity extends JFrame{

	private static final long serialVersionUID = 1L;

	//Get two input files
	JPanel filePanel=new JPanel();
	JPanel controlPanel=new JPanel();
	JDialog fileDialog=new JDialog();
	JTextField reg1Text=new JTextField();
	JTextField reg2Text = new JTextField();

	String folder="c:/data/regions";
	/**
	 * The order here must match the constants below, since start() labels result row i with
	 * typenames[i].
	 */
	public static String[] typenames={"MATCHSCORE", "WADP","FOWLKES", "ENTROPY"};
	
	static int MATCHSCORE=0,WADP=1,FOWLKES=2,ENTROPY=3;
	public static int types=typenames.length;
	static boolean debug=false;
	String region1, region2;

	
	public PartitionSimilarity(boolean debugMode){
		if(debugMode){
			//use test data
			int[][] region1=new int[3][11];
				region1[1][2]=1;
				region1[1][6]=1;
				region1[2][0]=1;
				region1[2][1]=1;
				region1[2][4]=1;
				region1[2][5]=2;
				region1[2][6]=2;
				region1[2][7]=2;
				
			int[][] region2=new int[3][11];
				region2[1][0]=1;
				region2[1][1]=1;
				region2[1][6]=1;
				region2[1][7]=1;
				region2[1][8]=1;
				region2[1][9]=1;
				region2[1][10]=1;
				
				region2[2][0]=1;
				region2[2][1]=1;
				region2[2][2]=1;
				region2[2][3]=1;
				region2[2][4]=2;
				region2[2][5]=1;
				region2[2][6]=1;
				region2[2][7]=1;
			
				// The test data is written as [level][object] and transposed here to the
				// [object][level] layout that every measure expects: 11 objects, 3 levels.
				int[][] tempr=region1;
				int[][] tempr2=region2;
				region1=new int[tempr[0].length][tempr.length];
				region2=new int[tempr2[0].length][tempr2.length];
				for(int i=0;i<region1.length;i++){
					for(int j=0;j<region1[0].length;j++){
						region1[i][j]=tempr[j][i];
						region2[i][j]=tempr2[j][i];
					}
				}
				
				System.out.println("CORRESPONDENCE MEASURE: ");
				float[] measures=calculateCorrespondenceMeasure(region1, region2);
				for(int i=0;i<measures.length;i++) System.out.println("\t"+measures[i]);
				System.out.println("WADP: ");
				measures=calculateWADP(region1,region2);
				for(int i=0;i<measures.length;i++) System.out.println("\t"+measures[i]);
				System.out.println("Fowlks: ");
				measures=calculateFullAndSubsetFM(region1,region2,null);
				for(int i=0;i<measures.length;i++) System.out.println("\t"+measures[i]);
				System.out.println("Subset(MS): ");
				// The subset keeps the first 3 of the 11 objects, with ids 0..2, so the subset
				// measures compare them with the same rows of region1.
				int[][] newr2=new int[region2.length-8][region2[0].length];
				int[] Idsc=new int[newr2.length];
				for(int i=0;i<newr2.length;i++){
					Idsc[i]=i;
					for(int j=0;j<newr2[0].length;j++) 
						newr2[i][j]=region2[i][j];
				}
				measures=calculateFullAndSubsetMS(region1,newr2,Idsc);
				for(int i=0;i<measures.length;i++) System.out.println("\t"+measures[i]);
				System.out.println("Subset(FM): ");
				measures=calculateFullAndSubsetFM(region1,newr2,Idsc);
				for(int i=0;i<measures.length;i++) System.out.println("\t"+measures[i]);
				return;
		}else{
			loadFileDiaolog();
		}
		
	}
	
	private void loadFileDiaolog(){
		filePanel.setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.weightx=0.1;
		c.gridx=0;
		c.gridy=0;
		c.insets=new Insets(10,0,0,0);
		c.fill=GridBagConstraints.NONE;
		JLabel reg1Label=new JLabel("Region file A:");
		filePanel.add(reg1Label,c);
		
		c.gridx=1;
		c.gridy=0;
		c.weightx=0.8;
		c.fill=GridBagConstraints.HORIZONTAL;
		filePanel.add(reg1Text,c);
		
		c.gridx=2;
		c.gridy=0;
		c.weightx=0.1;
		c.fill=GridBagConstraints.NONE;
		JButton reg1Button=new JButton("Open");
		reg1Button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				region1 = loadFile(folder,"Open Region File A (.csv):");
				if(region1!=null) reg1Text.setText(region1.substring(region1.lastIndexOf(File.separator)+1));
			}
		});
		filePanel.add(reg1Button,c);
		
		
		c.weightx=0.1;
		c.gridx=0;
		c.gridy=1;
		c.insets=new Insets(10,0,0,0);
		c.fill=GridBagConstraints.NONE;
		JLabel reg2Label=new JLabel("Region file B:");
		filePanel.add(reg2Label,c);
		
		c.gridx=1;
		c.gridy=1;
		c.weightx=0.8;
		c.fill=GridBagConstraints.HORIZONTAL;
		filePanel.add(reg2Text,c);
		
		c.gridx=2;
		c.gridy=1;
		c.weightx=0.1;
		c.fill=GridBagConstraints.NONE;
		JButton reg2Button=new JButton("Open");
		reg2Button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				region2 = loadFile(folder,"Open Region File B (.csv):");
				if(region2!=null) reg2Text.setText(region2.substring(region2.lastIndexOf(File.separator)+1));
			}
		});
		filePanel.add(reg2Button,c);
		
		controlPanel.setLayout(new GridBagLayout());
		c.gridx=0;
		c.gridy=0;
		c.ipadx=55;
		c.weightx=0.9;
		c.anchor = GridBagConstraints.LINE_END;
		c.insets=new Insets(10,0,10,0);
		c.fill=GridBagConstraints.NONE;
		JButton wadpButton=new JButton();
		wadpButton.setText("Get Scores");
		controlPanel.add(wadpButton,c);
		wadpButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				start();
			}
		});
		
		c.gridx=1;
		c.gridy=0;
		c.ipadx=30;
		c.weightx=0.1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill=GridBagConstraints.NONE;
		JButton cancelButton=new JButton();
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// This only hides the dialog; the program exits only through the Exit button.
				fileDialog.setVisible(false);
			}
		});
		controlPanel.add(cancelButton,c);
		
		c.gridx=2;
		c.gridy=0;
		c.ipadx=30;
		c.weightx=0.1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill=GridBagConstraints.NONE;
		JButton exitButton=new JButton();
		exitButton.setText("Exit");
		exitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				System.out.println("Program terminated. ");
				System.exit(0);
			}
		});
		controlPanel.add(exitButton,c);
		
		fileDialog.setTitle("Loading Region Files");
		fileDialog.setLayout(new BorderLayout());
		fileDialog.add(filePanel,BorderLayout.CENTER);
		fileDialog.add(controlPanel,BorderLayout.SOUTH);
		fileDialog.setBounds(300,300,800,150);
		fileDialog.setVisible(true);
	}
	
	/**
	 * Calculation of the scores of the given type between two partition series.
	 * @param type the score type (index into typenames)
	 * @param r1 raw data used for partition 1
	 * @param r2 raw data used for partition 2
	 * @return float arrays (full version), or null for an unknown type
	 */
	
	public static float[] calculateScores(int type, int[][] r1, int[][] r2){
		if(type==MATCHSCORE) return calculateFullAndSubsetMS(r1,r2,null);
		if(type==WADP) return calculateWADP(r1,r2);
		if(type==FOWLKES) return calculateFullAndSubsetFM(r1, r2,null);
		if(type==ENTROPY) return calculateEntropy(r1, r2,null);
		return null;
	}
	
	/**
	 * Calculation of the entropy-based (normalized mutual information) measure for each level.
	 * @param regFull this is the full results
	 * @param regSub this is the subset results
	 * @param idsInSub the object IDs in the subset results
	 * @return float arrays (full version)
	 */
	private static float[] calculateEntropy(int[][] regFull, int[][] regSub, int[] idsInSub){
		if(idsInSub==null){
			idsInSub=new int[regFull.length];
			for(int i=0;i<idsInSub.length;i++) idsInSub[i]=i;
		}
		int n=regSub.length;
		int k=regFull[0].length;
	
		int[][]regFullSub=new int[n][k];
		for(int u=0;u<n;u++)
			for(int v=0;v<k;v++)
				regFullSub[u][v]=regFull[idsInSub[u]][v];
		
		float levelMeasure[]=new float[k];
		float[] num=new float[k];
		float[] denom=new float[k];
		Arrays.fill(levelMeasure,0);
		int[][] confusionMatrix;
		
		for(int level=0;level<k;level++){
			// At column level, every region label must lie in 0..level, because these arrays are
			// sized level+1 and indexed directly by label.
			confusionMatrix=new int[level+1][level+1];
			int[] sizes1=new int[level+1];
			int[] sizes2=new int[level+1];
			for(int i=0;i<n;i++){
				sizes1[regFullSub[i][level]]++;
				sizes2[regSub[i][level]]++;
				confusionMatrix[regFullSub[i][level]][regSub[i][level]]++; 
			}
			for(int x=0;x<sizes1.length;x++){
				if(sizes1[x]!=0)
					denom[level]+=(float)sizes1[x]*Math.log((float)sizes1[x]/n);
				if(sizes2[x]!=0)
					denom[level]+=(float)sizes2[x]*Math.log((float)sizes2[x]/n);
			}
			for(int s=0;s<confusionMatrix.length;s++)
				for(int t=0;t<confusionMatrix[0].length;t++)
					if(confusionMatrix[s][t]!=0) 
						num[level]+=(float)((float)confusionMatrix[s][t]*Math.log((float)
								(confusionMatrix[s][t]*n)/(sizes1[s]*sizes2[t])));
			// When both sums are 0 (every object in one region in both partitions, as at level 0),
			// the score is set to 1 instead of evaluating 0/0.
			if(num[level]==0 && denom[level]==0) 
				levelMeasure[level]=1;
			else
				levelMeasure[level]=-2*num[level]/denom[level];
		}
		
		return levelMeasure;
	}
	
	/**
	 * Calculation of the WADP measure for each level of two partition series.
	 * @param reg1 partition series 1
	 * @param reg2 partition series 2
	 * @return float arrays (full version)
	 */
	
	public static float[] calculateWADP(int[][] reg1, int[][] reg2){
		int n=reg1.length;
		int k=reg1[0].length;
		
		float[] measures=new float[k];
		
		// With a single region, no pair can be separated, so level 0 is fixed at 0.
		measures[0]=0; //the first level should have no measurement
		for(int level=1;level<k;level++){
			int curRegs=level+1;
			int[] sizes1=new int[level+1];  //sizes of all subsets. since from 0, so region=level
			Hashtable[] idsInRegs=new Hashtable[curRegs];  //all data ids in a region
			for(int i=0;i<curRegs;i++) idsInRegs[i]=new Hashtable<Integer, Integer>();
			for(int i=0;i<n;i++){    //for each object
				int rid=reg1[i][level];
				// The key is the object's position within its region (0, 1, 2, ...), so the pair
				// loops below can fetch members by position.
				idsInRegs[rid].put(new Integer(sizes1[rid]),new Integer(i));  //for object i, its key is id (start from 0) in the suset
				sizes1[rid]++;
			}
			
			int allPairs=0;
			for(int i=0;i<sizes1.length;i++){
				if(sizes1[i]>1) allPairs+=(sizes1[i]*(sizes1[i]-1)/2);  //same-cluster pairs in full partition
			}
			
			int stillNeighboring=0;
			
			for(int i=0;i<idsInRegs.length;i++){
				if(idsInRegs[i].size()>1){
					for(int u=0;u<idsInRegs[i].size();u++){
						for(int v=u+1;v<idsInRegs[i].size();v++){
							int dataId1=((Integer)idsInRegs[i].get(new Integer(u))).intValue();
							int dataId2=((Integer)idsInRegs[i].get(new Integer(v))).intValue();
							if(reg2[dataId1][level]==reg2[dataId2][level]) stillNeighboring++;
						} //for v
					}
				}
			}
			
			// This is the share of same-region pairs in reg1 that reg2 splits apart. Example: reg1
			// regions of sizes 3 and 2 give allPairs = 3+1 = 4; if one pair is split, the score is
			// 0.25. If every region is a singleton, allPairs is 0 and the score is NaN.
			measures[level]=(float)(allPairs-stillNeighboring)/allPairs;
		}
		
		return measures;
	}
	
	/**
	 * Calculation of the Correspondence Measure, equivalent to Jaccard Score
	 * @param reg1 partition 1
	 * @param reg2 partitione 2.
	 * @return a float array of the levels in the input partitionings.
	 */
	public static float[] calculateCorrespondenceMeasure(int[][] reg1, int[][] reg2){
		int n=reg1.length;
		int k=reg1[0].length;
		float[] levelMeanMeasure=new float[k];
		float[] regBestMeasure=new float[k];
		float[] tempMeasures=new float[k];
		
		int[] sizes1=new int[k];  //sizes of all subsets in partition 1
		int[] sizes2=new int[k];  //sizes of all subsets in partition 2
		int[] matches=new int[k]; //count of data objects matched (in both partitions) for all regions
		
		Arrays.fill(levelMeanMeasure,0);
		for(int level=0;level<k;level++){  //level+1 regions at each level (starts from 0 to k-1)
			Arrays.fill(sizes1,0);
			Arrays.fill(sizes2,0);
			Arrays.fill(regBestMeasure,0);
			for(int i=0;i<n;i++){  //for each object, count the number of objects in each subset of both partitions
				sizes1[reg1[i][level]]++;
				sizes2[reg2[i][level]]++;
			}
			
			for(int r2=0;r2<level+1;r2++){ //for every region (subset) in partition level+1
				Arrays.fill(matches,0);    //for every region (subset) in level+1 partition, initialize the matches as 0
				Arrays.fill(tempMeasures,0);  
				for(int i=0;i<n;i++){  //this is to find an reg1 partion that best matches the reg2 partition
					if(reg2[i][level]==r2) matches[reg1[i][level]]++;  //for each object (from 0 to n-1), if reg2=r2, then find the region its belongs to in reg1
				}
				
				for(int r1=0;r1<level+1;r1++)  //for each region in level+1 partition of reg1
					tempMeasures[r1]=(float)matches[r1]/(sizes2[r2]+sizes1[r1]-matches[r1]);
				// Only the best-matching reg1 region counts for r2. Slots above level stay 0, and
				// since scores are never negative, they cannot win the maximum.
				regBestMeasure[r2]=MathUtil.getMax(tempMeasures);
			}
			
			for(int r=0;r<level+1;r++) levelMeanMeasure[level]+=regBestMeasure[r];
			// This is the unweighted mean over the level+1 regions of reg2, whatever their sizes.
			levelMeanMeasure[level]/=(level+1);
		}
		
		return levelMeanMeasure;
	}
	
	/**
	 * Calculation of Fowlkes and Mallows Measure for a subset
	 * @param regFull this is the full results
	 * @param regSub this is the subset results
	 * @param idsInSub the object IDs in the subset results
	 * @return float arrays (full version)
	 */
	
	public static float[] calculateFullAndSubsetFM(int[][] regFull, int[][] regSub, int[] idsInSub){
		// A null id list maps subset row i to full row i. This assumes regSub has no more rows
		// than regFull.
		if(idsInSub==null){
			idsInSub=new int[regFull.length];
			for(int i=0;i<idsInSub.length;i++) idsInSub[i]=i;
		}
		int n=regSub.length;
		int k=regSub[0].length;
	
		// Row u of the subset is compared with row idsInSub[u] of the full result, so both arrays
		// must list the same levels in the same column order.
		int[][]regFullSub=new int[n][k];
		for(int u=0;u<n;u++)
			for(int v=0;v<k;v++)
				regFullSub[u][v]=regFull[idsInSub[u]][v];
		
		float levelMeasure[]=new float[k];
		float[] regBestMeasure=new float[k];
		float[] tempMeasures=new float[k];
		
		int[] sizes1=new int[k];  //sizes of all subsets in full dataset
		int[] sizes2=new int[k];  //sizes of all subsets in subset dataset
		int[] matches=new int[k];
		
		Arrays.fill(levelMeasure,0);
		// At level 0, every object is in one region in both partitions, so every pair agrees.
		levelMeasure[0]=1;  //level 1 is for 1 region (all-in-one region), so FM equals 1 for its paired FM partitions
		for(int level=1;level<k;level++){
			Arrays.fill(sizes1,0);
			Arrays.fill(sizes2,0);
			
			for(int i=0;i<n;i++) sizes1[regFullSub[i][level]]++;
			for(int i=0;i<n;i++) sizes2[regSub[i][level]]++;

			long L1L1=0;
			long L2L2=0;
			long L1L2=0;
			
			for(int i=0;i<sizes1.length;i++){
				// Both totals count ordered pairs, s*(s-1), to match the i!=j double loop below,
				// so the factor of two cancels in the ratio. For two identical partitions with
				// region sizes 2 and 2: L1L1 = L2L2 = L1L2 = 4, giving 1.
				if(sizes1[i]>1) L1L1+=(sizes1[i]*(sizes1[i]-1));
				if(sizes2[i]>1) L2L2+=(sizes2[i]*(sizes2[i]-1));
			}
			
			// This counts ordered pairs of distinct objects that share a region in both
			// partitions; it visits all n*n pairs at every level.
			for(int i=0;i<n;i++)
				for(int j=0;j<n;j++)
					if(i!=j && regFullSub[i][level]==regFullSub[j][level] && regSub[i][level]==regSub[j][level]) L1L2++;
			
			// If either partition is all singletons at this level, the denominator is 0 and so is
			// L1L2, so the score is NaN.
			levelMeasure[level]=(float)(L1L2/Math.sqrt(L1L1*L2L2));
		}

		return levelMeasure;
	}

	/**
	 * Calculation of Match Score (MS) for a subset
	 * @param regFull this is the full results
	 * @param regSub this is the subset results
	 * @param idsInSub the object IDs in the subset results
	 * @return float arrays (full version) 
	 */
	
	public static float[] calculateFullAndSubsetMS(int[][] regFull, int[][] regSub, int[] idsInSub){
		if(idsInSub==null){
			idsInSub=new int[regFull.length];
			for(int i=0;i<idsInSub.length;i++) idsInSub[i]=i;
		}
		int n=regSub.length;
		int k=regFull[0].length;
	
		int[][]regFullSub=new int[n][k];
		for(int u=0;u<n;u++)
			for(int v=0;v<k;v++)
				regFullSub[u][v]=regFull[idsInSub[u]][v];
		
		float levelMeanMeasure[]=new float[k];
		float[] regBestMeasure=new float[k];
		float[] tempMeasures=new float[k];
		
		int[] sizes1=new int[k];  //sizes of all subsets in full partition
		int[] sizes2=new int[k];  //sizes of all subsets in subset partition
		int[] matches=new int[k]; //count of data objects matched (in both partitions) for all regions
		
		Arrays.fill(levelMeanMeasure,0);
		for(int level=0;level<k;level++){  //level+1 regions at each level (starts from 0)
			Arrays.fill(sizes1,0);
			Arrays.fill(sizes2,0);
			Arrays.fill(regBestMeasure,0);
			for(int i=0;i<n;i++){
				sizes1[regFullSub[i][level]]++;
				sizes2[regSub[i][level]]++;
			}
			
			for(int r2=0;r2<level+1;r2++){ //for every region (subset) in partition level+1
				Arrays.fill(matches,0);    //for every region (subset) in level+1 partition, initialize the matches as 0
				Arrays.fill(tempMeasures,0);  
				for(int i=0;i<n;i++){
					if(regSub[i][level]==r2) matches[regFullSub[i][level]]++; //for each object (from 0 to n-1), if regSub=r2, then find the region its belongs to in regFullSub
				}
				
				for(int r1=0;r1<level+1;r1++)  //for each region in level+1 partition of the full data
					tempMeasures[r1]=(float)matches[r1]/(sizes2[r2]+sizes1[r1]-matches[r1]);
				regBestMeasure[r2]=MathUtil.getMax(tempMeasures);
			}
			
			for(int r=0;r<level+1;r++) levelMeanMeasure[level]+=regBestMeasure[r];
			levelMeanMeasure[level]/=(level+1);
		}
		return levelMeanMeasure;
	}
		
	/**
	 * Save the scores.
	 * @param colNames is the full column names.
	 * @param rowNames is the row names.
	 * @param scoreSets is the score datasets.
	 * @return boolean value for saving scores
	 */
	
	private boolean saveScores(String[] colNames, String[] rowNames, float[][] scoreSets){
		JFileChooser chooser=new JFileChooser();
		chooser.setDialogTitle("Save partition comparison scores (.csv)");
		chooser.setCurrentDirectory(new File(folder));
		int returnVal=chooser.showSaveDialog(this);
		if(returnVal!=JFileChooser.APPROVE_OPTION) return false;   //don't save scores
		File file=chooser.getSelectedFile();
		String filename=file.getAbsolutePath();
		// ".csv" is appended only when the path does not already end with it.
		if(!filename.endsWith(".csv")) filename+=".csv";   //put file in a fixed extension
		ReadCSVFile.writeToCSV(colNames, rowNames, scoreSets,filename);
		return true;
	}

	
	
	private String loadFile(String path,String title){
		MyFileFilter filter=new MyFileFilter(new String[] {"csv"});
		JFileChooser fileChooser=new JFileChooser();
		if(path!=null) fileChooser.setCurrentDirectory(new File(path));
		fileChooser.setFileFilter(filter);
		fileChooser.setDialogTitle(title);
		int fopen=fileChooser.showOpenDialog(this);
		if(fopen==JFileChooser.APPROVE_OPTION){
			// The chosen file's directory becomes the start directory for the next open or save
			// dialog.
			folder=fileChooser.getSelectedFile().getParent();
			return fileChooser.getSelectedFile().getAbsolutePath();
		}
		else{
			return null;
		}
	}

	
	static void writeCSV(String fName,float[][] value, int n){
		try{
			String filename=fName;
			FileOutputStream outStream = new FileOutputStream(filename);
			DataOutputStream writer=new DataOutputStream(outStream);
			
			String dataStr;
			int len=value.length;
			int width=value[0].length;
			// At most n rows are written.
			if(n<len) len=n;
			for(int r=0;r<len;r++){
				dataStr=Float.toString(value[r][0]);
				for(int j=1;j<width;j++){
					// Zero values after the first column are written as empty cells; the first
					// column is always written as a number.
					if(value[r][j]==0) dataStr+=",";
					else dataStr+=","+Float.toString(value[r][j]);
				}
				dataStr+="\n";
				writer.writeBytes(dataStr);
			}
			writer.flush();
			outStream.close();
			writer.close();
		}catch(Exception ee){ee.printStackTrace();}
		
	}
	
	
	private void start(){
		if (region1==null){
			JOptionPane.showMessageDialog(null, "The file name is invalid. Pleaset restart!");
			return;
		}
		if(region2==null){
			JOptionPane.showMessageDialog(null, "The file name is invalid. Pleaset restart!");
			return;
		}
		ReadCSVFile csv1=new ReadCSVFile(region1,true);
		ReadCSVFile csv2=new ReadCSVFile(region2,true);
		if(csv1.rowCount!=csv2.rowCount){
			System.out.println("the two region fils does not contain the same number of nodes");
			return;
		}
		// Column 0 of each file is not read as a level; level j comes from column j+1, and only
		// the levels present in both files are compared.
		int regSets=Math.min(csv1.colCount,csv2.colCount)-1;
		int[][] region1=new int[csv1.rowCount][regSets];
		int[][] region2=new int[csv2.rowCount][regSets];
		for(int i=0;i<csv1.rowCount;i++){
			for(int j=0;j<regSets;j++){
				// Every level cell must parse as an int, or parseInt throws.
				region1[i][j]=Integer.parseInt(csv1.values[i][j+1]);
				region2[i][j]=Integer.parseInt(csv2.values[i][j+1]);
			}
		}
		float[][] results=new float[types][regSets];
		// Row i of results is filled by score type i, so the row order follows typenames.
		for(int i=0;i<types;i++) results[i]=calculateScores(i,region1,region2);		
		
		String[] colNames;
		// Column names come from the narrower file, so they line up with the regSets compared
		// levels.
		if(csv1.colCount<=csv2.colCount) colNames=csv1.colName;
		else colNames=csv2.colName;
		
		String[] rowNames=new String[types];
		for(int i=0;i<typenames.length;i++) rowNames[i]=typenames[i];
		
		fileDialog.setVisible(false);
		boolean saved=saveScores(colNames,rowNames,results);
		String message=null;
		if(saved){
			message="Partition comparison scores has been saved.";
			JOptionPane.showMessageDialog(null, message);
			System.out.println(message);
		}
		// After scoring, the dialog is rebuilt from fresh components so another pair of files can
		// be chosen.
		filePanel=new JPanel();
		fileDialog.dispose();
		fileDialog=new JDialog();
		controlPanel=new JPanel();
		reg1Text=new JTextField();
		reg2Text=new JTextField();
		loadFileDiaolog();	
	}
	
	public static void main(String[] args){
		new PartitionSimilarity(debug);
	}

}
