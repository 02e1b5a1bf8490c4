/*
 * Wraps a ResourceModel as an IResourceSlot that can be turned into a string key and rebuilt from
 * that key. getFragmentKey joins a kind prefix and the resource name with a colon. fromFragmentKey
 * splits such a key at its first colon, looks the name up among a ResourcesModel's included
 * resources and rebuilds the slot. The one kind defined here, runtime content, supplies its text
 * from the resource's runtime content.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.core.resources.IResourceSlot;

import java.util.List;

public abstract class ResourceModelSlot implements IResourceSlot {

/*********************************** Factory methods ********************************/

	public static ResourceModelSlot ofRuntimeContent(ResourceModel resourceModel) {
		return new RuntimeContent(resourceModel);
	}

	/**
	 * Returns null when the part before the first colon is not the runtime-content prefix, or when
	 * the name is not among the included resources.
	 */
	public static ResourceModelSlot fromFragmentKey(String fragmentKey, ResourcesModel resourcesModel) {
		Preconditions.checkNotNull(fragmentKey);
		Preconditions.checkNotNull(resourcesModel);

		// With limit(2) only the first colon splits: "runtimeContent:a:b" gives "runtimeContent"
		// and "a:b". A resource name that contains colons therefore still round-trips.
		List<String> tokens = Lists.newArrayList(Splitter.on(":")
				.limit(2)
				.split(fragmentKey));

		// Process RuntimeContent fragment key
		if (RuntimeContent.PREFIX.equals(tokens.get(0))) {
			ResourceModel resourceModel = resourcesModel.getIncludedResourceByName(tokens.get(1));
			if (resourceModel != null) {
				return new RuntimeContent(resourceModel);
			}
		}
		return null;
	}

/**************************************** Abstract class **************************************/

	ResourceModelSlot(String prefix, ResourceModel resourceModel) {
		// Both arguments are required, and the prefix becomes the part of the fragment key before
		// the colon.
		this.prefix = Preconditions.checkNotNull(prefix);
		this.resourceModel = Preconditions.checkNotNull(resourceModel);
	}

	private final String prefix;

	protected final ResourceModel resourceModel;

/********************************** Implementation *****************************************/

	public ResourceModel getResourceModel() {
		return resourceModel;
	}

	@Override
	public final String getFragmentKey() {
		// Must stay in step with the split in fromFragmentKey: the prefix, a single colon, then
		// the resource name.
		return new StringBuilder(prefix)
				.append(":")
				.append(resourceModel.name)
				.toString();
	}

	@Override
	public final String getLabel() {
		return resourceModel.name;
	}

/************************************** Private implementations ********************************/

	private static final class RuntimeContent extends ResourceModelSlot {
		private static final String PREFIX = "runtimeContent"; //$NON-NLS-1$

		private RuntimeContent(ResourceModel resourceModel) {
			super(PREFIX, resourceModel);
		}

		@Override
		public String getTextContent() {
			// The slot holds no text of its own and reads the resource's current runtime content
			// on each call.
			return resourceModel.getRuntimeContent();
		}
	}
}
