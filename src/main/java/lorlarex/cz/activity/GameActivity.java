/*
 * Hosts the mini game: the whole screen is one GamePanelView built in code, with no layout file.
 */
package lorlarex.cz.activity;

import android.app.Activity;
import android.os.Bundle;

import lorlarex.cz.view.GamePanelView;

/**
 * Shows the mini game.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new GamePanelView(this));
    }
}
