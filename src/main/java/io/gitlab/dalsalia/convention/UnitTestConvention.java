package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.LogUtils;
import io.gitlab.dalsalia.util.PathUtils;

import java.util.Collections;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.testing.Test;

/**
 * Configures the project's unit test task and related settings.
 *
 * <p>This class points the test source set at the configured unit test directory, applies the shared test task
 * settings, and links JaCoCo for coverage reports when enabled.
 */
public final class UnitTestConvention {
    private static final Logger LOGGER = Logging.getLogger(UnitTestConvention.class);
    private static final String JACOCO_TEST_REPORT_TASK = "jacocoTestReport";

    /**
     * Configures the project's unit test task with settings for the test source set and coverage report
     * integration.
     *
     * <p>If JaCoCo integration is enabled in the {@link SpringQuickstartExtension}, the unit test task will be
     * finalized by the JaCoCo report task.
     *
     * @param project The Gradle project to configure unit tests for.
     * @param ext The extension for accessing quickstart configuration options, such as verbose logging and JaCoCo
     *     settings.
     */
    public static void configure(Project project, SpringQuickstartExtension ext) {
        final boolean verbose = LogUtils.isVerbose(project, ext);
        LogUtils.header(LOGGER, "Applying UnitTest convention");

        // withId runs the action immediately if the java plugin is already applied, otherwise when
        // it is applied later.
        project.getPlugins().withId(BaseTestConvention.GRADLE_JAVA_PLUGIN_ID, ignored -> {
            configureTestSourceSet(project, ext);
            configureTestTask(project, ext);
        });

        // This lookup runs eagerly, outside withId. It throws if the java plugin is not applied
        // yet. When the plugin is present, the callback above has already run, so the logged
        // directories reflect the override.
        final List<String> testDirs =
                project.getExtensions().getByType(SourceSetContainer.class).getByName(SourceSet.TEST_SOURCE_SET_NAME).getJava().getSrcDirs().stream()
                        .map(file -> PathUtils.relativeToProject(project, file))
                        .toList();

        LogUtils.detail(LOGGER, verbose, "- testDirectory:");
        testDirs.forEach(testDir -> LogUtils.detail(LOGGER, verbose, "-   {}", testDir));
    }

    /**
     * Configures the test source set to point to the directory specified in the {@link SpringQuickstartExtension}.
     *
     * <p>This method ensures that the project's test source set uses the custom directory path defined in the quickstart
     * extension.
     *
     * @param project the Gradle project to configure the test source set for.
     * @param ext The extension for accessing unit test directory settings.
     */
    private static void configureTestSourceSet(Project project, SpringQuickstartExtension ext) {
        final SourceSetContainer sourceSets = project.getExtensions().getByType(SourceSetContainer.class);
        final SourceSet testSrcSet = sourceSets.getByName(SourceSet.TEST_SOURCE_SET_NAME);
        // setSrcDirs replaces the defaults, so the configured directory becomes the only test
        // source directory.
        testSrcSet.getJava().setSrcDirs(Collections.singleton(ext.getUnitTestDir().get().getAsFile()));
    }

    /**
     * Configures the "test" task with the shared test settings and integrates JaCoCo, if applicable.
     *
     * <p>This method applies the base test task configuration, sets the description for the test task,
     * and configures it to be finalized by the JaCoCo report task if JaCoCo is enabled.
     *
     * @param project the Gradle project to configure the test task for.
     * @param ext The extension for accessing JaCoCo settings and the unit test directory.
     */
    private static void configureTestTask(Project project, SpringQuickstartExtension ext) {
        // configure is lazy: the action runs only when the test task is realized, and it reads the
        // extension values at that time.
        project.getTasks().named(JavaPlugin.TEST_TASK_NAME, Test.class).configure(task -> {
            // The shared settings are applied first, so the description and finalizer below are
            // set after them and take precedence.
            BaseTestConvention.configureTestTask(task);

            task.setDescription("Runs unit tests under %s".formatted(
                    PathUtils.relativeToProject(project, ext.getUnitTestDir().get().getAsFile())));

            // The report task is referenced by name and is not looked up here. As a finalizer, it
            // still runs when tests fail.
            if (ext.getEnabled().get().contains(Convention.JACOCO)) {
                task.finalizedBy(JACOCO_TEST_REPORT_TASK);
            }
        });
    }

    private UnitTestConvention() {}
}
