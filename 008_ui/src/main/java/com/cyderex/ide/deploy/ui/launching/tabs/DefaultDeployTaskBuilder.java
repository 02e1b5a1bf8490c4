/*
 * Turns the deploy tasks stored in an Eclipse launch configuration into editable task objects,
 * validates them and writes them back. Each task lives in its own configuration attribute whose
 * name ends in .task plus a number, holding a string map with a type entry and the task's
 * attribute values. getTasksAsMaps reads these in numeric order, and doCreateTasks, createTasks
 * and performDefault wrap them in Task objects, adding tasks for the configuration kind's required
 * or predefined types. Per-type validator functions check a task's map and report an IStatus.
 * setConfiguration must be called before the methods that run checkStatus, and generatedIdSet is
 * shared by the tasks made through createTasks and createTask so that new tasks get unused ids.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.DeploymentTaskType.Property;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.launching.tabs.TasksTab.ConfType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

final class DefaultDeployTaskBuilder {
	
	/**
	 * Read-only view of a task that the tab code works with; getValue returns an attribute's
	 * effective value and getLabel maps a value to the type's display label.
	 */
	static interface IDeployTask {
		String getId();
		DeploymentTaskType getType();
		String getTypeId();
		Map<String, String> getAttributesAsMap();
		
		String getValue(String name);
		String getLabel(String value);
	}

	/**
	 * Every available task type except the Android and iOS mobile-app build types, ordered by id;
	 * the list cannot be modified.
	 */
	static final List<DeploymentTaskType> SORTED_TYPES;
	static {
		List<DeploymentTaskType> types = Lists.newArrayList(DeploymentTaskType.getAvailableTypes());
		types.remove(DeploymentTaskType.BUILD_ANDROID_MOBILE_APP);
		types.remove(DeploymentTaskType.BUILD_IOS_MOBILE_APP);
		Collections.sort(types, new Comparator<DeploymentTaskType>() {
			public int compare(DeploymentTaskType o1, DeploymentTaskType o2) {
				return o1.id.compareTo(o2.id);
			}
		});
		SORTED_TYPES = Collections.unmodifiableList(types);
	}
	
	/**
	 * Ids already handed out by this builder; generateNewInternalTaskId scans it so a new task
	 * never reuses one of them.
	 */
	private final Set<String> generatedIdSet = new HashSet<String>();
	
	/**
	 * Input for one validator call. A null property asks for the whole task to be checked; a
	 * non-null one limits DocumentGenerationValidator to the error for that property's attribute.
	 */
	private static final class ValidationContent {
		public final IProject project;
		public final WebProjectPropertiesProvider webProjectPropertiesProvider;
		public final Map<String, String> map;
		public final Property property;
		private ValidationContent(IProject project,Map<String, String> map, WebProjectPropertiesProvider webProjectPropertiesProvider, Property property) {
			this.project = checkNotNull(project);
			this.webProjectPropertiesProvider = checkNotNull(webProjectPropertiesProvider);
			this.map = checkNotNull(map);
			this.property = property;
		}
	}
	/**
	 * Validator per task type. Types without an entry pass, because validateType returns null for
	 * them, and a null result from a validator also means no problem.
	 */
	private final static Map<DeploymentTaskType, Function<ValidationContent, IStatus>> VALIDATORS;
	
	/**
	 * Checks an Ant task: buildFile must be non-blank and name an existing regular file, resolved
	 * against the project's location on disk, so a path relative to the project works.
	 */
	private static final class AnyValidator implements
	Function<ValidationContent, IStatus> {

		@Override
		public IStatus apply(ValidationContent input) {
			final String buildFileValue = input.map.get("buildFile");
			if (Strings2.isBlank(buildFileValue)) {
				return Statuses.getErrorStatus(null,
						"Missing Ant build file",
						DeployUI.getDefault().getBundle());
			}
			
			File file = new File(input.project.getLocation().toFile(), buildFileValue);
			if (!file.isFile()) {
				return Statuses.getErrorStatus(null,
						"Invalid Ant build file: " + buildFileValue,
						DeployUI.getDefault().getBundle());
			}

			return null;
		}
	}
	/**
	 * Only checks that fileName is not blank; the file itself is not looked up.
	 */
	private static final class WARValidator implements
	Function<ValidationContent, IStatus> {

		@Override
		public IStatus apply(ValidationContent input) {
			final String fileNameValue = input.map.get("fileName");
			if (Strings2.isBlank(fileNameValue)) {
				return Statuses.getErrorStatus(null, "Missing WAR file",
						DeployUI.getDefault().getBundle());
			}
			return null;
		}
	}

	/**
	 * Same check as WARValidator, with its own message.
	 */
	private static final class EARValidator implements
	Function<ValidationContent, IStatus> {

		@Override
		public IStatus apply(ValidationContent input) {
			final String fileNameValue = input.map.get("fileName");
			if (Strings2.isBlank(fileNameValue)) {
				return Statuses.getErrorStatus(null, "Missing EAR file",
						DeployUI.getDefault().getBundle());
			}
			return null;
		}
	}

	private static final class ExecuteSQLValidator implements
	Function<ValidationContent, IStatus> {

		@Override
		public IStatus apply(ValidationContent input) {
			final String fileValue = input.map.get("file");
			if (Strings2.isBlank(fileValue)) {
				return Statuses.getErrorStatus(null, "Missing SQL script file",
						DeployUI.getDefault().getBundle());
			}

			// The script path is used by java.io.File as given, not joined to the project, so a
			// relative path resolves against the process's working directory; checks stop at the
			// first failure, file before database.
			File file = new File(fileValue);
			if (!file.isFile()) {
				return Statuses.getErrorStatus(null,
						"Invalid SQL script file: " + fileValue,
						DeployUI.getDefault().getBundle());
			}

			final String databaseValue = input.map.get("database");
			if (Strings2.isBlank(databaseValue)) {
				return Statuses.getErrorStatus(null, "Missing Database",
						DeployUI.getDefault().getBundle());
			}

			return null;
		}
	}

	/**
	 * Checks format, target path and diagram width in that order. On a whole-task check the first
	 * failure is returned; on a property check only the failure for that property's attribute is
	 * returned, so editing one field does not show another field's error.
	 */
	private static final class DocumentGenerationValidator implements
	Function<ValidationContent, IStatus> {

		@Override
		public IStatus apply(ValidationContent input) {
			final String docFormat = input.map.get("docFormat");
			if (Strings2.isBlank(docFormat) && (input.property == null || "docFormat".equals(input.property.attrName) )) {
				return Statuses.getErrorStatus(null, "Missing format",
						DeployUI.getDefault().getBundle());
			}

			final String targetPath = input.map.get("targetPath");
			if (Strings2.isBlank(targetPath) && (input.property == null || "targetPath".equals(input.property.attrName) )) {
				return Statuses.getErrorStatus(null, "Missing path",
						DeployUI.getDefault().getBundle());
			}

			// A missing width becomes an empty string, which then fails to parse.
			String maxDiagramWidthStr = Strings.nullToEmpty(input
					.map.get("maxDiagramWidthStr"));
			// Every failure lands in the catch: a non-number throws NumberFormatException and a
			// value of zero or less fails checkState. For example " 800 " trims to 800 and passes,
			// while "0" or "abc" gives Invalid diagram width.
			try {
				checkState(Integer.parseInt(maxDiagramWidthStr.trim()) > 0);
			} catch (Throwable e) {
				if (input.property == null || "maxDiagramWidthStr".equals(input.property.attrName) ) return Statuses.getErrorStatus(null, "Invalid diagram width",
						DeployUI.getDefault().getBundle());
			}

			return null;
		}
	}
	
	static {
		Map<DeploymentTaskType, Function<ValidationContent, IStatus>> validatorsTemp = Maps.newHashMap();
		validatorsTemp.put(DeploymentTaskType.ANT, new AnyValidator());
		validatorsTemp.put(DeploymentTaskType.WAR, new WARValidator());
		validatorsTemp.put(DeploymentTaskType.EAR, new EARValidator());
		validatorsTemp
				.put(DeploymentTaskType.EXECUTE_SQL, new ExecuteSQLValidator());
		validatorsTemp.put(DeploymentTaskType.GENERATE_DOCUMENTATION,
				new DocumentGenerationValidator());
		VALIDATORS = Collections.unmodifiableMap(validatorsTemp);
	}


	/**
	 * Task with a fixed id and type whose attributes come from the type's properties. Subclasses
	 * supply starting values through computeInitialValue and must call initAttributes once, at the
	 * end of their constructor, after any field that method reads is set.
	 */
	abstract static class AbstractTask implements IDeployTask {

		private final String internTaskId;
		private final DeploymentTaskType type;
		private List<Attribute> attributes;
		/**
		 * Lookup by attribute name over the same Attribute objects as the sorted list; filled in
		 * initAttributes.
		 */
		private final Map<String, Attribute> attributeMap = Maps.newHashMap();

		protected AbstractTask(final String internTaskId,
				final DeploymentTaskType type) {
			this.internTaskId = internTaskId;
			Preconditions.checkArgument(!Strings2.isBlank(internTaskId));

			this.type = type;
			checkNotNull(type);
		}

		/**
		 * Returns the starting value for one property; called from initAttributes once per
		 * property, in the type's order.
		 */
		abstract String computeInitialValue(String attrName, Property property);

		protected final void initAttributes() {
			// Guards against a second call, which would rebuild the list and re-add names to
			// attributeMap.
			checkState(getAttributes() == null);

			final List<Attribute> attributesTemp = Lists.newArrayList();
			for (Property property : getType().getProperties()) {
				Attribute attribute = new Attribute(property);

				final String attrName = attribute.name;
				final String value = computeInitialValue(attrName, property);
				attribute.setValue(value);
				attributesTemp.add(attribute);
				// If two properties share an attribute name, the map keeps the later one while the
				// list keeps both.
				attributeMap.put(attrName, attribute);
			}
			// List order is by label, for display; labels were made non-null in Attribute, so
			// compareTo cannot hit null.
			Collections.sort(attributesTemp, new Comparator<Attribute>() {
				@Override
				public int compare(Attribute o1, Attribute o2) {
					String label1 = o1.label;
					String label2 = o2.label;
					return label1.compareTo(label2);
				}
			});
			this.attributes = Collections.unmodifiableList(attributesTemp);
		}

		public final boolean isReserved() {
			return false;
		}

		/**
		 * Tasks are equal when id, type and the label-ordered attribute lists match, attributes
		 * comparing by name and effective value. hashCode uses only the id, which equal tasks
		 * share.
		 */
		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof AbstractTask)) {
				return false;
			}

			AbstractTask task = (AbstractTask) obj;

			if (!Objects.equal(getId(), task.getId())) {
				return false;
			}
			if (!Objects.equal(getType(), task.getType())) {
				return false;
			}
			if (!Objects.equal(getAttributes(), task.getAttributes())) {
				return false;
			}

			return true;
		}

		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			for (Attribute attr : getAttributes()) {
				sb.append(attr.toString() + "\n");
			}
			return getClass().getSimpleName() + "   id='" + getId()
					+ "'   type='" + getType() + "'   " + "\nvalues=\n"
					+ sb.toString().trim();
		}

		@Override
		public final String getId() {
			return this.internTaskId;
		}

		@Override
		public final DeploymentTaskType getType() {
			return type;
		}

		@Override
		public final String getTypeId() {
			return type != null ? type.id : "?";
		}

		/**
		 * Unknown or blank names give an empty string; a known name gives the attribute's value,
		 * or its default when the value is blank.
		 */
		@Override
		public final String getValue(final String attrName) {
			final Attribute attribute = getAttributeByName(attrName);
			String res = "";
			if (attribute != null) {
				res = attribute.getValue();
			}
			return Strings.nullToEmpty(res);
		}

		@Override
		public final String getLabel(final String value) {
			return type != null ? type.getLabel(value) : value;
		}

		/**
		 * attrName must name an existing attribute: otherwise the lookup returns null and the call
		 * throws NullPointerException.
		 */
		final void setValue(final String attrName, final String value)
				throws Exception {
			final Attribute attribute = getAttributeByName(attrName);
			attribute.setValue(value);
		}

		final Attribute getAttributeByName(final String attrName) {
			if (Strings2.isBlank(attrName)) {
				return null;
			}
			return attributeMap.get(attrName);
		}

		final List<Attribute> getAttributes() {
			return attributes;
		}

		/**
		 * Builds the name-to-value map used for validation and saving. Attributes whose effective
		 * value is empty are left out, so a blank value with a non-empty default is stored as that
		 * default.
		 */
		@Override
		public final Map<String, String> getAttributesAsMap() {
			final Map<String, String> map = Maps.newHashMap();

			for (Attribute attribute : getAttributes()) {
				final String attrName = attribute.name;
				final String attrValue = getValue(attrName);
				if (!Strings.isNullOrEmpty(attrValue)) {
					map.put(attrName, attrValue);
				}
			}
			return map;
		}

		/**
		 * Both deprecated members throw RuntimeException on every call.
		 */
		@Deprecated
		public final String getComment() {
			throw new RuntimeException("Unsupported method");
		}
		@Deprecated
		public final void fill(Object newElem) {
			throw new RuntimeException("Unsupported method");
		}
		
		@Override
		public final int hashCode() {
			return internTaskId.hashCode();
		}
	}

	/**
	 * One property of a task: name, label and default come from the Property with null turned into
	 * an empty string, and value is what the stored configuration or the user set.
	 */
	final static class Attribute {
		public final String name;
		public final String label;
		public final String defaultValue;
		private String value;

		Attribute(final Property property) {
			super();
			this.name = Strings.nullToEmpty(property.attrName);
			this.label = Strings.nullToEmpty(property.label);
			this.defaultValue = Strings.nullToEmpty(property.defaultValue);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		/**
		 * Equality uses name and effective value, so an unset value and one equal to the default
		 * compare equal; hashCode uses the name alone, which stays consistent with that.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Attribute) {
				Attribute attr = (Attribute) obj;
				if (!name.equals(attr.name)) {
					return false;
				}
				if (!getValue().equals(attr.getValue())) {
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * A blank value falls back to the property's default.
		 */
		public String getValue() {
			if (Strings2.isBlank(value)) {
				return defaultValue;
			}
			return value;
		}

		void setValue(final String value) {
			this.value = value;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName() + "  label='" + label + "'  name='" + name
					+ "'  value='" + getValue() + "' ";
		}
	}
	private static final class Task extends AbstractTask {

		/**
		 * Returns the smallest non-negative number, as a string, not yet in the set; the null
		 * start forces at least one pass. With {"0","1","3"} it tries 0 and 1 and returns "2". It
		 * does not add the id; the constructor does.
		 */
		private static String generateNewInternalTaskId(Set<String> generatedIdSet) {
			String taskId = null;
			int cnt = 0;
			while (generatedIdSet.contains(taskId) || taskId == null) {
				taskId = Integer.toString(cnt++);
			}
			return taskId;
		}
		private final Map<String, String> initialAttributesMap;

		public Task(final DeploymentTaskType type, Set<String> generatedIdSet) {
			super(generateNewInternalTaskId(generatedIdSet), type);
			generatedIdSet.add(getId());
			this.initialAttributesMap = null;
			initAttributes();
		}

		/**
		 * The caller-chosen id is recorded in the set without checking that it is unused. The map
		 * is copied, and initialAttributesMap is set before initAttributes because
		 * computeInitialValue reads it.
		 */
		public Task(final DeploymentTaskType type,
				final String internalTaskId,
				final Map<String, String> initialAttributesMap, Set<String> generatedIdSet) {
			super(internalTaskId, type);
			generatedIdSet.add(getId());
			if (initialAttributesMap != null) {
				this.initialAttributesMap = Maps
						.newHashMap(initialAttributesMap);
			} else {
				this.initialAttributesMap = null;
			}
			initAttributes();
		}

		/**
		 * Without a stored map the property's initialValue is used; with one, the stored value for
		 * the name wins and an empty or missing one falls back to the property's defaultValue, not
		 * its initialValue.
		 */
		@Override
		String computeInitialValue(String attrName, Property property) {
			String value = null;
			value = property.initialValue;
			if (initialAttributesMap != null) {
				value = Strings2.defaultIfEmpty(initialAttributesMap
						.get(attrName), property.defaultValue);
			}
			return value;
		}

	}
	/**
	 * Kind of deploy configuration; it supplies the required and predefined task types and decides
	 * which types can be saved.
	 */
	public final ConfType confType;

	/**
	 * Configuration that validate(Property, task), createTasks, createTask and getModelFile work
	 * on; set through setConfiguration.
	 */
	private ILaunchConfiguration configuration;

	final WebProjectPropertiesProvider webProjectPropertiesProvider;

	public DefaultDeployTaskBuilder(ConfType confType,
			final WebProjectPropertiesProvider webProjectPropertiesProvider) {
		this.confType = confType;
		this.webProjectPropertiesProvider = webProjectPropertiesProvider;
		checkNotNull(webProjectPropertiesProvider);
	}

	/**
	 * checks that the configuration is valid
	 * 
	 * @param configuration -
	 *            the deploy launch configuration
	 * @return the {@link IStatus} that summarizes the result of this validation
	 */
	IStatus validate(final ILaunchConfiguration configuration) {

		// The configuration must not be null, since getTasksAsMaps then throws
		// NullPointerException, which is not caught here; a CoreException is logged and the tasks
		// count as absent, so nothing is reported.
		List<Map<String, String>> tasksAsMaps = null;
		try {
			tasksAsMaps = getTasksAsMaps(configuration);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}

		// Without a workspace file there is no project, and nothing is reported.
		final IProject project = getProject(configuration);
		if (project == null) {
			return null;
		}

		IStatus firstErrorStatus = null;
		IStatus firstWarningStatus = null;

		if (tasksAsMaps != null && !tasksAsMaps.isEmpty()) {
			// Tasks of unknown type are skipped. The first error of any task wins over every
			// warning: a warning on task 0 and an error on task 2 return the error.
			for (Map<String, String> map : tasksAsMaps) {
				final DeploymentTaskType type = DeploymentTaskType
						.getType(map.get("type"));
				if (type == null) {
					continue;
				}
				final ValidationContent validationContent = new ValidationContent(
						project, map, webProjectPropertiesProvider,
						null);
				final IStatus status = validateType(type, validationContent);
				if (status != null) {
					if (status.getSeverity() == IStatus.ERROR) {
						if (firstErrorStatus == null) {
							firstErrorStatus = status;
						}
					} else if (status.getSeverity() == IStatus.WARNING) {
						if (firstWarningStatus == null) {
							firstWarningStatus = status;
						}
					}
				}
			}
		}

		return (firstErrorStatus != null ? firstErrorStatus : firstWarningStatus);
	}

	/**
	 * Validates the value of a given property of a given task.
	 */
	final IStatus validate(final Property property, final AbstractTask task) {
		
		// Checks one task as the tab edits it, against the project of the stored configuration; a
		// null property checks every rule of the type.
		if (task == null) {
			return null;
		}
		// Properties marked as not validatable never produce a status.
		if (property != null && !property.canBeValidated) {
			return null;
		}

		final IProject project = getProject(configuration);
		if (project == null) {
			return null;
		}
		
		final ValidationContent validationContent = new ValidationContent(
				project, task.getAttributesAsMap(),
				this.webProjectPropertiesProvider, property);

		return validateType(task.type, validationContent);

	}

	private static IStatus validateType(final DeploymentTaskType type, final ValidationContent validationContent) {
		final Function<ValidationContent, IStatus> validator = VALIDATORS
				.get(type);
		if (validator == null) {
			return null;
		}
		return validator.apply(validationContent);
	}

	void setConfiguration(final ILaunchConfiguration configuration) {
		this.configuration = configuration;
		checkNotNull(configuration);
	}

	void resetConfiguration(final ILaunchConfigurationWorkingCopy configuration)
			throws CoreException {
		// Removes every task attribute so that later writes start from .task0 with no leftovers
		// from a longer earlier list.
		for (String attrName : LaunchConfigurations.findAttributeNames(DeployLaunchAttribute.TASKS
				.getKey()
				+ "\\" + ".task" + ".*", configuration)) {
			configuration.removeAttribute(attrName);
		}
	}

	void performDefault(
			final ILaunchConfigurationWorkingCopy configuration) throws CoreException {
		// Seeds a configuration that has no tasks yet with one task per required type; it does
		// nothing for kinds without required types, for the two cloud kinds, or when any task
		// attribute already exists.
		if (!confType.hasRequiredTaskTypes()) {
			return;
		}
		if (confType == ConfType.WEB_CLOUD || confType == ConfType.BPM_ENGINE_CLOUD) {
			return;
		}
		final Iterator<String> tasks = LaunchConfigurations
				.findAttributeNames(DeployLaunchAttribute.TASKS.getKey() + "\\"
						+ ".task" + ".*", configuration).iterator();
		if (tasks.hasNext()) {
			return;
		}

		final List<IDeployTask> result = Lists.newArrayList();
		// A local id set: these tasks are written and then dropped, so their ids do not enter the
		// builder's set.
		final Set<String> generatedIdSet = Sets.newHashSet();

		final List<DeploymentTaskType> requiredTaskTypes = confType
				.getRequiredTaskTypes();
		if (requiredTaskTypes != null && !requiredTaskTypes.isEmpty()) {
			for (DeploymentTaskType type : requiredTaskTypes) {
				// Each id is the task's position in the list: 0, 1, 2 and so on.
				result.add(createTask(type, Integer.toString(result.size()), null, generatedIdSet));
			}
		}
		resetConfiguration(configuration);
		// The index advances only when a task was saved, so stored numbers stay contiguous: with
		// required types A, B, C and B not savable, A is written as .task0 and C as .task1.
		int cnt = 0;
		for (IDeployTask task : result) {
			if (writeConfiguration(task, cnt, configuration)) {
				cnt++;
			}
		}
	}

	/**
	 * @return false if the task type cannot be saved, true otherwise
	 */
	boolean writeConfiguration(final IDeployTask task, final int cnt, final ILaunchConfigurationWorkingCopy configuration) {
		// Returns false only when the configuration kind does not save this type; an exception
		// while writing is logged and the method still returns true.
		try {
			if (!confType.canBeSaved(task.getType())) {
				return false;
			}

			Map<String, String> taskAttrs = task.getAttributesAsMap();
			String key = DeployLaunchAttribute.TASKS.getKey() + ".task" + cnt;
			Map<String, String> map = Maps.newHashMap();
			// The type entry goes in first, so an attribute named type would replace it.
			map.put("type", task.getTypeId());
			map.putAll(taskAttrs);
			configuration.setAttribute(key, map);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}
		return true;
	}

	void checkStatus() {
		checkNotNull(configuration, "Missing launch configuration");
	}

	final IFile getModelFile() {
		// Needs the configuration set; returns the handle of Model.wr in the project root, which
		// may not exist on disk.
		checkStatus();
		IProject project = getProject(configuration);
		if (project == null) {
			return null;
		}
		return project.getFile("Model.wr");

	}

	private static final IProject getProject(
			final ILaunchConfiguration configuration) {
		if (configuration == null) {
			return null;
		}
		// ILaunchConfiguration.getFile is null for a configuration stored outside the workspace,
		// so such configurations have no project.
		final IFile file = configuration.getFile();
		if (file == null) {
			return null;
		}
		return file.getProject();
	}

	final List<IDeployTask> createTasks() {
		// Builds the tab's task list: stored and required tasks from doCreateTasks, then one new
		// task for each predefined type not yet present, with an id taken from generatedIdSet.
		checkStatus();
		final List<IDeployTask> tasks = doCreateTasks(generatedIdSet);
		final Collection<DeploymentTaskType> usedTypes = Sets.newHashSet();
		for (final IDeployTask task : tasks) {
			Preconditions.checkState(task instanceof AbstractTask);
			generatedIdSet.add(task.getId());
			usedTypes.add(task.getType());
		}
		for (final DeploymentTaskType type : confType.getPredefinedTypes()) {
			if (!usedTypes.contains(type)) {
				tasks.add(doCreateTask(type));
			}
		}
		return tasks;
	}

	private List<IDeployTask> doCreateTasks(Set<String> generatedIdSet) {
		// Required types missing from the stored tasks come first, then the stored tasks in their
		// saved order, each id being the list position at creation. For required [A, B] and stored
		// [B, C] the result is A "0", B "1", C "2".
		final List<IDeployTask> tasks = Lists.newArrayList();

		List<Map<String, String>> tasksAsMaps = null;
		try {
			tasksAsMaps = getTasksAsMaps(configuration);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}

		final Set<DeploymentTaskType> types = Sets.newHashSet();
		if (tasksAsMaps != null && !tasksAsMaps.isEmpty()) {
			for (Map<String, String> map : tasksAsMaps) {
				final DeploymentTaskType type = DeploymentTaskType
						.getType(map.get("type"));
				if (type != null) {
					types.add(type);
				}
			}
		}

		if (confType.hasRequiredTaskTypes()) {
			final List<DeploymentTaskType> requiredTaskTypes = confType.getRequiredTaskTypes();
			if (requiredTaskTypes != null && !requiredTaskTypes.isEmpty()) {
				for (DeploymentTaskType type : requiredTaskTypes) {
					if (types.contains(type)) {
						continue;
					}
					tasks.add(createTask(type, Integer.toString(tasks.size()), null, generatedIdSet));
				}
			}
		}
		
		if (tasksAsMaps == null || tasksAsMaps.isEmpty()) {
			return tasks;
		}

		for (Map<String, String> map : tasksAsMaps) {
			DeploymentTaskType type = DeploymentTaskType
					.getType(map.get("type"));
			// Stored tasks with an unknown type are dropped and use no id.
			if (type == null) {
				continue;
			}
			tasks.add(createTask(type, Integer.toString(tasks.size()), map, generatedIdSet));
		}
		return tasks;
	}
	/**
	 * Factory for tasks built from stored maps or required types; a null map gives each attribute
	 * its property's initial value.
	 */
	static IDeployTask createTask(final DeploymentTaskType type, String internalTaskId, final Map<String, String> map, Set<String> generatedIdSet) {
		return new Task(type,internalTaskId, map, generatedIdSet);
	}
	/**
	 * Needs the configuration set; the new task gets the smallest id not yet used by this builder.
	 */
	final IDeployTask createTask(final DeploymentTaskType type) {
		checkStatus();
		return doCreateTask(type);
	}

	private IDeployTask doCreateTask(final DeploymentTaskType type) {
		final IDeployTask newTask = new Task(type, generatedIdSet);
		if (newTask != null) {
			Preconditions.checkState(newTask instanceof AbstractTask);
			generatedIdSet.add(newTask.getId());
		}
		return newTask;
	}

	private static final List<Map<String, String>> getTasksAsMaps(
			final ILaunchConfiguration configuration)
			throws CoreException {
		// Reads every task attribute into a list ordered by the number after the last .task in its
		// name; the order is numeric, so .task10 comes after .task2.
		checkNotNull(configuration);

		Map<Integer, Map<String, String>> mapsByTaskId = Maps.newHashMap();

		for (String attrName : LaunchConfigurations.findAttributeNames(DeployLaunchAttribute.TASKS
				.getKey()
				+ "\\" + ".task" + ".*", configuration)) {
			try {
				// A name whose suffix is not a number throws, is logged as a warning and skipped;
				// names that parse to the same number, such as .task3 and .task03, keep only the
				// one read last.
				int order = Integer.parseInt(Strings2.substringAfterLast(
						attrName, ".task"));
				Map<String, String> resultMap = Maps.newHashMap();
				mapsByTaskId.put(order, resultMap);
				Map<String, String> map = configuration.getAttribute(attrName,
						Maps.<String, String> newHashMap());
				resultMap.putAll(map);
			} catch (Throwable e) {
				Logs.logWarning(e, e.getLocalizedMessage(), DeployUI
						.getDefault().getBundle());
			}
		}

		List<Integer> taskIds = Lists.newArrayList(mapsByTaskId.keySet());
		Collections.sort(taskIds);
		List<Map<String, String>> list = Lists.newArrayList();
		for (final Integer taskId : taskIds) {
			Map<String, String> map = mapsByTaskId.get(taskId);
			Preconditions.checkNotNull(map);
			list.add(map);
		}

		return list;
	}

}
