/*
 * Holds one dependency as its configuration and notation, plus the group, name and version parsed
 * from that notation.
 */
package io.gitlab.dalsalia.dependency;

public record PluginDependency(String configuration, String notation, String group, String name,
		String version) {
	public static PluginDependency of(String configuration, String notation) {
		// The -1 limit keeps trailing empty fields, so "g:n:" passes with an empty version.
		var parts = notation.split(":", -1);
		if (parts.length != 3) {
			throw new IllegalArgumentException("Invalid notation: " + notation);
		}
		return new PluginDependency(configuration, notation, parts[0], parts[1], parts[2]);
	}
}
