/*
 * A project kind for projects with the web model nature, with SiteView as its view tag, plus
 * nested strategies for the same nature. The destination factory routes elements being promoted or
 * demoted to the web model, web project, service data provider or domain model destinations,
 * choosing by element type, parent or tag. The other nested classes limit the property tabs shown
 * for domain models, collect affected elements, and let every attribute be written.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

final class WebModelProject extends AbstractNavigationProject {

	private static final String[] VIEW_TAGS = { "SiteView" };

	WebModelProject(final IProject project) {
		super(project, "com.cyderex.ide.WebModelNature", VIEW_TAGS);
	}

	@Override
	boolean containsDocumentParts(final @Nonnull String line) {
		return doContainsDocumentParts(line);
	}

	/**
	 * A plain substring test on one line of text: a line holding "<LandingEvent " with its
	 * trailing space matches, while "<LandingEvent>" without attributes does not.
	 */
	static boolean doContainsDocumentParts(final @Nonnull String line) {
		if (line.indexOf("<LandingEvent ") >= 0) {
			return true;
		}
		return false;
	}

	static final class ElementsVisibilityProvider extends
			ElementsVisibilityProviders.AbstractElementsVisibilityProvider {

		@SuppressWarnings("unchecked")
		public ElementsVisibilityProvider() {
			super("com.cyderex.ide.WebModelNature");
		}

		@SuppressWarnings("unused")
		@Override
		public Boolean canMakeVisible(final Element element) {
			// Returns null for every element, giving no answer either way.
			return null;
		}

	}

	static final class PropertiesValidator extends AbstractViewProject._PropertiesValidator {

		@Override
		public boolean acceptProperties(final String tabId, final IMFElement model) {
			// The base class is consulted first; on top of that, a domain model keeps only the
			// statistics and XML tabs.
			if (!super.acceptProperties(tabId, model)) {
				return false;
			}
			if (model instanceof IDomainModel) {
				if (!WebMLPropertyGroup.STATISTICS.getId().equals(tabId)
						&& !MFCommonPropertyGroup.XML.getId().equals(tabId)) {
					return false;
				}
			}
			return true;
		}
	}

	static final class DestintationInfoFactory extends
			IDestintationInfoFactory._AbstractDestintationInfoFactory {

		DestintationInfoFactory(final IProject project) {
			super(project);
		}

		@Override
		public IDestintationInfoFactory.DestintationInfo computePromotingDestinationInfo(
				final MFElement mfElement,
				final DestinationFileInfoCache destinationFileInfoCache) {
			// Type checks run before the parent checks, so a context parameter goes to the web
			// model even if its parent would match a later rule; elements matching no rule get
			// null.
			if (mfElement instanceof ISiteView
					|| mfElement instanceof IServiceView
					|| mfElement instanceof IModuleView
					|| mfElement instanceof IContextParameter
					|| mfElement instanceof IConditionExpression) {
				return getWebModelDestinationInfo(destinationFileInfoCache);
			}
			if (mfElement instanceof IBPMResources) {
				return getWebProjectDestinationInfo(destinationFileInfoCache);
			}
			final IMFElement parent = mfElement.getParentElement();
			// A property goes to the web project only when its parent is the web project; other
			// properties fall through to the parent-based rules.
			if (mfElement instanceof IProperty
					&& parent instanceof IWebProject) {
				return getWebProjectDestinationInfo(destinationFileInfoCache);
			}
			if (parent instanceof IServiceDataProviders) {
				return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
			}
			if (parent instanceof IDomainModel) {
				return getDomainModelDestinationInfo(destinationFileInfoCache);
			}
			return null;
		}

		@Override
		public Element computeTargetElementForPromotingAttributeFrom(
				final String attrName, final IMFElement source,
				final DestinationFileInfoCache destinationFileInfoCache) {
			// Common
			if (source instanceof IWebProject) {
				// Both branches return only the target parent element of the destination; any
				// other source yields null.
				return getWebProjectDestinationInfo(destinationFileInfoCache).targetParent;
			}
			// Web model
			if (source instanceof IWebModel) {
				return getWebModelDestinationInfo(destinationFileInfoCache).targetParent;
			}
			return null;
		}

		@Override
		public Set<Element> createDemotingCopy(
				final Iterable<Element> masterCopiedElements) {
			final Set<Element> set = Sets.newHashSet();
			for (Element element : masterCopiedElements) {
				// The set holds what createCopy returns for the "webml" prefix, not the master
				// elements themselves.
				element = MFElementHelper.createCopy(element, "webml", null);

				{
					final String tag = element.getQualifiedName();
					// A single module-level element aborts the whole call with an exception, so no
					// partial set is returned.
					if ("ModulePackage".equals(tag)
							|| "ContentModuleDefinition".equals(tag)
							|| "ActionDefinition".equals(tag)
							|| "HybridModuleDefinition".equals(tag)) {
						throw new RuntimeException("Invalid element "
								+ element.asXML());
					}
				}

				set.add(element);
			}
			return set;
		}

		@Override
		public IDestintationInfoFactory.DestintationInfo computeDemotingDestinationInfo(
				final String tag,
				final DestinationFileInfoCache destinationFileInfoCache) {
			// Demoting chooses the destination by tag alone; for example, "db:Database" goes to
			// the domain model destination, and an unknown tag returns null.
			if ("ContextParameter".equals(tag) || "ConditionExpression".equals(tag)
					|| "ModuleView".equals(tag)) {
				return getWebModelDestinationInfo(destinationFileInfoCache);
			}
			if ("BPMResources".equals(tag)) {
				return getWebProjectDestinationInfo(destinationFileInfoCache);
			}
			if ("SMTPServer".equals(tag)
					|| "CookieStorageProvider".equals(tag)
					|| "XsdProvider".equals(tag)
					|| "WebServiceProvider".equals(tag)
					|| "ServiceDataProvider".equals(tag)) {
				return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
			}
			if ("Package".equals(tag) || "Class".equals(tag)
					|| "Association".equals(tag) || "db:Database".equals(tag)) {
				return getDomainModelDestinationInfo(destinationFileInfoCache);
			}

			return null;
		}
	}

	static final class WritingAttributeFilter implements
			WritingAttributeFilterProvider.IWritingAttributeFilter {

		@SuppressWarnings("unused")
		@Override
		public boolean canBeWrittenInProject(final Attribute attr,
				final IProject project) {

			// Every attribute may be written in any project for this nature.
			return true;
		}

	}

	static final class AffectedElementsFinder extends
			IAffectedElementsFinder.DefaultAffectedElementsFinder {

		@Override
		public void computeAffectedElements(
				@Nonnull final IMFRootElement rootElement,
				final Collection<IMFElement> set) {
			// Adds every JumpEvent and Logout element under the root to the caller's collection,
			// which is changed in place.
			for (String tag : new String[] { "JumpEvent", "Logout" }) {
				set.addAll(rootElement.getElementsByQualifiedName(tag));
			}
		}

	}

}
