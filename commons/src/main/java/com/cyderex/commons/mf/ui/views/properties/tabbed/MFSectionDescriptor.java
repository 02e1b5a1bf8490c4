package com.cyderex.commons.mf.ui.views.properties.tabbed;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.MFBulkPropertySectionFilter;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A property section of the MF model editors, read from a propertySection element of the
 * org.eclipse.ui.views.properties.tabbed.propertySections extension (id, tab, class, filter,
 * afterSection, enablesFor and input types). It applies to a selection of model elements (or
 * edit parts of them) that are all of an input type and that its filter accepts; an
 * {@link MFBulkPropertySectionFilter} gets the whole selection and this descriptor.
 */
public class MFSectionDescriptor implements ISectionDescriptor {

	private final IConfigurationElement config;

	private final IFilter filter;

	private final List<String> inputTypes = new ArrayList<String>();

	private final int enablesFor;

	public MFSectionDescriptor(IConfigurationElement config) throws CoreException {
		this.config = config;
		this.filter = config.getAttribute("filter") == null ? null
				: (IFilter) config.createExecutableExtension("filter");
		for (IConfigurationElement input : config.getChildren("input")) {
			inputTypes.add(input.getAttribute("type"));
		}
		String e = config.getAttribute("enablesFor");
		this.enablesFor = e == null ? ENABLES_FOR_ANY : Integer.parseInt(e);
	}

	@Override
	public String getId() {
		return config.getAttribute("id");
	}

	@Override
	public IFilter getFilter() {
		return filter;
	}

	@Override
	public List<String> getInputTypes() {
		return Collections.unmodifiableList(inputTypes);
	}

	/** A new section each time: the page creates one per tab it shows. */
	@Override
	public ISection getSectionClass() {
		try {
			return (ISection) config.createExecutableExtension("class");
		} catch (CoreException e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	public String getTargetTab() {
		return config.getAttribute("tab");
	}

	@Override
	public int getEnablesFor() {
		return enablesFor;
	}

	@Override
	public String getAfterSection() {
		String after = config.getAttribute("afterSection");
		return after == null ? TOP : after;
	}

	@Override
	public boolean appliesTo(IWorkbenchPart part, ISelection selection) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return false;
		}
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (enablesFor != ENABLES_FOR_ANY && sel.size() != enablesFor) {
			return false;
		}
		List<IMFElement> models = new ArrayList<IMFElement>();
		for (Iterator<?> it = sel.iterator(); it.hasNext();) {
			IMFElement model = MFPropertySection.toModel(it.next());
			if (model == null || !isOfInputType(model)) {
				return false;
			}
			models.add(model);
		}
		if (filter instanceof MFBulkPropertySectionFilter) {
			return ((MFBulkPropertySectionFilter) filter).evaluate(models, this);
		}
		if (filter != null) {
			for (Iterator<?> it = sel.iterator(); it.hasNext();) {
				if (!filter.select(it.next())) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whether the model's class, a superclass or an interface of them is an input type; any model without types. */
	private boolean isOfInputType(IMFElement model) {
		if (inputTypes.isEmpty()) {
			return true;
		}
		Set<String> names = new HashSet<String>();
		for (Class<?> c = model.getClass(); c != null; c = c.getSuperclass()) {
			collect(c, names);
		}
		for (String type : inputTypes) {
			if (names.contains(type)) {
				return true;
			}
		}
		return false;
	}

	private static void collect(Class<?> c, Set<String> names) {
		if (names.add(c.getName())) {
			for (Class<?> i : c.getInterfaces()) {
				collect(i, names);
			}
		}
	}
}
