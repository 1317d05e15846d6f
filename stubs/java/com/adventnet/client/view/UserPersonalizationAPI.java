/* Stand-in for outside code that no registry serves: com.adventnet.client.view.UserPersonalizationAPI. */
package com.adventnet.client.view;

/** UserPersonalizationAPI. */
public class UserPersonalizationAPI {
}
