/* Stand-in for the vendor's multi-helpdesk layer (com.calvodex.mdh), which no registry serves. */
package com.calvodex.mdh;

import java.util.ArrayList;

/**
 * A list of values handed out by the helpdesk settings (for example a helpdesk's owner ids).
 */
public class CustomList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
