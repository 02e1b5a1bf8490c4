/*
 * Supplies ID prefixes for one project and translates between runtime element ids and full ids.
 * handleInitializing records the project's generic CydeRex nature once.
 * computeAllCurrentIdPrefixSet and getIdPrefixFor both rely on that nature. The first walks every
 * element with an id under the root element and collects one prefix per distinct unit, sub-unit or
 * public type, asking getIdPrefixFor for the plain types. The two static lookups need no instance:
 * they read the properties files named by the two constants from the project's .Temp~ folder,
 * findFullId following both maps forward and findRtxIds walking them backwards.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.EnterpriseIdProviderSupport;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Derives ID prefixes from the project's CydeRex nature. Maps runtime element ids to full ids
 * through the conversion maps kept under the project's .Temp~ folder.
 */
public final class WRIdProvider extends AbstractMFIdProvider {
	/**
	 * Properties file whose entries map an intermediate id to a full id; findFullId reads it
	 * second, and findRtxIds reads it first to reverse a full id.
	 */
	public static final String MULTIFILEID_CONVERSIONMAP_FILENAME = ".multiFileIdConversionMap";
	/**
	 * Properties file whose entries map a runtime id to an intermediate id; findFullId reads it
	 * first and findRtxIds reads it last.
	 */
	public static final String MODULESID_CONVERSIONMAP_FILENAME = ".modulesIdConversionMap";

	/**
	 * Generic nature id of the project, null until handleInitializing has run; it selects the
	 * components project type and is passed to the enterprise prefix recomputation.
	 */
	private String projectNatureId;

	@Override
	protected void handleInitializing(IMFRootElement rootElem, IProject project) {
		// Initialization may happen only once per instance. A second call fails with
		// IllegalStateException, and a project with no generic CydeRex nature fails with
		// NullPointerException.
		Preconditions.checkState(projectNatureId == null,
				"Project nature alraedy set");
		this.projectNatureId = CydeRexNatures.getGenericWRNature(project);
		Preconditions.checkNotNull(projectNatureId,
				"Missing project nature of project %s", project);
	}

	@Override
	protected Set<String> computeAllCurrentIdPrefixSet() {
		// Resolved once per call and used to classify every unit and sub-unit element in the loop
		// below.
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(projectNatureId);
		// Types already seen, one set per kind, so each distinct type contributes its prefix once
		// no matter how many elements share it.
		Set<Class<? extends IMFElement>> publicTypeSet = new HashSet<Class<? extends IMFElement>>();
		Set<ITopPluginType> unitTypeSet = new HashSet<ITopPluginType>();
		Set<ISubPluginType> subUnitTypeSet = new HashSet<ISubPluginType>();
		Set<String> idPrefixSet = new HashSet<String>();
		for (IMFElement elem : getRootElem().getElementsWithId()) {
			Class<? extends IMFElement> publicType = elem.getPublicType();
			String idPrefix = null;
			// Elements of a top-unit type never reach the generic branch: if no unit type is
			// found, or it was already seen, they add nothing.
			if (publicType == IViewComponent.class
					|| publicType == IOperation.class) {
				// Top units
				ITopPluginType unitType = UnitHelper.getTopPluginType(elem,
						componentsProjectType);
				if (unitType != null && !unitTypeSet.contains(unitType)) {
					// Unit type found
					unitTypeSet.add(unitType);
					idPrefix = unitType.getIdPrefix();
				}
			} else if (publicType == ISubUnit.class) {
				// Possible sub unit
				ISubPluginType subUnitType = (ISubPluginType) UnitHelper
						.getSubComponentType((ISubUnit) elem,
								componentsProjectType);
				if (subUnitType != null && !subUnitTypeSet.contains(subUnitType)) {
					// Sub unit type found
					subUnitTypeSet.add(subUnitType);
					idPrefix = subUnitType.getIdPrefix();
				}
			} else if (publicType != null && !publicTypeSet.contains(publicType)) {
				// Not a unit
				publicTypeSet.add(publicType);
				idPrefix = getIdPrefixFor(publicType);
			}
			// A null or empty prefix, for example from an unset preference, is skipped, so the
			// result holds only non-empty prefixes.
			if (!Strings.isNullOrEmpty(idPrefix)) {
				idPrefixSet.add(idPrefix);
			}

		}
		return idPrefixSet;
	}

