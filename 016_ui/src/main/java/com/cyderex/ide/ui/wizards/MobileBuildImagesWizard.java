/*
 * Workbench wizard that generates icon and splash screen images into a project with the mobile
 * nature. init takes the target project from the selection, and three pages edit one shared
 * Context holding the project, one master image path per kind and the set of enabled kinds,
 * platforms and orientations. performFinish runs doPerformFinish as a non-cancelable operation.
 * That method turns each enabled platform and kind pair into an image provider, runs each provider
 * on its kind's master image with an output folder under the project, then refreshes the project.
 */
package com.cyderex.ide.ui.wizards;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.cyderex.commons.eclipse.core.resources.ProjectNatures.hasNature;
import static com.cyderex.commons.eclipse.core.runtime.Adaptables.getAdapter;
import static com.cyderex.commons.eclipse.ui.viewers.Selections.getSingleElement;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.operations.AbstractOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.ide.core.mobile.MobileProject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public final class MobileBuildImagesWizard extends CommonWizard implements IWorkbenchWizard {

	public static final String TITLE = "Prepare branding assets";
	
	/**
	 * Mutable state shared by the pages and the finish step; the three enums below all go into one
	 * set of enabled format details.
	 */
	static final class Context {

		interface IFormatDetail {

			String getLabel();
			
		}
		
		enum ImageKind implements IFormatDetail {
			
			ICON("App Icon", "Icons"),
			SPLASH("Splash Screen", "Screens");

			private final String label;
			final String folderName;
			
			ImageKind(final String label, final String folderName) {
				this.label = label;
				this.folderName = folderName;
			}
			
			@Override
			public String getLabel() {
				return label;
			}
			
		}

		enum MobilePlatform implements IFormatDetail {

			ANDROID(MobileProject.Platform.ANDROID, "android"),
			IOS(MobileProject.Platform.IOS, "ios"),
			WINDOWS(MobileProject.Platform.WINDOWS, "windows");

			private final MobileProject.Platform platform;
			
			final String folderName;
			
			/**
			 * Filled once when the enum is initialised with the constants whose platform appears
			 * in MobileProject.Platform.getAvailables(), keeping declaration order.
			 */
			public static MobilePlatform[] AVAILABLES;
			
			static {
				final Set<MobileProject.Platform> availables = Sets.newHashSet(MobileProject.Platform.getAvailables());
				final List<MobilePlatform> list = Lists.newArrayList();
				for (final MobilePlatform mobilePlatform : values()) {
					if (availables.contains(mobilePlatform.platform)) {
						list.add(mobilePlatform);
					}
				}
				AVAILABLES = list.toArray(new MobilePlatform[0]);
			}
			
			private MobilePlatform(final MobileProject.Platform platform, final String folderName) {
				this.platform = platform;
				this.folderName = folderName;
			}

			@Override
			public String getLabel() {
				return platform.name;
			}

		}

		enum Orientation implements IFormatDetail {

			PORTRAIT("Portrait"),
			LANDSCAPE("Landscape");

			private final String label;
			
			private Orientation(final String label) {
				this.label = label;
			}

			@Override
			public String getLabel() {
				return label;
			}

		}
		
		/**
		 * Holds only non-empty paths, because setImagePath removes the entry for an empty or null
		 * path.
		 */
		private final Map<ImageKind, String> fImagePathByKind = newHashMap();

		private final Set<IFormatDetail> fFormatDetails = Sets.newHashSet();
		
		// setter and getter 

		private IProject targetProject;
		
		IProject getTargetProject() {
			return targetProject;
		}

		private Collection<IFormatDetail> getFormatDetails() {
			return Collections.unmodifiableSet(fFormatDetails);
		}

		public boolean is(final IFormatDetail detail) {
			return fFormatDetails.contains(detail);
		}

		/**
		 * Enabling adds the detail and disabling removes it, so repeated calls are harmless.
		 */
		public void put(final IFormatDetail detail, final boolean isEnabled) {
			checkNotNull(detail);
			if (isEnabled) {
				fFormatDetails.add(detail);
			} else {
				fFormatDetails.remove(detail);
			}
		}
		
		void setTargetProject(final IProject targetProject) {
			if (Objects.equal(this.targetProject, targetProject)) {
				return;
			}
			this.targetProject = targetProject;
		}
			
		void setImagePath(final ImageKind kind, final String path) {
			checkNotNull(kind);
			if (isNullOrEmpty(path)) {
				fImagePathByKind.remove(kind);
			} else {
				fImagePathByKind.put(kind, path);
			}
		}
		
		String getImagePath(final ImageKind kind) {
			// A kind with no stored path yields null.
			return emptyToNull(fImagePathByKind.get(checkNotNull(kind)));
		}
		
	}

	private final Context wizardContext = new Context();
	
	public MobileBuildImagesWizard() {
		
		super(
				new WizardConfiguration.Builder()
					.defaultPageImageDescriptor(CommonImage.BLANK.getDescriptor())
					.needsProgressMonitor(true)
					.windowTitle(TITLE)
					.build()
		);
		
		// Every image kind and orientation starts enabled, but only the available platforms do, so
		// an unavailable platform stays off unless a page enables it.
		for (final Context.ImageKind detail : Context.ImageKind.values()) {
			wizardContext.put(detail, true);
		}
		
		for (final Context.MobilePlatform detail : Context.MobilePlatform.AVAILABLES) {
			wizardContext.put(detail, true);
		}
		
		for (final Context.Orientation detail : Context.Orientation.values()) {
			wizardContext.put(detail, true);
		}
		
	}
	
	public final static IProject findMobileProject(final ISelection selection) {
		// A resource is used directly and anything else adaptable is adapted to one; the project
		// is returned only if it has the mobile nature, otherwise null.
		final Object obj = getSingleElement(selection);
		IResource res = null;
		if (obj instanceof IResource) {
			res = (IResource)obj;
		} else if (obj instanceof IAdaptable) {
			res = getAdapter((IAdaptable)obj, IResource.class);
		}
		if (res != null) {
			final IProject project = res.getProject();
			if (hasNature(project, "com.cyderex.ide.MobileNature")) {
				return project;
			}
		}
		return null;
	}
	
	/*
	 * context activity methods
	 */
	
	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		// The project is null when the selection does not lead to a mobile project.
		final IProject project = findMobileProject(selection);
		wizardContext.setTargetProject(project);
	}

	/*
	 * ui
	 */
	
	@Override
	public void addPages() {
		
		/*
		 * 1. target project page
		 */
		
		{ final IWizardPage page = new TargetMobileProjectPage(wizardContext, "Target Mobile Project", "Choose the project.", "Select the target project:");
			addPage(page);
		}
		
		/*
		 * 2. master images page
		 */
		
		{
			final IWizardPage page = new MobileMasterImagesPage(wizardContext, "Master Images", "Choose the master images for generating branding assets.");
			addPage(page);
		}
		
		/*
		 * 3. output images page
		 */
		
		{
			final IWizardPage page = new MobileOutputImagesPage(wizardContext, "Platforms and Orientations", "Choose the output Platforms and Orientations.");
			addPage(page);
		}
		
	}
	
	@Override
	public boolean performFinish() {
		final AbstractOperationWithProgress<Void> operation = new AbstractOperationWithProgress<Void>() {

			@Override
			public boolean isCancelable() {
				return false;
			}

			@Override
			public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// Every Exception, including the state checks in doPerformFinish, is wrapped so
				// the runner receives it as an InvocationTargetException.
				try {
					doPerformFinish(wizardContext, monitor);
				} catch (final Exception e) {
					/*
					 * 'throws InvocationTargetException' suggests wrapping any Exception.
					 */
					throw new InvocationTargetException(e);
				}
			}

			@Override
			public Void get() {
				return null;
			}
		
		};
		// The outcome of isOk is ignored and true is always returned, so the wizard closes even
		// when generation fails.
		OperationRunner.runWithContext(operation, getContainer()).isOk();
		return true;
	}

	private static void doPerformFinish(final Context wizardContext, final IProgressMonitor monitor) throws IOException, CoreException {

		/*
		 * fetch data from the wizard context
		 */
		
		final IProject project = wizardContext.getTargetProject();
		// The target project must be set by now, or reading its location throws
		// NullPointerException.
		final String outputPath = project.getLocation().toFile().getCanonicalPath();
		
		final boolean portraitEnable = wizardContext.is(Context.Orientation.PORTRAIT); 
		final boolean landscapeEnable = wizardContext.is(Context.Orientation.LANDSCAPE); 
		// Each group needs at least one enabled entry, otherwise IllegalStateException stops the
		// run before any image is written.
		checkState(portraitEnable || landscapeEnable);
		
		final boolean androidEnable = wizardContext.is(Context.MobilePlatform.ANDROID);
		final boolean iosEnable = wizardContext.is(Context.MobilePlatform.IOS);
		final boolean windowsEnable = wizardContext.is(Context.MobilePlatform.WINDOWS);
		checkState(androidEnable || iosEnable || windowsEnable);
		
		final boolean iconsEnable = wizardContext.is(Context.ImageKind.ICON); 
		final boolean splashEnable = wizardContext.is(Context.ImageKind.SPLASH); 
		checkState(iconsEnable || splashEnable);
		
		/*
		 * custom providers
		 */
		
		final List<AbstractMobileImagesProvider> providers = newArrayList();
		
		// Providers are ordered by platform, then by kind; e.g. Android and iOS with both kinds
		// give four providers: Android icons, Android splash, iOS icons, iOS splash.
		if (androidEnable) {
			if (iconsEnable) {
				providers.add(new AndroidIconsImagesProvider());
			}
			if (splashEnable) {
				providers.add(new AndroidSplashScreenImagesProvider());
			}
		}
		
		if (iosEnable) {
			if (iconsEnable) {
				providers.add(new IOSIconsImagesProvider());
			}
			if (splashEnable) {
				providers.add(new IOSSplashScreensImagesProvider());
			}
		}
		
		if (windowsEnable) {
			if (iconsEnable) {
				providers.add(new WindowsIconsImagesProvider());
			}
			if (splashEnable) {
				providers.add(new WindowsSplashScreensImagesProvider());
			}
		}
				
		// There is one tick per provider plus one; e.g. four providers give five ticks, four are
		// worked in the loop and done() completes the rest.
		final SubMonitor subMonitor = SubMonitor.convert(monitor, providers.size() + 1);
		
		try {
			
			try {
	
				for (final AbstractMobileImagesProvider imageProvider : providers) {
				
					subMonitor.setTaskName(imageProvider.getTitle());
					
					// The input path is null when no master image was chosen for the provider's
					// kind, and it is passed on unchanged.
					final String inputIOPath = wizardContext.getImagePath(imageProvider.getImageKind());
					// The output folder is the canonical project path, the provider's relative
					// path and a trailing slash, e.g. "/p" and "r" give "/p/r/".
					final String outputIOPath = new StringBuilder().append(outputPath).append('/').append(imageProvider.getRelativePath()).append('/').toString();
					
					imageProvider.generateImages(inputIOPath, outputIOPath, portraitEnable, landscapeEnable);
					
					subMonitor.worked(1);
					
				}
				
			} finally {
				// The refresh runs even after a provider fails, so images written before the
				// failure become visible in the workspace; it uses its own empty monitor and
				// consumes no tick.
				project.refreshLocal(IResource.DEPTH_INFINITE, ProgressMonitors.emptyMonitor());
			}
			
		} finally {
			// The outer finally completes the monitor whether generation or the refresh failed.
			subMonitor.done();
		}
	
		
	}
	
}
