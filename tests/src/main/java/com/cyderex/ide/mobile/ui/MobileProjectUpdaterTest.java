/*
 * Tests mobile synchronization by comparing a mobile domain model with a Data Service domain
 * model, each parsed from an XML string, into a sync model whose nodes carry a status and an
 * operation. IN nodes are server classes the mobile model lacks, and INOUT nodes are associations
 * mapped on both sides. Some tests only read the computed nodes. Others mark operations, hand the
 * sync model to a WizardContext along with the server project and model, and run
 * MobileProjectUpdater, then inspect the mobile model. Those tests first create a project with the
 * Mobile nature and attach its id provider, since new elements take ids from it. The project is
 * deleted after each test that made it.
 */
package com.cyderex.ide.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.mobile.ui.model.Association;
import com.cyderex.ide.mobile.ui.model.Attribute;
import com.cyderex.ide.mobile.ui.model.DomainClass;
import com.cyderex.ide.mobile.ui.model.MobileSyncModel;
import com.cyderex.ide.mobile.ui.model.MobileSyncModelFactory;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Test;

/**
 * A class the Data Service project exposes and the mobile model lacks is offered as new;
 * imported on Finish, it is added to the mobile domain model by one undoable command, with a reference to the
 * server project.
 */
public class MobileProjectUpdaterTest {

	/**
	 * Only the updater tests create this project, so deletion checks that it exists.
	 */
	private final IProject mobileProject = ResourcesPlugin.getWorkspace().getRoot().getProject("BookMobile");

	@After
	public void deleteProject() throws Exception {
		if (mobileProject.exists()) {
			mobileProject.delete(true, true, null);
		}
	}

