package com.cyderex.model.query.layout;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

/**
 * A custom location declared by a page layout: its name and where the IDE shows it.
 */
public class LocationInfo {

	/** Where the IDE draws a custom location relative to the page grid. */
	public enum IdePosition {
		TOP, BOTTOM, LEFT, RIGHT
	}

	private final String name;
	private final IdePosition idePosition;

	public LocationInfo(String name, IdePosition idePosition) {
		this.name = name;
		this.idePosition = idePosition;
	}

	public String getName() {
		return name;
	}

	public Optional<IdePosition> getIdePosition() {
		return Optional.fromNullable(idePosition);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocationInfo && Objects.equal(name, ((LocationInfo) obj).name)
				&& idePosition == ((LocationInfo) obj).idePosition;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name, idePosition);
	}

	@Override
	public String toString() {
		return name + (idePosition == null ? "" : "@" + idePosition);
	}
}
