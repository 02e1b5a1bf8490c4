/*
 * Static checks that decide which attributes, property tabs and events apply to elements of
 * projects carrying the com.cyderex.ide.WebNature nature.
 */
package com.cyderex.ide.core.web;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.WebMLPropertyGroup;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IProject;

/**
 * The web project adapter
 */
public final class WebProject {

	//
	// Constructor
	//
	
	private WebProject() {
	}

	public static boolean acceptAttribute(Attribute attribute,
			IProject project) {
		// The attribute itself is never inspected: every attribute is accepted exactly when the
		// project has the web nature.
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
			return false;
		}
		return true;
	}

	public static boolean acceptProperties(String tabId,
			IMFElement obj, IProject project) {
		// Unlike in acceptAttribute, a project without the nature is a caller error here, and
		// checkArgument throws IllegalArgumentException.
		Preconditions.checkArgument(ProjectNatures.hasNature(project,
				"com.cyderex.ide.WebNature"));
		// Only the XML, comment, appearance and general tabs are accepted, and the element is not
		// consulted.
		if (!(MFCommonPropertyGroup.XML.getId().equals(tabId)
				|| WebMLPropertyGroup.COMMENT.getId().equals(tabId)
				|| MFCommonPropertyGroup.APPEARANCE.getId().equals(tabId) || MFCommonPropertyGroup.GENERAL.getId()
				.equals(tabId))) {
			return false;
		}
		return true;
	}

	public static boolean supportEvent(IEventsContainer<?> eventsContainer,
			@SuppressWarnings("rawtypes") Class<? extends IMFElement> eventPublicType) {
		// The comparison is by class identity, so only IOnSelectEvent itself is supported and its
		// subtypes are not; the container is ignored.
		if (IOnSelectEvent.class == eventPublicType) {
			return true;
		}
		return false;
	}
}
