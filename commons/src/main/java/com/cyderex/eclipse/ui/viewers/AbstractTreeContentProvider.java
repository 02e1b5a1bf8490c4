package com.cyderex.eclipse.ui.viewers;

/** The same helper under the package name that older parts import. */
public abstract class AbstractTreeContentProvider extends com.cyderex.commons.eclipse.ui.viewers.AbstractTreeContentProvider {
}
