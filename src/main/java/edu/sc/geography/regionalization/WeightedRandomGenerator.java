package edu.sc.geography.regionalization;

import java.util.Arrays;
import java.util.Random;

public class WeightedRandomGenerator {
	private int[] cumu_weights; //cumulative vector
	// random number generator    
	Random rand = new Random();

	/**
	 * Constructor (the initialization)
	 * @param weights
	 */
	public WeightedRandomGenerator(int[] weights) {
		//construct cumulative vector
		cumu_weights = new int[weights.length];
		// Weights {2,3} give cumu_weights {2,5}. The running sum is an int and wraps if the
		// weights total more than Integer.MAX_VALUE.
		int temp_weight = 0;
		for (int i = 0; i < weights.length; i ++){
			temp_weight += weights[i];
			cumu_weights[i] = temp_weight;
		}
	}
	/**
	 * GetNext is to generate a random index based on the cumulative weights array,
	 * each index being picked with a probability proportional to its weight
	 * @return the picked index
	 */
	public int getNext(){
		// Generate a random integer between 0 (inclusive) and the last value in Cumulative Weight (exclusive)
		int rnd = rand.nextInt(cumu_weights[cumu_weights.length - 1]);
		// An exact hit steps past every index whose cumulative weight equals rnd. A miss returns the
		// insertion point. Both give the first index whose cumulative weight exceeds rnd.
		int temp = Arrays.binarySearch(cumu_weights,rnd);
		if(temp >= 0){
			while (cumu_weights[temp] <= rnd) {
				temp++;
			}
			return temp;
		}
		else{
			return (-temp-1);
		}

	}
	
}
