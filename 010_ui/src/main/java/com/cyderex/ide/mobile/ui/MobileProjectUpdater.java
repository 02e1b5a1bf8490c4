/*
 * Applies the sync-model nodes that are marked for import to a mobile domain model. updateProject
 * updates the classes, attributes and associations that have status INOUT. It creates the ones
 * that have status IN, then adds generalizations, a reference to the server project and diagram
 * positions. Every change is queued in one UpdateProjectCommand. New elements take their ids from
 * the root element's id provider, and idMap records which sync id each one became, so later steps
 * can resolve references to them. Nothing reaches the model until the finished command is executed
 * on the edit domain's command stack at the end.
 */
package com.cyderex.ide.mobile.ui;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.mobile.ui.commands.UpdateProjectCommand;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.Attribute;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.DomainClassPackage;
import com.cyderex.ide.mobile.ui.model.Generalization;
import com.cyderex.ide.mobile.ui.model.MobileSyncModel;
import com.cyderex.ide.mobile.ui.model.SyncNode;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Point;

public class MobileProjectUpdater {

    /**
     * The id provider of this root hands out every new id, and the update command is built on this
     * root.
     */
    private final IMFRootElement rootElem;

    private final IDomainModel mobileDomainModel;

    private final IProject serverProject;

    private final MobileSyncModel syncModel;

    /**
     * Maps the sync ids of newly created classes and attributes, and sync package ids, to the ids
     * given in the mobile model; each new package id also maps to itself. getId resolves "#"
     * references through this map, and updateElementLocations uses its values to pick which new
     * classes and packages to place.
     */
    private final Map<String, String> idMap;

    /**
     * Collects every edit made here; getNewElements later reports the elements this command added.
     */
    private final UpdateProjectCommand updateCommand;

    public MobileProjectUpdater(WizardContext context) {
        rootElem = context.mobileDomainModel.getRootElement();
        syncModel = context.getSyncModel();
        serverProject = context.getServerProject();
        mobileDomainModel = syncModel.getMobileDomainModel();
        idMap = new HashMap<String, String>();
        updateCommand = new UpdateProjectCommand(rootElem);
    }

