/*
 * Builds the Others group of a style project, which holds every template or page file under the
 * project folder that belongs to no known style page or element layout. The children are computed
 * once in the constructor. They are already files, so getChildrenAsResources returns them
 * unchanged. Equality uses the project and the fixed label, and the hash uses the label only.
 */
package com.cyderex.ide.styles.ui.viewers;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

public class HelpersGroupNode implements IStyleGroupNode {
	private IStyleProject project;
	private String name;
	private Object[] children;
	private int category;
	
	public HelpersGroupNode(IStyleProject project, int category) {
		super();
		this.project = project;
		this.name = "Others";
		this.children = getOtherTemplates();
		this.category = category;
	}
	
	public IStyleProject getStyleProject() {
		return project;
	}


	public Object[] getChildren() {
		return children;
	}
	
	@Override
	public Object[] getChildrenAsResources() {
		return children;
	}

	
	public int getCategory() {
		return category;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HelpersGroupNode)) return false;
		
		HelpersGroupNode node = (HelpersGroupNode) obj;
		if (this.project.equals(node.project) && this.name.equals(node.name))
			return true;
		
		return false;
	}
	
	/**
	 * Works in three passes: collect the files of all style pages and all layouts, including the
	 * component layouts of each component type; walk the project folder for template and page
	 * files; then subtract the first list from the second.
	 */
	private Object[] getOtherTemplates(){
		List projectLayouts = new ArrayList();
		List others = new ArrayList<>();
		List<IElementLayout> layouts = new ArrayList<IElementLayout>();
		List<IStylePage> stylePages = new ArrayList<IStylePage>();
		
		for (IStylePage.Type type : IStylePage.Type.values()) {
			stylePages.addAll(project.getStylePages(type));
		}
		for (IStylePage page : stylePages) {
			if (page.getWorkspaceFile() != null) {
				projectLayouts.add(page.getWorkspaceFile());
			} else {
				projectLayouts.add(page.getFileSystemFile());
			}
		}
		
		for (IElementLayout.Type type : IElementLayout.Type.values()) {
			List<IStyleComponentType> unitLayouts = null;
			if (type.equals(IElementLayout.Type.COMPONENT)) { 
				unitLayouts = project.getStyleComponentTypes();
				for (IStyleComponentType styleType : unitLayouts) {
					layouts.addAll(styleType.getComponentLayouts());
				}
			} else {
				layouts.addAll(project.getElementLayouts(type));
			}
		}
		
		for (IElementLayout layout : layouts) {
			if (layout.getWorkspaceFile() != null) {
				projectLayouts.add(layout.getWorkspaceFile());
			} else {
				projectLayouts.add(layout.getFileSystemFile());
			}
		}
		
		
		IProject wsProject = project.getProject();
		List files = new ArrayList();
		// The true flag makes the walk recursive, so nested folders are searched; extensions are
		// given without dots, as FileUtils expects.
		Iterator iter = FileUtils.iterateFiles(new File(
				project.getAbsolutePath()), new String[] { "template", "page" },
				true);
		while (iter.hasNext()) {
			File elem = (File) iter.next();
			// Workspace projects turn each found file into the workspace IFile at that location,
			// so it can compare equal with the workspace files collected above; other projects
			// keep the plain File objects.
			if (project.isWorkspaceProject()) {
				try {
					IFile wsFile = wsProject.getWorkspace().getRoot()
							.getFileForLocation(new Path(elem.getAbsolutePath()));
					files.add(wsFile);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				files.add(elem);
			}
		}
		
		// ListUtils.removeAll keeps each found file that the known list does not contain, using
		// equals, so a file already shown under a page or layout group is not repeated here.
		others = ListUtils.removeAll(files, projectLayouts);
		
		return others.toArray();
	}
	
	
	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(name);
	}

}
