/*
 * Update strategy for conditional visibility elements that adds nothing to the inherited
 * AbstractWebMLUpdateStrategy behavior.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.IConditionalVisibility;

public final class ConditionalVisibilityUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IConditionalVisibility> {
}
