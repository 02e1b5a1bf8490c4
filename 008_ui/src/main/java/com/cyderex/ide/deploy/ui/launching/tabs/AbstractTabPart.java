/*
 * Base for one section of a deploy tab. createControl builds the controls once and records that it
 * did, and the abstract methods load, apply, default and validate launch configuration data.
 * Callers check isCreated before delegating to a part.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractTabPart {
	
	private boolean fCreated = false;

	/**
	 * A second call throws IllegalStateException. fCreated is set only after doCreateControl
	 * returns normally, so a failed build leaves the part uncreated.
	 */
	final void createControl(Composite parent, AbstractDeployTab tab) {
		Preconditions.checkState(!fCreated);
		doCreateControl(parent,tab);
		fCreated = true;
	}
	
	abstract void doCreateControl(Composite parent, AbstractDeployTab tab);
	
	abstract void select(ILaunchConfiguration configuration) throws CoreException;
	
	abstract void performApply(ILaunchConfigurationWorkingCopy configuration);
	
	abstract void performDefault(ILaunchConfigurationWorkingCopy configuration, Iterable<ILaunchAttributeProviderContext> contexts);
	
	abstract boolean isValid();
	
	public final boolean isCreated() {
		return fCreated;
	}
	
	/**
	 * Requires the viewer input to be a List. The selection is returned in input order. For
	 * example, input [A,B,C] with selection [C,A] gives [A,C]. An element not in the input gets
	 * index -1 and sorts first.
	 */
	protected static final <T> List<T> getSelectedObjects(StructuredViewer viewer) {
		final List<?> input = (List<?>)viewer.getInput();
		List<T> list = Lists.newArrayList(((IStructuredSelection)viewer.getSelection()).toList());
		Collections.sort(list,new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				int i1 = input.indexOf(o1);
				int i2 = input.indexOf(o2);
				return i1 - i2;
			}
		});
		return list;
	}
}
