/*
 * Tree group listing every style page of one page type in a style project, labelled with the type
 * label followed by Pages. An optional set of page paths only decides the referenceGivenStylePages
 * flag; the children are the pages of the type either way. getChildrenAsResources maps pages to
 * workspace files, or to file-system files when no workspace file exists.
 */
package com.cyderex.ide.styles.ui.viewers;

import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;

import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class StylePageGroupNode implements IStyleGroupNode {
	private IStyleProject project;
	private String name;
	private Object[] children;
	private int category;
	
	/**
	 * Keeps its default of true for the three-argument constructor; the constructor that takes a
	 * set recomputes it.
	 */
	private boolean referenceGivenStylePages = true;
	
	public StylePageGroupNode(IStylePage.Type type, IStyleProject project, int category) {
		super();
		this.project = project;
		this.name = type.getLabel() + " Pages";
		this.children = project.getStylePages(type).toArray();
		this.category = category;
	}
	
	public StylePageGroupNode(IStylePage.Type type, IStyleProject project, int category,
			Set<String> projectStylePages) {
		this(type, project, category);
		
		String staring = project.getName() + "/";
		String ending = "." + type.getSuffix() + "."  + "page";
		
		// The flag becomes true at the first path that starts with the project name plus a slash
		// and ends with .suffix.page, such as web/home.s.page for project web and suffix s; with
		// no match, or an empty set, it becomes false.
		for(String projectStylePage : projectStylePages) {
			if (projectStylePage.startsWith(staring) && projectStylePage.endsWith(ending)) {
				referenceGivenStylePages = true;
				return;
			}
		}
		
		referenceGivenStylePages = false;
	}
	
	public IStyleProject getStyleProject() {
		return project;
	}


	public Object[] getChildren() {
		return children;
	}
	
	@Override
	public Object[] getChildrenAsResources() {
		// Entries that are not style pages would stay null, though the constructors only store
		// pages.
		Object[] resourceChildren = new Object[children.length]; 
		
		for (int i=0; i<children.length; i++){
			Object child = children[i];
			
			if (child instanceof IStylePage){
				IStylePage stylePage =
					(IStylePage)child;
				if (stylePage.getWorkspaceFile() != null){
					resourceChildren[i] = stylePage.getWorkspaceFile();
				}else{
					resourceChildren[i] = stylePage.getFileSystemFile();
				}
			}
		}
		
		return resourceChildren;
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
		if (!(obj instanceof StylePageGroupNode)) return false;
		
		StylePageGroupNode node = (StylePageGroupNode) obj;
		if (this.project.equals(node.project) && this.name.equals(node.name))
			return true;
		
		return false;
	}
	
	
	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(name);
	}

	/**
	 * @return the referenceGivenStylePages
	 */
	public boolean referenceGivenStylePages() {
		return referenceGivenStylePages;
	}
	
	

}
