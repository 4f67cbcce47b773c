package edu.sc.geography.regionalization;

import edu.sc.geography.util.MathUtil;
import edu.sc.geography.util.SystemOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * EmpiricalBayes class defines Empirical Bayes Smoothing techniques;
 * including Global and local Empirical Bayes Smoothing
 */
public class EmpiricalBayesSmoother {

  /**
   * Counts and populations are indexed [area][field]; every area row must have the same number of
   * fields as row 0.
   */
  double[][] cancer;
  double[][] pop;
  int[][] neighbor; //Contiguity Matrix
  double minPop; //minimum Population
  double[] EBScontrolPopulation; //Control Population
  Hashtable[] contiguity; //Hashtable Contiguity Matrix
  /**
   * Both result tables are transposed relative to the inputs, indexed [field][area].
   */
  double[][] original_LEBSRate; // original Local Empirical Bayes Smoothed Rate
  double[][] normalized_LEBSRate; //normalized Local Empirical Bayes Smoothed Rate
  double[][] cen_distance; //distance between centroids
  boolean[] smBoolean; // specify whether to do the smoothing: true -smoothing; false -nothing.

  public EmpiricalBayesSmoother() {
  }

  /**
   * constructor
   *
   * @param cancer         cancer
   * @param pop            population
   * @param minPop         minimum population
   * @param contiguity     contiguity matrix
   * @param distance       distance between two centroids
   * @param EBScontrolPopulation control population
   */
  public EmpiricalBayesSmoother(double[][] cancer,
                                double[][] pop,
                                double[] EBScontrolPopulation,
                                double minPop,
                                Hashtable[] contiguity,
                                double[][] distance,
                                boolean[] smBoolean) {
    this.contiguity = contiguity;
    this.cen_distance = distance;
    this.cancer = cancer;
    this.pop = pop;
    this.minPop = minPop;
    this.EBScontrolPopulation = EBScontrolPopulation;

    //calculate the neighbors needed for local empirical bayes smoothing
    neighbor = calNeighbor(this.EBScontrolPopulation, this.minPop, this.contiguity, cen_distance);
    this.smBoolean = smBoolean;

    int n = cancer.length;
    int sdlen = cancer[0].length;
    // Results are built as [field][area] from inputs laid out as [area][field].
    double[][] temp_originalLocalEBSRate = new double[sdlen][n];
    double[][] temp_normalizedLocalEBSRate = new double[sdlen][n];
    double[] temp_LEBS;
    double[] temp_cancer = new double[n];
    double[] temp_pop = new double[n];

    for (int d = 0; d < sdlen; d++) {
      // temp_cancer and temp_pop are refilled for every field. So local_EBS can rewrite zero
      // populations in temp_pop without touching the caller's pop array.
      for (int ins = 0; ins < n; ins++) {
        temp_cancer[ins] = cancer[ins][d];
        temp_pop[ins] = pop[ins][d];
      }

      // Only area 0 is tested. A NaN there ends construction before the result fields are
      // assigned, so both getters return null.
      if (Double.isNaN(temp_cancer[0]) || Double.isNaN(temp_pop[0])) {
        return;
      }

      if (!smBoolean[d]) {
        temp_LEBS = new double[n];
        for (int ins = 0; ins < n; ins++) {
          // Unsmoothed raw rate. A zero population gives NaN for a zero count and Infinity
          // otherwise.
          temp_LEBS[ins] = temp_cancer[ins] / temp_pop[ins];
        }
      } else {
        temp_LEBS = local_EBS(temp_cancer, temp_pop, neighbor);
      }
      // The copy must come before normalizingData, which overwrites temp_LEBS in place.
      System.arraycopy(temp_LEBS, 0, temp_originalLocalEBSRate[d], 0, n);
      normalizingData(temp_LEBS);

      for (int ins = 0; ins < n; ins++) {
        temp_normalizedLocalEBSRate[d][ins] = temp_LEBS[ins];
      }
    }
    this.original_LEBSRate = temp_originalLocalEBSRate;
    this.normalized_LEBSRate = temp_normalizedLocalEBSRate;

  }

