/*
 * Drives the units-to-components migration of one project. doConvert runs conveterUnitsProject
 * inside a progress dialog. That method first collects the Units folder, its Unit.xml files and
 * the ValidationRule.xml files. It then converts the top-level Units.xml, each Unit.xml and each
 * validation rule through the three converter classes, and finally renames the Units folder to
 * Components. The progress total is sized up front from those collections, one tick per file or
 * folder.
 */
package com.cyderex.ide.ui.projectconverters.units2components;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.ui.projectconverters.AbstractProjectConverter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public final class UnitsProjectConverter extends AbstractProjectConverter {

	public UnitsProjectConverter() {
		super( "Components Project Converter" );
	}

	@Override
	protected boolean doConvert( @Nonnull final IProject project, @Nonnull final IProjectConverterHandler converterHandler, Shell shell,
			boolean silent ) throws InvocationTargetException, InterruptedException, IOException, DocumentException {
		MFProgressMonitorDialog d = new MFProgressMonitorDialog( shell );
		// Any throwable is caught inside the runnable and only logged through the handler, so
		// doConvert returns true even when the conversion stopped partway.
		d.run( false, false, new IRunnableWithProgress() {
			@Override
			public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
				try {
					conveterUnitsProject( project, converterHandler, monitor );
				} catch( Throwable e ) {
					converterHandler.logError( e.getLocalizedMessage(), e );
				} finally {
					SubProgressMonitorManager.checkCancelledMonitor( monitor );
					monitor.done();
				}
			}
		} );
		return true;
	}

	@Override
	public void openConvertionResults( @Nonnull IProject selectedProject, @Nonnull IProjectConverterHandler converterHandler ) throws PartInitException {
		// Opens each reported resource that is a file in the active page. UnitsXMLConverter never
		// calls notifyConverted, so it does not report Components.xml itself.
		for( IResource res : converterHandler.getConvertedResources() )
			if( res instanceof IFile ) {
				IDE.openEditor( Workbenches.getActivePage(), (IFile) res );
			}
	}

	/**
	 * Both folder checks run during collection, before any file is touched, so a project lacking
	 * an accessible Units or ValidationRules folder fails with IllegalStateException and is left
	 * unchanged. Any later failure is wrapped in a RuntimeException and stops the remaining steps,
	 * while earlier conversions stay done.
	 */
	private static void conveterUnitsProject( @Nonnull IProject project, @Nullable IProjectConverterHandler converterHandler, IProgressMonitor monitor ) {
		IFile unitsXMLFile = project.getFile( "Units.xml" );
		Collection<IFolder> unitsFolders = Sets.newHashSet();
		Collection<IFile> unitXMLFiles = Sets.newHashSet();
		getUnitXMLFiles( project, unitXMLFiles, unitsFolders );
		Collection<IFile> validationRuleXMLFiles = getValidationRuleXMLFiles( project );
		// Example: an accessible Units.xml, three Unit.xml files, two validation rules and the
		// single Units folder give 1 + 3 + 2 + 1 = 7 units of work.
		SubMonitor sub = SubMonitor.convert( monitor, ( unitsXMLFile.isAccessible() ? 1 : 0 ) + unitXMLFiles.size() + validationRuleXMLFiles.size()
				+ unitsFolders.size() );
		sub.setTaskName( "Convert project " + project.getName() );
		try {
			if( unitsXMLFile.isAccessible() ) {
				try {
					UnitsXMLConverter.convertFile( unitsXMLFile, converterHandler );
					// The source is deleted only after its conversion returned, so a file that
					// failed stays on disk.
					unitsXMLFile.delete( true, ProgressMonitors.emptyMonitor() );
				} catch( Throwable e ) {
					throw new RuntimeException( project + ": cannot convert file " + unitsXMLFile, e );
				}
				sub.worked( 1 );
			}

			for( IFile unitXMLFile : unitXMLFiles ) {
				try {
					UnitXMLConverter.convertFile( unitXMLFile, converterHandler );
					unitXMLFile.delete( true, ProgressMonitors.emptyMonitor() );
				} catch( Throwable e ) {
					throw new RuntimeException( project + ": cannot convert file " + unitXMLFile, e );
				}
				sub.worked( 1 );
			}

			for( IFile validationRuleXMLFile : validationRuleXMLFiles ) {
				try {
					// Validation rules are rewritten in place, so nothing is deleted here.
					ValidationRuleXMLConverter.convertFile( validationRuleXMLFile, converterHandler );
				} catch( Throwable e ) {
					throw new RuntimeException( project + ": cannot convert file " + validationRuleXMLFile, e );
				}
				sub.worked( 1 );
			}

			// Runs last because the IFile handles used above point into the Units folder and would
			// no longer resolve after the move.
			for( IFolder unitsFolder : unitsFolders ) {
				try {
					// A relative destination is resolved against the folder's parent, so Units
					// becomes a Components folder directly in the project.
					unitsFolder.move( new Path( "Components" ), true, new NullProgressMonitor() );
				} catch( Throwable e ) {
					throw new RuntimeException( project + ": cannot rename folder " + unitsFolder, e );
				}
				sub.worked( 1 );
			}
		} finally {
			sub.done();
		}
	}

	/**
	 * Fills both collections passed in, and unitsFolders always receives exactly the Units folder.
	 * Only the folders returned by Workspaces.getFolders are searched, and any subfolder without
	 * an accessible Unit.xml is skipped. Because the collections are hash sets, the conversion
	 * order is unspecified.
	 */
	private static void getUnitXMLFiles( IProject project, Collection<IFile> unitXMLFiles, Collection<IFolder> unitsFolders ) {
		IFolder unitsFolder = project.getFolder( "Units" );
		Preconditions.checkState( unitsFolder.isAccessible() );
		unitsFolders.add( unitsFolder );

		Iterable<IFolder> subFolders = null;
		try {
			subFolders = Workspaces.getFolders( unitsFolder );
		} catch( Throwable e ) {
			throw new RuntimeException( project + ": cannot retrieve sub folders of " + unitsFolder, e );
		}
		for( IFolder subFolder : subFolders ) {
			IFile unitXMLFile = subFolder.getFile( "Unit.xml" );
			if( !unitXMLFile.isAccessible() ) {
				continue;
			}

			unitXMLFiles.add( unitXMLFile );
		}
	}

	/**
	 * Same search as getUnitXMLFiles, but for ValidationRule.xml under the ValidationRules folder,
	 * returning a new set.
	 */
	private static Collection<IFile> getValidationRuleXMLFiles( IProject project ) {
		Collection<IFile> validationRulesXMLFiles = Sets.newHashSet();
		IFolder validationRulesFolder = project.getFolder( "ValidationRules" );
		Preconditions.checkState( validationRulesFolder.isAccessible() );

		Iterable<IFolder> subFolders = null;
		try {
			subFolders = Workspaces.getFolders( validationRulesFolder );
		} catch( Throwable e ) {
			throw new RuntimeException( project + ": cannot retrieve sub folders of " + validationRulesFolder, e );
		}
		for( IFolder subFolder : subFolders ) {
			IFile validationRuleXMLFile = subFolder.getFile( "ValidationRule.xml" );
			if( !validationRuleXMLFile.isAccessible() ) {
				continue;
			}

			validationRulesXMLFiles.add( validationRuleXMLFile );
		}
		return validationRulesXMLFiles;
	}
}
