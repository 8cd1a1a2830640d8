package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;

import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.jvm.toolchain.JavaLanguageVersion;

/** Configures the Java toolchain version for the project based on the specified {@link JavaVersion}. */
public final class ToolchainConvention {
    /**
     * Sets the Java toolchain language version for the project to match the major version of the given {@link
     * JavaVersion}.
     *
     * <p>This configuration ensures that the project builds with the specified Java toolchain version, allowing
     * compatibility with corresponding JDK features and APIs.
     *
     * @param project The Gradle project to configure.
     * @param ext This extension is used to configure Java toolchain.
     */
    public static void configure(Project project, SpringQuickstartExtension ext) {
        // get() throws if javaVersion has no value.
        configure(project, ext.getJavaVersion().get());
    }

    private static void configure(Project project, JavaVersion javaVersion) {
        // getByType throws unless the java plugin is already applied. Here, unlike in
        // UnitTestConvention, nothing waits for it. Example: VERSION_17 gives major version "17",
        // so the toolchain is set to JavaLanguageVersion.of(17).
        final JavaPluginExtension javaExt = project.getExtensions().getByType(JavaPluginExtension.class);
        javaExt.getToolchain().getLanguageVersion().set(JavaLanguageVersion.of(javaVersion.getMajorVersion()));
    }

    private ToolchainConvention() {}
}
