package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.util.ConcurrencyUtils;

import java.util.Set;

import org.gradle.api.tasks.testing.Test;
import org.gradle.api.tasks.testing.logging.TestExceptionFormat;
import org.gradle.api.tasks.testing.logging.TestLogEvent;

/**
 * Shared {@link Test} task setup for {@link UnitTestConvention} and {@link IntegrationTestConvention}. Consistent JUnit
 * Platform, logging, and core-based parallel forks without overriding user-specific JVM args or test filters.
 */
final class BaseTestConvention {

  /** Gradle's reserved plugin id for the Java plugin. */
  static final String GRADLE_JAVA_PLUGIN_ID = "java";

  /**
   * Applies SpringQuickstart's default {@link Test} setup: JUnit Platform, outputs never up to date, full exception
   * traces in test logs, and parallel forks sized to half the available processors. Does not set include/exclude
   * patterns, system properties, or heap sizing.
   */
  static void configureTestTask(Test task) {

    // This value is passed directly to setMaxParallelForks, which rejects values below 1, so the
    // helper must never return 0.
    int maxForks = ConcurrencyUtils.halfAvailableProcessors();

    // Test output is never up to date, so tests rerun on every invocation even when inputs are
    // unchanged.
    task.useJUnitPlatform();
    task.getOutputs()
      .upToDateWhen(_ -> false);

    // All thrown exceptions in your tests must be logged
    task.getTestLogging()
      .setExceptionFormat(TestExceptionFormat.FULL);
    // Only failed and skipped tests plus stderr are logged, so passing tests stay quiet.
    task.getTestLogging()
      .setEvents(Set.of(TestLogEvent.FAILED, TestLogEvent.SKIPPED, TestLogEvent.STANDARD_ERROR));

    // Based on your hardware and VM settings, you can increase or reduce the number of parallel test processes to run. If you don't specify maxParallelForks, it defaults to 1.
    // Half the number of processors available to the JVM is used here
    task.setMaxParallelForks(maxForks);
  }

  private BaseTestConvention() {
  }
}
