/*
 * Returns half the processor count rounded down, but at least 1: 7 gives 3, and 1 gives 1.
 */
package io.gitlab.dalsalia.util;

public final class ConcurrencyUtils {

	public static int halfAvailableProcessors() {
		return Math.max(Runtime.getRuntime().availableProcessors() / 2, 1);
	}

	private ConcurrencyUtils() {
		// Do nothing
	}
}