  /**
   * Constructor; smoothing is applied to all fields
   *
   * @param cancer               cancer
   * @param pop                  population
   * @param EBScontrolPopulation control population
   * @param minPop               minimum population
   * @param contiguity           contiguity matrix
   * @param distance             distance between two centroids
   */
  public EmpiricalBayesSmoother(double[][] cancer,
                                double[][] pop,
                                double[] EBScontrolPopulation,
                                double minPop,
                                Hashtable[] contiguity,
                                double[][] distance) {

    // Every field is marked for smoothing, sized by the field count of area 0.
    boolean[] tSmBoolean = new boolean[cancer[0].length];
    for (int i = 0; i < tSmBoolean.length; i++) {
      tSmBoolean[i] = true;
    }

    this.contiguity = contiguity;
    this.cen_distance = distance;
    this.cancer = cancer;
    this.pop = pop;
    this.minPop = minPop;
    this.EBScontrolPopulation = EBScontrolPopulation;

    // Neighborhoods come from the control population, are built once, and are reused for every
    // field, even though each field has its own populations.
    neighbor = calNeighbor(this.EBScontrolPopulation, this.minPop, this.contiguity, cen_distance);
    this.smBoolean = tSmBoolean;

    int n = cancer.length;
    int sdlen = cancer[0].length;
    double[][] temp_originalLocalEBSRate = new double[sdlen][n];
    double[][] temp_normalizedLocalEBSRate = new double[sdlen][n];
    double[] temp_LEBS;
    double[] temp_cancer = new double[n];
    double[] temp_pop = new double[n];

    for (int d = 0; d < sdlen; d++) {
      for (int ins = 0; ins < n; ins++) {
        temp_cancer[ins] = cancer[ins][d];
        temp_pop[ins] = pop[ins][d];
      }

      if (Double.isNaN(temp_cancer[0]) || Double.isNaN(temp_pop[0])) {
        return;
      }

      if (!smBoolean[d]) {
        temp_LEBS = new double[n];
        for (int ins = 0; ins < n; ins++) {
          temp_LEBS[ins] = temp_cancer[ins] / temp_pop[ins];
        }
      } else {
        temp_LEBS = local_EBS(temp_cancer, temp_pop, neighbor);
      }

      // keep a copy (no smoothing, or LEBS, smoothed values or all values) original EBR Rates
      System.arraycopy(temp_LEBS, 0, temp_originalLocalEBSRate[d], 0, n);

      normalizingData(temp_LEBS);

      for (int ins = 0; ins < n; ins++) {
        // normalized values
        temp_normalizedLocalEBSRate[d][ins] = temp_LEBS[ins];
      }
    }
    this.original_LEBSRate = temp_originalLocalEBSRate;
    this.normalized_LEBSRate = temp_normalizedLocalEBSRate;

  }

  /**
   * Constructor
   *
   * @param cancer     cancer
   * @param pop        population
   * @param neighbor   neighbors
   * @param smBoolean mask of data applying smoothed values
   */
  public EmpiricalBayesSmoother(double[][] cancer,
                                double[][] pop,
                                int[][] neighbor,
                                boolean[] smBoolean) {
    this.cancer = cancer;
    this.pop = pop;
    this.smBoolean = smBoolean;

    // The neighbor rows are only passed to local_EBS here. They are not kept in the neighbor
    // field.
    int n = cancer.length;
    int sdlen = cancer[0].length;
    double[][] temp_originalLocalEBSRate = new double[sdlen][n];
    double[][] temp_normalizedLocalEBSRate = new double[sdlen][n];
    double[] temp_LEBS;
    double[] temp_cancer = new double[n];
    double[] temp_pop = new double[n];

    for (int d = 0; d < sdlen; d++) {
      for (int ins = 0; ins < n; ins++) {
        temp_cancer[ins] = cancer[ins][d];
        temp_pop[ins] = pop[ins][d];
      }

      if (Double.isNaN(temp_cancer[0]) || Double.isNaN(temp_pop[0])) {
        return;
      }

      // smBoolean needs at least as many entries as there are fields.
      if (!smBoolean[d]) {
        temp_LEBS = new double[n];
        for (int ins = 0; ins < n; ins++) {
          temp_LEBS[ins] = temp_cancer[ins] / temp_pop[ins];
        }
      } else {
        temp_LEBS = local_EBS(temp_cancer, temp_pop, neighbor);
      }

      // keep a copy (no smoothing, or LEBS, smoothed values or all values) original EBR Rates
      System.arraycopy(temp_LEBS, 0, temp_originalLocalEBSRate[d], 0, n);

      normalizingData(temp_LEBS);

      for (int ins = 0; ins < n; ins++) {
        // normalized values
        temp_normalizedLocalEBSRate[d][ins] = temp_LEBS[ins];
      }
    }

    this.original_LEBSRate = temp_originalLocalEBSRate;
    this.normalized_LEBSRate = temp_normalizedLocalEBSRate;
  }

