/*
 * Stand-in for Gradle's own run of the plugin: Gradle, the host program, is served by no registry here; its runtime,
 * with ProjectBuilder, is. Does Gradle's part and no more: creates a project in a folder, applies a core plugin and
 * this plugin by id, runs the project's afterEvaluate actions as Gradle does, then prints the names of its tasks.
 *
 * Usage: Example DIR CORE_PLUGIN [-Pname=value ...]   e.g. Example /tmp/demo java-library -Pspring.verbose=true
 */
import java.io.File;

import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

public class Example {

  public static void main(String[] args) {
    int status = 0;
    try {
      // A missing DIR or CORE_PLUGIN throws ArrayIndexOutOfBoundsException, a RuntimeException, so
      // it is reported below as a build failure.
      ProjectInternal project = (ProjectInternal) ProjectBuilder.builder()
        .withProjectDir(new File(args[0]))
        .build();
      // Project properties, as gradle -Pname=value sets them
      for (int i = 2; i < args.length; i++) {
        // Strips a leading -P, then splits on the first '=' only. For example, "-Pa=b=c" sets a to
        // "b=c", and a bare "-Pflag" sets flag to "".
        String[] property = args[i].replaceFirst("^-P", "").split("=", 2);
        project.getExtensions()
          .getExtraProperties()
          .set(property[0], property.length > 1 ? property[1] : "");
      }
      project.getPluginManager()
        .apply(args[1]);
      project.getPluginManager()
        .apply("io.gitlab.dalsalia.spring-quickstart");

      // afterEvaluate actions run in batches: an action that runs may add more
      ProjectEvaluationListener next = project.getProjectEvaluationBroadcaster();
      // Each step runs one batch and returns what that batch added. Stopping only on null makes
      // actions added late still run.
      do {
        next = project.stepEvaluationListener(next, l -> l.afterEvaluate(project, project.getState()));
      } while (next != null);

      // Names only: realizing some tasks fails in Gradle 8.11 on Java 25
      System.out.println("\nTasks:");
      project.getTasks()
        .getNames()
        .forEach(name -> System.out.println("  " + name));
    } catch (RuntimeException e) {
      System.err.println("\nFAILURE: Build failed with an exception.\n\n* What went wrong:");
      // Prints every cause, outermost first, so the underlying message shows even when a wrapper's
      // message says little.
      for (Throwable cause = e; cause != null; cause = cause.getCause()) {
        System.err.println("> " + cause.getMessage());
      }
      status = 1;
    }
    // Exits explicitly so the shell sees 1 on failure and 0 otherwise.
    System.exit(status);
  }
}
