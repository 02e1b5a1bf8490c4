/*
 * Shows a reference from a model element to an element of another project as read-only text with
 * up to three links: select, jump and clear. The other project is the one named by
 * DataServiceProject.getDataServerProjectDepName for the model. The select link asks the subclass
 * for a tree built from that project's domain models, opens a single-selection dialog that accepts
 * only nodes of one public type, and runs the command the subclass builds from the choice. The
 * jump link opens that project's Model.wr at id('<ref>'), and the clear link nulls both the id and
 * the name attribute. refresh lets the subclass fill the text, then in every case re-validates,
 * recolours the text and re-enables the links.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.TreeSelectionDialogBuilder;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand.ChangeInfo;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.mobile.MobileUI.TreeNode;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

abstract class AbstractServerElementPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Accepts a selection only when it holds exactly one item, that item is a TreeNode, and its
	 * publicType is the very same Class object given here; a node of a subtype or of another type
	 * yields KO.
	 */
	private static final class _SelectionStatusValidator implements ISelectionStatusValidator {

		private final Class<? extends IMFElement> publicType;

		public _SelectionStatusValidator(Class<? extends IMFElement> publicType) {
			this.publicType = Preconditions.checkNotNull(publicType);
		}

		/**
		 * With an ERROR-severity status, ElementTreeSelectionDialog keeps its OK button disabled,
		 * so the user cannot confirm a node that is not of the public type.
		 */
		private final IStatus OK = new Status(
				IStatus.OK,
				"unknown", IStatus.OK, "", //$NON-NLS-1$ //$NON-NLS-2$
				null);

		private final IStatus KO = new Status(
				IStatus.ERROR,
				"unknown", IStatus.ERROR, "", //$NON-NLS-1$ //$NON-NLS-2$
				null);

		@Override
		public IStatus validate(Object[] selection) {
			if(selection != null && selection.length == 1) {
				final Object obj = selection[0];
				if(!(obj instanceof TreeNode)) {
					return KO;
				}
				final TreeNode node = (TreeNode) obj;
				if(node.publicType != publicType) {
					return KO;
				}
				return OK;
			}
			return KO;
		}
	}

	/**
	 * Orders nodes by their category number first, so a lower category is listed above a higher
	 * one; nodes of equal category fall back to the ViewerComparator default, which compares label
	 * texts.
	 */
	private static final ViewerComparator VIEWER_COMPARATOR = new ViewerComparator() {

		@Override
		public int category(Object element) {
			if(element instanceof TreeNode) {
				return ((TreeNode) element).category;
			}
			return super.category(element);
		}
	};

	/**
	 * Casts every element to TreeNode, which holds because the dialog only receives nodes from
	 * _TreeContentProvider.
	 */
	private static final class _LabelProvider extends LabelProvider {
		private static final _LabelProvider INSTANCE = new _LabelProvider();

		@Override
		public String getText(Object object) {
			return ((TreeNode) object).label;
		}

		@Override
		public Image getImage(Object object) {
			return ((TreeNode) object).image;
		}
	}

	/**
	 * Stateless and shared; the tree is read straight from each TreeNode's children and parent.
	 * Because getElements returns the root's children, the root itself is never shown.
	 */
	private static final class _TreeContentProvider implements ITreeContentProvider {

		private static final _TreeContentProvider INSTANCE = new _TreeContentProvider();

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child array just to test it; the select link also calls this on the
			// root to detect an empty tree before opening the dialog.
			final Object[] children = getChildren(element);
			if(children == null || children.length <= 0) {
				return false;
			}
			return true;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return ((TreeNode) parentElement).getChildrenAsArray();
		}

		@Override
		public Object getParent(Object element) {
			return ((TreeNode) element).parent;
		}
	}

	/**
	 * Wraps the subclass validate: returns null (no error) when the project name is empty, the
	 * project is missing or inaccessible, or the subclass throws, which is logged.
	 */
	private final IPropertyValidator fPropertyValidator;
	/**
	 * Original text colour, captured on the first refresh so it can be restored once an error
	 * clears.
	 */
	private Color bkForegroundColor;

	private final String titleDialog;
	private final String descriptioDialog;
	private final ISelectionStatusValidator fDialogValidator;
	private final Image jumpImage;
	private TabbedPropertySheetWidgetFactory.PropertyHyperlink jumpHyperlink;
	private final String attributeIdName;
	private final String attributeNameName;
	private ImageHyperlink clearLink;
	/**
	 * Index positions compared against the index passed to createImageHyperlink; -1 marks a link
	 * that is not created.
	 */
	private final int selectButtonIndex;
	private final int jumpButtonIndex;
	private final int clearButtonIndex;

	protected final boolean fEditable;

	/**
	 * Example: editable with both links gives select 0, jump 1, clear 2; editable with only clear
	 * gives select 0, clear 1; read-only with jump gives jump 0 and no select or clear link.
	 */
	public AbstractServerElementPropertyItem(String attributeIdName, String attributeNameName, String label, int externalEditorsCount,
		boolean editable, Class<? extends IMFElement> publicType, boolean hasJumpButton, boolean hasClearButton) {
		super(label, externalEditorsCount);
		this.attributeIdName = attributeIdName;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeIdName));
		this.attributeNameName = attributeNameName;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeNameName));
		this.fDialogValidator = new _SelectionStatusValidator(publicType);
		this.jumpImage = WebMLElementLabelProvider.INSTANCE.getGenericImage(publicType);
		// Dialog title and prompt come from the label already set by super, so they must be
		// computed after the super call.
		this.titleDialog = getLabelText();
		// For a label "Entity" the prompt becomes "Choose a Entity:".
		this.descriptioDialog = new StringBuilder("Choose a ").append(getLabelText()).append(":").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		fPropertyValidator = new IPropertyValidator() {

			@Override
			public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
				final String prjName = DataServiceProject.getDataServerProjectDepName(model);

				final IProject serverProject = !Strings.isNullOrEmpty(prjName) ? Workspaces.getRoot().getProject(prjName) : null;

				if(!(serverProject != null && serverProject.isAccessible())) return null;
				final DataServiceDomainModels dsdm = DataServiceProject.getDataServiceDomainModels(serverProject);
				try {
					return AbstractServerElementPropertyItem.this.validate(dsdm, model);
				} catch(Exception exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					return null;
				}
			}
		};
		fEditable = editable;
		// button positions depend on which hyperlinks are shown; -1 means absent
		if(!editable) {
			selectButtonIndex = -1;
			clearButtonIndex = -1;
			if(hasJumpButton) {
				jumpButtonIndex = 0;
			}
			else jumpButtonIndex = -1;
		}
		else {
			selectButtonIndex = 0;
			if(hasJumpButton && hasClearButton) {
				jumpButtonIndex = 1;
				clearButtonIndex = 2;
			}
			else if(!hasJumpButton && hasClearButton) {
				jumpButtonIndex = -1;
				clearButtonIndex = 1;
			}
			else if(hasJumpButton && !hasClearButton) {
				jumpButtonIndex = 1;
				clearButtonIndex = -1;
			}
			else {
				jumpButtonIndex = -1;
				clearButtonIndex = -1;
			}
		}
	}

	/**
	 * Subclass check of the model against the server domain models; a blank or null result means
	 * valid, any other text is shown as the error status and turns the text red.
	 */
	protected abstract String validate(DataServiceDomainModels dsdm, IMFElement model);

	protected final String getAttributeIdName() {
		return attributeIdName;
	}

	protected final String getAttributeNameName() {
		return attributeNameName;
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		if(index == selectButtonIndex) {
			ImageHyperlink btn = createSelectHyperlink(parent, propSection);
			btn.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					try {
						doLinkActivated(e);
					}
					catch(Exception exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}

				private void doLinkActivated(HyperlinkEvent e) {
					// Works only with a single selected model; with several models selected
					// getSingleModel is expected to give null and nothing happens.
					final IMFElement model = propSection.getSingleModel();
					if(model == null) return;

					final String prjName = DataServiceProject.getDataServerProjectDepName(model);
					final IProject serverProject = !Strings.isNullOrEmpty(prjName) ? Workspaces.getRoot().getProject(prjName) : null;

					if(!(serverProject != null && serverProject.isAccessible())) {
						return;
					}
					final DataServiceDomainModels dsdm = DataServiceProject.getDataServiceDomainModels(serverProject);

					final TreeNode root = computeRootTreeNode(dsdm, model);
					// A null root aborts silently, while a root without children shows "Not
					// available <label>" instead of an empty dialog.
					if(root == null) return;
					if(!_TreeContentProvider.INSTANCE.hasChildren(root)) {
						MessageDialog.openInformation(Workbenches.getActiveShell(), "Information", //$NON-NLS-1$
							new StringBuilder("Not available ").append(getLabelText()).toString()); //$NON-NLS-1$
						return;
					}

					// autoExpandLevel -1 is the JFace value for expanding every level, so the
					// whole tree opens at once.
					final ElementTreeSelectionDialog dialog = new TreeSelectionDialogBuilder().shell(Workbenches.getActiveShell())
						.title(titleDialog).message(descriptioDialog).contentProvider(_TreeContentProvider.INSTANCE)
						.labelProvider(_LabelProvider.INSTANCE).root(root).singleSelection().validator(fDialogValidator)
						.comparator(VIEWER_COMPARATOR).autoExpandLevel(-1).build();
					dialog.setHelpAvailable(false);
					// Reads the current reference through the path "@" plus the id attribute name,
					// for example "@entityId", and preselects the node with that id when the tree
					// has one.
					final String currentRef = model.valueOf(new StringBuilder(String.valueOf('@')).append(getAttributeIdName()).toString());
					final TreeNode currentSelection = root.findById(currentRef);
					if(currentSelection != null) dialog.setInitialSelection(currentSelection);
					if(dialog.open() != Window.OK) return;
					final Object[] res = dialog.getResult();
					if(res != null && res.length == 1) {
						TreeNode selectedNode = (TreeNode) res[0];
						// The subclass may return null to signal that the choice needs no change,
						// in which case nothing is recorded.
						final Command cmd = getCommand(model, selectedNode, propSection.getEditPartViewer(), dsdm);
						if(cmd == null) return;
						propSection.valueChanged(getAttributeIdName(), cmd,
							new StringBuilder("Change ").append(getLabelText()).toString()); //$NON-NLS-1$
					}
				}
			});
			return btn;
		}
		else if(index == jumpButtonIndex) {
			// The cast assumes the base factory method builds a PropertyHyperlink; the field is
			// kept so refresh can enable or disable the link later.
			jumpHyperlink = (TabbedPropertySheetWidgetFactory.PropertyHyperlink) createImageHyperlink(parent, propSection,
				new StringBuilder("Go to ").append(getLabelText()).toString(), jumpImage, jumpImage); //$NON-NLS-1$
			jumpHyperlink.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					try {
						doLinkActivated(e);
					}
					catch(Exception exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}

				private void doLinkActivated(HyperlinkEvent e) {
					final IMFElement model = propSection.getSingleModel();
					if(model == null) return;
					try {
						final String idRef = model.valueOf(new StringBuilder(String.valueOf('@')).append(getAttributeIdName()).toString());
						// With no stored reference there is nothing to navigate to, so the click
						// does nothing.
						if(Strings.isNullOrEmpty(idRef)) { return; }

						final String prjName = DataServiceProject.getDataServerProjectDepName(model);
						final IProject serverProject = !Strings.isNullOrEmpty(prjName) ? Workspaces.getRoot().getProject(prjName) : null;

						if(serverProject == null || !serverProject.isAccessible()) {
							MessageDialog.openWarning(Workbenches.getActiveShell(), getLabelText(),
								new StringBuilder("The project ").append(prjName).append(" is not available.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
							return;
						}

						// A reference "ent1" becomes the XPath id('ent1'), which the action
						// resolves inside the server project's model.
						GoToServerElementAction action = new GoToServerElementAction(propSection.getPart(),
							new StringBuilder("id('").append(idRef).append("')").toString(), serverProject); //$NON-NLS-1$ //$NON-NLS-2$
						action.run();
					}
					catch(Throwable e1) {
						Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
			return jumpHyperlink;
		}
		else if(index == clearButtonIndex) {
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {

				@Override
				public void linkActivated(HyperlinkEvent e) {
					try {
						doLinkActivated(e);
					}
					catch(Exception exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}

				private void doLinkActivated(HyperlinkEvent e) {
					final IMFElement model = propSection.getSingleModel();
					if(model == null) return;

					// Unlike the select link there is no null check here; getClearCommand in this
					// class never returns null.
					final Command cmd = getClearCommand(model, propSection.getEditPartViewer());
					propSection.valueChanged(getAttributeIdName(), cmd, new StringBuilder("Clear ").append(getLabelText()).toString()); //$NON-NLS-1$
				}
			});
			return clearLink;
		}
		return null;
	}

	/**
	 * Puts both the id and the name attribute into one bulk command that sets them to null, so the
	 * reference and its name are cleared together; subclasses may override to clear more.
	 */
	protected Command getClearCommand(IMFElement model, EditPartViewer editPartViewer) {
		ImmutableList.Builder<ChangeInfo> builder = ImmutableList.builder();
		builder.add(new ChangeInfo(model, getAttributeIdName(), null));
		builder.add(new ChangeInfo(model, getAttributeNameName(), null));
		Collection<ChangeInfo> changeInfo = builder.build();
		return new SetAttributesBulkCommand(model, changeInfo, editPartViewer);
	}

	/**
	 * Wraps the subclass command and labels it "Change <label>"; null from computeCommand passes
	 * through as null.
	 */
	protected final Command getCommand(IMFElement model, TreeNode selectedNode, EditPartViewer editPartViewer, DataServiceDomainModels dsdm) {
		final Command cmd = computeCommand(model, selectedNode, editPartViewer, dsdm);
		if(cmd == null) return null;
		cmd.setLabel(new StringBuilder("Change ").append(getLabelText()).toString()); //$NON-NLS-1$
		return cmd;
	}

	abstract Command computeCommand(IMFElement model, TreeNode selectedNode, EditPartViewer editPartViewer, DataServiceDomainModels dsdm);

	protected abstract TreeNode computeRootTreeNode(DataServiceDomainModels dsdm, IMFElement model);

	@Override
	protected final Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		Text text = propSection.getWidgetFactory().createText(parent, "", SWT.READ_ONLY); //$NON-NLS-1$
		return text;
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		try {
			final String prjName = DataServiceProject.getDataServerProjectDepName(model);
			final IProject serverProject = !Strings.isNullOrEmpty(prjName) ? Workspaces.getRoot().getProject(prjName) : null;

			// With no usable server project the text is blanked and the item disabled; the finally
			// block still runs validation, which returns null in this case.
			if(!(serverProject != null && serverProject.isAccessible())) {
				((Text) ctrl).setText(""); //$NON-NLS-1$
				setEnabled(false);
				return;
			}
			final DataServiceDomainModels dsdm = DataServiceProject.getDataServiceDomainModels(serverProject);
			doRefresh(model, dsdm);
		}
		finally {
			// Keeps the text control itself disabled in all cases; only the hyperlinks change the
			// value.
			setEnabledCtrl(false);
			boolean hasError = false;
			String error = fPropertyValidator.validate(models, model, null);
			if(!StringUtils.isBlank(error)) {
				hasError = true;
				setErrorStatus(error);
				// Saves the normal colour only once, before the first switch to the error colour,
				// so repeated errors do not overwrite it with red.
				if(bkForegroundColor == null) {
					bkForegroundColor = ctrl.getForeground();
				}
				ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
			}
			else {
				setErrorStatus(null);
				if(bkForegroundColor != null) {
					ctrl.setForeground(bkForegroundColor);
				}
				else {
					// First refresh without an error: nothing to restore yet, so just remember the
					// current colour.
					bkForegroundColor = ctrl.getForeground();
				}
			}

			if(jumpHyperlink != null && !jumpHyperlink.isDisposed()) {
				// Jump is allowed only when validation found no error and the id attribute holds a
				// reference.
				jumpHyperlink.setEnabled(!hasError
					&& !Strings.isNullOrEmpty(model.valueOf(new StringBuilder(String.valueOf('@')).append(getAttributeIdName()).toString())));
				jumpHyperlink.redraw();
			}

			if(clearLink != null && !clearLink.isDisposed()) {
				clearLink.setEnabled(computeClearLinkEnabled(model));
				clearLink.redraw();
			}
		}
	}

	/**
	 * Enabled when either the id or the name attribute is non-empty; disabled only when both are
	 * empty or absent.
	 */
	protected boolean computeClearLinkEnabled(IMFElement model) {
		return !(Strings.isNullOrEmpty(model.valueOf(new StringBuilder(String.valueOf('@')).append(getAttributeIdName()).toString()))
			&& Strings.isNullOrEmpty(model.valueOf(new StringBuilder(String.valueOf('@')).append(attributeNameName).toString())));
	}

	protected abstract void doRefresh(IMFElement model, DataServiceDomainModels dsdm);

	/**
	 * Opens the server project's Model.wr in a WebProjectEditor and moves to the element matching
	 * the given XPath; its run method ignores the workbench selection, and calculateEnabled always
	 * returns true.
	 */
	private static final class GoToServerElementAction extends LazySelectionAction {

		/**
		 * Returns the fixed path "/WebProject/DomainModel" whatever root it is given, and is
		 * passed to gotoOpeningEditor as both of its path providers.
		 */
		private static final Function<IMFRootElement, String> DOMAIN_MODEL_XPATH_PROVIDER = new Function<IMFRootElement, String>() {

			@Override
			public String apply(IMFRootElement input) {
				return "/WebProject/DomainModel"; //$NON-NLS-1$
			}
		};
		private final IProject fServerProject;
		private final String xpath;

		public GoToServerElementAction(IWorkbenchPart part, String xpath, IProject serverProject) {
			super(part);
			this.fServerProject = Preconditions.checkNotNull(serverProject);
			this.xpath = xpath;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(xpath));
		}

		protected boolean calculateEnabled() {
			return true;
		}

		/**
		 * Runs the action.
		 *
		 * @see com.cyderex.commons.mf.ui.actions.LazySelectionAction#run()
		 */
		@Override
		public final void run() {
			try {
				IFile projectFile = fServerProject.getFile("Model.wr"); //$NON-NLS-1$

				MFMultiEditor openedMultiEditor = MFMultiEditor.gotoOpeningEditor(projectFile, WebProjectEditor.class.getName(), xpath,
					DOMAIN_MODEL_XPATH_PROVIDER, DOMAIN_MODEL_XPATH_PROVIDER, true);
				// A null editor means navigation failed; the resulting exception is caught below
				// and logged rather than shown.
				Preconditions.checkNotNull(openedMultiEditor);
			}
			catch(Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	};
}