  /**
   * Constructor
   *
   * @param cancer   cancer
   * @param pop      population
   * @param neighbor matrix of Contiguity
   */
  public EmpiricalBayesSmoother(double[][] cancer,
                                double[][] pop,
                                int[][] neighbor) {

    this.cancer = cancer;
    this.pop = pop;
    this.neighbor = neighbor;

    int n = cancer.length;
    int sdlen = cancer[0].length;
    double[][] temp_originalLocalEBSRate = new double[sdlen][n];
    double[][] temp_normalizedLocalEBSRate = new double[sdlen][n];
    double[] temp_LEBS;
    double[] temp_cancer = new double[n];
    double[] temp_pop = new double[n];

    for (int d = 0; d < sdlen; d++) {
      for (int ins = 0; ins < n; ins++) {
        temp_cancer[ins] = cancer[ins][d];
        temp_pop[ins] = pop[ins][d];
      }

      if (Double.isNaN(temp_cancer[0]) || Double.isNaN(temp_pop[0])) {
        return;
      }

      // This form smooths every field, with no mask.
      temp_LEBS = local_EBS(temp_cancer, temp_pop, neighbor);
      // keep a copy (no smoothing, or LEBS, smoothed values or all values) original EBR Rates
      System.arraycopy(temp_LEBS, 0, temp_originalLocalEBSRate[d], 0, n);

      normalizingData(temp_LEBS);
      // normalized values
      for (int ins = 0; ins < n; ins++) {
        temp_normalizedLocalEBSRate[d][ins] = temp_LEBS[ins];
      }
    }
    this.original_LEBSRate = temp_originalLocalEBSRate;
    this.normalized_LEBSRate = temp_normalizedLocalEBSRate;
  }

  /**
   * Calculate contiguity matrix for local Empirical Bayes Smoother;
   * Local method is calculating contiguity matrix once and being used for all fields
   *
   * @param temp_population population
   * @param temp_minPop     min population
   * @param temp_contiguity contiguity matrix
   * @param temp_distance   distance between two centroids
   * @return neighbors of each area
   */
  public int[][] calNeighbor(double[] temp_population,
                             double temp_minPop,
                             Hashtable[] temp_contiguity,
                             double[][] temp_distance) {

    int[][] neighbor = new int[temp_population.length][];

    // Row i lists the areas whose counts and populations are pooled to smooth area i.
    for (int i = 0; i < temp_population.length; i++) {
      int[] conItem;
      // The cast truncates, so any minPop below 1 (for example 0.7) selects plain contiguity. A
      // minPop of 1.5 selects nearest-by-distance growth.
      if ((int) temp_minPop == 0) {
        conItem = contiguityItem(i, temp_contiguity);

      } else {
        conItem = contiguityItem(i, temp_population, temp_minPop, temp_distance);
      }

      neighbor[i] = conItem;
    }

    return neighbor;
  }