	/**
	 * Parses the XML with the webml reader and builds the root with the webml factory; the XML ids
	 * become element ids, which later lookups such as getElementById use.
	 */
	private static IDomainModel load(String xml) throws Exception {
		return ((IWebProject) MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)))).getDomainModel();
	}

	/** A Data Service project that exposes its class Book. */
	private static IDomainModel server() throws Exception {
		// Book has the key oid and the attribute title; the ServiceClass pointing at cls1 is what
		// exposes it.
		return load("<WebProject id='srv'><DomainModel id='dm'><Class id='cls1' name='Book'>"
				+ "<Attribute id='att1' name='oid' type='integer' key='true'/><Attribute id='att2' name='title' type='string'/>"
				+ "</Class><DataServices id='ds'><ServiceClass id='sc1' class='cls1'/></DataServices>"
				+ "<UserServices id='us'/></DomainModel></WebProject>");
	}

	@Test
	public void importsANewServerClassAsOneUndoableChange() throws Exception {
		IDomainModel server = server();
		IDomainModel mobile = load("<WebProject id='mob'><DomainModel id='dm'/></WebProject>");
		IProject serverProject = ResourcesPlugin.getWorkspace().getRoot().getProject("BookServer");
		// the model's ids come from the id provider of its project, a Mobile project
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(mobileProject.getName());
		description.setNatureIds(new String[] { "com.cyderex.ide.MobileNature" });
		mobileProject.create(description, null);
		mobileProject.open(null);
		// The id provider is attached only after the project is open.
		MFUIPlugin.initIdProvider(mobile.getRootElement(), mobileProject);
		// The whole mobile domain model is the single selected element.
		WizardContext context = new WizardContext(mobile, Collections.<IMFElement>singleton(mobile));
		// BookServer is only a handle that is never created; its name is what ends up in the
		// ReferencedProject element.
		context.setServerDomainModel(serverProject, server);

		MobileSyncModel syncModel = new MobileSyncModelFactory(mobile, context.selectedElements, server)
				.computeSynchronizationModel(new NullProgressMonitor());
		List<DomainClass> incoming = syncModel.findNodes(DomainClass.class, Status.IN);
		// Book is the only server class missing from the empty mobile model.
		assertEquals(1, incoming.size());
		DomainClass book = incoming.get(0);
		// The class and each of its attributes must be marked for import; unmarked attributes
		// would stay behind.
		book.setOperation(Operation.IMPORT);
		for (Attribute attribute : book.getAttributes()) {
			attribute.setOperation(Operation.IMPORT);
		}
		context.setSyncModel(syncModel);
		new MobileProjectUpdater(context).updateProject(new NullProgressMonitor());

		// The mobile model started empty, so its first class is the imported one.
		IDomainClass imported = mobile.getAllDomainClasses().iterator().next();
		assertEquals("Book", imported.valueOf("@name"));
		// serverClass keeps the server class id, not its name.
		assertEquals("cls1", imported.valueOf("@serverClass"));
		List<String> names = new ArrayList<String>();
		for (IAttribute attribute : imported.getAttributeList()) {
			names.add(attribute.valueOf("@name"));
		}
		// containsAll accepts extra attributes; remoteOid is expected although the server class
		// has no such attribute.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("oid", "remoteOid", "title")));
		assertEquals("BookServer", mobile.getRootElement().valueOf("ReferencedProject/@name"));

		// The class, its attributes and the project reference form one command, so a single undo
		// leaves no classes.
		MFUIPlugin.getDefault().getEditDomain(mobile).getCommandStack().undo();
		assertTrue(mobile.getAllDomainClasses().isEmpty());
	}

	@Test
	public void aNewClassNamedLikeAMobileClassGetsANumber() throws Exception {
		// The mobile class is named book in lower case, yet the incoming Book becomes Book2, so
		// the name clash is found across case.
		IDomainModel mobile = load("<WebProject id='mob'><DomainModel id='dm'><Class id='ent1' name='book'>"
				+ "<Attribute id='att1' name='title' type='string'/></Class></DomainModel></WebProject>");

		MobileSyncModel syncModel = new MobileSyncModelFactory(mobile, Collections.<IMFElement>singleton(mobile), server())
				.computeSynchronizationModel(new NullProgressMonitor());

		assertEquals("Book2", syncModel.<DomainClass>findNodes(DomainClass.class, Status.IN).get(0).getName());
	}

	@Test
	public void aServerWithoutUserServicesStillOffersItsClasses() throws Exception {
		// This server has DataServices but no UserServices element; its class must still be
		// offered.
		IDomainModel server = load("<WebProject id='srv'><DomainModel id='dm'><Class id='cls1' name='Book'>"
				+ "<Attribute id='att1' name='oid' type='integer' key='true'/></Class><DataServices id='ds'>"
				+ "<ServiceClass id='sc1' class='cls1'/></DataServices></DomainModel></WebProject>");
		IDomainModel mobile = load("<WebProject id='mob'><DomainModel id='dm'/></WebProject>");

		MobileSyncModel syncModel = new MobileSyncModelFactory(mobile, Collections.<IMFElement>singleton(mobile), server)
				.computeSynchronizationModel(new NullProgressMonitor());

		assertEquals("Book", syncModel.<DomainClass>findNodes(DomainClass.class, Status.IN).get(0).getName());
	}

	@Test
	public void aChangedAssociationLeftUnselectedKeepsItsMobileCardinality() throws Exception {
		// On the server, role author has maxCard 1, while the mobile copy below has N, so the
		// association differs on the two sides.
		IDomainModel server = load("<WebProject id='srv'><DomainModel id='dm'><Class id='cls1' name='Book'/>"
				+ "<Class id='cls2' name='Author'/><Association id='as1' name='Wrote' sourceClass='cls1' targetClass='cls2'>"
				+ "<AssociationRole1 id='r1' name='author' maxCard='1'/><AssociationRole2 id='r2' name='books' maxCard='N'/>"
				+ "</Association><DataServices id='ds'><ServiceClass id='sc1' class='cls1' associationRoles='r1'/>"
				+ "<ServiceClass id='sc2' class='cls2' associationRoles='r2'/>"
				+ "</DataServices><UserServices id='us'/></DomainModel></WebProject>");
		IDomainModel mobile = load("<WebProject id='mob'><DomainModel id='dm'><Class id='ent1' name='Book' serverClass='cls1'/>"
				+ "<Class id='ent2' name='Author' serverClass='cls2'/><Association id='as1' name='Wrote' sourceClass='ent1' "
				+ "targetClass='ent2' serverAssociation='as1'><AssociationRole1 id='mr1' name='author' maxCard='N'/>"
				+ "<AssociationRole2 id='mr2' name='books' maxCard='N'/></Association></DomainModel></WebProject>");
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(mobileProject.getName());
		description.setNatureIds(new String[] { "com.cyderex.ide.MobileNature" });
		mobileProject.create(description, null);
		mobileProject.open(null);
		MFUIPlugin.initIdProvider(mobile.getRootElement(), mobileProject);
		WizardContext context = new WizardContext(mobile, Collections.<IMFElement>singleton(mobile));
		context.setServerDomainModel(ResourcesPlugin.getWorkspace().getRoot().getProject("BookServer"), server);
		MobileSyncModel syncModel = new MobileSyncModelFactory(mobile, context.selectedElements, server)
				.computeSynchronizationModel(new NullProgressMonitor());
		// The mapped association shows up as one INOUT node, and its operation is left untouched.
		assertEquals(1, syncModel.findNodes(Association.class, Status.INOUT).size());
		context.setSyncModel(syncModel);

		// The update still runs and adds the project reference.
		new MobileProjectUpdater(context).updateProject(new NullProgressMonitor());

		assertEquals("BookServer", mobile.getRootElement().valueOf("ReferencedProject/@name"));
		// With the change unselected, the mobile role keeps N and does not take the server's 1.
		assertEquals("N", mobile.getElementById("mr1").valueOf("@maxCard"));
	}

	@Test
	public void aServerRoleRenamedSinceTheLastSynchronizationIsOffered() throws Exception {
		// Server role r1 is now named writer.
		IDomainModel server = load("<WebProject id='srv'><DomainModel id='dm'><Class id='cls1' name='Book'/>"
				+ "<Class id='cls2' name='Author'/><Association id='as1' name='Wrote' sourceClass='cls1' targetClass='cls2'>"
				+ "<AssociationRole1 id='r1' name='writer' maxCard='1'/><AssociationRole2 id='r2' name='books' maxCard='N'/>"
				+ "</Association><DataServices id='ds'><ServiceClass id='sc1' class='cls1' associationRoles='r1'/>"
				+ "<ServiceClass id='sc2' class='cls2' associationRoles='r2'/></DataServices><UserServices id='us'/></DomainModel></WebProject>");
		// serverProperty records the server role names from the last synchronization, here author
		// and books.
		IDomainModel mobile = load("<WebProject id='mob'><DomainModel id='dm'><Class id='ent1' name='Book' serverClass='cls1'/>"
				+ "<Class id='ent2' name='Author' serverClass='cls2'/><Association id='as1' name='Wrote' sourceClass='ent1' "
				+ "targetClass='ent2' serverAssociation='as1'><AssociationRole1 id='mr1' name='author' maxCard='1' "
				+ "serverProperty='author'/><AssociationRole2 id='mr2' name='books' maxCard='N' serverProperty='books'/>"
				+ "</Association></DomainModel></WebProject>");

		MobileSyncModel syncModel = new MobileSyncModelFactory(mobile, Collections.<IMFElement>singleton(mobile), server)
				.computeSynchronizationModel(new NullProgressMonitor());

		// The INOUT node reports the new server name writer for role 1.
		assertEquals("writer", syncModel.<Association>findNodes(Association.class, Status.INOUT).get(0).getRole1().getServerName());
	}
}
