// Stand-in for the maker's native io.vec.ngl library: events of an NGLScreenWorker.
package io.vec.ngl;

public interface NGLWorkerListener {
    void onScreenProjectionStarted();

    void onScreenProjectionStopped();

    void onEncodingFailed(int errCode);

    void onEncodingStopFailed(int errCode);

    void onError(int errCode);
}
