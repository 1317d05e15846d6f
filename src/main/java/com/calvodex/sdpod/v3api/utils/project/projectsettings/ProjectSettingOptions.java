/*
 * Lists the project settings, each pairing a short key with an i18n key used to look up its
 * display text. The constants carry only these two strings and add no logic of their own. Both
 * values are fixed at declaration and exposed through plain getters.
 */
package com.calvodex.sdpod.v3api.utils.project.projectsettings;

public enum ProjectSettingOptions
{
	STRICT_PROJECT_MANAGEMENT("strict_project_management","projects.settings.strictproject"),
	TASK_DEPENDENCY_AUTO_SCHEDULING("task_dependency_auto_scheduling","projects.settings.taskdependency"),
	BOUNDED_TASKS("bounded_tasks","projects.settings.boundedtasks"),
	TOP_BOTTOM_AUTO_SCHEDULING("top_bottom_auto_scheduling","projects.settings.topbottom"),
	ACTUAL_TIME_BOTTOM_UP("actual_time_bottom_up", "projects.settings.actualtime"),
	ESTIMATED_EFFORT_BOTTOM_UP("estimated_effort_bottom_up","projects.settings.estimatedeffort"),
	ACTUAL_COST_BOTTOM_UP("actual_cost_bottom_up", "projects.settings.actualcost"),
	OPERATIONS_ON_CLOSED_STATUS("operations_on_closed_status", "projects.settings.onclose"),
	CHILDREN_AUTO_CLOSE("children_auto_close", "projects.settings.autoclose"),
	ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN("allow_closing_parent_if_children_open", "project.settings.rule1"),
	CLEAR_ACTUAL_TIME_COST_ON_REOPEN("clear_actual_time_cost_on_reopen", "project.settings.clearactuals");
	
	
	/**
	 * Short snake_case name for the setting, matching the constant name in lower case.
	 */
	private String shortKeyForOption;
	/**
	 * Resource-bundle key for the setting's label. Most start with "projects.settings.", but the
	 * last two start with "project.settings.".
	 */
	private String i18nKeyForOption;

	ProjectSettingOptions(String shortKeyForOption,String i18nKeyForOption)
	{
		this.shortKeyForOption=shortKeyForOption;
		this.i18nKeyForOption=i18nKeyForOption;
	}
	public String getShortKey()
	{
		return this.shortKeyForOption;
	}
	public String geti18nKey()
	{
		return this.i18nKeyForOption;
	}
	
}
