/*
 * Pairs an integer id with a double sort key and orders instances by that key, treating keys
 * within 1E-5 as equal.
 */
package edu.sc.geography.regionalization;

public class ArrayOrder implements Comparable {
	public int id;
	double sortCol;
	public ArrayOrder (int id, double sortCol) {
		this.id = id;
		this.sortCol = sortCol;
		
	}
	public int compareTo (Object o) {
		ArrayOrder s = (ArrayOrder) o;
		int flag = 0;
		if(sortCol-s.sortCol<-1E-5){ 
			flag = -1;
		}else if(sortCol-s.sortCol>1E-5){
			flag = 1;
		}else{flag = 0;
		}
		return flag;
	}
}
