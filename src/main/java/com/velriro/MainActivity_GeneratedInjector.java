package com.velriro;

/**
 * Generated interface used to inject dependencies into {@link MainActivity}.
 *
 * <p>See {@link App_HiltComponents.ActivityC}.
 */
public interface MainActivity_GeneratedInjector {
  /**
   * Injects dependencies.
   */
  void injectMainActivity(MainActivity mainActivity);
}
