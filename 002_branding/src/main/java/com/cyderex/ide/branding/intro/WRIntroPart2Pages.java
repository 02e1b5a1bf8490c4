/*
 * Shows a workbench welcome page in one of two embedded SWT browsers, one for standby and one for
 * full screen, each on its own card of a stacked layout. createPartControl builds both cards, adds
 * the toolbar actions and shows the current card. standbyStateChanged switches the current type
 * and shows its card; a card's local HTML page is loaded the first time that card is shown. A
 * shared location listener intercepts link clicks: install links become a GET request to a local
 * server port, intro action links load and run an action class, and non-file URLs open in the
 * external browser. The back, forward and home actions act on the browser of the current card, and
 * their enabled state is refreshed when that browser finishes loading.
 */
package com.cyderex.ide.branding.intro;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.cyderex.commons.base.http.HttpResponse;
import com.cyderex.commons.base.http.HttpSender;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.StackLayoutHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.intro.impl.Messages;
import org.eclipse.ui.internal.intro.impl.util.ImageUtil;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.intro.config.IIntroAction;
import org.eclipse.ui.part.IntroPart;
import org.osgi.framework.Bundle;

/**
 * Needed because the toolbar tooltips and icons come from the platform's internal intro classes
 * Messages and ImageUtil.
 */
@SuppressWarnings("restriction")
public final class WRIntroPart2Pages extends IntroPart {
	/**
	 * Bundle holding the intro/html folder; computeUrl looks it up with Platform.getBundle.
	 */
	private static final String PLUGIN_ID = "com.cyderex.ide.branding";

	/**
	 * Each constant names one page and caches its resolved path; enum constants exist once per
	 * class loader, so that cache is shared by every instance of this part.
	 */
	private enum BrowserType {
		/**
		 * A page to be used for a short period of inactivity 
		 */
		STANDBY("intropage_standby.html"),

		/**
		 * The main page
		 */
		FULL_SCREEN("intropage"+(SystemUtils.IS_OS_WINDOWS ? 
				"_windows" : "")+".html");

		/**
		 * Placeholder that is replaced in the page text with the edition's release notes URL
		 * before the page is first shown.
		 */
		private static final String RELEASE_NOTES_URL_TOKEN =
			"$_RELEASE_NOTES_URL_$"; 

		/**
		 * File name inside the edition's subfolder; FULL_SCREEN uses intropage_windows.html on
		 * Windows and intropage.html elsewhere.
		 */
		public final String mainPage;
		private String url;

		BrowserType(String mainPage) {
			this.mainPage = mainPage;
		}

		/**
		 * Computes the path on the first call and returns the cached value afterwards; if
		 * computeUrl throws, nothing is cached and the next call tries again.
		 */
		public String getUrl() {
			if(url == null) {
				url = computeUrl(mainPage);
			}
			return url;
		}
		
		/**
		 * Finds the page in the bundle, resolves it and converts it to a file URL, which
		 * FileLocator may extract to a local cache, then returns that file's canonical path for
		 * Browser.setUrl.
		 */
		private static String computeUrl(String page) {
			try {
				Bundle bundle = Platform.getBundle(PLUGIN_ID);

				// For FULL_SCREEN on Windows and an edition subfolder "sub", this gives
				// intro/html/sub/intropage_windows.html.
				String localPath = HTML_LOCAL_PATH+"/"+
					WRUIStartupPlugin.EDITION_ID.introId.subFolderName+"/"+
					page;
				URL location = FileLocator.find(bundle, 
					new Path(localPath), null); 
				location = FileLocator.resolve(location);
				File file = new File(FileLocator.toFileURL(location).getFile());
				
				// Outside a sources run, the token is replaced in the file itself and the file is
				// rewritten in UTF-8; once replaced, the token is gone, so later calls leave the
				// file unchanged.
				if (!RunningMode.isRunningFromSources()) {
					String oldContent = Files.toString(file, 
						Charsets.UTF_8);
					if(oldContent.contains(RELEASE_NOTES_URL_TOKEN)) {
						String newContent = oldContent.replace(
							RELEASE_NOTES_URL_TOKEN, 
							WRUIStartupPlugin.EDITION_ID.introId.releaseNotesUrl);
						Files.write(newContent, file, Charsets.UTF_8);
					}
				}
				
				return file.getCanonicalPath();
			}
			catch (Exception e) {
				Logs.logError(e, "Could create url for page "+page,
					WRUIStartupPlugin.getDefault().getBundle());
				// Throwables.propagate rethrows a RuntimeException or Error unchanged and wraps a
				// checked exception in a RuntimeException, so the return below is never reached
				// and only satisfies the compiler.
				Throwables.propagate(e);
				return null;
			}
		}
	}

