// Stand-in for the maker's native io.vec.ngl library: result of NGLScreen.prepare.
package io.vec.ngl;

public interface ScreenCallback {
    void onSuccess();

    void onFailure();
}
