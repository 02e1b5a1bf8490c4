/*
 * Validates job elements. Each job must have exactly one InitJob child under its Operations
 * element, and each trigger must carry the timing values its schedulePolicy needs. The trigger
 * loop dispatches on the policy string and delegates to checkNumRange, checkDayOfWeek and
 * checkMonth, which add problems to the current check rather than returning a result. Event-driven
 * policies need no values, custom needs a cron expression, and any other or absent policy is
 * reported.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.webold.elements.JobElements;

import java.util.List;

import org.dom4j.Element;

public class JobCheck extends AbstractWebCheck {

  public JobCheck() {
    super("Job");
  }

  @Override
  protected void doCheck(Element job) {
    String jobName = MElements.getName(job);

    Element operationsBag = Elements.selectSingleElement(job, "Operations");
    List<Element> initJobComponent = Elements.selectChildElements(operationsBag, "InitJob");
    // Zero InitJob children gives MISSING and more than one gives EXCESS, so only exactly one
    // passes.
    if (initJobComponent.size() == 0)
      createProblem(
              StructureProblem.MISSING,
              "A Init Job component has not been specified for the job %s",
              jobName)
          .add();
    else if (initJobComponent.size() > 1)
      createProblem(
              StructureProblem.EXCESS,
              "Multiple Init Job components has been specified for the job %s",
              jobName)
          .add();

    Iterable<Element> jobTriggers = JobElements.getTriggers(job);
    for (Element trigger : jobTriggers) {
      String triggerName = MElements.getName(trigger);
      // A missing policy defaults to the empty string, which matches no branch and falls through
      // to the final else as a missing or invalid policy.
      String schedulePolicy = trigger.attributeValue("schedulePolicy", "");
      if (schedulePolicy.equals("startup")
          || schedulePolicy.equals("onUserLogin")
          || schedulePolicy.equals("onUserLogout")
          || schedulePolicy.equals("onSessionCreate")
          || schedulePolicy.equals("onSessionDestroy")) {
        // event-driven policies have no timing values to check
      } else if (schedulePolicy.equals("everyXSeconds")) {
        // Interval policies pass no maximum, so only the lower bound of 1 applies; these lookups
        // have no default and give null for a missing attribute, which checkNumRange treats like
        // empty.
        checkNumRange(triggerName, trigger.attributeValue("seconds"), "Seconds", "1", null);

      } else if (schedulePolicy.equals("everyXMinutes")) {
        checkNumRange(triggerName, trigger.attributeValue("minutes"), "Minutes", "1", null);

      } else if (schedulePolicy.equals("everyXHours")) {
        checkNumRange(triggerName, trigger.attributeValue("hours"), "Hours", "1", null);

      } else if (schedulePolicy.equals("everyDay")) {
        // Daily timing needs seconds and minutes in 0-59 and hours in 0-23; the weekly, monthly,
        // yearly and specific-date branches repeat these and add their own fields.
        checkNumRange(
            triggerName, trigger.attributeValue("seconds", ""), "Seconds", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("minutes", ""), "Minutes", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("hours", ""), "Hours", "0", "23");

      } else if (schedulePolicy.equals("onceAWeek")) {
        checkNumRange(
            triggerName, trigger.attributeValue("seconds", ""), "Seconds", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("minutes", ""), "Minutes", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("hours", ""), "Hours", "0", "23");
        checkDayOfWeek(triggerName, trigger.attributeValue("dayOfWeek", ""));

      } else if (schedulePolicy.equals("onceAMonth")) {
        checkNumRange(
            triggerName, trigger.attributeValue("seconds", ""), "Seconds", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("minutes", ""), "Minutes", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("hours", ""), "Hours", "0", "23");
        // Day is bounded 1-31 whatever the month, so e.g. day 31 with month feb passes here.
        checkNumRange(triggerName, trigger.attributeValue("day", ""), "Day", "1", "31");

      } else if (schedulePolicy.equals("onceAYear")) {
        checkNumRange(
            triggerName, trigger.attributeValue("seconds", ""), "Seconds", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("minutes", ""), "Minutes", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("hours", ""), "Hours", "0", "23");
        checkNumRange(triggerName, trigger.attributeValue("day", ""), "Day", "1", "31");
        checkMonth(triggerName, trigger.attributeValue("month", ""));

      } else if (schedulePolicy.equals("specificDate")) {
        checkNumRange(
            triggerName, trigger.attributeValue("seconds", ""), "Seconds", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("minutes", ""), "Minutes", "0", "59");
        checkNumRange(triggerName, trigger.attributeValue("hours", ""), "Hours", "0", "23");
        checkNumRange(triggerName, trigger.attributeValue("day", ""), "Day", "1", "31");
        checkMonth(triggerName, trigger.attributeValue("month", ""));
        // Year bounds are inclusive, so 1970 and 2099 are both accepted.
        checkNumRange(triggerName, trigger.attributeValue("year", ""), "Year", "1970", "2099");

      } else if (schedulePolicy.equals("custom")) {
        // Only the presence of the cron expression is checked, not its syntax.
        if (Strings.isNullOrEmpty(trigger.attributeValue("cronExpression"))) {
          createProblem(
                  StructureProblem.MISSING,
                  "Cron Expression is required for trigger %s",
                  triggerName)
              .add();
        }
      } else {
        createProblem(
                StructureProblem.MISSING,
                "Missing or invalid schedule policy for trigger %s",
                triggerName)
            .add();
      }
    }
  }

  /**
   * Requires one of seven lowercase three-letter day codes, compared case-sensitively; a missing
   * dayOfWeek arrives as the empty string and is reported as invalid rather than missing.
   */
  private void checkDayOfWeek(String triggerName, String value) {
    if (!value.equals("mon")
        && !value.equals("tue")
        && !value.equals("wed")
        && !value.equals("thu")
        && !value.equals("fri")
        && !value.equals("sat")
        && !value.equals("sun")) {
      createProblem(
              StructureProblem.VALUE_INVALID,
              "Day of Week must be a valid day of the week for trigger %s",
              triggerName)
          .add();
    }
  }

  /**
   * Same rule as checkDayOfWeek for twelve lowercase month codes; e.g. "Jan" or an absent month
   * yields VALUE_INVALID.
   */
  private void checkMonth(String triggerName, String value) {
    if (!value.equals("jan")
        && !value.equals("feb")
        && !value.equals("mar")
        && !value.equals("apr")
        && !value.equals("may")
        && !value.equals("jun")
        && !value.equals("jul")
        && !value.equals("aug")
        && !value.equals("sep")
        && !value.equals("oct")
        && !value.equals("nov")
        && !value.equals("dec")) {
      createProblem(
              StructureProblem.VALUE_INVALID,
              "Month must be a valid month for trigger %s",
              triggerName)
          .add();
    }
  }

  /**
   * Adds at most one problem per value: MISSING when it is null or empty, VALUE_INVALID when it is
   * not an int or is out of bounds. min and max are decimal strings, and a null max means only the
   * lower bound is checked.
   */
  private void checkNumRange(
      String triggerName, String value, String valueName, String min, String max) {
    if (Strings.isNullOrEmpty(value)) {
      createProblem(
              StructureProblem.MISSING,
              "%s is required for trigger %s",
              valueName,
              triggerName)
          .add();
    } else {
      try {
        int intValue = Integer.parseInt(value);
        // Example: everyXSeconds with seconds "0" has max null and 0 < 1, so the greater-than
        // message is added; hours "24" with range 0-23 takes the second branch instead.
        if (max == null && intValue < Integer.parseInt(min)) {
          createProblem(
                  StructureProblem.VALUE_INVALID,
                  "%s must be greater than %s for trigger %s",
                  valueName,
                  min,
                  triggerName)
              .add();
        } else if (max != null
            && (intValue < Integer.parseInt(min) || intValue > Integer.parseInt(max))) {
          createProblem(
                  StructureProblem.VALUE_INVALID,
                  "%s must be in the range %s-%s for trigger %s",
                  valueName,
                  min,
                  max,
                  triggerName)
              .add();
        }
      } catch (NumberFormatException e) {
        // Non-numeric text such as "5s" and numbers beyond int range both throw
        // NumberFormatException and end up here.
        createProblem(
                StructureProblem.VALUE_INVALID,
                "%s must be a numeric value for trigger %s",
                valueName,
                triggerName)
            .add();
      }
    }
  }
}
