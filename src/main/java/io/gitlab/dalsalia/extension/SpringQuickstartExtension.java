package io.gitlab.dalsalia.extension;

import io.gitlab.dalsalia.RepositoryType;
import io.gitlab.dalsalia.Versions;
import io.gitlab.dalsalia.convention.Convention;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.JavaVersion;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.ProjectLayout;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.SetProperty;

/**
 * Gradle extension registered as "spring". Every property has a convention, except repoType, so
 * unset values fall back to the defaults declared here.
 */
public class SpringQuickstartExtension {
	public static final String EXTENSION_NAME = "spring";
	public static final List<Convention> DEFAULT_ENABLED_CONVENTIONS = List.of(Convention.JACOCO,
			Convention.MAPSTRUCT, Convention.PMD, Convention.SPOTLESS, Convention.LOMBOK);
	public static final List<String> DEFAULT_JACOCO_EXCLUDED_PATTERNS =
			List.of("**/*Application*.class", "**/*Input.class", "**/*Output.class",
					"**/generated/**", "**/annotation/**", "**/config/**", "**/model/**",
					"**/dto/**", "**/exception/**", "**/entity/**");
	public static final List<String> DEFAULT_MAPSTRUCT_COMPILE_ARGS =
			List.of("-Amapstruct.suppressGeneratorTimestamp=true",
					"-Amapstruct.suppressGeneratorVersionInfoComment=true",
					"-Amapstruct.defaultComponentModel=spring",
					"-Amapstruct.defaultInjectionStrategy=constructor",
					"-Amapstruct.unmappedTargetPolicy=ERROR", "-Amapstruct.disableBuilders=true");
	public static final BigDecimal DEFAULT_TEST_COVERAGE = new BigDecimal("0.9");
	public static final int DEFAULT_PMD_RULES_MIN_PRIORITY = 3;
	public static final String DEFAULT_UNIT_TEST_DIR = "src/test/java/unit";
	public static final String DEFAULT_INTEGRATION_TEST_DIR = "src/test/java/integration";
	private final SetProperty<Convention> enabled;
	private final Property<RepositoryType> repoType;
	private final Property<JavaVersion> javaVersion;
	private final Property<BigDecimal> coverageThreshold;
	private final ListProperty<String> coverageExclusion;
	private final ListProperty<String> mapstructCompileArgs;
	private final Property<Integer> pmdRulesMinPriority;
	private final DirectoryProperty unitTestDir;
	private final DirectoryProperty integrationTestDir;
	private final Property<Boolean> verbose;
	private final Property<String> pmdToolVersion;
	private final Property<String> ktfmtVersion;
	private final Property<String> prettierVersion;
	private final Property<String> mapstructVersion;
	private final Property<String> mapstructLombokBindingVersion;
	private final Property<String> mapstructSpringExtensionsVersion;
	private final Property<String> lombokVersion;

	/**
	 * Gradle injects ObjectFactory and ProjectLayout. Properties created from them are lazy, so
	 * the conventions apply only when nothing is set.
	 */
	@Inject
	public SpringQuickstartExtension(ObjectFactory objects, ProjectLayout layout) {
		this.enabled = objects.setProperty(Convention.class)
				.convention(DEFAULT_ENABLED_CONVENTIONS);
		this.repoType = objects.property(RepositoryType.class);
		this.javaVersion = objects.property(JavaVersion.class).convention(JavaVersion.VERSION_21);
		this.coverageThreshold =
				objects.property(BigDecimal.class).convention(DEFAULT_TEST_COVERAGE);
		this.coverageExclusion = objects.listProperty(String.class)
				.convention(DEFAULT_JACOCO_EXCLUDED_PATTERNS);
		this.mapstructCompileArgs = objects.listProperty(String.class)
				.convention(DEFAULT_MAPSTRUCT_COMPILE_ARGS);
		this.pmdRulesMinPriority =
				objects.property(Integer.class).convention(DEFAULT_PMD_RULES_MIN_PRIORITY);
		// Resolved against the project directory, not the working directory, so the default is
		// "<projectDir>/src/test/java/unit".
		this.unitTestDir = objects.directoryProperty()
				.convention(layout.getProjectDirectory().dir(DEFAULT_UNIT_TEST_DIR));
		this.integrationTestDir = objects.directoryProperty()
				.convention(layout.getProjectDirectory().dir(DEFAULT_INTEGRATION_TEST_DIR));
		this.verbose = objects.property(Boolean.class).convention(false);
		this.pmdToolVersion = objects.property(String.class).convention(Versions.PMD);
		this.ktfmtVersion = objects.property(String.class).convention(Versions.KTFMT);
		this.prettierVersion = objects.property(String.class).convention(Versions.PRETTIER);
		this.mapstructVersion =
				objects.property(String.class).convention(Versions.MAPSTRUCT);
		this.mapstructLombokBindingVersion = objects.property(String.class)
				.convention(Versions.MAPSTRUCT_LOMBOK_BINDING);
		this.mapstructSpringExtensionsVersion = objects.property(String.class)
				.convention(Versions.MAPSTRUCT_SPRING_EXTENSIONS);
		this.lombokVersion = objects.property(String.class).convention(Versions.LOMBOK);
	}

	/**
	 * @see #getCoverageThreshold()
	 */
	public void coverageThreshold(BigDecimal value) {
		this.coverageThreshold.set(value);
	}

	/**
	 * @see #getCoverageThreshold()
	 */
	public void coverageThreshold(String value) {
		// new BigDecimal keeps the exact decimal text, for example "0.85", and throws
		// NumberFormatException on malformed input.
		this.coverageThreshold.set(new BigDecimal(value));
	}

