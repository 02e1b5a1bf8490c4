/*
 * Turns the markup descriptions of a top-level plugin type and its related types into styled text
 * shown in an SWT ExpandBar. At construction, one processor per section parses each description as
 * XML with dom4j and walks its nodes. Each node becomes a text fragment, and a running character
 * offset and line index are tracked so every fragment's StyleRange and every bullet list's line
 * span already point into the text formed by joining the fragments in order. Results are stored
 * per section: top type, inputs, outputs, bean state, and maps keyed by sub-plugin and service
 * data provider type. show() later rebuilds the bar with one numbered item per section, each
 * holding a read-only wrapping StyledText.
 */
package com.cyderex.ide.ui.views;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IInputDescription;
import com.cyderex.ide.units.core.IOutputDescription;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

/**
 * All parsing happens once in the constructor; show can be called again because it rebuilds the
 * bar from the stored lists each time.
 */
final class PluginElementReferenceDocument {

	/**
	 * Shared zero-length array handed to toArray so the list returns a StyleRange[] of the right
	 * type.
	 */
	private static final StyleRange[] EMPTY_STYLE_RANGE_ARRAY = new StyleRange[0];
	
	/**
	 * One run of text plus an optional style whose start offset is absolute within the section's
	 * joined text; a null style means default styling.
	 */
	private static final class Fragment{
		private String text;
		private StyleRange styleRange;

		public Fragment(String text, StyleRange styleRange) {
			this.text = text;
			this.styleRange = styleRange;
		}
		