  /**
   * Normalized data array
   *
   * @param temp values, normalized in place
   */
  public void normalizingData(double[] temp) {
    double maxvalue = MathUtil.getMax(temp);
    double minvalue = MathUtil.getMin(temp);

    // A constant array is left unchanged rather than divided by a zero deviation.
    if (Double.compare(maxvalue, minvalue) == 0) {
      System.out.println(
          "This varialbe has only one value: " + minvalue);
      return;
    }

    double dev = MathUtil.getStdDev(temp);
    double mean = MathUtil.getMean(temp);

    // Z-score: with values {2, 4, 6} the mean is 4, so 2 maps to a negative value, 4 to 0 and 6 to
    // a positive value.
    for (int i = 0; i < temp.length; i++) {
      // Mean-St.Dev Normalization
      temp[i] = (temp[i] - mean) / dev;
    }
    System.out.println("Mean-StdDev Normalization: mean=" + (float) mean + ", stddev=" + (float) dev);
  }

  /**
   * Get original Local Empirical Bayes Smoothed Rate
   *
   * @return original Local Empirical Bayes Smoothed Rate
   */
  public double[][] getOriginalLEBSRate() {
    // The stored array itself is returned, so edits by the caller change this smoother's results.
    return original_LEBSRate;
  }

  /**
   * Get normalized Local Empirical Bayes Smoothed Rate
   *
   * @return normalized Local Empirical Bayes Smoothed Rate
   */
  public double[][] getNormalizedEBSRate() {
    return normalized_LEBSRate;
  }

  /**
   * global EBS calculating
   *
   * @param numerator   cancer
   * @param denominator population
   * @return globally smoothed rates, or null if an area has zero population but non-zero cancer
   */
  private double[] global_EBS(double[] numerator, double[] denominator) {
    double sumPop = 0;
    double sumCancer = 0;
    double[] globalEBSR = new double[denominator.length];

    for (int i = 0; i < denominator.length; i++) {
      sumPop += denominator[i];
      sumCancer += numerator[i];

      if ((denominator[i] == 0) && (numerator[i] == 0)) {
        denominator[i] = 0.00001;
      } else if ((denominator[i] == 0) && (numerator[i] != 0)) {
        System.out.print("ID:" + i + "has a zero population but a non-zero cancer" + numerator[i]);
        return null;
      }
    }

    double avePop = sumPop / denominator.length;
    double u = sumCancer / sumPop;
    double sigma = 0;

    for (int i = 0; i < denominator.length; i++) {
      sigma = sigma + (denominator[i] * (numerator[i] / denominator[i] - u) * (numerator[i] / denominator[i] - u));
    }
    sigma = sigma / sumPop - u / avePop;

    for (int i = 0; i < denominator.length; i++) {
      double temp = 0;
      if (sigma > 0) {
        double weight = 0;
        weight = sigma / (sigma + (u / denominator[i]));
        temp = weight * (numerator[i] / denominator[i]) + (1 - weight) * u;
      } else {
        temp = u;
      }
      globalEBSR[i] = temp;
    }
    return globalEBSR;
  }

  /**
   * Get all of the contiguous areas of an area
   *
   * @param ID          ID
   * @param contiguityH contiguity table
   * @return all contiguous areas
   */
  public int[] contiguityItem(int ID, Hashtable[] contiguityH) {
    // One extra slot, because the area itself always comes first.
    int[] contiguityItem = new int[contiguityH[ID].size() + 1];
    contiguityItem[0] = ID;
    int i = 1;
    // Keys are parsed as integer area indices after trimming. Hashtable enumeration order is
    // unspecified, so neighbor order after slot 0 can vary.
    Enumeration e = contiguityH[ID].keys();
    while (e.hasMoreElements()) {
      contiguityItem[i] = Integer.parseInt(e.nextElement().toString().trim());
      i++;
    }
    return contiguityItem;
  }

  /**
   * Sort the values and return their original indices in ascending order of value
   *
   * @param testArray values to order
   * @return indices sorted by value
   */
  public int[] arrayIndices(double[] testArray) {
    ArrayOrder[] ao = new ArrayOrder[testArray.length];

    for (int i = 0; i < testArray.length; i++) {
      ao[i] = new ArrayOrder(i, testArray[i]);
    }

    // Arrays.sort on objects is stable, so entries that compare equal keep ascending index order.
    Arrays.sort(ao);
    int[] indice = new int[ao.length];

    for (int i = 0; i < testArray.length; i++) {
      indice[i] = ao[i].id;
    }
    return indice;
  }

