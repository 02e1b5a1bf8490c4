/*
 * Update strategy typed on ISubPage that adds no overrides, inheriting every hook from
 * AbstractWebMLUpdateStrategy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.ISubPage;

public final class LayoutModuleUpdateStrategy
extends AbstractWebMLUpdateStrategy<ISubPage>
{
}
