/*
 * Thread factory that numbers its threads from 1 in creation order, marks them as daemons and
 * gives them all one fixed priority.
 */
package com.solvalio.graphics.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named "name-1", "name-2", ... with the given priority.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final int priority;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet makes the first thread "-1" and keeps the numbers unique when threads
		// are created concurrently.
		Thread t = new Thread(r, name + "-" + count.incrementAndGet()); //$NON-NLS-1$
		// Daemon threads do not keep the JVM running once the other threads end.
		t.setDaemon(true);
		t.setPriority(priority);
		return t;
	}
}
