/*
 * Adds an integrationTest source set and a matching Test task to a Java project in two phases.
 * During plugin apply, registerWhenJavaPluginApplied creates the source set with the default
 * directory and with classpaths and dependency configurations drawn from main and test. After
 * evaluation, configure registers the task, points the source set at the extension's directory,
 * and logs the resolved directories. Both the source set and the task are checked for first, so
 * running either path again creates no duplicates.
 */
package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.LogUtils;
import io.gitlab.dalsalia.util.PathUtils;

import java.util.Collections;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.testing.Test;

public final class IntegrationTestConvention {

  private static final Logger LOGGER = Logging.getLogger(IntegrationTestConvention.class);

  /** Integration test task name */
  public static final String INTEGRATION_TEST_TASK_NAME = "integrationTest";

  /** Integration test source set name */
  public static final String INTEGRATION_SOURCE_SET_NAME = "integrationTest";

  /**
   * Both getByType and getByName below throw if the Java plugin, and so the integrationTest source
   * set, is absent, so this expects a Java project.
   */
  public static void configure(Project project, SpringQuickstartExtension ext) {

    boolean verbose = LogUtils.isVerbose(project, ext);

    LogUtils.header(LOGGER, "Applying IntegrationTest convention");

    // withId runs the callback at once if the java plugin is already applied, or later when it
    // gets applied, so the task is registered in either order.
    project.getPlugins()
      .withId(BaseTestConvention.GRADLE_JAVA_PLUGIN_ID, _ -> registerTask(project, ext));

    // Resolve source directories for reporting
    List<String> testDirs = project.getExtensions()
      .getByType(SourceSetContainer.class)
      .getByName(INTEGRATION_SOURCE_SET_NAME)
      .getJava()
      .getSrcDirs()
      .stream()
      .map(dir -> PathUtils.relativeToProject(project, dir))
      .toList();

    // Paths are shown relative to the project directory and printed only in verbose mode.
    LogUtils.detail(LOGGER, verbose, "- testDirectory:");
    testDirs.forEach(testDir -> LogUtils.detail(LOGGER, verbose, "-   {}", testDir));
  }

  /**
   * Wires the source set immediately when the Java plugin is present so the source directory is visible early. Does
   * not register the {@link Test} task (that happens in {@link #configure} after {@link Project#afterEvaluate}).
   */
  public static void registerWhenJavaPluginApplied(Project project) {
    // The source set starts with DEFAULT_INTEGRATION_TEST_DIR; configure later replaces that with
    // the extension's integrationTestDir.
    project.getPlugins()
      .withId(BaseTestConvention.GRADLE_JAVA_PLUGIN_ID, _ -> wireIntegrationTestSourceSet(project));
  }

  /**
   * setSrcDirs replaces rather than appends, leaving exactly one Java source directory; get()
   * fails if integrationTestDir has no value.
   */
  private static void applyIntegrationTestSourceDirs(Project project, SpringQuickstartExtension ext) {

    project.getExtensions()
      .getByType(SourceSetContainer.class)
      .getByName(INTEGRATION_SOURCE_SET_NAME)
      .getJava()
      .setSrcDirs(Collections.singleton(ext.getIntegrationTestDir()
        .get()
        .getAsFile()));
  }

  private static void registerTask(Project project, SpringQuickstartExtension ext) {
    // An existing integrationTest task, whether the user's or from an earlier call, is left
    // untouched, and the source directories are then not re-pointed either.
    if (project.getTasks()
      .findByName(INTEGRATION_TEST_TASK_NAME) != null) {
      return;
    }

    // Wiring returns early when the source set already exists, so calling it here only guarantees
    // that the lookup below succeeds.
    wireIntegrationTestSourceSet(project);
    applyIntegrationTestSourceDirs(project, ext);

    SourceSet integrationTestSrcSet = project.getExtensions()
      .getByType(SourceSetContainer.class)
      .getByName(INTEGRATION_SOURCE_SET_NAME);

    // register is lazy: this block runs only when the task is first realized, which is also when
    // the extension's directory is read for the description.
    project.getTasks()
      .register(INTEGRATION_TEST_TASK_NAME, Test.class, task -> {
        task.setDescription("Runs integration tests under %s".formatted(PathUtils.relativeToProject(project, ext.getIntegrationTestDir()
          .get()
          .getAsFile())));
        task.setGroup("verification");

        // The task runs the classes compiled from the integrationTest source set on its runtime
        // classpath, which includes the main output added during wiring.
        task.setTestClassesDirs(integrationTestSrcSet.getOutput()
          .getClassesDirs());
        task.setClasspath(integrationTestSrcSet.getRuntimeClasspath());
        // shouldRunAfter only orders the two tasks when both are scheduled; it does not make
        // integrationTest depend on test.
        task.shouldRunAfter(project.getTasks()
          .getByName(JavaPlugin.TEST_TASK_NAME));

        BaseTestConvention.configureTestTask(task);

      });
  }

  private static void wireIntegrationTestSourceSet(Project project) {
    SourceSetContainer sourceSets = project.getExtensions()
      .getByType(SourceSetContainer.class);
    // The early return keeps a source set that already exists from being created twice.
    if (sourceSets.findByName(INTEGRATION_SOURCE_SET_NAME) != null) {
      return;
    }

    SourceSet mainSrcSet = sourceSets.getByName(SourceSet.MAIN_SOURCE_SET_NAME);
    SourceSet testSrcSet = sourceSets.getByName(SourceSet.TEST_SOURCE_SET_NAME);

    SourceSet integrationTestSrcSet = sourceSets.create(INTEGRATION_SOURCE_SET_NAME);
    integrationTestSrcSet.getJava()
      .setSrcDirs(Collections.singleton(project.file(SpringQuickstartExtension.DEFAULT_INTEGRATION_TEST_DIR)));
    // Adding main's output to both classpaths lets integration tests compile against and load the
    // main classes.
    integrationTestSrcSet.setCompileClasspath(integrationTestSrcSet.getCompileClasspath()
      .plus(mainSrcSet.getOutput()));
    integrationTestSrcSet.setRuntimeClasspath(integrationTestSrcSet.getRuntimeClasspath()
      .plus(mainSrcSet.getOutput()));

    ConfigurationContainer configurations = project.getConfigurations();

    // Only implementation and runtimeOnly inherit from test, so test dependencies declared there
    // also reach integration tests; other test configurations are not linked.
    configurations.getByName(integrationTestSrcSet.getImplementationConfigurationName())
      .extendsFrom(configurations.getByName(testSrcSet.getImplementationConfigurationName()));
    configurations.getByName(integrationTestSrcSet.getRuntimeOnlyConfigurationName())
      .extendsFrom(configurations.getByName(testSrcSet.getRuntimeOnlyConfigurationName()));
  }

  private IntegrationTestConvention() {
  }
}
