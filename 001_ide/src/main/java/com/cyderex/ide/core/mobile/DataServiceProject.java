/*
 * Static helpers for projects with the data service nature. It filters which attributes, property
 * groups and events are offered, and finds the referenced data service project's name from a web
 * project model or a raw document. It also caches domain models per project and rebuilds an entry
 * when its source file's last-modified value no longer matches.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class DataServiceProject {

	/**
	 * Cache keyed by project. A stale entry is replaced by a new object rather than updated.
	 */
	private static final Map<IProject, DataServiceDomainModels> DATA_SERVICE_DOMAIN_MODELS_BY_PROJECT = Maps
			.newHashMap();

	private DataServiceProject() {
		// purely static
	}

	/**
	 * Rejects every attribute of a project without the data service nature, and the type attribute
	 * of ActionDefinition elements. Every other attribute is accepted.
	 */
	public static boolean acceptAttribute(Attribute attribute,
			IProject project) {
		if (!ProjectNatures.hasNature(project,
				"com.cyderex.ide.DataServiceNature")) {
			return false;
		}
		if ("ActionDefinition".equals(attribute.getParent()
				.getQualifiedName())
				&& "type".equals(attribute.getName())) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike acceptAttribute, this throws IllegalArgumentException for a project without the
	 * nature. Only the security property group is rejected.
	 */
	public static boolean acceptProperties(String id, IMFElement element,
			IProject project) {
		Preconditions.checkArgument(ProjectNatures.hasNature(project,
				"com.cyderex.ide.DataServiceNature"));
		if (WebMLPropertyGroup.SECURITY.getId().equals(id)) {
			return false;
		}
		return true;
	}

	/**
	 * A cached entry is reused only when its stored lastModifiedFile equals the value computed now
	 * from the source file. Otherwise it is removed, and a new one is built and cached. Any
	 * exception is logged and null is returned, so callers must handle null. Because the stale
	 * entry was removed first, a failed rebuild leaves no cache entry.
	 */
	public static DataServiceDomainModels getDataServiceDomainModels(
			IProject serverProject) {
		try {
			DataServiceDomainModels r = DATA_SERVICE_DOMAIN_MODELS_BY_PROJECT
					.get(serverProject);
			if (r != null) {
				IFile file = DomainModelFileHelper
						.computeSourceFile(serverProject);
				long currentLastModifiedFile = DomainModelFileHelper
						.computeLastModifiedFile(file);
				if (r.lastModifiedFile == currentLastModifiedFile) {
					return r;
				}
				DATA_SERVICE_DOMAIN_MODELS_BY_PROJECT.remove(serverProject);
			}
			r = new DataServiceDomainModels(serverProject);
			DATA_SERVICE_DOMAIN_MODELS_BY_PROJECT.put(serverProject, r);
			return r;
		} catch (Exception exception) {
			Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * Only the set-context event type is refused, and the container is never consulted.
	 */
	public static boolean supportEvent(
			IEventsContainer<?> eventsContainer,
			Class<? extends IMFElement> eventPublicType) {
		if (ISetContextEvent.class == eventPublicType) {
			return false;
		}
		return true;
	}

	/**
	 * The element's root must be a web project, or the cast throws ClassCastException. The first
	 * referenced project whose natureId is the data service nature wins, and null is returned when
	 * none matches.
	 */
	public static final String getDataServerProjectDepName(IMFElement element) {
		if (element == null) {
			return null;
		}
		IWebProject p = ((IWebProject) element.getRootElement());
		for (Iterator iterator = p.getReferencedProjectList().iterator(); iterator
				.hasNext();) {
			IReferencedProject refPrj = (IReferencedProject) iterator.next();
			if ("com.cyderex.ide.DataServiceNature".equals(refPrj
					.valueOf("@natureId"))) {
				return refPrj.valueOf("@name");
			}
		}
		return null;
	}

	/**
	 * Same search over a raw document: ReferencedProject children of the root are compared by
	 * natureId, and the name of the first match is returned.
	 */
	public static final String getDataServiceProjectDepName(Document document) {
		if (document == null) {
			return null;
		}
		final Element rootElement = document.getRootElement();
		for (Iterator iterator = Elements.elements(rootElement,
				"ReferencedProject").iterator(); iterator.hasNext();) {
			Element refPrj = (Element) iterator.next();
			if ("com.cyderex.ide.DataServiceNature".equals(refPrj
					.attributeValue("natureId"))) {
				return refPrj.attributeValue("name");
			}
		}
		return null;
	}

}
