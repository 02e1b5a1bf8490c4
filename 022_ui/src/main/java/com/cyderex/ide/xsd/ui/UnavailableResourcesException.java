/*
 * A CoreException whose error status carries the given message, together with the names of the
 * resources that could not be reached. The single-resource constructor stores its one name, the
 * set constructor copies the set (null gives an empty set), and getResources returns a read-only
 * view.
 */
package com.cyderex.ide.xsd.ui;

import com.cyderex.commons.eclipse.core.runtime.Statuses;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;

public class UnavailableResourcesException extends CoreException {
	private static final long serialVersionUID = 1L;
	private Set<String> resources = new HashSet<String>();

    public UnavailableResourcesException(String msg, String resource) {
        super(Statuses.getErrorStatus(null, msg, XsdUIPlugin.getDefault().getBundle()));
        this.resources.add(resource);
    }

    public UnavailableResourcesException(String msg, Set<String> resources) {
        super(Statuses.getErrorStatus(null, msg, XsdUIPlugin.getDefault().getBundle()));
        if(resources != null) {
        	this.resources.addAll(resources);
        }
    }
    
    public Set<String> getResources() {
		return Collections.unmodifiableSet(resources);
	}
}
