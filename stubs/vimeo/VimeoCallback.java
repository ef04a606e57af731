// Stand-in for a Vimeo stream-extractor library's result listener (the app's
// name for it). Called on a background thread.
package vimeo;

public interface VimeoCallback {

    void onSuccess(VimeoResponse response);

    void onFailure(Throwable throwable);
}
