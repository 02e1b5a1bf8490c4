package com.cyderex.generator.contributors;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.model.query.Context;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Finds problems in a model before generation. Detectors are run in turn, each one only when
 * it is enabled for the context.
 */
public abstract class AbstractProblemsDetector {

	public abstract boolean isEnabled(Context context);

	/** The name shown while the detector runs. */
	public abstract String getTaskName();

	public abstract List<Warning> detect(Context context);

	/**
	 * The warnings of the detectors the parts register (extension point
	 * com.cyderex.commons.mf.ui.contributors), run in turn on the context, each one when enabled for it.
	 */
	public static List<Warning> detectAll(Context context) {
		List<Warning> warnings = new ArrayList<Warning>();
		for (AbstractProblemsDetector detector : MFUIPlugin.getMFUIContributorsByType(AbstractProblemsDetector.class)) {
			if (detector.isEnabled(context)) {
				warnings.addAll(detector.detect(context));
			}
		}
		return warnings;
	}

	/** "name [id]". */
	protected String getNameAndId(Element element) {
		return element.valueOf("@name") + " [" + element.valueOf("@id") + "]";
	}

	/** The name, or the id when the name is blank. */
	protected String getNameOrId(Element element) {
		String name = element.valueOf("@name");
		return name.trim().length() > 0 ? name : element.valueOf("@id");
	}
}
