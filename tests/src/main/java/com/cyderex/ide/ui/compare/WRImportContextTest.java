/*
 * Reads the same model text twice, into a source and a target root, so every id under the domain
 * model clashes, then works on the target through the compare manager's import context and
 * property descriptors. Each test gathers its edits into one UndoManager.CompoundOperation, either
 * handed to createImportContext or returned by a descriptor's copy, and checks the target before
 * and after undo on that operation. Only the first test needs a workspace project; the @After
 * method deletes it when it exists.
 */
package com.cyderex.ide.ui.compare;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.compare.MFImportContext;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.compare.properties.MFPropertyDescriptorFactory;
import com.cyderex.ide.model.IComment;

import java.io.StringReader;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Test;

/**
 * Merging into the target side of a compare renumbers the ids that clash, through the compare manager's
 * import context: the references to a renumbered class and attribute (association ends, the imported attribute's
 * derivation query) follow, and undoing the merge's compound operation puts everything back.
 */
public class WRImportContextTest {

	/**
	 * Association ass1 points from cls2 to cls1, and att3's derivation query reaches att2 through
	 * role2, so renumbering cls2 and att2 must rewrite a plain id attribute and also a segment
	 * inside a query string.
	 */
	private static final String MODEL = "<WebProject id='prj'><DomainModel id='dm'>"
			+ "<Class id='cls1' name='Book'><Attribute id='att1' name='title' type='string'/>"
			+ "<Attribute id='att3' name='authorName' type='string' derivationQuery='simpleImported::Self.role2.att2'/></Class>"
			+ "<Class id='cls2' name='Author'><Attribute id='att2' name='name' type='string'/></Class>"
			+ "<Association id='ass1' name='Wrote' sourceClass='cls2' targetClass='cls1'>"
			+ "<AssociationRole1 id='role1' name='books' maxCard='N'/><AssociationRole2 id='role2' name='author' maxCard='1'/>"
			+ "</Association></DomainModel></WebProject>";

	/**
	 * Only the first test creates this project, so the handle may point at nothing, which is why
	 * deleteProject checks exists() first.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CompareMerge");

	@After
	public void deleteProject() throws Exception {
		if (project.exists()) {
			project.delete(true, true, null);
		}
	}

	private static IMFRootElement read(String xml) throws Exception {
		// Parses with the "webml" reader and builds the typed root through the "webml" model
		// factory, so both sides get the same element classes.
		return MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)));
	}

	/**
	 * Joins the three values renumbering must touch as "sourceClass targetClass query", so one
	 * assertEquals checks all of them.
	 */
	private static String refs(IMFRootElement target) {
		IMFElement association = target.getElementById("ass1");
		return association.valueOf("@sourceClass") + " " + association.valueOf("@targetClass") + " "
				+ target.getElementById("att3").valueOf("@derivationQuery");
	}

	@Test
	public void referencesFollowRenumberedIdsAndUndoRestoresThem() throws Exception {
		project.create(null);
		project.open(null);
		IMFRootElement source = read(MODEL);
		IMFRootElement target = read(MODEL);
		// The import context records its id changes into this operation, so a single undo on it
		// reverts every replacement made below.
		UndoManager.CompoundOperation merge = new UndoManager.CompoundOperation();
		MFImportContext context = WRComparePlugin.getDefault().getCompareManager().createImportContext(source, target, merge, project);

		// Both roots come from the same text, so all eight elements under dm clash; the expected
		// list follows their order in the document.
		assertEquals("[cls1, att1, att3, cls2, att2, ass1, role1, role2]", ids(context, source));
		// replaceId is given the target element with its old and new id; ass1's sourceClass must
		// then read cls20.
		context.replaceId(target.getElementById("cls2"), "cls2", "cls20");
		context.replaceId(target.getElementById("att2"), "att2", "att20");

		// targetClass stays cls1 because cls1 was not renumbered, and in the query only the att2
		// segment changes while role2 stays.
		assertEquals("cls20 cls1 simpleImported::Self.role2.att20", refs(target));
		merge.undo();
		assertEquals("cls2 cls1 simpleImported::Self.role2.att2", refs(target));
		// Finding cls2 again by id, with its name Author, shows undo also gave the element itself
		// its old id back.
		assertEquals("Author", target.getElementById("cls2").valueOf("@name"));
	}

	/** Merging the comment of a class into the target and undoing it puts the old comment back before the attributes. */
	@Test
	public void undoingAMergedCommentPutsTheOldOneBackInItsPlace() throws Exception {
		IMFRootElement source = read(MODEL.replace("<Attribute id='att1'", "<Comment>A book</Comment><Attribute id='att1'"));
		IMFRootElement target = read(MODEL.replace("<Attribute id='att1'", "<Comment>Old</Comment><Attribute id='att1'"));
		IMFElement book = target.getElementById("cls1");
		// A text element descriptor for the Comment child; copy from the source class onto the
		// target class returns the compound operation of that merge.
		UndoManager.CompoundOperation merge = ((MFPropertyDescriptorFactory) WRComparePlugin.getDefault().getCompareManager()
				.getPropertyDescriptorFactory()).createTextElementDescriptor("Comment", IComment.class, "Comment:", true)
				.copy(source.getElementById("cls1"), null, book, null);
		assertEquals("A book", book.valueOf("Comment"));

		merge.undo();
		assertEquals("Old", book.valueOf("Comment"));
		// name(*[1]) is the name of the first child element, so "Comment" shows undo put the old
		// comment back before att1 instead of appending it at the end.
		assertEquals("Comment", book.valueOf("name(*[1])"));
	}

	/** Merging the own text of a comment into the target and undoing it gives back the old text. */
	@Test
	public void undoingAMergedTextGivesBackTheOldOne() throws Exception {
		IMFRootElement source = read(MODEL.replace("<Attribute id='att1'", "<Comment>A book</Comment><Attribute id='att1'"));
		IMFRootElement target = read(MODEL.replace("<Attribute id='att1'", "<Comment>Old</Comment><Attribute id='att1'"));
		IMFElement comment = target.getElementById("cls1").selectSingleElement("Comment");
		// The "." path makes the descriptor copy the element's own text rather than a child, here
		// the text of the target comment.
		UndoManager.CompoundOperation merge = WRComparePlugin.getDefault().getCompareManager().getPropertyDescriptorFactory()
				.createTextDescriptor(".", "Text:", true).copy(source.getElementById("cls1").selectSingleElement("Comment"), null,
						comment, null);
		assertEquals("A book", comment.valueOf("."));

		merge.undo();
		assertEquals("Old", comment.valueOf("."));
	}

	/** The ids of the source's domain model elements that clash with the target. */
	private static String ids(MFImportContext context, IMFRootElement source) {
		// The buffer starts with "[" so a length above one means an id is already written and a
		// separator is due, giving the List.toString form.
		StringBuilder sb = new StringBuilder("[");
		for (IMFElement e : context.getClashingElements(source.getElementById("dm"))) {
			// dm itself is in the clashing set, as every id clashes, but it is left out so the
			// list holds only its descendants.
			if (!"dm".equals(e.valueOf("@id"))) {
				sb.append(sb.length() > 1 ? ", " : "").append(e.valueOf("@id"));
			}
		}
		return sb.append("]").toString();
	}
}
