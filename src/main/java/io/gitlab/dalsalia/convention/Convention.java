package io.gitlab.dalsalia.convention;

/** SpringQuickstart conventions that participate in the {@code spring.enabled} per-convention gate. */
public enum Convention {

  /**
   * These names are matched against spring.enabled, and a convention missing from that set is a
   * no-op.
   */
  JACOCO,

  MAPSTRUCT,

  PMD,

  SPOTLESS,

  LOMBOK;
}
