/*
 * Empty abstract base class with nothing for subclasses to inherit.
 */
package com.ralronia.aegis.cast.internal;

public abstract class CastStateBase {}
