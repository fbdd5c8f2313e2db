/*
 * Holds the result codes and the intent and bundle keys shared by the address lookup service and
 * its callers; each key is prefixed with the client package name.
 */
package smile.m1project.services.location;

import smile.android.api.client.ClientSingleton;

public class Constants {
    public static final String PACKAGE_NAME = ClientSingleton.PackageName;

    /**
     * Result codes passed as the first argument of ResultReceiver.send.
     */
    public static final int SUCCESS_RESULT = 0;

    public static final int FAILURE_RESULT = 1;

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    public static final String RESULT_DATA_KEY = PACKAGE_NAME +
            ".RESULT_DATA_KEY";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME +
            ".LOCATION_DATA_EXTRA";

}
