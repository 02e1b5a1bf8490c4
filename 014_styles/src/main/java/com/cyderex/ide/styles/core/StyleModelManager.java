/*
 * Builds and maintains an in-memory style model from two sources: "style" contributions to an
 * extension point, whose bundles are scanned for template, page and Components entries, and
 * workspace projects that carry one of three style natures. After init, workspace notifications
 * drive the model: POST_CHANGE deltas are walked through visit, which hands each project, folder
 * or file to a handler that adds or removes model elements and queues StyleModelElementDelta
 * records in the shared deltas list. processModelChanges then copies and clears that list and
 * sends one event to a snapshot of the registered listeners. init must run before any other call,
 * since it creates the model and registers for notifications, and shutdown unregisters.
 */
package com.cyderex.ide.styles.core;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.internal.core.ElementLayout;
import com.cyderex.ide.styles.internal.core.StyleComponentType;
import com.cyderex.ide.styles.internal.core.StyleModel;
import com.cyderex.ide.styles.internal.core.StylePage;
import com.cyderex.ide.styles.internal.core.StyleProjectFactory;
import com.cyderex.model.layout.LayoutType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Style model manager. Manages all changes in the styles located in
 * the workspace or provided by plug-ins.
 */
public class StyleModelManager implements IResourceChangeListener, IResourceDeltaVisitor{
    
    /**
     * Null until init runs; every lookup from a workspace resource to a model element goes through
     * its getElementByResource.
     */
    private StyleModel styleModel;

    /**
     * Pending change records, appended by the add and remove helpers while one notification is
     * handled and drained by processModelChanges; neither the plug-in load nor the initial
     * workspace load in init queues anything here.
     */
    private List<StyleModelElementDelta> deltas = new ArrayList<StyleModelElementDelta>();
    
	/**
	 * Guarded by synchronizing on this in the add and remove methods and while processModelChanges
	 * copies it.
	 */
	private List<IStyleModelChangedListener> listeners = new ArrayList<IStyleModelChangedListener>();

