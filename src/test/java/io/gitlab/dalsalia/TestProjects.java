package io.gitlab.dalsalia;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;

import java.io.File;
import java.util.function.BiConsumer;

import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Builds a Gradle project with ProjectBuilder and does what Gradle does around a build script: applies a core plugin and
 * the plugin by id, lets the test act as the build script, then runs the afterEvaluate actions in batches.
 */
public final class TestProjects {

  /**
   * Uses a no-op build script, so only the plugin's own defaults apply.
   */
  public static Project evaluated(String corePlugin) {
    return evaluated(corePlugin, (_, _) -> {
    });
  }

  public static Project evaluated(String corePlugin, BiConsumer<Project, SpringQuickstartExtension> buildScript) {
    return evaluated(null, corePlugin, buildScript);
  }

  public static Project evaluated(File projectDir, String corePlugin,
    BiConsumer<Project, SpringQuickstartExtension> buildScript) {
    // A null projectDir leaves the choice of folder to ProjectBuilder.
    ProjectInternal project = (ProjectInternal) ProjectBuilder.builder()
      .withProjectDir(projectDir)
      .build();
    project.getPluginManager()
      .apply(corePlugin);
    project.getPluginManager()
      .apply(SpringQuickstartPlugin.PLUGIN_ID);
    // Runs after both plugins are applied, so the extension exists. Values set here are what the
    // afterEvaluate actions then read.
    buildScript.accept(project, project.getExtensions()
      .getByType(SpringQuickstartExtension.class));
    ProjectEvaluationListener next = project.getProjectEvaluationBroadcaster();
    // Repeats until the step returns null, so actions registered by an earlier batch also run
    // before the project is returned.
    do {
      next = project.stepEvaluationListener(next, l -> l.afterEvaluate(project, project.getState()));
    } while (next != null);
    return project;
  }

  private TestProjects() {
  }
}
