/*
 * Shows or hides the attribute compartments of domain classes in the domain model diagram;
 * showFlag, fixed at construction, picks the direction. run maps selected attributes to their
 * owning classes, or uses every "Class" element when nothing relevant is selected. It keeps only
 * the classes whose current state differs from showFlag and executes one
 * ShowHideAllAttributesCommand on the editor's command stack. The action is enabled only while the
 * viewer shows an IDomainModel.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.ShowHideAllAttributesCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class ShowHideAttributesAction extends MFWorkbenchPartAction {

	private boolean showFlag;

	public ShowHideAttributesAction(IWorkbenchPart part, boolean showFlag) {
		super(part);
		this.showFlag = showFlag;

	}

	public void run() {
		final RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart()
				.getAdapter(EditPart.class);
		IWebProject webProject = ((IWebMLElement) rootEditPart.getContents()
				.getModel()).getWebProject();
		IDomainModel dataModel = webProject.getDomainModel();
		GraphicalViewer viewer = getWorkbenchPart()
				.getAdapter(GraphicalViewer.class);
		// Collects the selected classes; for a selected attribute, its parent element is added,
		// and duplicates collapse in the set.
		Set<IMFElement> selectedElemSet = new HashSet<IMFElement>();
		List<IMFElement> selectedElements = SelectionHelper.getModelElements(
				viewer.getSelection(), false);
		if (selectedElements != null) {
			for (IMFElement elem : selectedElements) {
				if (elem instanceof IDomainClass) {
					selectedElemSet.add(elem);
				} else if (elem instanceof IAttribute) {
					selectedElemSet.add(elem.getParentElement());
				}
			}
		}
		Set<IMFElement> entitieSet = new HashSet<IMFElement>();
		// With no class or attribute selected, every element named "Class" is processed, and the
		// domain model itself is what gets passed to the command as the selection.
		if (selectedElemSet.isEmpty()) {
			entitieSet.addAll(dataModel.getElementsByQualifiedName("Class"));
			selectedElemSet.add(dataModel);
		} else {
			entitieSet.addAll(selectedElemSet);
		}

		List<IDomainClass> entities = new ArrayList<IDomainClass>();
		for (IMFElement elem : entitieSet) {
			// A missing attribute, or any value other than "true", counts as shown.
			boolean isShown = !"true".equals(elem
					.valueOf("@gr:hideAttributes"));
			// Keeps only classes that would change: with showFlag true, a class whose
			// hideAttributes is "true" has isShown false and is included.
			if (isShown != showFlag) {
				entities.add((IDomainClass) elem);
			}
		}
		// When every class is already in the requested state, no command is executed.
		if (!entities.isEmpty()) {
			MFMultiEditor webProjectEditor = getWorkbenchPart()
					.getAdapter(MFMultiEditor.class);
			ShowHideAllAttributesCommand cmd = new ShowHideAllAttributesCommand(
					entities.get(0).getRootElement(), entities,
					selectedElemSet, showFlag);
			cmd.setEditor(webProjectEditor.getEditor(dataModel));
			CommandStack stack = (CommandStack) webProjectEditor
					.getAdapter(CommandStack.class);
			stack.execute(cmd);
		}

	}

	protected boolean calculateEnabled() {
		try {
			if (getWorkbenchPart() == null) {
				return false;
			}
			final GraphicalViewer graphicalViewer = getWorkbenchPart()
					.getAdapter(GraphicalViewer.class);
			// Null contents throws here; the catch below logs it and disables the action.
			Preconditions.checkNotNull(graphicalViewer.getContents());
			return graphicalViewer.getContents().getModel() instanceof IDomainModel;
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}
}
