/*
 * Holds the delimiters used when a template is printed: script blocks default to <% and %>, and
 * expressions to <%= and %>. setDelimiters replaces all four at once, and the getters return the
 * current values; nothing here checks or parses them.
 */
package com.cyderex.commons.transform.groovy;

/**
 * The delimiters of script blocks and expressions when a template is printed.
 */
public class GroovyTemplateFormat {

	private String startScript = "<%";
	private String endScript = "%>";
	private String startExpression = "<%=";
	private String endExpression = "%>";

	public void setDelimiters(String startScript, String endScript, String startExpression, String endExpression) {
		this.startScript = startScript;
		this.endScript = endScript;
		this.startExpression = startExpression;
		this.endExpression = endExpression;
	}

	public String getStartScript() {
		return startScript;
	}

	public String getEndScript() {
		return endScript;
	}

	public String getStartExpression() {
		return startExpression;
	}

	public String getEndExpression() {
		return endExpression;
	}
}
