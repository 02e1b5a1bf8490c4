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
	 * A strategy whose hooks call the older hooks without debug information (which prepare
	 * nothing); subclasses override the hooks they need.
	 */
	class Stub<T extends IMFElement> implements IMFUpdateStrategy<T> {

		public void added(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
			added(elem, updater);
		}

		public void aboutToDelete(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
			aboutToDelete(elem, updater);
		}

		public void aboutToSetAttribute(T elem, String name, String value, MFUpdater updater,
				MFUpdater.MFUpdaterDebugInfo debugInfo) {
			aboutToSetAttribute(elem, name, value, updater);
		}

		public void aboutToReorder(T elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater,
				MFUpdater.MFUpdaterDebugInfo debugInfo) {
			aboutToReorder(elem, newParent, newNextSibling, updater);
		}

		public void added(IMFElement elem, MFUpdater updater) {
		}

		public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		}

		public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
		}

		public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newNextSibling, MFUpdater updater) {
		}
	}
}
