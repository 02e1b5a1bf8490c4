/*
 * Copies names from a data service project's domain model onto a mobile domain model DOM in two
 * passes. A recursive walk first writes server resource and property names onto classes and
 * attributes, recording each class by id and collecting association elements. Each association
 * then receives its exposed role names, which needs the class map to be complete. A static set
 * also records which data service projects are flagged as ready to be opened.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WRCorePlugin;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public final class DataServiceAligner {

	/**
	 * Any exception is logged and rethrown unchecked through Throwables.propagate. Attributes
	 * already written before the failure stay in the DOM.
	 */
	public static void alignInfo(Element mobileDomainModelElement,
			IProject projectDataService) {
		try {
			final DataServiceDomainModels dataServiceDomainModels = DataServiceProject
					.getDataServiceDomainModels(projectDataService);
			// associations are collected and aligned once all classes are known
			final Collection<Element> associations = Sets.newHashSet();
			// Maps a mobile class id to its element so that associations can resolve their source
			// and target classes in the second pass.
			final Map<String, Element> domainClassById = Maps.newHashMap();
			alignDomainClassAndAttributeDataServiceInfo(
					mobileDomainModelElement, associations, domainClassById,
					dataServiceDomainModels);
			// exposing association info
			for (Element associationElement : associations) {
				alignAssocationDataServiceInfo(associationElement,
						domainClassById, dataServiceDomainModels);
			}
		} catch (Exception exception) {
			Logs.logError(exception, "Cannot align mapping info",
					WRCorePlugin.getDefault().getBundle());
			throw Throwables.propagate(exception);
		}
	}

	/**
	 * Associations without serverAssociation are left unchanged. Source and target classes are
	 * resolved through domainClassById, and their serverClass ids go with the association id to
	 * the domain models. A MissingDataServiceElementException is logged and leaves the association
	 * without role info.
	 */
	private static void alignAssocationDataServiceInfo(Element mobileElement,
			Map<String, Element> domainClassById,
			DataServiceDomainModels dataServiceDomainModels) {
		final String serverAssociationId = mobileElement
				.attributeValue("serverAssociation");
		if (Strings.isNullOrEmpty(serverAssociationId)) {
			return;
		}
		try {
			final String mobileDomainSourceClassId = DomainClassHelper
					.getSourceDomainClass(mobileElement, domainClassById)
					.attributeValue(
							"serverClass");
			final String mobileDomainTargetClassId = DomainClassHelper
					.getTargetDomainClass(mobileElement, domainClassById)
					.attributeValue(
							"serverClass");
			final String serverElementId = mobileElement
					.attributeValue("serverAssociation");
			AssociationRoleNames associationRoleNames = dataServiceDomainModels
					.getAssociationNamesById(serverElementId, mobileElement,
							mobileDomainSourceClassId,
							mobileDomainTargetClassId);
			// An exposed role whose AssociationRole child is absent throws NullPointerException.
			// That exception is not caught here, so it ends the whole alignment through
			// alignInfo's catch.
			if (associationRoleNames.serverProperty1Exposed) {
				mobileElement
						.element(
								"AssociationRole1")
						.addAttribute(
								"serverProperty",
								associationRoleNames.associationRoleName1);
			}
			if (associationRoleNames.serverProperty2Exposed) {
				mobileElement
						.element(
								"AssociationRole2")
						.addAttribute(
								"serverProperty",
								associationRoleNames.associationRoleName2);
			}
		} catch (MissingDataServiceElementException missingDataServiceElementException) {
			// in this case no information is exposed
			Logs.logError(missingDataServiceElementException, null);
		}
	}

	/**
	 * Dispatches on the qualified name. A Class is recorded by id; one without serverClass stops
	 * there, and one with it gets serverResourceMethods and serverResource and is then descended
	 * into. An Attribute gets serverProperty. An Association is queued. Elements of any other name
	 * are simply descended into.
	 */
	private static void alignDomainClassAndAttributeDataServiceInfo(
			Element mobileElement, Collection<Element> associations,
			Map<String, Element> domainClassById,
			DataServiceDomainModels dataServiceDomainModels) {
		final String qname = mobileElement.getQualifiedName();
		if ("Class".equals(qname)) {
			domainClassById.put(
					mobileElement
							.attributeValue("id"),
					mobileElement);
			final String serverClassId = mobileElement
					.attributeValue("serverClass");
			if (Strings.isNullOrEmpty(serverClassId)) {
				return;
			}
			// In dom4j, adding an attribute with a null value removes it, so an empty lookup
			// result clears any earlier serverResourceMethods.
			mobileElement
					.addAttribute(
							"serverResourceMethods",
							Strings.emptyToNull(dataServiceDomainModels
									.getServerResourceMethods(serverClassId)));
			// If the class name cannot be resolved, the error is logged and the walk still
			// continues into the class's children.
			try {
				mobileElement
						.addAttribute(
								"serverResource",
								Strings.emptyToNull(dataServiceDomainModels
										.getName(mobileElement, serverClassId)));
			} catch (MissingDataServiceElementException mdsee) {
				// model incongruity
				Logs.logError(mdsee, null);
			}
		} else {
			if ("Attribute".equals(qname)) {
				final String serverAttributeId = mobileElement
						.attributeValue("serverAttribute");
				if (Strings.isNullOrEmpty(serverAttributeId)) {
					// simply skipping
					return;
				}
				// As for classes, an empty resolved name removes serverProperty rather than
				// storing an empty value.
				try {
					mobileElement.addAttribute(
							"serverProperty",
							Strings.emptyToNull(dataServiceDomainModels
									.getName(mobileElement, serverAttributeId)));
				} catch (MissingDataServiceElementException mdsee) {
					// model incongruity
					Logs.logError(mdsee, null);
				}
				return;
			} else {
				if ("Association".equals(qname)) {
					associations.add(mobileElement);
					return;
				}
			}
		}
		// Reached only for a Class with a server class or for an element of another name. Children
		// of Attribute and Association elements, and of unmapped Class elements, are never
		// visited.
		for (Element nestedMobileElement : Elements.elements(mobileElement)) {
			alignDomainClassAndAttributeDataServiceInfo(nestedMobileElement,
					associations, domainClassById, dataServiceDomainModels);
		}
	}

	/**
	 * Static set shared by every caller. A project stays in it until it is explicitly flagged
	 * false.
	 */
	private static final Collection<IProject> dataServiceProjectsReadyToBeOpen = Sets
			.newHashSet();

	/**
	 * Adding a project twice, or removing one that is absent, has no further effect.
	 */
	public static void setReadyToBeOpen(IProject dataServiceProject,
			boolean isReadyToBeOpen) {
		if (isReadyToBeOpen) {
			dataServiceProjectsReadyToBeOpen.add(dataServiceProject);
		} else {
			dataServiceProjectsReadyToBeOpen.remove(dataServiceProject);
		}
	}

	public static boolean isReadyToBeOpen(IProject dataServiceProject) {
		return dataServiceProjectsReadyToBeOpen.contains(dataServiceProject);
	}

}
