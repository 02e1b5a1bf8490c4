package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * "Surround with <element>": the selected elements (as the subclass computes them) that share a
 * parent are put into a new element of the public type made under that parent (or, without a
 * type, moved into a target the subclass chooses). Running it: {@link #handlePreRun()} may cancel
 * or prepare, {@link #buildCommand()} makes the subclass's command, which is executed on the
 * editor's command stack, then {@link #postExecuteCommand(MFSurroundCommand)}.
 */
public abstract class MFSurroundWithElementAction extends LazySelectionAction {

	private final Class<? extends IMFElement> publicType;

	private final String namePrefix;

	private final String modelId;

	private String cmdLabel;

	private IProject targetProject;

	private List<IMFElement> surroundingElements;

	private IMFElement parentNewElem;

	public MFSurroundWithElementAction(IWorkbenchPart part, Class<? extends IMFElement> publicType, String namePrefix,
			String modelId, String cmdLabel) {
		super(part);
		this.publicType = publicType;
		this.namePrefix = namePrefix;
		this.modelId = modelId;
		this.cmdLabel = cmdLabel;
	}

	/** The selected elements that can be surrounded (null or empty: none). */
	protected abstract Set<? extends IMFElement> doComputeModelElements(ISelection selection);

	/** The element the new element goes under (the elements' common parent); null: they cannot be surrounded. */
	protected abstract IMFElement computeParentNewElement(Set<? extends IMFElement> selectedElements,
			Class<? extends IMFElement> publicType);

	protected abstract MFSurroundCommand createMFSurroundCommand(Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement targetRootElement, List<IMFElement> elems, IMFElement parentNewElem,
			String modelId);

	/** The type of the new element under that parent (the action's type by default). */
	protected Class<? extends IMFElement> getPublicTypeFor(IMFElement parentNewElem, Class<? extends IMFElement> type) {
		return type;
	}

	public void setCmdLabel(String cmdLabel) {
		this.cmdLabel = cmdLabel;
	}

	public String getCmdLabel() {
		return cmdLabel;
	}

	public String getModelId() {
		return modelId;
	}

	/** Whether the action runs without asking the user anything. */
	protected boolean isSilent() {
		return false;
	}

	/** Runs before the command is built; false cancels. */
	protected boolean handlePreRun() {
		return true;
	}

	/** Runs after the command was executed. */
	protected void postExecuteCommand(MFSurroundCommand command) {
	}

	protected MFGraphEditor getEditor() {
		return getWorkbenchPart() instanceof MFGraphEditor ? (MFGraphEditor) getWorkbenchPart() : null;
	}

	/** Computes the elements to surround and their new parent from the selection; answers whether there are. */
	private boolean computeSurrounding() {
		surroundingElements = null;
		parentNewElem = null;
		Set<? extends IMFElement> elements = doComputeModelElements(getSelection());
		if (elements == null || elements.isEmpty()) {
			return false;
		}
		IMFElement parent = computeParentNewElement(elements, publicType);
		if (parent == null) {
			return false;
		}
		List<IMFElement> list = new ArrayList<IMFElement>(elements);
		// in their order among their siblings, so the surrounded elements keep it in the new parent
		list.sort((a, b) -> Integer.compare(siblingIndex(a), siblingIndex(b)));
		surroundingElements = list;
		parentNewElem = parent;
		return true;
	}

	private static int siblingIndex(IMFElement element) {
		IMFElement parent = element.getParentElement();
		return parent == null ? 0 : parent.getChildren().indexOf(element);
	}

	protected boolean doCalculateEnabled() {
		return computeSurrounding();
	}

	@Override
	protected boolean calculateEnabled() {
		return doCalculateEnabled();
	}

	/** The elements to surround (as last computed from the selection). */
	public Collection<IMFElement> getSurroudingElements() {
		if (surroundingElements == null) {
			computeSurrounding();
		}
		return surroundingElements;
	}

	/** The ids of the elements to surround and of their descendants. */
	public Set<String> getSurroudingElementIds() {
		Set<String> ids = new LinkedHashSet<String>();
		Collection<IMFElement> elements = getSurroudingElements();
		if (elements != null) {
			for (IMFElement element : elements) {
				addId(ids, element);
				for (IMFElement descendant : element.selectElements(".//*[@id]")) {
					addId(ids, descendant);
				}
			}
		}
		return ids;
	}

	private static void addId(Set<String> ids, IMFElement element) {
		String id = element.valueOf("@id");
		if (id != null && !id.isEmpty()) {
			ids.add(id);
		}
	}

	/** The model the elements go to: the one of the new parent, else of the selection. */
	public IMFRootElement getTargetRootElement() {
		if (parentNewElem == null) {
			computeSurrounding();
		}
		if (parentNewElem != null) {
			return parentNewElem.getRootElement();
		}
		Collection<IMFElement> elements = getSurroudingElements();
		return elements == null || elements.isEmpty() ? null : elements.iterator().next().getRootElement();
	}

	/** The project the elements go to: the one set, else the project of the target model's file. */
	public IProject getTargetProject() {
		if (targetProject != null) {
			return targetProject;
		}
		IMFRootElement root = getTargetRootElement();
		IFile file = root == null || MFPlugin.getDefault() == null ? null : MFPlugin.getDefault().getFile(root);
		return file == null ? null : file.getProject();
	}

	public void setTargetProject(IProject targetProject) {
		this.targetProject = targetProject;
	}

	/** The command surrounding the selected elements; null when they cannot be. */
	public MFSurroundCommand doBuildCommand() {
		if (!computeSurrounding()) {
			return null;
		}
		MFSurroundCommand command = createMFSurroundCommand(getPublicTypeFor(parentNewElem, publicType), cmdLabel,
				namePrefix, parentNewElem.getRootElement(), new ArrayList<IMFElement>(surroundingElements),
				parentNewElem, modelId);
		if (command != null && getEditor() != null) {
			command.setEditor(getEditor());
		}
		return command;
	}

	/** {@link #handlePreRun()}, then {@link #doBuildCommand()}; null when cancelled or impossible. */
	public MFSurroundCommand buildCommand() {
		if (!handlePreRun()) {
			return null;
		}
		return doBuildCommand();
	}

	@Override
	public void run() {
		MFSurroundCommand command = buildCommand();
		if (command == null) {
			return;
		}
		execute(command);
		postExecuteCommand(command);
	}
}
