/*
 * Edits an attribute that holds a space-separated list of ids of service data providers of one
 * fixed type. The choices are the providers in the element's web project whose type attribute
 * matches that type. A "create new" link runs an undoable command. The command adds a provider,
 * appends its id to the attribute, jumps to the element and starts direct editing of the new
 * provider in the outline. notifyRefreshed resolves the provider type and sets the tracked link's
 * icon. It must run before the create link is used, or the command gets a null type.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddServiceDataProviderCommand;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ServiceDataProvidersPropertyItem extends AbstractParametersPropertyItem {

	/**
	 * A null type becomes the empty string, so the equals call in getAvailableElements never runs
	 * on null.
	 */
	private final String serviceDataProviderType;
	/**
	 * The hyperlink whose icon follows the resolved provider type; which index it comes from
	 * depends on hasJumpHyperLink.
	 */
	private TabbedPropertySheetWidgetFactory.PropertyHyperlink propertyHyperlink;
	/**
	 * Reset and re-resolved on each refresh. It is still null before the first refresh or when no
	 * components project type is found; the create link then uses the default provider icon.
	 */
	private IServiceDataProviderType serviceDataProviderTypeElement;
	
	public ServiceDataProvidersPropertyItem(String attrName, final String labelText,
			boolean multiSelection, String serviceDataProviderType, int externalEditorsCount) {
		super(attrName, labelText, true, multiSelection, externalEditorsCount,
				IServiceDataProvider.class);
		
		this.serviceDataProviderType = Strings.nullToEmpty(serviceDataProviderType);

		this.setCreateNewElementRunner(new IdRefsPropertyItem.INewElementCreatorHelper() {
			
			public String getMessage() {
				// For example, labelText "Data Provider" gives "<a href="">Create new Data
				// Provider</a>.".
				return new StringBuilder()
					.append("<a href=\"\">Create new ").append(labelText).append("</a>.")
					.toString();
			}

			@Override
			public Image getImage() {
				return serviceDataProviderTypeElement != null ? serviceDataProviderTypeElement.getIcon()
						: WebMLImages.SERVICE_DATA_PROVIDER.get();
			}
			
			public void execute(IMFElement model, IdRefsPropertyItem propertyItem) {
				// Passes whatever type element the last refresh resolved, which may be null.
				_Command cmd = new _Command(model, serviceDataProviderTypeElement);
				// Throws IllegalStateException instead of pushing a command that cannot run.
				Preconditions.checkState(cmd.canExecute());
				// Running through the editor's command stack is what makes the creation undoable.
				MFUIPlugin.getDefault().getEditDomain(model)
					.getCommandStack().execute(cmd);
			}
		});
	}

	@Override
	public final boolean showNoAvailableDialog() {
		return false;
	}

	protected final boolean enableSorting() {
		return false;
	}

	@Override
	protected final String getHelpContextId() {
		return "com.cyderex.ide.ui.ServiceDataProvidersSelectionDialog";
	}

	@Override
	protected final List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		
		// Assumes the edited element is an IWebMLElement; any other element fails the cast.
		IServiceDataProviders serviceDataProviders = ((IWebMLElement) elem).getWebProject()
				.getServiceDataProviders();
		
		if (serviceDataProviders == null) {
			return Collections.emptyList();
		}

		List<IServiceDataProvider> list = Lists.newArrayList();
		for (IServiceDataProvider p : serviceDataProviders.getServiceDataProviderList()) {
			// Exact, case-sensitive match on the @type attribute; the project's order is kept,
			// since enableSorting returns false.
			if (this.serviceDataProviderType.equals(p.valueOf("@type"))) {
				list.add(p);
			}
		}
		return list;
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(
			Composite parent, final MFPropertySection propSection, final int index) {
		ImageHyperlink hyperlink = super.createImageHyperlink(parent, propSection, index);
		// With a jump link, index 0 is the browse link and index 1 is the tracked one; without it,
		// index 0 is tracked. Other indexes are returned untouched.
		final boolean hasJumpHyperLink = hasJumpHyperLink();
		if (hasJumpHyperLink) {
			if (index == 0) {
				// This local shadows the field, so only the images change here and the field stays
				// as it was.
				final TabbedPropertySheetWidgetFactory.PropertyHyperlink propertyHyperlink = (TabbedPropertySheetWidgetFactory.PropertyHyperlink) hyperlink;
				propertyHyperlink.setImage(MFImages.BROWSE.get());
				propertyHyperlink.setCurrentImageOk(MFImages.BROWSE.get());
				propertyHyperlink.setCurrentImageKo(MFImages.BROWSE.getDisabled());
			} else if (index == 1) {
				this.propertyHyperlink = (TabbedPropertySheetWidgetFactory.PropertyHyperlink) hyperlink;
			}
		} else if (index == 0){
			this.propertyHyperlink = (TabbedPropertySheetWidgetFactory.PropertyHyperlink) hyperlink;
		}
		return hyperlink;
	}

	@Override
	protected void notifyRefreshed(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			Object data) {

		// Does nothing until createImageHyperlink has captured a link to restyle.
		if (this.propertyHyperlink != null) {
			// Cleared first so a failed lookup cannot keep the previous type.
			serviceDataProviderTypeElement = null;

			IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
			IProject project = modelFile != null ? modelFile.getProject() : null;
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
			if (componentsProjectType == null) {
				Logs.logError("Missing supported components project type",
						WRCorePlugin.getDefault().getBundle());
			} else {
				// Looks up the type by the configured type string, passing null as the second
				// argument.
				serviceDataProviderTypeElement = UnitHelper.getServiceDataProviderType(this.serviceDataProviderType, null, componentsProjectType);
			}
			Image icon = null;
			if (serviceDataProviderTypeElement != null) {
				icon = serviceDataProviderTypeElement.getIcon();
			}
			// Falls back when there is no type, or the type has no icon.
			if (icon == null) {
				icon = WebMLImages.SERVICE_DATA_PROVIDER.get();
			}
			
			this.propertyHyperlink.setCurrentImageOk(icon);
			// The disabled image is derived from the same icon, so both states match.
			this.propertyHyperlink.setCurrentImageKo(MFImages.getDisabled(icon));
		}
	}

	/**
	 * Keeps the provider creation in addProviderCmd and the attribute and updater changes in
	 * operations. Undo reverts the attribute edits before removing the provider, and redo
	 * recreates the provider before reapplying them.
	 */
	private final class _Command extends SelectionCommand {
		private final RedoUndoOperations operations = new RedoUndoOperations();
		private final AddServiceDataProviderCommand addProviderCmd;
		private final IMFElement model;
		private IServiceDataProvider newServiceDataProvider;

		public _Command(IMFElement model, IServiceDataProviderType serviceDataProviderType) {
			super("webml");
			
			this.model = model;
			
			IServiceDataProviders serviceDataProviders = ((IWebMLElement) model).getWebProject()
					.getServiceDataProviders();
			this.addProviderCmd = new AddServiceDataProviderCommand(serviceDataProviders, serviceDataProviderType);
		}

		@Override
		public boolean canExecute() {
			return this.addProviderCmd.canExecute();
		}

		@Override
		public void execute() {

			// The created provider must be non-null; otherwise checkNotNull throws and the
			// attribute is left unchanged.
			this.newServiceDataProvider = (IServiceDataProvider) this.addProviderCmd.doExecute();
			Preconditions.checkNotNull(this.newServiceDataProvider);
			
			// Add a reference to the new provider to the element's attribute
			IMFRootElement rootElement = this.model.getRootElement();
			String oldValue = this.model.valueOf(new StringBuilder().append('@')
					.append(getAttributeName()).toString());
			// Empty tokens are dropped, so "sdp1  sdp2" gives [sdp1, sdp2]; adding sdp3 then
			// writes "sdp1 sdp2 sdp3".
			List<String> tokens = Lists.newArrayList(Splitter.on(' ').omitEmptyStrings().split(oldValue));
			String newIdRef = this.newServiceDataProvider.valueOf("@id");
			// A duplicate id in the list fails the state check before the attribute is touched.
			Preconditions.checkState(!tokens.contains(newIdRef));
			tokens.add(newIdRef);
			String newValue = Joiner.on(' ').join(tokens);
			// The change is recorded in operations so undo and redo can replay it.
			Operations.changeAttributeValue(this.model, getAttributeName(), newValue, this.operations, rootElement);
			MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
			MFUpdater updater = rootElement.getModelUpdater();
			// Follow-up updates computed by the model updater are added to the same operations, so
			// one undo reverts them too.
			updater.prepareToPostUpdate(this.model, this.getClass(), debugInfo);
			RedoUndoOperations postOperations = updater.update(false);
			this.operations.addAll(postOperations);
			this.endOperationSession();
			
			this.setEditor(MFUIPlugin.getActiveGraphEditor());
			// A failed navigation is only logged; the model changes above are kept.
			try {
				GoToMFElementAction action = createAction(this.getEditor(), this.model);
				action.run();
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			
			// Starts direct editing of the new provider in the outline viewer
			SelectionCommand foo = new SelectionCommand("webml") {

				@Override
				public boolean canExecute() {
					return true;
				}

				@Override
				public void execute() {
					directEdit(newServiceDataProvider);
				}

				@Override
				public void undo() {}

				@Override
				public void redo() {}
			};
			// Assumes an active graph editor with an outline page; the outline view is then shown
			// and focused before direct editing starts.
			MFGraphContentOutlinePage graphContentOutlinePage = MFUIPlugin.getActiveGraphEditor().getOutlinePage();
			foo.setEditPartViewer(graphContentOutlinePage.getViewer());
			try {
				Workbenches.getActivePage().showView("org.eclipse.ui.views.ContentOutline");
			} catch (PartInitException e) {
				// Rethrows the exception unchecked; the model changes made above remain in place.
				Throwables.propagate(e);
			}
			graphContentOutlinePage.setFocus();
			foo.execute();
		}

		@Override
		final public void undo() {
			this.operations.executeUndoOperations();
			this.addProviderCmd.doUndo();
			this.endOperationSession();
			// Moves the selection back to the edited element after the provider is removed.
			this.select(this.model);
		}

		@Override
		final public void redo() {
			this.addProviderCmd.doRedo();
			this.operations.executeRedoOperations();
			this.endOperationSession();
		}
	}
}