	/** The Constant DEBUG. */
	private final static boolean DEBUG = 
		"true".equalsIgnoreCase(System.getProperty(
			WRIntroPart2Pages.class.getName()));
	
	/**
	 * If <code>true</code>, then the links open in the external browsers
	 * 
	 * @see #locationListener
	 */
	public static final boolean CALL_EXTERNAL_BROWSER = "".equals("");
	/** If <code>true</code>, the status bar is shown */
	private static final boolean STATUS_BAR_ENABLED = "".equals("x");
	/**
	 * Root folder of the pages inside the bundle; computeUrl joins it with the edition subfolder
	 * and the page name.
	 */
	private static final String HTML_LOCAL_PATH = "intro/html";

	/**
	 * Ties one browser type to its browser and card; the constructor assigns the fields and then
	 * throws if any of the three is null.
	 */
	private static final class BrowserData {
		final BrowserType browserType;
		final Browser browser;
		final Composite card;
		/**
		 * Set by changeCard the first time the card is shown, so each page is loaded only then.
		 */
		private boolean initialized;

		public BrowserData(BrowserType browserType, Browser browser,
			Composite card) {
			super();
			
			this.browserType = browserType;
			this.browser = browser;
			this.card = card;
			
			if(browserType == null) {
				throw new NullPointerException("Missing browser type");
			}
			if(browser == null) {
				throw new NullPointerException("Missing browser for "+
					browserType);
			}
			if(card == null) {
				throw new NullPointerException("Missing card for "+
					browserType);
			}
		}
		
		/**
		 * Throws on any call made after the flag has become true, even with the same value;
		 * calling with false while the flag is still false is allowed.
		 */
		void setInitialized(boolean initialized) {
			if(this.initialized) {
				throw new RuntimeException("Already initialized "+browserType);
			}
			this.initialized = initialized;
		}
		
		boolean isInitialized() {
			return initialized;
		}
	}

	/**
	 * Type whose card is on top; it starts as FULL_SCREEN and only standbyStateChanged changes it.
	 */
	private BrowserType currentBrowserType = BrowserType.FULL_SCREEN;
	/**
	 * Holds one entry per type, filled by createBrowserCard; lookups before createPartControl
	 * return null.
	 */
	private final Map<BrowserType, BrowserData> browserDataMap =
		new HashMap<BrowserType, BrowserData>();
	/**
	 * Created in createPartControl over the cards in the order STANDBY, FULL_SCREEN; changeCard
	 * uses it to bring one card to the top.
	 */
	private StackLayoutHelper cardsHelper;

	/**
	 * The "backward" action.
	 */
	private final Action backAction = new Action() {
		{
			setToolTipText(Messages.Browser_backwardButton_tooltip);
			setImageDescriptor(ImageUtil
				.createImageDescriptor("full/elcl16/backward_nav.gif")); //$NON-NLS-1$
			setDisabledImageDescriptor(ImageUtil
				.createImageDescriptor("full/dlcl16/backward_nav.gif")); //$NON-NLS-1$
		}

		// Moves back in the history of the current card's browser.
		public void run() {
			navigateBackward();
		}
	};

	/**
	 * The "forward" action.
	 */
	private final Action forwardAction = new Action() {
		{
			setToolTipText(Messages.Browser_forwardButton_tooltip);
			setImageDescriptor(ImageUtil
				.createImageDescriptor("full/elcl16/forward_nav.gif")); //$NON-NLS-1$
			setDisabledImageDescriptor(ImageUtil
				.createImageDescriptor("full/dlcl16/forward_nav.gif")); //$NON-NLS-1$
		}

		public void run() {
			navigateForward();
		}
	};

	/**
	 * The "home" action.
	 */
	private final Action homeAction = new Action() {
		{
			setToolTipText(Messages.Browser_homeButton_tooltip);
			setImageDescriptor(ImageUtil
				.createImageDescriptor("full/elcl16/home_nav.gif")); //$NON-NLS-1$
			setDisabledImageDescriptor(ImageUtil
				.createImageDescriptor("full/dlcl16/home_nav.gif")); //$NON-NLS-1$
		}

		// Shows the current card again and always reloads the start page from getUrl, wherever the
		// browser has navigated since.
		public void run() {
			changeCard(true);
		}
	};

