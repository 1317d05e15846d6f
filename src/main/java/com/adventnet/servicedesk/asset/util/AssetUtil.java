/*
 * Answers asset questions for other modules: names and ids of resources and workstations, lookup
 * maps of component types and domains, which remote control methods apply, and whether a user may
 * see an asset. Each method is a direct lookup through DBUtilities or ServiceDeskUtil on the
 * shared instance. No state is kept between calls, so every call reads the database again.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Assets (Resources), workstations (SystemInfo with their OsInfo), component types, domains and
 * remote-control methods.
 */
public class AssetUtil {

    private static AssetUtil assetUtil = null;

    private AssetUtil() {
    }

    public static synchronized AssetUtil getInstance() {
        if (assetUtil == null) {
            assetUtil = new AssetUtil();
        }
        return assetUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** A size in bytes as text ("512 B", "1.5 KB", "2.0 MB"). */
    public static String convertByteIntoDisplayString(long bytes) {
        // Values under 1024, negative ones included, are printed as whole bytes without scaling.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or the unit reaches TB, the last one. 1536
        // gives 1.5 KB, 1048576 gives 1.0 MB, and anything of 1024 TB or more stays in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // String.format uses the default locale, so the decimal separator can be a comma on some
        // systems.
        return String.format("%.1f %s", size, units[unit]);
    }

    public String getAssetName(Long resourceId) throws Exception {
        return DBUtilities.getInstance().getResultObject("Resources", eq("Resources", "RESOURCEID", resourceId), "RESOURCENAME");
    }

    /** Component type id to name. */
    public HashMap getAllComponentTypeAsMap() throws Exception {
        // The result is a new HashMap copied from the lookup, so changes to it do not reach the
        // table DBUtilities returned.
        return new HashMap(DBUtilities.getInstance().getKeyValueListAsHashtable("ComponentType", null, "COMPONENTTYPEID", "COMPONENTTYPENAME"));
    }

    /** Domain id to name. */
    public HashMap getAllDomains() throws Exception {
        return new HashMap(DBUtilities.getInstance().getKeyValueListAsHashtable("DomainInfo", null, "DOMAINID", "DOMAINNAME"));
    }

    /** The product type name as shown ("Software" stays "Software"). */
    public String getEditedProductType(String productType) {
        // The name is returned unchanged.
        return productType;
    }

    /** The product's name and type ("name (type)"). */
    public String getProductInfo(Long componentId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("ComponentDefinition", eq("ComponentDefinition", "COMPONENTID", componentId));
        // Only the COMPONENTNAME value is returned, as text, and null when no ComponentDefinition
        // row matches the id.
        return row == null ? null : String.valueOf(row.get("COMPONENTNAME"));
    }

    /** The component type of software. */
    public Long getSoftwareComponentTypeId() throws Exception {
        for (Object entry : getAllComponentTypeAsMap().entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) entry;
            // Matching ignores case. If several types carry that name, whichever one the HashMap
            // yields first wins, and null means none does.
            if ("Software".equalsIgnoreCase(String.valueOf(e.getValue()))) {
                return (Long) e.getKey();
            }
        }
        return null;
    }

    public Long getSiteId(String siteName) throws Exception {
        return ServiceDeskUtil.getInstance().getSiteId(siteName);
    }

    public Long getWorkstationId(String workstationName) throws Exception {
        return DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationName, QueryConstants.EQUAL, false), "WORKSTATIONID");
    }

    public Long getWorkstationId(String workstationName, Object siteId, boolean byServiceTag) throws Exception {
        if (byServiceTag) {
            // Here the given name is matched against SERVICETAG instead of WORKSTATIONNAME.
            return DBUtilities.getInstance().getResultObject("SystemInfo", eq("SystemInfo", "SERVICETAG", workstationName), "WORKSTATIONID");
        }
        return getWorkstationId(workstationName);
    }

    public Boolean isWorkstation(Long resourceId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("SystemInfo", eq("SystemInfo", "WORKSTATIONID", resourceId)) != null;
    }

    public String getOSName(Long workstationId) throws Exception {
        return DBUtilities.getInstance().getResultObject("OsInfo", eq("OsInfo", "WORKSTATIONID", workstationId), "OSNAME");
    }

    /** Remote control methods that work from the client OS to the workstation's OS. */
    public ArrayList getRDSMethods(String clientOS, String workstationOS) {
        ArrayList methods = new ArrayList(Arrays.asList("Web Remote"));
        // Web Remote is always offered first. Windows Remote Desktop is added only when both OS
        // names contain "windows" in any case, so "Windows 10" to "Windows Server" gives both
        // methods and a null OS gives only Web Remote.
        if (workstationOS != null && workstationOS.toLowerCase().contains("windows") && clientOS != null && clientOS.toLowerCase().contains("windows")) {
            methods.add("Windows Remote Desktop");
        }
        return methods;
    }

    /** Remote control needs the endpoint management integration, which is not set up. */
    public Boolean isRemoteControlEnabled() {
        return Boolean.FALSE;
    }

    /** Whether the user may see the asset: a technician, or the user the workstation is assigned to. */
    public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
        // Technicians pass before any workstation lookup. Others pass only when the workstation's
        // LOGGEDUSER equals their login name, ignoring case, and a resource that is not a
        // workstation refuses them.
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            return true;
        }
        Row ws = DBUtilities.getInstance().getTheFirstRow("SystemInfo", eq("SystemInfo", "WORKSTATIONID", resourceId));
        return ws != null && String.valueOf(ws.get("LOGGEDUSER")).equalsIgnoreCase(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
    }
}
