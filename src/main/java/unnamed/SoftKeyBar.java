package unnamed;

/**
 * The soft key bar; muted follows the sound volume (true when it is 0).
 */
public final class SoftKeyBar {
    public boolean muted = false;
}
