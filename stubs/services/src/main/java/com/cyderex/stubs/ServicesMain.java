package com.cyderex.stubs;

import com.cyderex.stubs.aws.AwsServer;
import com.cyderex.stubs.build.BuildServer;
import com.cyderex.stubs.cloud.CloudServer;
import com.cyderex.stubs.openshift.OpenShiftServer;
import com.cyderex.stubs.updates.UpdatesServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;

/**
 * STAND-IN launcher: starts the cloud, update, mobile build, AWS and OpenShift stand-in servers on
 * this machine. Arguments: cloudPort updatesPort buildPort awsPort dataDir [releases.json]
 * [rdsInstances.json] [openshiftPort] (defaults 18480 18481 18482 18483 stand-in-data, none, none,
 * 18484; "-" skips a file). The IDE is pointed at them with
 * -Dcyderex.cloud.url=http://localhost:CLOUDPORT/cloud,
 * -Dcyderex.updates.url=http://localhost:UPDATESPORT/updates,
 * -Dcyderex.build.url=http://localhost:BUILDPORT/build and
 * -Dcyderex.aws.endpoint=http://localhost:AWSPORT; an OpenShift account names
 * http://localhost:OPENSHIFTPORT as its server.
 */
public final class ServicesMain {

	private ServicesMain() {
	}

	public static void main(String[] args) throws Exception {
		int cloudPort = args.length > 0 ? Integer.parseInt(args[0]) : 18480;
		int updatesPort = args.length > 1 ? Integer.parseInt(args[1]) : 18481;
		int buildPort = args.length > 2 ? Integer.parseInt(args[2]) : 18482;
		int awsPort = args.length > 3 ? Integer.parseInt(args[3]) : 18483;
		File dataDir = new File(args.length > 4 ? args[4] : "stand-in-data");
		CloudServer cloud = new CloudServer(cloudPort, new File(dataDir, "cloud"));
		UpdatesServer updates = new UpdatesServer(updatesPort, args.length > 5 && !args[5].equals("-") ? readArray(args[5]) : new JSONArray());
		BuildServer build = new BuildServer(buildPort, new File(dataDir, "build"));
		AwsServer aws = new AwsServer(awsPort, new File(dataDir, "aws"), args.length > 6 && !args[6].equals("-") ? readArray(args[6]) : new JSONArray());
		OpenShiftServer openShift = new OpenShiftServer(args.length > 7 ? Integer.parseInt(args[7]) : 18484, new File(dataDir, "openshift"));
		cloud.start();
		updates.start();
		build.start();
		aws.start();
		openShift.start();
		System.out.println("Cloud stand-in at " + cloud.getUrl() + ", update stand-in at " + updates.getUrl() + ", build stand-in at " + build.getUrl() + ", AWS stand-in at " + aws.getUrl() + ", OpenShift stand-in at " + openShift.getUrl());
	}

	private static JSONArray readArray(String path) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}
}
