/*
 * Opens the bottle screen. It points the settings helper at the "bottle" preferences file,
 * inflates the layout, and builds one BottleController over the bottle view. That one controller
 * then gets the clicks of the bottle view and of both buttons.
 */
package jiguang.chat.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jiguang.chat.R;
import jiguang.chat.controller.BottleController;
import jiguang.chat.utils.SharePreferenceManager;
import jiguang.chat.view.BottleView;

/**
 * The start: the bottle screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SharePreferenceManager's methods all use the preferences set here, so they throw a
        // NullPointerException if called before this line.
        SharePreferenceManager.init(this, "bottle");
        setContentView(R.layout.activity_main);
        BottleView bottleView = findViewById(R.id.bottle_view);
        BottleController bottleController = new BottleController(bottleView, this);
        bottleView.setOnClickListener(bottleController);
        findViewById(R.id.send_bottle_btn).setOnClickListener(bottleController);
        findViewById(R.id.fish_btn).setOnClickListener(bottleController);
    }
}
