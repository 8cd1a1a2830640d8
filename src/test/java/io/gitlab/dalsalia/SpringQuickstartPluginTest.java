/*
 * Checks the plugin end to end on projects from TestProjects.evaluated, which applies a core
 * plugin and this plugin, runs the given build-script lambda, then runs the afterEvaluate actions.
 * One test checks that applying by id yields the spring extension plus the Spring Boot and
 * dependency-management plugins. The other checks that the spring.verbose project property
 * outranks the extension's verbose value.
 */
package io.gitlab.dalsalia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;

class SpringQuickstartPluginTest {

  @Test
  void appliedByIdCreatesExtensionAndAppliesSpringBootAndDependencyManagement() {
    Project project = TestProjects.evaluated("java");

    assertInstanceOf(SpringQuickstartExtension.class, project.getExtensions()
      .getByName("spring"));
    assertTrue(project.getPlugins()
      .hasPlugin("org.springframework.boot"));
    assertTrue(project.getPlugins()
      .hasPlugin("io.spring.dependency-management"));
  }

  @Test
  void verbosePropertyTakesPrecedenceOverExtensionForTaskGraphListener() {
    // Here the extension says verbose but the property says "false"; the flag must stay absent, so
    // the property wins, while the second project sets only the property to "true".
    Project quiet = TestProjects.evaluated("java", (p, spring) -> {
      spring.getVerbose()
        .set(true);
      p.getExtensions()
        .getExtraProperties()
        .set("spring.verbose", "false");
    });
    Project verbose = TestProjects.evaluated("java", (p, _) -> p.getExtensions()
      .getExtraProperties()
      .set("spring.verbose", "true"));

    // The outcome is read from the root project's extra properties rather than from the
    // subproject, since the flag is looked up there.
    assertFalse(quiet.getRootProject()
      .getExtensions()
      .getExtraProperties()
      .has(SpringQuickstartPlugin.TASK_LOGGING_REGISTERED_FLAG));
    assertTrue(verbose.getRootProject()
      .getExtensions()
      .getExtraProperties()
      .has(SpringQuickstartPlugin.TASK_LOGGING_REGISTERED_FLAG));
  }
}
