/*
 * Measures wall-clock milliseconds from construction or restart. Until stop is called,
 * elapsedMillis reports live time. After stop, the interval stays fixed until restart.
 */
package com.solvalio.pdf.support;

import java.io.PrintStream;

public class Stopwatch {

	public Stopwatch() {
		startTime = System.currentTimeMillis();
	}

	public void restart() {
		startTime = System.currentTimeMillis();
		endTime = -1;
	}

	public void stop() {
		endTime = System.currentTimeMillis();
	}

	public long elapsedMillis() {
		if (endTime == -1) {
			long curTime = System.currentTimeMillis();
			long elapsed = curTime - startTime;
			return elapsed;
		} else {
			long elapsed = endTime - startTime;
			return elapsed;
		}
	}

	public void printElapsed(PrintStream out) {
		out.print(elapsedMillis() + " ms");
	}

	public String elapsedText() {
		return elapsedMillis() + " ms";
	}

	private long startTime;
	private long endTime = -1;
}
