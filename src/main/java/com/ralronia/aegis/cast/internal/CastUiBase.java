/*
 * Empty abstract base; declares no state and no methods at all.
 */
package com.ralronia.aegis.cast.internal;

public abstract class CastUiBase {}
