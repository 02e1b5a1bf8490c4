package com.cyderex.project.build.tool;

import com.cyderex.project.build.ILocalRunnable;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a mobile build gives: its problems, the address of the built package, a local runner. */
public class BuildResult {

	private final List<BuildProblem> problems = new ArrayList<BuildProblem>();
	private URL cloudUrl;
	private ILocalRunnable localRunnableStrategy;

	public List<BuildProblem> getProblems() {
		return Collections.unmodifiableList(problems);
	}

	public void addProblem(BuildProblem problem) {
		problems.add(problem);
	}

	public boolean hasProblems(BuildProblem.Severity severity) {
		for (BuildProblem problem : problems) {
			if (problem.getSeverity() == severity) {
				return true;
			}
		}
		return false;
	}

	/** Where the built package can be downloaded; null when the build made none. */
	public URL getCloudUrl() {
		return cloudUrl;
	}

	public void setCloudUrl(URL cloudUrl) {
		this.cloudUrl = cloudUrl;
	}

	/** How to run the package on this machine; null when it cannot be. */
	public ILocalRunnable getLocalRunnableStrategy() {
		return localRunnableStrategy;
	}

	public void setLocalRunnableStrategy(ILocalRunnable localRunnableStrategy) {
		this.localRunnableStrategy = localRunnableStrategy;
	}
}
