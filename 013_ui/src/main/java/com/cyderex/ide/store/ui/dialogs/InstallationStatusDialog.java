/*
 * Lists the projects where an item is installed, and offers an "Install more..." link. All data
 * comes from the DataProvider. It is read once for the header message when the dialog is built,
 * and again when the area is created. After each link activation the supplied install listener
 * runs first, and then the project list and message are rebuilt from fresh bindings. The install
 * work itself is done entirely by that listener.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.collect.Lists;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.widgets.HyperlinkBuilder;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IResourceBinding;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public final class InstallationStatusDialog extends CommonTitleAreaDialog {

	private IHyperlinkListener installListener;
	private DataProvider dataProvider;

	/**
	 * getItem supplies the resource type named in the message, and getBindings supplies the
	 * installations. Both are queried more than once, so they should reflect the current state.
	 */
	public interface DataProvider {
		IItem getItem();
		Set<IResourceBinding> getBindings();
	}

	public InstallationStatusDialog(
			DataProvider dataProvider,
			IHyperlinkListener installListener,
			Shell shell) {
		super(shell, new DialogConfiguration.Builder()
				.dialogTitle("Installation Status")
				.areaTitle("CydeRex Add-ons")
				.areaMessage(getAreaMessage(dataProvider))
				.buttons(IDialogConstants.OK_ID)
				.build());
		this.dataProvider = dataProvider;
		this.installListener = installListener;
	}

	/**
	 * Static so it can be called inside the super constructor call, before any fields are set.
	 * Only a count above one adds the plural suffix: 1 gives "1 project", 3 gives "3 projects".
	 */
	private static String getAreaMessage(DataProvider dataProvider) {
		int installedCount = dataProvider.getBindings().size();
		return String.format("The %s is installed in %d project%s",
				Enums2.toString(dataProvider.getItem().getResourceType(), WordFormat.UNCAPITALIZED_WORDS),
				installedCount,
				installedCount > 1 ? "s" : "");
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);

		Composite editArea = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(editArea);
		GridLayoutFactory.fillDefaults().margins(8, 8).applyTo(editArea);

		Table table = new Table(editArea, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		final TableViewer viewer = new TableViewer(table);
		viewer.setContentProvider(new ArrayContentProvider());
		// Gets project names and icons from the workbench adapters of each IProject.
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		viewer.setSorter(new ViewerSorter());
		viewer.setInput(getProjects(dataProvider));
		GridDataFactory.fillDefaults().grab(true, true).hint(Dialogs.defaultSize(viewer)).applyTo(table);
		viewer.setSelection(StructuredSelection.EMPTY);

		Composite creationArea = new Composite(mainArea, SWT.NONE);
		GridDataFactory.swtDefaults().grab(true, false).applyTo(creationArea);
		GridLayoutFactory.fillDefaults().numColumns(2).margins(10, 3).equalWidth(false).applyTo(creationArea);
		new LabelBuilder()
				.image(CommonImage.INSTALL_TOOL.get())
				.build(creationArea);
		Hyperlink link = new HyperlinkBuilder().text("Install more...").build(creationArea);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// The listener runs to completion before the bindings are read again, so any
				// installs it makes show up in the refreshed list and message.
				installListener.linkActivated(e);
				viewer.setInput(getProjects(dataProvider));
				setMessage(getAreaMessage(dataProvider));
				viewer.refresh();
			}
		});
		GridDataFactory.swtDefaults().applyTo(link);

		return mainArea;
	}
	
	/**
	 * Adds the project of each binding whose resource is not null, and skips bindings without a
	 * resource. The list is not deduplicated, so two bindings in the same project add that project
	 * twice.
	 */
	private static List<IProject> getProjects(DataProvider dataProvider) {
		List<IProject> projects = Lists.newArrayList();
		for (IResourceBinding binding : dataProvider.getBindings()) {
			IResource res = binding.getResource();
			if (res != null) {
				projects.add(res.getProject());
			}
		}
		return projects;
	}
}
