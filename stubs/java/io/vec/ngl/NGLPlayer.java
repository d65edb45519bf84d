// Stand-in for the native io.vec.ngl library's player, which plays a local media file into an
// NGLView. The native engine is not available: this player keeps what it is given and where it
// stands, and shows nothing.
package io.vec.ngl;

public class NGLPlayer {

    private static NGLPlayer instance;

    private NGLView view;
    private String dataSource;
    private boolean prepared;
    private boolean playing;

    private NGLPlayer() {
    }

    public static synchronized NGLPlayer getInstance() {
        if (instance == null) {
            instance = new NGLPlayer();
        }
        return instance;
    }

    public void setView(NGLView view) {
        this.view = view;
    }

    public void setDataSource(String path) {
        dataSource = path;
        prepared = false;
    }

    public void prepare() {
        prepared = dataSource != null;
    }

    public void start() {
        playing = prepared;
    }

    public void pause() {
        playing = false;
    }

    /**
     * The instance can be set up again afterwards.
     */
    public void release() {
        playing = false;
        prepared = false;
        dataSource = null;
        view = null;
    }
}