  /**
   * Collect the nearest areas by centroid distance until their population exceeds the minimum
   *
   * @param ID           ID
   * @param denominator  population
   * @param temp_minpop  min Population
   * @param temp_cen_dis distance between centroids
   * @return neighboring areas
   */
  public int[] contiguityItem(int ID,
                              double[] denominator,
                              double temp_minpop,
                              double[][] temp_cen_dis) {
    // Area indices ordered from nearest to farthest by centroid distance from ID. The area ID is
    // included only if its own distance places it inside the collected prefix.
    int[] indice = arrayIndices(temp_cen_dis[ID]);

    double sum = 0.0;
    ArrayList<Integer> contiguity_list = new ArrayList<Integer>();
    for (int i = 0; i < indice.length; i++) {
      sum = sum + denominator[indice[i]];
      contiguity_list.add(indice[i]);
      // Stops only once the running total strictly exceeds the minimum. For minimum 50000 and
      // populations 20000, 25000, 10000 in distance order, the sums are 20000, 45000 and 55000, so
      // three areas are kept. If the total never exceeds the minimum, every area is returned.
      if (sum - temp_minpop > 0) {
        break;
      }
    }

    int[] contiguityItem = new int[contiguity_list.size()];
    int temp_value;
    for (int p = 0; p < contiguity_list.size(); p++) {
      temp_value = (int) contiguity_list.get(p);
      contiguityItem[p] = temp_value;
    }
    return contiguityItem;
  }

  /**
   * @param ID          ID
   * @param contiguityH contiguity hashtable
   * @param denominator population
   * @param temp_minpop min Population
   * @return contiguous areas expanded until their population reaches the minimum
   */
  public int[] contiguityItem(int ID,
                              Hashtable[] contiguityH,
                              double[] denominator,
                              double temp_minpop) {

    boolean find_more = true;

    double temp_sum = 0.0;
    // The starting set is the area plus its direct neighbors. Unlike the distance version,
    // reaching the minimum exactly is enough.
    int[] temp_contiguityItem = contiguityItem(ID, contiguityH);
    for (int j = 0; j < temp_contiguityItem.length; j++) {
      temp_sum += denominator[temp_contiguityItem[j]];
    }

    //No increase of the contiguity
    if (temp_sum >= temp_minpop) {
      return temp_contiguityItem;
    }

    ArrayList<Integer> contiguity_list = new ArrayList<Integer>();
    ArrayList<Integer> temp_list = new ArrayList<Integer>();

    for (int j = 0; j < temp_contiguityItem.length; j++) {
      contiguity_list.add(temp_contiguityItem[j]);
      temp_list.add(temp_contiguityItem[j]);
    }

    int value;
    int temp_value;
    // Grows outward one contiguity ring at a time. Only areas found in the previous ring are
    // expanded next, and contiguity_list keeps each area once.
    while (find_more) {
      ArrayList<Integer> temp_temp_list = new ArrayList<Integer>();
      for (int k = 0; k < temp_list.size(); k++) {
        value = (int) temp_list.get(k);
        temp_contiguityItem = contiguityItem(value, contiguityH);
        for (int j = 0; j < temp_contiguityItem.length; j++) {
          if (!contiguity_list.contains(temp_contiguityItem[j])) {
            temp_temp_list.add(temp_contiguityItem[j]);
            contiguity_list.add(temp_contiguityItem[j]);
          }
        }
      }

      temp_sum = 0;
      for (int p = 0; p < contiguity_list.size(); p++) {
        temp_value = (int) contiguity_list.get(p);
        temp_sum += denominator[temp_value];
      }
      // The whole accumulated region is summed again after each ring, not just the new areas.
      if (temp_sum >= temp_minpop || temp_temp_list.isEmpty()) {
        find_more = false;
        int[] contiguityItem = new int[contiguity_list.size()];

        for (int p = 0; p < contiguity_list.size(); p++) {
          temp_value = (int) contiguity_list.get(p);
          contiguityItem[p] = temp_value;
        }
        return contiguityItem;
      } else {
        temp_list.clear();
        for (int k = 0; k < temp_temp_list.size(); k++) {
          value = (int) temp_temp_list.get(k);
          temp_list.add(value);
        }
      }
    }
    return temp_contiguityItem;
  }

