package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebMLElement;

import java.util.Comparator;

import org.eclipse.core.resources.IProject;

/**
 * Orders elements by their label text, ignoring case.
 */
public class WebMLCaseInsensitiveLabelComparator implements Comparator<IWebMLElement> {
	public static final Comparator<IWebMLElement> INSTANCE = new WebMLCaseInsensitiveLabelComparator();
	
	private WebMLCaseInsensitiveLabelComparator() {
	}
	
	@Override
	public int compare(IWebMLElement elem1, IWebMLElement elem2) {
		return String.CASE_INSENSITIVE_ORDER.compare(WebMLElementLabelProvider.INSTANCE.getText(elem1), WebMLElementLabelProvider.INSTANCE.getText(elem2));
	}
	
	/**
	 * Projects are grouped by the first CydeRex nature they have. Projects that are null,
	 * inaccessible or have no such nature get -1 and sort first. Ties are broken by name ignoring
	 * case, with null treated as "".
	 */
	public static final Comparator<IProject> DEFAULT_PROJECT_COMPARATOR_IGNORING_CASE = new Comparator<IProject>() {
		private int getWRNatureIndex(IProject project) {
			if (project == null || !project.isAccessible()) {
				return -1;
			}
			for (int index = 0; index < CydeRexNatures.ALL_WR_NATURES.length; index++) {
				if (ProjectNatures.hasNature(project, CydeRexNatures.ALL_WR_NATURES[index])) {
					return index;
				}
			}
			return -1;
		};

		@Override
		public int compare(IProject prj1, IProject prj2) {
			int index1 = getWRNatureIndex(prj1);
			int index2 = getWRNatureIndex(prj2);
			if (index1 == index2) {
				String name1 = prj1 != null ? prj1.getName() : ""; //$NON-NLS-1$
				String name2 = prj2 != null ? prj2.getName() : ""; //$NON-NLS-1$
				return name1.compareToIgnoreCase(name2);
			}
			// Both indices lie between -1 and the nature count, so the subtraction cannot
			// overflow.
			return index1 - index2;
		}
	};
	
}
