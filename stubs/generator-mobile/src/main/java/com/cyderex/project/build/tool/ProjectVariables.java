package com.cyderex.project.build.tool;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The variables a build setting may hold (e.g. a keystore path "${project_loc}/keys/app.keystore"). */
public final class ProjectVariables {

	/** What variables are resolved against. */
	public interface IResolutionContext {
		File getProjectDir();
	}

	/** A variable: its name, the text that refers to it, what it stands for. */
	public interface IVariable {
		String getName();

		/** The reference to put in a setting, e.g. "${project_loc}". */
		String getValue();

		String getDescription();

		String resolve(IResolutionContext context);
	}

	private enum Variable implements IVariable {
		PROJECT_LOC("project_loc", "The folder of the project") {
			public String resolve(IResolutionContext context) {
				return context.getProjectDir().getAbsolutePath();
			}
		},
		PROJECT_NAME("project_name", "The name of the project") {
			public String resolve(IResolutionContext context) {
				return context.getProjectDir().getName();
			}
		};

		private final String name;
		private final String description;

		private Variable(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return "${" + name + "}";
		}

		public String getDescription() {
			return description;
		}
	}

	private ProjectVariables() {
	}

	public static List<IVariable> getVariables() {
		return Collections.<IVariable> unmodifiableList(Arrays.<IVariable> asList(Variable.values()));
	}

	/** The text with every known variable reference replaced; unknown references are kept. */
	public static String resolve(String text, IResolutionContext context) {
		if (text == null) {
			return null;
		}
		String result = text;
		for (Variable variable : Variable.values()) {
			if (result.contains(variable.getValue())) {
				result = result.replace(variable.getValue(), variable.resolve(context));
			}
		}
		return result;
	}
}
