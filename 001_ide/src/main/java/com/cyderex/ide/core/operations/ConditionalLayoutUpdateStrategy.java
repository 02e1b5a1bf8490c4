/*
 * Update strategy for conditional layouts that adds nothing to the inherited
 * AbstractWebMLUpdateStrategy behavior.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IConditionalLayout;

public final class ConditionalLayoutUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IConditionalLayout> {
}
