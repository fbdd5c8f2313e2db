package smile.android.api.activity;

/**
 * What a PermissionRequestActivity does once the user grants the permission an action waited on.
 */
public interface PermissionExtRequestCallback {

    /**
     * Phone calls (and reading the phone book to pick the number) are allowed.
     */
    void makeExternalCall();

    /**
     * Writing to the phone book is allowed.
     */
    void addExternalContact();

    /**
     * Reading the phone book is allowed.
     */
    void loadContactBook();
}
