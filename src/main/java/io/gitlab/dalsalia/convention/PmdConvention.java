package io.gitlab.dalsalia.convention;

import io.gitlab.dalsalia.extension.SpringQuickstartExtension;
import io.gitlab.dalsalia.util.ConcurrencyUtils;
import io.gitlab.dalsalia.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.gradle.api.GradleException;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.quality.PmdExtension;
import org.gradle.api.plugins.quality.PmdPlugin;
import org.gradle.api.resources.TextResource;

/**
 * Applies and configures the PMD code analysis tool for the project.
 *
 * <p>This class encapsulates the setup, configuration, and validation of the PMD plugin, driven by the Devkit
 * extension settings.
 */
public final class PmdConvention {
    private static final Logger LOGGER = Logging.getLogger(PmdConvention.class);

    /**
     * Path to the centralized PMD ruleset XML file, which defines the rules applied by the PMD tool.
     *
     * <p>This file is expected to be present within the plugin's resources and is necessary for custom rule
     * configuration.
     */
    public static final String RULESET_RESOURCE_PATH = "io/gitlab/dalsalia/pmd/rulesets.xml";

    /** Minimum allowed priority level for PMD rules; priority levels are enforced within this range. */
    public static final int PMD_MIN_PRIORITY_LOWER_BOUND = 1;
    /** Maximum allowed priority level for PMD rules; defines the highest allowed rule priority. */
    public static final int PMD_MIN_PRIORITY_UPPER_BOUND = 5;

    /**
     * Configures PMD as part of the Spring Quickstart plugin setup.
     *
     * <p>This method applies the PMD plugin to the Gradle project, configures its settings (such as ruleset
     * configuration and minimum priority), and adjusts settings based on the Quickstart extension properties. Throws an
     * {@link InvalidUserDataException} if the minimum priority level is configured outside the valid range.
     *
     * @param project The Gradle project to configure PMD on.
     */
    public static void configure(Project project, SpringQuickstartExtension devkit) {
        // This check runs before the priority check, so an out-of-range priority is ignored while
        // PMD is not enabled.
        if (!devkit.getEnabled().get().contains(Convention.PMD)) {
            return;
        }
        final int minPriority = devkit.getPmdRulesMinPriority().get();

        // The bounds are inclusive: 1 and 5 pass, 0 and 6 fail. The check throws before the PMD
        // plugin is applied, so the project is left untouched.
        if (minPriority < PMD_MIN_PRIORITY_LOWER_BOUND || minPriority > PMD_MIN_PRIORITY_UPPER_BOUND) {
            throw new InvalidUserDataException(
                    "spring: pmdRulesMinPriority must be between %d and %d (inclusive), but was %d."
                            .formatted(PMD_MIN_PRIORITY_LOWER_BOUND, PMD_MIN_PRIORITY_UPPER_BOUND, minPriority));
        }

        final boolean verbose = LogUtils.isVerbose(project, devkit);
        LogUtils.header(LOGGER, "Applying PMD convention");

        // The plugin must be applied before getByType, because PmdExtension exists only once
        // PmdPlugin has registered it.
        project.getPluginManager().apply(PmdPlugin.class);
        final PmdExtension pmd = project.getExtensions().getByType(PmdExtension.class);

        pmd.setConsoleOutput(true);

        pmd.getIncrementalAnalysis().set(true);
        pmd.getThreads().set(ConcurrencyUtils.halfAvailableProcessors());
        pmd.setToolVersion(devkit.getPmdToolVersion().get());
        pmd.getRulesMinimumPriority().set(minPriority);

        final String rulesetXml = readRulesetXml();
        // The ruleset is loaded from the plugin's own classpath and passed in as inline text, so
        // it does not depend on any file in the consuming project.
        final TextResource ruleSetConfig = project.getResources().getText().fromString(rulesetXml);
        pmd.setRuleSetConfig(ruleSetConfig);

        // Clear the rule sets so that only the inline ruleSetConfig applies.
        pmd.setRuleSets(Collections.emptyList());

        // This logs the value read back from the extension, confirming what was actually stored
        // rather than the local variable.
        LogUtils.detail(LOGGER, verbose, "- rulesMinPriority: {}", pmd.getRulesMinimumPriority().get());
    }

    /**
     * Reads the content of the PMD ruleset XML file.
     *
     * <p>Loads the XML ruleset configuration from the specified {@link #RULESET_RESOURCE_PATH} for use in PMD
     * configuration. Throws a {@link GradleException} if the file cannot be found or read.
     *
     * @return The XML content of the PMD ruleset file as a {@link String}.
     * @throws GradleException If the PMD ruleset file cannot be located or read.
     */
    private static String readRulesetXml() {
        // getResource returns null instead of throwing when the path is absent, hence the explicit
        // check below.
        final URL rulesetUrl = PmdConvention.class.getClassLoader().getResource(RULESET_RESOURCE_PATH);
        if (rulesetUrl == null) {
            throw new GradleException("Missing Devkit PMD ruleset on classpath: " + RULESET_RESOURCE_PATH);
        }
        // Try-with-resources closes the stream even when reading fails. The bytes are always
        // decoded as UTF-8, whatever the platform default is.
        try (InputStream in = rulesetUrl.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GradleException("Failed to read Devkit PMD ruleset: " + rulesetUrl, e);
        }
    }

    private PmdConvention() {}
}
