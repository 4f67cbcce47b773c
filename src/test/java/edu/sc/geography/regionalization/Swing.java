package edu.sc.geography.regionalization;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import edu.sc.geography.SOM.SomVis;
import edu.sc.geography.data.HD.BasicCell;
import edu.sc.geography.vis.hd.HDClusterViewer_New;

/**
 * What the tests of the GUI programs do with Swing: open and close the frames, find components,
 * click menu items, run on the event thread, count painted pixels and read private fields.
 */
public class Swing {

	/** Runs an action on the event thread and waits for it. */
	public static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Runs an action on the event thread later, e.g. one that opens a modal dialog. */
	public static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	/** Makes a program's frame on the event thread, builds its GUI with init and shows it at 1180x910. */
	public static <T extends JFrame> T show(Supplier<T> make, Consumer<T> init) throws Exception {
		List<T> made = new ArrayList<>();
		edt(() -> {
			T f = make.get();
			init.accept(f);
			f.setSize(1180, 910);
			f.setVisible(true);
			made.add(f);
		});
		return made.get(0);
	}

	/** Stops the dialog driver of a test and disposes all frames and dialogs. */
	public static void close(DialogDriver dd) throws Exception {
		dd.close();
		disposeAll();
	}

	/** Disposes all frames and dialogs. */
	public static void disposeAll() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** The showing frame of a type, or null. */
	public static <T extends Frame> T shown(Class<T> type) {
		for (Frame fr : Frame.getFrames())
			if (type.isInstance(fr) && fr.isShowing())
				return type.cast(fr);
		return null;
	}

	/** The first component of a type inside c that passes the test, or null. */
	public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The first component of a type inside c, or null. */
	public static <T> T find(Container c, Class<T> type) {
		return find(c, type, t -> true);
	}

	/** The components of a type inside c, in the order the panels were built. */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** The button (or check box) with this text inside c. */
	public static AbstractButton button(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, t -> text.equals(t.getText()));
		if (b == null)
			throw new AssertionError("no button " + text);
		return b;
	}

	/** The internal frame with this title inside c, or null. */
	public static JInternalFrame internal(Container c, String title) {
		return find(c, JInternalFrame.class, f -> title.equals(f.getTitle()));
	}

	/** The item with this text in the menus of the frame. */
	public static JMenuItem menuItem(JFrame f, String text) {
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = f.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++)
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText()))
					return menu.getItem(j);
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Clicks a menu item later, as its job may open modal dialogs. */
	public static void clickLater(JFrame f, String item) {
		later(menuItem(f, item)::doClick);
	}

	/** How many pixels of the component, painted as it is now, pass the test (on packed RGB). */
	public static int pixels(Component c, IntPredicate test) throws Exception {
		int[] count = { 0 };
		edt(() -> {
			BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			c.paint(g);
			g.dispose();
			for (int rgb : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()))
				if (test.test(rgb))
					count[0]++;
		});
		return count[0];
	}

	public static boolean colourful(int rgb) {
		Color c = new Color(rgb);
		int max = Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()));
		int min = Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue()));
		return max - min > 80;
	}

	public static boolean red(int rgb) {
		Color c = new Color(rgb);
		return c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
	}

	public static boolean green(int rgb) {
		Color c = new Color(rgb);
		return c.getGreen() > 200 && c.getRed() < 80 && c.getBlue() < 80;
	}

	public static boolean dark(int rgb) {
		Color c = new Color(rgb);
		return c.getRed() < 120 && c.getGreen() < 120 && c.getBlue() < 120;
	}

	/** The value of a field of o, private or not, declared in its class or a superclass. */
	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	/** Whether the PCP in c shows the dense cells of the trained SOM in c, one line each. */
	public static boolean pcpShowsTheSom(Container c) {
		try {
			BasicCell[] dense = find(c, SomVis.class).getDenseSOMCellsAsBasicCells();
			BasicCell[] shown = (BasicCell[]) field(find(c, HDClusterViewer_New.class), "cells");
			boolean same = shown != null && dense.length > 0 && shown.length == dense.length;
			for (int i = 0; same && i < dense.length; i++)
				same = shown[i].getSyntheticValue(0) == dense[i].getSyntheticValue(0);
			return same;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