	/**
	 * @see #getCoverageThreshold()
	 */
	public void coverageThreshold(double value) {
		// BigDecimal.valueOf goes through Double.toString, so 0.8 becomes 0.8 rather than the
		// binary expansion of the double.
		this.coverageThreshold.set(BigDecimal.valueOf(value));
	}

	/**
	 * Null or empty input leaves the set unchanged. Otherwise the current set is read eagerly,
	 * which resolves the convention, and replaced with a copy minus the given entries. After that
	 * the default list no longer applies.
	 */
	public SpringQuickstartExtension disable(Convention... conventions) {
		if (conventions == null || conventions.length == 0) {
			return this;
		}
		// EnumSet.copyOf works here because the list is known to be non-empty, and copyOf on an
		// empty Collection that is not an EnumSet throws.
		var toRemove = EnumSet.copyOf(Arrays.asList(conventions));
		var remaining = EnumSet.noneOf(Convention.class);
		remaining.addAll(this.enabled.get());
		remaining.removeAll(toRemove);
		this.enabled.set(remaining);
		return this;
	}

	/**
	 * Adds lazily to the property, and null or empty input is a no-op. Duplicates collapse because
	 * the property is a set.
	 */
	public SpringQuickstartExtension enable(Convention... conventions) {
		if (conventions != null && conventions.length > 0) {
			this.enabled.addAll(Arrays.asList(conventions));
		}
		return this;
	}

	/**
	 * @see #getCoverageThreshold()
	 */
	public ListProperty<String> getCoverageExclusion() {
		return coverageExclusion;
	}

	/**
	 * Minimum acceptable test coverage ratio for unit tests.
	 *
	 * <p>For example, {@code 0.9} means unit test coverage must be at least 90%, while
	 * {@code 1.0} means unit test coverage must be 100%.
	 *
	 * <p>Defaults to {@code DEFAULT_TEST_COVERAGE}. Override in {@code build.gradle}:
	 *
	 * <pre>
	 * spring {
	 *     coverageThreshold.set(0.8) // minimum 80% unit test coverage
	 * }
	 * </pre>
	 */
	public Property<BigDecimal> getCoverageThreshold() {
		return coverageThreshold;
	}

	/**
	 * Set of {@link Convention conventions} applied to the project.
	 *
	 * <p>Defaults to {@code DEFAULT_ENABLED_CONVENTIONS}. Override in {@code build.gradle} to
	 * add/remove entries:
	 *
	 * <pre>
	 * spring {
	 *     enable(Convention.PMD)
	 *     disable(Convention.LOMBOK)
	 * }
	 * </pre>
	 */
	public SetProperty<Convention> getEnabled() {
		return enabled;
	}

	/**
	 * Integration test source directory.
	 *
	 * <p>Defaults to {@code DEFAULT_INTEGRATION_TEST_DIR}.
	 */
	public DirectoryProperty getIntegrationTestDir() {
		return integrationTestDir;
	}

	/**
	 * Target Java language/toolchain version. Defaults to Java 21.
	 */
	public Property<JavaVersion> getJavaVersion() {
		return javaVersion;
	}

	/**
	 * Ktfmt version used by the convention.
	 */
	public Property<String> getKtfmtVersion() {
		return ktfmtVersion;
	}

	/**
	 * Lombok version used by the convention.
	 */
	public Property<String> getLombokVersion() {
		return lombokVersion;
	}

	/**
	 * Compiler arguments passed to the MapStruct annotation processor. Defaults to
	 * {@code DEFAULT_MAPSTRUCT_COMPILE_ARGS}.
	 */
	public ListProperty<String> getMapstructCompileArgs() {
		return mapstructCompileArgs;
	}

	/**
	 * Lombok MapStruct binding version used by the MapStruct convention plugins.
	 */
	public Property<String> getMapstructLombokBindingVersion() {
		return mapstructLombokBindingVersion;
	}

	/**
	 * MapStruct Spring Extensions version used by the MapStruct convention plugins.
	 */
	public Property<String> getMapstructSpringExtensionsVersion() {
		return mapstructSpringExtensionsVersion;
	}

	/**
	 * MapStruct core version used by the MapStruct convention plugins.
	 */
	public Property<String> getMapstructVersion() {
		return mapstructVersion;
	}

	/**
	 * PMD rule priority threshold. Defaults to <code>3</code>:
	 *
	 * <pre>
	 * spring {
	 *     pmdRulesMinPriority.set(1)
	 * }
	 * </pre>
	 */
	public Property<Integer> getPmdRulesMinPriority() {
		return pmdRulesMinPriority;
	}

	/**
	 * PMD version used by the convention.
	 */
	public Property<String> getPmdToolVersion() {
		return pmdToolVersion;
	}

	/**
	 * Prettier version used by the convention.
	 */
	public Property<String> getPrettierVersion() {
		return prettierVersion;
	}

	/**
	 * Target repository type.
	 */
	public Property<RepositoryType> getRepoType() {
		return repoType;
	}

	/**
	 * Unit test source directory. Defaults to {@code DEFAULT_UNIT_TEST_DIR}.
	 */
	public DirectoryProperty getUnitTestDir() {
		return unitTestDir;
	}

	/**
	 * Whether Spring Quickstart conventions should emit verbose progress logs at
	 * {@link org.gradle.api.logging.LogLevel#LIFECYCLE} instead of the default quiet
	 * {@link org.gradle.api.logging.LogLevel#INFO} progress lines.
	 *
	 * <p>Verbose mode does not enable Gradle's own {@code --info} logs. Use
	 * {@code -Pspring.verbose=true} for a one-off command. Defaults to {@code false}.
	 */
	public Property<Boolean> getVerbose() {
		return verbose;
	}
}
