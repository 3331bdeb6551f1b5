package egr.asotils.helper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} implementation that creates threads with a specified naming pattern.
 * <p>
 * Threads are named as {@code <name>-<number>}.
 */
public class NamedThreadFactory implements ThreadFactory {
	/**
	 * Numbering starts at 0 and is atomic, so concurrent newThread calls get distinct names such
	 * as pool-0 and pool-1.
	 */
	private final AtomicInteger counter = new AtomicInteger(0);
	private final String name;
	private final boolean daemon;
	private final int priority;

	/**
	 * Constructor for NamedThreadFactory.
	 * @param name the base name
	 */
	public NamedThreadFactory(String name) {
		this(name, false, Thread.NORM_PRIORITY);
	}

	/**
	 * Constructor for NamedThreadFactory.
	 * @param name the base name
	 * @param daemon false to create regular threads
	 */
	public NamedThreadFactory(String name, boolean daemon) {
		this(name, daemon, Thread.NORM_PRIORITY);
	}

	/**
	 * Constructor for NamedThreadFactory.
	 * @param name the base name
	 * @param daemon false to create regular threads
	 * @param priority the thread priority
	 * @throws IllegalArgumentException if the priority is not in range {@link Thread#MIN_PRIORITY} to {@link Thread#MAX_PRIORITY}.
	 */
	public NamedThreadFactory(String name, boolean daemon, int priority) {
		// Checked in the constructor, so a bad priority fails here instead of later in newThread
		// through setPriority.
		if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
			throw new IllegalArgumentException(String.format(
					"priority must be between %d and %d, but was %d", Thread.MIN_PRIORITY, Thread.MAX_PRIORITY, priority));
		}
		this.name = name;
		this.daemon = daemon;
		this.priority = priority;
	}

	@Override
    public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, String.format("%s-%d", this.name, this.counter.getAndIncrement()));
		// Both values are set explicitly because a new thread otherwise inherits them from the
		// thread that creates it.
		thread.setDaemon(this.daemon);
		thread.setPriority(this.priority);
        return thread;
    }
}
