/*
 * Eclipse view that lists reference information for a plugin type inside an expandable bar, with
 * toolbar actions to expand or collapse every section. Each update starts a background thread that
 * builds the reference document and then hands it to the UI thread for display. The most recently
 * started thread is stored in a shared field. Any thread that is no longer the latest stops before
 * building or showing, so only the newest update reaches the screen.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractPluginElementReferenceView extends ViewPart {

	
	/**
	 * Created in createPartControl and used by the toolbar actions and by refresh runnables on the
	 * UI thread.
	 */
	private ExpandBar expandBar;
	/**
	 * Banner font taken from the JFace font registry in init, so it is ready before any update
	 * passes it to a document.
	 */
	private Font titleFont;
	/**
	 * Most recent thread that was queued
	 */
	private volatile RefreshThread lastRefreshThread;
	
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		titleFont = JFaceResources.getBannerFont();
	}
	
	@Override
	public void createPartControl(Composite parent) {
		// Vertical scrolling lets long reference lists fit inside the view.
		expandBar = new ExpandBar(parent, SWT.V_SCROLL);
		
		// These settings make the bar fill and grow with its parent when the parent uses a
		// GridLayout.
		GridData expandBarData = new GridData();
		
		expandBarData.verticalAlignment = SWT.FILL;
        expandBarData.horizontalAlignment = SWT.FILL;
        expandBarData.grabExcessHorizontalSpace = true;
        expandBarData.grabExcessVerticalSpace = true;
        
        expandBar.setLayoutData(expandBarData);
        
        IActionBars bars = getViewSite().getActionBars();
        IToolBarManager toolBarManager = bars.getToolBarManager();
        
		IAction expandAllAction = new Action("Expand All", 
				MFImages.EXPAND_ALL.getDescriptor()) {
			@Override
			public void run() {
				// Acts on whatever items the bar holds when the action is clicked, including none.
				for (ExpandItem item : expandBar.getItems()) {
					item.setExpanded(true);
				}
			}
		};
		
		toolBarManager.add(expandAllAction);
       
       //Collapse all action
       IAction collapseAllAction = new Action("Collapse All",
    		   MFImages.COLLAPSE_ALL.getDescriptor()
		){
			@Override
			public void run(){
				 // Mirrors the expand action, closing every current item.
				 for (ExpandItem item : expandBar.getItems()) {
                     item.setExpanded(false);
                 }
			}
		};
		
		toolBarManager.add(collapseAllAction);
	}

	@Override
	public void setFocus() {
		expandBar.setFocus();
	}
	
	@Override
	public void dispose() {
		// Clearing the field makes any thread still running fail its identity check, so it never
		// queues work for the closed view.
		lastRefreshThread= null;
		super.dispose();
	}
	
	/**
	 * Updates the view with information about the given plugin type
	 * @param topPlugin The ITopPluginType object
	 */
	public void update(final ITopPluginType<?,?,?> topPlugin) {
		// A null type is ignored and the view keeps its current content.
		if(topPlugin == null){
			return;
		}
		RefreshThread thread= new RefreshThread(topPlugin); 
		// The field is set before start, so the new thread sees itself as the latest. The field is
		// volatile, so background threads read the newest value written here on the UI thread.
		lastRefreshThread= thread;
		thread.start();
	}
	
	private final class RefreshThread extends Thread {

		private ITopPluginType<?,?,?> fType;

		public RefreshThread(ITopPluginType<?,?,?> type) {
			fType= type;
		}

		@Override
		public void run() {
			// The check runs before and after building the document, so a thread superseded during
			// the build skips the display work.
			if (lastRefreshThread != this)
				return;

			final PluginElementReferenceDocument refDoc= new PluginElementReferenceDocument(fType, titleFont);

			if (lastRefreshThread != this)
				return;
			Display display= PlatformUI.getWorkbench().getDisplay();
			// A missing or disposed display means there is no UI thread to run on, so the result
			// is dropped.
			if (display == null || display.isDisposed())
				return;
			// SWT widgets may only be touched on the UI thread, so the built document is shown
			// through asyncExec.
			display.asyncExec(new Runnable() {
				public void run() {
					// The view may be closed or a newer update queued between asyncExec and this
					// runnable, so both are checked before showing.
					if (lastRefreshThread == RefreshThread.this && !expandBar.isDisposed())
						refDoc.show(expandBar);
				}
			});
		}
	}
}
