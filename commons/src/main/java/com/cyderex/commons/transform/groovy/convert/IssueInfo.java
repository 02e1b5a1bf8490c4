package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * An issue found in code to convert: its title and description, the ways to resolve it (one may
 * be suggested, i.e. applied by the conversion) and hints for resolving it by hand.
 */
public final class IssueInfo {

	private final String title;
	private final String description;
	private final List<ResolutionInfo> resolutions;
	private final ResolutionInfo suggestedResolution;
	private final List<String> customResolutionHints;
	private final Object metadata;

	private IssueInfo(Builder builder) {
		this.title = builder.title;
		this.description = builder.description;
		this.resolutions = ImmutableList.copyOf(builder.resolutions);
		this.suggestedResolution = builder.suggestedResolution;
		this.customResolutionHints = ImmutableList.copyOf(builder.customResolutionHints);
		this.metadata = builder.metadata;
	}

	public static Builder builder(String title) {
		return new Builder(title);
	}

	public String getTitle() {
		return title;
	}

	public Optional<String> getDescription() {
		return Optional.fromNullable(description);
	}

	public List<ResolutionInfo> getResolutions() {
		return resolutions;
	}

	public Optional<ResolutionInfo> getSuggestedResolution() {
		return Optional.fromNullable(suggestedResolution);
	}

	public List<String> getCustomResolutionHints() {
		return customResolutionHints;
	}

	/** What the finder attached to the issue (e.g. its check family), or null. */
	public Object getMetadata() {
		return metadata;
	}

	@Override
	public String toString() {
		return title;
	}

	public static final class Builder {
		private final String title;
		private String description;
		private final List<ResolutionInfo> resolutions = Lists.newArrayList();
		private ResolutionInfo suggestedResolution;
		private final List<String> customResolutionHints = Lists.newArrayList();
		private Object metadata;

		private Builder(String title) {
			this.title = Preconditions.checkNotNull(title);
		}

		public Builder description(String text) {
			this.description = text;
			return this;
		}

		public Builder addResolution(ResolutionInfo resolution) {
			resolutions.add(Preconditions.checkNotNull(resolution));
			return this;
		}

		/** A resolution of the issue that the conversion applies; it is one of the resolutions. */
		public Builder suggestedResolution(ResolutionInfo resolution) {
			if (resolution != null && !resolutions.contains(resolution)) {
				resolutions.add(resolution);
			}
			this.suggestedResolution = resolution;
			return this;
		}

		public Builder addCustomResolutionHint(String hint) {
			customResolutionHints.add(hint);
			return this;
		}

		public Builder metadata(Object value) {
			this.metadata = value;
			return this;
		}

		public IssueInfo build() {
			return new IssueInfo(this);
		}
	}
}