    /**
     * Order matters: all classes are handled before generalizations and IN associations, so getId
     * can resolve the "#" ids of classes created in this run. Generalizations are only collected
     * in the class loops and are created afterwards.
     */
    public void updateProject(IProgressMonitor monitor) {

        List<DomainClass> inOutClasses = syncModel.findNodes(DomainClass.class, Status.INOUT);
        List<DomainClass> inClasses = syncModel.findNodes(DomainClass.class, Status.IN);
        List<Association> inOutAssocs = syncModel.findNodes(Association.class, Status.INOUT);
        List<Association> inAssociations = syncModel.findNodes(Association.class, Status.IN);

        List<Generalization> importedGeneralizations = new ArrayList<Generalization>();

        // The total is one tick per class and per association; generalizations and layout add no
        // work.
        monitor.beginTask("Updating DomainModel", inOutClasses.size() + inClasses.size() + inAssociations.size()
                + inOutAssocs.size());
        monitor.subTask("");

        // INOUT Classes
        for (DomainClass syncDomainClass : inOutClasses) {

            IDomainClass modelDomainClass = (IDomainClass) syncModel.getMobileElementById(syncDomainClass.getId());
            // Only the server binding of the class is rewritten here; its attributes are checked
            // one by one whatever the class's own operation is.
            if (syncDomainClass.getOperation() == Operation.IMPORT) {
                updateClass(modelDomainClass, syncDomainClass);
            }

            // Attributes
            for (Attribute syncAttribute : syncDomainClass.getAttributes()) {
                if (syncAttribute.getOperation() == Operation.IMPORT) {
                    // An INOUT attribute already exists in the mobile class and is updated in
                    // place; any other status creates it in the existing class.
                    if (syncAttribute.getStatus() == Status.INOUT) {
                        updateAttribute(syncAttribute, modelDomainClass, false);
                    } else {
                        createAttribute(syncAttribute, modelDomainClass, false);
                    }
                }
            }

            // Generalization
            Generalization gen = syncDomainClass.getGeneralization();
            if (gen != null && Operation.IMPORT == gen.getOperation()) {
                // The generalization itself is only created after all new classes have ids.
                importedGeneralizations.add(gen);

                // Selects every attribute of the existing class with key="true" and queues
                // key="false" for each.
                List<IAttribute> keyAttributes = modelDomainClass.selectElements("Attribute[@key='true']");
                for (IAttribute keyAttr : keyAttributes) {
                    updateCommand.setElementAttribute(keyAttr, "key", "false");
                }
            }

            monitor.worked(1);
        }

        // INOUT associations are updated only when marked for import, but each one still ticks the
        // monitor.
        for (Association syncAssoc : inOutAssocs) {
            if (syncAssoc.getOperation() == Operation.IMPORT) {
                updateAssociation(syncAssoc);
            }
            monitor.worked(1);
        }

        // IN Classes
        for (DomainClass domainClass : inClasses) {
            // IN classes that are not marked for import are skipped but still counted on the
            // monitor.
            if (domainClass.getOperation() == Operation.IMPORT) {

                createDomainClass(domainClass);

                // Generalization
                if (domainClass.getGeneralization() != null) {
                    importedGeneralizations.add(domainClass.getGeneralization());
                }
            }
            monitor.worked(1);
        }

        // Generalizations
        for (Generalization gen : importedGeneralizations) {
            // Runs after all IN classes, so new super and sub classes already have entries in
            // idMap.
            createGeneralization(gen);
        }

        // Associations
        for (Association association : inAssociations) {
            if (association.getOperation() == Operation.IMPORT) {
                createAssociation(association);
            }
            monitor.worked(1);
        }

        // Layout failures are logged and swallowed, so the queued model changes below are still
        // executed.
        try {
            updateElementLocations();
        } catch (Throwable t) {
            Logs.logError(t, "Unable to update domain model elements locations", MobileUIPlugin.getDefault().getBundle());
        }
        
        // Looks for a referenced project with the data service nature and the server project's
        // name; one is added only when none matches, so repeated runs do not add duplicates.
        boolean serverProjectRefPresent = false;
        IWebProject mobileProject = (IWebProject) mobileDomainModel.getRootElement();
        for (IReferencedProject refProject : mobileProject.getReferencedProjectList()) {
            if ("com.cyderex.ide.DataServiceNature".equals(refProject.valueOf("@natureId")) && refProject.valueOf("@name").equals(serverProject.getName())) {
                serverProjectRefPresent = true;
                break;
            }
        }

        if (!serverProjectRefPresent) {
            IReferencedProject refProject = (IReferencedProject) updateCommand.addElement(IReferencedProject.class, mobileProject, mobileDomainModel);
            updateCommand.setElementAttribute(refProject, "name", serverProject.getName());
            updateCommand.setElementAttribute(refProject, "natureId", "com.cyderex.ide.DataServiceNature");
        }

        // Runs only when something was queued and an edit domain exists for the model; otherwise
        // no change is applied.
        if (!updateCommand.isEmpty()) {
            MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(mobileDomainModel);
            if (editDomain != null) {
                editDomain.getCommandStack().execute(updateCommand);
            }
        }
    }

    /**
     * Rewrites the server class id, resource name and resource methods on an existing class.
     */
    private void updateClass(IDomainClass mobileDomainClass, DomainClass syncDomainClass) {
        updateCommand.setElementAttribute(mobileDomainClass, "serverClass", syncDomainClass.getServerClass().valueOf("@id"));
        updateCommand.setElementAttribute(mobileDomainClass, "serverResource", syncDomainClass.getServerName());
        updateCommand.setElementAttribute(mobileDomainClass, "serverResourceMethods", syncDomainClass.getServerMethods());
    }

