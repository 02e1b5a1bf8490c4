package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

/**
 * Helper to work with layout fragments.
 */
public final class LayoutFragmentHelper {
	
	/**
	 * A supported layout fragment type.
	 */
	public enum LayoutFragmentType {
		
		/*
		 * ###################################
		 * # Supported layout fragment types #
		 * ###################################
		 */

		APPLICATION_NAME("applicationName"),
		SCREEN_TITLE("screenTitle")
		;
		
		/**
		 * A constructor of an enum cannot touch that enum's own static fields, so the lookup map
		 * lives in the outer class. Values must be non-empty and unique across constants.
		 */
		private LayoutFragmentType(String value) {
			this.value = value;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
			Preconditions.checkState(!LAYOUT_FRAGMENT_TYPE_BY_VALUE.containsKey(value)); // If fails then a layout type has same value of an existing layout type.
			Preconditions.checkState(!LAYOUT_FRAGMENT_TYPE_BY_VALUE.containsValue(this)); // If fails then a layout type is repeated.
			LAYOUT_FRAGMENT_TYPE_BY_VALUE.put(value, this);
		}
		
		/**
		 * Returns null for a value no constant has.
		 */
		public static LayoutFragmentType getByValue(String value) {
			return LAYOUT_FRAGMENT_TYPE_BY_VALUE.get(value);
		}
		
		public final String value;

	}
	
	/**
	 * This {@link Map} will contain each supported {@link LayoutFragmentType} mapped by its {@link LayoutFragmentType#value}.
	 * This way we can easy access a {@link LayoutFragmentType} by its {@link LayoutFragmentType#value}.
	 */
	private static final Map<String, LayoutFragmentType> LAYOUT_FRAGMENT_TYPE_BY_VALUE = Maps.newHashMap();

	
	/**
	 * Built on first request for a mobile project and then reused.
	 */
	private static Collection<LayoutFragmentType> MOBILE_LAYOUT_FRAGMENT_TYPES = null;

	private LayoutFragmentHelper() {
		// Can't be instantiated.
	}

	/**
	 * @see #getAvailableLayoutFragmentTypes(IProject)
	 * @param rootElement An element of a project.
	 * @return see {@link #getAvailableLayoutFragmentTypes(IProject)}.
	 */
	public static Collection<LayoutFragmentType> getAvailableLayoutFragmentTypes(
			@Nonnull IMFRootElement rootElement) {
		Preconditions.checkNotNull(rootElement);
		// The project is the one owning the file that holds the root element.
		final IProject prj = MFPlugin.getDefault().getFile(rootElement).getProject();
		return getAvailableLayoutFragmentTypes(prj);
	}
	
	/**
	 * Returns all supported {@link LayoutFragmentType} for the given {@link IProject}.
	 * @param project a project.
	 * @return an unmodifiable {@link Collection} that contains zero, one or many {@link LayoutFragmentType} supported for the given {@link IProject}.
	 * @throws NullPointerException if project is null.
	 * @see LayoutFragmentType
	 */
	public static Collection<LayoutFragmentType> getAvailableLayoutFragmentTypes(
			@Nonnull IProject project) {
		
		Preconditions.checkNotNull(project);
		
		// Only projects with the mobile nature support layout fragments; all others get an empty,
		// unmodifiable set.
		if(ProjectNatures.hasNature(project, MobileNature.ID)) {
		
			if(MOBILE_LAYOUT_FRAGMENT_TYPES == null)
				MOBILE_LAYOUT_FRAGMENT_TYPES = Collections.unmodifiableList(Lists.newArrayList(LayoutFragmentType.values()));
			return MOBILE_LAYOUT_FRAGMENT_TYPES;
			
		}
		
		return Collections.emptySet();
		
	}
	
}
