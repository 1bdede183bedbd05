/*
 * Empty abstract base with no members; subclasses inherit nothing from it.
 */
package com.ralronia.aegis.cast.internal;

public abstract class CastDeviceBase {}
