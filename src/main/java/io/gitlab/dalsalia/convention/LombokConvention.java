package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.dependency.Dependencies;
import io.gitlab.dalsalia.dependency.PluginDependency;
import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.DependencyUtils;
import io.gitlab.dalsalia.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

public final class LombokConvention {

  private static final Logger LOGGER = Logging.getLogger(LombokConvention.class);

  /**
   * Adds Lombok and its annotation processor for main and test code (see {@link Dependencies}), skipping any that the
   * project already declares. No-op unless {@link Convention#LOMBOK} is in {@code spring.enabled}.
   */
  public static void configure(Project project, SpringQuickstartExtension devkit) {

    if (!devkit.getEnabled()
      .get()
      .contains(Convention.LOMBOK)) {
      return;
    }

    boolean verbose = LogUtils.isVerbose(project, devkit);

    LogUtils.header(LOGGER, "Applying Lombok convention");

    String lombokVersion = devkit.getLombokVersion()
      .get();

    // Add only the dependencies not yet declared
    List<PluginDependency> added = new ArrayList<>();
    // Each coordinate is checked separately, so a user declaration of one of them is left alone
    // and only the others are added.
    for (PluginDependency dependency : List.of(Dependencies.lombok(lombokVersion), Dependencies.lombokProcessor(lombokVersion),
      Dependencies.lombokTest(lombokVersion), Dependencies.lombokProcessorTest(lombokVersion))) {
      if (!DependencyUtils.hasDependency(project, dependency)) {
        DependencyUtils.addDependency(project, dependency);
        added.add(dependency);
      }
    }

    LogUtils.logDependencies(verbose, added);

  }

  private LombokConvention() {
  }
}
