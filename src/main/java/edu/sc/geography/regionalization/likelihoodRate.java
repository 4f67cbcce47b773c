/*
 * Computes log-likelihood ratio scores that compare a zone's rate of observed cases per unit of
 * population with the rate outside it, under a Poisson model and a Bernoulli model, each for
 * elevated (high) and depressed (low) zones. Each scorer forms three rates: the zone rate, the
 * outside rate (totals minus zone) and the overall rate. It returns 0 unless the zone rate lies on
 * the requested side of the outside rate. The batch methods walk a table whose rows hold a zone's
 * count in column 0 and its population in column 1, and score every row against the same totals.
 * Totals come from the constructor, which only the three-argument scorer reads, or are passed as
 * arguments.
 */
package edu.sc.geography.regionalization;

import java.util.ArrayList;
import java.util.Collections;

public class likelihoodRate {

    /**
     * Total population and total observed count; only the three-argument Poisson scorer reads
     * these fields.
     */
    double PopT;
    double ObT;

    public likelihoodRate(double inObT, double inPopT){
        ObT = inObT;
        PopT = inPopT;
    }

    /**
     * Leaves both totals at 0.0, so this suits callers that use only the methods taking the totals
     * as arguments.
     */
    public likelihoodRate(){

    }

    /**
     * With the totals from main (100 cases, 1000 population) and a zone of 11 cases in 100, the
     * rates are 0.11, 89/900≈0.0989 and 0.1. That passes the high test and gives 11·ln 0.11 +
     * 89·ln 0.0989 − 100·ln 0.1 ≈ 0.054.
     */
    public double cal_poisson_likelihood_ratio(double iObZ, double iPopZ, boolean highLow){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        // If the zone holds the whole population and all cases, this is 0.0/0.0 = NaN, so both
        // direction tests fail and the result stays 0.
        double temp_out_p = (0.0 + ObT - iObZ) / (PopT - iPopZ);
        double temp_t_p = (0.0 + ObT) / PopT;

        if(highLow){
            if(temp_z_p > temp_out_p){
                temp_lambda = iObZ * Math.log(temp_z_p) + (ObT - iObZ) * Math.log(temp_out_p) - ObT * Math.log(temp_t_p);
            }
        }else{
            if(temp_z_p < temp_out_p){
                // A zone with no cases has rate 0, whose log is -Infinity, and in Java 0 ×
                // -Infinity is NaN. The term's limiting value is 0, so it is dropped. The high
                // branch needs no guard, because a zero rate can't exceed a nonnegative outside
                // rate.
                temp_lambda = (iObZ > 0 ? iObZ * Math.log(temp_z_p) : 0) + (ObT - iObZ) * Math.log(temp_out_p) - ObT * Math.log(temp_t_p);
            }
        }

        return temp_lambda;

    }

    /**
     * Same high-side Poisson score as the three-argument form, but the totals come from the
     * arguments instead of the fields.
     */
    public double cal_poisson_likelihood_ratio(double iObZ, double iObT, double iPopZ, double iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        if(temp_z_p > temp_out_p){
            temp_lambda = iObZ * Math.log(temp_z_p) + (iObT - iObZ) * Math.log(temp_out_p) - iObT * Math.log(temp_t_p);
        }

        return temp_lambda;

    }

    /**
     * Low-side Poisson score with explicit totals; the iObZ > 0 guard avoids the same 0 ×
     * -Infinity NaN for an empty zone.
     */
    public double cal_low_poisson_likelihood_ratio(double iObZ, double iObT, double iPopZ, double iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        if(temp_z_p < temp_out_p){
            temp_lambda = (iObZ > 0 ? iObZ * Math.log(temp_z_p) : 0) + (iObT - iObZ) * Math.log(temp_out_p) - iObT * Math.log(temp_t_p);
        }

        return temp_lambda;

    }

