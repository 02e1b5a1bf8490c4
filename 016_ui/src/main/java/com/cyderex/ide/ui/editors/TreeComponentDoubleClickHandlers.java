/*
 * Resolves and caches a tree node double-click handler for each component type through one static
 * instance. A lookup checks the handler map first, then the set of types known to have no handler.
 * Otherwise it loads the class named by the component type from the UI plugin bundle and
 * constructs it with that type. The result is recorded in one of the two collections, so loading
 * is tried at most once per type.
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

public final class TreeComponentDoubleClickHandlers {
    private final Map<ITopPluginType<?, ?, ?>, ITreeComponentDoubleClickHandler> handlers = Maps
            .newHashMap();

    private final Collection<ITopPluginType<?, ?, ?>> typesWithoutHandler = Sets
            .newHashSet();

    public static ITreeComponentDoubleClickHandler get(
            final ITopPluginType<?, ?, ?> componentType) {
        return INSTANCE.doGet(componentType);
    }

    private ITreeComponentDoubleClickHandler doGet(
            final ITopPluginType<?, ?, ?> componentType) {
        Preconditions.checkNotNull(componentType);
        ITreeComponentDoubleClickHandler handler = handlers.get(componentType);
        if (handler != null) {
            return handler;
        }
        // Types without a handler, including those whose loading failed, are remembered, so later
        // lookups return null without retrying.
        if (typesWithoutHandler.contains(componentType)) {
            return null;
        }
        handler = buildHandler(componentType);
        if (handler == null) {
            typesWithoutHandler.add(componentType);
        } else {
            handlers.put(componentType, handler);
        }
        return handler;
    }

    @SuppressWarnings("unchecked")
    private static ITreeComponentDoubleClickHandler buildHandler(
            final ITopPluginType<?, ?, ?> componentType) {
        try {
            final String className = componentType
                    .getTreeNodeDoubleClickHandlerClass();
            if (Strings.isNullOrEmpty(className)) {
                return null;
            }
            final Class<ITreeComponentDoubleClickHandler> c = (Class<ITreeComponentDoubleClickHandler>) WRUIPlugin
                    .getDefault().getBundle().loadClass(className);
            // The handler class must have a public constructor that takes an ITopPluginType. Any
            // loading or construction failure is logged and yields null.
            return c.getConstructor(ITopPluginType.class).newInstance(
                    componentType);
        } catch (final Exception e) {
            Logs.logError(e, WRUIPlugin.getDefault().getBundle());
        }
        return null;
    }

    private static final TreeComponentDoubleClickHandlers INSTANCE = new TreeComponentDoubleClickHandlers();
}