  /**
   * local EBS calculating
   *
   * @param numerator   cancer
   * @param denominator population
   * @param contiguityH contiguity table
   * @return locally smoothed rates, or null if an area has zero population but non-zero cancer
   */
  private double[] local_EBS(double[] numerator,
                             double[] denominator,
                             Hashtable[] contiguityH) {
    int length = denominator.length;
    double[] localEBSR = new double[length];
    double[] sigma = new double[length];
    Arrays.fill(sigma, 1);
    double[] mu = new double[length];
    Arrays.fill(mu, 1);
    double[] congSumPop = new double[length];
    Arrays.fill(congSumPop, 1);

    int[] conItem;
    for (int i = 0; i < denominator.length; i++) {
      // Areas with zero count and zero population get a tiny population so their rate is 0 rather
      // than 0/0. This rewrites the caller's array.
      if ((denominator[i] == 0) && (numerator[i] == 0)) {
        denominator[i] = 0.00001;
      } else if ((denominator[i] == 0) && (numerator[i] != 0)) {
        System.out.print("ID:" + i + "has a zero population but a non-zero cancer" + numerator[i]);
        return null;
      }

      // prepare local stats (mu, sigma)
      conItem = contiguityItem(i, contiguityH);
      double tempCancer = 0;
      double tempPop = 0;
      int tempID = 0;
      for (int j = 0; j < conItem.length; j++) {
        tempID = conItem[j];
        tempCancer += numerator[tempID];
        tempPop += denominator[tempID];
      }

      // The pooled neighborhood rate is total cases over total population, not the mean of the
      // area rates.
      mu[i] = tempCancer / tempPop;
      congSumPop[i] = tempPop;
    }

    // estimating local sigma
    int tempID;
    for (int i = 0; i < denominator.length; i++) {
      conItem = contiguityItem(i, contiguityH);
      double tempSigma = 0;
      for (int j = 0; j < conItem.length; j++) {
        tempID = conItem[j];
        double val = ((numerator[tempID] / denominator[tempID]) - mu[i]);
        if (Double.isNaN(val) == true) {
          System.out.print(j);
        }
        tempSigma = tempSigma + (denominator[tempID] * val * val);
      }

      // The variance estimate is the population-weighted squared deviation minus mu over the mean
      // neighborhood population, since mu * k / P = mu / (P / k). With mu = 0.001, k = 4 and P =
      // 40000, the subtracted term is 0.001 / 10000 = 1e-7.
      tempSigma = tempSigma / congSumPop[i] - mu[i] * conItem.length / congSumPop[i];
      sigma[i] = tempSigma;
    }
    double temp = 0;
    double tempWeight;
    for (int i = 0; i < denominator.length; i++) {
      // A negative variance estimate means no spread beyond chance, so the area takes the pooled
      // rate outright.
      if (sigma[i] < 0) {
        temp = mu[i];
      } else {
        // Shrinkage toward mu. With sigma = 1e-6, mu = 0.001 and a population of 1000, mu / n =
        // 1e-6, so the weight is 0.5 and the result lies halfway between the raw rate and mu.
        // Larger populations push the weight toward 1.
        tempWeight = sigma[i] / (sigma[i] + mu[i] / denominator[i]);
        temp = Double.isNaN(tempWeight) ? mu[i] : tempWeight * (numerator[i] / denominator[i]) + (1 - tempWeight) * mu[i];
      }
      localEBSR[i] = temp;
    }
    return localEBSR;
  }

