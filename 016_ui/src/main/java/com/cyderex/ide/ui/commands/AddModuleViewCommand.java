/*
 * Deprecated command that creates a named module view inside a web model, adds it as one operation
 * session and activates the editor for the new view. Undo deletes it; redo re-adds the same
 * instance and reactivates its editor.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

@Deprecated
public final class AddModuleViewCommand extends AbstractMFCommand {

	private IWebModel webModel;
	private IModuleView newModuleView;
	private Map<String,Object> props;
	private MFMultiEditor multiEditor;

	public AddModuleViewCommand(IWebModel webModel, Map<String, Object> props, MFMultiEditor multiEditor ) {
		super(webModel);
		this.webModel = webModel;
		this.props = props;
		this.multiEditor = multiEditor;
	}
	
	public final void execute() {
		// The view is created only here, so redo re-adds this exact object rather than building a
		// new one.
		newModuleView = (IModuleView) WebMLElementHelper.createElement(IModuleView.class,webModel, true, false);
		// A missing "name" entry in props passes null as the attribute value.
		setAttribute(newModuleView, "name", (String)props.get("name"));
		addChild(newModuleView, webModel, null);		
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newModuleView));
		// The editor is looked up for the new view only after the view has been added to the
		// model.
		setEditor(multiEditor.getEditor(newModuleView));
		activate(getEditor());
	}
	
	public final void undo() {
		delete(newModuleView);
		endOperationSession();
	}

	public final void redo() {
		addChild(newModuleView, webModel, null);
		endOperationSession();
		setEditor(multiEditor.getEditor(newModuleView));
		activate(getEditor());
	}
}
