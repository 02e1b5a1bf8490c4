/*
 * Publishes the progress of mobile test, serve and build work as field values on dashboard items
 * that the base class serves and polls under "/poll". There are four items: "test" holds the
 * emulator and serve fields, and "build-android", "build-ios" and "build-windows" hold build
 * fields, each seeded by createInitialFields. Every report call first tags its item with the
 * project name. Ready reports also keep the last URL or address in itemValues for getItemValue. A
 * ready Windows build registers an install command path; when retrieveResource is asked for that
 * path, a Job runs the build's local runnable and publishes its progress as a JSON string. QR
 * codes are rendered as PNG data URLs.
 */
package com.cyderex.ide.deploy.core.mobile.dashboard;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.AbstractDashboard;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.project.build.ILocalRunnable;
import com.cyderex.project.build.tool.BuildProblem;
import com.cyderex.project.build.tool.BuildResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobFunction;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.json.JSONObject;

/**
 * Build dashboard for mobile developers 
 */
public final class MobileBuildDashboard extends AbstractDashboard {
	
	/**
	 * Read from a system property once at class load; when it is set, it replaces the host address
	 * that reportServerReady publishes, and when it is null firstNonNull falls back to the real
	 * address.
	 */
	private static final String PUBLIC_SERVE_ADDRESS = System.getProperty("wr.publicServeAddress");
	/**
	 * Passed to the base constructor together with the "/poll" path; how it is used there is up to
	 * the base class.
	 */
	private static final long POLL_TIMEOUT = 4000L;
	/**
	 * Smallest pixel width wanted for a QR image, quiet zone included; the scale is rounded up, so
	 * images come out at least this wide.
	 */
	private static final int QRCODE_MIN_SIZE = 150;
	/**
	 * Blank border width, counted in QR modules, on each side of the code.
	 */
	private static final int QRCODE_QUIET_ZONE = 2;
	
	private static final String TEST_ITEM_NAME = "test";
	/**
	 * Any item name with this prefix gets the build field set in createInitialFields.
	 */
	private static final String BUILD_ITEM_NAME_PREFIX = "build-";
	private static final String ANDROID_ITEM_NAME = BUILD_ITEM_NAME_PREFIX + "android";
	private static final String IOS_ITEM_NAME = BUILD_ITEM_NAME_PREFIX + "ios";
	/**
	 * Over-the-air install scheme for iOS; reportIosBuildReady appends the URL-encoded plist URL
	 * to it before encoding the QR code.
	 */
	private static final String IOS_PLIST_PREFIX = "itms-services://?action=download-manifest&url=";
	private static final String WINDOWS_ITEM_NAME = BUILD_ITEM_NAME_PREFIX + "windows";

	/**
	 * The last published values, keyed by <tt>projectName</tt> plus a suffix
	 * such as <tt>.emulator</tt>, <tt>.server</tt> or <tt>.build.platformName</tt>.
	 */
	private Map<String, String> itemValues = new HashMap<>();
	
	/**
	 * Keyed by request paths of the form "/install/<project>.build.windows"; written by
	 * reportWindowsBuildReady and looked up by retrieveResource.
	 */
	private Map<String, InstallCommand> installCommands = new HashMap<>();

	/**
	 * Captured once at construction. In test mode, wait reports do nothing and ready reports
	 * update fields but never call ensureBrowserOpen.
	 */
	private final boolean testMode = RunningMode.isTestsMode();
	
	public MobileBuildDashboard(int serverPort)
	throws IOException {
		super(serverPort, POLL_TIMEOUT, "/poll", "");
	}	
	
