package edu.sc.geography.regionalization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Runs a console experiment in its own JVM whose working directory is a test folder, so that the
 * relative paths its main names (such as "C:/_DATA/...") point into that folder.
 */
public class MainInFolder {

	/** Runs main, checks that it ends normally within two minutes and returns its console output. */
	public static String run(Path folder, Class<?> main) throws Exception {
		return run(folder, main, "-Djava.awt.headless=true");
	}

	/** As run, with a JVM option, e.g. -Djava.awt.headless=false for a main that shows dialogs. */
	public static String run(Path folder, Class<?> main, String option) throws Exception {
		Path log = folder.resolve("console.txt");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				option, "-cp", classPath(), main.getName())
				.directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), main.getName() + " did not finish");
		String out = Files.readString(log);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** The class path of this JVM, with the entries of a launcher's own class loader if it has one. */
	static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader)
			for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
				cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
		return cp.toString();
	}

	/**
	 * Copies files of the test set src/test/resources/grid (the 3x3 grid of unit squares "a0".."a8",
	 * unit r*3+c in column c and row r) to base plus each extension, e.g. "shp", "shx", "dbf", "ctg".
	 */
	public static void copyGrid(Path base, String... extensions) throws Exception {
		Files.createDirectories(base.getParent());
		for (String ext : extensions)
			Files.copy(Paths.get(MainInFolder.class.getResource("/grid/grid." + ext).toURI()),
					base.resolveSibling(base.getFileName() + "." + ext));
	}
}
