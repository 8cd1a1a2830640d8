/*
 * Turns a task's group into a short label padded to 13 characters.
 */
package io.gitlab.dalsalia.util;

import org.gradle.api.Task;

public final class TaskUtils {

	public static String prettifyTaskGroup(Task task) {
		// The null case gives a task without a group "other" instead of a NullPointerException
		// from the switch.
		String raw = switch (task.getGroup()) {
			case null -> "other";
			case "Plugin development" -> "plugin";
			case "Plugin Portal" -> "publish";
			default -> task.getGroup();
		};
		return StringUtils.padTask(raw);
	}

	private TaskUtils() {
		// Do nothing
	}
}
