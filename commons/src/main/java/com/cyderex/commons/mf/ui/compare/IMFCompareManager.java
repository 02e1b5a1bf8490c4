package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.comparators.IMFComparatorFactory;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;

import java.io.InputStream;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Everything the structure compare of one model kind needs: reading the model, the nodes and
 * properties compared, labels and the merge.
 */
public interface IMFCompareManager<E extends IMFElement> {

	String getName();

	String getModelId();

	/** The extension of the model files compared. */
	String getFileExtension();

	IMFCompareLabelProvider<E> getCompareLabelProvider();

	IMFComparatorFactory getComparatorFactory();

	IMFPropertyDescriptorFactory getPropertyDescriptorFactory();

	/** What tells apart nodes of different kinds among siblings. */
	String getKeyComposite(IMFElement element);

	/** Called before a model is read; false stops the compare. */
	boolean handleReadModel(IMFRootElement root);

	/** Reads a model from the contents of a file. */
	IMFRootElement readModel(InputStream in) throws Exception;

	IStructureCreator createStructureCreator(CompareConfiguration configuration);

	MFStructureDiffViewer createStructureDiffViewer(Composite parent, CompareConfiguration config);

	MFImportContext createImportContext(IMFRootElement sourceRootElement, IMFRootElement targetRootElement,
			UndoManager.CompoundOperation compOp, IProject project);
}