	/**
	 * Loads all Styles provided by the "com.cyderex.ide.styles.styleDefinition"
	 * extension point and by the workspace, then starts listening to resource changes.
	 */
    public void init() {
        
        // A fresh model is created before either source is read, so plug-in styles and workspace
        // projects end up in the same model.
        this.styleModel = new StyleModel();
        
        IExtensionRegistry registry = Platform.getExtensionRegistry();
		// A null extension point skips all plug-in styles; workspace projects are still loaded
		// below.
		IExtensionPoint ep = registry.getExtensionPoint("com.cyderex.ide.styles.styleDefinition");
		if (ep != null) {
		    IExtension[] extensions = ep.getExtensions();
		    for(int i = 0; i < extensions.length; i++) {
		        IConfigurationElement[] elements = extensions[i].getConfigurationElements();
		        for(IConfigurationElement element : elements) {
		            // Only configuration elements named "style" produce a style project; other
		            // element names are ignored.
		            if("style".equals(element.getName())) {
		                IContributor contributor = element.getContributor();
		                // The contributing bundle is used both to build the project and to search
		                // for its template, page and Components entries.
		                Bundle bundle = Platform.getBundle(contributor.getName());
		                AbstractStyleProject styleProject;
		                AbstractStyleProject sp = null;
                        try {
                            // An IOException is logged and continue skips this element entirely; a
                            // null result from the factory is also skipped by the check below.
                            sp = StyleProjectFactory.create(bundle, styleModel, element);
                            styleProject = sp;
                        } catch (IOException e) {
                            Logs.logError(e, "Could not read style from plug-in: " + contributor.getName(), StylesPlugin.getDefault().getBundle());
                            continue;
                        }
                        if (styleProject != null) {
                            styleModel.addStyleProject(styleProject); 
                            
                            // Add correspondent layouts
                            Enumeration<?> layouts = bundle.findEntries("/", "*.template", false); //$NON-NLS-1$ //$NON-NLS-2$
                            if(layouts != null) {
                                while(layouts.hasMoreElements()) {
                                    URL url = (URL)layouts.nextElement();
                                    try {
                                        url = FileLocator.resolve(url);
                                        File layout_ = new File(url.getFile());
                                        // The ".template" pattern alone is not enough: the name
                                        // must end with "." + the suffix of a non-COMPONENT layout
                                        // type + ".template", so for a type whose suffix is s,
                                        // "header.s.template" qualifies.
                                        if(this.isStyleElementLayoutFile(layout_)) {
                                            ElementLayout layout = new ElementLayout(layout_, styleModel, styleProject);
                                            styleProject.addElementLayout(layout);
                                        }
                                    } catch (IOException e) {
                                        // A failure on one entry is logged and the loop continues
                                        // with the next entry of the same bundle.
                                        Logs.logError(e, "Could not read style template plug-in: " + contributor.getName(), StylesPlugin.getDefault().getBundle());
                                    }
                                }
                            }

                            // Add correspondent style pages
                            layouts = bundle.findEntries("/", "*.page", false); //$NON-NLS-1$ //$NON-NLS-2$
                            if(layouts != null) {
                                while(layouts.hasMoreElements()) {
                                    URL url = (URL)layouts.nextElement();
                                    try {
                                        url = FileLocator.resolve(url);
                                        File layout_ = new File(url.getFile());
                                        if(this.isStylePageFile(layout_)) {
                                            StylePage page = new StylePage(layout_, styleModel, styleProject);
                                            styleProject.addStylePage(page);
                                        }
                                    } catch (IOException e) {
                                        Logs.logError(e, "Could not read style template plug-in: " + contributor.getName(), StylesPlugin.getDefault().getBundle());
                                    }
                                }
                            }
                            
                            // Add correspondent styleUnitTypes
                            layouts = bundle.findEntries("Components", "*", false); //$NON-NLS-1$ //$NON-NLS-2$
                            if(layouts != null) {
                                while(layouts.hasMoreElements()) {
                                    URL url = (URL)layouts.nextElement();
                                    try {
                                        url = FileLocator.resolve(url);
                                        File folder_ = new File(url.getFile());
                                        if(this.isStyleUnitTypeFolder(folder_)) {
                                            StyleComponentType type = new StyleComponentType(folder_, styleModel, styleProject);
                                            styleProject.addStyleComponentType(type);
                                            // isComponentLayoutFile rechecks that each entry is a
                                            // regular file inside a qualifying type folder, so
                                            // subfolders are skipped.
                                            for(File layout_ : folder_.listFiles()) {
                                                if(this.isComponentLayoutFile(layout_)) {
                                                    ElementLayout layout = new ElementLayout(layout_, styleModel, type);
                                                    type.addComponentLayout(layout);
                                                }
                                            }
                                        }
                                    } catch (IOException e) {
                                        Logs.logError(e, "Could not read template from plug-in: " + contributor.getName(), StylesPlugin.getDefault().getBundle());
                                    }
                                }
                            }
                        }
		            }
		        }
		    }
		}

        IWorkspaceRoot root;
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        root = workspace.getRoot();
        
        // Each workspace project with a style nature is loaded with processDelta false, so the
        // initial load queues no ADDED deltas and no event is sent for it.
        IProject[] projects = root.getProjects();
        for(int i = 0; i < projects.length; i++) {
            if(this.isStyleProject(projects[i])) {
                this.addStyleProject(projects[i], false);
            }
        }
        // Registered after the model is filled; only PRE_CLOSE and POST_CHANGE are requested, so
        // the build and PRE_DELETE cases in resourceChanged are not reached through this
        // registration.
        workspace.addResourceChangeListener(this, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.POST_CHANGE);        
    }

