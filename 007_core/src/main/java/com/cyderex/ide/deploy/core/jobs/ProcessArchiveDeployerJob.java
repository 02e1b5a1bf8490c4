/*
 * Builds a business process archive (.par) from the deployment output folder by running the
 * "build.par" target of an Ant script bundled with the engine plugin. It then takes one of three
 * paths: a cloud deploy, generation into the engine's dropins folder, or a local build that may
 * upload the archive to a running BPM engine over HTTP. Properties given to configure are kept in
 * jobProperties and read later by doRun and deployPar, so configure must run first. Every failure
 * in doRun is wrapped in one CoreException whose message names the chosen action.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.collect.Maps;
import com.cyderex.commons.base.http.HttpResponse;
import com.cyderex.commons.base.http.HttpSender;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.json.JSONObject;

public class ProcessArchiveDeployerJob extends BpmEngineDeployerJob {

  /**
   * Copy of the job properties, empty rather than null after configure, so lookups such as
   * "bpmEngineUrl" return null when unset.
   */
  private Map<String, String> jobProperties;
 

  public ProcessArchiveDeployerJob(DeployContext context) {
    super(DeploymentTaskType.DEPLOY_BUSINESS_PROCESS, context);
  }
  
  @Override
  protected void configure(Map<String, String> properties) throws CoreException {
    // A null map leaves an immutable empty map, which makes doRun skip the upload; a non-null map
    // is copied, so later changes by the caller are not seen.
    if(properties != null) {
      this.jobProperties = new HashMap<String, String>(properties);      
    } else {
      this.jobProperties = Collections.emptyMap(); 
    }
  }

  
  @Override
  protected String getStartName() {
    return "Deploying business process";
  }

  @Override
  protected String getCompletionName(boolean succeded) {
    return new StringBuilder("Business process deploy ").append(succeded ? "done" : "error").toString();
  }

  @Override
  protected void doRun(IProgressMonitor monitor, int port) throws CoreException {
    DeployContext context = getDeployContext();
    File outputFolder = context.getOutputFolder();
    File engineAppDir = context.getContainerDir();
    boolean cloudDeploy = DeployHelper.getCloudService(context.getLaunchConfiguration()) != null;
    boolean processGeneration = !context.isLaunchExecution();
    // For example, a launch configuration with a cloud service gives "deploy"; without one, a
    // non-launch execution gives "generate" and a launch execution gives "build". The value is
    // only used in the error message.
    String action = cloudDeploy ? "deploy" : processGeneration ? "generate" : "build";
    try {
      URL url = Platform.getBundle("com.cyderex.bpm.engine")
          .getEntry("Scripts/engine.xml");
      // FileLocator.toFileURL turns the bundle entry into a file-system URL, so Ant can read the
      // script as a plain file.
      File antBuildFile = new File(FileLocator.toFileURL(url).getFile());

      if(cloudDeploy) {
        // cloud
        prepareEngine(antBuildFile, true, engineAppDir);
        // The archive is named after the output folder, e.g. folder "orders" gives
        // dropins/orders.par under the engine application directory.
        File parFile = new File(engineAppDir, "dropins/" + outputFolder.getName() + ".par");
        createPar(antBuildFile, outputFolder, parFile);
        context.getDeployer().deploy(engineAppDir, monitor);
      } else if(processGeneration) {
        if(!context.isLaunchExecution()) {
          prepareEngine(antBuildFile, false, engineAppDir);
        }
        File parFile = new File(engineAppDir, "dropins/" + outputFolder.getName() + ".par");
        createPar(antBuildFile, outputFolder, parFile);
      } else {
        if(!context.isLaunchExecution()) {
          prepareEngine(antBuildFile, false, engineAppDir);
        }
        // In this path the archive sits next to the output folder, e.g. /ws/build/orders gives
        // /ws/build/orders.par.
        File parFile = new File(outputFolder.getParentFile(), outputFolder.getName() + ".par");
        createPar(antBuildFile, outputFolder, parFile);
        // The upload happens only when an engine URL is configured; otherwise the archive is just
        // built.
        if(jobProperties != null && !StringUtils.isBlank(jobProperties.get("bpmEngineUrl"))) {
          deployPar(parFile);
        }
      }
    } catch (Throwable t) {
      // Catching Throwable also rewraps CoreExceptions from deployPar, so callers see the outer
      // "Unable to ... business process" message with the cause attached.
      throw new CoreException(Statuses.getErrorStatus(t,
          new StringBuilder("Unable to ").append(action).append(" business process").toString(), DeployCore.getDefault().getBundle()));
    }
  }
  
  /**
   * Passes the project name, the output folder's parent as build dir and the absolute archive path
   * to the Ant target; progress is not reported to the caller's monitor.
   */
  private void createPar(File antBuildFile, File outputFolder, File parFile) throws Exception {

    Map<String, String> props = Maps.newHashMap();
    props.put("projectName", outputFolder.getName());
    props.put("buildDir", outputFolder.getParentFile().getAbsolutePath());
    props.put("resultFile", parFile.getAbsolutePath());
    runAnt(antBuildFile, "build.par", props, new NullProgressMonitor());
  }
  
  /**
   * Logs in with a JSON body and takes the "token" field from the reply. It then posts the archive
   * as multipart field "file" with that token in the Authorization header, reusing one HttpClient
   * for both requests.
   */
  private void deployPar(File parFile) throws Exception {
    if(StringUtils.isBlank(jobProperties.get("bpmEngineUrl"))){
      throw new CoreException(Statuses.getErrorStatus(null,
          "Unspecified BPM Engine URL", DeployCore.getDefault()
              .getBundle()));
    }
    JSONObject loginMessage = new JSONObject();
    loginMessage.put("username", jobProperties.get("bpmUsername"));
    // Boolean.parseBoolean treats a missing flag as false, so the password is sent as given unless
    // the flag reads "true" in any letter case.
    if(Boolean.parseBoolean(jobProperties.get("bpmPassword.crypted"))) {
      loginMessage.put("password", PasswordHelper.decrypt(jobProperties.get("bpmPassword")));
    } else {
      loginMessage.put("password", jobProperties.get("bpmPassword"));
    }
    String baseUri = jobProperties.get("bpmEngineUrl");
    HttpClient client = new HttpClient();
    HttpSender sender = new HttpSender.Builder(HttpSender.MethodType.POST)
        .client(client)
        .uri(baseUri + "/bpmengine/users/login")
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .entity(loginMessage.toString(), "application/json", "UTF-8").build();
    HttpResponse response = sender.send();
    // Any status other than 200, including other 2xx codes, counts as a failed login.
    if(response.getStatusCode() != 200) {
      throw new CoreException(Statuses.getErrorStatus(null,
          "Invalid 'process administrator' credentials (" + response.getStatusLine() + ")", DeployCore.getDefault()
              .getBundle()));    
    }
    loginMessage = new JSONObject(response.getMessage().getBody());
    String token = loginMessage.getString("token");
    PostMethod post = new PostMethod(baseUri + "/bpmengine/process-archives");
    post.setRequestHeader("Authorization", token);
    Part[] parts = { new FilePart("file", parFile) };
    post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
    try {
      client.executeMethod(post);
      if(post.getStatusCode() != 200) {
        throw new CoreException(Statuses.getErrorStatus(null,
            "Error deploying process (" + post.getStatusLine() + ")", DeployCore.getDefault()
                .getBundle()));    
      }
    } finally {
      post.releaseConnection();
    }
  }

}
