package jh9gpz.ai.neural.som_lvq;

/**
 * Stand-in for MtEntries of the outside SOM/LVQ package jh9gpz.ai.neural.som_lvq, which no
 * package registry serves: the set of training vectors handed to a SOM trainer. Only what the
 * project uses is here: the vectors, one row per entry and one column per dimension.
 */
public class MtEntries {

	/**
	 * The training vectors [entry][dimension]; subclasses fill them.
	 */
	protected float[][] vectors;

	public float[][] getVectors() {
		return vectors;
	}
}
