/*
 * Hosts a three-tab Swing panel whose selected smoother (none, Empirical Bayes or adaptive kernel)
 * decides how rates are smoothed. selectedID, set only through setTabColor (and so setPara), picks
 * the branch that every setSmoother and calSmootherRate overload takes; a user clicking a tab
 * changes getSmootherType but not selectedID. setSmoother must run first: it stores the count and
 * population arrays, builds per-area control populations and neighbor lists through calNeighbor,
 * and in the kernel case builds the KernelSmoother. A calSmootherRate call then fills
 * originalSmoothRate and normalizedSmoothRate, which stay unchanged while selectedID is 0.
 */
package edu.sc.geography.regionalization;

import edu.sc.geography.data.DataSetByInstances;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SmootherUI extends JPanel
{
	private static final long serialVersionUID = -6781584112258066242L;

	private JTabbedPane tabbedPane;

	private EmpiricalBayesSmootherPanel ebsPanel;

	private KernelSmootherPanel kernelPanel;

	/**
	 * Latest normalized smoothed rates; null until a calSmootherRate call runs with a nonzero
	 * selectedID.
	 */
	public double normalizedSmoothRate[][];

	public double originalSmoothRate[][];
	
	/**
	 * Tab index 0, 1 or 2 chosen via setTabColor; this value, not the tab the user is viewing,
	 * picks the smoother.
	 */
	private int selectedID;

	/**
	 * Per-area population weights fed to calNeighbor; every entry is 1.0 when the panel's control
	 * population index is 0.
	 */
	private double[] EBScontrolPopulation;

	private String kFunction;

	private double[][] cancer;

	private double[][] pop;

	private double[][] centroids;

	private DataSetByInstances datainstances;

	@SuppressWarnings("rawtypes")
	private Hashtable contiguity[];

	/**
	 * Built only by setSmoother when selectedID is 2, so the kernel branch of calSmootherRate
	 * needs that call first or ks is still null.
	 */
	private KernelSmoother ks;

	private int[][] neighbor; // the ID of the neighbors for a specific area

	private boolean firstLoop = true;

	public SmootherUI(String[] variables)
	{
		setLayout(new BorderLayout());

		tabbedPane = new JTabbedPane();
		
		JComponent panel1 = makeTextPanel("No Smoother");
		tabbedPane.addTab("No Smoother", panel1);
		// Mnemonic indexes follow the order in which the tabs are added, so keys 1, 2 and 3 reach
		// tabs 0, 1 and 2.
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

		ebsPanel = new EmpiricalBayesSmootherPanel(variables);

		tabbedPane.addTab("Empirical Bayes", ebsPanel);
		tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);

		kernelPanel = new KernelSmootherPanel(variables);

		tabbedPane.addTab("Adaptive Kernel", kernelPanel);
		tabbedPane.setMnemonicAt(2, KeyEvent.VK_3);

		add(tabbedPane);

		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		this.validate();
		this.repaint();
	}

	/**
	 * Wraps a centered label in a non-double-buffered panel whose 1x1 grid stretches the label
	 * over the whole tab.
	 */
	protected JComponent makeTextPanel(String text)
	{
		JPanel panel = new JPanel(false);
		JLabel filler = new JLabel(text);
		filler.setHorizontalAlignment(JLabel.CENTER);
		panel.setLayout(new GridLayout(1, 1));
		panel.add(filler);
		return panel;
	}

	/**
	 * Returns the tab currently shown, which can differ from selectedID if the user switched tabs
	 * after setTabColor.
	 */
	public int getSmootherType()
	{
		return tabbedPane.getSelectedIndex();
	}

	/**
	 * Uses the cancer, pop and neighbor values saved by the last setSmoother and hands smBoolean
	 * to whichever smoother selectedID names.
	 */
	public void calSmootherRate(boolean[] smBoolean)
	{
		int smID = selectedID;
		if (smID != 0)
		{
			if (smID == 1)
			{
				EmpiricalBayesSmoother LBS = new EmpiricalBayesSmoother(cancer, pop, neighbor, smBoolean);
				originalSmoothRate = LBS.getOriginalLEBSRate();
				normalizedSmoothRate = LBS.getNormalizedEBSRate();
			}
			else if (smID == 2)
			{
				// Kernel smoother
				ks.kernelRate(cancer, pop, smBoolean);
				originalSmoothRate = ks.getOriginalKR();
				normalizedSmoothRate = ks.getNormalizedKR();
			}
		}
	}

	/**
	 * Same as the flag overload but without flags; with selectedID 0 nothing is computed and the
	 * previous results remain.
	 */
	public void calSmootherRate()
	{
		int smID = selectedID;
		if (smID != 0)
		{
			if (smID == 1)
			{
				EmpiricalBayesSmoother LBS = new EmpiricalBayesSmoother(cancer, pop, neighbor);
				originalSmoothRate = LBS.getOriginalLEBSRate();
				normalizedSmoothRate = LBS.getNormalizedEBSRate();
			}
			else if (smID == 2)
			{
				// Kernel smoother
				ks.kernelRate(cancer, pop);
				originalSmoothRate = ks.getOriginalKR();
				normalizedSmoothRate = ks.getNormalizedKR();
			}
		}
	}

	/**
	 * Works on the passed cancer and pop rather than the stored ones, with neighbor and ks still
	 * taken from the last setSmoother; the EB branch also rebuilds EBScontrolPopulation from the
	 * panel's current index.
	 */
	public void calSmootherRate(double[][] cancer, double[][] pop, DataSetByInstances datainstances2, Hashtable[] contiguity2, double[][] centroids2)
	{
		int smID = selectedID;
		if (smID != 0)
		{
			if (smID == 1)
			{
				ebsPanel.getMinPop();
				int popIdx = ebsPanel.getControlPopIndex();

				EBScontrolPopulation = new double[pop.length];
				// if - else, added for conversion from field popValue to element popValue 
				if (popIdx > 0)
				{
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						// Panel index 0 stands for NA, so index popIdx reads element popIdx - 1 of
						// area i; for example popIdx 3 reads element 2.
						EBScontrolPopulation[i] = datainstances2.getInstance(i).getOriginalElementValue(popIdx - 1);

					}
				}
				else
				{
					// all equal to 1
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = 1.0; // a dummy variable
					}
				}
				EmpiricalBayesSmoother LBS = new EmpiricalBayesSmoother(cancer, pop, neighbor);
				originalSmoothRate = LBS.getOriginalLEBSRate();
				normalizedSmoothRate = LBS.getNormalizedEBSRate();
			}
			else if (smID == 2)
			{
				// Kernel smoother
				ks.kernelRate(cancer, pop);
				originalSmoothRate = ks.getOriginalKR();
				normalizedSmoothRate = ks.getNormalizedKR();
			}
		}
	}

	public void calSmootherRate(double[][] cancer, double[][] pop)
	{
		int smID = selectedID;
		if (smID != 0)
		{
			if (smID == 1)
			{
				EmpiricalBayesSmoother LBS = new EmpiricalBayesSmoother(cancer, pop, neighbor);
				originalSmoothRate = LBS.getOriginalLEBSRate();
				normalizedSmoothRate = LBS.getNormalizedEBSRate();
			}
			else if (smID == 2)
			{
				// Kernel smoother
				ks.kernelRate(cancer, pop);
				originalSmoothRate = ks.getOriginalKR();
				normalizedSmoothRate = ks.getNormalizedKR();
			}
		}
	}

	/**
	 * Stores the inputs for later calSmootherRate calls, then derives control populations and
	 * neighbor lists for the selected smoother; EBScontrolPopulation gets one entry per row of
	 * pop, read from datainstances2 by area index.
	 */
	@SuppressWarnings({ "rawtypes" })
	public void setSmoother(double[][] cancer, double[][] pop, DataSetByInstances datainstances2, Hashtable[] contiguity2, double[][] centroids2)
	{
		this.cancer = cancer;
		this.pop = pop;
		this.datainstances = datainstances2;
		this.contiguity = contiguity2;
		this.centroids = centroids2;

		int smID = selectedID;

		if (smID != 0)
		{
			if (smID == 1)
			{
				// calculate neighbor
				double minPop = ebsPanel.getMinPop();
				int popIdx = ebsPanel.getControlPopIndex();

				EBScontrolPopulation = new double[pop.length];
				// if - else, added for conversion from field popValue to element popValue 
				// popIdx = 0, same as popIdx = NA, EBScontrolPopulation = 1, using count data directly;
				// popIdx > 0, using values from variable popIdx to calculate population for each area
				if (popIdx > 0)
				{
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = datainstances2.getInstance(i).getOriginalElementValue(popIdx - 1);

					}
				}
				else
				{
					// all equal to 1
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = 1.0; // a dummy variable
					}
				}

				// calNeighbor combines the control populations, minimum population, contiguity and
				// centroids into the neighbor ID lists, one row per area.
				calNeighbor calN = new calNeighbor(EBScontrolPopulation, minPop, contiguity2, centroids2);
				neighbor = calN.getNeighbor();
			}
			else if (smID == 2)
			{
				// calculate neighbor
				double minPop = kernelPanel.getMinPop();
				int popIdx = kernelPanel.getControlPopIndex();

				EBScontrolPopulation = new double[pop.length];
				if (popIdx > 0)
				{
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = datainstances2.getInstance(i).getOriginalElementValue(popIdx - 1);

					}
				}
				else
				{
					// all equal to 1
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = 1.0; // a dummy variable
					}
				}

				calNeighbor calN = new calNeighbor(EBScontrolPopulation, minPop, contiguity2, centroids2);
				neighbor = calN.getNeighbor();

				// The kernel smoother is rebuilt from the fresh neighbor lists and its weights are
				// set here with the gaussian kernel over centroids2, so calSmootherRate only
				// passes the counts and populations.
				ks = new KernelSmoother(neighbor);

				ks.kernel_weight(null, false, neighbor, "gaussian", centroids2);
			}
		}
	}

	/**
	 * Like the five-argument overload but keeps the cancer and pop stored earlier and sizes
	 * EBScontrolPopulation by centroids2.length, so centroids2 needs one row per area.
	 */
	public void setSmoother(DataSetByInstances datainstances2, Hashtable[] contiguity2, double[][] centroids2)
	{
		this.datainstances = datainstances2;
		this.contiguity = contiguity2;
		this.centroids = centroids2;

		int smID = selectedID;

		if (smID != 0)
		{
			if (smID == 1)
			{
				// calculate neighbor
				double minPop = ebsPanel.getMinPop();
				int popIdx = ebsPanel.getControlPopIndex();

				EBScontrolPopulation = new double[centroids2.length];
				// if - else, added for conversion from field popValue to element popValue 
				if (popIdx > 0)
				{
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = datainstances2.getInstance(i).getOriginalElementValue(popIdx - 1);

					}
				}
				else
				{
					// all equal to 1
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = 1.0; // a dummy variable
					}
				}

				calNeighbor calN = new calNeighbor(EBScontrolPopulation, minPop, contiguity2, centroids2);
				neighbor = calN.getNeighbor();
			}
			else if (smID == 2)
			{
				// calculate neighbor
				double minPop = kernelPanel.getMinPop();
				int popIdx = kernelPanel.getControlPopIndex();

				EBScontrolPopulation = new double[centroids2.length];
				if (popIdx > 0)
				{
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = datainstances2.getInstance(i).getOriginalElementValue(popIdx - 1);

					}
				}
				else
				{
					// all equal to 1
					for (int i = 0; i < EBScontrolPopulation.length; i++)
					{
						EBScontrolPopulation[i] = 1.0; // a dummy variable
					}
				}

				calNeighbor calN = new calNeighbor(EBScontrolPopulation, minPop, contiguity2, centroids2);
				neighbor = calN.getNeighbor();

				ks = new KernelSmoother(neighbor);

				ks.kernel_weight(null, false, neighbor, "gaussian", centroids2);
			}
		}
	}

	/**
	 * Selects and colors the tab first, then passes the control index shifted by one because each
	 * panel's combo box puts an NA entry at index 0; for example ctlIdx 0 becomes 1.
	 */
	public void setPara(int smoothIdx, int ctlIdx, double ctl)
	{
		this.setTabColor(smoothIdx);
		if (smoothIdx > 0)
		{
			if (smoothIdx == 1) // EBS
				ebsPanel.setPara(ctlIdx + 1, ctl); // consider the NA option in the combobox. So we need to add 1 to the index
			else if (smoothIdx == 2) // Kernel smoother
				kernelPanel.setPara(ctlIdx + 1, ctl); // consider the NA option in the combobox. So we need to add 1 to
			// the index
			else
			{
				System.out.println("Error occured in setting parameters for smoother panel.");
				System.out.println("Involid smoother index.");
			}

		}
	}

	/**
	 * Sets selectedID, resets every tab title to black, then reddens and selects tab i; i must be
	 * a valid tab index (0 to 2) or JTabbedPane throws IndexOutOfBoundsException.
	 */
	public void setTabColor(int i)
	{
		this.selectedID = i;
		for (int j = 0; j < tabbedPane.getTabCount(); j++)
			tabbedPane.setForegroundAt(j, Color.BLACK);
		tabbedPane.setForegroundAt(i, Color.RED);
		tabbedPane.setSelectedIndex(i);
	}

	/**
	 * Returns the array itself, so callers share it with this panel until the next calculation
	 * replaces it.
	 */
	public double[][] getOriginalSmoothedRate()
	{
		return originalSmoothRate;
	}

	public double[][] getNormalizedlSmoothedRate()
	{
		return normalizedSmoothRate;
	}

	public double getEBSminPop()
	{
		return ebsPanel.getMinPop();
	}

	public JTabbedPane getTabbedPane()
	{
		return tabbedPane;
	}

	public double[] getEBScontrolPopulation()
	{
		return EBScontrolPopulation;
	}

	public int[][] getNeighbor()
	{
		return neighbor;
	}

}
