/*
 * Trains a SomUmat on thirty points in three loose groups and waits up to 20 seconds for its
 * change listener to fire. The test then requires the final quantization error to be under half
 * the initial one.
 */
package edu.sc.geography.SOM;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SomUmatTest {

	@Test
	void trainingLowersTheQuantizationErrorAndThenTellsTheListeners() throws Exception {
		// three groups of points in two dimensions
		float[][] v = new float[30][];
		for (int i = 0; i < v.length; i++)
			v[i] = new float[] { (i % 3) * 4 + (i % 5) * 0.1f, (i % 3 == 1 ? 3 : 0) + (i % 7) * 0.1f };
		DataEntries entries = new DataEntries();
		entries.setVectors(v);
		SomUmat som = new SomUmat();
		CountDownLatch done = new CountDownLatch(1);
		som.addChangeListener(e -> done.countDown());

		som.setInputData(entries);
		som.startTraining();

		assertTrue(done.await(20, TimeUnit.SECONDS));
		SomUmat trained = som.getThis();
		assertTrue(trained.finalError < trained.initialError / 2, trained.initialError + " -> " + trained.finalError);
	}
}
