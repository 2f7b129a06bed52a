package com.velriro;

/**
 * Root node of the generated Hilt component tree.
 */
public final class App_ComponentTreeDeps {}
