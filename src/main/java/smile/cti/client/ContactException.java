package smile.cti.client;

/**
 * A failure in saving a contact's data, told apart from other errors by the front end.
 */
public class ContactException extends Exception
{
}
