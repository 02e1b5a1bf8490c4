/*
 * Starts the Ripple emulator's emulate command on the bundled Node.js install, pointing it at the
 * application directory and the emulator's port. It builds the process the same way as the
 * PhoneGap process, with one difference: both the executable search path and NODE_PATH also gain
 * the phonegap package's nested node_modules folder. Only the ProcessBuilder is configured here;
 * the inherited accessors supply the directories and port.
 */
package com.cyderex.ide.deploy.core.mobile.emulation;

import com.cyderex.ide.deploy.core.DeployContext;

import java.io.File;
import java.util.Map;

class RippleProcess extends EmulatorProcess {

	RippleProcess(MobileEmulatorRegistry.EmulatorType type, File nodejsDir, File applicationDir,
			int port, DeployContext context) {
		super(type, nodejsDir, applicationDir, port, context);
	}

	@Override
	protected ProcessBuilder createProcessBuilder(OSType osType) {
		String nodejsDir = getNodejsDir().getAbsolutePath();
		// Same per-OS choice of the node executable and the search-path variable name as the
		// PhoneGap process.
		String node = null;
		String ripple = nodejsDir
				+ "/node_modules/ripple-emulator/bin/ripple";
		String pathEnvironmentVariableName = "Path";

		if (OSType.WINDOWS == osType) {
			node = nodejsDir + "/node.exe";
		} else if (OSType.MACOS == osType || OSType.LINUX == osType) {
			node = nodejsDir + "/bin/node";
			pathEnvironmentVariableName = "PATH";
		}

		// The application directory is given twice: as the --path argument and as the working
		// directory.
		ProcessBuilder pb = new ProcessBuilder(node, ripple, "emulate",
				"--path", getApplicationDir().getAbsolutePath(), "--port",
				Integer.toString(getPort()));
		pb.directory(getApplicationDir());
		pb.redirectErrorStream(true);

		Map<String, String> env = pb.environment();
		String path = getCurrentEnvironmentVariableValue(pb,
				pathEnvironmentVariableName, osType);

		// The modules nested under the phonegap package are exposed as well, so Ripple can use
		// them without its own copy.
		String phonegapNodeModulesDir = nodejsDir
				+ "/node_modules/phonegap/node_modules";
		// E.g. on Windows with nodejsDir C:\node,
		// ";C:\node;C:\node/node_modules/.bin;C:\node/node_modules/phonegap/node_modules/.bin" is
		// appended to the existing Path.
		path = path + File.pathSeparator + nodejsDir + File.pathSeparator + nodejsDir
				+ "/node_modules/.bin" + File.pathSeparator + phonegapNodeModulesDir + "/.bin";
		if (OSType.MACOS == osType || OSType.LINUX == osType)
			path = path + File.pathSeparator + nodejsDir + "/bin";
		env.put(pathEnvironmentVariableName, path);
		// Two module roots joined by the platform separator: the top-level node_modules first,
		// then phonegap's nested one.
		env.put("NODE_PATH", nodejsDir + "/node_modules" + File.pathSeparator
				+ phonegapNodeModulesDir);

		return pb;
	}
}
