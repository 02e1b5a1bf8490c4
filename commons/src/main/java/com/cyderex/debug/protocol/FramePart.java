package com.cyderex.debug.protocol;

/** A stack frame; previousId is the id the frame had before (for frames that moved on). */
public class FramePart extends AbstractDebugPart {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String previousId;
	private final String name;
	private final LocationPart location;

	public FramePart(String id, String previousId, String name, LocationPart location) {
		this.id = id;
		this.previousId = previousId;
		this.name = name;
		this.location = location;
	}

	public String getId() {
		return id;
	}

	public String getPreviousId() {
		return previousId;
	}

	public String getName() {
		return name;
	}

	public LocationPart getLocation() {
		return location;
	}
}
