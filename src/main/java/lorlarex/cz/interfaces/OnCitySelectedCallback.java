package lorlarex.cz.interfaces;

/**
 * Callback calling after select different city
 */
public interface OnCitySelectedCallback {
    /**
     * Carries no city argument, so the new selection is not passed here.
     */
    public void citySelected();
}
