/*
 * Validates the coverage threshold before applying the JaCoCo plugin, so an out-of-range value
 * fails the build with InvalidUserDataException before any plugin or task is changed. It then
 * lazily configures the report and verification tasks that the plugin provides. Both tasks get
 * their own call to excludedMainClasses with the same exclusion list, so they read the same
 * filtered class files.
 */
package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.LogUtils;

import java.math.BigDecimal;
import java.util.List;

import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.file.FileTree;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.gradle.testing.jacoco.tasks.JacocoCoverageVerification;
import org.gradle.testing.jacoco.tasks.JacocoReport;

/**
 * Configures JaCoCo: enables XML and HTML reports on {@code jacocoTestReport}, restricts {@code jacocoTestReport} and
 * {@code jacocoTestCoverageVerification} to the main classes minus {@code spring.coverageExclusion}, and enforces the
 * minimum coverage from {@code spring.coverageThreshold}. No-op unless {@link Convention#JACOCO} is in
 * {@code spring.enabled}.
 */
public final class JacocoConvention {

  private static final Logger LOG = Logging.getLogger(JacocoConvention.class);

  private static final String TASK_TEST_REPORT = "jacocoTestReport";

  private static final String TASK_TEST_COVERAGE = "jacocoTestCoverageVerification";

  // Jacoco coverage constraints
  public static final BigDecimal COVERAGE_THRESHOLD_LOWER_BOUND = BigDecimal.ZERO;

  /**
   * The bounds are inclusive, so any value from 0 to 1 is accepted.
   */
  public static final BigDecimal COVERAGE_THRESHOLD_UPPER_BOUND = BigDecimal.ONE;

  // ─── entry point ─────────────────────────────────────────────────────────

  public static void configure(Project project, SpringQuickstartExtension ext) {

    // Without JACOCO in spring.enabled the plugin is not applied and neither task is touched.
    if (!ext.getEnabled()
      .get()
      .contains(Convention.JACOCO)) {
      return;
    }

    boolean verbose = LogUtils.isVerbose(project, ext);
    BigDecimal minimumCoverage = ext.getCoverageThreshold()
      .get();

    validateCoverageThreshold(minimumCoverage);

    LogUtils.header(LOG, "Applying Jacoco convention");

    // named below fails if a task with that name does not exist after this plugin is applied.
    project.getPluginManager()
      .apply(JacocoPlugin.class);

    List<String> exclusions = ext.getCoverageExclusion()
      .get();

    project.getTasks()
      .named(TASK_TEST_REPORT, JacocoReport.class)
      .configure(task -> {
        task.getReports()
          .getXml()
          .getRequired()
          .set(true);
        task.getReports()
          .getHtml()
          .getRequired()
          .set(true);
        // setFrom replaces the task's default class directories instead of adding to them.
        task.getClassDirectories()
          .setFrom(excludedMainClasses(project, exclusions));
      });

    project.getTasks()
      .named(TASK_TEST_COVERAGE, JacocoCoverageVerification.class)
      .configure(task -> {
        // One rule with a single limit whose counter and value are left unset, so the limit's
        // defaults apply; setMinimum(0.8), for example, requires at least 0.8 by those defaults.
        task.getViolationRules()
          .rule(rule -> rule.limit(limit -> limit.setMinimum(minimumCoverage)));
        task.getClassDirectories()
          .setFrom(excludedMainClasses(project, exclusions));
      });

    LogUtils.detail(LOG, verbose, "- minimumTestCoverage: {}", minimumCoverage);
    LogUtils.detail(LOG, verbose, "- coverageExclusion  :");
    exclusions.forEach(exclusion -> LogUtils.detail(LOG, verbose, "-   {}", exclusion));
  }

  // ─── source set ──────────────────────────────────────────────────────────

  private static FileTree excludedMainClasses(Project project, List<String> exclusions) {
    SourceSet main = project.getExtensions()
      .getByType(SourceSetContainer.class)
      .getByName(SourceSet.MAIN_SOURCE_SET_NAME);
    FileTree tree = main.getOutput()
      .getClassesDirs()
      .getAsFileTree();
    // An empty list skips matching and returns the full tree.
    return exclusions.isEmpty() ? tree : tree.matching(pattern -> pattern.exclude(exclusions));
  }

  // ─── validation ──────────────────────────────────────────────────────────

  private static void validateCoverageThreshold(BigDecimal value) {
    // compareTo ignores scale, so 1.00 passes as equal to the upper bound while 1.01 or -0.1
    // throws; null also throws.
    if (value == null || value.compareTo(COVERAGE_THRESHOLD_LOWER_BOUND) < 0 || value.compareTo(COVERAGE_THRESHOLD_UPPER_BOUND) > 0) {
      throw new InvalidUserDataException(
        "spring: coverageThreshold must be between " + COVERAGE_THRESHOLD_LOWER_BOUND.toPlainString() + " and " + COVERAGE_THRESHOLD_UPPER_BOUND.toPlainString() + " (inclusive), but was " + value + ".");
    }
  }

  private JacocoConvention() {
    // static-only: no instances
  }
}
