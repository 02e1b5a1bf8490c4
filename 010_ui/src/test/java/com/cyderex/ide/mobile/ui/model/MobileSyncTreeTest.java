/*
 * Builds small MobileSyncModel instances in memory and checks what MobileSyncTreeContentProvider
 * returns for the model and for each Category, and how many class nodes a real MobileSyncTree
 * counts. Each model is made with null constructor arguments, and its classes are added with
 * Status.IN and then given ids. The content provider is asked directly, with no widgets, except in
 * the test that needs a display.
 */
package com.cyderex.ide.mobile.ui.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyderex.ide.mobile.ui.Category;
import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.wiewers.MobileSyncTree;
import com.cyderex.ide.mobile.ui.wiewers.MobileSyncTreeContentProvider;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Test;

/**
 * The review tree of the mobile synchronization: its categories and which nodes it
 * still shows.
 */
public class MobileSyncTreeTest {

	@Test
	public void newServerClassesShowUnderDataServicesAndTheUserClassUnderUserServices() {
		// The two null arguments are enough for a model that is only filled and read here.
		MobileSyncModel model = new MobileSyncModel(null, null);
		DomainClass book = model.addDomainClass(Status.IN);
		book.setId("Book");
		DomainClass user = model.addDomainClass(Status.IN);
		user.setId("MUser");
		MobileSyncTreeContentProvider provider = new MobileSyncTreeContentProvider(model);

		// The class with id MUser goes under User Services and the other one under Data Services'
		// Classes node. The root lists User Services first.
		assertArrayEquals(new Object[] { Category.USER_SERVICES, Category.DATA_SERVICES }, provider.getChildren(model));
		assertArrayEquals(new Object[] { Category.CLASSES }, provider.getChildren(Category.DATA_SERVICES));
		assertArrayEquals(new Object[] { book }, provider.getChildren(Category.CLASSES));
		assertArrayEquals(new Object[] { user }, provider.getChildren(Category.USER_SERVICES));
		// The user class hangs straight under its category, while book's parent is the Classes
		// node, not Data Services.
		assertEquals(Category.USER_SERVICES, provider.getParent(user));
		assertEquals(Category.CLASSES, provider.getParent(book));
	}

	@Test
	public void nodesWithAChosenOperationLeaveTheTree() {
		MobileSyncModel model = new MobileSyncModel(null, null);
		DomainClass book = model.addDomainClass(Status.IN);
		book.setId("Book");
		DomainClass author = model.addDomainClass(Status.IN);
		author.setId("Author");
		// Choosing an operation for a class takes it out of the tree.
		book.setOperation(Operation.IMPORT);
		MobileSyncTreeContentProvider provider = new MobileSyncTreeContentProvider(model);

		assertArrayEquals(new Object[] { author }, provider.getChildren(Category.CLASSES));
		author.setOperation(Operation.REMOVE);
		// With no class left, Data Services no longer shows a Classes node either.
		assertArrayEquals(new Object[0], provider.getChildren(Category.DATA_SERVICES));
	}

	@Test
	public void theClassesCategoryCountsEachClassOnceWithThoseOfItsPackages() {
		MobileSyncModel model = new MobileSyncModel(null, null);
		DomainClass book = model.addDomainClass(Status.IN);
		book.setId("Book");
		DomainClassPackage shop = model.addPackage(Status.IN);
		shop.setId("shop");
		// author is added inside the package shop and book at top level; the count of 2 covers
		// both, each counted once.
		DomainClass author = model.addDomainClass(shop, Status.IN);
		author.setId("Author");
		// Without a display the test is skipped rather than failed.
		Display display = null;
		try {
			display = Display.getDefault();
		} catch (Throwable e) {
			Assume.assumeNoException("no display (run under xvfb-run)", e);
		}
		Shell shell = new Shell(display);
		try {
			MobileSyncTree tree = new MobileSyncTree(shell);
			tree.setContentProvider(new MobileSyncTreeContentProvider(model));
			tree.setInput(model);
			assertEquals(2, tree.getChildrenCount(Category.CLASSES));
		} finally {
			// Disposing the shell also disposes the tree's widgets inside it.
			shell.dispose();
		}
	}

	@Test
	public void aModelWithoutDifferencesShowsOnlyNoChanges() {
		MobileSyncModel model = new MobileSyncModel(null, null);
		// A model with no classes at all shows only the No changes node at its root.
		assertArrayEquals(new Object[] { Category.NO_CHANGES }, new MobileSyncTreeContentProvider(model).getChildren(model));
		assertEquals("No changes found", Category.NO_CHANGES.toString());
	}
}
