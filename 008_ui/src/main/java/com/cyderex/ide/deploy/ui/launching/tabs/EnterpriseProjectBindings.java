/*
 * Keeps the widget launch bindings of the enterprise deploy tab grouped by project nature id and
 * routes project contexts and default values to them. createCard builds one composite per nature,
 * has the tab create bindings for that nature's security deploy launch attributes, and adds them
 * to the set kept for that nature id. setContext and performDefault then read the same map and the
 * currentProjectContext field. Bindings only receive contexts or defaults after their card has
 * been created.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.cache.LoadingCache;
import com.cyderex.commons.base.collect.LoadingCaches;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.ui.launching.WidgetLaunchBinding;
import com.cyderex.ide.deploy.core.IEnterpriseProjectContext;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.Collection;
import java.util.Set;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

final class EnterpriseProjectBindings {

    /**
     * Nature id to the bindings created for it; getUnchecked has the cache's loader supply the set
     * for a nature id not seen before, so lookups for an unknown nature do not throw.
     */
    private final LoadingCache<String, Set<WidgetLaunchBinding<?>>> bindingsByNatureId =
        LoadingCaches.newHashSetCache();

    private IEnterpriseProjectContext currentProjectContext;
    
    public EnterpriseProjectBindings() {
    }

    Composite createCard(
            final Composite parent,
            final String natureId,
            final AbstractDeployTab2 tab,
            final CTabItem item) {
        final Composite card = new Composite(parent, SWT.NONE);
        final Iterable<DeployLaunchAttribute> attributesByNatureId =
            EnterpriseSecurityAttributesHelper.getSecurityDeployLaunchAttributesByNatureId().get(natureId);
        // The tab item must carry its TabFolderKey under the class-name data key; an untagged item
        // makes checkNotNull throw a NullPointerException here, before any binding is created.
        final AbstractDeployTab2.TabFolderKey tabKey =
            Preconditions.checkNotNull(
                (AbstractDeployTab2.TabFolderKey) item.getData(AbstractDeployTab2.TabFolderKey.class.getName()));
        // The string marker is passed to addBindings as is; whatever bindings the tab returns are
        // merged into the set for this nature, so calling createCard twice for one nature
        // accumulates both results.
        final Collection<WidgetLaunchBinding<?>> bindings =
            tab.addBindings(attributesByNatureId, tabKey, card, "$UNIQUE_TAB_FOLDER_DATA$");
        bindingsByNatureId.getUnchecked(natureId).addAll(bindings);
        return card;
    }

    /**
     * Records the context as current, then hands it to the bindings that match its nature.
     */
    void setContext(final IEnterpriseProjectContext projectContext) {
        Preconditions.checkNotNull(projectContext);
        currentProjectContext = projectContext;
        final String natureId = projectContext.getNatureId();
        // A context with no nature id reaches every binding of every nature; otherwise only the
        // bindings registered under that nature are updated.
        if (natureId == null) {
            for (final Set<WidgetLaunchBinding<?>> bindings : bindingsByNatureId.asMap().values()) {
                for (final WidgetLaunchBinding<?> binding : bindings) {
                    binding.setContext(projectContext);
                }
            }
        } else {
            for (final WidgetLaunchBinding<?> binding : bindingsByNatureId.getUnchecked(natureId)) {
                binding.setContext(projectContext);
            }
        }
    }

    /**
     * Applies defaults only to bindings whose attribute key equals the key of attr. The given
     * context is in place while this runs, and the previous one, if any, is put back in the finally block,
     * even when a binding throws.
     */
    public void performDefault(
            final ILaunchConfigurationWorkingCopy configuration,
            final IEnterpriseProjectContext projectContext,
            final ILaunchAttributeProvider attr) {
        // The previous context is saved before anything changes, so the finally block can restore
        // it.
        final IEnterpriseProjectContext contextOld = currentProjectContext;
        try {
            // Reference comparison: a different instance triggers setContext even when it equals
            // the current one, while the same instance skips the push to the bindings.
            if (contextOld != projectContext ) {
                setContext(projectContext);
            }
            // attr.getKey() must not return null, since equals is called on it for every candidate
            // binding.
            final String attrKey = attr.getKey();
            final String natureId = projectContext.getNatureId();
            // The choice of bindings mirrors setContext: with no nature id every nature's bindings
            // are checked, otherwise only that nature's set is.
            if (natureId == null) {
                for (final Set<WidgetLaunchBinding<?>> bindings : bindingsByNatureId.asMap().values()) {
                    for (final WidgetLaunchBinding<?> binding : bindings) {
                        if (attrKey.equals(binding.getAttribute().getKey())) {
                            binding.performDefault(configuration, projectContext);
                        }
                    }
                }
            } else {
                for (final WidgetLaunchBinding<?> binding : bindingsByNatureId.getUnchecked(natureId)) {
                    if (attrKey.equals(binding.getAttribute().getKey())) {
                        binding.performDefault(configuration, projectContext);
                    }
                }
            }
        } finally {
            // Restoring with setContext pushes the old context back to its bindings. With no
            // previous context only the field is cleared, and the bindings keep projectContext.
            if (contextOld != null) {
                setContext(contextOld);
            } else {
                currentProjectContext = null;
            }
        }
    }
}
