/*
 * Tests three helpers directly on bare ProjectBuilder projects: PluginDependency.of parsing a
 * group:name:version coordinate, TaskUtils.prettifyTaskGroup mapping and padding group labels, and
 * PathUtils.relativeToProject for paths inside and outside the project.
 */
package io.gitlab.dalsalia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.gitlab.dalsalia.dependency.PluginDependency;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

  @Test
  void pluginDependencyNeedsGroupNameAndVersion() {
    PluginDependency dependency = PluginDependency.of("implementation", "org.mapstruct:mapstruct:1.7.0");

    assertEquals("org.mapstruct", dependency.group());
    assertEquals("mapstruct", dependency.name());
    assertEquals("1.7.0", dependency.version());
    // A coordinate with only group and name has no version part and is rejected.
    assertThrows(IllegalArgumentException.class, () -> PluginDependency.of("implementation", "org.mapstruct:mapstruct"));
  }

  @Test
  void prettifyTaskGroupMapsPluginGroupsAndPads() {
    Task task = ProjectBuilder.builder()
      .build()
      .getTasks()
      .create("sample");

    // A task with no group shows as other; known plugin groups map to short labels, each padded to
    // 13 characters, and a label already longer than 13 comes back unchanged.
    assertEquals("other        ", TaskUtils.prettifyTaskGroup(task));
    task.setGroup("Plugin development");
    assertEquals("plugin       ", TaskUtils.prettifyTaskGroup(task));
    task.setGroup("Plugin Portal");
    assertEquals("publish      ", TaskUtils.prettifyTaskGroup(task));
    task.setGroup("a group longer than thirteen");
    assertEquals("a group longer than thirteen", TaskUtils.prettifyTaskGroup(task));
  }

  @Test
  void relativeToProjectInsideAndOutsideTheProject(@TempDir File dir) {
    Project project = ProjectBuilder.builder()
      .withProjectDir(dir)
      .build();

    // The .. segment is resolved before relativizing, so src/main/../test gives src/test; a path
    // that leaves the project dir comes back absolute and normalized instead.
    assertEquals("src/test/java/unit", PathUtils.relativeToProject(project, new File(dir, "src/main/../test/java/unit")));
    assertEquals(new File(dir.getParentFile(), "outside").getAbsolutePath(), PathUtils.relativeToProject(project,
      new File(dir, "../outside")));
  }
}
