package com.velriro;

/**
 * Generated interface used to inject dependencies into {@link DiagActivity}.
 *
 * <p>See {@link App_HiltComponents.ActivityC}.
 */
public interface DiagActivity_GeneratedInjector {
  /**
   * Injects dependencies.
   */
  void injectDiagActivity(DiagActivity diagActivity);
}
