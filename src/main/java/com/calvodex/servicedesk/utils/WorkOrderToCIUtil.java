/*
 * Support code for the links between work orders and configuration items (CIs). It compares CI ID
 * arrays, reads CI IDs out of a work order's WorkOrderToCI rows, and caches the configured CI
 * limit per request. It also converts comma-separated lists of CI names to CI IDs, and IDs back to
 * names, with database queries. Instances come from getInstance, which keeps one shared object,
 * and the cached limit lives on that object. Every lookup method swallows its exceptions and
 * returns an empty or partial result instead of throwing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderToCIUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderToCIUtil.class.getName());

    private static WorkOrderToCIUtil instance = null;

    /**
     * Created lazily: a class registered under "WORKORDERTOCI_UTIL" is preferred, and a plain
     * WorkOrderToCIUtil is used when none is registered. If that lookup throws, the error is
     * logged and the current field value, possibly null, is returned, so the next call tries
     * again.
     */
    public static WorkOrderToCIUtil getInstance()
    {
        try
        {
            if (instance == null)
            {
                ServiceDeskUtil.getInstance();
                instance = (WorkOrderToCIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERTOCI_UTIL", null);
                if (instance == null)
                {
                    instance = new WorkOrderToCIUtil();
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unable to instantiate class for WorkOrderToCIUtil:", e);
        }
        return instance;
    }

    /**
     * Compares position by position, so order matters: {1,2} against {2,1} counts as changed,
     * while two nulls give false. A null against an empty array counts as changed. Arrays of
     * different length are changed without any element being compared, and Objects.equals lets
     * null elements match each other.
     */
    public boolean isCIAssociationChanged(Long[] oldCIs, Long[] newCIs)
    {
        boolean isChanged = false;
        if (oldCIs != null || newCIs != null)
        {
            if (oldCIs != null && newCIs == null)
            {
                isChanged = true;
            }
            else if (oldCIs == null && newCIs != null)
            {
                isChanged = true;
            }
            else
            {
                if (oldCIs.length == newCIs.length)
                {
                    for (int i = 0; i < oldCIs.length; i++)
                    {
                        if (!Objects.equals(oldCIs[i], newCIs[i]))
                        {
                            isChanged = true;
                            break;
                        }
                    }
                }
                else
                {
                    isChanged = true;
                }
            }
        }
        return isChanged;
    }

    /**
     * Null CIID values are skipped. A null data object, or one without WorkOrderToCI rows, yields
     * an empty array, and an exception returns the IDs collected before it.
     */
    public Long[] getAssociatedCIIDs(DataObject woDO)
    {
        ArrayList<Long> idList = new ArrayList<>();
        try
        {
            if (woDO != null && woDO.containsTable("WorkOrderToCI"))
            {
                Iterator itr = woDO.getRows("WorkOrderToCI");
                while (itr.hasNext())
                {
                    Row temp = (Row) itr.next();
                    Long ciid = (Long) temp.get("CIID");
                    if (ciid != null)
                    {
                        idList.add(ciid);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return idList.toArray(new Long[idList.size()]);
    }

    /**
     * Zero doubles as "not loaded yet", so a configured value of 0, or one that does not parse,
     * makes every call read the global config again.
     */
    private int maxNumOfCIs = 0;

    public int getMaxNumberOfCIsPerRequest()
    {
        try
        {
            if (maxNumOfCIs == 0)
            {
                String strMaxNumOfCIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Number_Of_CIs_per_Request", "Request");
                maxNumOfCIs = Integer.parseInt(strMaxNumOfCIs);
            }
        }
        catch (Exception e)
        {
        }
        return maxNumOfCIs;
    }

    public String getIDsForCINames(String value)
    {
        String toReturn = "";
        // Names are split on commas without trimming, so "Printer, Router" looks up "Printer" and
        // " Router".
        String[] ciNames = (value != null && !"".equals(value)) ? value.split(",") : null;
        if (ciNames != null && ciNames.length > 0)
        {
            try
            {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                // 8: IN comparison, case-insensitive
                sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), ciNames, 8, false));

                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("Resources"))
                {
                    Iterator rows = dObj.getRows("Resources");
                    while (rows.hasNext())
                    {
                        Row temp = (Row) rows.next();
                        // Resources without a CIID are left out. A CI matched by several resource
                        // rows appears once per matching row.
                        Long ciid = (Long) temp.get("CIID");
                        if (ciid != null)
                        {
                            toReturn += ciid.toString() + ",";
                        }
                    }
                    // Every appended ID ends with a comma, so this drops the last one: "12,40,"
                    // becomes "12,40". With no matches the string stays empty.
                    if (toReturn.length() > 1)
                    {
                        toReturn = toReturn.substring(0, toReturn.length() - 1);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        return toReturn;
    }

    public String getNamesForCIIDs(String value)
    {
        String toReturn = "";
        // The ID strings go into the IN criterion unparsed. Names come back in the order the query
        // returns rows, not the input order, and IDs with no CI row are simply absent.
        String[] ciids = (value != null && !"".equals(value)) ? value.split(",") : null;
        if (ciids != null && ciids.length > 0)
        {
            try 
            {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
                sql.addSelectColumn(Column.getColumn("CI", "CIID"));
                sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
                // 8: IN comparison
                sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciids, 8));

                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("CI"))
                {
                    Iterator rows = dObj.getRows("CI");
                    while (rows.hasNext())
                    {
                        Row temp = (Row) rows.next();
                        String ciName = temp.get("CINAME").toString();
                        toReturn += ciName + ",";
                    }
                    if (toReturn.length() > 1)
                    {
                        toReturn = toReturn.substring(0, toReturn.length() - 1);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        return toReturn;
    }
    
}
