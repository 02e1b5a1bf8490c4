/*
 * Builds the product's startup splash: a painted edition and build-id strip, a stacked area
 * holding an activation wizard and a registration-info card, and the platform progress bar. init
 * lays out the UI, then, when the splash is interactive, runs the display event loop until the
 * wizard's OK path sets canLoadPlugins after storing credentials and restarting the engine. Cancel
 * restores the previous credentials and ends the process. Once plugins may load, init reads the
 * license expiry into daysLeft, warns when under 30 days remain, and shows the info card, which
 * paints the stored credentials and daysLeft.
 */
package com.cyderex.ide.branding.splash;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardCommunityEndingPagePart;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardEndingPagePart;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardProfessionalEndingPagePart;
import com.cyderex.commons.startup.commons.dialogs.StackLayoutHelper;
import com.cyderex.commons.startup.commons.dialogs.StartupWizardAutoReactivePagePart;
import com.cyderex.commons.startup.commons.dialogs.StartupWizardPart;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.BasicSplashHandler;

/**
 * Extends BasicSplashHandler so the stock progress monitor and message area are kept while extra
 * SWT controls are added to the splash shell.
 */
public final class WRInteractiveSplashHandler extends BasicSplashHandler {
	
	/**
	 * Height in pixels of the top build-info strip, used both as its GridData height hint and for
	 * its explicit bounds on Mac.
	 */
	private static final int EDITION_PANEL =96;
	/**
	 * Kept locally because the build-info paint listener offsets its text from messageRect.x, so
	 * setMessageRect must run before the first paint.
	 */
	private Rectangle messageRect;
	private StackLayoutHelper stackLayoutHelper;
	/**
	 * Wizard callbacks route to the OK and cancel handlers below; any throwable they raise is
	 * logged so it never escapes into the wizard's event handling.
	 */
	private final StartupWizardPart fStartupWizardPart =new StartupWizardPart(){
		@Override
		public void tryToActive(AbstractStartupWizardEndingPagePart startupWizardEndingPagePart) {
			try {
				handleButtonOKWidgetSelected(startupWizardEndingPagePart);
			} catch (Throwable e) {
				Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			}
		};
		@Override
		public void cancel() {
			try {
				handleButtonCancelWidgetSelected();
			} catch (Throwable e) {
				Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			}
		};
	};
	/**
	 * True only when the edition uses the interactive splash and the engine still has no
	 * configuration after a restart; both button handlers do nothing when it is false.
	 */
	private boolean isInteractive;
	/**
	 * Stays null unless plugins may load and the configuration has an expiration date; it is also
	 * painted by the info card.
	 */
	private Integer daysLeft;
	private Composite buildInfoPanel;

	@Override
	protected void setMessageRect(final Rectangle aMessageRectangle) {
		super.setMessageRect(aMessageRectangle);
		messageRect = aMessageRectangle;
	}	

