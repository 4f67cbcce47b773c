package edu.sc.geography.regionalization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Rows built from contiguity alone, or by the greedy growth methods, start with the area itself.
 */
public class calNeighbor
{
	private int[][] neighbor;
	
	public calNeighbor(){}
	
	/**
	 * Constructor by population constraint
	 * @param temp_population
	 * @param popConstraint
	 * @param temp_contiguity
	 * @param centroids
	 */
	public calNeighbor(double[] temp_population, double popConstraint, Hashtable[] temp_contiguity, double[][] centroids){
		neighbor = new int[temp_population.length][];
		for(int i=0;i<temp_population.length;i++){
			int[] conItem;
			// popConstraint is truncated to int for this test, so any value below 1 selects plain
			// contiguity.
			if ((int)popConstraint == 0)
			{
				conItem = contiguityItem(i,temp_contiguity);
			}
			else
			{
				// optimization of pso
				conItem = contiguityItem(i,temp_contiguity,temp_population, popConstraint, centroids);
			}

			neighbor[i] = conItem;
		}
		
	}
	
	/**
	 * Constructor by minimum number of neighbors
	 * @param minNum
	 * @param temp_contiguity
	 * @param centroids
	 */
	public calNeighbor(int minNum, Hashtable[] temp_contiguity, double[][] centroids)
	{
		neighbor = new int[temp_contiguity.length][];
		for (int i = 0; i < temp_contiguity.length; i ++)
		{
			// minNum 0 means plain contiguity with no growth.
			if (minNum == 0)
			{
				neighbor[i] = contiguityItem(i, temp_contiguity);
			}
			else
			{
				neighbor[i] = contiguityItem(i, temp_contiguity, minNum, centroids);
			}
		}
	}
	
	public calNeighbor(Hashtable[] temp_contiguity){
		neighbor = new int[temp_contiguity.length][];
		for(int i=0;i<temp_contiguity.length;i++){
			neighbor[i] = contiguityItem(i,temp_contiguity);
		}
	}
	
	public int[][] getNeighbor(){
		return neighbor;
	}
	
	/**
	 * create contiguity list for an area
	 * @param ID
	 * @param contiguityH
	 */
	public static int[] contiguityItem(int ID, Hashtable[] contiguityH){
		// Element 0 is the area itself, followed by its contiguity keys in hashtable order. Keys
		// are parsed from their string form, so they must print as integers.
		int[] contiguityItem = new int[contiguityH[ID].size()+1];
		contiguityItem[0] = ID;
		int i=1;
		Enumeration e = contiguityH[ID].keys();
		while(e.hasMoreElements()){
			contiguityItem[i] = Integer.parseInt(e.nextElement().toString().trim());
			i++;
		}
		return contiguityItem;
	}
	
	/**
	 * create a bigger neighbor list for an area which minimum population threthold cannot be reached.
	 * @param ID
	 * @param temp_minpop
	 * @param temp_cen_dis
	 * @return contiguityItem
	 */
	private int[] contiguityItem(int ID, double[] denominator, double temp_minpop, double[][] temp_cen_dis){
		// Areas are taken in the order that arrayIndices gives for this row, with populations
		// added until the sum exceeds temp_minpop. If it never does, every area is included.
		int[] indice = arrayIndices(temp_cen_dis[ID]);
		double sum = 0;
		ArrayList<Integer>contiguity_list = new ArrayList<Integer>();

		for(int i=0;i<indice.length;i++){
			sum += denominator[indice[i]];
			contiguity_list.add(indice[i]);
			if((sum-temp_minpop)>0){
				break;
			}
		}

		int[] contiguityItem = new int[contiguity_list.size()];
		for(int p=0;p<contiguity_list.size();p++){
			int temp_value = ((Integer)contiguity_list.get(p)).intValue();
			contiguityItem[p] = temp_value;
		}
		return contiguityItem;
	}
	
