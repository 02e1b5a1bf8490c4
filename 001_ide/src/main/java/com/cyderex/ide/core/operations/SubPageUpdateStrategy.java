/*
 * Declares no members; sub-page updates use only the inherited strategy behavior.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.ide.model.ISubPage;

public final class SubPageUpdateStrategy extends AbstractWebMLUpdateStrategy<ISubPage> {

}
