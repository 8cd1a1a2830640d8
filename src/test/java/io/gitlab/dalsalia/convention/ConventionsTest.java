package io.gitlab.dalsalia.convention;

import static io.gitlab.dalsalia.TestProjects.evaluated;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.diffplug.gradle.spotless.SpotlessTask;

import io.gitlab.dalsalia.RepositoryType;
import io.gitlab.dalsalia.extension.SpringQuickstartExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.gradle.api.InvalidUserDataException;
import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.plugins.quality.PmdExtension;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.api.tasks.compile.JavaCompile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConventionsTest {

  /**
   * The Lombok coordinate the plugin adds when none is declared, written in the form
   * dependencies() produces.
   */
  private static final String LOMBOK = "org.projectlombok:lombok:1.18.44";

  /**
   * Lists only dependencies declared directly on the named configuration, not inherited ones; a
   * dependency without a version shows as "null" in the last part.
   */
  private static List<String> dependencies(Project project, String configuration) {
    return project.getConfigurations()
      .getByName(configuration)
      .getDependencies()
      .stream()
      .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion())
      .toList();
  }

  private static Set<File> javaSrcDirs(Project project, String sourceSet) {
    return project.getExtensions()
      .getByType(SourceSetContainer.class)
      .getByName(sourceSet)
      .getJava()
      .getSrcDirs();
  }

  /**
   * Calls get() on the language version, so it throws if no toolchain version was set.
   */
  private static int toolchainVersion(Project project) {
    return project.getExtensions()
      .getByType(JavaPluginExtension.class)
      .getToolchain()
      .getLanguageVersion()
      .get()
      .asInt();
  }

  @Test
  void repoTypeIsDetectedFromTheJavaPluginsUnlessSetExplicitly() {
    // A library gets bootJar disabled and a plain jar with an empty classifier; an application
    // keeps bootJar enabled, and so does a library whose repo type is set to APPLICATION
    // explicitly.
    Project library = evaluated("java-library");
    Project application = evaluated("java");
    Project explicit = evaluated("java-library", (_, spring) -> spring.getRepoType()
      .set(RepositoryType.APPLICATION));

    assertFalse(library.getTasks()
      .getByName("bootJar")
      .getEnabled());
    assertEquals("", ((Jar) library.getTasks()
      .getByName("jar")).getArchiveClassifier()
      .get());
    assertTrue(application.getTasks()
      .getByName("bootJar")
      .getEnabled());
    assertTrue(explicit.getTasks()
      .getByName("bootJar")
      .getEnabled());
  }

  @Test
  void repoTypeRefusesProjectsWithoutTheMatchingJavaPlugin() {
    // The base plugin offers neither java nor java-library, so detection fails; declaring LIBRARY
    // on a project with only java fails too, each with its own message.
    var noJava = assertThrows(InvalidUserDataException.class, () -> evaluated("base"));
    var libraryOnJava = assertThrows(InvalidUserDataException.class, () -> evaluated("java", (_, spring) -> spring
      .getRepoType()
      .set(RepositoryType.LIBRARY)));

    assertTrue(noJava.getMessage()
      .contains("cannot be auto-detected"));
    assertTrue(libraryOnJava.getMessage()
      .contains("java-library plugin must be applied"));
  }

  @Test
  void lombokIsAddedToItsFourConfigurationsUnlessAlreadyDeclared() {
    // Declaring lombok 1.18.30 on compileOnly stops the plugin adding its own there, while the
    // other three configurations still get LOMBOK; annotationProcessor is checked with contains
    // because other processors share it.
    Project project = evaluated("java", (p, _) -> p.getDependencies()
      .add("compileOnly", "org.projectlombok:lombok:1.18.30"));

    assertEquals(List.of("org.projectlombok:lombok:1.18.30"), dependencies(project, "compileOnly"));
    assertEquals(List.of(LOMBOK), dependencies(project, "testCompileOnly"));
    assertEquals(List.of(LOMBOK), dependencies(project, "testAnnotationProcessor"));
    assertTrue(dependencies(project, "annotationProcessor").contains(LOMBOK));
  }

  @Test
  void mapstructAddsItsDependenciesTheLombokBindingAndValidCompilerArgsOnce() {
    // The arg is given twice and -Xlint:all once; afterwards compileJava holds the arg exactly
    // once and no -Xlint:all.
    String arg = "-Amapstruct.defaultComponentModel=spring";
    Project project = evaluated("java", (_, spring) -> spring.getMapstructCompileArgs()
      .set(List.of(arg, "-Xlint:all", arg)));

    assertEquals(List.of("org.mapstruct:mapstruct:1.7.0.Beta1",
      "org.mapstruct.extensions.spring:mapstruct-spring-annotations:2.0.0"), dependencies(project, "implementation"));
    assertTrue(dependencies(project, "annotationProcessor").containsAll(List.of(
      "org.mapstruct:mapstruct-processor:1.7.0.Beta1",
      "org.mapstruct.extensions.spring:mapstruct-spring-extensions:2.0.0",
      "org.projectlombok:lombok-mapstruct-binding:0.2.0")));
    List<String> compilerArgs = ((JavaCompile) project.getTasks()
      .getByName("compileJava")).getOptions()
      .getCompilerArgs();
    assertEquals(1, Collections.frequency(compilerArgs, arg));
    assertFalse(compilerArgs.contains("-Xlint:all"));
  }

  @Test
  void pmdUsesTheBundledRulesetAndMinimumPriority() throws IOException {
    Project project = evaluated("java");

    PmdExtension pmd = project.getExtensions()
      .getByType(PmdExtension.class);
    // The expected ruleset text is read from the same classpath resource the convention uses;
    // getRuleSets must be empty so only that inline config applies, and the minimum priority
    // defaults to 3.
    try (InputStream ruleset = PmdConvention.class.getClassLoader()
      .getResourceAsStream(PmdConvention.RULESET_RESOURCE_PATH)) {
      assertEquals(new String(ruleset.readAllBytes(), StandardCharsets.UTF_8), pmd.getRuleSetConfig()
        .asString());
    }
    assertTrue(pmd.getRuleSets()
      .isEmpty());
    assertEquals(3, pmd.getRulesMinimumPriority()
      .get());
  }

  @Test
  void pmdRefusesPrioritiesOutsideOneToFive() {
    // 0 and 6 are the nearest values just outside the range 1 to 5, and each must fail evaluation.
    for (int priority : new int[] { 0, 6 }) {
      assertThrows(InvalidUserDataException.class, () -> evaluated("java", (_, spring) -> spring
        .getPmdRulesMinPriority()
        .set(priority)));
    }
  }

  @Test
  void spotlessFormatsJavaKotlinGradleAndYamlOutsideNodeModules(@TempDir File dir) throws IOException {
    for (String file : List.of("src/main/java/App.java", "settings.gradle.kts", "config/app.yml",
      "node_modules/pkg/ci.yml")) {
      Path path = dir.toPath()
        .resolve(file);
      Files.createDirectories(path.getParent());
      Files.createFile(path);
    }
    // The explicit project directory lets targets be compared with files under dir.
    Project project = evaluated(dir, "java", (_, _) -> {
    });

    assertTrue(project.getPlugins()
      .hasPlugin("com.diffplug.spotless"));
    assertEquals(Set.of(new File(dir, "src/main/java/App.java")), target(project, "spotlessJava"));
    assertEquals(Set.of(new File(dir, "settings.gradle.kts")), target(project, "spotlessKotlinGradle"));
    assertEquals(Set.of(new File(dir, "config/app.yml")), target(project, "spotlessYaml"));
  }

  private static Set<File> target(Project project, String task) {
    return ((SpotlessTask) project.getTasks()
      .getByName(task)).getTarget()
      .getFiles();
  }

  @Test
  void toolchainUsesJava21UnlessJavaVersionIsSet() {
    // Without javaVersion the toolchain is 21; setting VERSION_17 gives 17.
    Project defaults = evaluated("java");
    Project configured = evaluated("java", (_, spring) -> spring.getJavaVersion()
      .set(JavaVersion.VERSION_17));

    assertEquals(21, toolchainVersion(defaults));
    assertEquals(17, toolchainVersion(configured));
  }

  @Test
  void unitTestsLiveInTheUnitTestDir() {
    Project defaults = evaluated("java");
    Project configured = evaluated("java", (p, spring) -> spring.getUnitTestDir()
      .set(p.file("tests/unit")));

    // Each set has one entry, so the unit test dir replaces the test source set's default Java
    // dirs instead of adding to them; the default is src/test/java/unit.
    assertEquals(Set.of(defaults.file("src/test/java/unit")), javaSrcDirs(defaults, "test"));
    assertEquals(Set.of(configured.file("tests/unit")), javaSrcDirs(configured, "test"));
  }

  @Test
  void integrationTestsGetTheirSourceSetConfigurationsAndTask() {
    // A build script can declare integration test dependencies: the source set exists before evaluation.
    Project project = evaluated("java", (p, spring) -> {
      spring.getIntegrationTestDir()
        .set(p.file("tests/integration"));
      p.getDependencies()
        .add("integrationTestImplementation", "org.assertj:assertj-core:3.27.3");
    });

    // The integration test configurations must extend their test counterparts, so integration
    // tests also see unit test dependencies.
    assertEquals(Set.of(project.file("tests/integration")), javaSrcDirs(project, "integrationTest"));
    assertTrue(project.getConfigurations()
      .getByName("integrationTestImplementation")
      .getExtendsFrom()
      .contains(project.getConfigurations()
        .getByName("testImplementation")));
    assertTrue(project.getConfigurations()
      .getByName("integrationTestRuntimeOnly")
      .getExtendsFrom()
      .contains(project.getConfigurations()
        .getByName("testRuntimeOnly")));
    assertTrue(project.getTasks()
      .getNames()
      .contains(IntegrationTestConvention.INTEGRATION_TEST_TASK_NAME));
  }

  @Test
  void jacocoIsAppliedWithAThresholdBetweenZeroAndOne() {
    Project project = evaluated("java");
    SpringQuickstartExtension spring = project.getExtensions()
      .getByType(SpringQuickstartExtension.class);

    assertTrue(project.getPlugins()
      .hasPlugin("jacoco"));
    // 1.5 is above 1, so evaluation fails; the string, double and BigDecimal overloads must then
    // store equal BigDecimal values for 0.85.
    assertThrows(InvalidUserDataException.class, () -> evaluated("java", (_, s) -> s.coverageThreshold("1.5")));
    spring.coverageThreshold("0.85");
    BigDecimal fromString = spring.getCoverageThreshold()
      .get();
    spring.coverageThreshold(0.85);
    assertEquals(fromString, spring.getCoverageThreshold()
      .get());
    spring.coverageThreshold(new BigDecimal("0.85"));
    assertEquals(fromString, spring.getCoverageThreshold()
      .get());
  }

  @Test
  void disabledConventionsApplyNothingUntilEnabledAgain() {
    // Disabling three conventions and then enabling JACOCO leaves only PMD and LOMBOK off: no pmd
    // plugin, nothing on compileOnly and no lombok-mapstruct binding, while jacoco is still
    // applied.
    Project project = evaluated("java", (_, spring) -> spring.disable(Convention.PMD, Convention.LOMBOK, Convention.JACOCO)
      .enable(Convention.JACOCO));

    assertFalse(project.getPlugins()
      .hasPlugin("pmd"));
    assertTrue(dependencies(project, "compileOnly").isEmpty());
    assertFalse(dependencies(project, "annotationProcessor").contains("org.projectlombok:lombok-mapstruct-binding:0.2.0"));
    assertTrue(project.getPlugins()
      .hasPlugin("jacoco"));
  }
}
