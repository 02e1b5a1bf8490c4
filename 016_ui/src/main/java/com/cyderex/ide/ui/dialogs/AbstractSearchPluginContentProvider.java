/*
 * Filters a plugin element tree for a search dialog, rooted at the projects referenced by a web
 * project. Under a plugin model, it keeps only projects for which hasChildren reports true. Under
 * a unit project, it keeps only top plugin types that are in the given set and pass the subclass's
 * isSupported check. Top plugin types are shown as leaves.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.ui.viewers.PluginElementsContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

abstract class AbstractSearchPluginContentProvider extends
		PluginElementsContentProvider {

	private final Set<? extends ITopPluginType<?, ?, ?>> fTypes;

	public AbstractSearchPluginContentProvider(IWebProject webProject,
			Set<? extends ITopPluginType<?, ?, ?>> types) {
		super(MFPlugin.getDefault().getReferencedProjects(webProject));
		fTypes = types;
	}

	@Override
	public final Object[] getChildren(final Object parentElement) {
		if (parentElement instanceof IPluginModel) {
			// The result is copied into an ArrayList because a list from Arrays.asList cannot
			// shrink, so removing through its iterator would throw UnsupportedOperationException.
			final List<Object> projects = new ArrayList<Object>(Arrays
					.asList(super.getChildren(parentElement)));
			for (Iterator<Object> i = projects.iterator(); i.hasNext();) {
				Object project = i.next();
				if (!hasChildren(project)) {
					i.remove();
				}
			}
			return projects.toArray();
		} else if (parentElement instanceof IUnitProject) {
			final List<Object> types = Lists.newArrayList();
			for (Object obj : super.getChildren(parentElement)) {
				// The set is checked first, so the cast is only reached for elements found in the
				// type set.
				if (fTypes.contains(obj)
						&& isSupported((ITopPluginType<?, ?, ?>) obj)) {
					types.add(obj);
				}

			}
			return types.toArray();
		} else if (parentElement instanceof ITopPluginType<?, ?, ?>) {
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
		return super.getChildren(parentElement);
	}

	abstract boolean isSupported(ITopPluginType<?, ?, ?> type);
}
