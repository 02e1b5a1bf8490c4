/*
 * Treats an attribute value as a space-separated list of id references, where any of them may be
 * wrapped as aggregate(ref) with a NavigationHelper.Aggregate value as the prefix. getContent,
 * updateControls and getLastIdRefsList split the raw value and strip a recognised wrapper in the
 * same way. They differ in what they do with the inner reference: getContent builds comparison
 * text, updateControls builds a display label for the Text control, and getLastIdRefsList collects
 * plain ids.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.core.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class AttributesPropertyDescriptor extends AttributePropertyDescriptor {

	public AttributesPropertyDescriptor(String id, String labelText,
			boolean enabled, String defaultValue,
			IMFCompareManager compareManager) {
		super(id, labelText, enabled, defaultValue, compareManager);
	}

	/**
	 * Gets the raw attribute value from the superclass's content.
	 */
	protected final String getIdRefs(IMFElement elem, IProject project) {
		return super.getContent(elem, project);
	}

	public final String getContent(IMFElement elem, IProject project) {
		List<String> list = new ArrayList<String>();
		String value = getIdRefs(elem, project);
		for (String s : StringUtils.split(value, ' ')) {
			NavigationHelper.Aggregate aggregate = null;
			int indexOpenBr = s.indexOf('(');
			// Checks only tokens that end with ")" and have "(" after the first character, and a
			// wrapper is stripped only when the token starts exactly with an aggregate value and
			// "("; any other token, such as "foo(x)", is kept whole.
			if (indexOpenBr > 0 && s.endsWith(")")) {
				for (NavigationHelper.Aggregate agg : NavigationHelper.Aggregate.values()) {
					String prefix = agg.value + '(';
					if (s.startsWith(prefix)) {
						aggregate = agg;
						s = StringUtils.removeStart(s, prefix);
						s = StringUtils.removeEnd(s, ")");
						break;
					}
				}
			}
			// The inner reference is resolved, then wrapped again with the aggregate's value, not
			// its label, so comparison text keeps the stored form.
			String newS = getIdRefsContent(elem, project, s, getCompareManager());
			if (aggregate != null) {
				newS = aggregate.value + "(" + newS + ")";
			}
			list.add(newS);
		}
		return StringUtils.join(list, ' ');
	}

	public void updateControls(Control controls, IMFElement elem,
			IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		List<String> list = new ArrayList<String>();
		String value = getIdRefs(elem, project);
		for (String s : StringUtils.split(value, ' ')) {
			NavigationHelper.Aggregate aggregate = null;
			int indexOpenBr = s.indexOf('(');
			if (indexOpenBr > 0 && s.endsWith(")")) {
				for (NavigationHelper.Aggregate agg : NavigationHelper.Aggregate.values()) {
					String prefix = agg.value + '(';
					if (s.startsWith(prefix)) {
						aggregate = agg;
						s = StringUtils.removeStart(s, prefix);
						s = StringUtils.removeEnd(s, ")");
						break;
					}
				}
			}
			// Resolves the reference to readable text, or "-" if that is empty, and adds the raw
			// reference in brackets; the separate rows are joined with " | ".
			String label = getCompareManager().getCompareLabelProvider()
					.getIdRefsValueAsText(elem.getRootElement(), s, project != null ? project.getProject() : null);
			label = StringUtils.defaultIfEmpty(label, "-") + " [" + s + ']';
			if (aggregate != null) {
				// The display text uses the aggregate's label, unlike getContent, which uses its
				// value.
				label = aggregate.label + '(' + label + ')';
			}
			list.add(label);
		}
		((Text) controls).setText(StringUtils.join(list.iterator(), " | "));
	}

	/**
	 * Drops any aggregate wrapper and flattens the ids of every token into a single list, keeping
	 * token order.
	 */
	public final List<String> getLastIdRefsList(IMFElement elem,
			IProject project) {
		List<String> list = new ArrayList<String>();
		String value = getIdRefs(elem, project);
		for (String s : StringUtils.split(value, ' ')) {
			int indexOpenBr = s.indexOf('(');
			if (indexOpenBr > 0 && s.endsWith(")")) {
				for (NavigationHelper.Aggregate agg : NavigationHelper.Aggregate.values()) {
					String prefix = agg.value + '(';
					if (s.startsWith(prefix)) {
						s = StringUtils.removeStart(s, prefix);
						s = StringUtils.removeEnd(s, ")");
						break;
					}
				}
			}
			list.addAll(getLastIdRefsList(s));
		}
		return list;
	}

}
