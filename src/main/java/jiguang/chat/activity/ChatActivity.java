/*
 * Reads the conv_title string extra from the intent that started it and sets it as the window
 * title in onCreate; it sets no layout or other state.
 */
package jiguang.chat.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The chat with one user, opened by a reply to that user's bottle; its title is the
 * conversation's.
 */
public class ChatActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("conv_title"));
    }
}
