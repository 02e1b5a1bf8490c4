/*
 * Undoable command that adds a web view to a web model from a property map and then opens the view
 * in the multi-page editor. execute creates the view with a free id, the given name, an optional
 * protected flag and space-joined role references, and attaches it. It makes the view the model's
 * home view if the model has none, runs the model updater and stores the follow-up operations.
 * undo and redo reverse these steps in mirrored order, and redo reopens the editor.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Joiner;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.operations.WebViewPostUpdateStrategy;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;
import java.util.Map;

/**
 * Add a web view command.
 * 
 */
public final class AddWebViewCommand extends AbstractMFCommand {

	private RedoUndoOperations postOperations;

	private IWebModel webModel;

	private IWebView newView;

	/**
	 * Keys read here: "name" as a String, "protected" as a Boolean and "roles" as an IRole array.
	 */
	private final Map<String, Object> props;

	private MFMultiEditor multiEditor;

	/**
	 * Records whether execute set homeWebView, so that undo clears and redo restores only a
	 * reference this command created.
	 */
	private boolean changedHomeRef;

	public AddWebViewCommand(IWebModel webModel, Map<String, Object> props,MFMultiEditor multiEditor) {
		super(webModel);
		this.webModel = webModel;
		this.props = props;
		this.multiEditor = multiEditor;
	}

	@Override
	public final void execute() {
		// Free ids are allocated in the scope of the web model's parent id.
		String parentId = MFElementHelper.getParentId(webModel);
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo
				.get();
		MFUpdater updater = webModel.getRootElement().getModelUpdater();
		newView = createElement(IWebView.class, getModelId());
		IMFIdProvider.FirstFreeId idd = webModel.getRootElement()
				.getIdProvider().getFirstFreeId(parentId, IWebView.class,
						null, true);
		((MFElement) newView).setAttribute("id", idd.idValue);
		((MFElement) newView).setAttribute("name", (String) props
				.get("name"));
		// Boolean.TRUE.equals treats a missing or null flag as unprotected. Roles are written only
		// for protected views with a non-empty array, joined by single spaces, so ids "a" and "b"
		// become "a b".
		if (Boolean.TRUE.equals(props.get("protected"))) {
			((MFElement) newView).setAttribute("protected", "true");
			IRole[] roles = (IRole[]) props.get("roles");
			if (roles != null && roles.length > 0) {
				List<String> roleIds = WebViewPostUpdateStrategy
						.computeNewRoleIdRefs(roles);
				((MFElement) newView).setAttribute("roles", Joiner
						.on(' ').join(roleIds));
			}
		}
		addChild(newView, webModel, null);
		// A model with an empty home reference gets the new view as its home view.
		if (webModel.valueOf("@homeWebView").equals("")) {
			changedHomeRef = true;
			((MFElement) webModel).setAttribute("homeWebView", newView
					.valueOf("@id"));
		}
		updater.added(newView, getClass(), debugInfo);
		postOperations = updater.update(false);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newView));
		// After the model change, the editor for the new view is opened and activated.
		setEditor(multiEditor.getEditor(newView));
		activate(getEditor());
	}

	@Override
	public final void undo() {
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}
		// The follow-up operations are undone first, then the home reference is cleared, then the
		// view is deleted; no selection is restored.
		if (changedHomeRef) {
			((MFElement) webModel).setAttribute("homeWebView", null);
		}
		delete(newView);
		endOperationSession();
	}

	@Override
	public final void redo() {
		addChild(newView, webModel, null);
		// Sets the home reference again only when execute originally set it.
		if (changedHomeRef) {
			((MFElement) webModel).setAttribute("homeWebView", newView
					.valueOf("@id"));
		}
		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}
		endOperationSession();
		setEditor(multiEditor.getEditor(newView));
		activate(getEditor());
	}
}
