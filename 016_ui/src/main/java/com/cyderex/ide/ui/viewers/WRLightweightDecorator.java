/*
 * Supplies icons, prefix text, suffixes and a text color for workspace resources and model
 * projects shown in viewers, and separately keeps per-tree decoration data with diff overlays. On
 * its first call decorate maps id prefixes read from preferences to element icons. It then gets
 * decoration data for a style project, a unit project or an adapted resource, and layers overlays
 * chosen by whether the Synchronize view shows the CVS model merge participant and by the
 * resource's sync kind. Resource data come first from registered contributors, then, in
 * model-file-based projects, from team labels, Properties.wr files and name prefixes. Images
 * created from descriptors are cached and freed in dispose.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFLightweightDecoratorContributor;
import com.cyderex.commons.mf.ui.viewers.AbstractLightweightDecorator;
import com.cyderex.commons.mf.ui.viewers.MFDecorationData;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRUIPreferenceConstants;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.team.internal.ui.Utils;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ISynchronizeView;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class WRLightweightDecorator extends AbstractLightweightDecorator {
	
	/**
	 * Evaluates to true at runtime; if it were false, doGetProjectDecorationData would return null
	 * and projects, unit projects and style projects would get no decoration.
	 */
	public static final boolean DECORATE_PROJECTS = "".equals("");
	
	/**
	 * Filled once by decorate: keys are the id prefixes read from the preference store, values are
	 * the icon of the matching root public type; a repeated prefix keeps the last type's icon.
	 */
	private final Map<String,ImageDescriptor> idPrefix2imgDescr = new HashMap<String,ImageDescriptor>();
	/**
	 * Owns every image created in doGetDecorationData, keyed by descriptor equality, so each
	 * descriptor yields one image until dispose frees it.
	 */
	private final Map<ImageDescriptor,Image> imageDescriptor2ImageCache = new HashMap<ImageDescriptor,Image>();
	/**
	 * Becomes true once idPrefix2imgDescr is filled, so the preference lookup runs only on the
	 * first decorate call that passes the plugin check.
	 */
	private boolean init = false;

	/**
	 * @return <code>null</code> when unknown
	 */
	private final Boolean isMerging() {
		// Posts the check to the UI thread with asyncExec and polls the shared array every 10 ms;
		// the result is null when the display is disposed, when an error is thrown, or when no
		// answer arrives within the wait.
		try {
			Display display = PlatformUI.getWorkbench().getDisplay();
			if (display.isDisposed()) {
				return null;
			}
			// The one-element array carries the Runnable's answer back to this thread; null means
			// the UI thread has not run it yet.
			final Boolean[] isMerging = new Boolean[1];
			display.asyncExec(new Runnable() {
				public void run() {
					isMerging[0]= computeMerging();
				}

				// Returns false when there is no active page, the Synchronize view is not open,
				// its participant is missing or has another id, or an error occurs (the error is
				// also logged).
				private boolean computeMerging() {
					try {
						IWorkbenchPage workbenchPage = Workbenches.getActivePage();
						if (workbenchPage == null) return false;
						final IViewPart viewPart = workbenchPage.findView("org.eclipse.team.sync.views.SynchronizeView");
						ISynchronizeView synchronizeView= (ISynchronizeView) viewPart;
						if (synchronizeView == null) {
							return false;
						}
						ISynchronizeParticipant participant= synchronizeView.getParticipant();
						if (participant != null && "org.eclipse.team.cvs.ui.modelMergeParticipant".equals(participant.getId())) {
							return true;
						}
					} catch (Throwable exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
						return false;
					}
					return false;
				}
			});

			// wait a little
			long t0 = System.currentTimeMillis();
			while (isMerging[0] == null) {
				Thread.sleep(10);
				// After 5000 ms the loop stops, and isMerging[0] may still be null, which decorate
				// treats as unknown and then adds no image overlay.
				if (System.currentTimeMillis()-t0 > 5000) {
					break;
				}
			}
			return isMerging[0];
		} catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	@Override
	public void dispose() {
		// Only images not yet disposed are freed; clearing the map makes any later lookup create a
		// fresh image.
		for (Image image : imageDescriptor2ImageCache.values()) {
			if (!image.isDisposed()) {
				image.dispose();
			}
		}
		imageDescriptor2ImageCache.clear();
		super.dispose();
	}

	/**
	 * Returns without decorating until MFUIPlugin exists and reports its initialization done, and
	 * whenever the workbench display is disposed.
	 */
	public void decorate(Object element, IDecoration decoration) {
		if (MFUIPlugin.getDefault() == null || !MFUIPlugin.getDefault().isInitDone()) {
			return;
		}
		
		if (!init) { // called only the first time and when the WRUIPlugin is running
			// Builds one preference key per root public type of the "webml" model factory; a key
			// ending in "Project_PREFIX" has that part replaced by "_PREFIX" before the lookup.
			for (Class<? extends IMFRootElement> publicType : MFRegistry.getModelFactory("webml").getRootPublicTypes()) {
				String key = WRUIPreferenceConstants.getPrefixPreferenceName(publicType);
				if (key.endsWith("Project_PREFIX")) {
					key = StringUtils.replace(key, "Project_PREFIX", "_PREFIX");
				}
				String idPrefix = WRUIPlugin.getDefault().getPreferenceStore().getString(key);
				ImageDescriptor imageDescriptor = WebMLElementLabelProvider.INSTANCE.getImageDescriptorByPublicType((Class) publicType);
				idPrefix2imgDescr.put(idPrefix,imageDescriptor);			
			}
			init = true;
		}
		
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display.isDisposed()) {
			return;
		}
			
		MFDecorationData decorationData;
		IResource resource = null;
		// Style and unit projects are tested before resource adaptation; only the resource branch
		// sets resource, which the sync-kind overlay below requires.
		if (element instanceof IStyleProject) {
			decorationData = getDecorationData((IStyleProject)element);
		} else {
			if (element instanceof IUnitProject) {
				decorationData = getDecorationData((IUnitProject)element);	
			} else {
				resource = getResource(element);
				if (resource == null) {
					return;
				}
				decorationData = getDecorationData(resource);
			}
		}
		if (decorationData == null) {
			return;
		}
		
		ImageDescriptor imageDescriptor = decorationData.imageDescriptor;
		IDecorationContext context = decoration.getDecorationContext();
		// Image overlays are added only when the data has a descriptor and the context is a
		// DecorationContext, whose disableReplace property is set to TRUE first.
		if (imageDescriptor != null && context instanceof DecorationContext) {
			DecorationContext decorationContext= (DecorationContext) context;
			decorationContext.putProperty("org.eclipse.jface.viewers.IDecoration.disableReplace", Boolean.TRUE);
			try {
				Image base = decorationData.image;
				Boolean isMerging = isMerging();
				if (isMerging != null) {
					if (isMerging.booleanValue()) {
						// While merging, the base image is wrapped in _TrunckedImage and added in
						// the bottom-left quadrant; no sync overlay is added.
						decoration.addOverlay(new _TrunckedImage(base), IDecoration.BOTTOM_LEFT);
					} else {
						if (resource != null) {
							// Keeps the low four bits: bits 0–1 stay as they are and bits 2–3 are
							// swapped, e.g. 0x9 (8 | 1) becomes 0x5 (4 | 1), while 0x0 and 0xc
							// pass through unchanged.
							int syncInfoKind = MFPlugin.getSyncInfoKind(resource) & 0xf;
							int composite = syncInfoKind & 3;
							int direction = syncInfoKind & 0xc;
							// swap incoming (8) and outgoing (4)
							if (direction == 8) {
								direction = 4;
							} else {
								if (direction == 4) {
									direction = 8;
								}
							}
							syncInfoKind = composite | direction;
							ImageDescriptor overlay = WRDiffImage.getImageDescriptorByKind(syncInfoKind, true);
							WRDiffImage wrDiffImage = new WRDiffImage(base, overlay);
							// Adds the diff image overlay and then the element descriptor with
							// REPLACE; projects reach here with resource null and get neither.
							decoration.addOverlay(wrDiffImage);
							decoration.addOverlay(imageDescriptor, IDecoration.REPLACE);
						}
					}
				}
			} catch (Throwable e) {
				// Any failure in the overlay steps is logged and the element descriptor is added
				// as a plain overlay in the default quadrant.
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
				decoration.addOverlay(imageDescriptor);
			}
		}
		
		// Set text decoration
		String newPrefix = decorationData.getText();
		String suffix = decorationData.getSuffix();
		// Returning here also skips setForegroundColor, so the color applies only when there is a
		// prefix or a suffix.
		if (StringUtils.isBlank(newPrefix) && StringUtils.isBlank(suffix)) {
			return;
		}
		if (!StringUtils.isBlank(newPrefix)) {
			decoration.addPrefix(newPrefix + "  ");
		}
		if (!StringUtils.isBlank(suffix)) {
			decoration.addSuffix("  " + suffix);
		}
		decoration.setForegroundColor(decorationData.getResourceDecoratorColor());
	}
	
	/**
	 * Returns the team label text of an element file in a model-file-based project, or null when
	 * there is none.
	 */
	private static String computeLightweightFileName(IFile file) {
		ITeamLabelManager.TeamLabel teamLabel = getTeamLabel(file);
		if (teamLabel != null) {
			return teamLabel.label;		
		} else {
			return null;
		}
	}
	
	/**
	 * Checked in order: files that are not element files get null, a Properties.wr file gets the
	 * model icon, then the team label icon, then a prefix match; a name matches a prefix only when
	 * the next character is a digit, so with a prefix "ab" the name "ab12" matches but "abc" and
	 * "ab" do not. When several prefixes match, the first in HashMap order wins.
	 */
	private static ImageDescriptor computeLightweightFileImage(IFile file, IResource resource, Map<String,ImageDescriptor> idPrefix2imgDescr) {
		if (!MultiFileProjectSaver.isElementFile(file)) {
			return null;
		}
		if (resource instanceof IFile && "Properties.wr".equals(file.getName())) {
			return WebMLImages.MODEL_WR.getDescriptor();
		}
		ITeamLabelManager.TeamLabel teamLabel = getTeamLabel(file);
		if(teamLabel!=null)
		{
			return teamLabel.getImageDescriptor();
		}

		String name= resource.getName();
		for (String idPrefx : idPrefix2imgDescr.keySet()) {
			int idPrefixLength = idPrefx.length();
			if (name.startsWith(idPrefx) && name.length() > idPrefixLength) {
				char ch= name.charAt(idPrefixLength);
				if (Character.isDigit(ch)) {
					return idPrefix2imgDescr.get(idPrefx);
				}
			}
		}

		return null;
	}

	/**
	 * Only an existing element file inside a model-file-based project gets a label from the team
	 * label manager; every other case returns null.
	 */
	private static ITeamLabelManager.TeamLabel getTeamLabel(IFile file) {
		if (file != null && file.exists()) {
			IProject project= file.getProject();
			if (!CydeRexNatures.isModelFileProjectBased(project)) {
				return null;
			}
			if (MultiFileProjectSaver.isElementFile(file)) {
				return WRUIPlugin.getTeamLabelManager().getTeamLabel(file);
			}
		}
		return null;
	}
	
	/**
	 * Unwraps a ResourceMapping to its model object before Team Utils adapts it; any exception
	 * gives null, which makes decorate skip the element.
	 */
	private static IResource getResource(Object element) {
		try {
			if (element instanceof ResourceMapping) {
				element= ((ResourceMapping) element).getModelObject();
			}
			IResource resource= Utils.getResource(element);
			return resource;
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Composite descriptor as large as the base image; it paints the white image at three offsets
	 * and then the base image on top of them.
	 */
	private static final class _TrunckedImage extends CompositeImageDescriptor {

		private Image fBaseImage;
		private Point fSize;

		public _TrunckedImage(Image base) {
			fBaseImage = base;
			Rectangle bounds = fBaseImage.getBounds();
			// The size is taken here, so the base image must not be disposed when the descriptor
			// is created.
			fSize = new Point(bounds.width, bounds.height);
		}
		
		protected Point getSize() {
			return new Point(fSize.x, fSize.y);
		}

		protected void drawCompositeImage(int width, int height) {
			Image whiteImg = MFImages.get(MFImages.Key.WHITE);
			ImageData whiteImgData = whiteImg.getImageData();
			if (whiteImgData != null) {
				drawImage(whiteImgData, -4, 0);
				drawImage(whiteImgData, 0, -14);
				drawImage(whiteImgData, 0, 12);
			}
			
			ImageData base = fBaseImage.getImageData();
			if (base != null) {
				drawImage(base, 0, 0);
			}
		}
	}

	/**
	 * Logs any exception from doGetDecorationData and returns null, so decorate adds nothing for
	 * that resource.
	 */
	private MFDecorationData getDecorationData(IResource resource) {
		try {
			return doGetDecorationData(resource);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * The workspace root gets null and projects get project data; other resources try contributors
	 * first and then the model-file rules.
	 */
	private MFDecorationData doGetDecorationData(IResource resource) {
		if (resource == null) {
			return null;
		}
		int resourceType = resource.getType();
		if (resourceType == IResource.ROOT) {
			return null;
		}
		if (resourceType == IResource.PROJECT) {
			return doGetProjectDecorationData((IProject)resource);
		}
		IProject project = resource.getProject();
		if (project == null) {
			return null;
		}

		String resourceName = resource.getName();
		ImageDescriptor imageDescriptor = null;
		IFile file = null;
		
		// The first contributor returning a descriptor wins, and such a resource is then not
		// treated as a model resource.
		List<IMFLightweightDecoratorContributor> contributors = MFUIPlugin.getMFUIContributorsByType(IMFLightweightDecoratorContributor.class);
		for (IMFLightweightDecoratorContributor c : contributors) {
			imageDescriptor = c.getImageDescriptor(resource);
			if (imageDescriptor != null) {
				break;
			}
		}
		boolean wrResource;
		if (imageDescriptor != null) {
			wrResource = false;
		} else {
			IPath path = resource.getFullPath();
			// A resource counts as a model resource when its project is model-file-based and its
			// full path has at most one segment or its second segment is "Model", e.g.
			// /P/Model/a.wr.
			wrResource = CydeRexNatures.isModelFileProjectBased(project) && (path.segmentCount() <= 1 || "Model".equals(path.segment(1)));
		}

		if (wrResource) {
			boolean isModelFolder = false;
			if (resourceType == IResource.FOLDER) {
				IFolder folder= (IFolder)resource;
				// A folder is represented by its own Properties.wr file; a folder named "Model"
				// gets the model folder icon instead of a computed one.
				file = folder.getFile("Properties.wr");
				isModelFolder = "Model".equals(folder.getName());
			} else if (resourceType == IResource.FILE) {
				file = (IFile)resource;
			}
			// Returns null, so no decoration, for model resources that are neither folders nor
			// files or whose file is not an element file.
			if (file == null || !MultiFileProjectSaver.isElementFile(file)) {
				return null;
			}

			if (isModelFolder) {
				imageDescriptor = WebMLImages.MODEL_FOLDER.getDescriptor();
			} else {
				imageDescriptor = computeLightweightFileImage(file, resource, idPrefix2imgDescr);
			}
			// A folder with no matching icon falls back to the common folder icon; files stay
			// without an image.
			if (imageDescriptor == null) {
				if (resourceType == IResource.FOLDER) {
					imageDescriptor = CommonImage.FOLDER.getDescriptor();
				}
			}
		}

		Image base = null;
		if (imageDescriptor != null) {
			// Reuses the cached image for an equal descriptor, and only a non-null created image
			// is cached.
			base = imageDescriptor2ImageCache.get(imageDescriptor);
			if (base == null) {
				base = imageDescriptor.createImage();
				if (base != null) {
					imageDescriptor2ImageCache.put(imageDescriptor, base);
				}
			}
		}
		String newPrefix = null;
		// The prefix comes from the team label of the file, except when the resource itself is the
		// Properties.wr file.
		if (file != null && (!(resource instanceof IFile) || !"Properties.wr".equals(file.getName()))) {
			newPrefix = computeLightweightFileName(file);
		}
		return new MFDecorationData(imageDescriptor, newPrefix, base, resourceName, null);
	}

	/**
	 * Returns the nature label cut with Strings2.substringBeforeLast at " Project", or null when
	 * the label is null or empty.
	 */
	private static final String getSuffixForProjectNatureId(String projectNatureId) {
		String suffix = CydeRexNatures.getProjectNatureLabel(projectNatureId);
		if (!Strings.isNullOrEmpty(suffix)) {
			return Strings2.substringBeforeLast(suffix, " Project");
		}
		return null;
	}
	
	private MFDecorationData doGetProjectDecorationData(IProject project) {
		try {
		// The nature suffix is looked up only for accessible projects; a closed project gets just
		// its name.
		return doGetProjectDecorationData(project.getName(), null, 
				project.isAccessible() ? getSuffixForProjectNatureId(CydeRexNatures.getGenericWRNature(project)) : null);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	private MFDecorationData getDecorationData(IUnitProject project) {
		try {
		return doGetProjectDecorationData(project.getExternalName(), null, 
				getSuffixForProjectNatureId(project.getComponentsProjectType().projectNatureId));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	private MFDecorationData getDecorationData(IStyleProject project) {
		try {
		return doGetProjectDecorationData(project.getName(), null, 
				getSuffixForProjectNatureId(project.getNatureId()));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	/**
	 * Project data carry no image and the color 0, 0, 0.
	 */
	private MFDecorationData doGetProjectDecorationData(String projectName, String prefix, String suffix) {
		if (!DECORATE_PROJECTS) {
			return null;
		}
		MFDecorationData decorationData = new MFDecorationData(null, prefix, null, projectName, suffix);
		decorationData.setResourceDecoratorColor(0, 0, 0);
		return decorationData;
	}
	
	/**
	 * Cached for resources without data so they are not computed again; getMFDecorationData turns
	 * it back into null.
	 */
	private static final MFDecorationData NONE_DECORATION_DATA = new MFDecorationData(null, null, null, null, null); 
	/**
	 * Model.wr files and Model folders get these shared instances, so properties set on them by
	 * getMFDecorationData are seen by every tree.
	 */
	private static final MFDecorationData MODEL_WR_DECORATION_DATA = new MFDecorationData(null, "Model.wr", WebMLImages.MODEL_WR.get(), "Model.wr", null); 
	private static final MFDecorationData MODEL_FOLDER_DECORATION_DATA = new MFDecorationData(null, "Model", WebMLImages.MODEL_FOLDER.get(), "Model", null);

	/**
	 * Looks up data in the cache for the given tree, computing and storing it when absent; when
	 * kind is given and differs from the stored KIND, it stores the new kind and a WRDiffImage of
	 * the data's image with the matching overlay.
	 */
	public MFDecorationData getMFDecorationData(IResource resource, Integer kind, Map<Tree,Map<IResource,MFDecorationData>> cache, Tree tree) {
		if (resource == null) {
			return null;
		}
		MFDecorationData decorationData = null;
		Map<IResource,MFDecorationData> map = cache.get(tree);
		if (map == null) {
			map = Maps.newHashMap();
			cache.put(tree, map);
		} else {
			decorationData = map.get(resource);
		}
		// computeMFDecorationData returns null only for a null resource, already excluded, so
		// every computed entry, including the sentinel, is cached.
		if (decorationData == null) {
			decorationData = computeMFDecorationData(resource, cache, tree);
			if (decorationData != null) {
				map.put(resource, decorationData);
			}
		}
		if (decorationData == NONE_DECORATION_DATA) {
			return null;
		}
		if (decorationData != null && kind != null) {
			/*
			 * Verifico che la regola di sovrapposizione dell'icona sia cambiata
			 */
			Integer oldKind = (Integer) decorationData.getProperty(MFDecorationData.MFDecorationDataProperty.KIND.name());
			if (!kind.equals(oldKind)) {
				decorationData.setProperty(MFDecorationData.MFDecorationDataProperty.KIND.name(), kind);
				ImageDescriptor overlay = WRDiffImage.getImageDescriptorByKind(kind, true);
				WRDiffImage wrDiffImage = new WRDiffImage(decorationData.image, overlay);
				decorationData.setProperty(MFDecorationData.MFDecorationDataProperty.DECORATED_IMAGE_DESCRIPTOR.name(), wrDiffImage);
			}
		}
		return decorationData;
	}

	private MFDecorationData computeMFDecorationData(IResource resource, Map<Tree,Map<IResource,MFDecorationData>> cache, Tree tree) {
		if (resource == null) {
			return null;
		}
		MFDecorationData decorationData = null;
		// Model.wr files and Model folders are matched by name before any other rule.
		if (resource instanceof IFile && "Model.wr".equals(resource.getName())) {
			return MODEL_WR_DECORATION_DATA;
		}
		if (resource instanceof IFolder && "Model".equals(resource.getName())) {
			return MODEL_FOLDER_DECORATION_DATA;
		}
		decorationData = getDecorationData(resource);
		String text = decorationData != null ? decorationData.getText() : null;
		// A folder's text is joined to its parent's text unless the parent is the Model folder;
		// the parent comes from getMFDecorationData, so ancestors are cached too, e.g. parent text
		// "A" and a folder "sub" with no text give "A/sub".
		if (resource instanceof IFolder) {
			IResource parent = resource.getParent();
			if (parent instanceof IFolder && "Model".equals(parent.getName())) {
				// non faccio nulla
			} else {
				MFDecorationData dd = getMFDecorationData(parent, null, cache, tree);
				if (dd != null && decorationData != null) {
					String parentText = dd.getText();
					if (!Strings.isNullOrEmpty(parentText)) {
						String txt2 = Strings.isNullOrEmpty(text) ? resource.getName() : text;
						String newText = parentText + '/' + txt2;
						decorationData.setText(newText);
					}
				}
			}
		}

		// Resources with no data are stored as the sentinel rather than null.
		if (decorationData == null) {
			return NONE_DECORATION_DATA;
		}
		return decorationData;
	}
}
