/*
 * Keeps one package-name editor per merging domain model and draws them into a panel that is given
 * once through setPanel. setMergingDataModels replaces the models, rebuilds the parts sorted by
 * project name with case ignored, and recreates the panel's controls. setPanel also draws any
 * parts already built, so either call may come first. Each part writes the typed package name back
 * into its model on every change and shows the model's validation status as a field decoration,
 * and setVisible either hides that decoration or revalidates.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

final class Web2EPViewsDomainModelPart {
	/**
	 * Compared with Objects.equal so that setting an equal collection again skips the rebuild.
	 */
	private Collection<WebToEnterpriseImportProjectWizardContext.MergingDomainModel> fMergingDomainModels;
	/**
	 * Rebuilt in sorted order whenever the models change; the panel shows one group per entry.
	 */
	private final List<DomainModelPart> fDomainModelParts = Lists.newArrayList();
	/**
	 * Set once by setPanel; a second call fails the state check.
	 */
	private Composite fDataModelsPanel;

	public Web2EPViewsDomainModelPart() {
	}

	void setPanel(Composite dataModelsPanel) {
		Preconditions.checkNotNull(dataModelsPanel);
		Preconditions.checkState(fDataModelsPanel == null, WebMLElementLabelProvider.getGenericText(IDomainModel.class) + 's' + " panel already set");
		fDataModelsPanel = dataModelsPanel;
		updateDataModelsPanel();
	}

	private void updateDataModelsPanel() {
		// With no panel yet, or a disposed one, the parts are only kept, and setPanel draws them
		// later.
		if (fDataModelsPanel == null || fDataModelsPanel.isDisposed())
			return;

		// Every rebuild creates fresh controls for all parts, so the old groups are disposed first
		// to avoid duplicates.
		for (Control child : fDataModelsPanel.getChildren())
			child.dispose();

		for (DomainModelPart dataModelPart : fDomainModelParts) {
			dataModelPart.createControl(fDataModelsPanel);
		}

		// Lays out the parent and all its descendants so the panel resizes to fit its new groups.
		fDataModelsPanel.getParent().layout(true, true);
	}

	void setMergingDataModels(Collection<WebToEnterpriseImportProjectWizardContext.MergingDomainModel> mergingDataModels) {
		// Equal collections leave the parts and their existing controls untouched.
		if (Objects.equal(fMergingDomainModels, mergingDataModels))
			return;
		fMergingDomainModels = mergingDataModels;
		recomputeDataModelParts();
		updateDataModelsPanel();
	}

	private void recomputeDataModelParts() {
		fDomainModelParts.clear();
		// With null or empty input the list stays cleared, so updateDataModelsPanel then only
		// removes the old groups.
		if (fMergingDomainModels == null || fMergingDomainModels.isEmpty())
			return;

		List<WebToEnterpriseImportProjectWizardContext.MergingDomainModel> list = Lists.newArrayList(fMergingDomainModels);
		// Sorts a copy, so the caller's collection keeps its order. For example, projects beta,
		// Alpha and gamma are shown as Alpha, beta, gamma.
		Collections.sort(list, new Comparator<WebToEnterpriseImportProjectWizardContext.MergingDomainModel>() {
			@Override
			public int compare(WebToEnterpriseImportProjectWizardContext.MergingDomainModel o1, WebToEnterpriseImportProjectWizardContext.MergingDomainModel o2) {
				return o1.projectName.compareToIgnoreCase(o2.projectName);
			}
		});

		for (WebToEnterpriseImportProjectWizardContext.MergingDomainModel mergingDataModel : list) {
			fDomainModelParts.add(new DomainModelPart(mergingDataModel));
		}
	}

	public void setVisible(boolean visible) {
		for (DomainModelPart dataModelPart : fDomainModelParts) {
			dataModelPart.setVisible(visible);
		}
	}

    static final class DomainModelPart {
		private Group group;
		private Text text;
		private ControlDecoration textDecoration;
		private final WebToEnterpriseImportProjectWizardContext.MergingDomainModel mergingDomainModel;

		private DomainModelPart(WebToEnterpriseImportProjectWizardContext.MergingDomainModel mergingDomainModel) {
			this.mergingDomainModel = mergingDomainModel;
			Preconditions.checkNotNull(mergingDomainModel);
		}

		public void setVisible(boolean visible) {
			// Hiding resets the decoration to OK so a stale error is not shown; showing reruns
			// textChanged, which stores the text again and revalidates it.
			if (!visible) {
				if (textDecoration != null)
					ControlDecorations.update(textDecoration, Status.OK_STATUS);
			} else {
				textChanged();
			}
		}

		public Control createControl(Composite parent) {
			group = new Group(parent, SWT.NONE);
			group.setText("DomainModel Project: " + mergingDomainModel.projectName);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);

			Label descriptionLabel = new Label(group, SWT.NONE);
			descriptionLabel.setText("Enter the name of the package in which to include the imported elements.");
			GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(descriptionLabel);

			Label textLabel = new Label(group, SWT.NONE);
			textLabel.setText("Package name:");
			GridDataFactory.fillDefaults().applyTo(textLabel);

			text = new Text(group, SWT.BORDER);
			// The indent is the widest registered decoration, which leaves room for the decoration
			// placed at the text's left.
			GridDataFactory.fillDefaults().grab(true, false).indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0).applyTo(text);

			textDecoration = new ControlDecoration(text, SWT.LEFT | SWT.TOP);

			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					textChanged();
				}
			});

			text.setText(mergingDomainModel.getPackageName());

			// Calling textChanged directly makes sure the model and decoration are set even if
			// setText raised no modify event.
			textChanged();

			return group;
		}

		/**
		 * Copies the field text into the model unchanged, without trimming, then decorates the
		 * field with the status that validatePackageName returns.
		 */
		final void textChanged() {
			mergingDomainModel.setPackageName(text.getText());
			if (textDecoration != null)
				ControlDecorations.update(textDecoration, mergingDomainModel.validatePackageName());
		}

	}
}