    /**
     * Places the class in its matching package, creating packages as needed, or directly under the
     * domain model, and takes the first free class id under that parent. It copies the name and
     * server binding with duration "persistent", then creates the imported attributes.
     */
    private IDomainClass createDomainClass(DomainClass syncDomainClass) {
        IMFElement parent = getDomainClassPackage(syncDomainClass);
        if (parent == null) {
            parent = mobileDomainModel;
        }

        IDomainClass domainClass = (IDomainClass) updateCommand.addElement(IDomainClass.class, parent);
        String parentId = MFElementHelper.getParentId(parent);
        String id = rootElem.getIdProvider().getFirstFreeId(parentId, IDomainClass.class, null, true).idValue;
        updateCommand.setElementAttribute(domainClass, "id", id);
        updateCommand.setElementAttribute(domainClass, "name", syncDomainClass.getName());
        updateCommand.setElementAttribute(domainClass, "duration", "persistent");
        updateCommand.setElementAttribute(domainClass, "serverClass", syncDomainClass.getServerClass().valueOf("@id"));
        updateCommand.setElementAttribute(domainClass, "serverResource", syncDomainClass.getServerName());
        updateCommand.setElementAttribute(domainClass, "serverResourceMethods", syncDomainClass.getServerMethods());

        for (Attribute syncAttribute : syncDomainClass.getAttributes()) {
            if (Operation.IMPORT == syncAttribute.getOperation()) {
                createAttribute(syncAttribute, domainClass, true);
            }
        }

        // Recorded so that generalizations and associations naming this class by its sync id
        // resolve to the new id.
        idMap.put(syncDomainClass.getId(), id);

        return domainClass;
    }

    /**
     * Returns null when the class's sync parent is not a package. Otherwise it collects package
     * names from the parent up to the sync model root, outermost first, and resolves or creates
     * each level under the previous one. For example, sync package a containing b gives tokens [a,
     * b]: a is located under the domain model, then b inside a.
     */
    private IMFElement getDomainClassPackage(DomainClass syncDomainClass) {
        if (!(syncDomainClass.getParent() instanceof DomainClassPackage)) {
            return null;
        }

        SyncNode syncPkg = syncDomainClass.getParent();
        List<String> tokens = new ArrayList<String>();
        while (syncPkg != null && syncPkg != syncModel) {
            tokens.add(0, syncPkg.getName());
            syncPkg = syncPkg.getParent();
        }

        DomainClassPackage domainClassPackage = (DomainClassPackage) syncDomainClass.getParent();
        IPackage pkg = locatePackage(tokens.get(0), mobileDomainModel, domainClassPackage);
        if (tokens.size() > 1) {
            for (int i = 1; i < tokens.size(); i++) {
                pkg = locatePackage(tokens.get(i), pkg, domainClassPackage);
            }
            return pkg;
        } else {
            return pkg;
        }

    }

    /**
     * Matches case-insensitively, and only among child packages whose ownerProjectId is missing or
     * empty (XPath string() of a missing attribute is ''), so "Orders" matches an existing
     * "orders". With no match, a new package with a fresh id is queued under element.
     */
    private IPackage locatePackage(String name, IMFElement element, DomainClassPackage domainClassPackage) {
        List<IPackage> pkgs = element.selectElements("Package[string(@ownerProjectId) = '']");
        for (IPackage pkg : pkgs) {
            if (name.equalsIgnoreCase(pkg.valueOf("@name"))) {
                return pkg;
            }
        }

        IPackage pkg = (IPackage) updateCommand.addElement(IPackage.class, element);
        String parentId = MFElementHelper.getParentId(element);
        String id = rootElem.getIdProvider().getFirstFreeId(parentId, IPackage.class, null, true).idValue;
        updateCommand.setElementAttribute(pkg, "id", id);
        updateCommand.setElementAttribute(pkg, "name", name);
        // Every level created for one class is recorded under its own new id, and also under the id
        // of the class's innermost sync package.
        idMap.put(id, id);
        idMap.put(domainClassPackage.getId(), id);

        return pkg;
    }

