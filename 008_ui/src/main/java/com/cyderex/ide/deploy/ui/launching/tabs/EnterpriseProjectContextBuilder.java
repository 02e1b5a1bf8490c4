/*
 * Builds the project contexts used by the deploy tabs, with one shared builder per base deploy
 * launch attribute. A static Guava cache creates each builder on first request and keeps it
 * afterwards. Every builder holds one empty context without a project and makes a new context for
 * each project it is given. A context records its project's enterprise nature id when it is
 * constructed. Its getAttribute turns a static launch attribute into an ExtendedLaunchAttribute
 * bound to the base attribute and the project name, or returns null when the attribute does not
 * apply.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.deploy.core.ExtendedLaunchAttribute;
import com.cyderex.ide.deploy.core.IEnterpriseProjectContext;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.List;

import org.eclipse.core.resources.IProject;

final class EnterpriseProjectContextBuilder {

    private final EnterpriseProjectContext emptyEnterpriseProjectContext;
	
    /**
     * No eviction is configured and keys are matched by equals, so every later get with an equal
     * attribute returns the same builder instance.
     */
    private static final LoadingCache<DeployLaunchAttribute,
    									EnterpriseProjectContextBuilder> CACHE =
        CacheBuilder
            .newBuilder()
            .build(new CacheLoader<DeployLaunchAttribute, EnterpriseProjectContextBuilder>() {
                @Override
                public EnterpriseProjectContextBuilder load(final DeployLaunchAttribute baseAttribute)
                    throws Exception {
                    Preconditions.checkNotNull(baseAttribute);
                    return new EnterpriseProjectContextBuilder(baseAttribute);
                }
            });

	public static EnterpriseProjectContextBuilder get(final DeployLaunchAttribute baseAttribute) {
		return CACHE.getUnchecked(baseAttribute);
	}
	
    
	private EnterpriseProjectContextBuilder(DeployLaunchAttribute baseAttribute) {
		// The empty context has a null project, so its getAttribute returns null for every
		// attribute and getProject returns null.
		this.emptyEnterpriseProjectContext = new EnterpriseProjectContext(null, baseAttribute);
	}
	
	public IEnterpriseProjectContext build(final IProject project) {
        Preconditions.checkNotNull(project);
        // The base attribute is taken from the empty context, so every context made by one builder
        // shares the same base attribute; equals depends on this.
        return new EnterpriseProjectContext(project, emptyEnterpriseProjectContext.baseAttribute);
    }

	public IEnterpriseProjectContext empty() {
        return emptyEnterpriseProjectContext;
    }
	
    /**
     * Immutable after construction apart from the nature id lookup, which is done once in the
     * constructor.
     */
    private static final class EnterpriseProjectContext implements IEnterpriseProjectContext{

        
        private final IProject selectedProject;
	
        private final String natureId;

        private final DeployLaunchAttribute baseAttribute;

        public EnterpriseProjectContext(final IProject selectedProject,
                                         final DeployLaunchAttribute baseAttribute) {
            this.selectedProject = selectedProject;
            this.baseAttribute = baseAttribute;
            // The check runs after the fields are assigned, but a null base attribute still makes
            // the constructor throw a NullPointerException.
            Preconditions.checkNotNull(baseAttribute);
            natureId = CydeRexNatures.getComponingEnterpriseProjectNature(selectedProject);

        }

        @Override
        public ILaunchAttributeProvider getAttribute(final ILaunchAttributeProvider staticAttribute) {
            // The empty context extends nothing.
            if (selectedProject == null) {
                return null;
            }
            // The nature is looked up again here rather than read from the natureId field.
            final String projectNatureId =
                CydeRexNatures.getComponingEnterpriseProjectNature(selectedProject);
            final List<DeployLaunchAttribute> list =
                EnterpriseSecurityAttributesHelper.getSecurityDeployLaunchAttributesByNatureId().get(projectNatureId);
            // MODEL_PROPERTIES is extended for any project whose nature is one of the tree part's
            // PROJECT_NATURE_IDS, even when the nature's security attribute list does not contain
            // it.
            final boolean baseProperties =
                staticAttribute == DeployLaunchAttribute.MODEL_PROPERTIES
                    && EnterpriseProjectsTreePart.isValidProjectNatureId(projectNatureId);
            // An attribute found in the list for the project's nature is wrapped together with the
            // base attribute and the project name; any other attribute yields null.
            if (list.contains(staticAttribute) || baseProperties) {
                return new ExtendedLaunchAttribute(baseAttribute, staticAttribute, selectedProject.getName());
            }
            return null;
        }

		@Override
		public IProject getProject() {
			return selectedProject;
		}
        
        @Override
        public String getNatureId() { return natureId; }
        
    @Override
    public String toString() {
        return new StringBuilder().append(EnterpriseProjectContext.class.getSimpleName())
            .append('.')
            .append(selectedProject)
            .toString();
        }

    @Override
    public int hashCode() {
        // Every instance returns the same hash, so hash-based collections always fall back to
        // equals; this stays consistent with equals.
        return EnterpriseProjectContext.class.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof EnterpriseProjectContext)) {
            return false;
        }
        final EnterpriseProjectContext other =
            (EnterpriseProjectContext) obj;
        // Two contexts are equal when project and nature id match. Equal contexts with different
        // base attributes make checkState throw IllegalStateException instead of returning false.
        if (!Objects.equal(selectedProject, other.selectedProject)) {
            return false;
        }
        if (!Objects.equal(natureId, other.natureId)) {
			return false;
		}
        Preconditions.checkState(Objects.equal(baseAttribute, other.baseAttribute),
            "Wrong base attribute %s vs %s", baseAttribute, other.baseAttribute);
        return true;
        }
    }
}
