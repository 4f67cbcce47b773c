package edu.sc.geography.data.HD;

/**
 * The values of one spatial unit as held by a BasicCell.
 */
public interface BasicInstanceInterface
{
	/**
	 * @return the raw value (or rate) of dimension d
	 */
	public double getOriginalElementValue(int d);

	/**
	 * @return the weight of dimension d: the denominator of a rate, 1 otherwise
	 */
	public double getWeight(int d);
}
