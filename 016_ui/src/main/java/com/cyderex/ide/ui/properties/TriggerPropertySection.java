/*
 * Builds the property sheet section for a trigger, with one row per trigger attribute and the
 * schedule policy deciding which rows can be edited. createControls must run first, because it
 * creates the items that refresh reads later. On each refresh every item reloads from the model.
 * Then the ENABLES row for the current @schedulePolicy turns the time and date fields on or off,
 * and for any policy other than custom the cron field is overwritten with an expression that
 * generateCronExpression derives from those fields. A non-editable project then locks every input,
 * whatever the policy.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.model.ITrigger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class TriggerPropertySection extends AbstractWebMLPropertySection {

	/**
	 * Maps a policy value to nine flags that refresh reads by position: 0 synchronous execution, 1
	 * hours, 2 minutes, 3 seconds, 4 day of week, 5 day, 6 month, 7 year, and 8 whether the cron
	 * field is editable. A policy with no entry, such as startup, has every flag treated as false.
	 */
	private static final Map<String, boolean[]> ENABLES = new HashMap<String, boolean[]>();
	/**
	 * Paired by position with POLICY_LABELS when the combo is filled, so both arrays must keep the
	 * same length and order.
	 */
	public static final String[] POLICY_VALUES = new String[] {
		"everyXSeconds", "everyXMinutes", "everyXHours", "everyDay", "onceAWeek", "onceAMonth", "onceAYear",
		"specificDate", "startup", "custom",
		"onSessionCreate", "onSessionDestroy", "onUserLogin", "onUserLogout" };
	public static final String[] POLICY_LABELS = new String[] {
		"Every X Seconds", "Every X Minutes", "Every X Hours", "Every Day", "Once a Week", "Once a Month", "Once a Year",
		"Specific Date", "Startup", "Custom Cron Expression",
		"On Session Create", "On Session Destroy", "On User Login", "On User Logout" };
	/**
	 * Policies for which refresh disables the cron field; onceAWeek, onceAMonth, onceAYear,
	 * specificDate, custom and any value not listed here keep it enabled.
	 */
	public static final String[] CRON_EXPRESSION_DISABLED_POLICY = new String[] {
		"everyXSeconds", "everyXMinutes", "everyXHours", "everyDay", "startup",
		"onSessionCreate", "onSessionDestroy", "onUserLogin", "onUserLogout" };
	
	/**
	 * Index 0 holds the empty "no day" choice. generateCronExpression treats index 0, or -1 when
	 * the value is not found, as unset, and upper-cases any other value, so mon becomes MON.
	 */
	public static final String[] DAY_VALUES = new String[] {
		"", "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
	public static final String[] DAY_LABELS = new String[] {
		"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	/**
	 * Positions 1 to 12 equal the month numbers written into the cron expression (mar sits at
	 * index 3), so the entries must not be reordered; index 0 is the empty "no month" choice.
	 */
	public static final String[] MONTH_VALUES = new String[] {
		"", "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	public static final String[] MONTH_LABELS = new String[] {
		"", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October",
		"November", "December" };
	
	static {
		// Each row must stay exactly nine long, because refresh indexes slots 0 to 8 directly.
		// Here only slot 3 is on, so everyXSeconds edits just the seconds field.
		ENABLES.put("everyXSeconds", new boolean[] {		false, 
				false, false, true, false, false, false, false, false});
		ENABLES.put("everyXMinutes", new boolean[] {		false, 
				false, true, false, false, false, false, false, false});
		ENABLES.put("everyXHours", new boolean[] {			false, 
				true, false, false, false, false, false, false, false});
		// Time-of-day policies enable hours, minutes and seconds, and the rows that follow add day
		// of week, day, month and year step by step.
		ENABLES.put("everyDay", new boolean[] {				false, 
				true, true, true, false, false, false, false, false});
		ENABLES.put("onceAWeek", new boolean[] {			false, 
				true, true, true, true, false, false, false, false});
		ENABLES.put("onceAMonth", new boolean[] {			false, 
				true, true, true, false, true, false, false, false});
		ENABLES.put("onceAYear", new boolean[] {			false, 
				true, true, true, false, true, true, false, false});
		ENABLES.put("specificDate", new boolean[] {			false, 
				true, true, true, false, true, true, true, false});
		// custom is the only row with slot 8 set, so a cron expression can be typed in only for
		// the custom policy.
		ENABLES.put("custom", new boolean[] {				false, 
				false, false, false, false, false, false, false, true});
		// Session creation and user login are the only rows that enable slot 0. For session
		// destroy and user logout the checkbox stays disabled, while getSingleState below still
		// reports it as checked.
		ENABLES.put("onSessionCreate", new boolean[] {		true, 
				false, false, false, false, false, false, false, false});
		ENABLES.put("onSessionDestroy", new boolean[] {		false, 
				false, false, false, false, false, false, false, false});
		ENABLES.put("onUserLogin", new boolean[] {			true, 
				false, false, false, false, false, false, false, false});
		ENABLES.put("onUserLogout", new boolean[] {			false, 
				false, false, false, false, false, false, false, false});
	}
	
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem schedulePolicyItem;
	private NewBooleanPropertyItem synchronousExecution;
	private TextFieldPropertyItem hoursItem;
	private TextFieldPropertyItem minutesItem;
	private TextFieldPropertyItem secondsItem;
	private ComboPropertyItem dayOfWeekItem;
	private TextFieldPropertyItem dayItem;
	private ComboPropertyItem monthItem;
	private TextFieldPropertyItem yearItem;
	private TextFieldPropertyItem cronExpressionItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		schedulePolicyItem = new ComboPropertyItem("schedulePolicy", "Schedule Policy", externalEditorsCount);
		schedulePolicyItem.createControls(gridComposite, this);
		// Values and labels are matched by index, so POLICY_VALUES[3] everyDay is shown as Every
		// Day.
		schedulePolicyItem.setItems(POLICY_VALUES, POLICY_LABELS, "everyDay", "", "everyDay");
		
		// The displayed state depends on the policy as well as on @syncExec. Only session creation
		// and user login read the attribute, session destroy and user logout are always shown
		// checked, and every other policy shows unchecked.
		synchronousExecution = new NewBooleanPropertyItem("syncExec", "Synchronous Execution", externalEditorsCount) {
			
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model,
					Object data) {
				String schedulePolicy = model.valueOf("@schedulePolicy");
				if ("onSessionCreate".equals(schedulePolicy) || "onUserLogin".equals(schedulePolicy)) {
					// Any value other than the exact string "false", including an empty or null
					// one, shows as checked.
					return !"false".equals(model.valueOf("@syncExec"))
							? TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED
							: TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
				if ("onSessionDestroy".equals(schedulePolicy) || "onUserLogout".equals(schedulePolicy)) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		synchronousExecution.createControls(gridComposite, this);
		
		hoursItem = new TextFieldPropertyItem("hours", "Hours", false, externalEditorsCount);
		hoursItem.createControls(gridComposite, this);
		
		minutesItem = new TextFieldPropertyItem("minutes", "Minutes", false, externalEditorsCount);
		minutesItem.createControls(gridComposite, this);
		
		secondsItem = new TextFieldPropertyItem("seconds", "Seconds", false, externalEditorsCount);
		secondsItem.createControls(gridComposite, this);
		
		dayOfWeekItem = new ComboPropertyItem("dayOfWeek", "Day of Week", externalEditorsCount);
		dayOfWeekItem.createControls(gridComposite, this);
		dayOfWeekItem.setItems(DAY_VALUES, DAY_LABELS, "", "", "");
		
		dayItem = new TextFieldPropertyItem("day", "Day", false, externalEditorsCount);
		dayItem.createControls(gridComposite, this);
		
		monthItem = new ComboPropertyItem("month", "Month", externalEditorsCount);
		monthItem.createControls(gridComposite, this);
		monthItem.setItems(MONTH_VALUES, MONTH_LABELS, "", "", "");
		
		yearItem = new TextFieldPropertyItem("year", "Year", false, externalEditorsCount);
		yearItem.createControls(gridComposite, this);
		
		cronExpressionItem = new TextFieldPropertyItem("cronExpression", "Cron Expression", false, externalEditorsCount);
		cronExpressionItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		schedulePolicyItem.refresh(models, model, commonParent, null);
		
		hoursItem.refresh(models, model, commonParent, null);
		minutesItem.refresh(models, model, commonParent, null);
		secondsItem.refresh(models, model, commonParent, null);
		dayOfWeekItem.refresh(models, model, commonParent, null);
		dayItem.refresh(models, model, commonParent, null);
		monthItem.refresh(models, model, commonParent, null);
		yearItem.refresh(models, model, commonParent, null);
		cronExpressionItem.refresh(models, model, commonParent, null);

		// A null result, for startup or for any policy not in ENABLES, disables every field
		// guarded below.
		boolean[] enabled = ENABLES.get(model.valueOf("@schedulePolicy"));
		synchronousExecution.refresh(models, model, commonParent, null);
		synchronousExecution.setEnabled(enabled != null && enabled[0]);
		hoursItem.setEnabled(enabled != null && enabled[1]);
		minutesItem.setEnabled(enabled != null && enabled[2]);
		secondsItem.setEnabled(enabled != null && enabled[3]);
		dayOfWeekItem.setEnabled(enabled != null && enabled[4]);
		dayItem.setEnabled(enabled != null && enabled[5]);
		monthItem.setEnabled(enabled != null && enabled[6]);
		yearItem.setEnabled(enabled != null && enabled[7]);
		// Enabling follows CRON_EXPRESSION_DISABLED_POLICY, while editability on the next line
		// comes from slot 8. The calendar policies therefore show the generated expression in a
		// field that is enabled but not editable.
		cronExpressionItem.setEnabled(!ArrayUtils.contains(
				CRON_EXPRESSION_DISABLED_POLICY, model.valueOf("@schedulePolicy")));
		cronExpressionItem.setEditable(enabled != null && enabled[8]);
		String schedulePolicy = model.valueOf("@schedulePolicy");
		// For every policy except custom the field text is replaced on each refresh. A null
		// expression from generateCronExpression becomes an empty string through defaultString, so
		// everyXHours, for example, clears the field.
		if (!"custom".equals(schedulePolicy)) {
			cronExpressionItem.setText(StringUtils.defaultString(generateCronExpression((ITrigger) model)));			
		}

		// This block runs last so that its setEditable(false) calls override the policy-based
		// cronExpressionItem.setEditable above.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			schedulePolicyItem.setEditable(false);
			synchronousExecution.setEditable(false);
			hoursItem.setEditable(false);
			minutesItem.setEditable(false);
			secondsItem.setEditable(false);
			dayOfWeekItem.setEditable(false);
			dayItem.setEditable(false);
			monthItem.setEditable(false);
			yearItem.setEditable(false);
			cronExpressionItem.setEditable(false);
		}
	}

	@Override
	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		// The section is editable only when the superclass allows it and belongToViewerModel()
		// also returns true; the super check short-circuits first.
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}
	
	/**
	 * Builds six fields (seconds, minutes, hours, day of month, month, day of week), plus a
	 * seventh year field for specificDate, from the trigger's attributes. Returns null for the
	 * interval, startup, custom and event policies, and for weekly, yearly or specific-date
	 * triggers whose day of week or month is unset.
	 */
	private String generateCronExpression(ITrigger trigger) {
		String schedulePolicy = trigger.valueOf("@schedulePolicy");
		int hours = trigger.numberValueOf("@hours").intValue();
		int minutes = trigger.numberValueOf("@minutes").intValue();
		int seconds = trigger.numberValueOf("@seconds").intValue();
		// ArrayUtils.indexOf returns -1 for a value not in the array, and the empty choice gives
		// 0; the branches below accept only indexes above 0.
		int dayOfWeekIndex = ArrayUtils.indexOf(DAY_VALUES, trigger.valueOf("@dayOfWeek"));
		int day = trigger.numberValueOf("@day").intValue();
		// month holds an array index, which equals the month number because MONTH_VALUES starts
		// with the empty entry.
		int month = ArrayUtils.indexOf(MONTH_VALUES, trigger.valueOf("@month"));
		int year = trigger.numberValueOf("@year").intValue();
		
		if ("everyXSeconds".equals(schedulePolicy)) {
			// policy non gestita via Cron Expression
			return null;
		} else if ("everyXMinutes".equals(schedulePolicy)) {
			// policy non gestita via Cron Expression
			return null;		
		} else if ("everyXHours".equals(schedulePolicy)) {
			// policy non gestita via Cron Expression
			return null;
		} else if ("everyDay".equals(schedulePolicy)) {
			// With hours 8, minutes 30 and seconds 0 this yields "0 30 8 * * ?".
			return new StringBuilder().
					append(seconds).append(' ').append(minutes).append(' ').append(hours).
					append(" * * ?").toString();
		} else if ("onceAWeek".equals(schedulePolicy) && dayOfWeekIndex > 0) {
			// With dayOfWeek mon (index 2) and the same time this yields "0 30 8 ? * MON"; an
			// empty or unknown day skips this branch and ends in the null else.
			return new StringBuilder().
					append(seconds).append(' ').append(minutes).append(' ').append(hours).
					append(" ? * ").append(DAY_VALUES[dayOfWeekIndex].toUpperCase()).toString();
		} else if ("onceAMonth".equals(schedulePolicy)) {
			// Day is not checked, so day 15 yields "0 30 8 15 * ?" and whatever number @day holds
			// is written as it is.
			return new StringBuilder().
					append(seconds).append(' ').append(minutes).append(' ').append(hours).append(' ').
					append(day).append(" * ?").toString();
		} else if ("onceAYear".equals(schedulePolicy) && month > 0) {
			// Month mar (index 3) with day 15 yields "0 30 8 15 3 ?"; an unset month returns null.
			return new StringBuilder().
					append(seconds).append(' ').append(minutes).append(' ').append(hours).append(' ').
					append(day).append(' ').append(month).append(" ?").toString();
		} else if ("specificDate".equals(schedulePolicy) && month > 0) {
			// Same as the yearly form, with the @year value appended as a seventh field.
			return new StringBuilder().
					append(seconds).append(' ').append(minutes).append(' ').append(hours).append(' ').
					append(day).append(' ').append(month).append(" ? ").append(year).toString();
		} else {
			// Policy not to be managed via Cron Expression
			return null;
		}
	}
}
