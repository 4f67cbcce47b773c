package edu.sc.geography.util;

import java.util.Random;

/**
 * A seeded source of standard normal values (mean 0, standard deviation 1).
 * The same seed gives the same sequence.
 */
public class NormalData {

	private Random random;

	public NormalData(long seed) {
		random = new Random(seed);
	}

	/**
	 * @return the next normal(0,1) value
	 */
	public double nextRandomValue() {
		return random.nextGaussian();
	}
}
