/*
 * Right-pads strings with spaces up to a minimum width and never truncates them.
 */
package io.gitlab.dalsalia.util;

public final class StringUtils {

	private static final int MIN_TASK_LENGTH = 13;

	public static String padEnd(String s, int minWidth) {
		var pad = minWidth - s.length();
		if (pad <= 0) {
			return s;
		}
		return s + " ".repeat(pad);
	}

	/**
	 * For example, "plugin" (6) gets 7 spaces to reach 13, and longer names come back unchanged.
	 */
	public static String padTask(String s) {
		return padEnd(s, MIN_TASK_LENGTH);
	}

	private StringUtils() {
		// Do nothing
	}
}
