/*
 * Declares an empty abstract type with no members or behaviour.
 */
package com.ralronia.aegis.ui.view;

public abstract class AbstractViewBase {

}
