package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Span;
import com.google.common.base.Objects;

import java.io.File;

/**
 * A failure while evaluating a template: its description, the template file and the place in it
 * (either may be null).
 */
public class EvaluateProblem {

	private final String description;
	private final File file;
	private final Span location;

	public EvaluateProblem(String description, File file, Span location) {
		this.description = description;
		this.file = file;
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public File getFile() {
		return file;
	}

	public Span getLocation() {
		return location;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EvaluateProblem)) {
			return false;
		}
		EvaluateProblem p = (EvaluateProblem) obj;
		return Objects.equal(description, p.description) && Objects.equal(file, p.file)
				&& Objects.equal(location, p.location);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(description, file, location);
	}
}
