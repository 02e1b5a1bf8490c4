/*
 * Builds the details side of an Eclipse Forms master-details block for a selected remote store
 * element. The page is a single "Properties" section whose two-column grid holds label and widget
 * rows, all bound through one shared WidgetModelBinder, followed by an area of action links.
 * createContents must run first: it creates the binder, the section and the actions area, then
 * asks the concrete subclass to fill each SectionType in enum order. On a new selection from the
 * hierarchy part, selectionChanged stores the element in currentStoreElem, rebinds every widget,
 * sets the rejection message for the status field and rebuilds the action links. The download,
 * view and enabler code read currentStoreElem when they run, so they act on the element selected
 * last.
 */
package com.cyderex.ide.store.ui.editors;

import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.operations.VoidOperationWithProgress;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.HyperlinkBuilder;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.ide.store.core.StoreBinaryData;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IDescription;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IReleaseNotes;
import com.cyderex.ide.store.core.model.IStoreElement;
import com.cyderex.ide.store.core.model.ITempDescription;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.dialogs.DescriptionDialog;
import com.cyderex.ide.store.ui.dialogs.ImageDataDialog;
import com.cyderex.ide.store.ui.viewers.StoreViewers;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.ModelPredicates;
import com.cyderex.mf.ui.widgets.HyperlinkModelBinding;
import com.cyderex.mf.ui.widgets.IWidgetModelBindingEnabler;
import com.cyderex.mf.ui.widgets.TextModelBinding;
import com.cyderex.mf.ui.widgets.WidgetModelBinder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Subclasses choose which rows appear in each SectionType and which actions become links; this
 * base class owns the layout, the binding and the download and dialog behaviour shared by both.
 */