	/**
	 * create a bigger neighbor list for an area which minimum population threthold cannot be reached for PSO.
	 * @param ID
	 * @param contiguityH
	 * @param pop
	 * @param popConstraint
	 * @param centroids
	 */
	public static int[] contiguityItem(int ID, Hashtable[] contiguityH, double[] pop, double popConstraint, double[][] centroids) 
	{		
		int[] contiguityItem = null;
		double[] curCentroid = centroids[ID];
		double tempSum = pop[ID];
		int curID = ID;	
		ArrayList<Integer> contiguityList = new ArrayList<Integer>();
		ArrayList<Integer> searchList = new ArrayList<Integer>(); // Nighbors of any added members that have not been yet added to the contiguity list
		contiguityList.add(curID);		
		double tempMinPop = -1;
		double tempMinDist = Double.MAX_VALUE;
		double tempDist = -1;		
		int tempMinID = -1;
		int tempID = -1;
		int tempIndex = -1;
		int[] tempContiguityItem;
		
		// Greedy growth: each step adds the candidate nearest to the original area's centroid,
		// since curCentroid never changes. Candidates are the unadded neighbours of every area
		// added so far. The loop stops once the summed population exceeds popConstraint, or
		// when no candidates remain.
		while (tempSum <= popConstraint)
		{
			// The minimum is reset so that each step picks the nearest of the current candidates.
			tempMinDist = Double.MAX_VALUE;
			tempContiguityItem = contiguityItem(curID, contiguityH);
			for (int i = 0; i < tempContiguityItem.length; i ++)
			{
				if (!contiguityList.contains(tempContiguityItem[i]) && !searchList.contains(tempContiguityItem[i]))
				{
					searchList.add(tempContiguityItem[i]);
				}
			}
			
			if (searchList.isEmpty())
			{
				break;
			}
			for (int i = 0; i < searchList.size(); i ++)
			{
				// Traverse through all available neighbors
				tempID = searchList.get(i);
				// Planar Euclidean distance on the first two centroid coordinates.
				tempDist = Math.sqrt((centroids[tempID][0] - curCentroid[0])*(centroids[tempID][0] - curCentroid[0]) + (centroids[tempID][1] - curCentroid[1])*(centroids[tempID][1] - curCentroid[1]));
				if (tempDist < tempMinDist)
				{
					tempMinDist = tempDist;
					tempMinID = tempID;
					tempMinPop = pop[tempMinID];
					tempIndex = i;
				}
			}
			tempSum += tempMinPop;				
			contiguityList.add(tempMinID);	
			// tempIndex is an int, so this removes by position, not by value.
			searchList.remove(tempIndex);
			curID = tempMinID;		
		}
		
		contiguityItem = new int[contiguityList.size()];
		for (int p = 0; p < contiguityList.size(); p ++)
		{
			int temp_value = ((Integer)contiguityList.get(p)).intValue();
			contiguityItem[p] = temp_value;
		}
		return contiguityItem;
	}
	
	/**
	 * Create a bigger neighbor list for an area which minimum number cannot be reached for MSP
	 * @param ID
	 * @param contiguityH
	 * @param tempMinNum
	 * @param centroids
	 */
	public int[] contiguityItem(int ID, Hashtable[] contiguityH, int tempMinNum, double[][] centroids) 
	{		
		int[] contiguityItem = null;
		double[] curCentroid = centroids[ID];
		int tempNum = 1;
		int curID = ID;	
		ArrayList<Integer> contiguityList = new ArrayList<Integer>();
		ArrayList<Integer> searchList = new ArrayList<Integer>(); // Nighbors of any added members that have not been yet added to the contiguity list
		contiguityList.add(curID);				
		double tempMinDist = Double.MAX_VALUE;
		double tempDist = -1;		
		int tempMinID = -1;
		int tempID = -1;
		int tempIndex = -1;
		int[] tempContiguityItem;
		
		// The result holds ID plus tempMinNum more areas, or the whole connected group if that
		// is smaller; for example, tempMinNum 3 gives 4 entries.
		while (tempNum < tempMinNum + 1)
		{
			tempMinDist = Double.MAX_VALUE;
			tempContiguityItem = contiguityItem(curID, contiguityH);
			for (int i = 0; i < tempContiguityItem.length; i ++)
			{
				if (!contiguityList.contains(tempContiguityItem[i]) && !searchList.contains(tempContiguityItem[i]))
				{
					searchList.add(tempContiguityItem[i]);
				}
			}
			
			if (searchList.isEmpty())
			{
				break;
			}
			for (int i = 0; i < searchList.size(); i ++)
			{
				// Traverse through all available neighbors
				tempID = searchList.get(i);
				tempDist = Math.sqrt((centroids[tempID][0] - curCentroid[0])*(centroids[tempID][0] - curCentroid[0]) + (centroids[tempID][1] - curCentroid[1])*(centroids[tempID][1] - curCentroid[1]));
				if (tempDist < tempMinDist)
				{
					tempMinDist = tempDist;
					tempMinID = tempID;
					tempIndex = i;
				}
			}
			tempNum += 1;				
			contiguityList.add(tempMinID);	
			searchList.remove(tempIndex);
			curID = tempMinID;		
		}
		
		contiguityItem = new int[contiguityList.size()];
		for (int p = 0; p < contiguityList.size(); p ++)
		{
			int temp_value = ((Integer)contiguityList.get(p)).intValue();
			contiguityItem[p] = temp_value;
		}
		return contiguityItem;
	}
	
	/**
	 * Sorting the array in ascending order and return the indices in order
	 * @param testArray
	 */
	private int[] arrayIndices(double[] testArray){
		ArrayOrder[] ao = new ArrayOrder[testArray.length];
		for(int i=0;i<testArray.length;i++){
			ao[i] = new ArrayOrder(i, testArray[i]);
		}

		// Ordering comes from ArrayOrder. Its id field carries each original position back out.
		Arrays.sort(ao);

		int[] indice = new int[ao.length];
		for(int i=0;i<testArray.length;i++){
			indice[i] = ao[i].id;
		}
		return indice;
	}
	
}