	@Override
	public final String getIdPrefixFor(Class<? extends IMFElement> publicType) {
		String prefixPreferenceName = WRUIPreferenceConstants
				.getPrefixPreferenceName(publicType);
		// defaultString turns a null from the store into an empty string, so this path never
		// returns null.
		String idPrefix = StringUtils.defaultString(WRUIPlugin.getDefault()
				.getPreferenceStore().getString(prefixPreferenceName));
		// The enterprise rewrite applies only when enterprise support is on and a prefix is
		// configured; a null from the rewrite keeps the configured prefix.
		if (EnterpriseCore.isEnabled() && !Strings.isNullOrEmpty(idPrefix)) {
			String newIdPrefix = EnterpriseIdProviderSupport.recomputeCurrentIdPrefix(
					idPrefix, publicType, projectNatureId);
			if (newIdPrefix != null) {
				return newIdPrefix;
			}
		}
		return idPrefix;
	}

	public static final String findFullId(String rtxElementId, IProject project) {
		if (project != null && project.isAccessible() && project.isOpen()
				&& !StringUtils.isBlank(rtxElementId)) {
			// key carries the id from one map to the next: a runtime id found in the modules map
			// is replaced by its value, which is then looked up in the multi-file map.
			String key = rtxElementId;
			boolean found = false;
			for (String fileName : new String[] { MODULESID_CONVERSIONMAP_FILENAME,
					MULTIFILEID_CONVERSIONMAP_FILENAME }) {
				// found is reset for each map, so the result is non-null only when the last map,
				// the multi-file map, held the current key; a hit only in the modules map still
				// yields null.
				found = false;
				IFile mapFile = project.getFile(".Temp~/" + fileName);
				if (mapFile != null && mapFile.isAccessible()) {
					InputStream inStream = null;
					try {
						// Any failure while reading or parsing a map is swallowed and counts as no
						// entry in that map; the stream is closed either way.
						inStream = mapFile.getContents();
						Properties props = new Properties();
						props.load(inStream);
						String newId = props.getProperty(key);
						// A blank mapped value counts as absent, so the key stays unchanged for
						// the next map.
						if (!StringUtils.isBlank(newId)) {
							key = newId;
							found = true;
						}
					} catch (Throwable e) {
						// Ignore
					} finally {
						IOUtils.closeQuietly(inStream);
					}
				}
			}
			if (!found) {
				return null;
			}
			return key;
		}
		return null;
	}

	public static final Iterable<String> findRtxIds(String fullId,
			IProject project) {
		if (project != null && project.isAccessible() && project.isOpen()
				&& !StringUtils.isBlank(fullId)) {
			// If several entries map to fullId, the last one visited wins, and the iteration order
			// of Properties is not defined.
			String key = null;
			IFile mapFile = project.getFile(".Temp~/" + MULTIFILEID_CONVERSIONMAP_FILENAME);
			if (mapFile != null && mapFile.isAccessible()) {
				InputStream inStream = null;
				try {
					inStream = mapFile.getContents();
					Properties props = new Properties();
					props.load(inStream);
					for (Map.Entry<Object, Object> entry : props
							.entrySet()) {
						if (fullId.equals(entry.getValue())) {
							key = (String) entry.getKey();
						}
					}
				} catch (Throwable e) {
					// Ignore
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}
			// Collects every runtime id whose modules-map value equals the key. If none match, the
			// key itself becomes the only runtime id. If the multi-file map had no match, the set
			// stays empty.
			Set<String> rtxIds = new HashSet<String>();
			if (key != null) {
				IFile modulesMapFile = project
						.getFile(".Temp~/"
								+ MODULESID_CONVERSIONMAP_FILENAME);
				if (modulesMapFile != null && modulesMapFile.isAccessible()) {
					InputStream inStream = null;
					try {
						inStream = modulesMapFile.getContents();
						Properties props = new Properties();
						props.load(inStream);
						for (Map.Entry<Object, Object> entry : props
								.entrySet()) {
							if (key.equals(entry.getValue())) {
								String k = (String) entry.getKey();
								rtxIds.add(k);
							}
						}
					} catch (Throwable e) {
						// Ignore
					} finally {
						IOUtils.closeQuietly(inStream);
					}
				}
				if (rtxIds.isEmpty()) {
					rtxIds.add(key);
				}
			}
			return rtxIds;
		}
		// A null, closed or inaccessible project, or a blank id, yields an empty immutable set.
		return Collections.emptySet();
	}

}