abstract class RemoteStoreElementDetailsFormPart<T extends IStoreElement> extends AbstractFormPart
		implements IDetailsPage {
	
	/**
	 * Its client composite is the grid that every row and separator is added to, so addProperties
	 * and addLabel depend on createSection having set it.
	 */
	protected Section section;

	/**
	 * Holds one composite per action link; selectionChanged disposes all of them and has
	 * refreshActions recreate them.
	 */
	protected Composite actionsArea;

	/**
	 * Every bound widget registers here, so one unbindAll, rebindAll and refreshAll on selection
	 * change updates all rows together.
	 */
	private WidgetModelBinder binder;

	/**
	 * The order of the constants sets the order in which createContents asks subclasses to add
	 * rows, so reordering them moves the groups on screen.
	 */
	private enum SectionType {
		PROPERTIES, STATUS, ADDITIONAL_INFORMATION;
	}

	/**
	 * One instance is shared by every edit-status field; its message is replaced on each
	 * selection, so the error decoration follows the current element.
	 */
	private RejectValidator rejectValidator = new RejectValidator();

	/**
	 * Element selected last in the hierarchy part, or null when the first selected object is not a
	 * store element; link handlers and TextPropertyEnabler read it when they run.
	 */
	private IStoreElement currentStoreElem;

	public void createContents(Composite parent) {
		// The binder has to exist before addProperties runs, because each add*Property call
		// registers its widget with it.
		binder = new WidgetModelBinder(true);

		GridLayoutFactory.swtDefaults().margins(0, 0).extendedMargins(3, 0, 0, 0).applyTo(parent);

		section = createSection(parent);

		// Rows are appended in SectionType order to the grid made by createSection.
		for (SectionType sectionType : SectionType.values()) {
			addProperties(sectionType);
		}

		addSectionSeparator();

		Composite mainArea = (Composite) section.getClient();
		// Action links get their own composite spanning both columns, so they can be disposed and
		// rebuilt without touching the bound rows.
		actionsArea = getToolkit().createComposite(mainArea);

		GridDataFactory.fillDefaults().grab(false, false).span(2, 1).applyTo(actionsArea);

		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(actionsArea);
	}

	private Section createSection(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();

		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED);
		section.setText("Properties");

		GridDataFactory.fillDefaults().grab(true, false).applyTo(section);

		Composite mainArea = toolkit.createComposite(section);
		section.setClient(mainArea);

		toolkit.paintBordersFor(mainArea);

		// Column one holds property labels and column two the bound widget, so each row adds two
		// controls or one control spanning both columns.
		GridLayoutFactory.swtDefaults() //
				.margins(0, 0) //
				.numColumns(2) //
				.equalWidth(false) //
				.applyTo(mainArea);

		return section;
	}

	/**
	 * Only selections from a RemoteHierarchyPart are handled. Bindings are dropped before the new
	 * element is stored, the reject message is set before refreshAll refreshes the widgets, and
	 * old links are disposed before refreshActions adds new ones.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		if (part instanceof RemoteHierarchyPart) {

			// Reset model bindings:
			binder.unbindAll();
			IStoreElement elem = Objects2.as(Selections.getFirstElement(selection), IStoreElement.class);
			currentStoreElem = elem;
			// Clearing first means an element that is not rejected shows no error message.
			rejectValidator.update(null);
			if (elem != null) {
				if (elem instanceof IItem) {
					IItem item = (IItem) elem;
					if (item.getEditStatus() == IItem.EditStatus.REJECTED) {
						// The rejection reason is wrapped with width 60 before it becomes the
						// validator's message.
						rejectValidator.update(Strings2.wrap(item.getRejectionReason(), 60, false));
					}
				} else if (elem instanceof IVersion) {
					IVersion version = (IVersion) elem;
					if (version.getEditStatus() == IVersion.EditStatus.REJECTED) {
						rejectValidator.update(Strings2.wrap(version.getRejectionReason(), 60, false));
					}
				}
				// With a null element the widgets stay unbound and only refreshAll runs.
				binder.rebindAll(elem);
			}
			binder.refreshAll();

			// Reset dynamic action links:
			for (Control child : actionsArea.getChildren()) {
				// Disposing a link composite fires the dispose listener added in addActionLink,
				// which releases that link's action image.
				child.dispose();
			}
			refreshActions((RemoteHierarchyPart) part);
			// Laying out with both flags set recomputes sizes down the tree, so the new links get
			// space.
			actionsArea.layout(true, true);
		}
	}

	/**
	 * Called once per SectionType during createContents; implementations add rows to the section's
	 * client or to a nested composite.
	 */
	protected abstract void addProperties(SectionType sectionType);

	/**
	 * Called after actionsArea has been emptied; implementations add their links through
	 * addActionLink.
	 */
	protected abstract void refreshActions(RemoteHierarchyPart hierarchyPart);

	/**
	 * The IItem class as key gives an item page, and an IItem.ResourceType value gives a version
	 * page set up for that type; any other key gets null.
	 */
	public static IDetailsPage newPage(Object key, RemoteMasterDetailsBlock masterDetailsBlock) {
		if (key == IItem.class) {
			return new ItemDetailsFormPart();
		}
		if (key instanceof IItem.ResourceType) {
			return new VersionDetailsFormPart((IItem.ResourceType) key);
		}
		return null;
	}

	protected void addLabel(SectionType sectionType) {
		// Each group starts with a separator, followed by a title label spanning both columns and
		// indented 5 pixels from the separator.
		addSectionSeparator();
		Composite mainArea = (Composite) section.getClient();
		Label label = getToolkit().createLabel(mainArea, Enums2.toString(sectionType, WordFormat.CAPITALIZED_WORDS));

		label.setForeground(getToolkit().getColors().getColor("org.eclipse.ui.forms.TITLE"));
		label.setFont(section.getFont());
		GridDataFactory.swtDefaults() //
				.align(SWT.FILL, SWT.CENTER) //
				.grab(false, false) //
				.span(2, 1) //
				.indent(0, 5) //
				.applyTo(label);
	}

	private Composite addSectionSeparator() {
		Composite mainArea = (Composite) section.getClient();
		Label sep = getToolkit().createSeparator(mainArea, SWT.HORIZONTAL);
		GridDataFactory.swtDefaults() //
				.align(SWT.FILL, SWT.CENTER) //
				.grab(false, false) //
				.span(2, 1) //
				.applyTo(sep);
		return mainArea;
	}

	/**
	 * The toolkit border style is set to none only while the text is created and is restored in
	 * finally, so later widgets keep the toolkit's style even if creation throws.
	 */
	protected final void addStringProperty(Class<? extends IModelProperty> prop, Composite parent) {
		Label label = getToolkit().createLabel(parent, getPropertyLabelText(prop, false));
		label.setForeground(getToolkit().getColors().getColor("org.eclipse.ui.forms.TITLE"));

		int oldStyle = getToolkit().getBorderStyle();
		try {
			getToolkit().setBorderStyle(SWT.NULL);
			Text text = getToolkit().createText(parent, "");
			GridDataFactory.swtDefaults()//
					.align(SWT.FILL, SWT.CENTER) //
					.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0) //
					.grab(true, false) //
					.applyTo(text);

			// Only edit-status fields get the error decoration; it shows rejectValidator's
			// message, which is null unless the selected element is rejected.
			if (prop == IItem.EditStatus.class || prop == IVersion.EditStatus.class) {
				ControlDecorations.addErrorDecoration(text, null, rejectValidator);
			}

			TextModelBinding binding = binder.on(text).property(prop);
			// For properties whose class name contains Temp, the row label is handed to
			// hideDisabled along with the binding.
			if (prop.getSimpleName().contains("Temp")) {
				binding.hideDisabled(label);
			}
			// Bound with no element here; selectionChanged rebinds to each selected element.
			binding.bind(null);
		} finally {
			getToolkit().setBorderStyle(oldStyle);
		}
	}

	/**
	 * Adds a View link that opens ImageDataDialog; ImageDataLinkEnabler enables it only when the
	 * property's string value is not empty.
	 */
	protected final void addImageDataProperty(final Class<? extends IModelProperty> prop, Composite parent) {
		Label label = getToolkit().createLabel(parent, getPropertyLabelText(prop, false));

		label.setForeground(getToolkit().getColors().getColor("org.eclipse.ui.forms.TITLE"));

		final Hyperlink link = getToolkit().createHyperlink(parent, "View", SWT.NONE);
		link.setUnderlined(true);

		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// The link's data is read at click time and cast to String.
				new ImageDataDialog(Workbenches.getActiveShell(), (String) link.getData()).open();
			}
		});

		GridDataFactory.swtDefaults()//
				.align(SWT.BEGINNING, SWT.CENTER) //
				.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0) //
				.grab(false, false) //
				.applyTo(link);

		HyperlinkModelBinding binding = binder.on(link) //
				.property(prop) //
				.enabler(new ImageDataLinkEnabler(prop)); //
		if (prop.getSimpleName().contains("Temp")) {
			binding.hideDisabled(label);
		}
		binding.bind(null);
	}

	protected final void addDownloadProperty(final Class<? extends IModelProperty> prop, Composite parent) {
		addDownloadProperty(prop, getPropertyLabelText(prop, false), parent);
	}

	/**
	 * DownloadLinkEnabler enables the link only when the property's string value is exactly
	 * "true".
	 */
	protected final void addDownloadProperty(final Class<? extends IModelProperty> prop, String labelText,
			Composite parent) {
		Label label = getToolkit().createLabel(parent, labelText);

		label.setForeground(getToolkit().getColors().getColor("org.eclipse.ui.forms.TITLE"));

		final Hyperlink link = getToolkit().createHyperlink(parent, "Download", SWT.NONE);
		link.setUnderlined(true);

		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				FileDialog dialog = new FileDialog(Workbenches.getActiveShell(), SWT.SAVE | SWT.SHEET);
				// A file name is suggested only for the known screenshot and version binary
				// properties; any other prop leaves the dialog's name empty.
				String fileName = null;
				if (currentStoreElem instanceof IItem) {
					IItem item = (IItem) currentStoreElem;
					if (prop == IItem.Screenshots.class) {
						// For an item whose pending name is Widget, this suggests
						// Widget_Screenshots.zip.
						fileName = getItemName(item) + "_Screenshots.zip";
					} else if (prop == IItem.TempScreenshots.class) {
						fileName = getItemName(item) + "_PendingScreenshots.zip";
					}
				} else if (currentStoreElem instanceof IVersion) {
					IVersion version = (IVersion) currentStoreElem;
					if (prop == IVersion.Binary.class) {
						// For item Widget and version 1.2 this gives Widget_1.2.zip; the three
						// extra binaries add the property's simple name, as in
						// Widget_1.2_Templates.zip.
						fileName = String.format("%s_%s.zip", getItemName(version.getItem()), version.getName());
					} else if (prop == IVersion.Templates.class ||
							prop == IVersion.SampleProject.class ||
							prop == IVersion.StyleProject.class) {
						fileName = String.format("%s_%s_%s.zip", getItemName(version.getItem()), version.getName(), prop.getSimpleName());
					}
				}
				if (fileName != null) {
					dialog.setFileName(fileName);
				}
				dialog.setFilterExtensions(new String[] { "*.zip" });
				dialog.setText("Save Zip File");
				String selectedFileName = dialog.open();
				if (selectedFileName != null) {
					File file = new File(selectedFileName);
					// An existing path is overwritten only if it is a regular file and the user
					// agrees; for a directory, or on refusal, nothing is downloaded.
					if (file.exists()) {
						if (file.isFile() && MessageDialog.openQuestion(Workbenches.getActiveShell(), "Question",
								"Target file already exists. Would you like to overwrite it?")) {
							download(file, prop);
						}
					} else {
						download(file, prop);
					}
				}
			}

			// The pending name wins; an empty pending name falls back to the item's label from the
			// store viewers.
			private String getItemName(IItem item) {
				String name = item.getTempName();
				if (!name.equals("")) {
					return name;
				}
				return StoreViewers.LABEL_PROVIDER.getText(item);
			}
		});

		GridDataFactory.swtDefaults()//
				.align(SWT.BEGINNING, SWT.CENTER) //
				.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0) //
				.grab(false, false) //
				.applyTo(link);

		HyperlinkModelBinding binding = binder.on(link) //
				.property(prop) //
				.enabler(new DownloadLinkEnabler(prop));
		if (prop.getSimpleName().contains("Temp")) {
			binding.hideDisabled(label);
		}
		binding.bind(null);
	}

	/**
	 * The StoreCore getter is chosen by prop and called only when currentStoreElem has the
	 * matching type; any other pairing leaves data null and writes nothing. The task is started
	 * with -1 as an unknown amount of work.
	 */
	private void download(final File file, final Class<? extends IModelProperty> prop) {
		IOperationWithProgress<Void> op = new VoidOperationWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Downloading", -1);
				try {
					StoreBinaryData data = null;
					if (prop == IItem.Screenshots.class) {
						if (currentStoreElem instanceof IItem) {
							data = StoreCore.getDefault().getScreenshotsBinary((IItem) currentStoreElem);
						}
					} else if (prop == IItem.TempScreenshots.class) {
						if (currentStoreElem instanceof IItem) {
							data = StoreCore.getDefault().getTempScreenshotsBinary((IItem) currentStoreElem);
						}
					} else if (prop == IVersion.Binary.class) {
						if (currentStoreElem instanceof IVersion) {
							data = StoreCore.getDefault().getBinary((IVersion) currentStoreElem);
						}
					} else if (prop == IVersion.Templates.class) {
						if (currentStoreElem instanceof IVersion) {
							data = StoreCore.getDefault().getTemplatesBinary((IVersion) currentStoreElem);
						}
					} else if (prop == IVersion.SampleProject.class) {
						if (currentStoreElem instanceof IVersion) {
							data = StoreCore.getDefault().getSampleProjectBinary((IVersion) currentStoreElem);
						}
					} else if (prop == IVersion.StyleProject.class) {
						if (currentStoreElem instanceof IVersion) {
							data = StoreCore.getDefault().getStyleProjectBinary((IVersion) currentStoreElem);
						}
					}
	
					// Cancellation is checked once, after the fetch, so a fetch that was cancelled
					// writes nothing.
					if (data != null && !monitor.isCanceled()) {
						data.write(Files.asByteSink(file));
					}
				} catch (StoreException e) {
					throw new InvocationTargetException(e);
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				} finally {
					// done runs on every path, including failures.
					monitor.done();
				}
			}
		};
		OperationRunner.runWithDialog(op, Workbenches.getActiveShell());
	}

	/**
	 * Adds a View link for a child text element such as a description. The binding needs a model
	 * property, which fakeProp supplies; enablement comes from TextPropertyEnabler instead.
	 */
	protected final void addTextProperty(final Class<? extends IStoreElement> textType, final Class<? extends IModelProperty> fakeProp, Composite parent) {
		final String title = getPropertyLabelText(textType);
		Label label = getToolkit().createLabel(parent, title);

		label.setForeground(getToolkit().getColors().getColor("org.eclipse.ui.forms.TITLE"));

		final Hyperlink link = getToolkit().createHyperlink(parent, "View", SWT.NONE);
		link.setUnderlined(true);

		link.addHyperlinkListener(new HyperlinkAdapter() {
			@SuppressWarnings("unchecked") 
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Finds the first child of the current element whose public type is textType, or
				// null; a missing child opens the dialog with empty text.
				IModelElement textElem = Iterables
						.find(currentStoreElem.select("*"), ModelPredicates.isPublicType(textType), null);
				if (textElem != null) {
					new DescriptionDialog(Workbenches.getActiveShell(), title, textElem.getText()).open();
				} else {
					new DescriptionDialog(Workbenches.getActiveShell(), title, "").open();
				}
			}
		});

		GridDataFactory.swtDefaults()//
				.align(SWT.BEGINNING, SWT.CENTER) //
				.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0) //
				.grab(false, false) //
				.applyTo(link);

		HyperlinkModelBinding binding = binder.on(link)//
				.property(fakeProp)//
				.enabler(new TextPropertyEnabler(textType)); //
		if (textType.getSimpleName().contains("Temp")) {
			binding.hideDisabled(label);
		}
		binding.bind(null);
	}

	/**
	 * Non-static so it can read currentStoreElem; the lookup runs on the selected element rather
	 * than on the elem argument.
	 */
	final private class TextPropertyEnabler implements IWidgetModelBindingEnabler {
		private Class<? extends IStoreElement> textType;

		public TextPropertyEnabler(Class<? extends IStoreElement> textType) {
			this.textType = textType;
		}

		public boolean isEnabled(IModelElement elem) {
			
			@SuppressWarnings("unchecked")
			IModelElement textElem = Iterables
					.find(currentStoreElem.select("*"), ModelPredicates.isPublicType(textType), null);
			// No matching child, or a child with empty text, keeps the link disabled.
			if (textElem == null)
				return false;
			return !textElem.getText().equals("");
		}
	}

	final static private class ImageDataLinkEnabler implements IWidgetModelBindingEnabler {
		private Class<? extends IModelProperty> prop;

		public ImageDataLinkEnabler(Class<? extends IModelProperty> prop) {
			this.prop = prop;
		}

		public boolean isEnabled(IModelElement elem) {
			return !elem.getStringValue(prop).equals("");
		}
	}

	final static private class DownloadLinkEnabler implements IWidgetModelBindingEnabler {
		private Class<? extends IModelProperty> prop;

		public DownloadLinkEnabler(Class<? extends IModelProperty> prop) {
			this.prop = prop;
		}

		public boolean isEnabled(IModelElement elem) {
			return elem.getStringValue(prop).equals("true");
		}
	}

	/**
	 * The version range and image properties have fixed labels; other properties turn their class
	 * name into words. mandatory adds an asterisk before the colon, and a label starting "Temp "
	 * becomes pending, so "Temp Icon:" ends up as "Pending Icon:".
	 */
	protected final String getPropertyLabelText(Class<? extends IModelProperty> prop, boolean mandatory) {
		
		if (prop == IVersion.MinVersion.class) {
			return "From CydeRex Version (Included):";
		}

		if (prop == IVersion.MaxVersion.class) {
			return "To CydeRex Version (Excluded):";
		}

		StringBuilder strBuilder = new StringBuilder();

		if (prop == IItem.ImageData.class) {
			strBuilder.append("Icon");
		} else if (prop == IItem.TempImageData.class) {
			strBuilder.append("Temp Icon");
		} else if (prop == IItem.ThumbnailData.class) {
			strBuilder.append("Thumbnail");
		} else if (prop == IItem.TempThumbnailData.class) {
			strBuilder.append("Temp Thumbnail");
		} else {
			strBuilder.append(WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, prop.getSimpleName()));
		}

		if (mandatory) {
			strBuilder.append('*');
		}

		strBuilder.append(':');

		// replace a leading 'Temp' by 'Pending'
		if (strBuilder.toString().startsWith("Temp ")) {
			// Indices 0 to 4 cover the word Temp only, so the space after it is kept.
			strBuilder.replace(0, 4, "Pending");
		}

		return strBuilder.toString();
	}

	/**
	 * The first character of the simple name is dropped before conversion, so IReleaseNotes is
	 * converted from ReleaseNotes; unlike the property overload, no colon is appended.
	 */
	protected final String getPropertyLabelText(Class<? extends IStoreElement> type) {

		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append(WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, type.getSimpleName().substring(1)));

		// replace a leading 'Temp' by 'Pending'
		if (strBuilder.toString().startsWith("Temp ")) {
			strBuilder.replace(0, 4, "Pending");
		}

		return strBuilder.toString();
	}

	/**
	 * Each link gets its own two-column composite holding an image label and the hyperlink that
	 * runs the action. Actions without an image use the transparent common image, which is not
	 * disposed here, so their text lines up with the others.
	 */
	protected void addActionLink(final IAction action) {
		Composite linkArea = new Composite(actionsArea, SWT.NONE);
		GridDataFactory.swtDefaults() //
				.grab(true, false) //
				.applyTo(linkArea);

		GridLayoutFactory.fillDefaults() //
				.numColumns(2) //
				.margins(10, 3) //
				.equalWidth(false) //
				.applyTo(linkArea);

		Image img = null;
		ImageDescriptor imgDescr = action.getImageDescriptor();
		if (imgDescr != null) {
			// This image belongs to the link; the listener below disposes it together with the
			// link composite when selectionChanged clears actionsArea.
			Image actionImg = action.getImageDescriptor().createImage();
			img = actionImg;
			linkArea.addDisposeListener(new DisposeListener() {

				public void widgetDisposed(DisposeEvent e) {
					if (actionImg != null && !actionImg.isDisposed()) {
						actionImg.dispose();
					}
				}
			});
		} else {
			img = CommonImage.TRANSPARENT.get();
		}

		new LabelBuilder() //
				.image(img) //
				.build(linkArea);

		Hyperlink link = new HyperlinkBuilder().text(action.getText()) //
				.build(linkArea);

		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent event) {
				action.run();
			}
		});

		GridDataFactory.swtDefaults().applyTo(link);
	}

	protected final FormToolkit getToolkit() {
		return getManagedForm().getToolkit();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Dropping the reference stops later handlers from acting on the last selected element.
		currentStoreElem = null;
	}

	/**
	 * isValid ignores the text and returns the stored message, so the decoration mirrors the
	 * reject state rather than the field contents; null means no error.
	 */
	private static final class RejectValidator implements IInputValidator {
		private String errorMessage;

		void update(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public String isValid(String newText) {
			return errorMessage;
		}
	}

	/**
	 * Item page, whose PROPERTIES group pairs each current property with its pending counterpart.
	 */
	static class ItemDetailsFormPart extends RemoteStoreElementDetailsFormPart<IItem> {

		@Override
		protected void addProperties(SectionType sectionType) {
			Composite mainArea = (Composite) section.getClient();
			switch (sectionType) {
			case PROPERTIES:
				// With four columns, each property and the pending one added after it share a row
				// as label, value, label, value.
				Composite 	propsArea = new Composite(mainArea, SWT.NONE);
				GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(propsArea);
				GridLayoutFactory.fillDefaults().numColumns(4).equalWidth(false).applyTo(propsArea);	
				addStringProperty(IItem.Name.class, propsArea);
				addStringProperty(IItem.TempName.class, propsArea);
				addImageDataProperty(IItem.ImageData.class, propsArea);
				addImageDataProperty(IItem.TempImageData.class, propsArea);
				addImageDataProperty(IItem.ThumbnailData.class, propsArea);
				addImageDataProperty(IItem.TempThumbnailData.class, propsArea);
				addDownloadProperty(IItem.Screenshots.class, propsArea);
				addDownloadProperty(IItem.TempScreenshots.class, propsArea);
				addStringProperty(IItem.Tags.class, propsArea);
				addStringProperty(IItem.TempTags.class, propsArea);
				// IItem.Name only serves as the binding property for both description links; their
				// enablement depends on the text child.
				addTextProperty(IDescription.class, IItem.Name.class, propsArea);
				addTextProperty(ITempDescription.class, IItem.Name.class, propsArea);
				break;
			case STATUS:
				addLabel(sectionType);
				addStringProperty(IItem.EditStatus.class, mainArea);
				break;
			case ADDITIONAL_INFORMATION:
				addLabel(sectionType);
				addStringProperty(IItem.Author.class, mainArea);
				addStringProperty(IItem.ResourceType.class, mainArea);
				break;
			}
		}

		@Override
		protected void refreshActions(RemoteHierarchyPart hierarchyPart) {
			// One link is added for each enabled item action the hierarchy part reports.
			for (final IAction action : hierarchyPart.getEnabledItemActions()) {
				addActionLink(action);
			}
		}
	}

	static class VersionDetailsFormPart extends RemoteStoreElementDetailsFormPart<IVersion> {
		/**
		 * Fixed from the page key at construction; it decides which optional binary rows are
		 * added.
		 */
		private IItem.ResourceType resType;

		public VersionDetailsFormPart(IItem.ResourceType resType) {
			this.resType = resType;
		}

		@Override
		protected void addProperties(SectionType sectionType) {
			Composite mainArea = (Composite) section.getClient();
			switch (sectionType) {
			case PROPERTIES:
				addStringProperty(IVersion.Name.class, mainArea);
				// The main binary row is labelled with the resource type in capitalized words plus
				// a colon, not with the property name.
				addDownloadProperty(IVersion.Binary.class,Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS) + ":",mainArea);
				// Each optional binary row is added only when its file type lists this resource
				// type as enabling.
				if (IVersion.BinaryFileType.TEMPLATES.getEnablingResourceTypes().contains(
						resType)) {
					addDownloadProperty(IVersion.Templates.class, mainArea);
				}
				if (IVersion.BinaryFileType.SAMPLE_PROJECT.getEnablingResourceTypes()
						.contains(resType)) {
					addDownloadProperty(IVersion.SampleProject.class, mainArea);
				}
				if (IVersion.BinaryFileType.STYLE_PROJECT.getEnablingResourceTypes()
						.contains(resType)) {
					addDownloadProperty(IVersion.StyleProject.class, mainArea);
				}
				addStringProperty(IVersion.MinVersion.class, mainArea);
				addStringProperty(IVersion.MaxVersion.class, mainArea);
				addTextProperty(IReleaseNotes.class, IVersion.Name.class, mainArea);
				break;
			case STATUS:
				addLabel(sectionType);
				addStringProperty(IVersion.EditStatus.class, mainArea);
				break;
			case ADDITIONAL_INFORMATION:
				addLabel(sectionType);
				addStringProperty(IVersion.UpdateTimestamp.class, mainArea);
				break;
			}
		}

		@Override
		protected void refreshActions(RemoteHierarchyPart hierarchyPart) {
			// Enabled version actions from the hierarchy part become the links for this page.
			for (final IAction action : hierarchyPart.getEnabledVersionActions()) {
				addActionLink(action);
			}
		}
	}
}
