package edu.sc.geography.regionalization.tgisui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Runs REDCAPc, relaunching it in a new JVM with a larger heap when the current one is too small

public class RECAPcRunner {

    // Minimum heap to run is 500MB
    private static final int MIN_HEAP = 500;
    private static final int SECOND_MIN_HEAP = 2048;

    public static void main(String[] args) {

    	// get the current maximum heap size in megabytes
        float heapSizeMegs = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        System.out.println("default heap size: " + heapSizeMegs);
        // At 500 MB or more, REDCAPc runs in this JVM with the original arguments.
        if (heapSizeMegs >= MIN_HEAP) {
            REDCAPc.main(args);
        }

        else {

	        // start() returns without waiting, so this JVM may exit before the child finishes.
	        try {

	        	// get path to currently running .jar file
	        	String pathToJar = RECAPcRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

	            // build command that starts REDCAPc in a new JVM with a larger heap
		        List<String> cmd = new ArrayList<String>(Arrays.asList(
					   "java", "-Xmx500m", "-classpath",
					   pathToJar,
					   "edu.sc.geography.regionalization.tgisui.REDCAPc"
					));
		        cmd.addAll(Arrays.asList(args));
		        ProcessBuilder pb = new ProcessBuilder(cmd);
		        pb.inheritIO();

		        // report that process builder is used to increase heap size
		        System.out.println("using ProcessBuilder to increase heap size");

		        // start the process
		        pb.start();
	    	}

	    	catch (Exception e) {
	    		e.printStackTrace();
	    		REDCAPc.main(args);
	    	}
	    }
    }
}
