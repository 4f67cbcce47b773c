package edu.sc.geography.regionalization.ui;

public class RegionalizationBlondel extends REDCAPlus 
{

	private static final long serialVersionUID = -8147453523475742089L;

	/**
	 * Sets the Blondel UI before the inherited GUI setup, which also makes the connections, runs.
	 */
	public RegionalizationBlondel()
	{
		regui = new RegionalizationUIBlondel(this);
		super.initGUI();
	}
	

	public static void main(String[] args) 
	{
		RegionalizationBlondel reg = new RegionalizationBlondel();
		reg.setSize(1180,910);
		reg.setVisible(true);		
	}

}
