/*
 * Tracks the components projects of one project type, combining projects from bundles with
 * projects from the workspace, and keeps the workspace part in step with resource changes. The
 * constructor registers the model for POST_CHANGE and PRE_CLOSE events, and it stays registered
 * until dispose. Each event gets a fresh updater that collects ComponentsDelta entries and then
 * notifies every listener once with all of them. Validation rules live at
 * <project>/ValidationRules/<rule>/ValidationRule.xml, and other files under a rule folder are
 * reported as file deltas. A static visitor prepares validation model XML by adding a links
 * property to the root and expanding ConditionalExpression elements from a Groovy template, whose
 * output is cached per parameter set.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.ListenerList;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.resources.ResourceDeltas;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationMetaModel;
import com.cyderex.mf.core.Models;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;
import org.xml.sax.InputSource;

final class ComponentsModel implements IResourceChangeListener {
	/**
	 * Shared visitor with no fields, applied to validation model documents before they are used;
	 * see ValidationModelPreVisitor.
	 */
	static final Visitor VALIDATION_MODEL_PRE_VISITOR = new ValidationModelPreVisitor();
	private final BundleComponentsProjectSet pluginProjects;
	private final WorkspaceComponentsProjectSet workspaceProjects;
	/**
	 * Notified by ModelUpdater.update, only when an event produced at least one delta.
	 */
	private final ListenerList<IComponentsModelChangedListener> listeners = new ListenerList<IComponentsModelChangedListener>();
	private final ComponentsProjectType fType;

	/**
	 * Registration happens here, so the instance receives workspace events as soon as it is
	 * constructed and keeps receiving them until dispose is called.
	 */
	public ComponentsModel(ComponentsProjectType type) {
		fType = Preconditions.checkNotNull(type);
		workspaceProjects = new WorkspaceComponentsProjectSet(type);
		pluginProjects = new BundleComponentsProjectSet(type);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE);
	}

	/**
	 * Workspace projects take precedence: the bundle set is asked only when the workspace set
	 * returns null for the path.
	 */
	public IComponentsProject getComponentsProjectByAbsolutePath(String path) {
		IComponentsProject prj = workspaceProjects.getComponentsProjectByAbsolutePath(path);
		if (prj != null) {
			return prj;
		}
		return pluginProjects.getComponentsProjectByAbsolutePath(path);
	}

	public ComponentsProjectType getComponentsProjectType() {
		return fType;
	}

	/**
	 * Iterating the result walks bundle projects first and then workspace projects.
	 */
	public Iterable<IComponentsProject> getProjects() {
		return Iterables.concat(pluginProjects.getAll(), workspaceProjects.getAll());
	}

	/**
	 * Each call returns a new iterable, and each of its iterators flattens the rules of every
	 * project from getProjects in that order.
	 */
	public Iterable<IValidationRule> getValidationRules() {
		return new ValidationRulesIterable();
	}

	/**
	 * Called by the workspace for both registered event types; newModelUpdater chooses the updater
	 * from the event type.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		newModelUpdater(event).update();
	}
	
	void addModelChangedListener(IComponentsModelChangedListener listener) {
		listeners.add(listener);
	}

	void removeModelChangedListener(IComponentsModelChangedListener listener) {
		listeners.remove(listener);
	}

	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}
	
	/**
	 * Any type other than POST_CHANGE is handled as PRE_CLOSE, the only other type registered in
	 * the constructor.
	 */
	private ModelUpdater newModelUpdater(IResourceChangeEvent event) {
		if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
			return new PostChangeModelUpdater(event);
		} else {
			return new PreCloseModelUpdater(event);
		}
	}

	/**
	 * Template method: a subclass appends deltas in doUpdate, and update turns them into a single
	 * ComponentsModelChangedEvent. One updater is created per event and then discarded.
	 */
	private abstract class ModelUpdater {
		private IResourceChangeEvent event;

		private ModelUpdater(IResourceChangeEvent event) {
			this.event = event;
		}

		protected final IResourceChangeEvent getEvent() {
			return event;
		}

		public final void update() {
			List<ComponentsDelta> deltas = Lists.newArrayList();
			doUpdate(deltas);
			// Nothing is sent when the event touched nothing relevant, so listeners do not receive
			// an event with an empty delta list.
			if (!deltas.isEmpty()) {
				ComponentsModelChangedEvent event = new ComponentsModelChangedEvent(deltas);
				for (IComponentsModelChangedListener listener : listeners) {
					listener.componentsModelChanged(event);
				}
			}
		}

		protected abstract void doUpdate(List<ComponentsDelta> deltas);
	}

	private class PreCloseModelUpdater extends ModelUpdater {
		public PreCloseModelUpdater(IResourceChangeEvent event) {
			super(event);
		}

		@Override
		protected void doUpdate(List<ComponentsDelta> deltas) {
			// For PRE_CLOSE the event resource is the project being closed. A delta is added only
			// if that project was tracked.
			IProject project = (IProject) getEvent().getResource();
			IComponentsProject compProject = workspaceProjects.remove(project);
			if (compProject != null) {
				deltas.add(new ComponentsDelta(compProject, ComponentsDelta.Type.PROJECT_REMOVED));
			}
		}
	}

	private class PostChangeModelUpdater extends ModelUpdater implements IResourceDeltaVisitor {
		/**
		 * The list passed to doUpdate, kept so that the visitor callbacks can append to it; it
		 * must be set before accept is called.
		 */
		private List<ComponentsDelta> deltas;

		public PostChangeModelUpdater(IResourceChangeEvent event) {
			super(event);
		}

		@Override
		protected void doUpdate(List<ComponentsDelta> deltas) {
			this.deltas = deltas;
			try {
				getEvent().getDelta().accept(this);
			} catch (CoreException e) {
				Logs.logError(e, null, ComponentsCore.getDefault().getBundle());
			}
		}

		/**
		 * The return value tells the workspace whether to descend into the resource's children.
		 * Files have no children, so they return false. A null delta or any other resource type,
		 * such as the workspace root, returns true so that traversal reaches the projects.
		 */
		public boolean visit(IResourceDelta delta) throws CoreException {
			if (delta != null) {
				IResource resource = delta.getResource();
				if (resource instanceof IProject) {
					return handleProjectDelta((IProject) resource, delta);
				} else if (resource instanceof IFolder) {
					return handleFolderDelta((IFolder) resource, delta);
				} else if (resource instanceof IFile) {
					handleFileDelta((IFile) resource, delta);
					return false;
				}
			}
			return true;
		}

		/**
		 * Example: when a project of this model's type that is not yet tracked is opened, it is
		 * added and the method returns false, so its children are not visited. A plain change to a
		 * project of this type returns true so that its folders and files are visited. A
		 * description change can move a project into or out of this type. All other cases stop
		 * descent.
		 */
		private boolean handleProjectDelta(IProject project, IResourceDelta delta) {
			if (ResourceDeltas.isAdded(delta) || ResourceDeltas.isOpened(delta)) {
				if (isComponentsProject(project) && workspaceProjects.get(project) == null) {
					projectAdded(project);
					return false;
				}
			} else if (ResourceDeltas.isRemoved(delta)) {
				projectRemoved(project);
				return false;
			} else if (ResourceDeltas.isDescriptionChanged(delta)) {
				if (isComponentsProject(project) && workspaceProjects.get(project) == null) {
					projectAdded(project);
					return false;
				} else if (!isComponentsProject(project) && workspaceProjects.get(project) != null) {
					projectRemoved(project);
					return false;
				}
			} else {
				if (isComponentsProject(project)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Removing one rule folder reports its ValidationRule.xml as removed without descending.
		 * Removing the whole ValidationRules folder reports every rule the project currently
		 * holds. Every other case descends.
		 */
		private boolean handleFolderDelta(IFolder folder, IResourceDelta delta) {
			if (ResourceDeltas.isAdded(delta)) {
				return true;
			} else if (ResourceDeltas.isRemoved(delta)) {
				if (isValidationRule(folder)) {
					validationRuleRemoved(folder.getFile("ValidationRule.xml"));
					return false;
				} else if (isValidationRules(folder)) {
					IComponentsProject compProject = workspaceProjects.get(folder.getProject());
					if (compProject != null) {
						for (IValidationRule validationRule : compProject.getValidationRules()) {
							validationRuleRemoved(validationRule.getWorkspaceFolder().getFile("ValidationRule.xml"));
						}
						return true;
					}
				}
			}
			return true;
		}

		/**
		 * The rule XML check comes first. Any other file counts as an image file only when
		 * isIncludedInValidationRule accepts its path. Delta kinds other than added, removed and
		 * changed are ignored.
		 */
		private void handleFileDelta(IFile file, IResourceDelta delta) {
			if (ResourceDeltas.isAdded(delta)) {
				if (isValidationRuleXml(file)) {
					validationRuleAdded(file);
				} else if (isIncludedInValidationRule(file, delta)) {
					imageFileAdded(file);
				}
			} else if (ResourceDeltas.isRemoved(delta)) {
				if (isValidationRuleXml(file)) {
					validationRuleRemoved(file);
				} else if (isIncludedInValidationRule(file, delta)) {
					imageFileRemoved(file);
				}
			} else if (ResourceDeltas.isChanged(delta)) {
				if (isValidationRuleXml(file)) {
					validationRuleChanged(file);
				} else if (isIncludedInValidationRule(file, delta)) {
					imageFileChanged(file);
				}
			}
		}

		/**
		 * Only a WorkspaceComponentsProject can take rules, so a file in an untracked project
		 * produces no delta.
		 */
		private void validationRuleAdded(IFile file) {
			IComponentsProject compProject = workspaceProjects.get(file.getProject());
			if (compProject instanceof WorkspaceComponentsProject) {
				IValidationRule validationRule = ((WorkspaceComponentsProject) compProject).addValidationRule(file);
				deltas.add(new ComponentsDelta(validationRule, compProject, ComponentsDelta.Type.VALIDATION_RULE_ADDED));
			}
		}

		/**
		 * A delta is added only when the project actually held a rule for this file.
		 */
		private void validationRuleRemoved(IFile file) {
			IComponentsProject compProject = workspaceProjects.get(file.getProject());
			if (compProject instanceof WorkspaceComponentsProject) {
				IValidationRule validationRule = ((WorkspaceComponentsProject) compProject).removeValidationRule(file);
				if (validationRule != null) {
					deltas.add(new ComponentsDelta(validationRule, compProject, ComponentsDelta.Type.VALIDATION_RULE_REMOVED));
				}
			}
		}

		/**
		 * A change is handled as a remove followed by an add, giving four outcomes: both rules
		 * present gives CHANGED, only the new one gives ADDED, only the old one gives REMOVED, and
		 * neither gives no delta. For example, if the project held no rule for the file but
		 * addValidationRule now returns one, listeners see ADDED.
		 */
		private void validationRuleChanged(IFile file) {
			IComponentsProject compProject = workspaceProjects.get(file.getProject());
			if (compProject instanceof WorkspaceComponentsProject) {
				IValidationRule oldValidationRule = ((WorkspaceComponentsProject) compProject).removeValidationRule(file);
				IValidationRule newValidationRule = ((WorkspaceComponentsProject) compProject).addValidationRule(file);
				if (newValidationRule != null) {
					if (oldValidationRule != null) {
						deltas.add(new ComponentsDelta(newValidationRule, compProject, ComponentsDelta.Type.VALIDATION_RULE_CHANGED));
					} else {
						deltas.add(new ComponentsDelta(newValidationRule, compProject, ComponentsDelta.Type.VALIDATION_RULE_ADDED));
					}
				} else if (oldValidationRule != null){
					deltas.add(new ComponentsDelta(oldValidationRule, compProject, ComponentsDelta.Type.VALIDATION_RULE_REMOVED));
				}
			}
		}

		/**
		 * Image deltas carry the file and the owning project, looked up in the workspace set.
		 */
		private void imageFileAdded(IFile file) {
			deltas.add(new ComponentsDelta(file, workspaceProjects.get(file.getProject()), ComponentsDelta.Type.FILE_ADDED));
		}

		private void imageFileChanged(IFile file) {
			deltas.add(new ComponentsDelta(file, workspaceProjects.get(file.getProject()), ComponentsDelta.Type.FILE_CHANGED));
		}

		private void imageFileRemoved(IFile file) {
			deltas.add(new ComponentsDelta(file, workspaceProjects.get(file.getProject()), ComponentsDelta.Type.FILE_REMOVED));
		}

		/**
		 * True for a folder at <project>/ValidationRules/<folder> whose project is of this model's
		 * type.
		 */
		private boolean isValidationRule(IFolder folder) {
			IFolder validationRulesFolder = Objects2.as(folder.getParent(), IFolder.class);
			if (validationRulesFolder != null) {
				if (validationRulesFolder.getName().equals("ValidationRules")) {
					IProject project = Objects2.as(validationRulesFolder.getParent(), IProject.class);
					if (project == null) {
						return false;
					}
					return isComponentsProject(project);
				}
			}
			return false;
		}

		/**
		 * Matches only the ValidationRules folder that sits directly under a project of this type.
		 */
		private boolean isValidationRules(IFolder folder) {
			if (!folder.getName().equals("ValidationRules")) {
				return false;
			}
			IProject project = Objects2.as(folder.getParent(), IProject.class);
			if (project == null) {
				return false;
			}
			return isComponentsProject(project);
		}

		/**
		 * Example: /P/ValidationRules/R1/ValidationRule.xml matches when P is of this type.
		 * /P/ValidationRules/ValidationRule.xml does not, because the parent of its parent is the
		 * project and not a ValidationRules folder.
		 */
		private boolean isValidationRuleXml(IFile file) {
			if (!file.getName().equals("ValidationRule.xml")) {
				return false;
			}
			IFolder validationRuleFolder = Objects2.as(file.getParent(), IFolder.class);
			if (validationRuleFolder == null) {
				return false;
			}
			IFolder validationRulesFolder = Objects2.as(validationRuleFolder.getParent(), IFolder.class);
			if (validationRulesFolder != null) {
				if (validationRulesFolder.getName().equals("ValidationRules")) {
					IProject project = Objects2.as(validationRulesFolder.getParent(), IProject.class);
					if (project == null) {
						return false;
					}
					return isComponentsProject(project);
				}
			}
			return false;
		}

		/**
		 * Works from the delta path. Example: /P/ValidationRules/R1/a.png has four segments (more
		 * than 3), so it passes when P is of this type and R1 is accessible.
		 * /P/ValidationRules/a.png has only three segments and is rejected. If the rule folder no
		 * longer exists, isAccessible is false and the file is not reported.
		 */
		private boolean isIncludedInValidationRule(IFile file, IResourceDelta delta) {
			IPath fullPath = delta.getFullPath();
			if (fullPath.segmentCount() > 3) {
				IProject project = Workspaces.getRoot().getProject(fullPath.segment(0));
				if (!isComponentsProject(project)) {
					return false;
				}
				IFolder folder = project.getFolder(fullPath.segment(1));
				if (folder.isAccessible() && folder.getName().equals("ValidationRules")) {
					IFolder subFolder = folder.getFolder(fullPath.segment(2));
					return subFolder.isAccessible();
				}
			}
			return false;
		}

		/**
		 * A project belongs to this model only when getByComponentsProject returns exactly this
		 * model's type; projects of other types are ignored.
		 */
		private boolean isComponentsProject(IProject project) {
			if (project == null) {
				return false;
			}
			if (ComponentsProjectType.getByComponentsProject(project) == fType) {
				return true;
			}
			return false;
		}

		/**
		 * Callers check first that the project is not already tracked, so add is not called twice
		 * for the same project.
		 */
		private void projectAdded(IProject project) {
			IComponentsProject compProject = workspaceProjects.add(project);
			deltas.add(new ComponentsDelta(compProject, ComponentsDelta.Type.PROJECT_ADDED));
		}

		private void projectRemoved(IProject project) {
			IComponentsProject compProject = workspaceProjects.remove(project);
			if (compProject != null) {
				deltas.add(new ComponentsDelta(compProject, ComponentsDelta.Type.PROJECT_REMOVED));
			}
		}
	}

	/**
	 * Lazy: each iterator takes getProjects().iterator() when it is created and pulls rules
	 * project by project.
	 */
	private class ValidationRulesIterable implements Iterable<IValidationRule> {
		@Override
		public Iterator<IValidationRule> iterator() {
			return new AbstractIterator<IValidationRule>() {
				private Iterator<IComponentsProject> projects = getProjects().iterator();
				private Iterator<IValidationRule> validationRules = null;

				@Override
				protected IValidationRule computeNext() {
					// Finish the current project's rules before moving on to the next project.
					if (validationRules != null && validationRules.hasNext()) {
						return validationRules.next();
					}
					// Projects with no rules are skipped by this loop rather than ending the
					// iteration.
					while (projects.hasNext()) {
						IComponentsProject project = projects.next();
						validationRules = project.getValidationRules().iterator();
						if (validationRules.hasNext()) {
							return validationRules.next();
						}
					}
					return endOfData();
				}
			};
		}
	}

	/**
	 * The root element receives a ValidationLinksProperty, and each ConditionalExpression element
	 * is expanded from the template.
	 */
	private static final class ValidationModelPreVisitor extends VisitorSupport {
		public void visit(Element elem) {
			if (elem.getDocument().getRootElement() == elem) {
				addValidationLinksProperty(elem);
			} else if ("ConditionalExpression".equals(elem.getQualifiedName())) {
				expandConditionalExpression(elem);
			}
		}

		/**
		 * The new element becomes the first child through the element's child list. If a
		 * ValidationLinksProperty child is already present, an error is logged and the element is
		 * left unchanged, so visiting a document twice does not add a duplicate.
		 */
		private void addValidationLinksProperty(Element elem) {
			if (elem.selectSingleNode("ValidationLinksProperty") != null) {
				Logs.logError(new StringBuilder().append(IValidationLinksProperty.class).append(" already added to:\n").append(elem.asXML())
						.toString());
				return;
			}
			DocumentFactory docFactory = Models.getXmlDocumentFactory(ValidationMetaModel.INSTANCE);
			Element enumProp = docFactory.createElement("ValidationLinksProperty").addAttribute("elementName", "VRValidationLink")
					.addAttribute("label", "Validation Flows");
			List<Element> childElems = elem.elements();
			childElems.add(0, enumProp);
		}

		/**
		 * "automatic" is written explicitly and defaults to "false". classIdExpr and defaultPolicy
		 * are passed to the template under other parameter names, with a missing attribute
		 * becoming an empty string. Non-empty attributes of the template root are copied, and
		 * checkState throws if the element already has a non-empty value under the same name.
		 */
		private void expandConditionalExpression(Element elem) {
			elem.addAttribute("automatic", elem.attributeValue("automatic", "false"));
			Map<String, String> params = Maps.newHashMap();
			params.put("dataBindingIdExpression", elem.attributeValue("classIdExpr", ""));
			params.put("useDefaultPolicy", elem.attributeValue("defaultPolicy", ""));
			try {
				Element rootElement = runTemplate(params);
				for (Attribute attribute : Elements.attributes(rootElement)) {
					String value = attribute.getValue();
					if (Strings.isNullOrEmpty(value)) {
						continue;
					}
					String name = attribute.getQualifiedName();
					Preconditions.checkState(Strings.isNullOrEmpty(elem.attributeValue(name)), "%s already set", name);
					elem.addAttribute(name, value);
				}
				// The children are copied to an array because detach changes the template root's
				// child list during the loop. runTemplate returns a clone, so detaching does not
				// alter the cached document.
				Element[] children = Elements.elements(rootElement).toArray(new Element[0]);
				// Walking from last to first while inserting at index 0 keeps the template's order
				// ahead of the existing children. Example: template children A,B,C are inserted as
				// C, then B, then A, giving [A,B,C,...existing].
				for (int i = 0; i < children.length; i++) {
					Element child = children[children.length - 1 - i];
					elem.elements().add(0, child.detach());
				}
			} catch (Exception e) {
				Logs.logError(e, ComponentsCore.getDefault().getBundle());
				Throwables.propagate(e);
			}
		}
	}

	// template results are cached per distinct set of parameters
	private static final Map<Map<String, String>, Document> DOCUMENTS_BY_PARAMS = Maps.newHashMap();

	/**
	 * On a cache miss, the template is found in the bundle, resolved to a file URL, evaluated with
	 * params, and parsed with the validation meta-model's document factory. Equal parameter maps
	 * share one cached document. Every call returns a fresh clone of the root so that callers can
	 * change or detach it.
	 */
	private static Element runTemplate(Map<String, String> params) throws IOException, CoreException, DocumentException, TransformException {
		Document doc = DOCUMENTS_BY_PARAMS.get(params);
		if (doc == null) {
			Bundle uiPluginBundle = ComponentsCore.getDefault().getBundle();
			URL templateURL = FileLocator.toFileURL(uiPluginBundle.getEntry("Templates/ConditionalExpression.template"));
			File mainTemplateFile = new File(templateURL.getFile());
			GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(mainTemplateFile, null,
					GroovyHelper.CLASS_LOADER);
			StringWriter writer = new StringWriter();
			template.evaluate(params, writer);

			String text = writer.toString();
			SAXReader reader = new SAXReader(Models.getXmlDocumentFactory(ValidationMetaModel.INSTANCE));
			// The encoding comes from the XML declaration, or is null when there is none. It is
			// set on the input source, and on the document if the parser did not record one.
			String encoding = getEncoding(text);
			InputSource source = new InputSource(new StringReader(text));
			source.setEncoding(encoding);
			doc = reader.read(source);
			if (doc.getXMLEncoding() == null) {
				doc.setXMLEncoding(encoding);
			}
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
			writer = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(writer, outputFormat);
			xmlWriter.write(doc);

			DOCUMENTS_BY_PARAMS.put(params, doc);
		}
		return createClone(doc.getRootElement());
	}

	/**
	 * Example: for <?xml version="1.0" encoding="UTF-8"?><a/>, the text before "?>" splits on
	 * spaces, '=' and quotes into <?xml, version, 1.0, encoding and UTF-8, so UTF-8 is returned.
	 * Text without a declaration, or without an encoding token, gives null.
	 */
	private static String getEncoding(String text) {
		String result = null;
		String xml = text.trim();
		if (xml.startsWith("<?xml")) {
			int end = xml.indexOf("?>");
			String sub = xml.substring(0, end);
			StringTokenizer tokens = new StringTokenizer(sub, " =\"'");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				if ("encoding".equals(token)) {
					if (tokens.hasMoreTokens()) {
						result = tokens.nextToken();
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Deep copy built with the QName's own document factory. Attributes with null or empty values
	 * are dropped, children are cloned recursively, and text is copied only when it is not blank.
	 */
	private static Element createClone(Element element) {
		QName qName = element.getQName();
		Element newElement = qName.getDocumentFactory().createElement(qName);

		for (Iterator<?> i = element.attributeIterator(); i.hasNext();) {
			Attribute attr = (Attribute) i.next();
			String value = attr.getValue();
			if (!Strings.isNullOrEmpty(value)) {
				QName attrQName = attr.getQName();
				newElement.addAttribute(attrQName, value);
			}
		}

		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			Element child = (Element) i.next();
			Element newChild = createClone(child);
			newElement.add(newChild);
		}

		String txt = element.getText();
		if (!Strings2.isBlank(txt)) {
			newElement.setText(txt);
		}
		
		if ("".equals("")) {
			Preconditions.checkState(newElement.getQName().getDocumentFactory() instanceof FastDocumentFactory);
		}

		return newElement;
	}
}
