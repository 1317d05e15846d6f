/*
 * Maps workflow module names to the tables each module uses for history and charges. Each constant
 * passes its plural name to the constructor, which picks the matching History and Charges
 * constants. getModule turns loosely spelled caller input into a constant. Task has charges but no
 * history, and Release has neither, so callers must null-check history and charge. History rows
 * and their diff rows are linked through the HISTORYID column.
 */
package com.calvodex.sdpod.utils;

import com.adventnet.persistence.Row;

public enum ModuleUtilForWf {
	
	Request("Requests"),
	Change("Changes"),
	Problem("Problems"),
	Task("Tasks"),
	Release("Releases");
	
	public enum History {
		
		/**
		 * Each constant names the history table, the column holding the record's id, and the diff
		 * table that stores per-column changes.
		 */
		REQUEST("WorkOrderHistory", "WORKORDERID", "WorkOrderHistoryDiff"), PROBLEM("ProblemHistory", "PROBLEMID", "ProblemHistoryDiff"), CHANGE("ChangeHistory", "CHANGEID", "ChangeHistoryDiff");
	
		
		final String historyTable;
		final String historyColumn;
		final String historyDiffTable;
		
		History(String historyTable, String hiscolumn, String diffTable) {
			this.historyColumn = hiscolumn;
			this.historyTable = historyTable;
			this.historyDiffTable = diffTable;
		}
		
		/**
		 * A non-positive operationTime is replaced with the current time, so passing 0 stamps the
		 * row with now.
		 */
		public Row createHistoryRow(Long id, Long userId, String operation, String desc, long operationTime) throws Exception{
			Row historyRow = new Row(historyTable);
			historyRow.set(historyColumn, id);
			historyRow.set("OPERATIONOWNERID", userId);
			historyRow.set("OPERATIONTIME", operationTime > 0 ? operationTime : System.currentTimeMillis());
			historyRow.set("OPERATION", operation);
			historyRow.set("DESCRIPTION", desc);
			return historyRow;
		}
		
		/**
		 * historyId should be the id of a row built by createHistoryRow for the same module.
		 */
		public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue, boolean isEncrypted){
			Row updatedRow = new Row(historyDiffTable);
			updatedRow.set("HISTORYID", historyId);
			updatedRow.set("COLUMNNAME", columnName);
			updatedRow.set("PREV_VALUE", prevValue);
			updatedRow.set("CURRENT_VALUE", currentValue);
			updatedRow.set("ISENCRYPTED", isEncrypted);
			return updatedRow;
		}
		
	}
	
	public enum Charges {
		Request("WorkOrderToCharge","WORKORDERID"), Problem("ProblemToCharge","PROBLEMID"), Change("ChangeToCharge","CHANGEID"), Task("TaskToCharge","TASKID");
	
		final String extendedTable;
		final String columnName;
		Charges(String extendeTable ,String columnName) {
			this.extendedTable = extendeTable;
			this.columnName = columnName;
		}
	}
	
	public final History history;
	public final Charges charge;

	
	/**
	 * Matches the exact plural name each constant passes, so only Release reaches the final
	 * branch.
	 */
	ModuleUtilForWf(String module) {
		if ("Requests".equals(module)) {
			this.history = History.REQUEST;
			this.charge = Charges.Request;
		} else if ("Problems".equals(module)) {
			this.history = History.PROBLEM;
			this.charge = Charges.Problem;
		} else if ("Changes".equals(module)) {
			this.history = History.CHANGE;
			this.charge = Charges.Change;
		} else if ("Tasks".equals(module)) {
			this.history = null;
			this.charge = Charges.Task;
		} else{
			this.history = null;
			this.charge = null;
		}
	}
	
	/**
	 * Singular names match in any case, but plural names other than Releases match only in exact
	 * case. Anything else, including null, falls back to Problem. For example, "Requests" fails
	 * the singular test and matches the plural one, while "REQUESTS" fails both and yields
	 * Problem.
	 */
	public static ModuleUtilForWf getModule(String module) {
		
		if ("Problem".equalsIgnoreCase(module)) {
			return Problem;
		} else if ("Change".equalsIgnoreCase(module)) {
			return Change;
		} else if ("Request".equalsIgnoreCase(module)) {
			return Request;
		} else if ("Problems".equals(module)) {
			return Problem;
		} else if ("Requests".equals(module)) {
			return Request;
		} else if ("Changes".equals(module)) {
			return Change;
		} else if ("Tasks".equals(module) || "Task".equalsIgnoreCase(module)) {
			return Task;
		} else if ("Releases".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)) {
			return Release;
		} else {
			return Problem;
		}
	}

}
