/*
 * Adds nothing of its own; all update handling is inherited.
 */
package com.cyderex.ide.core.operations;

public class LayoutLinkUpdateStrategy extends AbstractLayoutSubElementUpdateStrategy {}
