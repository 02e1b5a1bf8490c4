package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer;
import com.google.common.base.Supplier;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A text kept in the child element elemName of the selected element (e.g. a script or a
 * message), shown read-only and changed in an editor opened by the edit link. With canMoveToFile
 * the second link moves the text to a file.
 */
public abstract class AbstractTextAreaPropertyItem extends AbstractMFPropertyItem {

	/** The name of the child element holding the text. */
	protected final String elemName;

	protected final String contentType;

	protected final boolean canMoveToFile;

	/** The element shown (the single selected model), or null. */
	protected IMFElement elem;

	private ImageHyperlink moveToFileLink;

	protected AbstractTextAreaPropertyItem(String labelText, String elemName, String contentType, boolean canMoveToFile,
			int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.elemName = elemName;
		this.contentType = contentType;
		this.canMoveToFile = canMoveToFile;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		Text text = propSection.getWidgetFactory().createText(parent, "", SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.heightHint = 48;
		data.widthHint = 150;
		text.setLayoutData(data);
		return text;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if (index == 0) {
			final ImageHyperlink link = createEditHyperlink(parent, propSection);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					if (elem != null) {
						editLinkRun(propSection, link.getShell());
					}
				}
			});
			return link;
		}
		if (index == 1 && canMoveToFile) {
			moveToFileLink = createHyperlink(parent, propSection, org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages()
					.getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE), null, getMoveToFileLinkToolTip());
			moveToFileLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					if (elem != null) {
						moveToFileLinkRun(propSection);
					}
				}
			});
			return moveToFileLink;
		}
		return null;
	}

	protected ImageHyperlink getMoveToFileLink() {
		return moveToFileLink;
	}

	protected String getMoveToFileLinkToolTip() {
		return "Move to File";
	}

	/** Moves the text to a file; nothing by default. */
	protected void moveToFileLinkRun(MFPropertySection propSection) {
	}

	/** The kind of the child element holding the text. */
	protected Class<? extends IMFElement> getTextNodePublicType() {
		return IMFElement.class;
	}

	/** The proposals of the script editor; none by default. */
	protected IScriptProposalProvider getScriptProposalProvider() {
		return null;
	}

	protected AbstractMFElementLabelProvider getMFElementLabelProvider() {
		return null;
	}

	/** The text of the element shown ("" when none). */
	protected String retrieveCurrentText() {
		return retrieveText(elem, elemName);
	}

	private static String retrieveText(IMFElement element, String elemName) {
		if (element == null) {
			return "";
		}
		return element.valueOf(elemName);
	}

	/** Edits the text and writes it when it changed. */
	protected void editLinkRun(MFPropertySection propSection, Shell shell) {
		AbstractMFElementLabelProvider lp = getMFElementLabelProvider();
		Command cmd = editLinkRun(elem, elemName, lp != null ? lp.getText(elem) : getLabelText(), retrieveCurrentText(),
				contentType, getTextNodePublicType(), shell, null, new Supplier<IScriptProposalProvider>() {
					@Override
					public IScriptProposalProvider get() {
						return getScriptProposalProvider();
					}
				}, getLabelText());
		if (cmd != null) {
			propSection.valueChanged(elemName, cmd, "Change " + getLabelText());
		}
	}

	/**
	 * Opens the editor of the text of elem's child elemName and returns the command writing the
	 * new text, or null when cancelled or unchanged.
	 */
	public static Command editLinkRun(IMFElement elem, String elemName, String modelLabel, String currentText,
			String contentType, Class<? extends IMFElement> textNodePublicType, Shell shell,
			Supplier<IClasspathInfo> classpathInfo, Supplier<IScriptProposalProvider> proposalProvider, String title) {
		String old = currentText == null ? "" : currentText;
		MultiLineInputDialog dialog = new MultiLineInputDialog(shell, title != null ? title : "Edit " + elemName,
				"Edit the text of '" + modelLabel + "':", old);
		// a script is edited with the completions (Ctrl+Space) of its proposals, against its classpath
		AbstractScriptViewer scriptViewer = !"script".equals(contentType) ? null : new AbstractScriptViewer(true) {
			@Override
			protected IScriptProposalProvider getProposalProvider() {
				return proposalProvider != null ? proposalProvider.get() : null;
			}

			@Override
			protected IClasspathInfo getClasspathInfo() {
				return classpathInfo != null ? classpathInfo.get() : null;
			}
		};
		dialog.setScriptViewer(scriptViewer);
		int answer = dialog.open();
		if (scriptViewer != null) {
			scriptViewer.dispose();
		}
		if (answer != Window.OK) {
			return null;
		}
		String newText = dialog.getValue() == null ? "" : dialog.getValue();
		if (newText.equals(old)) {
			return null;
		}
		return new UpdateTextPropertyCommand(elem, newText, elemName, textNodePublicType, false);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		handlePreRefresh(models, model, commonParent, data);
		this.elem = model;
		((Text) ctrl).setText(retrieveCurrentText());
		handlePostRefresh(models, model, commonParent, data);
	}
}
