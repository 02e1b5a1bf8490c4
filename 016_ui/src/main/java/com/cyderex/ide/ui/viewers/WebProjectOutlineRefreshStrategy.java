/*
 * Turns model change events for a web project into outline refresh requests, queuing tree items on
 * the handler passed in. It first runs the editor strategy's shared step for the
 * generate-web-application actions. It then queues the old and new home site view and home web
 * view. Next it queues every element of the listed model types whose attributes changed, and the
 * parents of every listed type whose structure changed. Finally, it queues the project's service
 * data providers when any database or XSD provider delta is present.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.ui.editors.WebProjectEditorRefreshStrategy;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.gef.EditPart;

public class WebProjectOutlineRefreshStrategy extends AbstractOutlineRefreshStrategy {

	@Override
	protected void refreshOutline(MFElementChangedEvent event,
			MFRefreshHandler<Object, EditPart> refresh) {
		// Runs the editor strategy's static helper on the same event and handler, so the outline
		// queues whatever that helper queues before anything below is added.
		WebProjectEditorRefreshStrategy.refreshGenerateWebApplicationActions(event, refresh);

		// Only attribute-change deltas on the web model are read here; other kinds of change to
		// the web model are not handled by this loop.
		for (IMFElementDelta delta : event.getDeltas(IWebModel.class,
				IMFElementDelta.ATTRIBUTE_CHANGED)) {
			// The old id comes from the delta and the new id from the element's current
			// @homeSiteView. Both are resolved and queued, so the view that stopped being home and
			// the one that became home are both redrawn.
			if (delta.isAttributeChanged("homeSiteView")) {
				refresh.prepareToRefresh(delta.getRootElement().getElementById(
						delta.getOldAttributeValue("homeSiteView")));
				refresh.prepareToRefresh(delta.getRootElement().getElementById(
						delta.getElement().valueOf("@homeSiteView")));
			}
			// Same old/new pair handling as above, for the home web view attribute.
			if (delta.isAttributeChanged("homeWebView")) {
				refresh.prepareToRefresh(delta.getRootElement().getElementById(
						delta.getOldAttributeValue("homeWebView")));
				refresh.prepareToRefresh(delta.getRootElement().getElementById(
						delta.getElement().valueOf("@homeWebView")));
			}
		}

		// For each listed type, every element whose attributes changed in this event is queued
		// itself. A type missing from this list gets no refresh from its own attribute edits.
		refresh.prepareToRefreshAll(ISubProject.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IDatabase.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(ISiteView.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IWebView.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IServiceView.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IAppView.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IModuleView.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(ISMTPServer.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IRole.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IParameterDeclaration.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IParameterDeclarations.class,
				IMFElementDelta.ATTRIBUTE_CHANGED, event);

		refresh.prepareToRefreshAll(ICookieStorageProvider.class,
			IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IServiceDataProvider.class,
			IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IWebServiceProvider.class,
			IMFElementDelta.ATTRIBUTE_CHANGED, event);
		
		refresh.prepareToRefreshAll(IContextParameter.class,
			IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IProperty.class,
			IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IConditionExpression.class,
			IMFElementDelta.ATTRIBUTE_CHANGED, event);

		refresh.prepareToRefreshAll(IBPMResources.class, IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IBPMResource.class, IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IRunningProfiles.class, IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IRunningProfile.class, IMFElementDelta.ATTRIBUTE_CHANGED, event);
		
		refresh.prepareToRefreshAll(IXsdProvider.class, IMFElementDelta.ATTRIBUTE_CHANGED, event);
		refresh.prepareToRefreshAll(IXsdResource.class, IMFElementDelta.ATTRIBUTE_CHANGED, event);
				
		// Structural changes (elements of a listed type added or removed) queue the parent,
		// because the change is in the parent's list of children. IDBMetaData and IDBError appear
		// only in this group, so attribute edits on them queue nothing from this method.
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				ISubProject.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(ISiteView.class,
				event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IWebView.class,
				event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				IServiceView.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IAppView.class,
				event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				IModuleView.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				IContextParameter.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IProperty.class,
				event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				IConditionExpression.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IDatabase.class,
				event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				IDBMetaData.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IDBError.class,
				event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				ISMTPServer.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IRole.class,
				event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				IParameterDeclaration.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(
				IParameterDeclarations.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(ICookieStorageProvider.class, 
			event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IServiceDataProvider.class, 
			event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IWebServiceProvider.class, 
			event);
		
		refresh.prepareToRefreshAllParentsDueStructureChanges(IBPMResources.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IBPMResource.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IRunningProfiles.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IRunningProfile.class, event);
		
		refresh.prepareToRefreshAllParentsDueStructureChanges(IXsdProvider.class, event);
		refresh.prepareToRefreshAllParentsDueStructureChanges(IXsdResource.class, event);

		// Any delta on a database, of any kind, triggers this. Only the first delta is read, and
		// its root is cast to IWebProject, so the event must come from a web project model. One
		// refresh of the service data providers covers any number of changed databases.
		Set<IMFElementDelta> deltas = event.getDeltas(IDatabase.class);
		Iterator<IMFElementDelta> i = deltas.iterator();
		if (i.hasNext()) {
			IMFElementDelta delta = i.next();
			IWebProject webPrj = (IWebProject) delta.getRootElement();
			refresh.prepareToRefresh(webPrj.getServiceDataProviders());
		}
		// The same single refresh of the service data providers is repeated when an XSD provider
		// changes. If both a database and an XSD provider changed, the providers are queued twice.
		deltas = event.getDeltas(IXsdProvider.class);
		i = deltas.iterator();
		if (i.hasNext()) {
			IMFElementDelta delta = i.next();
			IWebProject webPrj = (IWebProject) delta.getRootElement();
			refresh.prepareToRefresh(webPrj.getServiceDataProviders());
		}
		
	}

}
