package com.cyderex.commons.transform.groovy;

import groovy.lang.Closure;
import groovy.lang.Script;

import java.io.PrintWriter;

import org.codehaus.groovy.runtime.GroovyCategorySupport;
import org.dom4j.Element;

/**
 * The base class of compiled templates. Expressions are printed escaped for the output kind the
 * template chooses (setXMLOutput, setHTMLOutput, setJSONOutput, setTextOutput; text by default);
 * printRaw prints without escaping.
 */
public abstract class TemplateScript extends Script {

	private enum Output {
		TEXT, XML, JSON
	}

	private Output output = Output.TEXT;

	/** The body of the template (the compiler puts the script body in this method). */
	public abstract Object runTemplate();

	/** Runs the template with element["name"] reading attributes. */
	@Override
	public Object run() {
		return GroovyCategorySupport.use(ElementCategory.class, new Closure<Object>(this) {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unused")
			public Object doCall() {
				return runTemplate();
			}
		});
	}

	private PrintWriter out() {
		return (PrintWriter) getBinding().getVariable("out");
	}

	public void setTextOutput() {
		output = Output.TEXT;
	}

	public void setXMLOutput() {
		output = Output.XML;
	}

	public void setHTMLOutput() {
		output = Output.XML;
	}

	public void setJSONOutput() {
		output = Output.JSON;
	}

	public void printRaw(Object value) {
		out().print(value);
	}

	/** Prints the value of a template expression, escaped for the output kind. */
	public void printExpression(Object value) {
		String text = String.valueOf(value);
		switch (output) {
		case XML:
			text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			break;
		case JSON:
			text = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
					.replace("\t", "\\t");
			break;
		default:
			break;
		}
		out().print(text);
	}

	/** Lets templates read attributes as element["name"] (or element["@name"]). */
	public static final class ElementCategory {
		private ElementCategory() {
		}

		public static String getAt(Element self, String name) {
			return self.attributeValue(name.startsWith("@") ? name.substring(1) : name);
		}
	}
}
