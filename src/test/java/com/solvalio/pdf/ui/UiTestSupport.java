/*
 * Shared by the Swing tests: skip when there is no display, collect components of a type from a
 * tree, look up a button by its text and poll for a showing window.
 */
package com.solvalio.pdf.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Assumptions;

/**
 * Helpers of the Swing tests: they need a display (run them under xvfb-run).
 */
class UiTestSupport {
	static void assumeDisplay() {
		// assumeFalse marks the test as skipped, not failed, in a headless JVM.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	}

	/** The components of the given type inside c, in tree order. */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			// Every child container is searched too, so a match nested in another match is found
			// as well and comes after it.
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * The first button in tree order with exactly this text wins. An AssertionError, not null,
	 * signals that there is none.
	 */
	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits up to 10 s for a showing window of the type, other than not. */
	static <T extends Window> T waitForWindow(Class<T> type, Window not) throws InterruptedException {
		// 200 polls 50 ms apart give the 10 s limit. The check runs before each sleep, so a window
		// already showing returns at once.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && w != not)
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}
}
