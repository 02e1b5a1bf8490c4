/*
 * Provides the "Flow Sequences" form part, where a user manages the ordered link sequences of the
 * current page and edits which data flows each one contains. A left table lists the page's
 * sequences. Selecting one fills the right side with every available outgoing data flow and with
 * the flows already in the sequence, read from its space-separated "@links" attribute. Every edit
 * (add, remove, add all, remove all, move up or down, load default) builds a new link-id string
 * and runs an UpdateLinkSequenceCommand on the sequence's edit-domain command stack. pageChanged
 * must run before the detail tables are used, because it fills the flow map that the lookups and
 * refreshes read.
 */
package com.cyderex.ide.ui.propagation;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddLinkSequenceCommand;
import com.cyderex.ide.ui.commands.UpdateLinkSequenceCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.xml.sax.SAXException;

/**
 * Form part with a resizable split: the sequence list on the left and the flow details of the
 * selected sequence on the right.
 */
public class LinkSequenceFormPart
extends AbstractPropagationFormPart implements IPropagationFormPart {

	/**
	 * Root composite returned by getControl; it also provides the shell for this part's dialogs.
	 */
	private Composite container;

	private TableViewer sequencesViewer;
	private TableViewer availableLinksViewer;
	private TableViewer sequenceLinksViewer;

	private Map<String, IDataFlow> availableFlows;

	private Button addButton;
	private Button removeButton;
	private Button addAllButton;
	private Button removeAllButton;
	private Button moveUpButton;
	private Button moveDownButton;

	public LinkSequenceFormPart(ManagedForm mform, PropagationPart propagationPart) {
		super(mform, propagationPart);

		FormToolkit toolkit = mform.getToolkit();

		this.container = toolkit.createComposite(mform.getForm().getBody());
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);

		SashForm sashForm = new SashForm(container, SWT.NONE);
		toolkit.adapt(sashForm, false, false);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		createLeftPart(sashForm, toolkit);
		createRightPart(sashForm, toolkit);

		// The left sequence list gets 3 parts of the width and the details section 7, so 30% and
		// 70%.
		sashForm.setWeights(new int[] { 3, 7 });
	}

	/**
	 * Builds the "Sequences" section: two hyperlinks, the single-selection sequence table, and its
	 * Delete key and context-menu handling.
	 */
	private void createLeftPart(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Sequences");

		Composite client = createGridComposite(section, 1, toolkit);

		Hyperlink associateLink = toolkit.createHyperlink(client, "Associate to Navigation Flows", SWT.NONE);
		associateLink.addHyperlinkListener(new HyperlinkAdapter() { @Override
		public void linkActivated(HyperlinkEvent e) {

			showFormPart("SEQUENCE_ASSOCIATION");
		};});

		Hyperlink newLink = toolkit.createHyperlink(client, "New Sequence..", SWT.NONE);
		newLink.addHyperlinkListener(new HyperlinkAdapter() { @Override
		public void linkActivated(HyperlinkEvent e) {

			// Asks the project's id provider for the first free ILinkSequence id under this page;
			// its index gives the proposed name, so an index of 2 yields "Sequence2".
			IMFIdProvider.FirstFreeId firstFreeId = getCurrentPage().getWebProject().getIdProvider().getFirstFreeId(
					getCurrentPage().valueOf("@id"), ILinkSequence.class, null, false);
			final InputDialog inputDialog = new InputDialog(container.getShell(), "New Sequence",
					"Enter the name of the new sequence:", "Sequence" + firstFreeId.idIndex, null);
			if (inputDialog.open() == Window.OK) {
				AddLinkSequenceCommand cmd = new AddLinkSequenceCommand(getCurrentPage(), inputDialog.getValue());
				MFUIPlugin.getDefault().getEditDomain(getCurrentPage()).getCommandStack().execute(cmd);
				// Selecting the new sequence fires the sequence table's selection listener, so the
				// detail tables and buttons refresh for it.
				sequencesViewer.setSelection(new StructuredSelection(cmd.getNewSequence()));
			}
		};});

		Table table = new Table(client, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		sequencesViewer = new TableViewer(table);
		sequencesViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		sequencesViewer.setContentProvider(new ArrayContentProvider());
		sequencesViewer.setComparator(WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
		// A change of the selected sequence reloads both detail tables first, because
		// refreshButtons reads their item counts and selections.
		sequencesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {

				refreshAvailableLinks();
				refreshSequenceLinks();

				refreshButtons();
			}
		});

		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();

		// Rebuilds the selected sequence from the generated page descriptor. The menu listener
		// offers this action only when a sequence is selected.
		final IAction loadDefaultSequence = new Action("Load Default Sequence") {
			@Override
			public void run() {
				IWebProject webProject = getCurrentPage().getWebProject();
				// Does nothing when the project is not editable.
				if (!MFMultiEditor.isEditableProject(webProject))
					return;
				// Builds the path <resolved @outputPath>/WEB-INF/descr/<page final id>.descr using
				// the platform file separator.
				String descrPath = WRVariablesUtils.resolveVariables(webProject.valueOf("@outputPath"), webProject)
						+ SystemUtils.FILE_SEPARATOR + "WEB-INF" + SystemUtils.FILE_SEPARATOR + "descr"
						+ SystemUtils.FILE_SEPARATOR + getCurrentPage().getFinalId() + ".descr";
				File pageDescrFile = new File(descrPath);
				if (!pageDescrFile.exists()) {
					MessageDialog.openWarning(container.getShell(), "Descriptor Not Found", "The output folder does not include the logic descriptor '"
							+ getCurrentPage().getFinalId() + ".descr'\n" + "Please generate the current page in order to load the default sequence");
				} else {
					ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
					try {
						// Any failure while parsing or mapping ids, Throwable included, is caught
						// below and shown in an exception dialog, and no command runs.
						List<String> linkIds = getDefaultSequenceLinkIdentifiers(pageDescrFile, getCurrentPage().valueOf("@id"));
						UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils.join(linkIds, ' '), seq);
						MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack().execute(cmd);
					} catch (Throwable e) {
						ExceptionDialog.openException(container.getShell(), "Descriptor Problems",
								"Unable to parse the logic page descriptor", e);
					}
				}
			}
		};

		// Deletes the model elements behind the selected sequences in one DeleteCommand on the
		// page's command stack.
		final IAction deleteAction = new Action("Delete", sharedImages.getImageDescriptor("IMG_TOOL_DELETE")) {
			@Override
			public void run() {
				DeleteCommand cmd = new DeleteCommand(SelectionHelper.getModelElements(sequencesViewer.getSelection(), true));
				MFUIPlugin.getDefault().getEditDomain(getCurrentPage()).getCommandStack().execute(cmd);
			}
		};

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// The Delete key acts only when a sequence is selected, so no empty DeleteCommand
				// is built from the keyboard.
				if (e.character == SWT.DEL) {
					IStructuredSelection sel = (IStructuredSelection) sequencesViewer.getSelection();
					if (!sel.isEmpty())
						deleteAction.run();
				}
			}
		});

		// The listener rebuilds the context menu each time it opens (see setRemoveAllWhenShown),
		// so entries follow the current selection and project nature.
		MenuManager popupMenuManager = new MenuManager();
		IMenuListener listener = new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager menuMgr) {

				// Load Default Sequence is offered only for an IPage with a sequence selected, in
				// a project carrying the CydeRex project nature.
				if (getCurrentPage() instanceof IPage &&
						((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement() instanceof ILinkSequence) {
					IWebProject webProject = getCurrentPage().getWebProject();
					if (ProjectNatures.hasNature(MFPlugin.getDefault().getFile(webProject)
							.getProject(), "com.cyderex.ide.wrprojectnature")) {
						menuMgr.add(loadDefaultSequence);
						menuMgr.add(new Separator());
					}
				}

				// Delete is listed only when the selection resolves to at least one model element.
				if (!SelectionHelper.getModelElements(sequencesViewer.getSelection(), true).isEmpty())
					menuMgr.add(deleteAction);
			}
		};
		popupMenuManager.addMenuListener(listener);
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(table);
		table.setMenu(menu);
	}

	/**
	 * Builds the "Sequence details" section as a four-column grid: available table, add/remove
	 * buttons, sequence table, move buttons.
	 */
	private void createRightPart(Composite parent, FormToolkit toolkit) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Sequence details");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite client = createGridComposite(section, 4, toolkit);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Available flows are sorted by the tree comparator; the sequence table has no comparator,
		// because its row order is the stored sequence order.
		availableLinksViewer = createTableViewer(client, "Available Flows:", toolkit);
		availableLinksViewer.setComparator(WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
		availableLinksViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				refreshButtons();
			}
		});
		// Double-clicking an available flow adds the selected flows, just like the ">" button.
		availableLinksViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				add();
			}
		});

		createAddRemoveButtons(client, toolkit);

		sequenceLinksViewer = createTableViewer(client, "Selected Flows:", toolkit);
		sequenceLinksViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				refreshButtons();
			}
		});
		// Double-clicking a sequence row removes the selected rows, just like the "<" button.
		sequenceLinksViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				remove();
			}
		});

		createMoveButtons(client, toolkit);
	}

	/**
	 * Creates a labelled, multi-selection table viewer that fills its grid cell. Its input is an
	 * array or collection through ArrayContentProvider.
	 */
	private TableViewer createTableViewer(Composite parent, String labelText, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(parent, SWT.NONE);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		client.setLayout(new GridLayout(1, false));

		new Label(client, SWT.NONE).setText(labelText);
		Table table = new Table(client, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(gd);

		TableViewer tableViewer = new TableViewer(table);
		tableViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		tableViewer.setContentProvider(new ArrayContentProvider());

		return tableViewer;
	}

	/**
	 * Creates the ">", "<", ">>" and "<<" buttons in one column; an empty label separates single
	 * moves from bulk moves.
	 */
	private void createAddRemoveButtons(Composite parent, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(parent, SWT.NONE);
		client.setLayout(new GridLayout(1, false));
		client.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));

		this.addButton = new Button(client, SWT.PUSH);
		this.addButton.setText(">");
		this.addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.addButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				add();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		this.removeButton = new Button(client, SWT.PUSH);
		this.removeButton.setText("<");
		this.removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.removeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				remove();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		new Label(client, SWT.NONE);

		this.addAllButton = new Button(client, SWT.PUSH);
		this.addAllButton.setText(">>");
		this.addAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.addAllButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addAll();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		this.removeAllButton = new Button(client, SWT.PUSH);
		this.removeAllButton.setText("<<");
		this.removeAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.removeAllButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeAll();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Creates the "Up" and "Down" buttons that reorder selected rows of the sequence table.
	 */
	private void createMoveButtons(Composite parent, FormToolkit toolkit) {
		Composite client = toolkit.createComposite(parent, SWT.NONE);
		client.setLayout(new GridLayout(1, false));
		client.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));

		this.moveUpButton = new Button(client, SWT.PUSH);
		this.moveUpButton.setText("Up");
		this.moveUpButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.moveUpButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveUp();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		this.moveDownButton = new Button(client, SWT.PUSH);
		this.moveDownButton.setText("Down");
		this.moveDownButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.moveDownButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveDown();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Appends the ids of the selected available flows to the end of the current sequence, keeping
	 * the existing order. Ids already present are not filtered out, so adding one twice stores it
	 * twice.
	 */
	private void add() {
		List<String> currentLinkIds = getSequenceLinkIds();
		List<String> addLinkIds = getSelectedAvailableLinkIds();
		List<String> newLinkIds = new ArrayList<String>(currentLinkIds.size() + addLinkIds.size());
		newLinkIds.addAll(currentLinkIds);
		newLinkIds.addAll(addLinkIds);

		ILinkSequence seq = getCurrentLinkSequence();
		UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils.join(newLinkIds, ' '), seq);
		MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack().execute(cmd);
	}

	/**
	 * Keeps only the unselected rows of the sequence table, in table order, and writes them back
	 * as the new link string. For rows a, b, c with b selected, the result is "a c".
	 */
	private void remove() {
		List<String> newLinkIds = getDeselectedSequenceLinkIds();

		// Uses the sequence selected in the left table. This is the same element
		// getCurrentLinkSequence returns.
		ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
		UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils.join(newLinkIds, ' '), seq);
		MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack().execute(cmd);
	}

	/**
	 * Appends the ids of every row of the available table, selected or not, in the table's sorted
	 * order after the current links.
	 */
	private void addAll() {
		List<String> currentLinkIds = getSequenceLinkIds();
		List<String> addLinkIds = getAvailableLinkIds().first;
		List<String> newLinkIds = new ArrayList<String>(currentLinkIds.size() + addLinkIds.size());
		newLinkIds.addAll(currentLinkIds);
		newLinkIds.addAll(addLinkIds);

		ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
		UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils.join(newLinkIds, ' '), seq);
		MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack().execute(cmd);
	}

	/**
	 * Replaces the sequence's link string regardless of any row selection in the detail tables.
	 */
	private void removeAll() {
		ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
		UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand("", seq);
		MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack().execute(cmd);
	}

	private void moveUp() {
		List<String> ids = getSequenceLinkIds();
		boolean[] selected = getSequenceLinkSelectedStatus();
		int count = ids.size();
		// Scans from the top. For ids [a,b,c] with selection [F,T,T], i=1 swaps a and b giving
		// [b,a,c] and [T,F,T]; i=2 swaps a and c giving [b,c,a] and [T,T,F]. refreshButtons
		// disables Up while row 0 is selected, so through the button the first row is never
		// selected here.
		for (int i = 1; i < count; i++) {
			String id = ids.get(i);
			if (selected[i]) {
				String temp = ids.get(i - 1);
				ids.set(i - 1, id);
				ids.set(i, temp);
				// The selection flag travels with the moved id, and the row it displaced takes
				// over the old flag of the upper slot.
				selected[i] = selected[i - 1];
				selected[i - 1] = true;
			}
		}

		ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
		UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils.join(ids, ' '), seq);
		MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack().execute(cmd);

		// Reapplies the moved selection by index so the same ids stay highlighted after the
		// command. Then the buttons are recomputed, since the selection may now touch the first or
		// last row.
		selectSequenceLinks(selected);

		refreshButtons();
	}

	/**
	 * Mirror of moveUp that moves each selected row one place down; Down is disabled while the
	 * last row is selected.
	 */
	private void moveDown() {
		List<String> ids = getSequenceLinkIds();
		boolean[] selected = getSequenceLinkSelectedStatus();
		int count = ids.size();
		// The index count-i-1 walks from the second-to-last row up to row 0. For [a,b,c] with
		// selection [T,F,F], i=1 checks b (not selected) and i=2 swaps a and b, giving [b,a,c] and
		// [F,T,F].
		for (int i = 1; i < count; i++) {
			String id = ids.get(count - i - 1);
			if (selected[count - i - 1]) {
				String temp = ids.get(count - i);
				ids.set(count - i, id);
				ids.set(count - i - 1, temp);
				selected[count - i - 1] = selected[count - i];
				selected[count - i] = true;
			}
		}

		ILinkSequence seq = (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
		UpdateLinkSequenceCommand cmd = new UpdateLinkSequenceCommand(StringUtils.join(ids, ' '), seq);
		MFUIPlugin.getDefault().getEditDomain(seq).getCommandStack().execute(cmd);

		selectSequenceLinks(selected);

		refreshButtons();
	}

	/**
	 * Add needs a selected available flow and Add All needs at least one available row. Remove
	 * needs a selected sequence row and Remove All needs at least one sequence row.
	 */
	private void refreshButtons() {
		Table seqLinksTable = sequenceLinksViewer.getTable();
		boolean availLinksSelected = !availableLinksViewer.getSelection().isEmpty();
		boolean seqLinksSelected = !sequenceLinksViewer.getSelection().isEmpty();

		addButton.setEnabled(availLinksSelected);
		addAllButton.setEnabled(availableLinksViewer.getTable().getItemCount() > 0);

		removeButton.setEnabled(seqLinksSelected);
		removeAllButton.setEnabled(seqLinksTable.getItemCount() > 0);

		if (seqLinksSelected) {
			// Up is disabled when the first row is selected and Down when the last row is
			// selected. Both stay disabled with no selection.
			moveUpButton.setEnabled(!seqLinksTable.isSelected(0));
			moveDownButton.setEnabled(!seqLinksTable.isSelected(seqLinksTable.getItemCount() - 1));
		} else {
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
		}
	}

	@Override
	public String getId() {

		return "LINK_SEQUENCE";
	}

	@Override
	public String getTitle() {

		return "Flow Sequences";
	}

	@Override
	public Composite getControl() {

		return container;
	}

	/**
	 * Resets the part for a new page, or clears it for null. availableFlows is assigned before the
	 * refreshes because refreshSequenceLinks looks ids up in it.
	 */
	@Override
	protected void pageChanged(IGenericPage page) {
		if (page != null) {
			sequencesViewer.setInput(page.getLinkSequenceList());
			this.availableFlows = getAvailableFlows(page);
		} else {
			sequencesViewer.setInput(null);
			this.availableFlows = null;
		}

		refreshAvailableLinks();
		refreshSequenceLinks();

		refreshButtons();
	}

	/**
	 * Available flows are shown only while a sequence is selected, and every flow of the page is
	 * listed whether or not the sequence already holds it.
	 */
	private void refreshAvailableLinks() {
		if (!sequencesViewer.getSelection().isEmpty() && availableFlows != null)
			availableLinksViewer.setInput(availableFlows.values().toArray());
		else
			availableLinksViewer.setInput(null);
	}

	private void refreshSequenceLinks() {
		IStructuredSelection sel = (IStructuredSelection) sequencesViewer.getSelection();
		ILinkSequence seq = (ILinkSequence) sel.getFirstElement();

		if (seq != null) {
			// Splitting on single spaces drops empty tokens, so repeated spaces do not yield empty
			// rows.
			String[] linkIds = StringUtils.split(seq.valueOf("@links"), ' ');
			List<Object> links = new ArrayList<Object>(linkIds.length);
			for (String linkId : linkIds) {
				// An id with no matching flow on the page is kept as its raw string, so it stays
				// visible and survives remove and reorder operations.
				IDataFlow flow = availableFlows.get(linkId);
				if (flow != null)
					links.add(flow);
				else
					links.add(linkId);
			}
			sequenceLinksViewer.setInput(links);
		} else {
			sequenceLinksViewer.setInput(null);
		}
	}

	/**
	 * Collects the logically outgoing data flows of every view component of the page. A flow id
	 * seen twice keeps only its last flow.
	 */
	private Map<String, IDataFlow> getAvailableFlows(IGenericPage page) {
		Map<String, IDataFlow> map = Maps.newHashMap();

		for (IViewComponent viewComponent : WebModelHelper.getAllViewComponents(page)) {
			for (IDataFlow flow : Flows.getOutgoingDataFlowsLogically(viewComponent)) {
				map.put(flow.valueOf("@id"), flow);
			}
		}

		return map;
	}

	/**
	 * Returns the first selected sequence, or null when nothing is selected.
	 */
	public ILinkSequence getCurrentLinkSequence() {

		return (ILinkSequence) ((IStructuredSelection) sequencesViewer.getSelection()).getFirstElement();
	}

	private Pair<List<String>, IMFRootElement> getAvailableLinkIds() {
		TableItem[] items = availableLinksViewer.getTable().getItems();
		List<String> ids = new ArrayList<String>(items.length);
		IMFRootElement rootElement = null;
		for (final TableItem item : items) {
			ids.add(((IMFElement) item.getData()).valueOf("@id"));
			if (rootElement == null)
				rootElement = ((IMFElement) item.getData()).getRootElement();
		}
		return new Pair<List<String>, IMFRootElement>(ids, rootElement);
	}

	/**
	 * Collects ids of the selected available rows in table index order. Every row there is an
	 * IMFElement, because that table's input comes only from availableFlows.
	 */
	private List<String> getSelectedAvailableLinkIds() {
		List<String> ids = new ArrayList<String>();

		Table table = availableLinksViewer.getTable();
		int count = table.getItemCount();
		for (int i = 0; i < count; i++) {
			if (table.isSelected(i))
				ids.add(((IMFElement) table.getItem(i).getData()).valueOf("@id"));
		}

		return ids;
	}

	/**
	 * Splits on whitespace and copies into a new ArrayList, so moveUp and moveDown can swap
	 * entries in place. It assumes a sequence is selected.
	 */
	private List<String> getSequenceLinkIds() {

		return new ArrayList<String>(Arrays.asList(StringUtils.split(getCurrentLinkSequence().valueOf("@links"))));
	}

	/**
	 * Sequence rows may be IDataFlow elements or raw id strings (see refreshSequenceLinks), so
	 * both kinds are turned back into ids.
	 */
	private List<String> getDeselectedSequenceLinkIds() {
		List<String> ids = new ArrayList<String>();

		Table table = sequenceLinksViewer.getTable();
		int count = table.getItemCount();
		for (int i = 0; i < count; i++) {
			if (!table.isSelected(i)) {
				Object data = table.getItem(i).getData();
				if (data instanceof IMFElement)
					ids.add(((IMFElement) data).valueOf("@id"));
				else if (data instanceof String)
					ids.add((String) data);
			}
		}

		return ids;
	}

	private boolean[] getSequenceLinkSelectedStatus() {
		Table table = sequenceLinksViewer.getTable();
		int count = table.getItemCount();
		boolean[] selected = new boolean[count];
		for (int i = 0; i < count; i++)
			selected[i] = table.isSelected(i);

		return selected;
	}

	/**
	 * Clears the selection, then selects rows by index. The array must have at least as many
	 * entries as the table has rows.
	 */
	private void selectSequenceLinks(boolean[] selected) {
		Table table = sequenceLinksViewer.getTable();
		int count = table.getItemCount();
		table.deselectAll();
		for (int i = 0; i < count; i++)
			if (selected[i])
				table.select(i);
	}

	/**
	 * Outside listeners are attached to the two detail tables only, not to the sequence list.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		availableLinksViewer.addSelectionChangedListener(listener);
		sequenceLinksViewer.addSelectionChangedListener(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		availableLinksViewer.removeSelectionChangedListener(listener);
		sequenceLinksViewer.removeSelectionChangedListener(listener);
	}

	@Override
	public void dispose() {

	}

	/**
	 * Reads the page descriptor file and returns the available flow ids of its LinkSequence
	 * element, in descriptor order.
	 */
	private List<String> getDefaultSequenceLinkIdentifiers(File pageDescrFile, String pageFullId) throws FileNotFoundException, DocumentException, SAXException {
		SAXReader xmlReader = new SAXReader();
		// Turns off resolution of external general and parameter entities for this reader before
		// the file is parsed.
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(pageDescrFile);
			Document doc = xmlReader.read(inStream);
			// Takes the string value of the first LinkSequence element under Descriptor that
			// matches this XPath predicate.
			String seq = doc.valueOf("/Descriptor/LinkSequence[string(@name) = '']");

			Pair<List<String>, IMFRootElement> pair = getAvailableLinkIds();
			Set<String> availableLinkIds = new HashSet<String>(pair.first);

			List<String> ids = new ArrayList<String>();
			// Tokens are separated by '|'; empty tokens are dropped by the split.
			for (String id : StringUtils.split(seq, '|')) {
				// the descriptor holds final ids: map each one to the full id within the current page
				Set<String> fullIds = pair.second.getIdsByFinalId(id);
				// Uses the first full id that starts with the page's id, in the set's iteration
				// order. If none matches, the final id is kept as it is and the availability check
				// below decides whether it stays.
				for (String fullId : fullIds) {
					if (fullId.startsWith(pageFullId)) {
						id = fullId;
						break;
					}
				}
				// Ids not among the rows of the available table are skipped silently, so the
				// loaded sequence holds only flows present on this page.
				if (availableLinkIds.contains(id))
					ids.add(id);
			}

			return ids;
		} finally {
			// Closes the stream on every path, including parse failures, without raising an error
			// of its own.
			IOUtils.closeQuietly(inStream);
		}
	}

}
