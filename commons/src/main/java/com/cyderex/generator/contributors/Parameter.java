package com.cyderex.generator.contributors;

/**
 * A parameter a unit offers to the model (an input it takes or an output it gives), as a
 * parameter provider computes it. Two parameters are equal when their ids are.
 */
public class Parameter {

	private final String label;
	private final String id;
	private final String type;
	private final boolean required;
	private String imageName;
	private String description;

	public Parameter(String label, String id, String type, boolean required) {
		this.label = label;
		this.id = id;
		this.type = type;
		this.required = required;
	}

	public String getLabel() {
		return label;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Parameter && String.valueOf(id).equals(String.valueOf(((Parameter) obj).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

	@Override
	public String toString() {
		return label + " [" + id + "]";
	}
}
