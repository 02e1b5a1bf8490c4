/*
 * Process-wide cache that maps each component type to the double-click handler named by its
 * getGraphNodeDoubleClickHandlerClass. The static get delegates to the single instance. On the
 * first request for a type, that instance loads the class through the UI plugin's bundle and calls
 * its one-argument constructor with the component type.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;
import java.util.Map;

public final class GraphComponentDoubleClickHandlers {

    private final Map<ITopPluginType<?,?,?>, IGraphComponentDoubleClickHandler> handlers = Maps.newHashMap();
    /**
     * Types whose handler could not be built, so that the lookup and class loading are not
     * repeated for them.
     */
    private final Collection<ITopPluginType<?,?,?>> typesWithoutHandler = Sets.newHashSet();

    private static final GraphComponentDoubleClickHandlers INSTANCE = new GraphComponentDoubleClickHandlers();

    public static IGraphComponentDoubleClickHandler get(ITopPluginType<?,?,?> componentType) {
        return INSTANCE.doGet(componentType);
    }

    private IGraphComponentDoubleClickHandler doGet(ITopPluginType<?,?,?> componentType) {
        Preconditions.checkNotNull(componentType);
        IGraphComponentDoubleClickHandler handler = handlers.get(componentType);
        if (handler != null) {
            return handler;
        }
        // A known miss returns null at once.
        if (typesWithoutHandler.contains(componentType)) {
            return null;
        }
        handler = buildHandler(componentType);
        // A blank class name and a load or construction failure both land here, so a failure is
        // logged once and never retried.
        if (handler == null) {
            typesWithoutHandler.add(componentType);
        } else {
            handlers.put(componentType, handler);
        }
        return handler;
    }

    private static IGraphComponentDoubleClickHandler buildHandler(ITopPluginType<?,?,?> componentType) {
        try {
            String className = componentType.getGraphNodeDoubleClickHandlerClass();
            if (Strings.isNullOrEmpty(className)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Class<IGraphComponentDoubleClickHandler> clazz = (Class<IGraphComponentDoubleClickHandler>) WRUIPlugin.getDefault().getBundle().loadClass(className);
            // The class needs a public constructor that takes ITopPluginType, because
            // getConstructor finds only public constructors with exactly that parameter list.
            return clazz.getConstructor(ITopPluginType.class).newInstance(componentType);
        } catch (Exception exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
            return null;
        }
    }
}