	/**
	 * org.eclipse.swt.browser.LocationListener
	 */
	private final LocationListener locationListener = new LocationListener() {
		// Scheme prefix for links that this part handles itself instead of letting the browser
		// load them.
		private static final String CYDEREX_TOKEN = "cyderex:";
		/** prefix to request the install of this item */
		private static final String INSTALL_STORE = CYDEREX_TOKEN+
			"InstallStoreItem"; 
		/** prefix to request the install of this item */
		private static final String INSTALL_STORE_ITEM_TOKEN = INSTALL_STORE+"/?";
		/** an intro action of the platform's form, e.g. RunNewWizardAction with its newWizardId */
		private static final String RUN_ACTION = "http://org.eclipse.ui.intro/runAction?";
		    
		// Runs before each navigation, and setting event.doit to false cancels it. The checks run
		// in order: install links, intro action links, then any non-file URL, while file: URLs
		// load in place. Follow-up work is posted with asyncExec, so it runs on the UI thread
		// after this listener returns.
		public void changing(LocationEvent event) {
			if(DEBUG) {
				System.out.println("changing "+event+"  "+getStatusAsString());
			}

			// Any location starting with the install prefix is cancelled, including one without
			// "/?"; such a link is still sent, with an empty parameter set.
			if(event.location.startsWith(INSTALL_STORE)) {
				event.doit = false;
				
				// Calls installStoreItem on the local server
				Properties parameters = new Properties();
				// Parameters follow "cyderex:InstallStoreItem/?", split on '&', with no URL
				// decoding. Pairs without '=' or with an empty value are dropped and a repeated
				// key keeps its last value: "id=42&x=&flag&id=7" gives {id=7}. A pair like "=v"
				// gives the empty key.
				if(event.location.startsWith(INSTALL_STORE_ITEM_TOKEN)) {
					for(String parameter : Splitter.on('&').omitEmptyStrings()
							.split(event.location.substring(
								INSTALL_STORE_ITEM_TOKEN.length()).trim())) {
						int index = parameter.indexOf('=');
						if(index >= 0 && index<parameter.length()-1) {
							String key = parameter.substring(0, index);
							String value = parameter.substring(index+1);
							parameters.put(key, value);
						}
					}
				}
				if(DEBUG) {
					System.out.println("Install item "+parameters);
				}
				// The shell provides the display to post to and is the parent of the error dialog
				// if posting fails.
				Shell shell = getIntroSite().getShell();
				try {
					shell.getDisplay().asyncExec(new Runnable() {
						
						public void run() {
                            try {
								String portProperty = System.getProperty(
									"BrowserControlManagerServerPort");
								if(Strings.isNullOrEmpty(portProperty)) {
									throw new RuntimeException(
										"Missing internal port");
								}
								int port = Integer.parseInt(portProperty);
								String url = "http://127.0.0.1:"+port+
									"/InstallStoreItem";
								WRIntroPart2Pages.sendRequest(url, parameters);
	
				                // Reached only if sendRequest did not throw; putting the intro
				                // into standby makes the workbench call standbyStateChanged(true),
				                // which shows the STANDBY card.
				                IIntroPart introPart = 
				                	PlatformUI.getWorkbench().getIntroManager().getIntro();
		    		            PlatformUI.getWorkbench().getIntroManager().
		    		            	setIntroStandby(introPart, true);                            
                            }
                            catch(Throwable thr) {
								Logs.logError(thr, 
									WRUIStartupPlugin.getDefault().getBundle());                            	
                            }
						}
					});
				}
				catch(Throwable thr) {
					// Only a failure of asyncExec itself reaches this handler; errors inside the
					// runnable are logged there and show no dialog.
					Logs.logError(thr, 
						WRUIStartupPlugin.getDefault().getBundle());
					MessageDialog.openError(shell, "Error", 
						"Add-on installation failed");
				}
				
				return;
			}
			
			// An intro action link runs its class (pluginId, class) with the link's parameters in
			// this intro's site, as the platform's intro runs it.
			if(event.location.startsWith(RUN_ACTION)) {
				event.doit = false;
				final Properties parameters = new Properties();
				// Unlike install links, empty pieces are kept, a pair needs only a non-empty key
				// and may have an empty value, and nothing is URL-decoded:
				// "pluginId=a&class=b.C&x=" gives pluginId=a, class=b.C and x with an empty value.
				for(String parameter : Splitter.on('&').split(event.location.substring(RUN_ACTION.length()))) {
					int index = parameter.indexOf('=');
					if(index > 0) {
						parameters.put(parameter.substring(0, index), parameter.substring(index+1));
					}
				}
				getIntroSite().getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						// The bundle is found by pluginId, the class is loaded by name, built with
						// its no-argument constructor and cast to IIntroAction; a missing bundle,
						// class or constructor, or a class of the wrong type, throws and is only
						// logged.
						try {
							((IIntroAction) Platform.getBundle(parameters.getProperty("pluginId"))
								.loadClass(parameters.getProperty("class")).getDeclaredConstructor()
								.newInstance()).run(getIntroSite(), parameters);
						}
						catch(Throwable thr) {
							Logs.logError(thr, WRUIStartupPlugin.getDefault().getBundle());
						}
					}
				});
				return;
			}

			// The check ignores case, so "FILE:" also counts as local; because
			// CALL_EXTERNAL_BROWSER is true, every other scheme, such as http: or https:, is
			// opened outside this part.
			if(!event.location.toLowerCase().startsWith("file:") &&
					CALL_EXTERNAL_BROWSER) {
				// If this is an external URL then
				// open it in the external browser
				event.doit = false;
				if(DEBUG) {
					System.out.println("Open in the external browser "+
						event.location);
				}
				Shell shell = getIntroSite().getShell();
				try {
					shell.getDisplay().asyncExec(new Runnable() {
						public void run() {
                            try {
                            	// A location that is not a valid java.net.URL throws
                            	// MalformedURLException here and is only logged.
                            	PlatformUI.getWorkbench().getBrowserSupport().
							    	getExternalBrowser().
							    		openURL(new java.net.URL(event.location));
							}
                            catch(Throwable thr) {
								Logs.logError(thr, 
										WRUIStartupPlugin.getDefault().getBundle());                            	
                            }
                            
						}
					});
				}
				catch(Throwable ex) {
					Logs.logError(ex, 
						WRUIStartupPlugin.getDefault().getBundle());
					MessageDialog.openError(shell, "Error", 
						"Add-on installation failed");
				}
				return;
			}
		}

		// Only writes debug output; the buttons are refreshed by the progress listener instead.
		public void changed(LocationEvent event) {
			if(DEBUG) {
				System.out.println("changed "+event+"  "+getStatusAsString());
			}
		}
	};

	/**
	 * Registers back and forward as the global BACK and FORWARD handlers so workbench navigation
	 * commands reach this part, then puts home, back and forward after an "additions" separator.
	 */
	private void addToolBarActions() {
		IActionBars actionBars = getIntroSite().getActionBars();
		IToolBarManager toolBarManager = actionBars.getToolBarManager();
		actionBars.setGlobalActionHandler(ActionFactory.FORWARD.getId(),
			forwardAction);
		actionBars.setGlobalActionHandler(ActionFactory.BACK.getId(),
			backAction);
		toolBarManager.add(new Separator("additions")); //$NON-NLS-1$
		toolBarManager.add(homeAction);
		toolBarManager.add(backAction);
		toolBarManager.add(forwardAction);
		toolBarManager.update(true);
		actionBars.updateActionBars();
	}
	
	/**
	 * Ignores loads from a browser whose card is not current, so a page finishing in the
	 * background cannot change the buttons. Home is enabled whenever a live browser exists, and
	 * back and forward follow that browser's history.
	 */
	private void updateNavigationActionsState(BrowserType browserType) {
		if(browserType != currentBrowserType) {
			return;
		}
		if(DEBUG) {
			System.out.println("updateNavigationActionsState "+getStatusAsString());
		}

		Browser browser = getCurrentBrowser();
		if (browser == null) {
			homeAction.setEnabled(false);
			forwardAction.setEnabled(false);
			backAction.setEnabled(false);
		} else {
			homeAction.setEnabled(true);
			forwardAction.setEnabled(browser.isForwardEnabled());
			backAction.setEnabled(browser.isBackEnabled());
		}
	}

	/**
	 * Returns null when the current type has no entry yet or its browser is disposed.
	 */
	private Browser getCurrentBrowser() {
		BrowserData browserData = browserDataMap.get(currentBrowserType);
		Browser browser = browserData != null ? browserData.browser : null;
		if(browser!=null && browser.isDisposed()) {
			return null;
		}
		return browser;
	}

	/**
	 * Text used only for debug output; it reports "* disposed *" when no live browser exists.
	 */
	private String getStatusAsString() {
		Browser browser = getCurrentBrowser();
		if(browser == null) {
			return "* disposed *";
		}
		return browser.getUrl()+" | "+browser.isForwardEnabled()+" | "+browser.isBackEnabled()+
			" | BrowserType="+currentBrowserType+" edition="+WRUIStartupPlugin.EDITION_ID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	public void dispose() {
		super.dispose();
	}

	private void navigateForward() {
		if(DEBUG) {
			System.out.println("navigateForward "+getStatusAsString());
		}
		getCurrentBrowser().forward();
	}

	private void navigateBackward() {
		if(DEBUG) {
			System.out.println("navigateBackward "+getStatusAsString());
		}
		getCurrentBrowser().back();
	}

	/**
	 * Brings the current type's card to the top. On the card's first showing its page is loaded
	 * regardless of the argument; after that it loads only for TRUE, while null or FALSE keeps the
	 * page and just refreshes the buttons. For example, the first switch to standby loads STANDBY,
	 * and switching back to FULL_SCREEN only refreshes the buttons.
	 */
	private void changeCard(Boolean jumpToHomePage) {
		if(DEBUG) {
			System.out.println("navigateHome "+getStatusAsString());
		}

		BrowserData browserData = browserDataMap.get(currentBrowserType);
		Composite card = browserData != null ? browserData.card : null;
		// Throws when no card exists for the current type, that is, before createPartControl has
		// built it.
		if(card == null) {
			throw new NullPointerException("Missing card for "+
				currentBrowserType);
		}
		
		cardsHelper.turnCard(card);

		if(!browserData.isInitialized()) {
			browserData.setInitialized(true);
			jumpToHomePage = Boolean.TRUE;
		}
		
		if(Boolean.TRUE.equals(jumpToHomePage)) {
			String url = currentBrowserType.getUrl();
			// No button refresh on this branch: the load ends in the progress listener's completed
			// callback, which performs it.
			getCurrentBrowser().setUrl(url);
		}
		else {
			updateNavigationActionsState(currentBrowserType);
		}
	}

	/**
	 * Creates the SWT controls.
	 * 
	 * @param container
	 *          - the parent container.
	 */
	public void createPartControl(Composite container) {
		// The card order given here is the order StackLayoutHelper receives.
		List<Composite> cardList = new ArrayList<Composite>();
		Composite outerContainer = new Composite(container, SWT.NONE);
		outerContainer.setFont(outerContainer.getParent().getFont());
		GridLayoutFactory.fillDefaults().applyTo(outerContainer);

		// Create one card for every browser type
		cardList.add(createBrowserCard(BrowserType.STANDBY, outerContainer));
		cardList.add(createBrowserCard(BrowserType.FULL_SCREEN, outerContainer));
		
		// The cards are used as supports for the html browsers. A card is active if the 
		// corresponding browser is visualized
		cardsHelper = new StackLayoutHelper(cardList.toArray(new Composite[0]));

		addToolBarActions();

		// Shows FULL_SCREEN unless standbyStateChanged ran first; its page loads now because its
		// card is not yet initialized.
		changeCard(null);
	}

	/**
	 * Installs the listeners that open, show, hide and close the windows
	 * requested by the browser.
	 */
	private static void initialize(final Display display, final Browser browser) {
		// Windows requested by the page are created only when event.required is set; each new
		// browser gets these same listeners, so windows it opens are handled the same way.
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				if (!event.required)
					return;
				Browser newBrowser = ExternalBrowserCreator.create(display,
					"New Win");
				initialize(display, newBrowser);
				event.browser = newBrowser;
			}
		});

		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			public void hide(WindowEvent event) {
				Browser localBrowser = (Browser) event.widget;
				Shell shell = localBrowser.getShell();
				shell.setVisible(false);
			}

			// Location and size are applied only when the event carries them, with the requested
			// size passed through computeSize before setSize; the window title is the page URL.
			public void show(WindowEvent event) {
				Browser localBrowser = (Browser) event.widget;
				Shell shell = localBrowser.getShell();
				if (event.location != null) {
					shell.setLocation(event.location);
				}
				if (event.size != null) {
					Point size = event.size;
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				shell.setText(localBrowser.getUrl());
				shell.open();
			}
		});

		browser.addCloseWindowListener(new CloseWindowListener() {
			public void close(WindowEvent event) {
				Browser localBrowser = (Browser) event.widget;
				Shell shell = localBrowser.getShell();
				shell.close();
			}
		});

	}

	/**
	 * Creates a card containing the HTML view and the status line
	 * 
	 * @param browserType the type that is associated to the card
	 * @param outerContainer the container for the card
	 * 
	 * @return the built card
	 */
	private Composite createBrowserCard(BrowserType browserType, Composite outerContainer) {
		// Each card fills the outer container and has a one-column layout without margins or
		// spacing, so the browser takes the whole card.
		Composite card = new Composite(outerContainer, SWT.NONE);
		card.setFont(card.getParent().getFont());

		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
			.span(1, 1).applyTo(card);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
			.spacing(0, 0).margins(0,0).applyTo(card);
		
		final Browser browser = new Browser(card, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(browser);

		// Calling this twice for the same type replaces the earlier entry in the map.
		browserDataMap.put(browserType, new BrowserData(browserType, browser, card));

		// The pop-up window listeners are installed on every platform except Windows.
		if (!SystemUtils.IS_OS_WINDOWS) {
			WRIntroPart2Pages.initialize(Display.getCurrent(), browser);
		}
		
		browser.addLocationListener(locationListener);

		browser.addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent event) {
				if(DEBUG) {
					System.out.println("Progress.changed "+event+
							"  "+getStatusAsString());
				}
			}
			public void completed(ProgressEvent event) {
				if(DEBUG) {
					System.out.println("Progress.completed "+event+
							"  "+getStatusAsString());
				}
				// Passes this card's own type, so updateNavigationActionsState ignores the load
				// unless this card is current.
				updateNavigationActionsState(browserType);
			}
		});

		// STATUS_BAR_ENABLED is false, so this block does not run; when enabled, it adds a
		// 16-pixel-high label under the browser that shows the browser's status text.
		if (STATUS_BAR_ENABLED) {
			final Label status = new Label(card, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, false).indent(5, 0)
					.hint(SWT.DEFAULT, 16).applyTo(status);
			browser.addStatusTextListener(new StatusTextListener() {
				public void changed(StatusTextEvent event) {
					status.setText(event.text);
				}
			});
		}
		return card;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		// Focuses the browser of the card currently on top.
		getCurrentBrowser().setFocus();
	}

	/**
	 * Shows the card matching the standby flag
	 * 
	 * @param standby the new state
	 */
	public void standbyStateChanged(boolean standby) {
		BrowserType browserType = standby ? BrowserType.STANDBY : BrowserType.FULL_SCREEN;
		// Returns early when the type is unchanged, so repeated calls neither reload the page nor
		// refresh the buttons.
		if(currentBrowserType == browserType) {
			return;
		}
		currentBrowserType = browserType;

		changeCard(null);
	}

	
	/**
	 * Sends a GET with every parameter to url through HttpSender, using a new HttpClient for each
	 * call. Any status other than 200 throws HttpException with the status line, and the response
	 * is closed quietly in all cases, including when send throws.
	 */
	private static void sendRequest(String url, Properties parameters) 
		throws HttpException, IOException {
		HttpClient client = new HttpClient();
		
		HttpSender.Builder builder = new HttpSender.Builder(
			HttpSender.MethodType.GET).client(client).uri(url);
		if(parameters != null) {
			for(Object key : parameters.keySet()) {
				// The casts hold for the parameters built by the install-link parsing, whose keys
				// and values are all Strings.
				String value = (String)parameters.get(key);
				builder.parameter((String)key, value);
			}
		}

		HttpResponse httpResponse = null;
		try {
			HttpSender sender = builder.build();
			httpResponse = sender.send();
			
			int statusCode = httpResponse.getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				throw new HttpException("Method failed: "+
					httpResponse.getStatusLine());
			} else if(DEBUG) { 
				// The response body is read only in debug mode, and only after a 200 status.
				String response = httpResponse.getMessage().getBody();
				System.out.println("SendRequest "+url+
					" with params:\n"+parameters+"\nResponse="+response);
			}
		} finally {
			Closeables2.closeQuietly(httpResponse);
		}
	}
}
