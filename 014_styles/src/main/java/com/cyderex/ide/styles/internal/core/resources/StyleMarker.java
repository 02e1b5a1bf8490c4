/*
 * Creates, removes and looks up problem markers of one custom marker type on workspace resources.
 * Each marker carries extra attributes that place the problem within the style, such as page type,
 * layout type, component type, layout parameter, resource name or output folder. Every add method
 * creates the marker, sets its severity, message and location attributes, and returns it. If the
 * workspace throws a CoreException, the error is logged against the plugin bundle and null is
 * returned, so callers must accept a null marker. The lookup side gathers a file's markers, keeps
 * those flagged as resource problems, and narrows them further with predicates such as the name
 * predicates built here.
 */
package com.cyderex.ide.styles.internal.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.LayoutParameterInfo;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class StyleMarker {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private StyleMarker() {}

    /**
     * Marker type id used by every add method and by both clear methods.
     */
    public final static String PROBLEM = "com.cyderex.ide.styles.problem";

    /**
     * Attribute keys written onto markers by the add methods and read back by the predicates, so
     * any code reading a marker must use the same strings.
     */
    public final static String PAGE_TYPE = "pageType";
    public final static String OUTPUT_FOLDER ="outputFolder";
    public final static String COMPONENT_TYPE = "componentType";
    public final static String LAYOUT_TYPE = "layoutType";
    public final static String LAYOUT_PARAMETER = "layoutParameter";
    /**
     * Only addOldResourceWarning still writes this key, and always with the same fixed value.
     */
    @Deprecated
    public final static String RESOURCE_PATH = "resourcePath";
    public final static String VALUE = "value";
    public final static String RESOURCE_TYPE = "resourceType";
    public final static String RESOURCE_NAME = "resourceName";
    /**
     * Read by getRequiredResourceNamePredicate as a space-separated list of names.
     */
    public final static String REQUIRED_RESOURCE_NAMES = "requiredResourceNames";
    public final static String RESOURCE_RUNTIME_CONTENT = "resourceRuntimeContentProblem";

    /**
     * Delegates with null locations.
     */
    public static IMarker addProblem(IResource element, int severity, String message) {
        return addProblem(element, severity, message, null);
    }

    /**
     * The locations text goes under a plain "LOCATIONS" key, which the other add methods fill with
     * section names such as "Default Pages", "Components" or "Resources".
     */
    public static IMarker addProblem(IResource element, int severity, String message, String locations) {
        try {
            IMarker marker = element.createMarker(PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, severity);
            marker.setAttribute(IMarker.MESSAGE, message);
            marker.setAttribute("LOCATIONS", locations);
            return marker;
        }
        catch (CoreException e) {
            // The failure is logged, not rethrown, so the caller gets null below.
            Logs.logError(e, "Error creating marker on " + element.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
        return null;
    }

    /**
     * Error marker for a default page that cannot be found. For example, a page type labelled
     * Login with name home gives "Login page 'home' not found". PAGE_TYPE keeps the enum's
     * toString form and VALUE keeps the missing name.
     */
    public static IMarker addDefaultPageProblem(IResource element, IStylePage.Type pageType, String defaultPageName) {

        try {
            IMarker marker = element.createMarker(PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE, pageType.label + " page '" + defaultPageName + "' not found");
            marker.setAttribute("LOCATIONS", "Default Pages");
            marker.setAttribute(PAGE_TYPE, pageType.toString());
            marker.setAttribute(VALUE, defaultPageName);
            return marker;
        }
        catch (CoreException e) {
            Logs.logError(e, "Error creating marker on " + element.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
        return null;

    }

    /**
     * A null unit type routes the problem to the "Default Layouts" section.
     */
    public static IMarker addDefaultLayoutProblem(IResource element, IElementLayout.Type layoutType, String defaultLayoutName) {
        return addDefaultLayoutProblem(element, null, layoutType, defaultLayoutName);
    }

    /**
     * A non-null unitType files the problem under "Components" and records the type under
     * COMPONENT_TYPE. With null, the section becomes "Default Layouts".
     */
    public static IMarker addDefaultLayoutProblem(IResource element, String unitType, IElementLayout.Type layoutType, String defaultLayoutName) {

        try {
            IMarker marker = element.createMarker(PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE, layoutType.label + " layout '" + defaultLayoutName + "' not found");
            marker.setAttribute("LOCATIONS", unitType!=null ? "Components" : "Default Layouts");
            marker.setAttribute(COMPONENT_TYPE, unitType);
            marker.setAttribute(LAYOUT_TYPE, layoutType.toString());
            marker.setAttribute(VALUE, defaultLayoutName);
            return marker;
        }
        catch (CoreException e) {
            Logs.logError(e, "Error creating marker on " + element.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
        return null;

    }

    /**
     * A null unit type routes the problem to the "Default Layouts" section.
     */
    public static IMarker addLayoutParameterValueProblem(IResource element, 
                                                         IElementLayout.Type layoutType, 
                                                         String layoutName,
                                                         LayoutParameterInfo param) {
        return addLayoutParameterValueProblem(element, null, layoutType, layoutName, param);
    }
    
    /**
     * For example, value 12, type label Grid and parameter label Columns give "Invalid value '12'
     * for grid layout parameter 'Columns'". The parameter's name, not its label, is stored under
     * LAYOUT_PARAMETER, and VALUE holds the layout name rather than the rejected value.
     */
    public static IMarker addLayoutParameterValueProblem(IResource element, String unitType,
                                                         IElementLayout.Type layoutType, 
                                                         String layoutName,
                                                         LayoutParameterInfo param) {
        try {
            IMarker marker = element.createMarker(PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE, "Invalid value '" 
                                                 + param.getValue() 
                                                 + "' for " + layoutType.label.toLowerCase() + " layout parameter '" 
                                                 + param.getLabel() + "'");
            marker.setAttribute("LOCATIONS", unitType!=null ? "Components" : "Default Layouts");
            marker.setAttribute(COMPONENT_TYPE, unitType);
            marker.setAttribute(LAYOUT_TYPE, layoutType.toString());
            marker.setAttribute(LAYOUT_PARAMETER, param.getName());
            marker.setAttribute(VALUE, layoutName);
            return marker;
        }
        catch (CoreException e) {
            Logs.logError(e, "Error creating marker on " + element.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
        return null;

    }
    
    /**
     * This is a warning, not an error. It sets no LOCATIONS attribute and tags itself through
     * RESOURCE_PATH.
     */
    public static IMarker addOldResourceWarning(IResource element) {
        try {
            IMarker marker = element.createMarker(PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
            marker.setAttribute(IMarker.MESSAGE,
                                "Old resources found in the style. Starting with version 7.2 they no longer work and should be migrated.");
            marker.setAttribute(RESOURCE_PATH, "OldResource");
            return marker;
        }
        catch (CoreException e) {
            Logs.logError(e, "Error creating marker on " + element.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
        return null;
    }
    
    /**
     * The RESOURCE_TYPE = TRUE flag is what getResourceTypeMarkers filters on. The name is written
     * only when it is non-empty, so a marker created without one never matches
     * getResourceNamePredicate.
     */
    public static IMarker addResourceProblem(IResource element, String msg, String resourceName) {
        try {
            IMarker marker = element.createMarker(PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE, msg);
            marker.setAttribute(RESOURCE_TYPE, Boolean.TRUE);
            if (!Strings.isNullOrEmpty(resourceName)) {
                marker.setAttribute(RESOURCE_NAME, resourceName);
            }
            marker.setAttribute("LOCATIONS", "Resources");
            return marker;
        }
        catch (CoreException e) {
            Logs.logError(e, "Error creating marker on " + element.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
        return null;
    }
    
    /**
     * Deletes markers of this type and its subtypes (the true flag) from the resource itself only.
     * Children keep their markers.
     */
    public static void clearProblems(IResource resource) {
        try {
            resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_ZERO);
        } catch (CoreException e) {
            Logs.logError(e, "Error clearing markers on " + resource.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
    }
    
    /**
     * Same as clearProblems, but DEPTH_INFINITE also removes the markers from every descendant.
     * Failures are logged here.
     */
    public static void clearAllProblems(IResource resource) throws CoreException {
        try {
            resource.deleteMarkers(PROBLEM, true, IResource.DEPTH_INFINITE);
        } catch (CoreException e) {
            Logs.logError(e, "Error clearing markers on " + resource.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
    }
    

    /**
     * Matches markers whose RESOURCE_TYPE attribute is Boolean TRUE. A marker that no longer
     * exists makes getAttribute throw, and it is treated as not matching.
     */
    private final static Predicate<IMarker> RESOURCE_TYPE_PREDICATE = new Predicate<IMarker>() {
        @Override
        public boolean apply(IMarker marker) {
            try {
                return Boolean.TRUE.equals(marker.getAttribute(RESOURCE_TYPE));
            }
            catch (CoreException e) {
                return false;
            }
        }
    };

    /**
     * Merges the file's own markers of this type and of a script-problem type into a set, then
     * returns a lazy filtered view that is re-evaluated on each iteration. It keeps only
     * resource-type markers that also pass the caller's predicate. If nothing is found, or the
     * first lookup throws, the result is an empty set, never null. If only the second lookup
     * throws, the markers from the first are kept.
     */
    @Nonnull
    public static Iterable<IMarker> getResourceTypeMarkers(@Nonnull IFile input, @Nonnull Predicate<? super IMarker> predicate) {
        Preconditions.checkNotNull(predicate);
        Set<IMarker> markers = null;
        try {
            IMarker[] pms = input.findMarkers(PROBLEM, false, IResource.DEPTH_ZERO);
            if (pms != null && pms.length > 0) {
                if (markers == null) {
                    markers = Sets.newHashSet();
                }
                for (IMarker m : pms) {
                    markers.add(m);
                }
            }
            // Script-problem markers get through the filter only if they also carry RESOURCE_TYPE
            // = TRUE.
            pms = input.findMarkers("com.cyderex.commons.mf.ui.scriptProblem", false, IResource.DEPTH_ZERO);
            if (pms != null && pms.length > 0) {
                if (markers == null) {
                    markers = Sets.newHashSet();
                }
                for (IMarker m : pms) {
                    markers.add(m);
                }
            }

        }
        catch (CoreException e) {
            // nothing to do
        }
        Iterable<IMarker> result = null;
        if (markers != null && !markers.isEmpty()) {
            // The resource-type check runs first, so the caller's predicate only sees markers that
            // are already flagged.
            result = Iterables.filter(markers, Predicates.and(RESOURCE_TYPE_PREDICATE, predicate));
        }
        if (result == null) {
            result = Collections.emptySet();
        }
        return result;
    }

    /**
     * Matches an exact, case-sensitive RESOURCE_NAME. Markers without the attribute, or deleted
     * ones, do not match.
     */
    public static final Predicate<IMarker> getResourceNamePredicate(@Nonnull final String resourceName) {
        Preconditions.checkNotNull(resourceName);
        return new Predicate<IMarker>() {
            @Override
            public boolean apply(IMarker marker) {
                try {
                    return resourceName.equals(marker.getAttribute(RESOURCE_NAME));
                }
                catch (CoreException e) {
                    return false;
                }
            }
        };
    }

    /**
     * Matches when the name appears as a whole token in REQUIRED_RESOURCE_NAMES. For example,
     * "a.css  b.js" splits into a.css and b.js, and the double space yields no empty token, so
     * b.js matches but b does not. A missing attribute reads as "" and matches nothing.
     */
    public static final Predicate<IMarker> getRequiredResourceNamePredicate(@Nonnull final String requiredResourceName) {
        Preconditions.checkNotNull(requiredResourceName);
        return new Predicate<IMarker>() {
            @Override
            public boolean apply(IMarker marker) {
                final Iterable<String> requiredResourceNames =
                        Splitter.on(' ').omitEmptyStrings().split(marker.getAttribute(REQUIRED_RESOURCE_NAMES, ""));
                for (String rrn : requiredResourceNames) {
                    if (requiredResourceName.equals(rrn)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Error marker that stores the folder under OUTPUT_FOLDER and sets no LOCATIONS attribute.
     */
    public static IMarker addInaccessibleOutputFolderProblem(IResource input, String outputFolder) {
        try {
            IMarker marker = input.createMarker(PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE, "The folder '" + outputFolder + "' is not found"); 
            marker.setAttribute(OUTPUT_FOLDER, outputFolder);
            return marker;
        }
        catch (CoreException e) {
            Logs.logError(e, "Error creating marker on " + input.getFullPath().toString(), StylesPlugin.getDefault().getBundle());
        }
        return null;
    }

}
