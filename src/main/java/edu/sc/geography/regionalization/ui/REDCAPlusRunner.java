/*
 * Starts REDCAPlus with at least 1024 MB of heap: when this JVM's maximum heap is smaller, it
 * starts a new java process with -Xmx1024m on the same class path and hands over the arguments,
 * and otherwise or on failure it calls REDCAPlus.main here.
 */
package edu.sc.geography.regionalization.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class REDCAPlusRunner {
	private static final int MIN_HEAP = 1024;
	private static final int SECOND_MIN_HEAP = 2048;
	
	public static void main(String[] args) {
		long heap = Runtime.getRuntime().maxMemory();
		// maxMemory is in bytes and the division is done on longs before the float conversion; for
		// example 268435456 bytes gives 256.0, below 1024, so the program relaunches.
		float heapSizeMegs = heap / 1024l / 1024l;
		System.out.println("default heap size: " + heapSizeMegs);
		if(heapSizeMegs >= MIN_HEAP)
		{
			REDCAPlus.main(args);
		}
		else
		{
			// relaunch in a new JVM with a larger heap
			try
			{
				String pathToJar = REDCAPlusRunner.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI().getPath();
				List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-Xmx1024m", "-classpath", pathToJar, "edu.sc.geography.regionalization.ui.REDCAPlus"));
				cmd.addAll(Arrays.asList(args));
				ProcessBuilder pb = new ProcessBuilder(cmd);
				// inheritIO sends the child's output to this console; this process does not wait
				// for the child after start.
				pb.inheritIO();

		    	System.out.println("...using ProcessBuilder to increase heap size");
				pb.start();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// If the relaunch fails, the program still runs in this JVM with its smaller heap.
				REDCAPlus.main(args);
			}
		}
    }
	
}
