package lorlarex.cz.interfaces;

/**
 * Callback calling when loading is finished
 */
public interface OnLoadFinishCallback {
    /**
     * called when loading is finished
     */
    void loaded(String tag);
}
