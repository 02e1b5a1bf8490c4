package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IWebMLElement;

import java.util.Collections;
import java.util.List;

/**
 * Creates a PropertyItem for WebML IDREF type attribute containing Running Profiles.
 * 
 * 
 */
public class RunningProfilesPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Creates a PropertyItem for WebML IDREF type attribute containing
	 * RunningProfiles.
	 * 
	 * @param externalEditorsCount
	 *            the number of external editors to be supported.
	 */
	public RunningProfilesPropertyItem(int externalEditorsCount) {
		// The label comes from the shared property, as does the attribute name in the other
		// constructor.
		this(AbstractWebMLElementClipboardHandler.RUNNING_PROFILES_PROPERTY.getLabel(), externalEditorsCount);
		// Checked only after delegating, so the superclass receives the count first.
		Preconditions.checkArgument(externalEditorsCount >= 1);
	}

	/**
	 * Creates a PropertyItem for WebML IDREF type attribute containing
	 * RunningProfiles.
	 * 
	 * @param labelText
	 *            the text to be shown before the text control.
	 * @param externalEditorsCount
	 *            the number of external editors to be supported.
	 */
	public RunningProfilesPropertyItem(String labelText, int externalEditorsCount) {
		// Never shows a clear link.
		super(AbstractWebMLElementClipboardHandler.RUNNING_PROFILES_PROPERTY.getAttributeName(), labelText,
				"Choose the Running Profiles:", false, externalEditorsCount);
		// Multi-selection is always on; there is no constructor to turn it off.
		multiSelection = true;
	}

	protected String getHelpContextId() {
		return "com.cyderex.ide.ui.RunningProfilesSelectionDialog";
	}

	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		IRunningProfiles runningProfiles = ((IWebMLElement) elem).getWebProject()
				.getRunningProfiles();
		// A project without a running profiles element offers no candidates.
		return runningProfiles != null ? runningProfiles
				.getRunningProfileList()
				: Collections.emptyList();
	}

	private final boolean multiSelection;
	
	@Override
	public boolean enableDialogMultiSelection(IMFElement elem) {
		return multiSelection;
	}
	
	/**
	 * Keeps the profiles in model order.
	 */
	protected boolean enableSorting() {
		return false;
	}

}
