package io.gitlab.dalsalia;

import io.gitlab.dalsalia.convention.IntegrationTestConvention;
import io.gitlab.dalsalia.convention.JacocoConvention;
import io.gitlab.dalsalia.convention.LombokConvention;
import io.gitlab.dalsalia.convention.MapstructConvention;
import io.gitlab.dalsalia.convention.PmdConvention;
import io.gitlab.dalsalia.convention.RepoTypeConvention;
import io.gitlab.dalsalia.convention.SpotlessConvention;
import io.gitlab.dalsalia.convention.ToolchainConvention;
import io.gitlab.dalsalia.convention.UnitTestConvention;
import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.LogUtils;
import io.gitlab.dalsalia.util.TaskUtils;
import io.spring.gradle.dependencymanagement.DependencyManagementPlugin;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionGraph;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.springframework.boot.gradle.plugin.SpringBootPlugin;

/**
 * Entry point of the {@code io.gitlab.dalsalia.spring-quickstart} Gradle plugin for Spring Boot repositories.
 */
public class SpringQuickstartPlugin implements Plugin<Project> {

  private static final Logger LOGGER = Logging.getLogger(SpringQuickstartPlugin.class);

  /**
   * Must match the id under which the plugin is published, or builds applying it by id will not
   * resolve it.
   */
  public static final String PLUGIN_ID = "io.gitlab.dalsalia.spring-quickstart";

  /**
   * Root project flag to register the task graph listener only once in a multi-project build. Stored in the root
   * project's {@code ext} properties under the key {@code io.gitlab.dalsalia.taskExecutionLoggingRegistered}.
   */
  static final String TASK_LOGGING_REGISTERED_FLAG = "io.gitlab.dalsalia.taskExecutionLoggingRegistered";

  /**
   * Registers a verbose task-execution listener on the root project once per build: after the task graph is fully
   * resolved ({@link TaskExecutionGraph#whenReady}), prints every enabled task to be executed, prefixed with its
   * prettified task group and task path. Only wired when verbose logging is enabled.
   */
  private static void configureTaskExecutionLogging(Project project, SpringQuickstartExtension ext) {
    // The flag lives on the root project so that every subproject sees the same value, even though
    // each one runs this from its own afterEvaluate.
    ExtraPropertiesExtension rootExtras = project.getRootProject()
      .getExtensions()
      .getExtraProperties();

    // Already wired from another subproject's afterEvaluate.
    if (rootExtras.has(TASK_LOGGING_REGISTERED_FLAG)) {
      return;
    }

    // Check if verbose logging is enabled
    if (!LogUtils.isVerbose(project, ext)) {
      return;
    }

    // The flag is set only after the verbose check passes, so a later subproject with verbose
    // logging still gets the chance to register the listener.
    rootExtras.set(TASK_LOGGING_REGISTERED_FLAG, true);

    // whenReady fires once the whole graph is built, so tasks from every project appear in the
    // list, not only tasks from this one.
    project.getGradle()
      .getTaskGraph()
      .whenReady(graph -> {
        LogUtils.header(LOGGER, "Tasks to be executed:");
        graph.getAllTasks()
          .stream()
          .filter(Task::getEnabled)
          .forEach(task -> LogUtils.status(LOGGER, "- {} - {}", TaskUtils.prettifyTaskGroup(task), task.getPath()));
        LOGGER.lifecycle("\n");
      });
  }

  @Override
  public void apply(Project project) {

    // The dependency-management and Spring Boot plugins are applied before the extension is
    // created, so their tasks and configurations exist when the conventions run.
    project.getPluginManager()
      .apply(DependencyManagementPlugin.class);
    project.getPluginManager()
      .apply(SpringBootPlugin.class);
    SpringQuickstartExtension ext = project.getExtensions()
      .create(SpringQuickstartExtension.EXTENSION_NAME, SpringQuickstartExtension.class);

    // Wire the dedicated integration-test source set as soon as the Java plugin
    // is applied. Task registration and source directories from the extension
    // are resolved later in afterEvaluate.
    IntegrationTestConvention.registerWhenJavaPluginApplied(project);

    // Conventions read extension values only after the build script has set them.
    // RepoTypeConvention runs first and IntegrationTestConvention runs before JacocoConvention, so
    // keep this order unless you know the dependencies between them.
    project.afterEvaluate(evaluatedProject -> {

      RepoTypeConvention.configure(evaluatedProject, ext);
      LombokConvention.configure(evaluatedProject, ext);
      SpotlessConvention.configure(evaluatedProject, ext);
      PmdConvention.configure(evaluatedProject, ext);
      ToolchainConvention.configure(evaluatedProject, ext);
      UnitTestConvention.configure(evaluatedProject, ext);
      IntegrationTestConvention.configure(evaluatedProject, ext);
      JacocoConvention.configure(evaluatedProject, ext);
      MapstructConvention.configure(evaluatedProject, ext);

      configureTaskExecutionLogging(evaluatedProject, ext);

    });
  }
}
