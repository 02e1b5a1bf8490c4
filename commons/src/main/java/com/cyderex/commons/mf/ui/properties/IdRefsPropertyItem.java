package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A reference to other elements: attrName holds their ids separated by spaces. The field shows
 * the referenced elements; the edit link chooses them among {@link #getAvailableElements(
 * IMFElement, boolean)}, the clear link empties the attribute and the jump link (when an image
 * is given) opens the referenced element.
 */
public class IdRefsPropertyItem extends AbstractMFPropertyItem {

	/** Creates a new element from the selection dialog (the dialog's "Create new ..." link). */
	public interface INewElementCreatorHelper {

		/** The link text (may hold &lt;a&gt; tags). */
		String getMessage();

		Image getImage();

		void execute(IMFElement model, IdRefsPropertyItem propertyItem);
	}

	/** What the selection dialog shows: the candidates, those checked and the ids set before. */
	public static class IdRefsDialogInput {

		public final List<IMFElement> allAvailableElements;

		public final List<IMFElement> checkedElements;

		public final List<String> oldCheckedIds;

		public IdRefsDialogInput(List<IMFElement> allAvailableElements, List<IMFElement> checkedElements,
				List<String> oldCheckedIds) {
			this.allAvailableElements = allAvailableElements;
			this.checkedElements = checkedElements;
			this.oldCheckedIds = oldCheckedIds;
		}
	}

	private final String attrName;

	private final String descriptionDialog;

	private final int clearLinkIndex;

	private final String jumperBtnToolTip;

	private final Image jumperBtnImg;

	private final Image jumperBtnDisImg;

	private INewElementCreatorHelper createNewElementRunner;

	private ImageHyperlink jumpLink;

	public IdRefsPropertyItem(String attrName, String labelText, String descriptionDialog, boolean enableClearLink,
			int externalEditorsCount) {
		this(attrName, labelText, descriptionDialog, enableClearLink ? 1 : -1, externalEditorsCount);
	}

	public IdRefsPropertyItem(String attrName, String labelText, String descriptionDialog, int clearLinkIndex,
			int externalEditorsCount) {
		this(attrName, labelText, descriptionDialog, clearLinkIndex, externalEditorsCount, null, null, null);
	}

	public IdRefsPropertyItem(String attrName, String labelText, String descriptionDialog, int clearLinkIndex,
			int externalEditorsCount, String jumperBtnToolTip, Image jumperBtnImg, Image jumperBtnDisImg) {
		super(labelText, externalEditorsCount);
		this.attrName = attrName;
		this.descriptionDialog = descriptionDialog;
		this.clearLinkIndex = clearLinkIndex;
		this.jumperBtnToolTip = jumperBtnToolTip;
		this.jumperBtnImg = jumperBtnImg;
		this.jumperBtnDisImg = jumperBtnDisImg;
	}

	public String getAttributeName() {
		return attrName;
	}

	public void setCreateNewElementRunner(INewElementCreatorHelper runner) {
		this.createNewElementRunner = runner;
	}

	public INewElementCreatorHelper getCreateNewElementRunner() {
		return createNewElementRunner;
	}

	/** The slot of the edit link (-1: none). */
	protected int getEditIndex() {
		return 0;
	}

