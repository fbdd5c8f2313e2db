package smile.web.client;

/**
 * Follows a file transfer made by HttpRequest.
 */
public interface Tracker {

	/** The size of the whole transfer, when known. */
	void setFileLength(long length);

	/** The bytes moved so far. */
	void setLoadedBytes(long bytes);

	/** A cancelled transfer is broken off. */
	boolean isCancelled();
}
