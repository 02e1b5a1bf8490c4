/*
 * Builds and drives the "Resource Configuration" section for the single resource selected on the
 * resources page. It has a read-only name, a version editor, a type combo, the required-resources
 * part, and a stack of three content parts of which one is visible. doUpdate pushes the selected
 * model's name, version, type and enabled state into the widgets, then shows the content card that
 * matches the type. User edits return through performNewVersion and performNewType, which notify
 * the page only when the model reports a change. Nested parts are created in the constructor and
 * their controls in fillContentPanel, which must precede doUpdate; doDispose releases them.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.styles.internal.core.ResourceModelType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class ResourceConfigurationPart extends AbstractResourceDetailsPart {
	private Text nameText;
	private final ResourceVersionPart fResourceVersionPart;
	private CCombo2 typeCombo;
	/**
	 * Combo items in display order, filled once by initTypes; typeLabelToIndex maps each label
	 * back to its combo position.
	 */
	private String[] typeLabels;
	private Map<String, Integer> typeLabelToIndex;
	private final RequiredResourcesPart fRequiredResourcesPart;
	private final ResourceContentPart fResourceContentPart;
	private final TextContentPart fTextContentPart;
	private final NativePluginContentPart fNativePluginContentPart;
	/**
	 * Maps each of the three content parts to the panel it created; the panels are the cards of
	 * the stack.
	 */
	private final Map<AbstractResourceContentPart, Composite> fResourceContentPartPanels = Maps.newHashMap();
	private StackLayoutHelper contentControlStackLayoutHelper;

	ResourceConfigurationPart(ResourcesPage resourcesPage) {
		super(resourcesPage, "Resource Configuration", false, true);
		this.fResourceVersionPart = new ResourceVersionPart(false);
		// Events that arrive while the version part is disabled are dropped, so the model is
		// edited only when the section is enabled.
		this.fResourceVersionPart.addVersionChangeListener(new ResourceVersionPart.VersionChangeAdapter() {
			@Override
			public void versionChanged(final ResourceVersionPart.VersionChangedEvent event) {
				if (!ResourceConfigurationPart.this.fResourceVersionPart.isEnabled()) {
					return;
				}
				performNewVersion(event.version);
			}
		});
		// Every method re-reads the page's single selected model, so this part always follows the
		// current selection; with nothing selected it shows no rows and stays read-only.
		this.fRequiredResourcesPart = new RequiredResourcesPart(resourcesPage) {
			@Override
			ResourceModel getContextualResourceModel() {
				return fResourcesPage.getSingleSelectedResourceModel();
			}

			@Override
			Collection<RequiredResource> getRequiredResourceCollection() {
				ResourceModel model = fResourcesPage.getSingleSelectedResourceModel();
				if (model != null) {
					return model.getRequiredResources();
				}
				return Collections.emptySet();
			}

			@Override
			boolean isReadOnly() {
				// Read-only when the page is read-only, nothing single-selected, or the model is
				// inherited; this is the same rule doUpdate uses for its enabled flag.
				if (fResourcesPage.isReadOnly()) {
					return true;
				}
				ResourceModel model = fResourcesPage.getSingleSelectedResourceModel();
				if (model == null) {
					return true;
				}
				if (model.isInherited) {
					return true;
				}
				return false;
			}

			@Override
			void addRequiredResource(RequiredResource resToAdd) {
				ResourceModel model = fResourcesPage.getSingleSelectedResourceModel();
				if (model == null) {
					return;
				}
				// A false result means the model did not change, so no change notification is
				// sent.
				if (!model.addRequiredResource(resToAdd)) {
					return;
				}

				fResourcesPage.notifiyModelChanged();
			}

			@Override
			void removeRequiredResources(final @Nonnull Set<RequiredResource> requiredResourcesToRemove) {
				ResourceModel model = fResourcesPage.getSingleSelectedResourceModel();
				if (model == null) {
					return;
				}

				boolean changed = false;
				for (RequiredResource resToRemove : requiredResourcesToRemove) {
					// The |= keeps every removal running even after one succeeds, and one
					// notification is sent if any removal changed the model.
					changed |= model.removeRequiredResource(resToRemove);
				}

				if (changed) {
					fResourcesPage.notifiyModelChanged();
				}
			}

			@Override
			Collection<ResourceModel> getAvailableResourceModels() {
				ResourceModel selectedResourceModel = fResourcesPage.getSingleSelectedResourceModel();
				if (selectedResourceModel == null) {
					return Collections.emptySet();
				}
				final ResourceModelType.Scope scope = selectedResourceModel.getType().scope;
				// A new HashSet is built here, so removing entries through the iterator leaves the
				// page's collection untouched.
				Set<ResourceModel> set = Sets.newHashSet(fResourcesPage.getResourcesModel().getIncludedResources());
				Iterator<ResourceModel> i = set.iterator();
				while (i.hasNext()) {
					ResourceModel rm = i.next();
					if ((rm == null) || (rm == selectedResourceModel)) {
						i.remove();
						continue;
					}
					if (scope != rm.getType().scope) {
						i.remove();
					}
				}
				return set;
			}
		};
		this.fResourceContentPart = new ResourceContentPart(this);
		this.fResourceContentPart.addContentPartListener(new ResourceContentPart.IContentPartListener() {
			@Override
			public void choosenFileByDialog(final IResource choosenFile) {
				if (choosenFile == null) {
					return;
				}
				// A file picked in the dialog switches the model to that file's preferred type;
				// when there is no preferred type, nothing changes.
				final ResourceModelType preferredType = ResourceModelType.getPreferred(choosenFile);
				if (preferredType != null) {
					performNewType(preferredType);
				}
			}
		});
		this.fTextContentPart = new TextContentPart(this);
		this.fNativePluginContentPart = new NativePluginContentPart(this) {
			// The same read-only rule as the required-resources part.
			@Override
			boolean isReadOnly() {
				if (ResourceConfigurationPart.this.fResourcesPage.isReadOnly()) {
					return true;
				}
				final ResourceModel model = ResourceConfigurationPart.this.fResourcesPage.getSingleSelectedResourceModel();
				if (model == null) {
					return true;
				}
				if (model.isInherited) {
					return true;
				}
				return false;
			}
		};
	}

	@Override
	void fillContentPanel(Composite contentPanel, FormToolkit toolkit) {
		final Composite panel = new Composite(contentPanel, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(panel);
		// Two-column grid: labels with a 70-pixel width hint on the left, controls on the right.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(panel);
		GridDataFactory
				.swtDefaults()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(false, false)
				.hint(70, SWT.DEFAULT)
				.applyTo(toolkit.createLabel(panel, "Name"));
		Composite nameAndVersionPanel = new Composite(panel, SWT.NONE);
		nameAndVersionPanel.setFont(nameAndVersionPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1)
				.applyTo(nameAndVersionPanel);
		// Name and version share one row: name text, "Version" label and the version control in a
		// nested three-column grid.
		GridLayoutFactory.swtDefaults().numColumns(3).margins(0, 0).applyTo(nameAndVersionPanel);
		this.nameText = toolkit.createText(nameAndVersionPanel, "", SWT.READ_ONLY);
		// The name is display-only: read-only and disabled.
		this.nameText.setEnabled(false);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
				.hint(150, SWT.DEFAULT)
				.applyTo(this.nameText);
		Label versionLabel = toolkit.createLabel(nameAndVersionPanel,
				"Version");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false) //
				.indent(10, 0).applyTo(versionLabel);
		this.fResourceVersionPart.createControl(nameAndVersionPanel);
		GridDataFactory
				.swtDefaults()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(false, false)
				.hint(70, SWT.DEFAULT)
				.applyTo(toolkit.createLabel(panel, "Type"));
		this.typeCombo = CCombo2.createFormCCombo2(panel, SWT.BORDER, toolkit);
		this.typeCombo.setEditable(false);
		// Must run before setItems, because it fills typeLabels.
		initTypes();
		this.typeCombo.setItems(this.typeLabels);
		this.typeCombo.addSelectionListener(new AbstractResourcesPagePart.InternalSelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selections made while the combo is disabled are ignored.
				if (!ResourceConfigurationPart.this.typeCombo.isEnabled()) {
					return;
				}
				final int index = ResourceConfigurationPart.this.typeCombo.getSelectionIndex();
				final ResourceModelType resourceModelType;
				// Combo items were set from typeLabels, so an index maps straight back to its
				// label; no selection (-1) means UNKNOWN.
				if (index >= 0) {
					resourceModelType = ResourceModelType
							.getByLabel(ResourceConfigurationPart.this.typeLabels[index]);
				} else {
					resourceModelType = ResourceModelType.UNKNOWN;
				}
				Preconditions.checkNotNull(resourceModelType);
				performNewType(resourceModelType);
			}
		});
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(this.typeCombo);
		GridDataFactory
				.swtDefaults()
				.align(SWT.BEGINNING, SWT.BEGINNING)
				.grab(false, false)
				.hint(70, SWT.DEFAULT)
				.indent(0, 5)
				.applyTo(toolkit.createLabel(panel, "Requires"));
		this.fRequiredResourcesPart.createControl(panel, toolkit);
		final Composite temp = new Composite(panel, SWT.NONE);
		temp.setFont(temp.getParent().getFont());
		// Spans both columns and holds the three content panels, stacked so one shows at a time.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 0).applyTo(temp);
		GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0).applyTo(temp);
		this.fResourceContentPartPanels.put(this.fResourceContentPart,
				this.fResourceContentPart.createControl(temp, toolkit));
		this.fResourceContentPartPanels.put(this.fTextContentPart,
				this.fTextContentPart.createControl(temp, toolkit));
		this.fResourceContentPartPanels.put(this.fNativePluginContentPart,
				this.fNativePluginContentPart.createControl(temp, toolkit));
		// Builds the card stack from the panels in the map.
		this.contentControlStackLayoutHelper = new StackLayoutHelper(Lists
				.newArrayList(this.fResourceContentPartPanels.values()).toArray(new Composite[0]));
	}

	/**
	 * Collects the labels of the project's supported types, skipping UNKNOWN. Each label's index
	 * is the map size before it is added, so [UNKNOWN, A, B] gives labels ["A", "B"] and {A=0,
	 * B=1}. A second call throws IllegalStateException from the checkState calls.
	 */
	private void initTypes() {
		Preconditions.checkState(this.typeLabels == null);
		Preconditions.checkState(this.typeLabelToIndex == null);
		Map<String, Integer> map = Maps.newHashMap();
		List<String> list = Lists.newArrayList();
		List<ResourceModelType> supportedTypes = this.fResourcesPage.getEditor()
				.getStyleProject().getSupportedResourceModelTypes();
		for (ResourceModelType type : supportedTypes) {
			if (type == ResourceModelType.UNKNOWN) {
				continue;
			}
			list.add(type.label);
			map.put(type.label, Integer.valueOf(map.size()));
		}
		this.typeLabels = list.toArray(new String[0]);
		this.typeLabelToIndex = Collections.unmodifiableMap(map);
	}

	@Override
	void doDispose() {
		// Releases every nested part, including all three content parts, whether or not they are
		// visible.
		this.fResourceVersionPart.dispose();
		this.fRequiredResourcesPart.dispose();
		for (AbstractResourceContentPart p : this.fResourceContentPartPanels.keySet()) {
			p.dispose();
		}
	}

	@Override
	void doUpdate() {
		final ResourceModel selectedResourceModel = this.fResourcesPage.getSingleSelectedResourceModel();
		// Editable only when the page is writable, exactly one model is selected, and that model
		// is not inherited.
		final boolean enabled = !this.fResourcesPage.isReadOnly() && (selectedResourceModel != null)
				&& !selectedResourceModel.isInherited;
		this.nameText.setText((selectedResourceModel != null) ? selectedResourceModel.name
				: "");
		this.fResourceVersionPart.setEnabled(enabled);
		this.fResourceVersionPart.setVersion((selectedResourceModel != null) ? selectedResourceModel.getVersion()
				: "");
		final ResourceModelType type = (selectedResourceModel != null) ? selectedResourceModel.getType()
				: ResourceModelType.UNKNOWN;
		Preconditions.checkNotNull(type);
		// A type with no combo entry, such as UNKNOWN, clears the combo selection and shows the
		// UNKNOWN label as text instead.
		final Integer index = this.typeLabelToIndex.get(type.label);
		if (index != null) {
			this.typeCombo.select(index);
		} else {
			this.typeCombo.select(-1);
			this.typeCombo.setText(ResourceModelType.UNKNOWN.label);
		}
		this.typeCombo.setEnabled(enabled);
		this.fRequiredResourcesPart.update();

		final AbstractResourceContentPart part;
		// JS_DECLARATION shows the text part, NATIVE_PLUGIN shows the native plugin part, and
		// every other type shows the resource content part.
		if (type == ResourceModelType.JS_DECLARATION) {
			part = this.fTextContentPart;
		} else if (type == ResourceModelType.NATIVE_PLUGIN) {
			part = this.fNativePluginContentPart;
		} else {
			part = this.fResourceContentPart;
		}
		Preconditions.checkNotNull(part);

		final Composite panel = Preconditions.checkNotNull(this.fResourceContentPartPanels.get(part));
		this.contentControlStackLayoutHelper.turnCard(panel);
		// Every content part is updated, with true only for the card now shown.
		for (AbstractResourceContentPart p : this.fResourceContentPartPanels.keySet()) {
			p.update(p == part);
		}
	}

	private void performNewVersion(final @Nonnull String version) {
		final ResourceModel selectedResourceModel = this.fResourcesPage.getSingleSelectedResourceModel();
		if (selectedResourceModel == null) {
			return;
		}
		// A false result means the version did not change, so the page is not notified.
		if (!selectedResourceModel.setVersion(version)) {
			return;
		}

		this.fResourcesPage.notifiyModelChanged();
	}

	private void performNewType(final @Nonnull ResourceModelType resourceModelType) {
		final ResourceModel selectedResourceModel = this.fResourcesPage.getSingleSelectedResourceModel();
		if (selectedResourceModel == null) {
			return;
		}
		// A false result means the type did not change, so the page is not notified.
		if (!selectedResourceModel.setType(resourceModelType)) {
			return;
		}

		this.fResourcesPage.notifiyModelChanged();
	}

	/**
	 * Passes the space-separated name list through to the required-resources part.
	 */
	public void selectedRequiredResources(String requiredResourceNames) {
		this.fRequiredResourcesPart.selectedRequiredResources(requiredResourceNames);
	}
}
