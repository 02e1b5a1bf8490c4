/*
 * Maps each kind of components project to its own project nature, an ApplicationType, the set of
 * nature ids of projects it can serve, and, for MOBILE only, a lazily resolved directory. The
 * static lookups walk values() in declaration order (WEB_OLD, WEB, MOBILE) and return the first
 * match or null, so when a project carries natures from more than one set, the earlier constant
 * wins.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.ProjectType;

import java.io.File;
import java.net.URL;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public enum ComponentsProjectType {

    /**
     * Its requiring set also contains its own project nature, so
     * getSupportedType("com.cyderex.ide.units.wrunitsnature") returns WEB_OLD.
     */
    WEB_OLD("com.cyderex.ide.units.wrunitsnature", ApplicationType.WEB,
            null,
            ImmutableSet.<String>builder()
            .add("com.cyderex.ide.wrprojectnature")
            .add("com.cyderex.ide.EnterpriseNature")
            .add("com.cyderex.ide.DataModelNature")
            .add("com.cyderex.ide.WebModelNature")
            .add("com.cyderex.ide.ModuleNature")
            .add("com.cyderex.ide.styles.wrstylenature")
            .add("com.cyderex.ide.units.wrunitsnature")
            .add("com.cyderex.bpm.businessmodelingnature")
            .add("com.cyderex.ide.DataServiceNature").build()
            ),

    WEB(
            "com.cyderex.ide.units.webcomponentsnature",
            ApplicationType.WEB_CLIENT,
            null, ImmutableSet.<String>builder()
            .add("com.cyderex.ide.styles.webstylenature")
            .add("com.cyderex.ide.units.webcomponentsnature")
            .add("com.cyderex.ide.WebNature").build()),

    /**
     * Of the three constants, this is the only one that passes a directory supplier.
     */
    MOBILE("com.cyderex.ide.units.mobilecomponentsnature",
            ApplicationType.MOBILE,
            new Supplier<File>() {

                // Caches the resolved directory, so a successful lookup is done only once.
                private File file;

                @Override
                public File get() {
                    if (file == null) {
                        try {
                            // Resolves the plugin bundle's root entry to a URL, canonicalizes its
                            // file part and appends "BuiltinComponents". Any exception, including
                            // the NullPointerException when the bundle is absent, is rethrown by
                            // Throwables.propagate as a RuntimeException.
                            Bundle pluginBundle = Platform.getBundle("com.cyderex.generator.mobile");
                            URL url = FileLocator.resolve(pluginBundle.getEntry("/"));
                            file = new File(new File(url.getFile()).getCanonicalFile(), "BuiltinComponents");
                        } catch (Exception e) {
                            Throwables.propagate(e);
                        }
                        Preconditions.checkNotNull(file);
                    }
                    return file;
                }


            },
            ImmutableSet.<String>builder()
            .add("com.cyderex.ide.styles.mobilestylenature")
            .add("com.cyderex.ide.units.mobilecomponentsnature")
            .add("com.cyderex.ide.MobileNature").build());

    public final String projectNatureId;
    public final Collection<String> requiringProjectNatureIds;
    public final ApplicationType applicationType;
    private final Supplier<File> fBuiltinDirectorySupplier;

    /**
     * A failed check here throws while the enum class is initialized. Each constant must therefore
     * have a non-empty nature id, a non-null application type and a non-null set.
     */
    private ComponentsProjectType(String projectNatureId, ApplicationType applicationType, Supplier<File> builtinDirectorySupplier, Collection<String> requiringProjectNatureIds) {
        this.projectNatureId = projectNatureId;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(projectNatureId));
        this.requiringProjectNatureIds = Preconditions.checkNotNull(requiringProjectNatureIds);
        this.applicationType = Preconditions.checkNotNull(applicationType);
        this.fBuiltinDirectorySupplier = builtinDirectorySupplier;
    }

    /**
     * Checks each constant's projectNatureId against the project. For example, a project with the
     * webcomponents nature yields WEB.
     */
    public static ComponentsProjectType getByComponentsProject(@Nonnull IProject project) {
        Preconditions.checkNotNull(project);
        for (ComponentsProjectType type : values()) {
            if (ProjectNatures.hasNature(project, type.projectNatureId)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Both null and "" end in a NullPointerException, because emptyToNull turns "" into null
     * before the check.
     */
    public static ComponentsProjectType getByComponentsProjectNature(@Nonnull String natureId) {
        natureId = Strings.emptyToNull(natureId);
        Preconditions.checkNotNull(natureId);
        for (ComponentsProjectType type : values()) {
            if (type.projectNatureId.equals(natureId)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches any nature from a constant's requiring set. For example, a project with both
     * ModuleNature and MobileNature gets WEB_OLD, since WEB_OLD is tried first.
     */
    public static ComponentsProjectType getSupportedType(@Nonnull IProject requiringProject) {
        Preconditions.checkNotNull(requiringProject);
        for (ComponentsProjectType type : values()) {
            for (String natureId : type.requiringProjectNatureIds) {
                if (ProjectNatures.hasNature(requiringProject, natureId)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Null or empty input throws IllegalArgumentException. "com.cyderex.ide.WebNature" yields WEB.
     */
    public static ComponentsProjectType getSupportedType(@Nonnull String requiringProjectNatureId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(requiringProjectNatureId));
        for (ComponentsProjectType type : values()) {
            if (type.requiringProjectNatureIds.contains(requiringProjectNatureId)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A null application type throws NullPointerException. The application types are compared by
     * reference with ==.
     */
    public static ComponentsProjectType getSupportedType(@Nonnull ProjectType projectType) {
        final ApplicationType applicationType = Preconditions.checkNotNull(projectType.getApplicationType());
        for (ComponentsProjectType type : values()) {
            if (type.applicationType == applicationType) {
                return type;
            }
        }
        return null;
    }

    /**
     * Delegates to the supplier given to the constructor.
     */
    public File getBuiltinDirectory() {
        return fBuiltinDirectorySupplier.get();
    }

}