  /**
   * local EBS calculating
   *
   * @param numerator   cancer
   * @param denominator population
   * @param neighbor    neighbors of each area
   * @return locally smoothed rates, or null if an area has zero population but non-zero cancer
   */
  private double[] local_EBS(double[] numerator,
                             double[] denominator,
                             int[][] neighbor) {
    int length = denominator.length;
    double[] localEBSR = new double[length];
    double[] sigma = new double[length];
    Arrays.fill(sigma, 1);
    double[] mu = new double[length];
    Arrays.fill(mu, 1);
    double[] congSumPop = new double[length];
    Arrays.fill(congSumPop, 1);

    int[] conItem;
    for (int i = 0; i < denominator.length; i++) {
      // Same zero-population handling as the contiguity-table version. Neighbors with a higher
      // index may still hold 0 when they are summed in this loop, because their own replacement
      // comes later.
      if ((denominator[i] == 0) && (numerator[i] == 0)) {
        denominator[i] = 0.00001;
      } else if ((denominator[i] == 0) && (numerator[i] != 0)) {
        System.out.print("ID:" + i + "has a zero population but a non-zero cancer" + numerator[i]);
        SystemOutput.println("ID:" + i + "has a zero population but a non-zero cancer" + numerator[i]);
        return null;
      }

      // prepare local stats (mu, sigma)
      conItem = neighbor[i];
      double tempCancer = 0;
      double tempPop = 0;
      int tempID;
      for (int j = 0; j < conItem.length; j++) {
        tempID = conItem[j];
        tempCancer += numerator[tempID];
        tempPop += denominator[tempID];
      }

      // mu is the pooled rate over the precomputed neighborhood, which for distance-based rows
      // need not include area i.
      mu[i] = tempCancer / tempPop;
      congSumPop[i] = tempPop;
    }

    // estimating local sigma
    int tempID;
    for (int i = 0; i < denominator.length; i++) {
      conItem = neighbor[i];
      double tempSigma = 0;
      for (int j = 0; j < conItem.length; j++) {
        tempID = conItem[j];
        double val = ((numerator[tempID] / denominator[tempID]) - mu[i]);
        if (Double.isNaN(val) == true) {
          System.out.print(j);
        }
        tempSigma += (denominator[tempID] * val * val);
      }

      // Same variance estimate as the contiguity-table version: the subtracted term is mu divided
      // by the mean neighborhood population.
      tempSigma = tempSigma / congSumPop[i] - mu[i] * conItem.length / congSumPop[i];
      sigma[i] = tempSigma;
    }
    double temp = 0;
    double tempWeight = 0;
    for (int i = 0; i < denominator.length; i++) {
      tempWeight = 0;
      if (sigma[i] < 0) {
        temp = mu[i];
      } else {
        tempWeight = sigma[i] / (sigma[i] + mu[i] / denominator[i]);
        // When sigma is 0 and mu is 0, the weight is 0/0 = NaN. The area then falls back to mu
        // instead of producing a NaN rate.
        if (!Double.isInfinite(tempWeight) &&
            !Double.isNaN(tempWeight)) {
          temp = tempWeight * (numerator[i] / denominator[i]) +
              (1 - tempWeight) * mu[i];
        } else {
          temp = mu[i];
        }
      }
      localEBSR[i] = temp;
    }
    return localEBSR;
  }

