/*
 * Shows a chat node in its own screen. The activity sets up the toolbar and reads the node, then
 * hosts the chat fragment that the dispatcher supplies, passing the node to it as the "node"
 * argument. It also keeps the node in the saved state, so a recreated activity still has it.
 */
package com.zalsatix.eventbrowser.chat;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;

/**
 * Shows a chat (extra "node", a Chat node) on its own screen.
 */
public class ChatActivity extends IliActivity {

    private static final String TAG = "ChatActivity";
    private static final String CHAT_FRAGMENT_TAG = "CHAT_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setToolbar(toolbar, getString(R.string.chat_tab_title));
        super.styleActionBar();

        // initNode is given the saved state, which on recreation holds the node saved under
        // INTENT_NODE below.
        super.initNode(savedInstanceState);
        // Without a node there is nothing to show, so the screen closes and no fragment is added.
        if (node == null) {
            finish();
            return;
        }

        // After recreation the fragment manager has already restored the tagged fragment, so a
        // second one is added only when none exists.
        if (getSupportFragmentManager().findFragmentByTag(CHAT_FRAGMENT_TAG) == null) {
            ChatFragment chatFragment = IliApplication.getInstance().getDispatcher().getChatFragmentInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("node", node);
            chatFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chat_container, chatFragment, CHAT_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets initNode find the same node when the activity is recreated.
        outState.putSerializable(INTENT_NODE, node);
    }
}
