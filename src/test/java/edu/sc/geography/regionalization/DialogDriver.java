package edu.sc.geography.regionalization;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the modal dialogs of a program under test, in the order they appear: each new dialog
 * takes the next queued answer (a file for a chooser, a button text for any other dialog).
 * A dialog with no answer left is closed with its first button. Every dialog's title and
 * text are kept in {@link #seen}, so a test can check the messages the program gave.
 */
public class DialogDriver implements AutoCloseable {

	public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	private final LinkedList<Object> answers = new LinkedList<Object>();
	private final Map<Window, Boolean> handled = Collections.synchronizedMap(new IdentityHashMap<Window, Boolean>());
	private volatile boolean running = true;
	private final Thread watcher = new Thread(this::watch, "dialog driver");

	public DialogDriver() {
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Queues a button to press, e.g. "Yes", "OK", "Cancel". */
	public DialogDriver press(String button) {
		synchronized (answers) { answers.add(button); }
		return this;
	}

	/** Queues a file for the next file chooser; null cancels it. */
	public DialogDriver choose(File file) {
		synchronized (answers) { answers.add(file == null ? new File[0] : file); }
		return this;
	}

	/** Queues an action for the next dialog (run on the event thread), e.g. filling fields; the dialog is not waited for. */
	public DialogDriver act(Consumer<JDialog> action) {
		synchronized (answers) { answers.add(action); }
		return this;
	}

	/** Waits up to the given seconds for a condition, e.g. a worker's result. */
	public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	/** Waits up to the given seconds for a file that a worker writes to be there and done (its size stays). */
	public static boolean waitForFile(File f, int seconds) throws InterruptedException {
		long[] size = { -1 };
		return waitFor(() -> {
			long now = f.length();
			boolean done = f.exists() && now > 0 && now == size[0];
			size[0] = now;
			if (!done)
				sleep(250);
			return done;
		}, seconds);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The dialogs seen so far, joined, for messages of assertions. */
	public String seenText() {
		synchronized (seen) { return String.join(" | ", seen); }
	}

	public void close() {
		running = false;
	}

	private void watch() {
		while (running) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && handled.put(w, true) == null)
					answer((JDialog) w);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void answer(JDialog dialog) {
		try {
			Thread.sleep(150); // let the dialog finish laying out
			Object answer;
			synchronized (answers) { answer = answers.poll(); }
			Object a = answer;
			SwingUtilities.invokeAndWait(() -> {
				JFileChooser chooser = Swing.find(dialog, JFileChooser.class);
				seen.add(dialog.getTitle() + ": " + text(dialog));
				if (a instanceof Consumer)
					((Consumer<JDialog>) a).accept(dialog);
				else if (chooser != null) {
					if (a instanceof File && !(a instanceof File[])) {
						chooser.setSelectedFile((File) a);
						chooser.approveSelection();
					} else
						chooser.cancelSelection();
				} else {
					AbstractButton b = button(dialog, a instanceof String ? (String) a : null);
					if (b != null)
						b.doClick();
					else
						dialog.dispose();
				}
			});
			if (answer instanceof Consumer)
				return; // it may stay open while the dialogs it leads to are answered
			// a dialog shown again later (e.g. a kept chooser) is answered again
			while (dialog.isShowing() && running)
				Thread.sleep(50);
			handled.remove(dialog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The button with this text, or the first button when text is null. */
	private static AbstractButton button(Container c, String text) {
		return Swing.find(c, AbstractButton.class, b -> text == null || text.equals(b.getText()));
	}

	/** The messages and labels of a dialog. */
	private static String text(Container c) {
		StringBuilder s = new StringBuilder();
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane)
				s.append(((JOptionPane) child).getMessage()).append(' ');
			else if (child instanceof javax.swing.JLabel)
				s.append(((javax.swing.JLabel) child).getText()).append(' ');
			else if (child instanceof Container)
				s.append(text((Container) child));
		}
		return s.toString().trim();
	}
}
