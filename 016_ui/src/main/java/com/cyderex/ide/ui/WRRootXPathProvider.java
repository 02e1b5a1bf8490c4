/*
 * Computes the root XPath of a model element from its nearest qualifying ancestor, found through
 * MFElementHelper.getAncestor with a predicate on public types. Domain-model owners, layout
 * owners, definition bags and the remaining owners each map to a different form, and a
 * project-level path is the fallback. INSTANCE holds a shared provider, and elapsed time is
 * printed when a debug flag of MFMultiEditor is set.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFRootXPathProvider;
import com.cyderex.commons.mf.ui.viewers.IMFRootXPathProvider;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebView;

import java.util.Set;

public final class WRRootXPathProvider extends AbstractMFRootXPathProvider {
	public static IMFRootXPathProvider INSTANCE = new WRRootXPathProvider();
	@SuppressWarnings("unchecked")
	private static final Predicate<IMFElement> ROOT_XPATH_OWNER_PREDICATE = new Predicate<IMFElement>() {
		// Membership is checked against the exact class returned by getPublicType, so a subtype
		// that is not listed here does not match.
		private final Set<Class<? extends IWebMLElement>> publicTypes = ImmutableSet
				.of(IGrid.class, ICustomLocation.class, IDomainModel.class,
						ISiteView.class, IWebView.class, IServiceView.class,
						IAppView.class, IModuleDefinitionsBag.class,
						IActionDefinitionsBag.class, IModuleView.class,
						IModulePackage.class, IContentModuleDefinition.class,
						IHybridModuleDefinition.class, IActionDefinition.class);

		public boolean apply(IMFElement input) {
			return publicTypes.contains(input.getPublicType());
		}
	};

	public String computeCurrentRootXPath(IMFElement element) {
		return getRootXPath(element);
	}

	private static final String getRootXPath(IMFElement element) {
		// The elapsed milliseconds are printed in the finally block, so the timing appears even
		// when the lookup throws.
		long t = System.currentTimeMillis();
		try {
			return doGetRootXPath(element);
		} finally {
			if (MFMultiEditor.PRINTOUT_Helper_getRootXPath) {
				System.out.println("getRootXPath deltaT = "
						+ (System.currentTimeMillis() - t));
			}
		}
	}

	private static final String doGetRootXPath(IMFElement element) {
		IMFElement foundElement = MFElementHelper.getAncestor(element, true,
				ROOT_XPATH_OWNER_PREDICATE, null);
		// No qualifying ancestor means the element hangs directly under the project.
		if (foundElement == null) {
			return "/WebProject";
		}
		if (foundElement instanceof IDomainModel) {
			return "/WebProject/DomainModel";
		}
		if (foundElement instanceof IGrid
				|| foundElement instanceof ICustomLocation) {
			return "/WebProject/temp:LayoutViewer";
		}
		// Definition bags supply their own XPath, which is returned as is.
		if (foundElement instanceof IDefinitionsBag) {
			IDefinitionsBag moduleDefinitionParent = (IDefinitionsBag) foundElement;
			return moduleDefinitionParent.getXPath();
		}

		// Remaining owners are addressed by their id attribute, so an owner with id sv1 gives
		// id('sv1'). A missing id throws NullPointerException, and the cast requires the MFElement
		// implementation.
		String idRef = Preconditions.checkNotNull(((MFElement) foundElement)
				.getDOMElement().attributeValue("id"));
		return "id('" + idRef + "')";
	}
}
