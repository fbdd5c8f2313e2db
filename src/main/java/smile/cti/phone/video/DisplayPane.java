package smile.cti.phone.video;

/**
 * Where decoded video frames are shown: remote frames with local false, the camera's own
 * picture with local true.
 */
public interface DisplayPane {
	public void drawImage(byte[] data, int width, int height, int bytesPerRow, boolean local);
}
