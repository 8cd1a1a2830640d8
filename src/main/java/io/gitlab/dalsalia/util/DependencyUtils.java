/*
 * Adds PluginDependency values to a Gradle project and checks for already declared dependencies. A
 * match compares group and name only, so any version of an artifact counts as present.
 */
package io.gitlab.dalsalia.util;

import io.gitlab.dalsalia.dependency.PluginDependency;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;
import org.jspecify.annotations.NonNull;

public final class DependencyUtils {

	public static void addDependencies(Project project, PluginDependency... pluginDependencies) {
		for (PluginDependency pluginDependency : pluginDependencies) {
			addDependency(project, pluginDependency);
		}
	}

	public static void addDependency(Project project, PluginDependency pluginDependency) {
		project.getDependencies().add(pluginDependency.configuration(),
				pluginDependency.notation());
	}

	/**
	 * The given strings sit on the left of equals, so a dependency whose group is null simply
	 * fails to match.
	 */
	public static boolean contains(DependencySet dependencies, @NonNull String group,
			@NonNull String name) {
		return dependencies.stream()
				.anyMatch(dependency -> group.equals(dependency.getGroup())
						&& name.equals(dependency.getName()));
	}

	public static boolean hasDependency(Project project, PluginDependency pluginDependency) {
		// getByName throws if the configuration does not exist. getAllDependencies also includes
		// dependencies inherited from the configurations this one extends.
		return project.getConfigurations().getByName(pluginDependency.configuration())
				.getAllDependencies().stream()
				.anyMatch(dependency -> isNeededDependency(dependency, pluginDependency));
	}

	public static boolean isNeededDependency(Dependency dependency,
			PluginDependency pluginDependency) {
		return pluginDependency.group().equals(dependency.getGroup())
				&& pluginDependency.name().equals(dependency.getName());
	}

	private DependencyUtils() {
		// Do nothing
	}
}
