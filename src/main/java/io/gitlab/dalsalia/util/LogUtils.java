/*
 * Writes plugin log lines prefixed with "[Spring] " using Gradle's {} placeholders. status and
 * header log at lifecycle and warn at warn. detail logs at lifecycle only in verbose mode and at
 * info otherwise. isVerbose picks the mode, and logDependencies prints a sorted, aligned
 * dependency list through detail.
 */
package io.gitlab.dalsalia.util;

import io.gitlab.dalsalia.dependency.PluginDependency;
import io.gitlab.dalsalia.extension.SpringQuickstartExtension;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

public final class LogUtils {

	private static final Logger LOGGER = Logging.getLogger(LogUtils.class);
	public static final String PREFIX = "[Spring] ";
	public static final String VERBOSE_PROJECT_PROPERTY = "spring.verbose";

	public static void detail(Logger logger, boolean verbose, String pattern, Object... args) {
		if (verbose) {
			logger.lifecycle(PREFIX + pattern, args);
		} else {
			logger.info(PREFIX + pattern, args);
		}
	}

	public static void header(Logger logger, String pattern, Object... args) {
		// The leading newline leaves a blank line before each section header.
		logger.lifecycle("\n" + PREFIX + pattern, args);
	}

	public static boolean isVerbose(Project project, SpringQuickstartExtension extension) {
		var override = project.findProperty(VERBOSE_PROJECT_PROPERTY);
		if (override != null) {
			// A spring.verbose project property wins over the extension setting. Any value other
			// than "true", ignoring case, gives false, so -Pspring.verbose=yes turns verbose off.
			return Boolean.parseBoolean(override.toString());
		}
		return Boolean.TRUE.equals(extension.getVerbose().getOrElse(Boolean.FALSE));
	}

	@SafeVarargs
	public static void logDependencies(boolean verbose, List<PluginDependency>... dependencies) {
		// Sorting by configuration groups the entries of each configuration together. The sort is
		// stable, so entries keep their input order within a configuration.
		var deps = Arrays.stream(dependencies).flatMap(Collection::stream)
				.sorted(Comparator.comparing(PluginDependency::configuration)).toList();
		if (deps.isEmpty()) {
			return;
		}
		detail(LOGGER, verbose, "- dependencies:");
		// The longest configuration name sets the pad width: with "implementation" (14) and
		// "annotationProcessor" (19), both are padded to 19 so the notations line up.
		Integer padLength = deps.stream().map(PluginDependency::configuration)
				.max(Comparator.comparingInt(String::length)).map(String::length).orElse(0);
		deps.forEach(dependency -> detail(LOGGER, verbose, "-   {} - {}",
				StringUtils.padEnd(dependency.configuration(), padLength), dependency.notation()));
	}

	public static void status(Logger logger, String pattern, Object... args) {
		logger.lifecycle(PREFIX + pattern, args);
	}

	public static void warn(Logger logger, String pattern, Object... args) {
		logger.warn(PREFIX + pattern, args);
	}

	private LogUtils() {
		// Do nothing
	}

}