    /**
	 * Stop listening resources changes!
	 */
    public void shutdown() {
        // Only the registration is removed; the model and the listener list keep their contents.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }
    
	/**
	 * @return the active style model
	 */
    public IStyleModel getStyleModel() {
        // Null before init has run.
        return styleModel;
    }
    
	/**
	 * POST_CHANGE walks the whole delta tree through visit and PRE_CLOSE drops the closing
	 * project; both then flush the queued deltas, so one model event carries every change from one
	 * workspace notification.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		switch(event.getType()) {
		case IResourceChangeEvent.PRE_BUILD:
			break;
		case IResourceChangeEvent.POST_BUILD:
			break;
		case IResourceChangeEvent.POST_CHANGE:
            try {
                // If the walk throws, the error is logged and any deltas queued before the failure
                // are still flushed below.
                event.getDelta().accept(this);
            } catch (CoreException e) {
                Logs.logError(e, null, StylesPlugin.getDefault().getBundle());
            }
			this.processModelChanges();
			break;
		case IResourceChangeEvent.PRE_CLOSE:
            // For PRE_CLOSE the event resource is the project about to close; removeStyleProject
            // does nothing if that project is not in the model.
            IProject project = (IProject)event.getResource();
            this.removeStyleProject(project);
			this.processModelChanges();
			break;
		case IResourceChangeEvent.PRE_DELETE:
			break;
		}
	}

    /**
     * Creates the project through the factory, adds it to the model, then attaches the root-level
     * element layouts, pages and component types, with each type's layouts, found by the find
     * methods. An IOException or a null result leaves the model unchanged. Only one ADDED delta,
     * for the project itself, is queued, and only when processDelta is true; its children get no
     * deltas of their own.
     */
    private void addStyleProject(IProject project, boolean processDelta) {
        
        AbstractStyleProject sp;
        
        try {
            sp = StyleProjectFactory.create(project, this.styleModel);
        } catch (IOException e) {
            Logs.logError(e, StylesPlugin.getDefault().getBundle());
            return;
        }
        
        if(sp == null) {
            return;
        }
        
        // Add style project to model
        this.styleModel.addStyleProject(sp);

        // Add all {@link ElementLayout}s of style project
        List<IElementLayout> elemLayouts = this.findElementLayouts(sp);
        // The find methods already log and skip files that fail to load, so these loops attach
        // only elements that were built.
        for(Iterator<IElementLayout> iter = elemLayouts.iterator(); iter.hasNext();) {
            sp.addElementLayout(iter.next());
        }
        List<IStylePage> pages = this.findStylePages(sp);
        for(Iterator<IStylePage> iter = pages.iterator(); iter.hasNext();) {
            sp.addStylePage(iter.next());
        }

        // Add all {@link StyleComponentType}s of style project
        List<IStyleComponentType> unitTypes = this.findStyleUnitTypes(sp);
        for(Iterator<IStyleComponentType> iter = unitTypes.iterator(); iter.hasNext();) {
            IStyleComponentType componentType = iter.next();
            sp.addStyleComponentType(componentType);
            // Component layouts come from the type's workspace folder and are attached to the
            // type, not to the project.
            List<IElementLayout> componentLayouts = this.findComponentLayouts(componentType);
            for(Iterator<IElementLayout> iter2 = componentLayouts.iterator(); iter2.hasNext();) {
                ((StyleComponentType)componentType).addComponentLayout(iter2.next());
            }
        }

        // False only for the initial workspace load from init.
        if(processDelta) {
            this.deltas.add(new StyleModelElementDelta(sp, StyleModelElementDelta.ADDED));
        }
    }

    /**
     * The caller has checked via isStyleElementLayoutFile that the parent is a style project,
     * which is then looked up in the model. Any exception while building or adding the layout is
     * logged and no delta is queued.
     */
    private void addElementLayout(IFile file) {
        IProject project = (IProject)file.getParent();
        AbstractStyleProject styleProject = (AbstractStyleProject)this.styleModel.getElementByResource(project);
        ElementLayout layout;
        try {
            layout = new ElementLayout(file, this.styleModel, styleProject);
            styleProject.addElementLayout(layout);
            this.deltas.add(new StyleModelElementDelta(layout, StyleModelElementDelta.ADDED));
        } catch (Exception e) {
            Logs.logError(e, StylesPlugin.getDefault().getBundle());
        }
    }
    
    /**
     * Works like addElementLayout for a page file in the project root, queueing the ADDED delta
     * after the page joins its project.
     */
    private void addStylePage(IFile file) {
        IProject project = (IProject)file.getParent();
        AbstractStyleProject styleProject = (AbstractStyleProject)this.styleModel.getElementByResource(project);
        StylePage page;
        page = new StylePage(file, this.styleModel, styleProject);
        styleProject.addStylePage(page);
        this.deltas.add(new StyleModelElementDelta(page, StyleModelElementDelta.ADDED));
    }

    /**
     * A component type folder sits at Components/<type>, so the parent of its parent is the
     * project. Layouts already in the folder are attached before the ADDED delta is queued, so
     * adding a folder that contains files yields one delta for the type.
     */
    private void addStyleComponentType(IFolder folder) {
        IProject project = (IProject)folder.getParent().getParent();
        AbstractStyleProject styleProject = (AbstractStyleProject)this.styleModel.getElementByResource(project);
        StyleComponentType componentType = new StyleComponentType(folder, this.styleModel, styleProject);
        styleProject.addStyleComponentType(componentType);
        List<IElementLayout> layouts = this.findComponentLayouts(componentType);
        for(Iterator<IElementLayout> iter = layouts.iterator(); iter.hasNext();) {
            componentType.addComponentLayout(iter.next());
        }
        this.deltas.add(new StyleModelElementDelta(componentType, StyleModelElementDelta.ADDED));
    }

    /**
     * A component layout's parent folder is its type folder, which the model maps to the
     * StyleComponentType.
     */
    private void addUnitLayout(IFile file) {
        IFolder folder = (IFolder)file.getParent();
        StyleComponentType styleType = (StyleComponentType)this.styleModel.getElementByResource(folder);
        try {
            ElementLayout layout = new ElementLayout(file, this.styleModel, styleType);
            styleType.addComponentLayout(layout);
            this.deltas.add(new StyleModelElementDelta(layout, StyleModelElementDelta.ADDED));
        } catch (Exception e) {
            Logs.logError(e, StylesPlugin.getDefault().getBundle());
        }
    }

    /**
     * Acts only when the project is in the model and the model reports that it removed it; it then
     * detaches every child element and queues a single REMOVED delta for the project.
     */
    private void removeStyleProject(IProject project) {
        AbstractStyleProject sp = (AbstractStyleProject)this.styleModel.getElementByResource(project);
        if(sp != null) {
            boolean removed = this.styleModel.removeStyleProject(sp);
            if(removed) {
                // Remove all {@link ElementLayout}s of style project
                List<IElementLayout> elemLayouts = sp.getElementLayouts();
                for(Iterator<IElementLayout> iter = elemLayouts.iterator(); iter.hasNext();) {
                    sp.removeElementLayout(iter.next());
                }
                List<IStylePage> pages = sp.getStylePages();
                for(Iterator<IStylePage> iter = pages.iterator(); iter.hasNext();) {
                    sp.removeStylePage(iter.next());
                }

                // Remove all {@link StyleComponentType}s of style project
                List<IStyleComponentType> unitTypes = sp.getStyleComponentTypes();
                for(Iterator<IStyleComponentType> iter = unitTypes.iterator(); iter.hasNext();) {
                    IStyleComponentType componentType = iter.next();
                    sp.removeStyleComponentType(componentType);
                    // After each type leaves the project, its own layouts are detached from it as
                    // well.
                    List<IElementLayout> componentLayouts = componentType.getComponentLayouts();
                    for(Iterator<IElementLayout> iter2 = componentLayouts.iterator(); iter2.hasNext();) {
                        ((StyleComponentType)componentType).removeComponentLayout(iter2.next());
                    }
                }
                this.deltas.add(new StyleModelElementDelta(sp, StyleModelElementDelta.REMOVED));
            }
        }
    }
    
    /**
     * Both the layout and its owning project are looked up; a REMOVED delta is queued only when
     * the project actually held the layout, so a file that never became a model element produces
     * no delta.
     */
    private void removeElementLayout(IFile file) {
        IElementLayout layout = (IElementLayout)this.styleModel.getElementByResource(file);
        AbstractStyleProject sp = (AbstractStyleProject)this.styleModel.getElementByResource(file.getProject());
        if(layout != null && sp != null) {
            boolean removed = sp.removeElementLayout(layout);
            if(removed) {
                this.deltas.add(new StyleModelElementDelta(layout, StyleModelElementDelta.REMOVED));
            }
        }
    }
    
    private void removeStylePage(IFile file) {
        IStylePage page = (IStylePage)this.styleModel.getElementByResource(file);
        AbstractStyleProject sp = (AbstractStyleProject)this.styleModel.getElementByResource(file.getProject());
        if(page != null && sp != null) {
            boolean removed = sp.removeStylePage(page);
            if(removed) {
                this.deltas.add(new StyleModelElementDelta(page, StyleModelElementDelta.REMOVED));
            }
        }
    }

    /**
     * The owning project comes from folder.getProject rather than the parent chain; a delta is
     * queued only if the project really removed the type.
     */
    private void removeStyleUnitType(IFolder folder) {
        IStyleComponentType componentType = (IStyleComponentType)this.styleModel.getElementByResource(folder);
        AbstractStyleProject sp = (AbstractStyleProject)this.styleModel.getElementByResource(folder.getProject());
        if(componentType != null && sp != null) {
            boolean removed = sp.removeStyleComponentType(componentType);
            if(removed) {
                this.deltas.add(new StyleModelElementDelta(componentType, StyleModelElementDelta.REMOVED));
            }
        }
    }

    /**
     * The owning type is found through the file's parent folder; as with the other remove helpers,
     * no delta is queued unless the type held the layout.
     */
    private void removeUnitLayout(IFile file) {
        IElementLayout layout = (IElementLayout)this.styleModel.getElementByResource(file);
        IFolder folder = (IFolder)file.getParent();
        StyleComponentType componentType = (StyleComponentType)this.styleModel.getElementByResource(folder);
        if(layout != null && componentType != null) {
            boolean removed = componentType.removeComponentLayout(layout);
            if(removed) {
                this.deltas.add(new StyleModelElementDelta(layout, StyleModelElementDelta.REMOVED));
            }
        }
    }

    /**
     * True when the project has any of the three natures: two given as literal IDs and the web
     * style nature through WebStyleNature.ID.
     */
    private static boolean isStyleProject(IProject project) {
        if(ProjectNatures.hasNature(project, "com.cyderex.ide.styles.wrstylenature") || ProjectNatures.hasNature(project, WebStyleNature.ID) || ProjectNatures.hasNature(project, "com.cyderex.ide.styles.mobilestylenature")) {
            return true;
        }
        return false;
    }
    
    /**
     * A matching name is not enough: the file must sit directly in a style project, so the same
     * name in a subfolder is rejected.
     */
    private boolean isStyleElementLayoutFile(IFile file) {
        if(!isStyleElementLayoutFileName(file.getName())) {
            return false;
        }
        if(file.getParent() instanceof IProject) {
            return this.isStyleProject((IProject)file.getParent());
        }
        return false;
    }
    
    /**
     * Same placement rule as for element layouts: a page counts only directly in a style project
     * root.
     */
    private boolean isStylePageFile(IFile file) {
        if(!StylesPlugin.hasPageExtension(file.getName())) {
            return false;
        }
        if(file.getParent() instanceof IProject) {
            return this.isStyleProject((IProject)file.getParent());
        }
        return false;
    }
    
    /**
     * Used only for bundle contents during init, where no project nature can be checked; the
     * folder must be a directory other than CVS whose parent is named Components.
     */
    private boolean isStyleUnitTypeFolder(File folder) {
        // Folder cannot be a CVS metadata folder
        if(folder.getName().equals("CVS")) {
            return false;
        }
        if(!folder.isDirectory()) {
            return false;
        }
        // For example Components/Button qualifies, while Components/Button/Extra does not, because
        // its parent is named Button.
        return folder.getParentFile().getName().equals("Components");
    }
    
    private boolean isStyleElementLayoutFile(File file) {
        return isStyleElementLayoutFileName(file.getName());
    }

    /**
     * COMPONENT is excluded, so a component layout file name never counts as a root element
     * layout; the tested ending is "." + suffix + ".template".
     */
    private static boolean isStyleElementLayoutFileName(String name) {
        for(LayoutType layoutType : LayoutType.values()) {
            if(layoutType != LayoutType.COMPONENT && name.endsWith("." + layoutType.getFileSuffix() + "." + "template")) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isStylePageFile(File file) {
        return StylesPlugin.hasPageExtension(file.getName());
    }

    /**
     * Requires the path <style project>/Components/<type>/<name>.<COMPONENT suffix>.template,
     * checked upward through isStyleComponentTypeFolder and isStyleComponentsContainerFolder.
     */
    private boolean isComponentLayoutFile(IFile file) {
        if(!file.getName().endsWith("." + LayoutType.COMPONENT.getFileSuffix() + "." + "template")) {
            return false;
        }
        if(file.getParent() instanceof IFolder) {
            return this.isStyleComponentTypeFolder((IFolder)file.getParent());
        }
        return false;
    }
    
    /**
     * Bundle variant: it checks isFile and the type folder rules, but no project nature.
     */
    private boolean isComponentLayoutFile(File file) {
        if(file.isFile() && file.getName().endsWith("." + LayoutType.COMPONENT.getFileSuffix() + "." + "template")) {
            return this.isStyleUnitTypeFolder(file.getParentFile());
        }
        return false;
    }

    /**
     * The type folder's parent must itself be a folder; whether that is a qualifying Components
     * folder is decided next.
     */
    private boolean isStyleComponentTypeFolder(IFolder folder) {
        if(folder.getParent() instanceof IFolder) {
            return this.isStyleComponentsContainerFolder((IFolder)folder.getParent());
        }
        return false;
    }
    
    /**
     * The name match is exact and case-sensitive, and the folder must sit directly in a style
     * project.
     */
    private boolean isStyleComponentsContainerFolder(IFolder folder) {
        if(!folder.getName().equals("Components")) {
            return false;
        }
        if(folder.getParent() instanceof IProject) {
            return this.isStyleProject((IProject)folder.getParent());
        }
        return false;
    }
    
    /**
     * Scans only the project's direct members. Each qualifying file becomes an ElementLayout bound
     * to this manager's model; a file whose construction throws is logged and skipped, and a
     * CoreException from members yields an empty list. The returned layouts are not yet attached
     * to the project.
     */
    public List<IElementLayout> findElementLayouts(IStyleProject styleProject) {
        try {
            IResource[] members = styleProject.getProject().members();
            List<IElementLayout> elemLayoutList = new ArrayList<IElementLayout>(members.length);
            for(int i = 0; i < members.length; i++) {
                if(members[i] instanceof IFile) {
                    IFile styleFile = (IFile)members[i];
                    if(this.isStyleElementLayoutFile(styleFile)) {
                        try {
                            ElementLayout elemLayout = new ElementLayout(styleFile, this.styleModel, styleProject);
                            elemLayoutList.add(elemLayout);
                        } catch (Exception e) {
                            Logs.logError(e, StylesPlugin.getDefault().getBundle());
                        }
                    }
                }
            }
            return elemLayoutList;
        } catch (CoreException e) {
            return Collections.emptyList();
        }
    }
    
    /**
     * Same scan as findElementLayouts for page files, except that no construction failure is
     * caught here; a CoreException from members yields an empty list.
     */
    public List<IStylePage> findStylePages(IStyleProject styleProject) {
        try {
            IResource[] members = styleProject.getProject().members();
            List<IStylePage> pageList = new ArrayList<IStylePage>(members.length);
            for(int i = 0; i < members.length; i++) {
                if(members[i] instanceof IFile) {
                    IFile styleFile = (IFile)members[i];
                    if(this.isStylePageFile(styleFile)) {
                        StylePage page = new StylePage(styleFile, this.styleModel, styleProject);
                        pageList.add(page);
                    }
                }
            }
            return pageList;
        } catch (CoreException e) {
            return Collections.emptyList();
        }
    }

    /**
     * A missing Components folder or a CoreException yields an empty list. The returned types
     * carry no layouts yet; callers attach them through findComponentLayouts.
     */
    public List<IStyleComponentType> findStyleUnitTypes(IStyleProject styleProject) {
        IFolder unitsFolder = styleProject.getProject().getFolder("Components");
        if(unitsFolder.exists()) {
            try {
                IResource[] members = unitsFolder.members();
                List<IStyleComponentType> unitTypes = new ArrayList<IStyleComponentType>(members.length);
                for(int i = 0; i < members.length; i++) {
                    if(members[i] instanceof IFolder) {
                        IFolder unitFolder = (IFolder)members[i];
                        if(this.isStyleComponentTypeFolder(unitFolder)) {
                            IStyleComponentType unitType = new StyleComponentType(unitFolder, this.styleModel, styleProject);
                            unitTypes.add(unitType);
                        }
                    }
                }
                return unitTypes;
            } catch (CoreException e) {}
        }
        return Collections.emptyList();
    }
    
    /**
     * Scans the type's workspace folder; files that fail to build are logged and skipped, and a
     * CoreException yields an empty list.
     */
    public List<IElementLayout> findComponentLayouts(IStyleComponentType unitType) {
        try {
            IResource[] members = unitType.getWorkspaceFolder().members();
            List<IElementLayout> unitLayouts = new ArrayList<IElementLayout>(members.length);
            for(int i = 0; i < members.length; i++) {
                if(members[i] instanceof IFile) {
                    IFile styleFile = (IFile)members[i];
                    if(this.isComponentLayoutFile(styleFile)) {
                        try {
                            ElementLayout unitLayout = new ElementLayout(styleFile, this.styleModel, unitType);
                            unitLayouts.add(unitLayout);
                        } catch (Exception e) {
                            Logs.logError(e, StylesPlugin.getDefault().getBundle());
                        }
                    }
                }
            }
            return unitLayouts;
        } catch (CoreException e) {
            return Collections.emptyList();
        }
    }
    
    /**
     * Duplicates, judged by equals through contains, are ignored, so each listener receives an
     * event at most once.
     */
    public synchronized void addModelChangedListener (IStyleModelChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public synchronized void removeModelChangedListener(IStyleModelChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns without an event when nothing is queued. The deltas are copied before clearing so
     * the event keeps its own list, and listeners are called on a snapshot outside the lock, so a
     * listener can add or remove listeners during the callback without changing this delivery.
     */
    private void processModelChanges() { 
		if(this.deltas.size() == 0) {
			return;
		}
        StyleModelChangedEvent e = new StyleModelChangedEvent(new ArrayList<StyleModelElementDelta>(this.deltas));
		this.deltas.clear();
		List<IStyleModelChangedListener> currentListeners;
		synchronized(this) {
		    currentListeners = new ArrayList<IStyleModelChangedListener>(this.listeners);
		}
		for(Iterator<IStyleModelChangedListener> iter = currentListeners.iterator(); iter.hasNext(); ) {
		    iter.next().styleModelChanged(e);
		}
	}
	
	/**
	 * The return value controls descent: a handler returns false once it has dealt with the whole
	 * subtree, so its children are not handled twice; files have no children, so false is always
	 * returned for them. A null delta or any other resource type, such as the workspace root, lets
	 * the walk continue.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		if(delta != null) {
		    IResource resource = delta.getResource();
		    if(resource instanceof IProject) {
		        return this.handleProjectDelta((IProject)resource, delta);
		    } else if(resource instanceof IFolder) {
		        return this.handleFolderDelta((IFolder)resource, delta);
		    } else if(resource instanceof IFile) {
		    	this.handleFileDelta((IFile)resource, delta);
		    	return false;
		    }
		}
		return true;
	}

    /**
     * ADDED, or the OPEN flag on a project that is now open, adds a style project not yet in the
     * model; REMOVED removes it; CHANGED with the DESCRIPTION flag adds or removes it by its
     * current natures. For example, giving an existing project a style nature arrives as CHANGED
     * plus DESCRIPTION, so the project is added with one delta and false stops descent into its
     * files. On close, isOpen is already false, so the add branch is skipped; removal comes from
     * PRE_CLOSE.
     */
    private boolean handleProjectDelta(IProject project, IResourceDelta delta) {
        // Added or opened
        if((delta.getKind() & IResourceDelta.ADDED) != 0 || project.isOpen() && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
            if(this.isStyleProject(project) && this.styleModel.getElementByResource(project) == null) {
               this.addStyleProject(project, true); 
               return false;
            }
        // Removed
        } else if((delta.getKind() & IResourceDelta.REMOVED) != 0) {
            this.removeStyleProject(project);
            return false;
        // Changed
        } else if((delta.getKind() & IResourceDelta.CHANGED) != 0 && (delta.getFlags() & IResourceDelta.DESCRIPTION) != 0) {
            if(this.isStyleProject(project) && this.styleModel.getElementByResource(project) == null) {
                this.addStyleProject(project, true); 
                return false;
            } else if(!this.isStyleProject(project) && this.styleModel.getElementByResource(project) != null) {
                this.removeStyleProject(project);
                return false;
            }
        } else if(this.isStyleProject(project)) {
            return true;
        }
        return true;
    }

    /**
     * An added type folder is built with its layouts and descent stops; a removed type folder is
     * dropped. Removing the Components folder removes each type of the owning project; the walk
     * then continues into the children.
     */
    private boolean handleFolderDelta(IFolder folder, IResourceDelta delta) {
        // Added
        if((delta.getKind() & IResourceDelta.ADDED) != 0) {
            if(this.isStyleComponentTypeFolder(folder)) {
                this.addStyleComponentType(folder);
                return false;
            }
        // Removed
        } else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
            if(this.isStyleComponentTypeFolder(folder)) {
                this.removeStyleUnitType(folder);
                return false;
            // Removing a StyleUnitTypes folder corresponds to remove all
            // StyleUnitTypes in the folder!
            } else if(this.isStyleComponentsContainerFolder(folder)) {
                // The Components container sits directly in the project, so its parent is the
                // project in the model.
                AbstractStyleProject sp = (AbstractStyleProject)this.styleModel.getElementByResource(folder.getParent());
                for(IStyleComponentType type : sp.getStyleComponentTypes()) {
                    this.removeStyleUnitType(type.getWorkspaceFolder());
                }
            } else {
                // Handle next delta
                return true;
            }
        }
        // Handle next delta
        return true;
    }

    /**
     * A CHANGED file is handled as remove followed by add, so its element is rebuilt from the new
     * content and the event carries both a REMOVED and an ADDED delta for it. Files matching none
     * of the three kinds are ignored.
     */
    private void handleFileDelta(IFile file, IResourceDelta delta) {
        // Added
        if ((delta.getKind() & IResourceDelta.ADDED) != 0) {
            if(this.isStyleElementLayoutFile(file)) {
                this.addElementLayout(file);
            } else if(this.isComponentLayoutFile(file)) {
                this.addUnitLayout(file);
            } else if(this.isStylePageFile(file)) {
                this.addStylePage(file);
            }
        // Changed
        } else if ((delta.getKind() & IResourceDelta.CHANGED) != 0) {
            if(this.isStyleElementLayoutFile(file)) {
                this.removeElementLayout(file);
                this.addElementLayout(file);
            } else if(this.isStylePageFile(file)) {
                this.removeStylePage(file);
                this.addStylePage(file);
            } else if(this.isComponentLayoutFile(file)) {
                this.removeUnitLayout(file);
                this.addUnitLayout(file);
            }
        // Removed
        } else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
            if(this.isStyleElementLayoutFile(file)) {
                this.removeElementLayout(file);
            } else if(this.isStylePageFile(file)) {
                this.removeStylePage(file);
            } else if(this.isComponentLayoutFile(file)) {
                this.removeUnitLayout(file);
            }
        }
    }
}
