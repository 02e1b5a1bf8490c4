/*
 * Declares a small meta-model of annotated interfaces, a shelf holding books. Nested property
 * interfaces and an enum give attribute names, defaults and a namespace. The test loads an XML
 * string through ModelReader and checks values, parents and an XPath getter. It then makes changes
 * inside one update session while collecting change events, and finally writes the document back
 * out.
 */
package com.cyderex.mf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.mf.core.annotations.DefaultBooleanValue;
import com.cyderex.mf.core.annotations.DefaultEnumValue;
import com.cyderex.mf.core.annotations.DefaultIntegerValue;
import com.cyderex.mf.core.annotations.Namespace;
import com.cyderex.mf.core.annotations.XPath;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharSource;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Reads, changes and writes a document of a small meta-model through the interfaces' getters and
 * setters.
 */
public class ModelReaderTest {

	/**
	 * Binds the temp prefix to its namespace URI; the meta-model lists it so that temp:note can be
	 * read.
	 */
	public enum Temp implements IModelNamespace {
		INSTANCE;

		public String getPrefix() {
			return "temp";
		}

		public String getUri() {
			return "http://test/temp";
		}
	}

	public interface IShelf extends IModelElement {
		interface Name extends IModelProperty {
		}

		String getName();

		void setName(String value);

		List<IBook> getBookList();

		void addBook(IBook book);

		/**
		 * The XPath runs relative to the shelf and returns the title of the novel, "B" in the
		 * test.
		 */
		@XPath("Book[@kind='novel']/@title")
		String getFirstNovelTitle();
	}

	public interface IBook extends IModelElement {
		interface Title extends IModelProperty {
		}

		/**
		 * A book without a pages attribute reads as -1, as book B shows.
		 */
		@DefaultIntegerValue(-1)
		interface Pages extends IModelProperty {
		}

		@DefaultBooleanValue(true)
		interface Available extends IModelProperty {
		}

		/**
		 * TempNote lives in the temp namespace, so it is read from temp:note, "n" on book A.
		 */
		@Namespace(Temp.class)
		interface TempNote extends IModelProperty {
		}

		/**
		 * Enum constants match camel-case attribute values, so SHORT_STORY reads from
		 * "shortStory", and OTHER is the value when kind is absent.
		 */
		enum Kind implements IModelProperty {
			NOVEL, SHORT_STORY, @DefaultEnumValue
			OTHER
		}

		String getTitle();

		int getPages();

		boolean isAvailable();

		Kind getKind();

		void setKind(Kind kind);

		String getTempNote();
	}

	static final IMetaModel META_MODEL = new IMetaModel() {
		public String getId() {
			return "shelf";
		}

		public Iterable<Class<? extends IModelElement>> getPublicTypes() {
			return ImmutableList.<Class<? extends IModelElement>>of(IShelf.class, IBook.class);
		}

		public Iterable<? extends IModelNamespace> getNamespaces() {
			return ImmutableList.of(Temp.INSTANCE);
		}
	};

	@Test
	public void propertiesChildrenAndUpdates() throws Exception {
		// Book A has pages, a short-story kind and a temp note. Book B has no pages, kind novel
		// and available set to false, so each default and each override is exercised once.
		String xml = "<Shelf name='Home' xmlns:temp='http://test/temp'><Book title='A' pages='12' kind='shortStory'"
				+ " temp:note='n'/><Book title='B' kind='novel' available='false'/></Shelf>";
		IModelDocument doc = new ModelReader().loadDocumentFromReader(CharSource.wrap(xml), META_MODEL);
		IShelf shelf = doc.getRootElement();
		assertEquals("Home", shelf.getName());
		List<IBook> books = shelf.getBookList();
		assertEquals(2, books.size());
		IBook a = books.get(0);
		IBook b = books.get(1);
		assertSame(shelf, a.getParent());
		assertEquals(12, a.getPages());
		assertEquals("default of the property", -1, b.getPages());
		assertTrue(a.isAvailable());
		assertFalse(b.isAvailable());
		assertEquals(IBook.Kind.SHORT_STORY, a.getKind());
		assertEquals("n", a.getTempNote());
		assertEquals("B", shelf.getFirstNovelTitle());

		final List<ModelChangedEvent> events = new ArrayList<ModelChangedEvent>();
		doc.addModelChangedListener(new IModelChangedListener() {
			public void modelChanged(ModelChangedEvent event) {
				events.add(event);
			}
		});
		// Changes between startUpdate and endUpdate are batched: listeners get a single event at
		// endUpdate, and its elements include the shelf.
		doc.startUpdate();
		shelf.setName("Office");
		b.setKind(IBook.Kind.SHORT_STORY);
		// create makes a new book in this document, and addBook appends it as the shelf's third
		// book.
		IBook c = doc.create(IBook.class);
		shelf.addBook(c);
		assertTrue("listeners wait for the end of the session", events.isEmpty());
		doc.endUpdate();
		assertEquals(1, events.size());
		assertTrue(events.get(0).getElements().contains(shelf));

		assertEquals(3, shelf.getBookList().size());
		assertEquals(IBook.Kind.OTHER, c.getKind());
		// c has no title attribute, yet getTitle returns an empty string rather than null.
		assertEquals("an absent text attribute reads as empty", "", c.getTitle());
		StringWriter out = new StringWriter();
		new ModelWriter.Builder().build().write(doc, out);
		String written = out.toString();
		// The written XML keeps the new shelf name and writes the changed kind back in its
		// camel-case form.
		assertTrue(written, written.contains("name=\"Office\"") && written.contains("kind=\"shortStory\""));
	}
}
