/*
 * Creates an instance and calls init, whose body is empty.
 */
package edu.sc.geography.regionalization;

public class TestNCICancerData {
	public static void main(String args[]){
		TestNCICancerData test = new TestNCICancerData();
		test.init();
	}
	
	public void init(){
	}
	
}
