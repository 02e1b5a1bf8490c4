/*
 * Starts the PhoneGap command-line tool's serve command on the bundled Node.js install. It serves
 * the application directory on the emulator's port and opens no browser. Only the ProcessBuilder
 * is built here: the inherited accessors supply the Node.js directory, application directory and
 * port, and the caller passes in the OS type.
 */
package com.cyderex.ide.deploy.core.mobile.emulation;

import com.cyderex.ide.deploy.core.DeployContext;

import java.io.File;
import java.util.Map;

class PhoneGapProcess extends EmulatorProcess {

	PhoneGapProcess(MobileEmulatorRegistry.EmulatorType type, File nodejsDir, File applicationDir,
			int port, DeployContext context) {
		super(type, nodejsDir, applicationDir, port, context);
	}

	@Override
	protected ProcessBuilder createProcessBuilder(OSType osType) {
		String nodejsDir = getNodejsDir().getAbsolutePath();
		// Windows uses node.exe at the Node.js root with the variable name "Path", while macOS and
		// Linux use bin/node and "PATH".
		String node = null;
		String phonegap = nodejsDir + "/node_modules/phonegap/bin/phonegap";
		String pathEnvironmentVariableName = "Path";

		if (OSType.WINDOWS == osType) {
			node = nodejsDir + "/node.exe";
		} else if (OSType.MACOS == osType || OSType.LINUX == osType) {
			node = nodejsDir + "/bin/node";
			pathEnvironmentVariableName = "PATH";
		}

		ProcessBuilder pb = new ProcessBuilder(node, phonegap, "serve",
				"--port", Integer.toString(getPort()), "--no-browser");
		pb.directory(getApplicationDir());
		// Merging stderr into stdout lets one stream carry all of the server's output.
		pb.redirectErrorStream(true);

		Map<String, String> env = pb.environment();
		String path = getCurrentEnvironmentVariableValue(pb,
				pathEnvironmentVariableName, osType);

		// The bundled directories are appended after the existing entries, so those entries keep
		// precedence; e.g. on Linux with nodejsDir /opt/node, a PATH of /usr/bin becomes
		// /usr/bin:/opt/node:/opt/node/node_modules/.bin:/opt/node/bin.
		path = path + File.pathSeparator + nodejsDir + File.pathSeparator + nodejsDir
				+ "/node_modules/.bin";
		if (OSType.MACOS == osType || OSType.LINUX == osType)
			path = path + File.pathSeparator + nodejsDir + "/bin";

		env.put(pathEnvironmentVariableName, path);
		// Lets Node resolve modules from the bundled node_modules folder.
		env.put("NODE_PATH", nodejsDir + "/node_modules");

		return pb;
	}
}
