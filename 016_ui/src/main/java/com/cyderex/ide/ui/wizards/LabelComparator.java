/*
 * Orders projects by the text their label provider gives, ignoring case. For example, "alpha"
 * sorts before "Beta" even though 'B' comes before 'a' in a plain comparison.
 */
package com.cyderex.ide.ui.wizards;

import java.util.Comparator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;

class LabelComparator implements Comparator<IProject>
{
	final ImportProjectFragmentsWizard.PreviewWizardPage.PreviewTreeContentProvider provider;
	private final ILabelProvider labelProvider;

	LabelComparator(ImportProjectFragmentsWizard.PreviewWizardPage.PreviewTreeContentProvider provider, ILabelProvider labelProvider)
	{
		this.provider = provider;
		this.labelProvider = labelProvider;
	}
	
	public int compare(IProject o1, IProject o2) {
		return labelProvider.getText(o1).compareToIgnoreCase(labelProvider.getText(o2));
	}
}
