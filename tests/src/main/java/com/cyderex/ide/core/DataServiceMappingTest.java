/*
 * Each test writes domain-model text as Model/DomainModel/Properties.wr of a data-service-nature
 * project created by CoreTests. It reads that file through
 * DataServiceProject.getDataServiceDomainModels, and the resulting object answers every query. The
 * first test asks for the served methods, keys, user-service class and attributes, associations
 * and element names. It then rewrites the file and moves its timestamp ahead, so the reread object
 * differs from the first, and it looks up restriction predicates by code. The second test passes a
 * packaged project's models to MobileUI and inspects the tree of offered classes.
 */
package com.cyderex.ide.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.core.mobile.DataServiceRestrictions;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.ui.mobile.MobileUI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What a data-service project offers a mobile app (resource methods, key attributes, the user-service
 * class and its exposed attributes, names of server elements), read from its domain model file and kept until the
 * file changes; the restriction predicates by code. The classes it offers a mobile class to map to are shown under
 * their packages.
 */
public class DataServiceMappingTest {

	/**
	 * item is served with the methods read, update and bogus, and user is not served. The user
	 * services name user as their class but list only uMail. There is one association, as1, with
	 * the role r2 pointing from item to user.
	 */
	private static final String DOMAIN_MODEL = "<DomainModel id='dm'>"
			+ "<Class id='user' name='User'><Attribute id='uOid' name='oid' type='integer' key='true'/>"
			+ "<Attribute id='uMail' name='mail' type='string'/><Attribute id='uPwd' name='password' type='password'/></Class>"
			+ "<Class id='item' name='Item'><Attribute id='iOid' name='oid' type='integer' key='true'/>"
			+ "<Attribute id='iName' name='name' type='string'/></Class>"
			+ "<Association id='as1' sourceClass='user' targetClass='item'>"
			+ "<AssociationRole1 id='r1' name='UserToItem' maxCard='N'/><AssociationRole2 id='r2' name='ItemToUser' maxCard='1'/></Association>"
			+ "<DataServices id='ds'><ServiceClass id='sc1' class='item' associationRoles='r2'><ServiceRole id='sr1'>"
			+ "<ServiceMethod id='sm1' method='read'/><ServiceMethod id='sm2' method='update'/><ServiceMethod id='sm3' method='bogus'/>"
			+ "</ServiceRole></ServiceClass></DataServices>"
			+ "<UserServices id='us' userClass='user' attributes='uMail'/></DomainModel>";

	private IProject project;

	@Before
	public void open() throws Exception {
		// The domain model is written without the control-code stamp that the web-project tests
		// add.
		project = CoreTests.project("backend", "com.cyderex.ide.DataServiceNature", "Model/DomainModel/Properties.wr",
				DOMAIN_MODEL);
	}

	@After
	public void close() throws Exception {
		CoreTests.delete(project);
	}

	@Test
	public void mobileMappingOfADataServiceProject() throws Exception {
		DataServiceDomainModels models = DataServiceProject.getDataServiceDomainModels(project);
		assertNotNull(models);
		// Compared as sets, so the order of the space-separated list does not matter; bogus is
		// absent, so an unknown method name is dropped.
		assertEquals(new HashSet<String>(Arrays.asList("read", "update")),
				new HashSet<String>(Arrays.asList(models.getServerResourceMethods("item").split(" "))));
		// A class with no ServiceClass gives null rather than an empty string.
		assertNull("a class with no service", models.getServerResourceMethods("user"));
		assertEquals("iOid", models.getDataServiceDomainClassInfo("item").getServerKeyAttributeId());
		assertEquals("user", models.getUserServiceClassId());
		List<String> exposed = new ArrayList<String>();
		// Collects the ids of the attributes exposed from the user class; oid and password are not
		// listed in attributes and must not appear.
		for (DataServiceDomainModels.ServerElementInfoProvider.IServerAttributeInfo info : models
				.getUserServiceDomainClassInfo().getServerAttributeInfos()) {
			exposed.add(info.getId());
		}
		assertEquals("only the listed attributes of the user class", Collections.singletonList("uMail"), exposed);
		// The count is one, matching the single association as1, whose role r2 is listed on the
		// service class.
		assertEquals(1, models.getDataServicesAssociationInfos().size());
		// Given an element of kind AssociationRole2 and the id r2, the name of r2 is returned.
		assertEquals("ItemToUser", models.getName(DocumentHelper.createElement("AssociationRole2"), "r2"));
		try {
			// The id missing matches no server element; the exception carries the id of the
			// element passed in, cls9, not the missing one.
			models.getName(DocumentHelper.createElement("Class").addAttribute("id", "cls9").addAttribute("name", "Basket"), "missing");
			fail("no such server element");
		} catch (MissingDataServiceElementException e) {
			assertEquals("cls9", e.elementId);
		}
		// Asked again while the file is unchanged, the method returns the very same instance.
		assertSame("kept while the file is unchanged", models, DataServiceProject.getDataServiceDomainModels(project));
		IFile file = project.getFile("Model/DomainModel/Properties.wr");
		// Rewrites the file with update replaced by delete; force is true and no local history is
		// kept.
		file.setContents(new ByteArrayInputStream(DOMAIN_MODEL.replace("method='update'", "method='delete'")
				.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// Moving the local timestamp 2000 ms ahead makes it differ from the one seen at the first
		// read, even if the rewrite happened within the same clock tick.
		file.setLocalTimeStamp(file.getLocalTimeStamp() + 2000);
		DataServiceDomainModels reread = DataServiceProject.getDataServiceDomainModels(project);
		assertNotSame(models, reread);
		// The new object must reflect the new content: read and delete, with update gone.
		assertEquals(new HashSet<String>(Arrays.asList("read", "delete")),
				new HashSet<String>(Arrays.asList(reread.getServerResourceMethods("item").split(" "))));
		// Codes are looked up in lower case, so "gteq" gives GTEQ.
		assertSame(DataServiceRestrictions.Predicate.GTEQ, DataServiceRestrictions.Predicate.getItemByCode("gteq"));
		// An unknown code gives null, not an exception.
		assertNull(DataServiceRestrictions.Predicate.getItemByCode("between"));
	}

	@Test
	public void classesOfOnePackageAreOfferedUnderOnePackageNode() throws Exception {
		// Both served classes, Book and Item, lie in the single package Shop.
		IProject packaged = CoreTests.project("packagedBackend", "com.cyderex.ide.DataServiceNature",
				"Model/DomainModel/Properties.wr", "<DomainModel id='dm'><Package id='pkg1' name='Shop'>"
						+ "<Class id='book' name='Book'/><Class id='item' name='Item'/></Package><DataServices id='ds'>"
						+ "<ServiceClass id='sc1' class='book'/><ServiceClass id='sc2' class='item'/></DataServices>"
						+ "<UserServices id='us'/></DomainModel>");
		// The try/finally deletes this extra project even when an assertion fails.
		try {
			MobileUI.TreeNode root = MobileUI.getDefault().getAvailableDataServicesClasses(
					DataServiceProject.getDataServiceDomainModels(packaged));
			// The root's children are package nodes, and each package node's children are the
			// classes offered in it.
			Object[] packages = root.getChildrenAsArray();
			assertEquals(1, packages.length);
			assertEquals("Shop", ((MobileUI.TreeNode) packages[0]).label);
			// Both classes appear under the one Shop node, not as separate top-level entries.
			assertEquals(2, ((MobileUI.TreeNode) packages[0]).getChildrenAsArray().length);
		} finally {
			CoreTests.delete(packaged);
		}
	}
}
