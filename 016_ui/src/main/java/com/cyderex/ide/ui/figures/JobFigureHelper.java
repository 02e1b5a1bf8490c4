/*
 * Builds the draw2d figure for a trigger: a horizontal row holding a trigger icon and a text
 * button labelled with a readable schedule. getTriggerDescription builds that label by matching
 * the trigger's "@schedulePolicy" attribute against TriggerPropertySection.POLICY_VALUES in index
 * order, then formatting the attributes that policy uses. A policy that matches nothing is shown
 * as "??". Clicking the button finds the trigger's edit part in the active graph editor's outline
 * viewer and selects it there. The figure's preferred size is passed through the gridable helper
 * using the given grid spacing.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.mf.ui.figures.ImageButton;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.properties.TriggerPropertySection;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Helper class to create a job figure.
 */
final class JobFigureHelper {

	/** Trigger figure margin. */
	private static final MarginBorder TRIGGER_FIGURE_MARGIN = new MarginBorder(2, 4, 2, 2);

	/**
	 * Only static helpers are offered, so instances are never created.
	 */
	private JobFigureHelper() {}

	/**
	 * Creates a new base job figure.
	 * 
	 * @param job The trigger attached to.
	 * @param gridSpacing The grid spacing.
	 * @return The created figure.
	 */
	static IFigure
	createFigure(ITrigger job, int gridSpacing) {
		// The anonymous subclass captures gridSpacing so every preferred-size query goes through
		// the grid helper.
		IFigure jobFigure = new Figure() {
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				// The size the layout computes is handed to IGridableFigure.Helper.fitSize with
				// the grid spacing, so the returned size follows the editor grid rather than the
				// raw content size.
				return IGridableFigure.Helper.fitSize(dim, 1, 1, gridSpacing, null);
			}
		};
		// true makes ToolbarLayout lay children out horizontally, so the order of the add calls
		// below is the left-to-right order.
		jobFigure.setLayoutManager(new ToolbarLayout(true));
		jobFigure.setBorder(TRIGGER_FIGURE_MARGIN);
		
