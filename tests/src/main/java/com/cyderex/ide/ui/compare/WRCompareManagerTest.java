package com.cyderex.ide.ui.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.ui.compare.MFCompareHelper;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The structure compare of two versions of a model file (.wr) reads each side through the
 * compare manager, behind the licence check of the model editor, into a tree of model elements whose nodes match by
 * their key; the differencer then finds the element whose properties changed.
 */
public class WRCompareManagerTest {

	private static final String MODEL = "<WebProject id='prj'><DomainModel id='dm'><Class id='cls1' name='Book'>"
			+ "<Attribute id='att1' name='title' type='%s'/><Attribute id='att2' name='isbn' type='string'/></Class>"
			+ "<Class id='cls2' name='Author'><Attribute id='att3' name='name' type='string'/></Class></DomainModel></WebProject>";

	/** One side of the compare: a version of Model.wr. */
	private static final class Version implements IStreamContentAccessor, ITypedElement {
		private final String xml;

		Version(String xml) {
			this.xml = xml;
		}

		@Override
		public InputStream getContents() {
			return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String getName() {
			return "Model.wr";
		}

		@Override
		public Image getImage() {
			return null;
		}

		@Override
		public String getType() {
			return "wr";
		}
	}

	private static Object read(String xml) {
		return WRComparePlugin.getDefault().getCompareManager().createStructureCreator(new CompareConfiguration())
				.getStructure(new Version(xml));
	}

	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	/** Puts in the state an accepted licence leaves. */
	private static void acceptLicence() throws Exception {
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
	}

	@After
	public void noLicence() throws Exception {
		setConfiguration(null);
	}

	/** The ids of the elements of the changed leaves of the diff tree. */
	private static void collectChanged(IDiffElement element, List<String> ids) {
		DiffNode node = (DiffNode) element;
		if (node.getChildren().length == 0 && node.getKind() == Differencer.CHANGE) {
			ids.add(((IMFStructureComparator) node.getLeft()).getElement().valueOf("@id"));
		}
		for (IDiffElement child : node.getChildren()) {
			collectChanged(child, ids);
		}
	}

	@Test
	public void theChangedAttributeIsTheOnlyDifference() throws Exception {
		acceptLicence();
		Object left = read(String.format(MODEL, "string"));
		Object right = read(String.format(MODEL, "integer"));

		List<String> changed = new ArrayList<String>();
		collectChanged((IDiffElement) new Differencer().findDifferences(false, null, null, null, left, right), changed);

		assertEquals("[att1]", changed.toString());
		assertNull(new Differencer().findDifferences(false, null, null, null, left, read(String.format(MODEL, "string"))));
	}

	/** The kind the structure viewer gives the node of att1 in the three-way compare. */
	private static int kindOfAtt1(String ancestor, String left, String right) {
		DiffNode node = (DiffNode) new Differencer().findDifferences(true, null, null, read(ancestor), read(left), read(right));
		MFCompareHelper.fixKind(node);
		while (!"att1".equals(((IMFStructureComparator) node.getLeft()).getElement().valueOf("@id"))) {
			node = (DiffNode) node.getChildren()[0];
		}
		return node.getKind();
	}

	/** An attribute both sides renamed alike does not hide its other changes as a pseudo conflict. */
	@Test
	public void aPseudoConflictHidesNoOtherChangeOfTheNode() throws Exception {
		acceptLicence();
		String renamed = String.format(MODEL, "string").replace("name='title'", "name='heading'");
		assertEquals(Differencer.CONFLICTING | Differencer.CHANGE, kindOfAtt1(String.format(MODEL, "string"),
				renamed.replace("'string'/><Attribute", "'integer'/><Attribute"), renamed.replace("'string'/><Attribute", "'date'/><Attribute")));
		assertEquals(Differencer.LEFT | Differencer.CHANGE, kindOfAtt1(String.format(MODEL, "string"),
				renamed.replace("'string'/><Attribute", "'integer'/><Attribute"), renamed));
	}

	/** The compare framework picks the CydeRex structure viewer (plugin.xml) for .wr files, e.g. in Compare With. */
	@Test
	public void wrFilesOpenInTheCydeRexViewer() throws Exception {
		acceptLicence();
		Shell shell = new Shell();
		try {
			Viewer viewer = CompareUI.findStructureViewer(null,
					new DiffNode(new Version(String.format(MODEL, "string")), new Version(String.format(MODEL, "integer"))), shell,
					new CompareConfiguration());
			assertTrue(String.valueOf(viewer), viewer instanceof WRStructureDiffViewer);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void withoutALicenceNoModelIsRead() throws Exception {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// the refusal may show a modal message: close it
		Runnable closeDialogs = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog) {
						((Dialog) shell.getData()).close();
					}
				}
				display.timerExec(300, this);
			}
		};
		display.timerExec(300, closeDialogs);
		try {
			assertNull(read(String.format(MODEL, "string")));
		} finally {
			display.timerExec(-1, closeDialogs);
		}
	}
}
