/*
 * List part that edits project-relative folder paths, stored as a string-list launch attribute.
 * Entries are added through a folder tree dialog rooted at the project, and can be removed or
 * moved up and down. Loading skips blank entries. Applying writes the list, or removes the
 * attribute when the list is empty. A folder counts as available only if it is accessible in the
 * current project.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.ui.dialogs.TreeSelectionDialogBuilder;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

class AdditionalWebContentFoldersPart extends EditingListPart<AdditionalWebContentFoldersPart.WebContentFolder> {

	private static final ActionId[] AVAILABLE_ACTION_IDS = new ActionId[] {
		ActionId.ADD,ActionId.REMOVE,ActionId.MOVE_UP_DOWN
	};
	
	public AdditionalWebContentFoldersPart(AbstractDeployTab tab) {
		super(tab,null,DeployLaunchAttribute.ADDITIONAL_WEB_CONTENT_FOLDERS);
	}
	
	@Override
	protected int getPreferredButtonsWidth() {
		return 16;
	}
	
	@Override
	ActionId[] getAvailableActionIds() {
		return AVAILABLE_ACTION_IDS;
	}
	
	/**
	 * Triggers the same ADD action as the list's Add button, which opens the folder dialog.
	 */
	final void addWebContentFolder() {
		performButton(ActionId.ADD);
	}
	
	/**
	 * One folder entry. Its path string is both its id and its column text.
	 */
	final static class WebContentFolder implements IElement {
		
		private final AdditionalWebContentFoldersPart part;
		private final String value;
		
		private WebContentFolder(AdditionalWebContentFoldersPart part, String value) {
			this.part = part;
			Preconditions.checkNotNull(this.part);
			this.value = Strings.nullToEmpty(value);
			// Checks the raw argument, so null or blank paths are rejected with
			// IllegalArgumentException even though value is normalized first.
			Preconditions.checkArgument(!Strings2.isBlank(value));
		}

		@Override
		public String getId() {
			return value;
		}

		@Override
		public boolean isAvailable() {
			if(Strings2.isBlank(value)) {
				return false;
			}
			IProject project = part.getTab().getWebProjectPropertiesProvider().getProject();
			// With no project known the folder cannot be checked, so the entry is treated as
			// available.
			if(project == null) {
				return true;
			}
			IFolder folder = project.getFolder(value);
			if(folder == null || !folder.isAccessible()) {
				return false;
			}
			return true;
		}
	}

	@Override
	WebContentFolder editElement(Shell shell, WebContentFolder element) {
		IProject project = getTab().getWebProjectPropertiesProvider().getProject();
		// Returns null when there is no project, so nothing is added or changed.
		if(project == null) {
			MessageDialog.openWarning(shell,"Warning","Unavailable project");
			return null;
		}
		final ElementTreeSelectionDialog dialog = new TreeSelectionDialogBuilder()
				.shell(shell)
				.title("WebContent Folder")
				.contentProvider(new WebContentFolderContentProvider())
				.labelProvider(new WorkbenchLabelProvider())
				.root(project)
				.singleSelection()
				.comparator(new ViewerComparator())
				.build();
		dialog.setHelpAvailable(false);
		if(dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// Single selection is configured, so only a result of exactly one folder is taken.
			// Cancel or an empty result returns null.
			if(result.length == 1) {
				IFolder folder = (IFolder)result[0];
				return new WebContentFolder(this,folder.getProjectRelativePath().toString());
			}
		}
		return null;
	}

	@Override
	List<WebContentFolder> getElements(ILaunchConfiguration configuration) throws CoreException {
		// The attribute default is an empty list, so a missing attribute yields no elements.
		List<String> list = configuration.getAttribute(getAttribute().getKey(),Lists.<String>newArrayList());
		List<WebContentFolder> elements = Lists.newArrayList();
		for(String folder : list) {
			if(!Strings2.isBlank(folder)) {
				elements.add(new WebContentFolder(this,folder));
			}
		}
		return elements;
	}
	
	@Override
	void performApply(ILaunchConfigurationWorkingCopy configuration) {
		List<String> list = Lists.newArrayList();
		for(WebContentFolder element : getElements()) {
			list.add(element.value);
		}
		String key = getAttribute().getKey();
		// An empty list removes the attribute instead of storing an empty list, which matches what
		// getElements returns for a missing key.
		if(!list.isEmpty()) {
			configuration.setAttribute(key,list);
		}
		else {
			configuration.removeAttribute(key);
		}
	}

	/**
	 * Intentionally a no-op: no default folders are written.
	 */
	@Override
	void performDefault(ILaunchConfigurationWorkingCopy configuration, Iterable<ILaunchAttributeProviderContext> contexts) {}

	@Override
	String getColumnText(WebContentFolder elem, int columnIndex) {
		// The list has only column 0; any other index throws IllegalArgumentException.
		Preconditions.checkArgument(columnIndex == 0);
		return elem.value;
	}

	@Override
	Image getColumnImage(WebContentFolder elem, int columnIndex) {
		Preconditions.checkArgument(columnIndex == 0);
		return CommonImage.FOLDER.get();
	}

	/**
	 * Tree content that shows only folders, hiding the project-level folders "Model" and ".Temp~".
	 */
	private final static class WebContentFolderContentProvider extends WorkbenchContentProvider {

		public boolean hasChildren(Object element) {
			try {
				// members() is checked before the filtered children. A container holding only
				// files or hidden folders reports no children, so it shows no expand arrow.
				if(element instanceof IContainer && ((IContainer)element).members().length > 0 && getChildren(element).length > 0) {
					return true;
				}
				return false;
			} catch (CoreException e) {
				return false;
			}
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			Object[] children = super.getChildren(parentElement);
			List<Object> newChildren = Lists.newArrayList();
			for(Object child : children) {
				if(child instanceof IFolder) {
					IFolder folder = (IFolder)child;
					// Names are filtered only directly under the project; a nested folder with the
					// same name is still shown.
					if(parentElement instanceof IProject) {
						String folderName = folder.getName();
						if("Model".equals(folderName) || ".Temp~".equals(folderName)) {
							continue;
						}
					}
					newChildren.add(folder);
				}
			}
			return newChildren.toArray();
		}
	}
}