    /**
     * Looks the attribute up by its sync id inside the class and does nothing if it is absent. The
     * server binding and special behavior are written only when the sync attribute has them, so
     * existing values otherwise stay.
     */
    private void updateAttribute(Attribute attr, IDomainClass domainClass, boolean isNewDomainClass) {
        IAttribute modelAttribute = (IAttribute) domainClass.getElementById(attr.getId());
        if (modelAttribute == null) {
            return;
        }

        updateCommand.setElementAttribute(modelAttribute, "name", attr.getName());
        updateCommand.setElementAttribute(modelAttribute, "type", attr.getWebmlType());
        updateCommand.setElementAttribute(modelAttribute, "contentType", attr.getContentType());
        updateCommand.setElementAttribute(modelAttribute, "key", Boolean.toString(attr.isKey()));
        if (attr.getServerAttribute() != null) {
            updateCommand.setElementAttribute(modelAttribute, "serverAttribute", attr.getServerAttribute().valueOf("@id"));
            updateCommand.setElementAttribute(modelAttribute, "serverProperty", attr.getServerName());
        }
        if (attr.getSpecialBehavior() != null) {
            updateCommand.setElementAttribute(modelAttribute, "specialBehavior", attr.getSpecialBehavior());
        }
    }

    private void createAttribute(Attribute syncAttr, IDomainClass domainClass, boolean isNewDomainClass) {

        IAttribute modelAttribute = (IAttribute) updateCommand.addElement(IAttribute.class, domainClass);
        String parentId = MFElementHelper.getParentId(domainClass);
        String id = rootElem.getIdProvider().getFirstFreeId(parentId, IAttribute.class, null, true).idValue;
        // The new id is recorded before any attribute value is set.
        idMap.put(syncAttr.getId(), id);

        updateCommand.setElementAttribute(modelAttribute, "id", id);
        updateCommand.setElementAttribute(modelAttribute, "name", syncAttr.getName());
        updateCommand.setElementAttribute(modelAttribute, "type", syncAttr.getWebmlType());
        updateCommand.setElementAttribute(modelAttribute, "contentType", syncAttr.getContentType());
        updateCommand.setElementAttribute(modelAttribute, "key", Boolean.toString(syncAttr.isKey()));
        if (syncAttr.getServerAttribute() != null) {
            updateCommand.setElementAttribute(modelAttribute, "serverAttribute", syncAttr.getServerAttribute().valueOf("@id"));
            updateCommand.setElementAttribute(modelAttribute, "serverProperty", syncAttr.getServerName());
        }
        if (syncAttr.getSpecialBehavior() != null) {
            updateCommand.setElementAttribute(modelAttribute, "specialBehavior", syncAttr.getSpecialBehavior());
        }

        // Later writes override earlier ones: "remoteOid" replaces a sync special behavior, and an
        // attribute named "oid" always ends with "implicitOid".
        if (syncAttr.isRemoteOid()) {
            updateCommand.setElementAttribute(modelAttribute, "specialBehavior", "remoteOid");
        }

        if ("oid".equals(syncAttr.getName())) {
            updateCommand.setElementAttribute(modelAttribute, "specialBehavior", "implicitOid");
        }
    }

    /**
     * Both ids pass through getId. If the super class id resolves to null, nothing is created and
     * null is returned. An existing generalization of the class is reused, and only its superClass
     * changes.
     */
    private IGeneralization createGeneralization(Generalization syncGen) {
        String domainClassId = getId(syncGen.getDomainClass().getId());
        String superId = getId(syncGen.getSuperDomainClassId());
        if (superId == null) {
            return null;
        }

        IDomainClass domainClass = (IDomainClass) syncModel.getMobileElementById(domainClassId);
        IGeneralization gen = domainClass.getGeneralization();
        if (gen == null) {
            gen = (IGeneralization) updateCommand.addElement(IGeneralization.class, domainClass);
        }
        updateCommand.setElementAttribute(gen, "superClass", superId);
        return gen;
    }

