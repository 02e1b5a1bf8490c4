/*
 * Edits the ordered landmark contributors of an element, which is cast to
 * ILandmarkElementsReference. Candidates come from
 * WebMLElementHelper.searchGenericLandmarkContributors, and only generic landmark contributors are
 * accepted. The list allows alphabetical ordering. Module entries are marked in the label. refresh
 * sets the hyperlink icon and the dialog description for the current element before the parent
 * class refreshes.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.StyledString;

public final class LandmarksPropertyItem extends AbstractOrderPropertyItem {

	/**
	 * Wraps the shared label provider. Entries that are modules get a suffix in counter style,
	 * showing they come from a module definition.
	 */
	private final IMFElementLabelProvider ELEMENT_LABEL_PROVIDER = new AbstractMFElementLabelProvider.Wrapper(
			WebMLElementLabelProvider.INSTANCE) {
		
		public void decorate(StyledString styledString, Object element) {
			if (element instanceof IModule) {
				styledString.append(" (contributed by module definition)",
						StyledString.COUNTER_STYLER);
			}
		}
	};

	public LandmarksPropertyItem(int externalEditorsCount) {
		// The descriptor's label serves as both label and dialog title. The empty description is
		// replaced on every refresh.
		super(AbstractWebMLElementClipboardHandler.LANDMARKS_PROPERTY.getAttributeName(),
				AbstractWebMLElementClipboardHandler.LANDMARKS_PROPERTY.getLabel(),
				AbstractWebMLElementClipboardHandler.LANDMARKS_PROPERTY.getLabel(), "", externalEditorsCount);  
	}

	@Override
	protected Collection<? extends IMFElement> getAvailableElements(
			IMFElement element) {
		return WebMLElementHelper.searchGenericLandmarkContributors(
				(ILandmarkElementsReference) element, true);
	}

	@Override
	public boolean isValidElement(IMFElement element) {
		return element instanceof IGenericLandmarkContributor;
	}

	@Override
	protected boolean enableAlphabeticOrderButton() {
		return true;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement element,
			IMFElement commonParent, Object data) {
		// Shows the browse icon only when contributors are already set; otherwise it shows a blank
		// image. A null element also takes the blank image.
		if (element != null && !((ILandmarkElementsReference) element)
				.getGenericLandmarkContributors().isEmpty()) {
			setHyperlinkImage(0, MFImages.get(MFImages.Key.BROWSE));
		} else {
			setHyperlinkImage(0, MFImages.get(MFImages.Key.BLANK));
		}
		// The description is rebuilt on each refresh so it names the current element. It is set
		// before super.refresh runs.
		setDescriptionDialog("Choose landmark order for '"
				+ WebMLElementLabelProvider.INSTANCE.getText(element) + "':");
		super.refresh(models, element, commonParent, data);
	}

	@Override
	protected IMFElementLabelProvider getElementLabelProvider() {
		return ELEMENT_LABEL_PROVIDER;
	}
}
