/*
 * Builds the activity's screen in code and registers each view with the app's shared React context
 * under the tag JS uses for it, so that module calls naming a tag can find the view. onCreate must
 * run before any such call. onResume hands the context this activity every time the activity comes
 * to the front.
 */
package com.evdevel.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import stubs.react.HostReactContext;

/**
 * The host app's activity, with the views that the JS app would have rendered: a card number, a
 * buy button and a web page, each with the React tag that JS knows it by (odd tags: the legacy
 * renderer; even: Fabric).
 */
public class HostActivity extends Activity {
    public static final int CARD_TAG = 3;
    public static final int BUY_TAG = 5;
    public static final int WEB_TAG = 8;
    public TextView card;
    public Button buy;
    public FrameLayout web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        card = new TextView(this);
        card.setText("4111 1111 1111 1111");
        buy = new Button(this);
        buy.setText("Buy");
        web = new FrameLayout(this);
        // The tag goes to the FrameLayout that holds the WebView, not to the WebView itself.
        web.addView(new WebView(this));
        root.addView(card);
        root.addView(buy);
        root.addView(web);
        setContentView(root);
        // Android runs HostApplication.onCreate before it creates any activity, so the context
        // already exists here.
        HostReactContext host = ((HostApplication) getApplication()).reactContext;
        host.registerView(CARD_TAG, card);
        host.registerView(BUY_TAG, buy);
        host.registerView(WEB_TAG, web);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((HostApplication) getApplication()).reactContext.setCurrentActivity(this);
    }
}
