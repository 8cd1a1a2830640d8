/*
 * Adds MapStruct, its processor and the Spring extensions, adds the Lombok binding only when
 * Lombok is declared but the binding is not, and logs the dependencies that were added. It then
 * filters spring.mapstructCompileArgs against a strict pattern and appends the matching flags to
 * JavaCompile tasks. Everything is skipped unless MAPSTRUCT is in spring.enabled. Dependencies are
 * added before compiler arguments, and a list of arguments with no valid entry leaves the compile
 * tasks unchanged.
 */
package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.dependency.Dependencies;
import io.gitlab.dalsalia.dependency.PluginDependency;
import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.DependencyUtils;
import io.gitlab.dalsalia.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.compile.JavaCompile;

public final class MapstructConvention {

  private static final Logger LOGGER = Logging.getLogger(MapstructConvention.class);

  /**
   * MapStruct compiler arguments must match {@code "-Amapstruct.<qualifier>=<value>"}. Property names are one or more word
   * characters; values are {@code [A-Za-z0-9_.-]+}. See the MapStruct processor documentation for options such as
   * {@code unmappedTargetPolicy}, {@code defaultComponentModel}, etc.
   */
  private static final Pattern MAPSTRUCT_AP_ARG_PATTERN = Pattern.compile("^-Amapstruct\\.\\w+=[A-Za-z0-9_.-]+$");

  /**
   * Adds MapStruct and the Spring Extensions (mapstruct-spring-annotations + mapstruct-spring-extensions), plus the
   * lombok-mapstruct binding when Lombok is already declared and the binding is not.
   *
   * <p>
   * Annotation-processor flags come from {@code spring.mapstructCompileArgs} (see
   * {@link io.gitlab.dalsalia.extension.SpringQuickstartExtension#getMapstructCompileArgs()}). Only tokens that look like
   * MapStruct AP args ({@code -Amapstruct.*=...}) are valid; other entries are skipped and a single warning is emitted.
   */
  public static void configure(Project project, SpringQuickstartExtension devkit) {

    if (!devkit.getEnabled()
      .get()
      .contains(Convention.MAPSTRUCT)) {
      return;
    }

    boolean verbose = LogUtils.isVerbose(project, devkit);

    LogUtils.header(LOGGER, "Applying MapStruct convention");

    // The required artifacts are added with no presence check, unlike the binding below.
    List<PluginDependency> requiredDeps = addRequiredDependencies(project, devkit);
    List<PluginDependency> optionalDeps = addOptionalDependencies(project, devkit);
    LogUtils.logDependencies(verbose, requiredDeps, optionalDeps);

    configureJavaCompileTasks(project, devkit, verbose);
  }

  private static List<PluginDependency> addOptionalDependencies(Project project, SpringQuickstartExtension devkit) {
    List<PluginDependency> dependencies = new ArrayList<>();

    PluginDependency lombokCoord = Dependencies.lombok(devkit.getLombokVersion()
      .get());
    PluginDependency bindingDep = Dependencies.lombokMapstructBinding(devkit.getMapstructLombokBindingVersion()
      .get());

    boolean hasLombok = DependencyUtils.hasDependency(project, lombokCoord);
    boolean hasLombokBinding = DependencyUtils.hasDependency(project, bindingDep);

    // For example, Lombok declared and no binding adds the binding and returns it; Lombok absent
    // returns an empty list, so nothing extra is logged.
    if (hasLombok && !hasLombokBinding) {
      DependencyUtils.addDependency(project, bindingDep);
      dependencies.add(bindingDep);
    }

    return dependencies;
  }

  private static List<PluginDependency> addRequiredDependencies(Project project, SpringQuickstartExtension devkit) {
    String mapstructVersion = devkit.getMapstructVersion()
      .get();
    String springExtensionsVersion = devkit.getMapstructSpringExtensionsVersion()
      .get();

    PluginDependency[] dependencies = {
      Dependencies.mapstruct(mapstructVersion),
      Dependencies.mapstructProcessor(mapstructVersion),
      Dependencies.mapstructSpringAnnotations(springExtensionsVersion),
      Dependencies.mapstructSpringExtensions(springExtensionsVersion)
    };
    DependencyUtils.addDependencies(project, dependencies);

    // The returned list only feeds logging of what was added.
    return Arrays.asList(dependencies);
  }

  private static void configureJavaCompileTasks(Project project,
    SpringQuickstartExtension devkit,
    boolean verbose) {
    List<String> configured = devkit.getMapstructCompileArgs()
      .get();

    // The LinkedHashSet drops duplicate arguments and keeps first-seen order; for
    // ["-Amapstruct.defaultComponentModel=spring", the same again, "-Xlint"], one argument is kept
    // and "-Xlint" is skipped.
    Set<String> mapstructArgs = new LinkedHashSet<>();
    List<String> skipped = new ArrayList<>();
    for (String arg : configured) {
      if (isMapstructAnnotationProcessorArg(arg)) {
        mapstructArgs.add(arg);
      } else if (arg != null) {
        skipped.add(arg);
      }
    }

    if (!skipped.isEmpty()) {
      LogUtils.warn(LOGGER,
        "MapStruct: ignoring {} non-MapStruct compiler arg(s) on spring.mapstructCompileArgs (expected pattern: {}): {}",
        skipped.size(), MAPSTRUCT_AP_ARG_PATTERN.pattern(), skipped);
    }

    // With no valid arguments the compile tasks are not configured at all.
    if (mapstructArgs.isEmpty()) {
      return;
    }

    LogUtils.detail(LOGGER, verbose, "- compilerArgs:");
    mapstructArgs.forEach(arg -> LogUtils.detail(LOGGER, verbose, "-   {}", arg));

    // configureEach covers JavaCompile tasks that exist now and any created later, test
    // compilation included.
    project.getTasks()
      .withType(JavaCompile.class)
      .configureEach(task -> {
        // This is the task's live argument list, so adding to it changes the task's options; the
        // contains filter stops an argument that is already present, for example set by the build
        // script, from being added twice.
        List<String> existing = task.getOptions()
          .getCompilerArgs();
        mapstructArgs.stream()
          .filter(arg -> !existing.contains(arg))
          .forEach(existing::add);
      });
  }

  /**
   * matches() requires the whole string to fit the pattern:
   * "-Amapstruct.unmappedTargetPolicy=IGNORE" passes, while a value containing a space, '/' or '='
   * fails and ends up in the skipped list.
   */
  private static boolean isMapstructAnnotationProcessorArg(String option) {
    return option != null && MAPSTRUCT_AP_ARG_PATTERN.matcher(option)
      .matches();
  }

  private MapstructConvention() {
  }
}