	@Override
	public void init(final Shell splash) {
		try {
			super.init(splash);
			
			WRSplashHelper.checkDev();
			
			isInteractive=false;
			if("".equals("xxxx") && !WRUIStartupPlugin.EDITION_ID.enabled) throw new RuntimeException("Unsupported edition "+WRUIStartupPlugin.EDITION_ID);
			// If no configuration exists the engine is restarted once; only if one is still
			// missing does the splash become interactive.
			if(WRUIStartupPlugin.EDITION_ID.useInteractiveSplash){
				if(Engine.getCurrentConfiguration()==null){
					Engine.restart();
				}
				isInteractive =Engine.getCurrentConfiguration()==null;
			}
			// A non-interactive splash may load plugins at once, so the wait loop below is
			// skipped.
			fStartupWizardPart.setCanLoadPlugins(!isInteractive);
			
			// These rectangles come from product properties and must be set before createUI so
			// messageRect is ready for painting.
			setProgressRect(getProgressRectangle());
			setMessageRect(getMessageRectangle());
			setForeground(StartupWizardPart.SHELL_COLOR.getRGB());
			
			// Lets child composites inherit the splash background image instead of painting their
			// own.
			splash.setBackgroundMode(SWT.INHERIT_DEFAULT);
			GridLayout splashGridLayout = new GridLayout();
			splashGridLayout.verticalSpacing=0;
			splashGridLayout.horizontalSpacing=0;
			splashGridLayout.marginHeight=0;
			splashGridLayout.marginWidth=0;
			splash.setLayout(splashGridLayout);
			createUI();
			if(!SystemUtils.IS_OS_LINUX){
				splash.layout(true, true);
			}
			// On Mac the build-info strip is placed explicitly along the bottom of the splash, 96
			// pixels high and full width.
			if(SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC){
				Rectangle srect = splash.getBounds();
				buildInfoPanel.setBounds(0,srect.height-EDITION_PANEL, srect.width, EDITION_PANEL);
			}
			
			if("".equals("")){
				// Opens and immediately disposes a zero-sized child shell at the screen origin.
				Shell tempShell=new Shell(getSplash());
				tempShell.setLocation(0, 0);
				tempShell.setSize(0, 0);
				tempShell.setVisible(true);
				tempShell.dispose();
			}
			
			// Pumps the display event loop, sleeping when idle, until the wizard's OK handler sets
			// canLoadPlugins; the old value tells whether activation happened during this wait.
			boolean canLoadPluginsOld = fStartupWizardPart.canLoadPlugins();
			while(!fStartupWizardPart.canLoadPlugins()){
				if (!splash.getDisplay().readAndDispatch()){
					splash.getDisplay().sleep();
				}
			}
			boolean activatedNow=fStartupWizardPart.canLoadPlugins() && !canLoadPluginsOld;
			
			if(activatedNow){
				// After a fresh activation the wizard re-reads the stored name and serial so the
				// info card shows them.
				fStartupWizardPart.readCurrentNameAndSerial();
			}
			if(fStartupWizardPart.canLoadPlugins()){
				Configuration configuration = Engine.getCurrentConfiguration();
				Date expDate = configuration!=null?configuration.getExpirationDate():null;
				if(expDate!=null){
					// Integer division truncates toward zero; an expiry 29.9 days ahead gives 29,
					// one 3 days past gives -3, which the clamp below raises to 0.
					long deltaDays = (expDate.getTime()-System.currentTimeMillis())/(1000*60*60*24);
					daysLeft=(int)deltaDays;
				}
			}
			if(daysLeft!=null) {
				daysLeft=Math.max(daysLeft, 0);
				// Any value from 0 to 29 triggers the warning, so an already expired license
				// reports 0 days.
				if(daysLeft<30) MessageDialog.openWarning(getSplash(), "License expiration in " + daysLeft + " days", "Your license will expire in " + daysLeft + " days.\nPlease contact sales@vendor.example or directly your sales account for inquiry.");
			}

			// The registration-info card replaces the wizard once loading may proceed.
			stackLayoutHelper.turnCard(1);
			if(activatedNow){
				// A short pause keeps the info card visible after a fresh activation before
				// startup continues.
				Thread.sleep(1200);
			}
		} catch (Throwable e) {
			// Any failure during init is only logged, so startup continues with whatever UI was
			// built.
			Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
		}
	}
	private void createUI() {
		if(RunningMode.isUITestsMode()){
			SplashTester.test(getSplash());
		}
		
			// Top row of the splash grid; it fills the width and has a fixed height of
			// EDITION_PANEL.
			buildInfoPanel =new Composite(getSplash(), SWT.NONE);
			buildInfoPanel.setFont(buildInfoPanel.getParent().getFont());
			GridData buildInfoPanelGridData=new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			buildInfoPanelGridData.heightHint=EDITION_PANEL;
			buildInfoPanel.setLayoutData(buildInfoPanelGridData);
			
			final String version = ProductUtils.VERSION;
			final String buildId = ProductUtils.BUILD_ID;
			
			
			Control ctrl = buildInfoPanel;
			PaintListener paintListener = new PaintListener() {
				// Line height for the label, computed on the first paint and cached; with DEBUG it
				// is recomputed on every paint.
				private Integer h=null;
				@Override
				public void paintControl(final PaintEvent e) {
					// Text starts 335 pixels right of the message rectangle's x.
					int x = messageRect.x+335;
		
					GC gc = e.gc;
					gc.setForeground(StartupWizardPart.SHELL_COLOR);
					String splashLabel = WRUIStartupPlugin.EDITION_ID.splashLabel;
					
					if(WRSplashHelper.DEBUG){
						if("".equals("xxx")) splashLabel=WRUIStartupPlugin.EditionId.Enterprise_Platform.splashLabel;
						if("".equals("xxx")) splashLabel=WRUIStartupPlugin.EditionId.Web_Platform_Professional_Edition.splashLabel;
						if("".equals("xxx")) splashLabel=WRUIStartupPlugin.EditionId.Web_Platform_Community_Edition.splashLabel;
						if("".equals("xxx")) splashLabel=WRUIStartupPlugin.EditionId.Mobile_Platform_Professional_Edition.splashLabel;
						if("".equals("xxx")) splashLabel=WRUIStartupPlugin.EditionId.Mobile_Platform_Community_Edition.splashLabel;
						if("".equals("xxx")) splashLabel=WRUIStartupPlugin.EditionId.BPM_Platform_Community_Edition.splashLabel;
						if("".equals("xxx")) splashLabel=WRUIStartupPlugin.EditionId.BPM_Platform_Professional_Edition.splashLabel;
						if("".equals("xxx")) splashLabel="Enterprise\nEdition";
					}
					// The version is appended to the last line of the edition label.
					splashLabel+=" "+version;
					
					int availableHeight = 56;
					int availableWidth = 160;
					// The helper is given the text and a 160 by 56 box to choose a font that fits.
					Font font = WRSplashHelper.getSplashLabelsFont(splashLabel,availableWidth,availableHeight);
					if(h==null || WRSplashHelper.DEBUG){
						FontData[] fontData = font.getFontData();
						h=(int)fontData[0].height+6;
					}
					gc.setFont(font);
					int i=0;
					// Each newline-separated line is drawn at y = 3 + i*h; with a 14 point font h
					// is 20, giving y = 3, 23, 43.
					for(String txt: Splitter.on("\n").split(splashLabel)){
						gc.drawText(txt, x-1, 3+ i*h, true);
						i++;
					}
					
					gc.setFont(WRSplashHelper.getBuildIdSplashFont());
					// The build id is drawn with its own font at y = 81, below the label box.
					gc.drawText("Build id: "+buildId, x, 58+23, true);
			}

				
			};
			ctrl.addPaintListener(paintListener);
			
			// In debug mode a background thread asks the UI thread every 2 seconds to redraw the
			// build-info strip, stopping once a redraw or the sleep throws.
			if(WRSplashHelper.DEBUG){
				final Display display=getSplash().getDisplay();
				final Throwable[] exceptions = new Throwable[1];
				
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							for(;;){
								Thread.sleep(2000);
								display.asyncExec(new Runnable() {
								
									@Override
									public void run() {
										try {
											buildInfoPanel.redraw();
										} catch (Throwable e) {
											exceptions[0]=e;
										}
									}
								});
								if(exceptions[0]!=null) break;
							}
							
						} catch (Throwable e) {
							exceptions[0]=e;
						}
					}
				};
				new Thread(runnable).start();
				if(exceptions[0]!=null) Throwables.propagateIfPossible(exceptions[0]);
			}
			
			Composite panel =new Composite(getSplash(), SWT.NONE);
			GridData panelGridData=new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			// The login panel is 230 pixels high on Mac and 245 elsewhere; on non-Windows systems
			// the Linux splash font is used when available, otherwise the parent font.
			if(SystemUtils.IS_OS_MAC){
				panelGridData.heightHint=230;
				panel.setFont(WRSplashHelper.SPLASH_MAC_FONT);
			}else if(!SystemUtils.IS_OS_WINDOWS){
				panelGridData.heightHint=245;
				Font font =WRSplashHelper.GET_SPLASH_LINUX_FONT();
				if(font!=null){
					panel.setFont(font);
				}else{
					panel.setFont(panel.getParent().getFont());
				}
			}else{
				panelGridData.heightHint=245;
				panel.setFont(panel.getParent().getFont());
			}
			panel.setLayoutData(panelGridData);
			GridLayout loginPanelGridLayout = new GridLayout();
			loginPanelGridLayout.verticalSpacing=5;
			loginPanelGridLayout.horizontalSpacing=5;
			loginPanelGridLayout.marginWidth=10;
			loginPanelGridLayout.marginHeight=0;
			loginPanelGridLayout.marginTop=10;
			loginPanelGridLayout.marginBottom=1;
			panel.setLayout(loginPanelGridLayout);
			if("".equals("2")){
			MFDebugHelper.printOutRemove();
			panel.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(final PaintEvent e) {
					e.gc.setForeground(StartupWizardPart.SHELL_COLOR);
					e.gc.drawRectangle(new Rectangle(e.x, e.y, e.width-1, e.height-1));
				}
			});
			}
		
			Composite contentPanel=new Composite(panel, SWT.NONE);
			contentPanel.setFont(contentPanel.getParent().getFont());
			GridData formContentPanelGridData=new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			contentPanel.setLayoutData(formContentPanelGridData);
			
			// Card 0 is the activation wizard and card 1 the registration info; the index order
			// must match the turnCard calls here and in init.
			Composite[] cards =new Composite[2];
			cards[0]=fStartupWizardPart.createControl(contentPanel);
			cards[1]=createInfoPanel(contentPanel);
			stackLayoutHelper=new StackLayoutHelper(cards);
			// Without the activation wizard, the step depends on the stored credentials: any empty
			// name, password or serial selects NP, otherwise AUTO_REACTIVE; with the wizard the
			// step is NPS.
			if(isInteractive){
				StartupWizardPart.StepId stepId=null;
				if(!WRUIStartupPlugin.EDITION_ID.useActivationWizard){
					CredentialsInfo credentialInfo=CredentialsInfo.EMPTY;
					try {
						// A failure reading stored credentials is swallowed and the EMPTY
						// credentials are kept.
						credentialInfo=fStartupWizardPart.getOldCredentialsInfo();
					} catch (Throwable e) {
					}
					if(StringUtils.isEmpty(credentialInfo.name) || StringUtils.isEmpty(credentialInfo.password) || StringUtils.isEmpty(credentialInfo.serial)){
						stepId=StartupWizardPart.StepId.NP;
					}else{
						stepId=StartupWizardPart.StepId.AUTO_REACTIVE;
					}
				}else{
					stepId=StartupWizardPart.StepId.NPS;
				}
				if(stepId!=null){
					stackLayoutHelper.turnCard(0);
					fStartupWizardPart.turn(stepId);
				}else{
					stackLayoutHelper.turnCard(1);
				}
			}
		
			// The inherited progress monitor is assumed to be a ProgressMonitorPart; its
			// background image is cleared and its parent fills the splash width in the grid.
			ProgressMonitorPart progressMonitorPart = (ProgressMonitorPart)getBundleProgressMonitor();
			progressMonitorPart.setBackgroundImage(null);
			Composite progressMonitorPartParent = progressMonitorPart.getParent();
			GridData progressMonitorGridData=new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			progressMonitorPartParent.setLayoutData(progressMonitorGridData);	
		}
		private Composite createInfoPanel(final Composite formContentPanel) {
			Composite infoPanel =new Composite(formContentPanel, SWT.NONE);
			infoPanel.setFont(infoPanel.getParent().getFont());
			GridData infoPanelGridData=new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			infoPanel.setLayoutData(infoPanelGridData);
			GridLayout infoPanelGridLayout = new GridLayout();
			infoPanelGridLayout.verticalSpacing=0;
			infoPanelGridLayout.horizontalSpacing=0;
			infoPanelGridLayout.marginHeight=0;
			infoPanelGridLayout.marginWidth=0;
			infoPanel.setLayout(infoPanelGridLayout);
			infoPanel.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(final PaintEvent e) {
					// Repainted from the stored credentials and the current daysLeft, so values
					// set after layout appear on the next paint.
					StartupWizardPart.paintRegistrationInfo(e, fStartupWizardPart.getOldCredentialsInfo(),daysLeft);
				}
			});
			return infoPanel;
		}

		private void handleButtonOKWidgetSelected(final AbstractStartupWizardEndingPagePart startupWizardEndingPagePart) {
			if(!isInteractive) return;
			// Every other shell of the display is closed and disposed before credentials are
			// applied.
			forceOtherShellsClosed();
			try {
				if(startupWizardEndingPagePart!=null){
					boolean usageStatistics = startupWizardEndingPagePart.isCollectUsageStatistics();
					
					// The usage statistics state follows the ending page's checkbox and is set
					// only when a page was given.
					UsageStatisticsManager.setUsageStatistics(!usageStatistics?UsageStatisticsManager.UsageStatisticsState.DISABLED:UsageStatisticsManager.UsageStatisticsState.ENABLED);
				}
				
				CredentialsInfo newCredentialsInfo;
				// With no page the stored credentials are reused; a community page that returns
				// null aborts silently and leaves the wizard open.
				if(startupWizardEndingPagePart==null)
					newCredentialsInfo = fStartupWizardPart.getOldCredentialsInfo();
				else if(startupWizardEndingPagePart instanceof AbstractStartupWizardCommunityEndingPagePart){
					newCredentialsInfo = ((AbstractStartupWizardCommunityEndingPagePart)startupWizardEndingPagePart).computeCredentialsInfo(getSplash());
					if(newCredentialsInfo==null) return;
				}else if(startupWizardEndingPagePart instanceof AbstractStartupWizardProfessionalEndingPagePart){
					newCredentialsInfo = ((AbstractStartupWizardProfessionalEndingPagePart)startupWizardEndingPagePart).getCredentialsInfo();
				}else if(startupWizardEndingPagePart instanceof StartupWizardAutoReactivePagePart){
					newCredentialsInfo = ((StartupWizardAutoReactivePagePart)startupWizardEndingPagePart).getCredentialsInfo();
				}else{
					throw new RuntimeException("Unknown page part "+startupWizardEndingPagePart);
				}
				// A non-null result is an error message: the previous credentials are restored and
				// the error is shown without enabling plugin loading.
				String errorMsg = SerialTypeHelper.setCredentials(newCredentialsInfo);
				if(errorMsg!=null){
					restoreOldCredentials();
					MessageDialog.openError(getSplash(), "Error", errorMsg);
					return;
				}
				
				if(Engine.getCurrentConfiguration()==null) Engine.restart();
				// Plugin loading is enabled, ending the wait loop in init, only when the restart
				// with the splash returns OK.
				if(Engine.RestartResult.OK != Engine.restart(getSplash())) return;
				fStartupWizardPart.setCanLoadPlugins(true);
			} catch (Throwable e) {
				Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			}
		
		}


		private void handleButtonCancelWidgetSelected() {
			if(!isInteractive) return;
			forceOtherShellsClosed();
			try {
				// The finally block exits with status 0 whether or not restoring the credentials
				// succeeds.
				restoreOldCredentials();
			} catch (Throwable e) {
				Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
				return;
			} finally{
				System.exit(0);
			}
		}


		/**
		 * A failure on one shell is logged and the loop moves on to the next shell.
		 */
		private void forceOtherShellsClosed() {
			try{
				final Shell myShell = getSplash();
				Display display = myShell.getDisplay();
				Shell[] shells = display.getShells();
				if (shells == null) return;
				for (Shell shell : shells) {
					if(shell == myShell) continue;
					try{
						shell.close();
						shell.dispose();
					}catch(Throwable t){
						Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
					}
				}
			} catch (Throwable e) {
				Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
			}		
		}


		private void restoreOldCredentials() {
			CredentialsInfo oldCredentialsInfo = fStartupWizardPart.getOldCredentialsInfo();
			SerialTypeHelper.setCredentials(oldCredentialsInfo);
		}
		
		private static Rectangle getProgressRectangle() {
			String progressRectString = null;
			IProduct product = Platform.getProduct();
			if (product != null)
				progressRectString = product.getProperty("startupProgressRect");
			// Falls back to (10, 10, 300, 15) when there is no product or startupProgressRect does
			// not parse as x,y,width,height.
			return StringConverter.asRectangle(progressRectString, new Rectangle(10, 10, 300, 15));
		}
		
		private static Rectangle getMessageRectangle() {
			String messageRectString = null;
			IProduct product = Platform.getProduct();
			if (product != null)
				messageRectString = product.getProperty("startupMessageRect");
			
			// Same parsing for startupMessageRect, with default (10, 35, 300, 15).
			return StringConverter.asRectangle(messageRectString, new Rectangle(10, 35, 300, 15));
		}

	
}
