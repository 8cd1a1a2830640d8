package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.RepositoryType;
import io.gitlab.dalsalia.extension.SpringQuickstartExtension;

import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaLibraryPlugin;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.bundling.Jar;
import org.springframework.boot.gradle.tasks.bundling.BootJar;

/**
 * Verifies and enforces that the project uses the correct Spring Boot plugins
 * based on the resolved {@link RepositoryType}.
 *
 * <p>This is a pure validator/configurator - it does not apply any plugins.
 * All plugins must be explicitly declared in the project's own build script.
 *
 * <p>All repos require the {@code org.springframework.boot} plugin.
 *
 * <p>For {@code LIBRARY} repos: ensures the {@code java-library} plugin is present,
 * disables the {@code bootJar} task, and clears the classifier of the {@code jar} task.
 *
 * <p>For {@code APPLICATION} repos: ensures the {@code java} plugin is present.
 */
public final class RepoTypeConvention {

    public static void configure(Project project, SpringQuickstartExtension devkit) {
        // The type is resolved first, so an unset and undetectable repoType is reported before a
        // missing Spring Boot plugin.
        final RepositoryType type = resolveRepoType(project, devkit);

        if (!project.getPlugins().hasPlugin("org.springframework.boot")) {
            throw new InvalidUserDataException(
                    "spring: Spring Boot plugin (org.springframework.boot)"
                            + " is required, but was not applied.");
        }

        switch (type) {
            case LIBRARY -> {
                if (!project.getPlugins().hasPlugin(JavaLibraryPlugin.class)) {
                    throw new InvalidUserDataException(
                            "spring: The java-library plugin must be applied explicitly when repoType is LIBRARY."
                                    + " Add plugins { id 'java-library' } to your build script.");
                }

                // named() throws if no bootJar task exists. Disabling it leaves the plain jar as
                // the library's archive.
                project.getTasks().named("bootJar", BootJar.class, bootJar -> {
                    bootJar.setEnabled(false);
                });

                project.getTasks().named("jar", Jar.class, jar -> {
                    // An empty classifier makes the jar file carry no suffix after the version,
                    // e.g. name-1.0.jar.
                    jar.getArchiveClassifier().set("");
                });
            }
            case APPLICATION -> {
                if (!project.getPlugins().hasPlugin(JavaPlugin.class)) {
                    throw new InvalidUserDataException(
                            "spring: The java plugin must be applied explicitly when repoType is APPLICATION."
                                    + " Add plugins { id 'java' } to your build script.");
                }
            }
            // Any other RepositoryType gets no checks or task changes.
            default -> {
            }
        }
    }

    /**
     * An explicit repoType always wins. java-library is tested before java because applying
     * java-library also applies java. Testing java first would classify every library as
     * APPLICATION.
     */
    private static RepositoryType resolveRepoType(Project project, SpringQuickstartExtension devkit) {
        if (devkit.getRepoType().isPresent()) {
            return devkit.getRepoType().get();
        }
        if (project.getPlugins().hasPlugin(JavaLibraryPlugin.class)) {
            return RepositoryType.LIBRARY;
        }
        if (project.getPlugins().hasPlugin(JavaPlugin.class)) {
            return RepositoryType.APPLICATION;
        }
        throw new InvalidUserDataException(
                "spring: repoType is not set and cannot be auto-detected. Apply either the 'java' plugin (APPLICATION)"
                        + " or the 'java-library' plugin (LIBRARY), or set spring { repoType = ... } explicitly in your"
                        + " build script.");
    }

    private RepoTypeConvention() {}
}
