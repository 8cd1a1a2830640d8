/*
 * Renders a file path relative to the project directory, always with forward slashes.
 */
package io.gitlab.dalsalia.util;

import java.io.File;
import java.nio.file.Path;

import org.gradle.api.Project;

public final class PathUtils {

	public static String relativeToProject(Project project, File file) {
		Path projectPath = project.getProjectDir().toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		// Both paths are absolute and normalized first, so ".." segments cannot defeat the prefix
		// check. A file outside the project keeps its absolute path.
		var result = filePath.startsWith(projectPath) ? projectPath.relativize(filePath) : filePath;
		return result.toString().replace(File.separatorChar, '/');
	}

	private PathUtils() {
		// Do nothing
	}

}