    /**
     * The Bernoulli score adds a (non-cases) × ln(1 − rate) term for the zone, the outside and the
     * total, on top of the Poisson-style case terms.
     */
    public double cal_bernoulli_likelihood_ratio(double iObZ, double iObT, double iPopZ, double iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        // every unit in the zone is a case: the zone terms vanish
        if(iObZ >= iPopZ){
            // This branch scores the zone without checking the zone rate against the outside rate;
            // the outside and total terms are the same as in the full formula.
            temp_lambda = (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }else if(temp_z_p > temp_out_p) {
            temp_lambda = iObZ * Math.log(temp_z_p) + (iPopZ - iObZ) * Math.log(1 - temp_z_p) + (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }

        return temp_lambda;

    }

    public double cal_low_bernoulli_likelihood_ratio(double iObZ, double iObT, double iPopZ, double iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        // For a zone with no cases, c·ln(c/n) would be 0 × -Infinity = NaN and (n − c)·ln(1 − 0)
        // is 0, so both zone terms are left out and only the outside and total terms remain.
        if(iObZ <= 0 && temp_z_p < temp_out_p){
            temp_lambda = (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }else if(temp_z_p < temp_out_p) {
            temp_lambda = iObZ * Math.log(temp_z_p) + (iPopZ - iObZ) * Math.log(1 - temp_z_p) + (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }

        return temp_lambda;

    }

    /**
     * In the int overloads, the leading 0.0 makes each numerator a double before the division. A
     * zero denominator therefore yields Infinity or NaN instead of throwing ArithmeticException.
     */
    public double cal_poisson_likelihood_ratio(int iObZ, int iObT, int iPopZ, int iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        if(temp_z_p > temp_out_p){
            temp_lambda = iObZ * Math.log(temp_z_p) + (iObT - iObZ) * Math.log(temp_out_p) - iObT * Math.log(temp_t_p);
        }

        return temp_lambda;

    }

    public double cal_low_poisson_likelihood_ratio(int iObZ, int iObT, int iPopZ, int iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        if(temp_z_p < temp_out_p){
            temp_lambda = (iObZ > 0 ? iObZ * Math.log(temp_z_p) : 0) + (iObT - iObZ) * Math.log(temp_out_p) - iObT * Math.log(temp_t_p);
        }

        return temp_lambda;

    }

    /**
     * Integer form of the high Bernoulli score; the full-zone branch drops the zone terms because
     * (iPopZ − iObZ)·ln(1 − 1) would be NaN.
     */
    public double cal_bernoulli_likelihood_ratio(int iObZ, int iObT, int iPopZ, int iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        if(iObZ >= iPopZ){
            temp_lambda = (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }else if(temp_z_p > temp_out_p) {
            temp_lambda = iObZ * Math.log(temp_z_p) + (iPopZ - iObZ) * Math.log(1 - temp_z_p) + (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }

        return temp_lambda;

    }

    /**
     * Integer form of the low Bernoulli score, with the same empty-zone branch as the double
     * version.
     */
    public double cal_low_bernoulli_likelihood_ratio(int iObZ, int iObT, int iPopZ, int iPopT){
        double temp_lambda = 0;

        double temp_z_p = (0.0 + iObZ) / iPopZ;
        double temp_out_p = (0.0 + iObT - iObZ) / (iPopT - iPopZ);
        double temp_t_p = (0.0 + iObT) / iPopT;

        if(iObZ <= 0 && temp_z_p < temp_out_p){
            temp_lambda = (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }else if(temp_z_p < temp_out_p) {
            temp_lambda = iObZ * Math.log(temp_z_p) + (iPopZ - iObZ) * Math.log(1 - temp_z_p) + (iObT - iObZ) * Math.log(temp_out_p) + (iPopT - iPopZ - (iObT - iObZ)) * Math.log(1 - temp_out_p) - iObT * Math.log(temp_t_p) - (iPopT - iObT) * Math.log(1 - temp_t_p);
        }

        return temp_lambda;

    }

    /**
     * Returns {largest high Poisson score, largest low Poisson score}. Both start at 0, so the
     * result is never below 0, and NaN scores are skipped because any comparison with NaN is
     * false. The (int) casts truncate, so a count of 10.9 is scored as 10.
     */
    public double[] max_per_region_likelihood_ratio(double[][] temp_region_attri, int temp_total_caner, int temp_total_pop){

        double[] max_lambda = new double[]{0.0, 0.0};
        double temp_lambda = 0;
        for(int i = 0; i < temp_region_attri.length; i++){


            temp_lambda = cal_poisson_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);



            if(max_lambda[0] < temp_lambda) {
                max_lambda[0] = temp_lambda;
            }

            temp_lambda = cal_low_poisson_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);
            if(max_lambda[1] < temp_lambda) {
                max_lambda[1] = temp_lambda;
            }



        }

        return max_lambda;
    }

    /**
     * One row per zone, with columns 0–3 holding the high Poisson, low Poisson, high Bernoulli and
     * low Bernoulli scores. Counts and populations are truncated to int before scoring.
     */
    public double[][] per_region_likelihood_ratio(double[][] temp_region_attri, int temp_total_caner, int temp_total_pop){

        double[][] temp_lambda = new double[temp_region_attri.length][4];
        for(int i = 0; i < temp_region_attri.length; i++){


            temp_lambda[i][0] = cal_poisson_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);

            temp_lambda[i][1] = cal_low_poisson_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);

            temp_lambda[i][2] = cal_bernoulli_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);

            temp_lambda[i][3] = cal_low_bernoulli_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);

        }

        return temp_lambda;
    }

    public double[] test_per_region_likelihood_ratio(double[][] temp_region_attri, int temp_total_caner, int temp_total_pop){

        // The table needs at least 50 rows. With fewer, size − i − 1 goes negative and get throws
        // IndexOutOfBoundsException.
        double[] max_lambda = new double[50];
        double temp_lambda = 0;


        ArrayList<Double> temp_list = new ArrayList<Double>();
        for(int i = 0; i < temp_region_attri.length; i++){


            temp_lambda = cal_poisson_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);

            temp_list.add(temp_lambda);
        }
        // Sorted ascending, so the loop below reads from the end. With 60 rows, i = 0 reads index
        // 59, the largest, and i = 49 reads index 10.
        Collections.sort(temp_list);
        // the 50 largest ratios, in descending order
        for(int i = 0; i < 50; i++){
            max_lambda[i] = temp_list.get(temp_list.size() - i - 1);
        }

        return max_lambda;
    }

