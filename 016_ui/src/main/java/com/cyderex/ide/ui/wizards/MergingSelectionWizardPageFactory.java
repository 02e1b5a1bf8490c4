/*
 * Singleton factory that wraps a merging selection part in a MergingSelectionWizardPage with no
 * title and no image.
 */
package com.cyderex.ide.ui.wizards;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

/*
 * produces the wizard page of a part
 */

final class MergingSelectionWizardPageFactory {
	
	public final static MergingSelectionWizardPageFactory INSTANCE = new MergingSelectionWizardPageFactory();
	
	private MergingSelectionWizardPageFactory() {;}
	
	public MergingSelectionWizardPage get(final IMergingSelectionPart part, final String pageName) {
		// A null part throws NullPointerException and a null or empty name throws
		// IllegalArgumentException; any part of another type gets a RuntimeException.
		checkNotNull(part);
		checkArgument(!isNullOrEmpty(pageName));
		if (part instanceof MergingElementsSelectionPart || part instanceof MergingBundlesSelectionPart) {
			return new MergingSelectionWizardPage(pageName, null, null, part);
		}
		throw new RuntimeException(new StringBuilder().append("Cannot build a wizard page for part ").append(part).toString());
	}
	
}
