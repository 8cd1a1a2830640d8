/*
 * Builds PluginDependency values for Lombok, MapStruct and the MapStruct Spring extensions. Each
 * factory pairs a Gradle configuration name with a group:name:version notation made from a group
 * constant, a fixed artifact name and the caller's version. Each one goes through
 * PluginDependency.of, which splits the notation back into three parts, so a version containing a
 * colon makes it throw.
 */
package io.gitlab.dalsalia.dependency;

public final class Dependencies {

	private static final String MAPSTRUCT_GROUP = "org.mapstruct";
	private static final String MAPSTRUCT_SPRING_EXTENSIONS_GROUP = "org.mapstruct.extensions.spring";
	private static final String LOMBOK_GROUP = "org.projectlombok";

	/**
	 * The same Lombok notation is offered under compileOnly, annotationProcessor, testCompileOnly
	 * and testAnnotationProcessor. The compile-only entries put it on the compile classpath, while
	 * the processor entries let it run during compilation.
	 */
	public static PluginDependency lombok(String version) {
		return PluginDependency.of("compileOnly", "%s:lombok:%s".formatted(LOMBOK_GROUP, version));
	}

	public static PluginDependency lombokMapstructBinding(String version) {
		return PluginDependency.of("annotationProcessor",
				"%s:lombok-mapstruct-binding:%s".formatted(LOMBOK_GROUP, version));
	}

	public static PluginDependency lombokProcessor(String version) {
		return PluginDependency.of("annotationProcessor",
				"%s:lombok:%s".formatted(LOMBOK_GROUP, version));
	}

	public static PluginDependency lombokProcessorTest(String version) {
		return PluginDependency.of("testAnnotationProcessor",
				"%s:lombok:%s".formatted(LOMBOK_GROUP, version));
	}

	public static PluginDependency lombokTest(String version) {
		return PluginDependency.of("testCompileOnly", "%s:lombok:%s".formatted(LOMBOK_GROUP, version));
	}

	public static PluginDependency mapstruct(String version) {
		return PluginDependency.of("implementation",
				"%s:mapstruct:%s".formatted(MAPSTRUCT_GROUP, version));
	}

	public static PluginDependency mapstructProcessor(String version) {
		return PluginDependency.of("annotationProcessor",
				"%s:mapstruct-processor:%s".formatted(MAPSTRUCT_GROUP, version));
	}

	/**
	 * The spring-annotations artifact goes to implementation, while its spring-extensions sibling
	 * is an annotation processor.
	 */
	public static PluginDependency mapstructSpringAnnotations(String version) {
		return PluginDependency.of("implementation",
				"%s:mapstruct-spring-annotations:%s".formatted(MAPSTRUCT_SPRING_EXTENSIONS_GROUP, version));
	}

	public static PluginDependency mapstructSpringExtensions(String version) {
		return PluginDependency.of("annotationProcessor",
				"%s:mapstruct-spring-extensions:%s".formatted(MAPSTRUCT_SPRING_EXTENSIONS_GROUP, version));
	}

	/**
	 * The private constructor leaves only the static factories.
	 */
	private Dependencies() {
		// Do Nothing
	}

}
