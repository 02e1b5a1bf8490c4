package com.cyderex.commons.mf.modeldoc.modes;

/**
 * What the front matter of a documentation shows (title, author, company, logo), and whether it
 * is generated in bulk (without a user interface).
 */
public class GenerationDocInfo {

	private String title = "";
	private String author = "";
	private String companyName = "";
	private String logoFilePath = "";
	private final boolean bulk;

	public GenerationDocInfo(boolean bulk) {
		this.bulk = bulk;
	}

	public boolean isBulk() {
		return bulk;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getLogoFilePath() {
		return logoFilePath;
	}

	public void setLogoFilePath(String logoFilePath) {
		this.logoFilePath = logoFilePath;
	}
}