		jobFigure.add(new Label(WebMLImages.get(WebMLImages.Key.TRIGGER)));
		jobFigure.add(createTriggerButton(job));
		return jobFigure;
	}

	private static ImageButton createTriggerButton(final ITrigger trigger) {
		// The label is computed once, when the button is created, so later attribute changes show
		// only when a new figure is built; the padding is one leading and three trailing spaces.
		ImageButton triggerBtn = new ImageButton(" " + getTriggerDescription(trigger) + "   ");
		triggerBtn.setStyle(Clickable.STYLE_BUTTON);
		// Clearing the border and background lets the button draw as plain text on the parent
		// figure.
		triggerBtn.setBorder(null);
		triggerBtn.setBackgroundColor(null);
		triggerBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					// Any failure here, including a cast error when the editor's outline adapter
					// is a different page type, ends in the catch below.
					MFGraphContentOutlinePage outlinePage = 
						(MFGraphContentOutlinePage) MFUIPlugin
							.getActiveGraphEditor()
							.getAdapter(IContentOutlinePage.class);
					if (outlinePage == null) {
						return;
					}
					EditPartViewer viewer = ((IAdaptable) outlinePage)
							.getAdapter(EditPartViewer.class);
					if (viewer == null) {
						return;
					}
					// The registry maps model objects to edit parts, so the trigger itself is the
					// lookup key.
					Object obj = viewer.getEditPartRegistry().get(trigger);
					// The outline gets focus before the selection is set, so the selected edit
					// part is shown in the focused view.
					outlinePage.setFocus();
					outlinePage.setSelection(new StructuredSelection(obj));
				} catch (Throwable e) {
					// Errors are logged to this plugin's bundle instead of propagating out of the
					// draw2d click dispatch.
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
				}
			}
		});
		return triggerBtn;
	}
	
	/**
	 * Return the trigger description.
	 * 
	 * @param trigger The trigger to convert.
	 * @return The description.
	 */
	private static String getTriggerDescription(ITrigger trigger) {
		// The policy is compared with equals on the constants, so a null attribute matches no
		// branch and ends at "??".
		String schedulePolicy = trigger.valueOf("@schedulePolicy");
		if (TriggerPropertySection.POLICY_VALUES[0].equals(schedulePolicy)) {
			// every T second
			String seconds = StringUtils.defaultIfEmpty(trigger.valueOf("@seconds"), "??").trim();
			return "Every " + seconds + " Second" + (seconds.equals("1") ? "" : "s");
		}
		if (TriggerPropertySection.POLICY_VALUES[1].equals(schedulePolicy)) {
			// every T minute
			String minutes = StringUtils.defaultIfEmpty(trigger.valueOf("@minutes"), "??").trim();
			return "Every " + minutes + " Minute" + (minutes.equals("1") ? "" : "s");
		}
		if (TriggerPropertySection.POLICY_VALUES[2].equals(schedulePolicy)) {
			// every H hour
			String hours = StringUtils.defaultIfEmpty(trigger.valueOf("@hours"), "??").trim();
			return "Every " + hours + " Hour" + (hours.equals("1") ? "" : "s");
		}
		if (TriggerPropertySection.POLICY_VALUES[3].equals(schedulePolicy)) {
			// every day at hh:mm:ss
			String hours = StringUtils.defaultIfEmpty(trigger.valueOf("@hours"), "??").trim();
			String minutes = StringUtils.defaultIfEmpty(trigger.valueOf("@minutes"), "??").trim();
			String seconds = StringUtils.defaultIfEmpty(trigger.valueOf("@seconds"), "??").trim();
			
			// Only minutes and seconds are padded: hours "9", minutes "5", seconds "0" gives
			// "Every Day at 9:05:00".
			return "Every Day at " + hours + ':' + StringUtils.leftPad(minutes, 2, '0') + ':' + StringUtils.leftPad(seconds, 2, '0');
		}
		if (TriggerPropertySection.POLICY_VALUES[4].equals(schedulePolicy)) {
			// Every Thursday at hh:mm:ss
			String hours = StringUtils.defaultIfEmpty(trigger.valueOf("@hours"), "??").trim();
			String minutes = StringUtils.defaultIfEmpty(trigger.valueOf("@minutes"), "??").trim();
			String seconds = StringUtils.defaultIfEmpty(trigger.valueOf("@seconds"), "??").trim();
			String day;
			// DAY_VALUES and DAY_LABELS are parallel arrays; the stored value is trimmed with no
			// default, and its position selects the label.
			int index = ArrayUtils.indexOf(TriggerPropertySection.DAY_VALUES, trigger.valueOf("@dayOfWeek").trim());
			if (index >= 0) {
				day = TriggerPropertySection.DAY_LABELS[index];
			} else {
				day = "";
			}
			// A value not found in DAY_VALUES, or an empty label, is shown as "??".
			day = StringUtils.defaultIfEmpty(day, "??");

			return "Every " + day + " at " + hours + ':' + StringUtils.leftPad(minutes, 2, '0') + ':' + StringUtils.leftPad(seconds, 2, '0');
		}
		if (TriggerPropertySection.POLICY_VALUES[5].equals(schedulePolicy)) {
			// Every 23rd of month at hh:mm:ss
			String hours = StringUtils.defaultIfEmpty(trigger.valueOf("@hours"), "??").trim();
			String minutes = StringUtils.defaultIfEmpty(trigger.valueOf("@minutes"), "??").trim();
			String seconds = StringUtils.defaultIfEmpty(trigger.valueOf("@seconds"), "??").trim();
			String day = StringUtils.defaultIfEmpty(trigger.valueOf("@day"), "??").trim();
			// Ordinal suffix: 1, 21 and 31 take "st", 2 and 22 take "nd", 3 and 23 take "rd", and
			// other whole numbers from 1 to 31 take "th". Non-numeric text such as "??" and
			// numbers outside that range, such as "32", are left unchanged.
			if ("1".equals(day) || "21".equals(day) || "31".equals(day)) {
				day += "st";
			} else if ("2".equals(day) || "22".equals(day)) {
				day += "nd";
			} else if ("3".equals(day) || "23".equals(day)) {
				day += "rd";
			} else {
				// "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", 
				// "24", "25", "26", "27", "28", "29", "30"
				try {
					int index = Integer.parseInt(day);
					if (index >= 1 && index <= 31) {
						day += "th";
					}
				} catch (NumberFormatException e) {
					//ignore
				}
			}

			// For example day "12", hours "6", minutes "0", seconds "0" gives "Every 12th of month
			// at 6:00:00".
			return "Every " + day + " of month at " + hours + ':' + StringUtils.leftPad(minutes, 2, '0') + ':' + StringUtils.leftPad(seconds, 2, '0');
		}
		if (TriggerPropertySection.POLICY_VALUES[6].equals(schedulePolicy)) {
			// Every 23rd of May at hh:mm:ss
			String hours = StringUtils.defaultIfEmpty(trigger.valueOf("@hours"), "??").trim();
			String minutes = StringUtils.defaultIfEmpty(trigger.valueOf("@minutes"), "??").trim();
			String seconds = StringUtils.defaultIfEmpty(trigger.valueOf("@seconds"), "??").trim();
			String day = StringUtils.defaultIfEmpty(trigger.valueOf("@day"), "??").trim();
			// This ordinal logic is the same as in the monthly branch above.
			if ("1".equals(day) || "21".equals(day) || "31".equals(day)) {
				day += "st";
			} else if ("2".equals(day) || "22".equals(day)) {
				day += "nd";
			} else if ("3".equals(day) || "23".equals(day)) {
				day += "rd";
			} else {
				// "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", 
				// "24", "25", "26", "27", "28", "29", "30"
				try {
					int index = Integer.parseInt(day);
					if (index >= 1 && index <= 31) {
						day += "th";
					}
				} catch (NumberFormatException e) {
					//ignore
				}
			}
			// MONTH_VALUES and MONTH_LABELS are parallel arrays; the trimmed month value's
			// position selects the label, and a miss becomes "??".
			int index = ArrayUtils.indexOf(TriggerPropertySection.MONTH_VALUES, trigger.valueOf("@month").trim());
			String month;
			if (index >= 0) {
				month = TriggerPropertySection.MONTH_LABELS[index];
			} else {
				month = "";
			}
			month = StringUtils.defaultIfEmpty(month, "??");

			return "Every " + day + " of " + month + " at " + hours + ':' + StringUtils.leftPad(minutes, 2, '0') + ':' + StringUtils.leftPad(seconds, 2, '0');
		}
		if (TriggerPropertySection.POLICY_VALUES[7].equals(schedulePolicy)) {
			// On 05/22/03 at hh:mm:ss
			String hours = StringUtils.defaultIfEmpty(trigger.valueOf("@hours"), "??").trim();
			String minutes = StringUtils.defaultIfEmpty(trigger.valueOf("@minutes"), "??").trim();
			String seconds = StringUtils.defaultIfEmpty(trigger.valueOf("@seconds"), "??").trim();
			String day = StringUtils.defaultIfEmpty(trigger.valueOf("@day"), "??").trim();
			int index = ArrayUtils.indexOf(TriggerPropertySection.MONTH_VALUES, trigger.valueOf("@month").trim());
			String month;
			if (index >= 0) {
				// Here the month is shown as its position in MONTH_VALUES, written as a number.
				month = index + "";
			} else {
				month = "";
			}
			month = StringUtils.defaultIfEmpty(month, "??");
			String year = StringUtils.defaultIfEmpty(trigger.valueOf("@year"), "??").trim();
			
			// Month, day and year are each left-padded to two digits: index 4, day "7", year "3",
			// hours "8", minutes "30", seconds "0" gives "On 04/07/03 at 8:30:00".
			return "On " + StringUtils.leftPad(month, 2, '0') + '/' + StringUtils.leftPad(day, 2, '0') + '/' + StringUtils.leftPad(year, 2, '0') + " at " + hours + ':' + StringUtils.leftPad(minutes, 2, '0') + ':' + StringUtils.leftPad(seconds, 2, '0');
		}
		if (TriggerPropertySection.POLICY_VALUES[8].equals(schedulePolicy)) {
			// This policy needs no attributes, so the matching entry of the parallel POLICY_LABELS
			// array is shown as it is.
			return TriggerPropertySection.POLICY_LABELS[8];
		}
		if (TriggerPropertySection.POLICY_VALUES[9].equals(schedulePolicy)) {
			// The cron expression is appended after the label, or "??" when it is empty.
			return TriggerPropertySection.POLICY_LABELS[9] + ": " + StringUtils.defaultIfEmpty(trigger.valueOf("@cronExpression"), "??").trim();
		}
		if (TriggerPropertySection.POLICY_VALUES[10].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[10];
		}
		if (TriggerPropertySection.POLICY_VALUES[11].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[11];
		}
		if (TriggerPropertySection.POLICY_VALUES[12].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[12];
		}
		if (TriggerPropertySection.POLICY_VALUES[13].equals(schedulePolicy)) {
			return TriggerPropertySection.POLICY_LABELS[13];
		}
		// Reached when the policy is null or matches none of the fourteen constants checked above.
		return "??";
	}
}