    /**
     * Creates the association at domain-model level with an "as" id, then its two roles with
     * "role" ids; the source and target are resolved by getId.
     */
    private IAssociation createAssociation(Association syncAssociation) {
        String sourceId = getId(syncAssociation.getSourceDomainClassId());
        String targetId = getId(syncAssociation.getTargetDomainClassId());

        IAssociation mobileAssociation = (IAssociation) updateCommand.addElement(IAssociation.class, mobileDomainModel);
        String parentId = MFElementHelper.getParentId(mobileDomainModel);
        IMFIdProvider.FirstFreeId firstFreeId = rootElem.getIdProvider().getFirstFreeId(parentId, "as", null, true);
        updateCommand.setElementAttribute(mobileAssociation, "id", firstFreeId.idValue);
        updateCommand.setElementAttribute(mobileAssociation, "name", syncAssociation.getName());
        updateCommand.setElementAttribute(mobileAssociation, "sourceClass", sourceId);
        updateCommand.setElementAttribute(mobileAssociation, "targetClass", targetId);

        IAssociationRole1 role1 = (IAssociationRole1) updateCommand.addElement(IAssociationRole1.class, mobileAssociation);
        String parentId1 = MFElementHelper.getParentId(mobileAssociation);
        IMFIdProvider.FirstFreeId roleFirstFreeId = rootElem.getIdProvider().getFirstFreeId(parentId1, "role", null, true);
        updateCommand.setElementAttribute(role1, "id", roleFirstFreeId.idValue);
        updateCommand.setElementAttribute(role1, "name", syncAssociation.getRole1().getName());
        updateCommand.setElementAttribute(role1, "maxCard", syncAssociation.getRole1().getCardinality().value);
        updateCommand.setElementAttribute(role1, "serverProperty", syncAssociation.getRole1().getServerName());

        IAssociationRole2 role2 = (IAssociationRole2) updateCommand.addElement(IAssociationRole2.class, mobileAssociation);
        String parentId2 = MFElementHelper.getParentId(mobileAssociation);
        roleFirstFreeId = rootElem.getIdProvider().getFirstFreeId(parentId2, "role", null, true);
        updateCommand.setElementAttribute(role2, "id", roleFirstFreeId.idValue);
        updateCommand.setElementAttribute(role2, "name", syncAssociation.getRole2().getName());
        updateCommand.setElementAttribute(role2, "maxCard", syncAssociation.getRole2().getCardinality().value);
        updateCommand.setElementAttribute(role2, "serverProperty", syncAssociation.getRole2().getServerName());

        // The server association ids are joined with '.', so ids a1 and a2 give "a1.a2"; the array
        // must hold at least one element.
        IAssociation[] serverAssociation = syncAssociation.getServerAssociation();
        StringBuilder assoviationIdBuilder = new StringBuilder(serverAssociation[0].valueOf("@id"));
        for (int i = 1; i < serverAssociation.length; i++) {
            assoviationIdBuilder.append('.').append(serverAssociation[i].valueOf("@id"));
        }

        updateCommand.setElementAttribute(mobileAssociation, "serverAssociation", assoviationIdBuilder.toString());

        return mobileAssociation;
    }

    /**
     * Looks the association up by its sync id and returns silently when it is absent; only the
     * name, the cardinalities and the server property names are rewritten, not the linked classes.
     */
    private void updateAssociation(Association syncAssociation) {
        IAssociation mobileAssociation = (IAssociation) syncModel.getMobileElementById(syncAssociation.getId());
        if (mobileAssociation == null) {
            return;
        }

        updateCommand.setElementAttribute(mobileAssociation, "name", syncAssociation.getName());

        IAssociationRole1 role1 = mobileAssociation.getAssociationRole1();
        IAssociationRole2 role2 = mobileAssociation.getAssociationRole2();

        updateCommand.setElementAttribute(role1, "maxCard", syncAssociation.getRole1().getCardinality().value);
        updateCommand.setElementAttribute(role2, "maxCard", syncAssociation.getRole2().getCardinality().value);
        updateCommand.setElementAttribute(role1, "serverProperty", syncAssociation.getRole1().getServerName());
        updateCommand.setElementAttribute(role2, "serverProperty", syncAssociation.getRole2().getServerName());

    }