  /**
   * Test main
   *
   * @param args unused
   */
  public static void main(String[] args) {
    String contiguityFilePath = "c:/temp/newengland_pasal.ctg";
    double[] tcase = {0, 0, 0, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 2, 0, 0, 1, 0, 1, 0, 0, 1, 5, 0, 0, 0, 2, 1, 0, 1, 0, 0, 1, 0, 1, 3, 1, 1, 2, 2, 8, 2,
                     1, 1, 4, 2, 8, 0, 4, 3, 1, 16, 4, 4, 1, 1, 0, 6, 8, 2, 8, 4, 3, 2, 1, 8, 21, 2, 1, 0, 5, 0, 0, 1, 2, 0, 6, 0, 0, 3, 4, 4, 2, 1, 0, 0, 0, 0, 2, 0, 0,
                     2, 1, 0, 0, 6, 0, 1, 8, 1, 3, 0, 1, 0, 1, 6, 0, 1, 0, 0, 0, 0, 3, 8, 2, 3, 2, 4, 12, 1, 9, 13, 2, 16, 1, 1, 9, 18, 5, 1, 12, 2, 2, 2, 18, 2, 4, 0,
                     3, 2, 16, 4, 5, 1, 4, 9, 1, 3, 7, 6, 4, 0, 1, 3, 0, 0, 4, 0, 3, 0, 0, 1, 15, 0, 3, 1, 8, 2, 7, 1, 3, 1, 1, 1, 0, 3, 4, 8, 3, 0, 0, 0, 3, 7, 2, 0,
                     7, 0, 10, 4, 1, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 2, 0, 11, 0, 2, 2, 0, 4, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 3, 1, 1, 0, 0, 2, 1, 0, 2, 6, 5};
    double[] tpop = {43129, 25317, 9515, 74484, 18021, 15039, 26792, 17879, 3273, 2675, 20236, 12198, 41690, 22589, 9909, 14188, 16786, 67742, 59996, 18054, 27994, 53984, 23929,
                     37985, 18695, 15475, 16529, 18130, 13001, 126158, 2623, 34088, 16970, 27564, 31973, 84366, 28915, 30660, 25097, 60860, 19617, 53560, 91831, 18445, 28076,
                     122579, 21181, 171468, 36283, 27200, 78730, 78227, 31645, 349445, 16295, 153764, 72259, 35885, 724455, 361725, 77090, 24010, 31969, 22135, 343324, 238416,
                     222914, 323730, 83709, 263308, 129428, 98067, 88749, 441868, 64389, 52428, 33815, 311666, 20260, 25185, 83965, 125053, 43719, 429266, 14267, 56355, 73177,
                     417676, 116596, 153033, 17858, 30745, 2319, 3021, 14339, 61638, 3040, 42409, 62469, 19387, 5990, 21610, 173148, 3046, 23915, 460539, 66294, 137290, 33154,
                     59682, 40591, 48960, 236499, 50866, 78207, 38310, 9398, 17492, 29370, 50712, 431146, 47450, 216722, 127152, 79165, 649720, 46848, 670066, 413108, 18742,
                     786178, 97614, 24138, 286003, 1024302, 151544, 54118, 677574, 122798, 69279, 21364, 1231176, 85075, 258007, 10479, 173905, 193776, 710196, 124419, 197276,
                     20736, 275735, 342144, 58433, 106854, 286997, 353400, 168701, 24559, 101316, 217810, 62507, 40612, 192424, 173931, 199731, 228322, 7024, 76615, 848808,
                     40131, 287054, 20769, 261546, 117967, 228702, 33757, 116535, 60357, 39667, 35867, 14444, 91683, 62939, 362460, 76640, 70717, 9246, 56981, 93819, 392653,
                     49505, 17146, 213110, 13908, 376583, 58969, 15999, 26206, 50935, 15887, 38815, 37364, 18452, 10917, 55832, 53742, 13440, 61985, 126907, 41088, 114695,
                     21051, 371596, 45362, 244449, 35236, 30864, 507044, 48541, 17050, 32214, 19939, 25561, 11743, 26429, 47333, 50368, 73354, 9383, 43509, 25534, 109869,
                     26587, 48720, 143092, 31491, 21027, 23168, 20546, 23929, 8661, 44468, 392569, 324062};

    // Contiguity keys are expected to be the decimal strings of area indices, in the same order as
    // tcase and tpop.
    HashMap<String, Integer> shapeIDtoIndex = new HashMap<String, Integer>();
    for (int i = 0; i < tcase.length; i++) {
      shapeIDtoIndex.put(Integer.toString(i), i);
    }

    Hashtable[] contiguity = new Hashtable[tcase.length];
    RegUtil.readCCMatrix(contiguity, contiguityFilePath, shapeIDtoIndex);

    EmpiricalBayesSmoother ebs = new EmpiricalBayesSmoother();
    // tpop is passed directly, so any zero populations in it are rewritten by local_EBS.
    double[] rate = ebs.local_EBS(tcase, tpop, contiguity);
    for (int i = 0; i < rate.length; i++) {
      System.out.println(rate[i]);
    }
  }
}
