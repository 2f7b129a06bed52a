package com.velriro;

/**
 * Generated interface used by the Application class to inject dependencies.
 *
 * <p>See {@link App_HiltComponents.SingletonC}.
 */
public interface App_GeneratedInjector {
  /**
   * Injects dependencies.
   */
  void injectApp(App app);
}
