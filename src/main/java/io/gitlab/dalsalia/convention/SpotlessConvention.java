package io.gitlab.dalsalia.convention;

import com.diffplug.gradle.spotless.SpotlessExtension;
import com.diffplug.gradle.spotless.SpotlessPlugin;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.LogUtils;

import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

/**
 * Applies and configures the Spotless plugin to enforce formatting standards across the project.
 *
 * <p>This class centralizes formatting rules for Java, Kotlin Gradle scripts and YAML files,
 * integrating plugins like Google Java Format, ktfmt, and Prettier.
 */
public final class SpotlessConvention {
    private static final Logger LOGGER = Logging.getLogger(SpotlessConvention.class);

    /**
     * Applies the Spotless plugin and configures formatting for Java, Kotlin Gradle scripts, and YAML files.
     *
     * <p>Sets formatting rules for each file type and excludes common build directories and generated files from
     * formatting.
     *
     * @param project The Gradle project on which Spotless should be configured.
     */
    public static void configure(Project project, SpringQuickstartExtension devkit) {
        if (!devkit.getEnabled().get().contains(Convention.SPOTLESS)) {
            return;
        }
        LogUtils.header(LOGGER, "Applying Spotless convention");

        project.getPluginManager().apply(SpotlessPlugin.class);
        final SpotlessExtension spotless = project.getExtensions().getByType(SpotlessExtension.class);

        final String ktfmtVersion = devkit.getKtfmtVersion().get();
        final String prettierVersion = devkit.getPrettierVersion().get();
        // This is resolved once, eagerly, as an absolute path. A build directory changed after
        // this point is not reflected in the kotlinGradle exclusion.
        final String buildDir =
                project.getLayout().getBuildDirectory().get().getAsFile().getAbsolutePath();

        // Java formatting
        spotless.java(java -> {
            java.importOrder();
            java.removeUnusedImports();
            java.forbidWildcardImports();
            java.forbidModuleImports();
            java.cleanthat();
            java.eclipse().sortMembersEnabled(true)
                    .sortMembersOrder("SF,SI,SM,F,I,C,M,T")
                    .sortMembersVisibilityOrderEnabled(true)
                    .sortMembersVisibilityOrder("B,R,D,V");
            java.googleJavaFormat();
            java.formatAnnotations();
            // Only files under src are targeted. Build and generated output are excluded even when
            // nested there.
            java.target("src/**/*.java");
            java.targetExclude("**/build/**", "**/generated/**");
        });

        // Gradle Kotlin Formatting
        spotless.kotlinGradle(kotlinGradle -> {
            // Unlike the relative globs used for Java and YAML, this exclusion is an absolute path
            // under the current project's build directory.
            final String buildKotlinGlob = buildDir + "/**/*.gradle.kts";
            kotlinGradle.targetExclude(buildKotlinGlob);
            kotlinGradle.ktfmt(ktfmtVersion).googleStyle();
        });

        spotless.yaml(yaml -> {
            // These globs cover the whole project tree, which is why node_modules must be excluded
            // below.
            yaml.target("**/*.yml", "**/*.yaml");
            yaml.targetExclude("**/build/**", "**/generated/**", "**/node_modules/**");
            // Map.ofEntries is immutable and throws on duplicate keys or null values, so a bad
            // entry fails during configuration.
            final Map<String, Object> prettierConfig = Map.ofEntries(
                    Map.entry("tabWidth", 2),
                    Map.entry("useTabs", false),
                    Map.entry("printWidth", 120),
                    Map.entry("singleQuote", true),
                    Map.entry("trailingComma", "all"),
                    Map.entry("semi", true),
                    Map.entry("quoteProps", "as-needed"),
                    Map.entry("proseWrap", "always"),
                    Map.entry("endOfLine", "lf"));

            yaml.prettier(prettierVersion).config(prettierConfig);
        });
    }

    private SpotlessConvention() {}
}