    /**
     * The int totals and int casts send both columns through the integer low scorer, so fractional
     * counts and populations are truncated.
     */
    public double[] per_region_low_likelihood_ratio(double[][] temp_region_attri, int temp_total_caner,  int temp_total_pop){
        double[] temp_lambda = new double[temp_region_attri.length];
        for(int i = 0; i < temp_region_attri.length; i++){
            temp_lambda[i] = cal_low_poisson_likelihood_ratio((int)temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);

        }

        return temp_lambda;

    }

    /**
     * Double counterpart: fractional counts, populations and totals reach the scorer unchanged.
     */
    public double[] per_region_low_likelihood_ratio(double[][] temp_region_attri, double temp_total_caner,  double temp_total_pop){
        double[] temp_lambda = new double[temp_region_attri.length];
        for(int i = 0; i < temp_region_attri.length; i++){
            temp_lambda[i] = cal_low_poisson_likelihood_ratio((double)temp_region_attri[i][0],
                    temp_total_caner,
                    (double)temp_region_attri[i][1],
                    temp_total_pop);

        }

        return temp_lambda;

    }

    public double[] per_region_high_likelihood_ratio(double[][] temp_region_attri, int temp_total_caner,  int temp_total_pop){
        double[] temp_lambda = new double[temp_region_attri.length];
        for(int i = 0; i < temp_region_attri.length; i++){
            // Column 0 is passed uncast, so overload resolution picks the all-double scorer and
            // widens the int arguments. The count keeps its fraction, while the population is
            // truncated by the (int) cast.
            temp_lambda[i] = cal_poisson_likelihood_ratio(temp_region_attri[i][0],
                    temp_total_caner,
                    (int)temp_region_attri[i][1],
                    temp_total_pop);

        }

        return temp_lambda;

    }

    /**
     * All-double path for high-side scores; no value is truncated.
     */
    public double[] per_region_high_likelihood_ratio(double[][] temp_region_attri, double temp_total_caner,  double temp_total_pop){
        double[] temp_lambda = new double[temp_region_attri.length];
        for(int i = 0; i < temp_region_attri.length; i++){
            temp_lambda[i] = cal_poisson_likelihood_ratio((double)temp_region_attri[i][0],
                    temp_total_caner,
                    (double)temp_region_attri[i][1],
                    temp_total_pop);

        }

        return temp_lambda;

    }


    /**
     * Demonstration run of the three-argument scorer on fixed numbers. It prints roughly 0.054, as
     * traced at the scorer above.
     */
    public static void main(String[] args){
        double totalNumerator = 100;
        double totalDenominator = 1000;
        double numerator = 11;
        double denominator = 100;

        likelihoodRate calLLR = new likelihoodRate(totalNumerator, totalDenominator);
        double LLR = calLLR.cal_poisson_likelihood_ratio(numerator, denominator, true);
        System.out.print(LLR);
    }
}
