/*
 * Empty abstract base class; it declares no fields or methods.
 */
package com.ralronia.aegis.cast.internal;

public abstract class CastEventBase {}
