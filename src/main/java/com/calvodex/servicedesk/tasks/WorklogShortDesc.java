/*
 * Scheduled task that fills ChargesTable.SHORT_DESCRIPTION from DESCRIPTION using WorklogUtil's
 * HTML parsing. It works in batches of up to 1000 rows, highest CHARGEID first. The loop runs
 * while the TaskWorklogDescEncode schedule is not enabled and less than one hour has passed. Once
 * a query returns no rows, it suspends WorklogShortDescUpdateTemplate.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;

import java.util.Iterator;
import java.util.logging.Logger;

public class WorklogShortDesc implements Task
{
    private Logger logger = Logger.getLogger(WorklogShortDesc.class.getName());
    
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        Long startTime = System.currentTimeMillis();
        try
        {
            Boolean isScheduleCompleted = false;
            int count = 0;
            // Hours are counted whole by integer division, so the loop stops once 60 minutes have
            // elapsed. It also stops, or never starts, while the TaskWorklogDescEncode schedule is
            // enabled.
            while(!isScheduleCompleted && (System.currentTimeMillis() - startTime)/(1000*60*60) < 1
                && !AdminUtil.getInstance().isScheduleEnabled_ScheduleTable("TaskWorklogDescEncode"))
            {
                SelectQueryImpl sq = new SelectQueryImpl(new Table("ChargesTable"));
                Criteria c1 = new Criteria(new Column("ChargesTable","DESCRIPTION"),null,1);
                // The same criteria on DESCRIPTION and SHORT_DESCRIPTION are applied on every
                // pass, and the loop ends only when the query yields no ChargesTable rows.
                sq.setCriteria(c1.and(new Criteria(new Column("ChargesTable","SHORT_DESCRIPTION"),null,0)));
                sq.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
                sq.addSelectColumn(Column.getColumn("ChargesTable", "DESCRIPTION"));    
                sq.addSelectColumn(Column.getColumn("ChargesTable", "SHORT_DESCRIPTION"));
                sq.addSortColumn(new SortColumn(new Column("ChargesTable", "CHARGEID"), false));
                sq.setRange(new Range(1,1000));
                DataObject DO = DataAccessUtil.getInstance().get(sq);
                if(DO.containsTable("ChargesTable"))
                {
                    Iterator it = DO.getRows("ChargesTable");
                    while(it.hasNext())
                    {
                        Row r = (Row)it.next();
                        r.set("SHORT_DESCRIPTION",WorklogUtil.getInstance().getParsedHTML(r.getString("DESCRIPTION"),"",false));
                        DO.updateRow(r);                        
                    }
                    // All rows of the batch are saved in one update call.
                    DataAccessUtil.getInstance().update(DO);
                }
                else
                {
                    isScheduleCompleted = true;
                }
                count++;
            }
            // If time ran out or the encode schedule was enabled, the task stays active so a later
            // run continues. Any exception ends the run silently without suspending the task.
            if(isScheduleCompleted)
            {
                AdminUtil.getInstance().suspendTask("WorklogShortDescUpdateTemplate");
            }
        }
        catch(Exception e)
        {

        }
    }

    public void stopTask() throws TaskExecutionException
    {
        
    }
}
