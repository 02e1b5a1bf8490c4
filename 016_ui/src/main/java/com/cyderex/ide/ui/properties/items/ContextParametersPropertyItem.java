/*
 * Offers the web model's context parameters as choices for a parameters property, sorted
 * case-insensitively by label. When writeOnlyParameters is set, parameters whose @id is in a fixed
 * read-only set are left out. enableSorting returns false while getAvailableElements does its own
 * sort.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContextParametersPropertyItem extends AbstractParametersPropertyItem {
	private final static Set<String> READ_ONLY_PARAM_IDS = new HashSet<String>();
	static {
		READ_ONLY_PARAM_IDS.add("RunningProfileCtxParam");
	}
	private final boolean writeOnlyParameters;

	public ContextParametersPropertyItem(String attrName, String label, int externalEditorsCount) {
		// Shorthand that allows multiple selection and hides the read-only parameters.
		this(attrName, label, true, true, externalEditorsCount);
	}

	public ContextParametersPropertyItem(String attrName, String label, boolean multiple, boolean writeOnlyParameters,
			int externalEditorsCount) {
		super(attrName, label, false, multiple, externalEditorsCount, IContextParameter.class);
		this.writeOnlyParameters = writeOnlyParameters;
	}

	protected final boolean enableSorting() {
		return false;
	}

	@Override protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		// Copies the model's context parameter list, so removing entries below leaves the model's
		// own list untouched.
		List<IWebMLElement> allElements = new ArrayList<IWebMLElement>(((IWebMLElement) elem).getWebProject()
				.getWebModel().getContextParameterList());
		// excludes the read-only context parameters
		if (writeOnlyParameters) {
			for (Iterator<IWebMLElement> iterator = allElements.iterator(); iterator.hasNext();) {
				IWebMLElement element = iterator.next();
				if (READ_ONLY_PARAM_IDS.contains(element.valueOf("@id"))) {
					iterator.remove();
				}
			}
		}
		Collections.sort(allElements, WebMLCaseInsensitiveLabelComparator.INSTANCE);
		return allElements;
	}
}
