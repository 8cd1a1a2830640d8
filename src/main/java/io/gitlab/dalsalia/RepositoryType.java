package io.gitlab.dalsalia;

/**
 * High-level type of the Spring Boot repository SpringQuickstart configures. Used by {@code RepoTypeConvention} to apply
 * type-specific rules. LIBRARY: shared/reusable modules. APPLICATION: deployable applications (Spring Boot application
 * projects).
 */
public enum RepositoryType {

  /**
   * Values are compared by identity in the repository-type convention, so renaming a constant
   * changes what users must write in their build scripts.
   */
  LIBRARY,

  APPLICATION;
}