    /**
     * Lays out the new elements with GraphHelper and shifts the top-level ones below the class
     * with id "MUser" when that class exists.
     */
    private void updateElementLocations() {

        IDomainClass userDomainClass = (IDomainClass) mobileDomainModel.getElementById("MUser");
        int ux = 0;
        int uy = 0;
        if (userDomainClass != null) {
            ux = Integer.parseInt(userDomainClass.valueOf("@gr:x"));
            // The offset starts below MUser at 30 per attribute plus 50; for example, gr:y 100
            // with 4 attributes gives uy = 100 + 120 + 50 = 270. Both gr:x and gr:y must parse as
            // integers.
            uy = Integer.parseInt(userDomainClass.valueOf("@gr:y")) + (userDomainClass.getAttributeList().size() * 30) + 50;
        }

        Set<IMFElement> newElements = updateCommand.getNewElements();
        if (!newElements.isEmpty()) {

            Random random = new Random();
            GraphHelper graphHelper = new GraphHelper(newElements, new Point(200, 200));
            graphHelper.performLayout();

            for (Iterator iter = newElements.iterator(); iter.hasNext();) {
                IMFElement elem = (IMFElement) iter.next();

                if (elem instanceof IDomainClass) {
                    IDomainClass domainClass = (IDomainClass) elem;
                    // Only classes whose id is an idMap value get coordinates. Only those directly
                    // under the domain model are shifted; nested ones keep the layout position.
                    if (idMap.containsValue(domainClass.valueOf("@id"))) {
                        Point point = graphHelper.getLocation(domainClass);
                        if (domainClass.getParentElement() instanceof IDomainModel) {
                            point.x += ux;
                            point.y += uy;
                        }
                        updateCommand.setElementAttribute(domainClass, "gr:x", Integer.toString(point.x));
                        updateCommand.setElementAttribute(domainClass, "gr:y", Integer.toString(point.y));
                    }

                } else if (elem instanceof IAssociation) {
                    IAssociation assoc = (IAssociation) elem;
                    // For a self association, randomInt runs from 0 to 49; for example, 10 gives
                    // dx 60, dy 30 and bendpoints "60,30,60,30;60,-30,60,-30".
                    if (assoc.getSourceDomainClass().equals(assoc.getTargetDomainClass())) {
                        // Self association
                        int randomInt = random.nextInt(50);
                        String dx = Integer.toString(50 + randomInt);
                        String dy = Integer.toString(20 + randomInt);

                        String bendpoints = "dx,dy,dx,dy;dx,-dy,dx,-dy";
                        bendpoints = bendpoints.replace("dx", dx);
                        bendpoints = bendpoints.replace("dy", dy);
                        updateCommand.setElementAttribute(elem, "gr:bendpoints", bendpoints);
                    }

                } else if (elem instanceof IPackage) {
                    IPackage pkg = (IPackage) elem;
                    // Same rule as for classes: only packages whose id is an idMap value get
                    // coordinates, and only top-level ones are shifted.
                    if (idMap.containsValue(pkg.valueOf("@id"))) {
                        Point point = graphHelper.getLocation(pkg);
                        if (pkg.getParentElement() instanceof IDomainModel) {
                            point.x += ux;
                            point.y += uy;
                        }
                        updateCommand.setElementAttribute(pkg, "gr:x", Integer.toString(point.x));
                        updateCommand.setElementAttribute(pkg, "gr:y", Integer.toString(point.y));
                    }

                }
            }
        }
    }

    /**
     * An id starting with "#" is looked up in idMap and gives null when it has no entry there; any
     * other id is returned unchanged.
     */
    private String getId(String syncId) {
        if (syncId.startsWith("#")) {
            return idMap.get(syncId);
        } else {
            return syncId;
        }
    }
}