	/**
	 * Runs through asyncExec on the display thread, so callers on any thread return at once;
	 * failures are logged, not thrown.
	 */
	protected void openBrowser(final URL url) {
		Displays.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
			    try {
			    	PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
				}
				catch (Exception e) {
					Logs.logError(e, "Error opening dashboard in browser", WRUIPlugin.getDefault().getBundle());
				}
			}
		});
	}


	@Override
	protected URL retrieveResource(String path) {
		// The text before the last '?' is matched against install command keys, and the text after
		// it becomes the launch parameters.
		String commandKey = Strings2.substringBeforeLast(path, "?");
		InstallCommand command = installCommands.get(commandKey);
		if (command != null) {
			// Requesting a command path starts the install as a side effect and then serves the
			// dashboard page; installApp only schedules a Job, so the response does not wait for
			// the install.
			installApp(command, Strings2.substringAfterLast(path, "?"));
			path = "/dashboard.html";
		} else if ("/".equals(path)) {
			path = "/dashboard.html";
		}
		return super.retrieveResource(path);
	}

	/**
	 * Builds the JSON text by hand: "state" comes first, then "error" if the message is non-empty,
	 * then each map entry, with keys and values escaped by JSONObject.quote. stateValue is written
	 * inside quotes without escaping. Example: map {a=1}, state "started", no error gives
	 * {"state":"started","a":"1"} with newlines between the parts.
	 */
	private static final String asJsonString(Map<String, String> map,
			String stateValue, String errorMessage) {
		StringBuilder sb = new StringBuilder("");
		if (sb.length() > 0) {
			sb.append(",\n");
		}
		sb.append("\"state\":").append("\"").append(stateValue).append("\"");
		if (!Strings.isNullOrEmpty(errorMessage)) {
			if (sb.length() > 0) {
				sb.append(",\n");
			}
			sb.append("\"error\":").append(JSONObject.quote(errorMessage));
		}
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (sb.length() > 0) {
					sb.append(",\n");
				}
				sb.append(JSONObject.quote(e.getKey())).append(":")
						.append(JSONObject.quote(e.getValue()));
			}
		}
		return "{\n" + sb.toString() + "\n}";
	}

	/**
	 * Splits the query on '&' and each part at its first '='. Example: "a=1&b&c=x=y" gives a→"1",
	 * b→"", c→"x=y". Values are not URL-decoded, a repeated key keeps its last value, and an empty
	 * query gives no parameters.
	 */
	private void installApp(InstallCommand command, String queryString) {
		final Map<String, String> launchParameters = Maps.newHashMap();
		if (!queryString.isEmpty()) {
			for (String parameter : Splitter.on('&').split(queryString)) {
				int equalsIndex = parameter.indexOf('=');
				if (equalsIndex < 0) {
					launchParameters.put(parameter, "");
					continue;
				}
				launchParameters.put(parameter.substring(0, equalsIndex),
						parameter.substring(equalsIndex + 1));
			}
		}
		// The install state goes "starting", then "started", or "failed" with the exception
		// message. The job always returns OK, so a failure shows up only on the dashboard and in
		// the log.
		Job.create("Run dashboard command", new IJobFunction() {
			public IStatus run(IProgressMonitor monitor) {
				try {
					updateItemField(command.itemName, BuildField.INSTALL_STATE, asJsonString(launchParameters, "starting", null));
					command.runnable.run(launchParameters);
					updateItemField(command.itemName, BuildField.INSTALL_STATE, asJsonString(launchParameters, "started", null));
				} catch (Exception e) {
					updateItemField(command.itemName, BuildField.INSTALL_STATE, asJsonString(launchParameters, "failed", e.getMessage()));
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
				}
				return Status.OK_STATUS;
			}
		}).schedule();
	}

	/**
	 * Collects the distinct project names of all items; items whose project name is still null are
	 * skipped.
	 */
	public Iterable<String> projectNames() {
		Set<String> itemNames = itemNames(); 
		Set<String> projectNames = new HashSet<String>( itemNames.size() );
		for( String itemName : itemNames ) {
			String projectName = (String) readItemField( itemName, GenericField.PROJECT_NAME );
			if( projectName != null ) projectNames.add( projectName );
		}
		return projectNames;
	}

	/**
	 * Each item gets PROJECT_NAME. "test" adds the emulate and serve fields, names with the build
	 * prefix add the build fields, and any other name gets only the project name.
	 */
	@Override
	protected Map<Field, Object> createInitialFields(String itemName) {
		Map<Field, Object> fields = Maps.newHashMap();

		fields.put(GenericField.PROJECT_NAME, null);

		if (TEST_ITEM_NAME.equals(itemName)) {
			fields.put(EmulateField.WAIT_STATE, WaitState.UNAVAILABLE.name);
			fields.put(EmulateField.URL, null);
			fields.put(ServeField.WAIT_STATE, WaitState.UNAVAILABLE.name);
			fields.put(ServeField.ADDRESS, null);
			fields.put(ServeField.ADDRESS_QRCODE_URL, null);
		} else if (itemName.startsWith(BUILD_ITEM_NAME_PREFIX)) {
			fields.put(BuildField.WAIT_STATE, WaitState.UNAVAILABLE.name);
			fields.put(BuildField.PROBLEMS, ImmutableList.of());
			fields.put(BuildField.URL, null);
			fields.put(BuildField.URL_QRCODE_URL, null);
			fields.put(BuildField.INSTALL_COMMAND, null);
			fields.put(BuildField.INSTALL_STATE, null);
		}

		return fields;
	}
	
	public void reportEmulationWait(String projectName, WaitState waitState) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(waitState);
		if (testMode) {
			return;
		}
		updateItemField(TEST_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(TEST_ITEM_NAME, EmulateField.WAIT_STATE, waitState.name);
	}

	public void reportEmulationReady(String projectName, URL emulatorUrl) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(emulatorUrl);
		updateItemField(TEST_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		// A null wait state marks the wait as over once the emulator is ready.
		updateItemField(TEST_ITEM_NAME, EmulateField.WAIT_STATE, (String) null);
		updateItemField(TEST_ITEM_NAME, EmulateField.URL, emulatorUrl.toExternalForm());
		// Stored under "<project>.emulator" for getItemValue.
		itemValues.put(projectName + ".emulator", emulatorUrl.toExternalForm());
		if( !testMode ) ensureBrowserOpen();
	}

	public void reportServerWait(String projectName, WaitState waitState) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(waitState);
		if (testMode) {
			return;
		}
		updateItemField(TEST_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(TEST_ITEM_NAME, ServeField.WAIT_STATE, waitState.name);
	}

	public void reportServerReady(String projectName, InetAddress address, int port) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(address);
		Preconditions.checkArgument(port > 0 && port <= 65535, "Port must be in the range 1-65535");
		updateItemField(TEST_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(TEST_ITEM_NAME, ServeField.WAIT_STATE, (String) null);
		String addressText = MoreObjects.firstNonNull(PUBLIC_SERVE_ADDRESS, address.getHostAddress());
		if (port != 80) {
			addressText += ":" + port;
		}
		updateItemField(TEST_ITEM_NAME, ServeField.ADDRESS, addressText);
		// generateQRCode returns null when encoding or writing the image fails, which clears the
		// QR field.
		updateItemField(TEST_ITEM_NAME, ServeField.ADDRESS_QRCODE_URL, generateQRCode(addressText));
		itemValues.put(projectName + ".server", addressText);
		if( !testMode ) ensureBrowserOpen();
	}

	public void reportAndroidBuildWait(String projectName, WaitState waitState) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(waitState);
		if (testMode) {
			return;
		}
		updateItemField(ANDROID_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(ANDROID_ITEM_NAME, BuildField.WAIT_STATE, waitState.name);
		// Clears the problems of the previous build while a new one waits.
		updateItemField(ANDROID_ITEM_NAME, BuildField.PROBLEMS, ImmutableList.of());
	}

	public void reportAndroidBuildReady(String projectName, BuildResult buildResult) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(buildResult);
		updateItemField(ANDROID_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(ANDROID_ITEM_NAME, BuildField.WAIT_STATE, (String) null);
		updateItemField(ANDROID_ITEM_NAME, BuildField.PROBLEMS, createBuildProblemsItemValue(buildResult));
		URL packageUrl = buildResult.getCloudUrl();
		// With no cloud URL, the link fields and the stored value are cleared, so no link from an
		// earlier build stays visible.
		if (packageUrl != null) {
			updateItemField(ANDROID_ITEM_NAME, BuildField.URL, getExternalURL(packageUrl, "apk"));
			updateItemField(ANDROID_ITEM_NAME, BuildField.URL_QRCODE_URL, generateQRCode(getExternalURL(packageUrl, "apk")));
			itemValues.put(projectName + ".build.android", packageUrl.toExternalForm());
		} else {
			updateItemField(ANDROID_ITEM_NAME, BuildField.URL, (String) null);
			updateItemField(ANDROID_ITEM_NAME, BuildField.URL_QRCODE_URL, (String) null);
			itemValues.remove(projectName + ".build.android");
		}
		if( !testMode ) ensureBrowserOpen();
	}

	public void reportIosBuildWait(String projectName, WaitState waitState) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(waitState);
		if (testMode) {
			return;
		}
		updateItemField(IOS_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(IOS_ITEM_NAME, BuildField.WAIT_STATE, waitState.name);
		updateItemField(IOS_ITEM_NAME, BuildField.PROBLEMS, ImmutableList.of());
	}

	public void reportIosBuildReady(String projectName, BuildResult buildResult) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(buildResult);
		updateItemField(IOS_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(IOS_ITEM_NAME, BuildField.WAIT_STATE, (String) null);
		updateItemField(IOS_ITEM_NAME, BuildField.PROBLEMS, createBuildProblemsItemValue(buildResult));
		URL packageUrl = buildResult.getCloudUrl();
		if (packageUrl != null) {
			String encodedURL;
			try {
				// UTF-8 is a charset every Java platform must support, so this exception cannot
				// occur in practice; Throwables.propagate rethrows it unchecked.
				encodedURL = URLEncoder.encode(getExternalURL(packageUrl, "plist"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw Throwables.propagate(e);
			}
			// The page link points at the ipa, while the QR code carries the itms-services link to
			// the plist.
			updateItemField(IOS_ITEM_NAME, BuildField.URL, getExternalURL(packageUrl, "ipa"));
			updateItemField(IOS_ITEM_NAME, BuildField.URL_QRCODE_URL, generateQRCode(IOS_PLIST_PREFIX + encodedURL));
			itemValues.put(projectName + ".build.ios", packageUrl.toExternalForm());
		} else {
			updateItemField(IOS_ITEM_NAME, BuildField.URL, (String) null);
			updateItemField(IOS_ITEM_NAME, BuildField.URL_QRCODE_URL, (String) null);
			itemValues.remove(projectName + ".build.ios");
		}
		if( !testMode ) ensureBrowserOpen();
	}

	public void reportWindowsBuildWait(String projectName, WaitState waitState) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(waitState);
		if (testMode) {
			return;
		}
		updateItemField(WINDOWS_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(WINDOWS_ITEM_NAME, BuildField.WAIT_STATE, waitState.name);
		updateItemField(WINDOWS_ITEM_NAME, BuildField.PROBLEMS, ImmutableList.of());
	}

	public void reportWindowsBuildReady(String projectName, BuildResult buildResult) {
		Preconditions.checkNotNull(projectName);
		Preconditions.checkNotNull(buildResult);
		updateItemField(WINDOWS_ITEM_NAME, GenericField.PROJECT_NAME, projectName);
		updateItemField(WINDOWS_ITEM_NAME, BuildField.WAIT_STATE, (String) null);
		updateItemField(WINDOWS_ITEM_NAME, BuildField.PROBLEMS, createBuildProblemsItemValue(buildResult));
		// Built in the same form that retrieveResource looks up, so the published INSTALL_COMMAND
		// value is the path the page requests.
		String commandKey = "/install/" + projectName + ".build.windows";
		ILocalRunnable runnable = buildResult.getLocalRunnableStrategy();
		if (runnable != null) {
			updateItemField(WINDOWS_ITEM_NAME, BuildField.INSTALL_COMMAND, commandKey);
			// Replaces any earlier command for the same project; when the build has no local
			// runnable, the command and its field are cleared instead.
			installCommands.put(commandKey, new InstallCommand(runnable, WINDOWS_ITEM_NAME));
		} else {
			updateItemField(WINDOWS_ITEM_NAME, BuildField.INSTALL_COMMAND, (String) null);
			installCommands.remove(commandKey);
		}
		if( !testMode ) ensureBrowserOpen();
	}

	/**
	 * Produces one map per problem with "severity" and "message" keys. ImmutableMap.of rejects
	 * null values, so a null message or an unmapped severity throws a NullPointerException.
	 */
	private List<Map<String, String>> createBuildProblemsItemValue(BuildResult buildResult) {
		List<Map<String, String>> list = Lists.newArrayList();
		for (BuildProblem problem : buildResult.getProblems()) {
			String severity = getProblemSeverityValue(problem.getSeverity());
			String message = problem.getMessage();
			list.add(ImmutableMap.of("severity", severity, "message", message));
		}
		return list;
	}

	private String getProblemSeverityValue(BuildProblem.Severity severity) {
		switch (severity) {
		case INFO:
			return "info";
		case WARNING:
			return "warning";
		case ERROR:
			return "error";
		default:
			// The assertion fires only when assertions are enabled; otherwise null is returned.
			assert false : "Unknown problem severity";
			return null;
		}
	}

	/**
	 * Keys are the project name plus ".emulator", ".server", ".build.android" or ".build.ios";
	 * returns null when no value was stored or it has been removed.
	 */
	@Nullable
	public String getItemValue(String key) {
		return itemValues.get(key);
	}
	
	/**
	 * Appends the type as a query parameter, using '&' if the URL already has a '?'. A null or
	 * empty type leaves the URL unchanged.
	 */
	private String getExternalURL(URL packageUrl, String type) {
		String url = packageUrl.toExternalForm();
		if (type != null && type.length() > 0) {
			if (url.contains("?")) {
				url += "&type=" + type;
			} else {
				url += "?type=" + type;
			}
		}
		return url;
	}

	/**
	 * Encodes at the lowest error correction level; returns a PNG data URL, or null after logging
	 * any encoding or image error.
	 */
	private String generateQRCode(String text) {
		QRCode qrCode;
		try {
			qrCode = Encoder.encode(text, ErrorCorrectionLevel.L);
		} catch (WriterException e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return null;
		}

		// Example: a 21-module matrix plus 2×2 quiet modules is 25 wide, and 150/25 = 6.0 gives
		// magnify 6. A 25-module matrix is 29 wide, and 150/29 ≈ 5.17 rounds up to 6, giving 174
		// pixels.
		float desiredMagnify = (float) QRCODE_MIN_SIZE / (float) (qrCode.getMatrix().getWidth() + 2 * QRCODE_QUIET_ZONE);
		int magnify = (int) Math.ceil(desiredMagnify);
		
		byte[][] matrix = qrCode.getMatrix().getArray();
		int matrixSize = qrCode.getMatrix().getWidth() * magnify;
		int fullSize = (qrCode.getMatrix().getWidth() + 2 * QRCODE_QUIET_ZONE) * magnify;
		// The offset equals QRCODE_QUIET_ZONE × magnify; in the 21-module example, 150 − 126 = 24,
		// halved to 12 pixels.
		int devia = (fullSize - matrixSize) / 2;
		
		BufferedImage image = new BufferedImage(fullSize, fullSize, BufferedImage.TYPE_INT_RGB);
		image.createGraphics();
		
		Graphics2D graphics = (Graphics2D) image.getGraphics();
		graphics.setColor(Color.WHITE);
		// Fills the whole image white first, so only dark modules need drawing.
		graphics.fillRect(0, 0, fullSize, fullSize);
		graphics.setColor(Color.BLACK);
		
		int mSize = qrCode.getMatrix().getWidth();
		for (int y = 0; y < mSize; y++) {
			for (int x = 0; x < mSize; x++) {
			    // Cells equal to 1 are dark and drawn as magnify-sized squares; all other cells
			    // stay white.
			    if (matrix[y][x] == 1) {
			    	graphics.fillRect(x * magnify + devia, y * magnify + devia, magnify, magnify);
			    }
			}
		}

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bos);
			// Base64 in a data URL lets the page show the image inline without fetching it
			// separately.
			String base64String = BaseEncoding.base64().encode(bos.toByteArray());
			return "data:image/png;base64," + base64String;
		} catch (IOException e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	/**
	 * getFieldName gives each field enum its own namespace: the same base name becomes
	 * "waitState", "emulate_waitState", "serve_waitState" or "build_waitState", so fields on one
	 * item don't collide.
	 */
	private enum GenericField implements Field {
		PROJECT_NAME("projectName");

		private final String name;

		private GenericField(String name) {
			this.name = Preconditions.checkNotNull(name);
		}

		@Override
		public String getFieldName() {
			return name;
		}
	}

	private enum EmulateField implements Field {
		WAIT_STATE("waitState"),
		URL("url");

		private final String name;

		private EmulateField(String name) {
			this.name = Preconditions.checkNotNull(name);
		}

		@Override
		public String getFieldName() {
			return "emulate_" + name;
		}
	}

	private enum ServeField implements Field {
		WAIT_STATE("waitState"),
		ADDRESS("address"),
		ADDRESS_QRCODE_URL("address_qrcode_url");

		private final String name;

		private ServeField(String name) {
			this.name = Preconditions.checkNotNull(name);
		}

		@Override
		public String getFieldName() {
			return "serve_" + name;
		}
	}

	private enum BuildField implements Field {
		WAIT_STATE("waitState"),
		URL("url"),
		URL_QRCODE_URL("url_qrcode_url"),
		PROBLEMS("problems"),
		INSTALL_COMMAND("install_command"),
		INSTALL_STATE("install_state");

		private final String name;

		private BuildField(String name) {
			this.name = Preconditions.checkNotNull(name);
		}

		@Override
		public String getFieldName() {
			return "build_" + name;
		}
	}

	/**
	 * Pairs the runnable with the item whose INSTALL_STATE the install Job updates.
	 */
	class InstallCommand {
		final ILocalRunnable runnable;
		final String itemName;

		InstallCommand(ILocalRunnable runnable, String itemName) {
			this.runnable = Preconditions.checkNotNull(runnable);
			this.itemName = Preconditions.checkNotNull(itemName);
		}
	}

	/**
	 * The name string is what gets published as the wait state value; ready reports publish null
	 * in its place.
	 */
	public enum WaitState {
		UNAVAILABLE("unavailable"),
		RUNNING("running");

		private final String name;

		private WaitState(String name) {
			this.name = Preconditions.checkNotNull(name);
		}
	}
	
}
