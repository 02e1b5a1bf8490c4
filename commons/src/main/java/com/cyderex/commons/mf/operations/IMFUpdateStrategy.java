package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

/**
 * How the elements of a type react to changes made through an {@link MFUpdater}: each hook may
 * prepare further changes on the updater.
 */
public interface IMFUpdateStrategy<T extends IMFElement> {

	void added(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);

	void aboutToDelete(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);

	void aboutToSetAttribute(T elem, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);

	void aboutToReorder(T elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo);

	/**
	 * A strategy that prepares nothing; subclasses override the hooks they need.
	 */
	class Stub<T extends IMFElement> implements IMFUpdateStrategy<T> {

		public void added(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		}

		public void aboutToDelete(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		}

		public void aboutToSetAttribute(T elem, String name, String value, MFUpdater updater,
				MFUpdater.MFUpdaterDebugInfo debugInfo) {
		}

		public void aboutToReorder(T elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater,
				MFUpdater.MFUpdaterDebugInfo debugInfo) {
		}
	}
}
