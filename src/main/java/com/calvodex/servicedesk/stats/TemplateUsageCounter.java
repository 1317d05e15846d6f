/*
 * Buffers template usage counts in memory and adds them to the TemplateStatistics table on flush,
 * through one process-wide instance from getInstance. incrementCounter(String) tallies uses per
 * template id. flushCounter loads the table, adds each tally to an existing USEDCOUNT or inserts a
 * new row, writes the result, and then clears the buffer. The count map is static, and both
 * increment and flush lock on the single instance.
 */
package com.calvodex.servicedesk.stats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateUsageCounter implements StatisticalCounter {

    private static Logger logger = Logger.getLogger(TemplateUsageCounter.class.getName());
    private static TemplateUsageCounter templateUsageCounter = null;
    private static HashMap counters = null;

    /**
     * Replaces the static map, so it must run only once; getInstance ensures this by creating an
     * instance only while none exists.
     */
    private TemplateUsageCounter(){
        counters = new HashMap(100);
    }

    public static synchronized TemplateUsageCounter getInstance(){
        if (!(templateUsageCounter instanceof TemplateUsageCounter)){
            templateUsageCounter = new TemplateUsageCounter();
        }
        return templateUsageCounter;
    }

    public void incrementCounter() throws Exception {
        throw new Exception("incrementCounter without item ID is not supported by TemplateUsageCounter");
    }

    /**
     * Integer is immutable, so the incremented value must be put back; for example, three calls
     * with "42" leave 42 mapped to 3.
     */
    public synchronized void incrementCounter(String templateId) throws Exception {
        Integer count = (Integer) counters.get(templateId);
        if (count != null){
            count++;
        } else {
            count = 1;
        }
        counters.put(templateId, count);
    }

    public synchronized void flushCounter() throws Exception{
        logger.log(Level.FINE, "flushCounter called on TemplateUsageCounter");
        if (counters.isEmpty()){
            logger.log(Level.FINE, "Counter not incremented yet. Returning.");
            return;
        }
        // Null criteria loads every TemplateStatistics row, so each template is then looked up in
        // memory rather than queried one at a time.
        DataObject statDO = DataAccessUtil.getInstance().get("TemplateStatistics", (Criteria)null);
        Set templates = counters.keySet();
        Iterator iter = templates.iterator();
        String tmpltID = null;
        Row statRow = null;

        while( iter.hasNext() ){
            tmpltID = (String) iter.next();
            Integer count = (Integer) counters.get(tmpltID);
            Criteria tmCrit = new Criteria(new Column("TemplateStatistics","TEMPLATEID"),tmpltID,0);
            statRow = statDO.getRow("TemplateStatistics",tmCrit);
            logger.log(Level.FINE,"statRow for template : {0} is >> {1}",new Object[]{tmpltID,statRow});
            if(statRow == null){
                statRow = new Row("TemplateStatistics");
                // Template ids are held as strings but stored as Long; a non-numeric id throws
                // here and leaves the buffer unflushed.
                statRow.set("TEMPLATEID", new Long(tmpltID));
                statRow.set("USEDCOUNT",new Long(count.longValue()));
                statDO.addRow(statRow);
            } else {
                Long useCount = (Long) statRow.get("USEDCOUNT");
                // For example, a stored 10 plus a buffered 2 becomes 12.
                useCount = useCount+count;
                statRow.set("USEDCOUNT",useCount);		    	
                statDO.updateRow(statRow);
            }
        }//end while
        logger.log(Level.FINE, "updating teplate statistics DO :{0}", statDO.getOperations());
        statDO = ResourcesUtil.getInstance().update(statDO);
        // Reached only after the update succeeds; on any exception the tallies stay buffered for
        // the next flush.
        resetCounter(); // resetting the counter after updating the table.
    }

    public void resetCounter() {
        counters.clear();
    }
    /**
     * Returns a copy, so callers read the counts without seeing later changes.
     */
    public Object getCounter(){
        HashMap ctr = new HashMap(counters);
        return ctr;
    }
}