		/**
		 * Counts whole platform separators, so a two-character separator such as "\r\n" counts as
		 * one line.
		 */
		public int getLineSeparatorCount(){
			return StringUtils.countMatches(text, SystemUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Line span of one bullet list, passed straight to StyledText.setLineBullet as start line and
	 * line count.
	 */
	private static final class BulletIndices {
		private final int startLine;
		private final int lineCount;

		private BulletIndices(int startLine, int lineCount) {
			this.startLine = startLine;
			this.lineCount = lineCount;
		}

		/**
		 * Equal when both the start line and the line count match, consistent with hashCode below.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof BulletIndices) {
				BulletIndices other = (BulletIndices) obj;
				if (Objects.equal(this.startLine, other.startLine) && Objects.equal(this.lineCount, other.lineCount)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(startLine, lineCount);
		}
	}

	/**
	 * Subclasses do all their work in their constructors. Every fragment must be appended through
	 * the add methods here, because each one also advances the offset and line index that later
	 * style ranges and bullets depend on.
	 */
	private static abstract class AbstractReferenceProcessor {
		
		/**
		 * Characters emitted so far, which is also the start offset of the next fragment.
		 */
		private int currentOffset = 0;
		/**
		 * Line separators emitted so far, which is the index of the line the next text lands on.
		 */
		private int currentLineIndex = 0;
		private List<Fragment> fragments = Lists.newArrayList();
		private List<BulletIndices> bulletIndices = Lists.newArrayList();
		
		public AbstractReferenceProcessor() {
		}
		
		public  List<BulletIndices> getBulletIndices(){
			return bulletIndices;
		}

		public  List<Fragment> getFragments(){
			return fragments;
		}
		
		/**
		 * Wrapping in a doc element lets plain text or several sibling tags parse as one tree. If
		 * the markup is malformed, the whole string becomes one text node, so any tags show
		 * literally. normalize merges adjacent text nodes.
		 */
		protected Element parseText(String text) {
		
			try {
				Document doc = DocumentHelper.parseText("<doc>" + text + "</doc>");
				doc.normalize();
				return doc.getRootElement();
			} catch (DocumentException e) {
				Document doc = DocumentHelper.createDocument();
				Element elem = doc.addElement("doc");
				elem.setText(text);
				doc.normalize();
				return doc.getRootElement();
			}
		}

		/**
		 * Collapses every run of whitespace, line breaks included, into one space, keeping a
		 * single leading or trailing space if the source had one so adjacent fragments stay apart.
		 * Example: "\n  foo   bar \n" gives " foo bar "; all-whitespace or empty input gives "".
		 */
		private String getNormalizedText(String text) {
			String[] words = StringUtils.split(text);
			StringBuffer buffer = new StringBuffer();
			if (words.length > 0 && text.length() > 0 && Character.isWhitespace(text.charAt(0))) {
				buffer.append(' ');
			}
			buffer.append(StringUtils.join(words, ' '));
			if (words.length > 0 && text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
				buffer.append(' ');
			}
			return buffer.toString();
		}
	
		/**
		 * Only the direct children of elem are visited. b and code both render bold, a renders as
		 * plain text, and element names not listed here are dropped together with their content.
		 */
		protected void processDescription(Element elem) {
			for (Iterator<?> i = elem.nodeIterator(); i.hasNext();) {
				Node node = (Node) i.next();
				switch (node.getNodeType()) {
				case Node.TEXT_NODE:
					addNormalText(getNormalizedText(node.getText()));
					break;
				case Node.ELEMENT_NODE:
					if ("b".equals(node.getName())) {
						addBoldText(getNormalizedText(node.getText()));
					} else if ("code".equals(node.getName())) {
						addBoldText(getNormalizedText(node.getText()));
					} else if ("i".equals(node.getName())) {
						addItalicText(getNormalizedText(node.getText()));
					} else if ("a".equals(node.getName())) {
						addNormalText(getNormalizedText(node.getText()));
					} else if ("ul".equals(node.getName())) {
						addBulletList((Element) node);
					} else if ("br".equals(node.getName())) {
						addNewLine();
					} else if ("p".equals(node.getName())) {
						addParagraph((Element) node);
					} else if ("s3".equals(node.getName())) {
						addNewLine();
						addBoldText(getNormalizedText(node.valueOf("@title")));
						addParagraph((Element) node);
					}
					break;
				}
			}
		}

		/**
		 * Line separators inside the text are counted so that later bullet spans still land on the
		 * right lines.
		 */
		protected void addNormalText(String text) {
			Fragment fragment = new Fragment(text, null);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}
	
		private void addBoldText(String text) {
			// The range starts at currentOffset before it is advanced, so it covers exactly this
			// fragment.
			StyleRange styleRange = new StyleRange(currentOffset, text.length(), null, null, SWT.BOLD);
			Fragment fragment = new Fragment(text, styleRange);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}
	
		private void addItalicText(String text) {
			StyleRange styleRange = new StyleRange(currentOffset, text.length(), null, null, SWT.ITALIC);
			Fragment fragment = new Fragment(text, styleRange);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}
	
		private void addBulletList(Element ul) {
			addNewLine();
			int startLineIndex = currentLineIndex;
			for (Iterator<?> i = ul.elementIterator("li"); i.hasNext();) {
				Element item = (Element) i.next();
				for (Iterator<?> j = item.nodeIterator(); j.hasNext();) {
					Node node = (Node) j.next();
					switch (node.getNodeType()) {
					case Node.TEXT_NODE:
						addNormalText(getNormalizedText(node.getText()));
						break;
					case Node.ELEMENT_NODE:
						if ("b".equals(node.getName())) {
							addBoldText(getNormalizedText(node.getText()));
						} else if ("code".equals(node.getName())) {
							addBoldText(getNormalizedText(node.getText()));
						} else if ("i".equals(node.getName())) {
							addItalicText(getNormalizedText(node.getText()));
						} else if ("a".equals(node.getName())) {
							addNormalText(getNormalizedText(node.getText()));
						} else if ("br".equals(node.getName())) {
							addNewLine();
						} 
						break;
					}
				}
				addNewLine();
			}
			bulletIndices.add(new BulletIndices(startLineIndex, currentLineIndex - startLineIndex));
		}
	
		/**
		 * The separator is added only when something was already emitted, so a description that
		 * opens with p does not start with an empty line.
		 */
		private void addParagraph(Element p) {
			if (!fragments.isEmpty()) {
				addNewLine();
			}
			processDescription(p);
		}
	
		protected void addNewLine() {
			String text = SystemUtils.LINE_SEPARATOR;
			Fragment fragment = new Fragment(text, null);
			fragments.add(fragment);
			currentOffset += text.length();
			currentLineIndex += fragment.getLineSeparatorCount();
		}
	
		/**
		 * The bold range includes the trailing separator. Callers in this class pass a null font,
		 * which keeps the StyledText's own font, and no underline.
		 */
		protected void addTitle(String title, Font font, boolean underline) {
			String text = title + SystemUtils.LINE_SEPARATOR;
			StyleRange styleRange = new StyleRange(currentOffset, text.length(), null, null, SWT.BOLD);
			styleRange.font = font;
			styleRange.underline = underline;
			Fragment fragment = new Fragment(text, styleRange);
			fragments.add(fragment);
			currentLineIndex += fragment.getLineSeparatorCount();
			currentOffset += text.length();
		}
	}

	/**
	 * Emits the description, then, if there are properties, an empty line, an intro sentence, and
	 * each property's label line followed by its description.
	 */
	private static final class TopPluginProcessor extends AbstractReferenceProcessor {
		
		public TopPluginProcessor(ITopPluginType<?,?,?> type) {
			Element doc = parseText(type.getDescription());
			processDescription(doc);
			if (!type.getProperties().isEmpty()) {
				// Two separators end the current line and leave one empty line before the intro.
				addNewLine();
				addNewLine();
				addNormalText("The specific properties of the " + type.getLabel() + " are: ");
				for (IPluginProperty<?> prop : type.getProperties()) {
					addNewLine();
					addTitle(prop.getLabel(), null, false);
					doc = parseText(prop.getDescription());
					processDescription(doc);
				}
			}
		}
	}

	/**
	 * Separators go only between entries. A type with no inputs yields an empty list, and show
	 * then skips the section.
	 */
	private static final class InputProcessor extends AbstractReferenceProcessor{
		
		public InputProcessor(ITopPluginType<?, ?, ?> type) {
			boolean first = true;
			for(IInputDescription descr : type.getInputDescriptions()) {
				if(first) first = false;
				else addNewLine();
				addTitle(descr.getName(), null, false);
				Element doc = parseText(descr.getDescription());
				processDescription(doc);
			}
		}
	}

	/**
	 * A null or blank bean description yields no fragments, so show omits the State Object
	 * section.
	 */
	private static final class BeanProcessor extends AbstractReferenceProcessor{
		
		public BeanProcessor(IComponentType type) {
			String beanDescr = type.getBeanDescription();
			if(!StringUtils.isBlank(beanDescr)) {
				Element doc = parseText(StringUtils.trimToEmpty(beanDescr));
				processDescription(doc);
			}
		}
	}

	private static final class OutputProcessor extends AbstractReferenceProcessor{
		
		public OutputProcessor(ITopPluginType<?, ?, ?> type) {
			boolean first = true;
			for(IOutputDescription descr : type.getOutputDescriptions()) {
				if(first) first = false;
				else addNewLine();
				addTitle(descr.getName(), null, false);
				Element doc = parseText(descr.getDescription());
				processDescription(doc);
			}
		}
	}

	/**
	 * Like TopPluginProcessor, but property labels get a "- " prefix, and properties of
	 * conditional expressions are not listed.
	 */
	private static final class SubElementProcessor extends AbstractReferenceProcessor{
		
		public SubElementProcessor(ISubPluginType<?,?,?,?> subType) {
			Element doc = parseText(subType.getDescription());
			processDescription(doc);
			if (!(subType instanceof IConditionalExpression) && !subType.getProperties().isEmpty()) {
				addNewLine();
				addNewLine();
				addNormalText("The specific properties of the " + subType.getLabel() + " are: ");
				for (IPluginProperty<?> prop : subType.getProperties()) {
					addNewLine();
					addTitle("- " + prop.getLabel(), null, false);
					doc = parseText(prop.getDescription());
					processDescription(doc);
				}
			}
		}
	}

	/**
	 * Same layout as SubElementProcessor, with no conditional-expression exception.
	 */
	private static final class ServiceDataProviderProcessor extends AbstractReferenceProcessor{
		
		public ServiceDataProviderProcessor(IServiceDataProviderType<?,?,?> serviceDataProviderType) {
			Element doc = parseText(serviceDataProviderType.getDescription());
			processDescription(doc);
			if (!serviceDataProviderType.getProperties().isEmpty()) {
				addNewLine();
				addNewLine();
				addNormalText("The specific properties of the " + serviceDataProviderType.getLabel() + " are: ");
				for (IPluginProperty<?> prop : serviceDataProviderType.getProperties()) {
					addNewLine();
					addTitle("- " + prop.getLabel(), null, false);
					doc = parseText(prop.getDescription());
					processDescription(doc);
				}
			}
		}
	}

	/**
	 * Each list or map entry is the complete output of one processor. Map lookups depend on the
	 * key types' equals and hashCode.
	 */
	private final ITopPluginType<?, ?, ?> fTopPluginType;
	private final List<Fragment> fFragments;
	private final List<Fragment> fInputFragments; 
	private final List<Fragment> fOutputFragments;
	private final List<Fragment> fBeanFragments;
	private final Map<ISubPluginType<?, ?, ?, ?>, List<Fragment>> fSubElementFragments;
	private final Map<IServiceDataProviderType<?, ?, ?>, List<Fragment>> fServiceDataProviderFragments;
	private final List<BulletIndices> fBulletIndices;
	private final List<BulletIndices> fInputBulletIndices;
	private final List<BulletIndices> fOutputBulletIndices;
	private final List<BulletIndices> fBeanBulletIndices;
	private final Map<ISubPluginType<?, ?, ?, ?>, List<BulletIndices>> fSubElementBulletIndices;
	private final Map<IServiceDataProviderType<?, ?, ?>, List<BulletIndices>> fServiceDataProviderBulletIndices;
	
	/**
	 * The maps must exist before processSubUnits and processServiceDataProviders run, since both
	 * fill them.
	 */
	public PluginElementReferenceDocument(ITopPluginType<?,?,?> type, Font titleFont) {
		fTopPluginType = type;

		TopPluginProcessor processor = new TopPluginProcessor(type);
		fFragments = processor.getFragments();
		fBulletIndices = processor.getBulletIndices();

		InputProcessor inputProcessor = new InputProcessor(type);
		fInputFragments = inputProcessor.getFragments();
		fInputBulletIndices = inputProcessor.getBulletIndices();
		
		OutputProcessor outputProcessor = new OutputProcessor(type);
		fOutputFragments = outputProcessor.getFragments();
		fOutputBulletIndices = outputProcessor.getBulletIndices();
		
		if(type instanceof IComponentType){
			BeanProcessor beanProcessor = new BeanProcessor((IComponentType) type);
			fBeanFragments = beanProcessor.getFragments();
			fBeanBulletIndices = beanProcessor.getBulletIndices();
		}
		else {
			fBeanFragments = Collections.emptyList();
			fBeanBulletIndices = Collections.emptyList();
		}

		fSubElementFragments = Maps.newHashMap();
		fServiceDataProviderFragments = Maps.newHashMap();
		fSubElementBulletIndices  = Maps.newHashMap();
		fServiceDataProviderBulletIndices = Maps.newHashMap();
		
		processSubUnits(type);
		processServiceDataProviders(type);
	}

	private void processServiceDataProviders(ITopPluginType<?, ?, ?> type) {
		for(IServiceDataProviderType<?,?,?> serviceDataProviderType : type.getServiceDataProviderTypes()) {
			ServiceDataProviderProcessor serviceDataProviderProcessor = new ServiceDataProviderProcessor(serviceDataProviderType);
			fServiceDataProviderFragments.put(serviceDataProviderType, serviceDataProviderProcessor.getFragments());
			fServiceDataProviderBulletIndices.put(serviceDataProviderType, serviceDataProviderProcessor.getBulletIndices());
		}
	}

	/**
	 * Walks depth-first and does not descend into conditional expressions. createSubUnitItems
	 * follows the same rule, so every sub type it looks up has an entry here. A type reached twice
	 * overwrites its entry.
	 */
	private void processSubUnits(IPluginPropertyHolder<?, ?, ?> propHolder) {
		for(ISubPluginType<?,?,?,?> subType : propHolder.getSubPluginTypes()){
			SubElementProcessor subElementProcessor = new SubElementProcessor(subType);
			fSubElementFragments.put(subType, subElementProcessor.getFragments());
			fSubElementBulletIndices.put(subType, subElementProcessor.getBulletIndices());
			if(!(subType instanceof IConditionalExpression))
				processSubUnits(subType);
		}
	}
	
	/**
	 * Removes the previous items and their content composites, skipping controls already disposed,
	 * before building the new set.
	 */
	public void show(final ExpandBar expandBar) {
		for (ExpandItem item : expandBar.getItems()) {
			item.dispose();
		}
		for (Control control : expandBar.getChildren()) {
			if (!control.isDisposed()) {
				control.dispose();
			}
		}

		// Section numbering: the top type is "1", its sub units are "1.1", "1.1.1" and so on, and
		// service data providers are "2.1", "2.2"; no item is titled "2" itself.
		createItem(
				expandBar, 
				Integer.toString(1) + ' ' + fTopPluginType.getLabel(), 
				fTopPluginType.getSmallIcon(), 
				fFragments,
				fBulletIndices);
		createSubUnitItems(expandBar, "1.", fTopPluginType, 0);
		createServiceDataProviderItems(expandBar, "2.", fTopPluginType, 0);
		
		// Starts after the numbers already taken, so the first optional section follows the service
		// data providers. Sections with no fragments are skipped without using a number.
		int itemIndex = fTopPluginType.getServiceDataProviderTypes().isEmpty() ? 1 : 2;
		// Example: with providers, inputs, no outputs and a bean description, the items are "3
		// Input Parameters" and "4 State Object"; without providers, inputs would be "2".
		if (!fInputFragments.isEmpty()) {
			itemIndex++;
			createItem(
					expandBar, 
					Integer.toString(itemIndex) + ' ' + "Input Parameters", 
					ComponentsImages.INPUT_PARAMS.get(),  
					fInputFragments,
					fInputBulletIndices);
		}
		
		if (!fOutputFragments.isEmpty()) {
			itemIndex++;
			createItem(
					expandBar, 
					Integer.toString(itemIndex) + ' ' + "Output Parameters", 
					ComponentsImages.OUTPUT_PARAMS.get(), 
					fOutputFragments,
					fOutputBulletIndices);
		}
		
		if (!fBeanFragments.isEmpty()) {
			itemIndex++;
			createItem(
					expandBar, 
					Integer.toString(itemIndex) + ' ' + "State Object", 
					JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.classf_obj.gif"),  
					fBeanFragments,
					fBeanBulletIndices);
		}
		
	}

	/**
	 * Providers are numbered from 1 under the given prefix, in the same order the constructor
	 * processed them, so each lookup finds its fragments.
	 */
	private void createServiceDataProviderItems(ExpandBar expandBar, String prefix, ITopPluginType<?, ?, ?> type,
			int depth) {

		int i = 1;
		for (IServiceDataProviderType<?,?,?> serviceDataProviderType : type.getServiceDataProviderTypes()) {
			createItem(
					expandBar,  
					prefix + i + ' ' + serviceDataProviderType.getLabel(), 
					serviceDataProviderType.getIcon(), 
					fServiceDataProviderFragments.get(serviceDataProviderType), 
					fServiceDataProviderBulletIndices.get(serviceDataProviderType));
			i++;
		}
		
	}

	/**
	 * Pre-order, so a unit's children appear directly below it in the bar. The child prefix
	 * extends the parent's number: the first child of "1.1 A" is titled "1.1.1".
	 */
	private void createSubUnitItems(ExpandBar expandBar, String prefix, IPluginPropertyHolder<?, ?, ?> propHolder, int depth) {
		int i = 1;
		for (ISubPluginType<?, ?, ?, ?> subUnitType : propHolder.getSubPluginTypes()) {
			createItem(
					expandBar, 
					prefix + i + ' ' + subUnitType.getLabel(),  
					subUnitType.getIcon(), 
					fSubElementFragments.get(subUnitType), 
					fSubElementBulletIndices.get(subUnitType));
			if (!(subUnitType instanceof IConditionalExpression)) {
				createSubUnitItems(expandBar, prefix + i + '.', subUnitType, depth + 1);
			}
			i++;
		}
		
	}
	
	/**
	 * Builds one expandable item whose control is a padded composite holding a read-only wrapping
	 * StyledText filled from the given fragments and bullet spans.
	 */
	private ExpandItem createItem(final ExpandBar expandBar, String titleText, Image titleIcon, List<Fragment> fragments, List<BulletIndices> bulletIndices) {
		final ExpandItem item = new ExpandItem(expandBar, SWT.NONE);
		item.setText(titleText);
		item.setImage(titleIcon);

		final Composite comp = new Composite(expandBar, SWT.NONE);
		comp.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}

			// Wrapped text height depends on width, so the item height is recomputed from the
			// composite's preferred height at its current client width each time it is resized.
			public void controlResized(ControlEvent e) {
				comp.layout();
				item.setHeight(comp.computeSize(comp.getClientArea().width, SWT.DEFAULT).y);
			}
		});
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 5;
		layout.marginWidth = 5;

		comp.setLayout(layout);
		StyledText styledText = new StyledText(comp, SWT.WRAP);
		styledText.setEditable(false);
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Matching the background lets the 5-pixel margins blend with the text area.
		comp.setBackground(styledText.getBackground());

		// Text is joined in fragment order; the style offsets were computed against this same
		// order, so both loops must walk the same list.
		StringBuffer buffer = new StringBuffer();
		for (Fragment fragment : fragments) {
			buffer.append(fragment.text);
		}
		styledText.setText(buffer.toString());
		List<StyleRange> styleRanges = new ArrayList<StyleRange>();
		for (Fragment fragment : fragments) {
			if (fragment.styleRange != null) {
				styleRanges.add(fragment.styleRange);
			}
		}
		// The ranges come out in increasing, non-overlapping offset order because fragments were
		// emitted one after another, as setStyleRanges requires.
		styledText.setStyleRanges(styleRanges.toArray(EMPTY_STYLE_RANGE_ARRAY));

		for (BulletIndices bulletIndex : bulletIndices) {
			StyleRange styleRange = new StyleRange();
			// The glyph width reserves 40 pixels of indentation on each bulleted line for the
			// bullet.
			styleRange.metrics = new GlyphMetrics(0, 0, 40);
			Bullet bullet = new Bullet(styleRange);
			styledText.setLineBullet(bulletIndex.startLine, bulletIndex.lineCount, bullet);
		}

		item.setControl(comp);
		return item;
	}
	
	
}
