/*
 * Empty abstract base, no members, so extending it adds no behaviour.
 */
package com.ralronia.aegis.cast.internal;

public abstract class CastSessionBase {}
