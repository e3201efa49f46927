/*
 * Declares an empty final class that has no fields or methods.
 */
package com.jaltebex.mikecelular;

public final class MainActivity$$ExternalSyntheticBackport0 {}
