package smile.android.api.util.threadpool.contentimages;

/**
 * Told the size, in pixels, that an ImageViewLayout has taken for its image.
 */
public interface ResizeListener {
    void resize(int width, int height);
}
