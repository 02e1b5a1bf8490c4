package com.cyderex.commons.mf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Which files hold which elements of a loaded model.
 */
public final class MFModelResourcesInfo {

	private MFModelResourcesInfo() {
	}

	/**
	 * The root element read from a project and, for a multi-file project, the main element of each
	 * file.
	 */
	public static final class ResourcesInfo {
		public final IMFRootElement rootElement;
		private final Map<IFile, IMFElement> elementsByFile = new LinkedHashMap<IFile, IMFElement>();

		public ResourcesInfo(IMFRootElement rootElement) {
			this.rootElement = rootElement;
		}

		public IMFRootElement getRootElement() {
			return rootElement;
		}

		public void register(IFile file, IMFElement mainElement) {
			elementsByFile.put(file, mainElement);
		}

		public Map<IFile, IMFElement> getElementsByFile() {
			return Collections.unmodifiableMap(elementsByFile);
		}

		public IFile getFile(IMFElement mainElement) {
			for (Map.Entry<IFile, IMFElement> entry : elementsByFile.entrySet()) {
				if (entry.getValue() == mainElement) {
					return entry.getKey();
				}
			}
			return null;
		}
	}
}
