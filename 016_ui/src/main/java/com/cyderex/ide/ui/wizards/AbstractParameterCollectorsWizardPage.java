/*
 * Lists the output parameters of a source page's view components in a checkbox tree and records
 * the user's choice in the wizard's shared context map. The constructor reads "sourcePage" and
 * "unit" from the context, so the wizard must fill them first. It then computes parameter names
 * and publishes them as "parametersNames", asks the subclass for each component's parameters,
 * drops components that have none, and sorts the rest. createControl shows either a warning or the
 * tree. The tree's content provider reads the parameter map, and the check listener spreads checks
 * to children and parents and stores the checked parameters under "outputParameters".
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractParameterCollectorsWizardPage extends
		WizardPage {
	
	private CheckboxTreeViewer treeViewer;
	private final IGenericPage page;
	private final List<IViewComponent> viewComponents;
	/**
	 * Maps each kept view component to its non-empty parameter array; the tree's child nodes come
	 * only from this map.
	 */
	private Map<IViewComponent, OutputParameter[]> parametersMap;
	protected final Set<String> parametersNames;
	private final Map<String, Object> wizardContext;
	private String helpId;
	protected final String projectDir;

	/**
	 * One parameter read from the attributes of an XML element belonging to a plugin component; it
	 * is shown as a leaf of the tree and ordered by its cleaned label.
	 */
	public class OutputParameter implements Comparable<OutputParameter> {

		public final IPluginComponent<?> pluginComponent;
		private final String pluginComponentId;
		public final String label;
		public final String name;
		public final String refId;
		public final String type;
		public final String source;
		private final String asString;

		protected OutputParameter(IPluginComponent<?> pluginComponent,
				Element parameter) {
			this.pluginComponent = pluginComponent;
			this.pluginComponentId = pluginComponent.valueOf("@id");
			// Dots, opening parentheses and spaces become underscores, then any character other
			// than a letter, digit or underscore is dropped; for example "Order.Total (EUR)"
			// becomes "Order_Total__EUR", because the closing parenthesis is removed.
			this.label = CharSetUtils.keep(parameter.valueOf("@label").replace(
					'.', '_').replace('(', '_').replace(' ', '_'),
					"_A-Za-z0-9"); //$NON-NLS-1$
			this.name = parameter.valueOf("@name");
			this.refId = parameter.valueOf("@refId");
			this.type = parameter.valueOf("@type");
			this.source = parameter.valueOf("@source");
			// The text form is built once here, since every field it uses is final; toString
			// returns this stored string.
			StringBuilder b = new StringBuilder(OutputParameter.class.getName());
			b.append(" pluginComponentId='").append(this.pluginComponentId).append("'");
			b.append(" label='").append(this.label).append("'"); //$NON-NLS-1$
			b.append(" name='").append(this.name).append("'");
			b.append(" refId='").append(this.refId).append("'");
			b.append(" type='").append(this.type).append("'");
			b.append(" source='").append(this.source).append("'");
			this.asString = b.toString();
		}

		/**
		 * Compares only labels, ignoring case, so two parameters with equal labels compare as 0
		 * even when their other fields differ.
		 */
		public int compareTo(OutputParameter o) {
			return this.label.compareToIgnoreCase(o.label);
		}

		public String toString() {
			return this.asString;
		}
	}

	protected AbstractParameterCollectorsWizardPage(Map<String, Object> wizardContext) {
		super("ParametersPage");
		this.setTitle("Output Parameters Selection");
		this.setDescription("Select the components output parameters to collect.");
		this.setHelpId("com.cyderex.ide.ui.ParameterCollectorWizard");
		this.wizardContext = wizardContext;
		// The page starts incomplete and becomes complete only when something is checked, or at
		// once when there is nothing to show.
		this.setPageComplete(false);
		this.page = (IGenericPage) wizardContext.get("sourcePage");
		this.parametersMap = Maps.newHashMap();
		IPluginComponent<?> unit = (IPluginComponent<?>) wizardContext.get("unit");
		// Resolves the file that holds the unit's root element and takes the absolute path of its
		// parent folder; this needs "unit" to be present in the context already.
		this.projectDir = MFPlugin.getDefault()
		.getFile(unit.getRootElement())
		.getLocation().toFile()
		.getParentFile().getAbsolutePath();
		// Called during construction, so a subclass override runs before the subclass's own field
		// initializers.
		this.parametersNames = computeParameterNames(unit);
		wizardContext.put("parametersNames", this.parametersNames);
		this.viewComponents = Lists.newArrayList(WebModelHelper.getAllViewComponents(this.page));
		// A null or empty parameter result removes the component, so when no component yields any
		// parameter the list ends up empty and createControl takes its warning branch.
		Iterator<IViewComponent> iterator = this.viewComponents.iterator();
		while (iterator.hasNext()) {
			IViewComponent viewComponent = iterator.next();
			OutputParameter[] parameters = getOutputParameters((IPluginComponent<?>) viewComponent, unit);
			if (parameters != null && parameters.length != 0) {
				this.parametersMap.put(viewComponent, parameters);
			} else {
				iterator.remove();
			}
		}
		// Sorting after filtering puts the remaining tree roots in case-insensitive label order.
		Collections.sort(this.viewComponents,
				WebMLCaseInsensitiveLabelComparator.INSTANCE);
	}

	protected abstract Set<String> computeParameterNames(IPluginComponent<?> unit);

	public final void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topComponent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		topComponent.setLayout(layout);
		// With nothing to show the page is marked complete, so the wizard can finish without
		// "outputParameters" ever being set.
		if (this.viewComponents.isEmpty()) {
			CLabel emptyLabel = new CLabel(topComponent, SWT.NONE);
			emptyLabel.setImage(PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_OBJS_WARN_TSK));
			emptyLabel.setText("No output parameters to collect found.");
			this.setPageComplete(true);
		} else {
			GridData gd = new GridData(GridData.FILL_BOTH);
			// Asks for about 20 rows by 60 characters, converted to pixels with the font metrics
			// set up by initializeDialogUnits.
			gd.heightHint = convertHeightInCharsToPixels(20);
			gd.widthHint = convertWidthInCharsToPixels(60);
			Tree tree = new Tree(topComponent, SWT.CHECK | SWT.BORDER);
			tree.setLayoutData(gd);
			this.treeViewer = new CheckboxTreeViewer(tree);
			this.treeViewer.setLabelProvider(new TreeLabelProvider());
			this.treeViewer.setContentProvider(new TreeContentProvider());
			this.treeViewer.addCheckStateListener(new CheckStateListener());
			// The input is an array of components; the content provider treats any Object[] as the
			// list of roots.
			this.treeViewer.setInput(this.viewComponents.toArray());
		}
		this.setControl(topComponent);
		applyFont(topComponent, getFont());
		if (this.helpId != null) {
			PlatformUI.getWorkbench().getHelpSystem()
					.setHelp(topComponent, this.helpId);
		}
	}

	protected final void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	protected abstract OutputParameter[] getOutputParameters(
			IPluginComponent<?> viewComponent, IPluginComponent<?> unit);

	/**
	 * Sets the font on the control and, recursively, on every descendant of each composite.
	 */
	private static void applyFont(Control control, Font font) {
		control.setFont(font);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; ++i)
				applyFont(children[i], font);
		}
	}

	private final class TreeContentProvider implements ITreeContentProvider {
		TreeContentProvider() {
		}

		public void dispose() {
		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/**
		 * The root array returns itself, and a plugin component returns its entry from
		 * parametersMap (null when absent). Anything else returns null, which makes each parameter
		 * a leaf.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Object[])
				return (Object[]) parentElement;
			if (parentElement instanceof IPluginComponent) {
				return (Object[]) AbstractParameterCollectorsWizardPage.this.parametersMap
						.get(parentElement);
			}
			return null;
		}

		/**
		 * Components are roots, so they have no parent; a parameter's parent is the component it
		 * was built with, and that is how updateParentFor climbs from a leaf.
		 */
		public Object getParent(Object element) {
			if (element instanceof IPluginComponent) {
				return null;
			}
			if (element instanceof OutputParameter) {
				return ((OutputParameter) element).pluginComponent;
			}
			return null;
		}

		public boolean hasChildren(Object element) {
			// ArrayUtils.isEmpty treats null as empty, so parameters report no children.
			return !ArrayUtils.isEmpty(getChildren(element));
		}
	}

	private final class TreeLabelProvider extends LabelProvider {
		TreeLabelProvider() {
		}

		public String getText(Object element) {
			if (element instanceof IPluginComponent) {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}
			if (element instanceof OutputParameter) {
				return ((OutputParameter) element).label;
			}
			return super.getText(element);
		}

		/**
		 * A parameter with a non-blank refId takes the icon of the page element with that id, and
		 * an "xml" type takes the DOM icon. If neither gives an image, for example because the
		 * refId matches no element, it falls back to the parameter-binding icon.
		 */
		public Image getImage(Object obj) {
			if (obj == null) {
				return null;
			}
			Image image = null;
			if ((obj instanceof OutputParameter)) {
				OutputParameter param = (OutputParameter) obj;
				if (!StringUtils.isBlank(param.refId)) {
					IMFElement element = AbstractParameterCollectorsWizardPage.this.page
							.getElementById(param.refId);
					if (element != null) {
						image = WebMLElementLabelProvider.INSTANCE
								.getImage(element);
					}
				} else if ("xml".equals(param.type)) {
					image = WebMLImages.get(WebMLImages.Key.DOM_TYPE);
				}
				if (image == null) {
					image = WebMLImages
							.get(WebMLImages.Key.PARAMETER_BINDING);
				}
				return image;
			}
			if ((obj instanceof IPluginComponent)) {
				return WebMLElementLabelProvider.INSTANCE.getImage(obj);
			}
			return super.getImage(obj);
		}
	}

	private final class CheckStateListener implements ICheckStateListener {
		CheckStateListener() {
		}

		/**
		 * Children are updated first and ancestors second, and only then are checked elements
		 * read, so the collected list reflects the propagated state.
		 */
		public void checkStateChanged(CheckStateChangedEvent event) {
			Object element = event.getElement();
			checkChildren(element, event.getChecked());
			updateParentFor(element);
			Object[] checkedElements = AbstractParameterCollectorsWizardPage.this.treeViewer
					.getCheckedElements();
			// A non-empty selection stores the list and clears the error. An empty one stores
			// null, shows an error and blocks finishing.
			if (!ArrayUtils.isEmpty(checkedElements)) {
				List<OutputParameter> outputs = new ArrayList<OutputParameter>();
				for (int i = 0; i < checkedElements.length; ++i) {
					// Only parameter leaves are collected; checked component rows are skipped.
					if ((checkedElements[i] instanceof OutputParameter)) {
						outputs.add((OutputParameter) checkedElements[i]);
					}
				}
				AbstractParameterCollectorsWizardPage.this.wizardContext.put(
						"outputParameters", outputs);
				AbstractParameterCollectorsWizardPage.this.setErrorMessage(null);
				AbstractParameterCollectorsWizardPage.this.setPageComplete(true);
			} else {
				AbstractParameterCollectorsWizardPage.this.wizardContext.put(
						"outputParameters", null);
				AbstractParameterCollectorsWizardPage.this
						.setErrorMessage("Select at least one element");
				AbstractParameterCollectorsWizardPage.this.setPageComplete(false);
			}
		}

		/**
		 * The parent becomes fully checked when all its descendants are checked, gray-checked when
		 * only some are, and unchecked when none are or it has none. For example, 2 of 3 checked
		 * parameters make the component gray. The method then recurses upward until getParent
		 * returns null.
		 */
		private void updateParentFor(Object element) {
			Object parent = ((ITreeContentProvider) AbstractParameterCollectorsWizardPage.this.treeViewer
					.getContentProvider()).getParent(element);
			if (parent == null) {
				return;
			}
			Set<Object> descendant = getDescendant(parent);
			int checkedDescendant = 0;
			for (Object desc : descendant) {
				if (AbstractParameterCollectorsWizardPage.this.treeViewer.getChecked(desc)) {
					++checkedDescendant;
				}
			}
			if (checkedDescendant > 0 && descendant.size() == checkedDescendant) {
				AbstractParameterCollectorsWizardPage.this.treeViewer.setGrayChecked(
						parent, false);
				AbstractParameterCollectorsWizardPage.this.treeViewer.setChecked(parent,
						true);
			} else {
				if (checkedDescendant > 0
						&& descendant.size() != checkedDescendant) {
					AbstractParameterCollectorsWizardPage.this.treeViewer.setChecked(
							parent, false);
					AbstractParameterCollectorsWizardPage.this.treeViewer.setGrayChecked(
							parent, true);
				} else {
					AbstractParameterCollectorsWizardPage.this.treeViewer.setGrayChecked(
							parent, false);
					AbstractParameterCollectorsWizardPage.this.treeViewer.setChecked(parent,
							false);
				}
			}updateParentFor(parent);
		}

		/**
		 * Gathers every descendant into a set, depth-first; for a component this is just its
		 * parameters, because parameters have no children.
		 */
		private Set<Object> getDescendant(Object element) {
			Set<Object> checked = new HashSet<Object>();
			Object[] children = ((AbstractParameterCollectorsWizardPage.TreeContentProvider) AbstractParameterCollectorsWizardPage.this.treeViewer
					.getContentProvider()).getChildren(element);
			if (children != null) {
				for (Object child : children) {
					checked.add(child);
					checked.addAll(getDescendant(child));
				}
			}
			return checked;
		}

		/**
		 * Gives every descendant the same check state, depth-first; recursion stops at leaves,
		 * where getChildren returns null.
		 */
		private void checkChildren(Object element, boolean state) {
			Object[] children = ((AbstractParameterCollectorsWizardPage.TreeContentProvider) AbstractParameterCollectorsWizardPage.this.treeViewer
					.getContentProvider()).getChildren(element);
			if (children != null)
				for (Object child : children) {
					AbstractParameterCollectorsWizardPage.this.treeViewer.setChecked(
							child, state);
					checkChildren(child, state);
				}
		}
	}
}
