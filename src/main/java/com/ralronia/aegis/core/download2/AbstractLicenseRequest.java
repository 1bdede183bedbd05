/*
 * Abstract base type that declares no fields or methods of its own.
 */
package com.ralronia.aegis.core.download2;

public abstract class AbstractLicenseRequest {
}
