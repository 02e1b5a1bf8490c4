/*
 * Update strategy typed on ISubPage that adds no overrides of its own.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.ISubPage;

public final class LayoutFragmentUpdateStrategy extends AbstractWebMLUpdateStrategy<ISubPage> {}
