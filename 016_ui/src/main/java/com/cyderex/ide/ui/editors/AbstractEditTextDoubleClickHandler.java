/*
 * Double-click handler that opens the editable content of a text-bearing component. That content
 * is either inline text held in a child element, edited in a text-area dialog whose resulting
 * command is executed, or a file named by an attribute, opened from the project's content folder.
 * The TextComponentMainProperties looked up for the component type decide which of the two is
 * tried first. The first is skipped when its value is empty, and the other is then used without
 * that check.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.properties.AbstractTextAreaPropertyItem;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.TextComponentMainProperties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;

abstract class AbstractEditTextDoubleClickHandler extends AbstractComponentDoubleClickHandler implements
		IGraphComponentDoubleClickHandler, ITreeComponentDoubleClickHandler {

	private final TextComponentMainProperties fProperties;

	public AbstractEditTextDoubleClickHandler(ITopPluginType<?, ?, ?> componentType, String textElementName,
			String textFileAttributeName, int priority) {
		super(componentType);
		// A null lookup means the type has no text properties, so construction fails with
		// RuntimeException.
		fProperties = TextComponentMainProperties.get(componentType, textElementName, textFileAttributeName, priority);
		if (fProperties == null) {
			throw new RuntimeException("Unsupported component type "  + componentType);
		}
	}

	public boolean handleDoubleClick(IPluginComponent<?> pluginComponent, ITopPluginType<?, ?, ?> componentType, EditPart editPart) {
		// Priority 0 tries the file first and priority 1 the inline text first; any other priority
		// opens nothing. The click is reported as handled on every path, since the method returns
		// true unconditionally.
		if (fProperties.priority == 0) {
			if (fProperties.fileMessageProperty != null) {
				if (processFileProperty(pluginComponent, componentType, editPart, true)) {
					return true;
				}
			}
			// The fallback runs without the empty check, so the text dialog opens even for blank
			// text.
			processTextProperty(pluginComponent, componentType, editPart, false);
		} else if (fProperties.priority == 1) {
			if (fProperties.messageProperty != null) {
				if (processTextProperty(pluginComponent, componentType, editPart, true)) {
					return true;
				}
			}
			processFileProperty(pluginComponent, componentType, editPart, false);

		}
		return true;
	}
	
	private boolean processTextProperty(final IPluginComponent<?> pluginComponent, ITopPluginType<?, ?, ?> componentType, EditPart editPart, boolean skipIfEmpty) {
		String modelLabel = WebMLElementLabelProvider.INSTANCE.getText(pluginComponent);
		String messageElementName = fProperties.messageProperty.get("elementName");
		// Evaluates string(elementName) against the component to read the child element's text;
		// the result may be null or empty.
		String currentText = pluginComponent.valueOf("string(" + messageElementName + ')');
		if (skipIfEmpty && Strings.isNullOrEmpty(currentText)) {
			return false;
		}
		final String contentType = fProperties.messageProperty.get("contentType");
		// The two suppliers supply, only when asked, a classpath built from the component's root
		// element and, for content type "script" only, a script proposal provider (null
		// otherwise).
		Command command = AbstractTextAreaPropertyItem.editLinkRun(pluginComponent, messageElementName, modelLabel, currentText, contentType,
				IUnitSubElement.class, Workbenches.getActiveShell(), new Supplier<IClasspathInfo>() {

					@Override
					public IClasspathInfo get() {
						return MFUIPlugin.createClasspathInfo(pluginComponent.getRootElement());
					}
				}, new Supplier<IScriptProposalProvider>() {
					@Override
					public IScriptProposalProvider get() {
						return "script".equals(contentType) ? new ScriptProposalProvider(ScriptKind.of("rtx", "component")) : null;
					}
				}, null);
		// The command is executed against the component only when editLinkRun returns one.
		if (command != null) {
			MFEditorHelper.executeCommand(pluginComponent, command);
		}
		return true;
	}

	private boolean processFileProperty(IPluginComponent<?> pluginComponent, ITopPluginType<?, ?, ?> componentType, EditPart editPart, boolean skipIfEmpty) {
		String initialValue = pluginComponent.valueOf("@" + fProperties.fileMessageProperty.get("attributeName"));
		if (skipIfEmpty && Strings.isNullOrEmpty(initialValue)) {
			return false;
		}
		final String contentFolderName;
		// Only the WEB_OLD project type resolves files under WebContent; every other type uses
		// MobileContent.
		if (ComponentsProjectType.WEB_OLD == componentType.getUnitProject().getComponentsProjectType()) {
			contentFolderName = "WebContent";
		} else {
			contentFolderName = "MobileContent";
		}
		IProject project = MFPlugin.getDefault().getFile(pluginComponent.getRootElement()).getProject();
		// The attribute value is a path relative to the content folder. Anything that is not a
		// file, such as a folder or an absent member, produces a warning dialog naming the path.
		IResource res = project.getFolder(contentFolderName).findMember(initialValue);
		if (res instanceof IFile) {
			MFUIPlugin.openFile((IFile) res, false, Displays.getDisplay());
		} else {
			MessageDialog.openWarning(Workbenches.getActiveShell(), "Open file", "Missing file " + initialValue);
		}
		return true;
	}

}
