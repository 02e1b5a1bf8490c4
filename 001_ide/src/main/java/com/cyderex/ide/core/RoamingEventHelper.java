/*
 * Supplies the roaming event descriptors a project may use: projects with the mobile nature get
 * the back and home descriptors, and every other project gets none. The descriptor list and a
 * lookup table keyed by event type are built once, when the class loads, and are shared by every
 * caller.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

public final class RoamingEventHelper {
	private static final Collection<? extends IRoamingEventDescriptor> MOBILE_ROAMING_EVENT_DESRIPTORS = ImmutableList
			.of(BackRoamingEventDescriptor.INSTANCE,
					HomeRoamingEventDescriptor.INSTANCE);
	private static final Map<String, IRoamingEventDescriptor> MOBILE_ROAMING_EVENT_DESCRIPTOR_BY_TYPE;
	static {
		Map<String, IRoamingEventDescriptor> temp = Maps.newHashMap();
		Set<String> names = Sets.newHashSet();
		// Class loading fails with IllegalStateException if two descriptors share an event type or
		// a name, which keeps the by-type lookup one-to-one.
		for (IRoamingEventDescriptor roamingEventDescriptor : MOBILE_ROAMING_EVENT_DESRIPTORS) {
			Preconditions.checkState(!temp.containsKey(roamingEventDescriptor
					.getEventType()));
			temp.put(roamingEventDescriptor.getEventType(),
					roamingEventDescriptor);
			Preconditions.checkState(!names.contains(roamingEventDescriptor
					.getName()));
			names.add(roamingEventDescriptor.getName());
		}
		// Wrapped as unmodifiable so callers cannot alter the shared lookup.
		MOBILE_ROAMING_EVENT_DESCRIPTOR_BY_TYPE = Collections
				.unmodifiableMap(temp);

	}

	private RoamingEventHelper() {
	}

	public static Collection<? extends IRoamingEventDescriptor> getAvailableRoamingEventDescriptors(
			@Nonnull IMFRootElement rootElement) {
		Preconditions.checkNotNull(rootElement);
		// Resolves the root element to its file's project, then defers to the project overload.
		IProject prj = MFPlugin.getDefault().getFile(rootElement).getProject();
		return getAvailableRoamingEventDescriptors(prj);
	}

	public static Collection<? extends IRoamingEventDescriptor> getAvailableRoamingEventDescriptors(
			@Nonnull IProject project) {
		Preconditions.checkNotNull(project);

		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return MOBILE_ROAMING_EVENT_DESRIPTORS;
		}
		return Collections.emptySet();
	}

	public static IRoamingEventDescriptor getRoamingEventDescriptorByType(
			String eventType, @Nonnull IProject project) {
		// Unlike the overloads above, a null project returns null instead of failing, and an
		// unknown event type also gives null.
		if (project == null) {
			return null;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return MOBILE_ROAMING_EVENT_DESCRIPTOR_BY_TYPE.get(eventType);
		}
		return null;
	}
}