	/** The slot of the jump link (-1: none); the one after the edit link when a jump image is set. */
	protected int getJumpIndex() {
		return jumperBtnImg == null ? -1 : (clearLinkIndex == 1 ? 2 : 1);
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		Text text = propSection.getWidgetFactory().createText(parent, "", SWT.SINGLE | SWT.READ_ONLY);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index == getEditIndex()) {
			ImageHyperlink link = createEditHyperlink(parent, propSection);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					editLinkActivated(propSection);
				}
			});
			return link;
		}
		if (index == clearLinkIndex) {
			final ImageHyperlink link = createClearHyperlink(parent, propSection);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					clearLinkActivated(link, propSection);
				}
			});
			return link;
		}
		if (index == getJumpIndex() && jumperBtnImg != null) {
			jumpLink = createHyperlink(parent, propSection, jumperBtnImg, jumperBtnDisImg, jumperBtnToolTip);
			jumpLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					jump(propSection);
				}
			});
			return jumpLink;
		}
		return null;
	}

	/** The clear link (link) was activated: by default the attribute is emptied. */
	protected void clearLinkActivated(ImageHyperlink link, MFPropertySection propSection) {
		propSection.valueChanged(attrName, "", "Clear " + getLabelText());
	}

	/** Opens the first element referenced by the selected model. */
	protected void jump(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return;
		}
		try {
			GoToMFElementAction action = createAction(propSection.getPart(), model);
			if (action != null) {
				action.run();
			}
		} catch (Exception e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/** The action opening the element model refers to; none by default. */
	protected GoToMFElementAction createAction(org.eclipse.ui.IWorkbenchPart part, IMFElement element)
			throws Exception {
		return null;
	}

	/** Whether the jump link is enabled: by default when the attribute is set. */
	protected boolean computeJumpEnableState(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			Object data) {
		return model != null && !model.valueOf("@" + attrName).isEmpty();
	}

	protected String getTitleDialog() {
		return getLabelText() + " Selection";
	}

	protected String getDescriptionDialog() {
		return descriptionDialog;
	}

	/**
	 * Puts the candidates in the order shown (allElements is changed in place); unchanged by default.
	 */
	protected void reorderAvailableElements(List<IMFElement> allElements, List<IMFElement> checkedElements) {
	}

	/** The elements the dialog offers; null means every element of the model. */
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return null;
	}

	public boolean enableDialogMultiSelection(IMFElement elem) {
		return false;
	}

	/** Whether an empty choice is reported with a message instead of an empty dialog. */
	public boolean showNoAvailableDialog() {
		return true;
	}

	protected boolean enableSorting() {
		return true;
	}

	protected IBaseLabelProvider getDialogLabelProvider() {
		IMFElementLabelProvider lp = getMFElementLabelProvider();
		return lp instanceof IBaseLabelProvider ? (IBaseLabelProvider) lp : new LabelProvider();
	}

	protected IMFElementLabelProvider getMFElementLabelProvider() {
		return null;
	}

	/** The referenced elements shown in the field. */
	protected String computeIdRefsAsText(IMFElement model) {
		if (model == null) {
			return "";
		}
		String value = model.valueOf("@" + attrName);
		IMFElementLabelProvider lp = getMFElementLabelProvider();
		StringBuilder sb = new StringBuilder();
		for (String id : value.trim().split("\\s+")) {
			if (id.isEmpty()) {
				continue;
			}
			IMFElement target = model.getElementById(id);
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(target != null && lp != null ? lp.getText(target) : id);
		}
		return sb.toString();
	}

	/** The hint the field shows while the selected element references nothing; none (null) by default. */
	protected String getTextWhenEmpty(MFPropertySection propSection) {
		return null;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		handlePreRefresh(models, model, commonParent, data);
		String text = computeIdRefsAsText(model);
		setText(text);
		if (ctrl != null && !ctrl.isDisposed()) {
			// a hint is one empty element's own: none left from an element shown before
			String whenEmpty = model != null && text.isEmpty() ? getTextWhenEmpty(propSection) : null;
			((Text) ctrl).setMessage(whenEmpty == null ? "" : whenEmpty);
		}
		if (jumpLink != null && !jumpLink.isDisposed()) {
			// several elements (model null): the jump opens the single selected element's reference, none here
			jumpLink.setEnabled(model != null && computeJumpEnableState(models, model, commonParent, data));
		}
		handlePostRefresh(models, model, commonParent, data);
	}

	public void setText(String text) {
		if (ctrl != null && !ctrl.isDisposed()) {
			((Text) ctrl).setText(text == null ? "" : text);
		}
	}

	public String getText() {
		return ctrl != null && !ctrl.isDisposed() ? ((Text) ctrl).getText() : "";
	}

	public Text getTextControl() {
		return (Text) ctrl;
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		if (ctrl != null && !ctrl.isDisposed()) {
			ctrl.setEnabled(isEnabled());
		}
	}

	/** Chooses the referenced elements and writes their ids. */
	protected void editLinkActivated(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return;
		}
		boolean multiple = enableDialogMultiSelection(model);
		List<?> available = getAvailableElements(model, multiple);
		List<IMFElement> elements = new ArrayList<IMFElement>();
		if (available == null) {
			elements.addAll(model.getRootElement().<IMFElement> selectElements(".//*[@id]"));
		} else {
			for (Object o : available) {
				if (o instanceof IMFElement) {
					elements.add((IMFElement) o);
				}
			}
		}
		if (elements.isEmpty() && showNoAvailableDialog()) {
			MessageDialog.openInformation(propSection.getPart().getSite().getShell(), getTitleDialog(),
					"No available elements");
			return;
		}
		List<String> oldIds = new ArrayList<String>();
		List<IMFElement> checked = new ArrayList<IMFElement>();
		for (String id : model.valueOf("@" + attrName).trim().split("\\s+")) {
			if (!id.isEmpty()) {
				oldIds.add(id);
				IMFElement e = model.getElementById(id);
				if (e != null && elements.contains(e)) {
					checked.add(e);
				}
			}
		}
		reorderAvailableElements(elements, checked);
		IBaseLabelProvider lp = getDialogLabelProvider();
		String newValue;
		if (multiple) {
			newValue = openCheckedListSelectionDialog(model, new IdRefsDialogInput(elements, checked, oldIds),
					enableSorting(), createNewElementRunner, this, getTitleDialog(), getDescriptionDialog(),
					lp instanceof ILabelProvider ? (ILabelProvider) lp : new LabelProvider(), getHelpContextId());
		} else {
			org.eclipse.ui.dialogs.ElementListSelectionDialog dialog = new org.eclipse.ui.dialogs.ElementListSelectionDialog(
					getShell(), lp instanceof ILabelProvider ? (ILabelProvider) lp : new LabelProvider());
			dialog.setTitle(getTitleDialog());
			dialog.setMessage(getDescriptionDialog());
			dialog.setElements(elements.toArray());
			dialog.setMultipleSelection(false);
			if (!checked.isEmpty()) {
				dialog.setInitialSelections(checked.toArray());
			}
			newValue = dialog.open() == Window.OK && dialog.getFirstResult() instanceof IMFElement
					? ((IMFElement) dialog.getFirstResult()).valueOf("@id") : null;
		}
		if (newValue != null && !newValue.equals(model.valueOf("@" + attrName))) {
			propSection.valueChanged(attrName, newValue, "Change " + getLabelText());
		}
	}

	private static Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/**
	 * Opens a checked list of input's elements and returns the new space-separated ids (the
	 * checked elements', plus the old ids that match no candidate), or null when cancelled.
	 * creator, when set, adds a link creating a new element for model.
	 */
	public static String openCheckedListSelectionDialog(final IMFElement model, IdRefsDialogInput input,
			boolean enableSorting, final INewElementCreatorHelper creator, final IdRefsPropertyItem item,
			String title, String message, ILabelProvider labelProvider, String helpContextId) {
		List<IMFElement> candidates = new ArrayList<IMFElement>(input.allAvailableElements);
		if (enableSorting) {
			final ILabelProvider lp = labelProvider;
			candidates.sort((a, b) -> String.valueOf(lp.getText(a)).compareToIgnoreCase(String.valueOf(lp.getText(b))));
		}
		ListSelectionDialog dialog = new ListSelectionDialog(getShell(), candidates, ArrayContentProvider.getInstance(),
				labelProvider, message) {
			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				if (creator != null) {
					Link link = new Link(area, SWT.NONE);
					link.setText(creator.getMessage());
					link.addListener(SWT.Selection, e -> {
						close();
						creator.execute(model, item);
					});
				}
				if (helpContextId != null) {
					PlatformUI.getWorkbench().getHelpSystem().setHelp(area, helpContextId);
				}
				return area;
			}
		};
		dialog.setTitle(title);
		dialog.setInitialElementSelections(input.checkedElements);
		if (dialog.open() != Window.OK) {
			return null;
		}
		List<String> ids = new ArrayList<String>();
		Collection<String> candidateIds = new ArrayList<String>();
		for (IMFElement e : candidates) {
			candidateIds.add(e.valueOf("@id"));
		}
		for (String old : input.oldCheckedIds) {
			if (!candidateIds.contains(old) && !ids.contains(old)) {
				ids.add(old);
			}
		}
		for (Object o : dialog.getResult()) {
			String id = ((IMFElement) o).valueOf("@id");
			if (!id.isEmpty() && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return String.join(" ", ids);
	}
}
