package io.gitlab.dalsalia;

/**
 * Default version strings SpringQuickstart uses for its plugin dependencies.
 */
public final class Versions {

  //  Lombok
  public static final String LOMBOK = "1.18.44";

  //  MapStruct
  /** lombok-mapstruct-binding version. */
  public static final String MAPSTRUCT_LOMBOK_BINDING = "0.2.0";

  /** mapstruct-spring-* (annotations + extensions) version. */
  public static final String MAPSTRUCT_SPRING_EXTENSIONS = "2.0.0";

  public static final String MAPSTRUCT = "1.7.0.Beta1";
  //  PMD
  public static final String PMD = "7.23.0";
  /** Prettier version. */
  public static final String PRETTIER = "3.8.3";

  //  Spotless / ktfmt
  public static final String KTFMT = "0.61";

  /**
   * Holds only constants and is never instantiated.
   */
  private Versions() {
  }
}
