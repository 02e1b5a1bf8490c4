/*
 * Finds the existing XML elements of the same kind as a model element being imported into an
 * enterprise project, and marks each one as similar or not. getSimilarElements takes the element's
 * public type, and getClones maps that type to a tag, sometimes with a parent tag. getClones then
 * gathers matching dom4j elements from the enterprise project and its data model sub-projects.
 * isSimilar compares lowercased keys built by computeKey. Each call first passes through
 * checkStatus, which sets the one-time initialized flag on first use.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;

import java.util.Collection;
import java.util.Collections;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public class SimilarElementFinder {

	protected final IEnterpriseProject enterpriseProject;
	/**
	 * Set once by initialize on the first getSimilarElements call and never reset.
	 */
	private boolean fInitialized = false;

	public SimilarElementFinder(IEnterpriseProject ep) {
		enterpriseProject = ep;
		Preconditions.checkNotNull(ep);
	}

	/**
	 * Initializes lazily on the first call; the checkState afterwards fails if initialize did not
	 * set the flag.
	 */
	private void checkStatus() {
		if (fInitialized) {
			return;
		}
		initialize();
		Preconditions.checkState(fInitialized, "%s is not initialized", this);
	}

	private void initialize() {
		// Calling initialize a second time fails here, so checkStatus calls it only while the flag
		// is false.
		Preconditions.checkState(!fInitialized);
		fInitialized = true;
	}

	/**
	 * Returns null both for a null element and when no clones are found, so callers must handle
	 * null as well as a set; otherwise each clone yields one SimilarElement, similar or not.
	 */
	public final Collection<SimilarElement> getSimilarElements(
			IMFElement element) {
		checkStatus();

		if (element == null) {
			return null;
		}

		// setup
		final Collection<SimilarElement> similarElements = Sets.newHashSet();
		final Class<? extends IMFElement> publicType = element.getPublicType();

		// Get clones
		final Collection<Element> clones = getClones(publicType);

		// An unsupported public type makes getClones log an error for each project and return an
		// empty set, so that case also ends here with null rather than an exception.
		if (clones == null || clones.isEmpty()) {
			return null;
		}

		// Key filtering
		for (Element clone : clones) {
			// isSimilar throws if the clone's qualified name differs from the element's, so the
			// element's own tag must match the tag getClones mapped from its public type.
			final boolean isSimilar = isSimilar(clone, element);
			similarElements.add(createSimilarElement(clone, element, isSimilar));
		}

		return similarElements;
	}

	private static SimilarElement createSimilarElement(Element clone,
			IMFElement importingElement, final boolean isSimilar) {
		Preconditions.checkNotNull(clone);

		// The label falls back to the type attribute only for ServiceDataProvider clones; other
		// clones without a name get a null label.
		String label = clone.attributeValue("name");
		if (label == null)
			if ("ServiceDataProvider".equals(clone.getQualifiedName()))
				label = clone.attributeValue("type");

		final String id = clone.attributeValue("id");
		final SimilarElement similarElement = new SimilarElement(label, id,
				isSimilar);
		return similarElement;
	}

	protected Collection<Element> getClones(
			Class<? extends IMFElement> publicType) {
		// The scope is the enterprise project itself plus each data model sub-project; the hash
		// set drops a project listed twice.
		final IProject ep = this.enterpriseProject.getProject();
		final Collection<IProject> scopeProjects = Sets.newHashSet();
		scopeProjects.add(ep);
		for (IEPSubProject subProject : enterpriseProject.getDataModelProjects()) {
			scopeProjects.add(subProject.getProject());
		}

		if (scopeProjects == null || scopeProjects.isEmpty()) {
			return Collections.emptySet();
		}

		final Collection<Element> collection = Sets.newHashSet();
		for (IProject project : scopeProjects) {

			// Any failure for one project, including the RuntimeExceptions thrown below, is logged
			// and skipped, so the remaining projects still contribute clones.
			try {
				final AbstractXMLEPSubProject subProject = (AbstractXMLEPSubProject) EnterpriseCore
						.getDefault().getEPSubProject(project);
				if (subProject == null) {
					throw new RuntimeException("Missing sub project for "
							+ project);
				}
				// A sub-project that does not belong to this enterprise project is rejected, and
				// none of its elements are read.
				if (!enterpriseProject.getEPSubProjects().contains(subProject)) {
					throw new RuntimeException("Invalid sub project "
							+ subProject + " for enterprise project "
							+ enterpriseProject);
				}

				// Looked up by the sub-project's name; a null result throws and abandons this
				// project through the catch below.
				final String usedProjectId = enterpriseProject
						.getUsedProjectId(subProject.getName());
				Preconditions.checkNotNull(usedProjectId,
						"Cannot compute used project id for %s inside %s",
						project, enterpriseProject.getName());

				final String tag;
				final String parentTag;
				// Maps the public type to the qualified tag to load. When parentTag is set, the
				// parent elements are loaded and their children with the tag are taken instead;
				// for example, IDatabase reads DomainModel elements and selects their db:Database
				// children.
				if (IContextParameter.class == publicType) {
					tag = "ContextParameter";
					parentTag = null;
				} else if (IConditionExpression.class == publicType) {
					tag = "ConditionExpression";
					parentTag = null;
				} else if (ISMTPServer.class == publicType) {
					tag = "SMTPServer";
					parentTag = null;
				} else if (ICookieStorageProvider.class == publicType) {
					tag = "CookieStorageProvider";
					parentTag = null;
				} else if (IXsdProvider.class == publicType) {
					tag = "XsdProvider";
					parentTag = null;
				} else if (IWebServiceProvider.class == publicType) {
					tag = "WebServiceProvider";
					parentTag = null;
				} else if (IServiceDataProvider.class == publicType) {
					tag = "ServiceDataProvider";
					parentTag = null;
				} else if (IDatabase.class == publicType) {
					tag = "db:Database";
					parentTag = "DomainModel";
				} else if (ISubType.class == publicType) {
					tag = "SubType";
					parentTag = "DomainModel";
				} else if (IRunningProfile.class == publicType) {
					tag = "RunningProfile";
					parentTag = "RunningProfiles";
				} else {
					throw new RuntimeException("Unsupported public type "
							+ publicType);
				}

				if (parentTag != null) {
					for (Element parent : subProject
							.createNewElements(
									new AbstractXMLEPSubProject.CacheKey(ep,
											parentTag), usedProjectId)) {
						// selectNodes evaluates the bare tag as an XPath relative to parent, so
						// only direct children match.
						for (Object obj : parent.selectNodes(tag)) {
							Element child = (Element) obj;
							collection.add(child);
						}
					}
				} else {
					final Collection<Element> coll = subProject
							.createNewElements(
									new AbstractXMLEPSubProject.CacheKey(ep,
											tag), usedProjectId);
					collection.addAll(coll);
				}
			} catch (Throwable t) {
				Logs.logError(t,
						"Error retrieving similar elements for project "
								+ project, WRCorePlugin.getDefault().getBundle());
			}
		}

		return collection;
	}

	/**
	 * Throws instead of returning false when the tags differ or the type is unsupported; the
	 * importing element is cast to MFElement to reach its dom4j element.
	 */
	private static boolean isSimilar(Element clone, IMFElement importingElement) {
		Preconditions.checkNotNull(clone);
		Preconditions.checkNotNull(importingElement);

		final String cloneTag = clone.getQualifiedName();
		final String importingElementTag = importingElement.getQName()
				.getQualifiedName();
		if (!cloneTag.equals(importingElementTag)) {
			throw new RuntimeException("Tags mismatch " + cloneTag
					+ " instead of " + importingElementTag);
		}

		final Class<? extends IMFElement> publicType = importingElement
				.getPublicType();

		// Get keys
		final Element importingDom4JElement = ((MFElement) importingElement)
				.getDOMElement();
		final String importingElementKey = computeKey(importingDom4JElement);
		final String cloneKey = computeKey(clone);

		// Every supported type compares keys the same way; this list only decides which types are
		// accepted.
		if (IContextParameter.class == publicType
				|| IConditionExpression.class == publicType
				|| IRunningProfile.class == publicType
				|| ISubType.class == publicType
				|| IWebServiceProvider.class == publicType
				|| IServiceDataProvider.class == publicType
				|| ISMTPServer.class == publicType
				|| ICookieStorageProvider.class == publicType
				|| IDatabase.class == publicType
				|| IXsdProvider.class == publicType) {
			return (importingElementKey.equals(cloneKey));
		}
		throw new RuntimeException("Unsupported public type " + publicType);
	}

	private static String computeKey(Element element) {
		// Null keys become empty strings, so all elements whose tag yields no key compare equal;
		// for example, any two SMTPServer elements are similar.
		return Strings.nullToEmpty(doComputeKey(element)).toLowerCase();
	}

	/**
	 * Builds the raw key for each tag. Tags that return null (XsdProvider, RunningProfile,
	 * WebServiceProvider, ConditionExpression, SMTPServer) are similar to each other. Other tags
	 * compare chosen attributes, and unknown tags throw.
	 */
	private static String doComputeKey(Element element) {

		if (element == null)
			return null;

		final String qualifiedName = element.getQualifiedName();

		if ("XsdProvider".equals(qualifiedName))
			return null;

		if ("RunningProfile".equals(qualifiedName))
			return null;

		if ("SubType".equals(qualifiedName))
			return element.attributeValue("type", "");

		if ("WebServiceProvider".equals(qualifiedName))
			return null;

		// Example: name="Mail" type="Rest" gives "Mail@Rest", which computeKey lowercases to
		// "mail@rest"; a missing attribute contributes an empty part.
		if ("ServiceDataProvider".equals(qualifiedName))
			return element.attributeValue("name", "") + '@'
					+ element.attributeValue("type", "");

		if ("ContextParameter".equals(qualifiedName)) {
			// Only the presence of a non-empty class attribute counts, not its value: class="X"
			// type="String" gives "true@string" after lowercasing.
			return String.valueOf(!Strings.isNullOrEmpty(element.attributeValue("class")))
					+ '@' + element.attributeValue("type", "");
		}

		if ("ConditionExpression".equals(qualifiedName))
			return null;

		if ("SMTPServer".equals(qualifiedName))
			return null;

		if ("db:Database".equals(qualifiedName)) {
			return element.attributeValue("type", "");
		}

		throw new RuntimeException("Unsupported qualifiedName " + qualifiedName);
	}

}
