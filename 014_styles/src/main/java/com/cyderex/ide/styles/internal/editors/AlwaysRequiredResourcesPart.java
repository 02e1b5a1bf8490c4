/*
 * Shows the resources required by every template of a style in a collapsible section that starts
 * collapsed. The work is delegated to an embedded RequiredResourcesPart, whose anonymous subclass
 * reads and edits the always-required set on the page's ResourcesModel. Adds and removes notify
 * the page only when the model reports a change. Dispose, update and selection calls are passed on
 * to the embedded part.
 */
package com.cyderex.ide.styles.internal.editors;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

final class AlwaysRequiredResourcesPart extends AbstractResourcesSectionPart  {
	
	private final RequiredResourcesPart fRequiredResourcesPart;

	AlwaysRequiredResourcesPart(ResourcesPage resourcesPage) {
		// Expandable and starting collapsed, which satisfies the superclass precondition on these
		// two flags.
		super(resourcesPage, "Always Required Resources", true, false);
		fRequiredResourcesPart = new RequiredResourcesPart(resourcesPage) {
				
			@Override
			ResourceModel getContextualResourceModel() {
				// Returns null because this list is not bound to any one resource model.
				return null;
			}				
			
			@Override
			Collection<RequiredResource> getRequiredResourceCollection() {
				ResourcesModel model= fResourcesPage.getResourcesModel();
				// While the page has no model yet, the list is shown as empty instead of failing.
				if (model != null) {
					return model.getAlwaysRequiredResources();
				}
				return Collections.emptySet();
			}
			
			@Override
			boolean isReadOnly() {
				return fResourcesPage.isReadOnly();
			}
			
			@Override
			void addRequiredResource(RequiredResource resToAdd) {
				ResourcesModel model= fResourcesPage.getResourcesModel();
				if (model == null) {
					return;
				}
				// When the model reports no change, the page is not notified and no change event
				// follows.
				if (!model.addAlwaysRequiredResource(resToAdd)) {
					return;
				}
				fResourcesPage.notifiyModelChanged();
			}
	
			@Override
			void removeRequiredResources(@Nonnull Set<RequiredResource> requiredResourcesToRemove) {
				ResourcesModel model= fResourcesPage.getResourcesModel();
				if (model == null) {
					return;
				}
				// The |= operator does not short-circuit, so every resource is passed to the model
				// and the page is notified at most once, after the loop.
				boolean changed= false;
				for (RequiredResource resToRemove : requiredResourcesToRemove) {
					changed |= model.removeAlwaysRequiredResource(resToRemove);
				}
				if (changed) {
					fResourcesPage.notifiyModelChanged();
				}
			}
			
			@Override
			Collection<ResourceModel> getAvailableResourceModels() {
				// The resources included in the model are the candidates the user can pick from
				// when adding.
				return fResourcesPage.getResourcesModel().getIncludedResources();
			}
			
		};

	}

	
	@Override
	void fillContentPanel(Composite contentPanel, FormToolkit toolkit) {
		Composite panel= new Composite(contentPanel, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		GridLayoutFactory.swtDefaults().applyTo(panel);
		{
			Label descriptionLabel= toolkit.createLabel(panel, "Resources required by all templates of the Style");
			GridDataFactory.fillDefaults().grab(true, false).applyTo(descriptionLabel);
			// The embedded part's controls go into the same grid panel, below the description
			// label.
			fRequiredResourcesPart.createControl(panel, toolkit);
		}
	}

	
	@Override
	void doDispose() {
		fRequiredResourcesPart.dispose();
	}
	
	
	@Override
	void doUpdate() {
		fRequiredResourcesPart.update();
	}
	
	
	public void selectedRequiredResources(String requiredResourceNames) {
		fRequiredResourcesPart.selectedRequiredResources(requiredResourceNames);
	}
	
}
