/*
 * Serves a plain text view as a Flutter platform view. create builds the view and a per-view
 * channel, and onMethodCall changes the view's text when Dart sends location.
 */
package com.ixmeto.mapview.hanzo_mapview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

class FlutterTextViewController extends PlatformViewFactory implements MethodChannel.MethodCallHandler {
    private final BinaryMessenger mMessenger;

    /**
     * Overwritten by each create, so channel calls change the most recently created view.
     */
    private TextView mTextView;

    FlutterTextViewController(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        mMessenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // For example, id 2 gives "plugins/textview2".
        MethodChannel methodChannel = new MethodChannel(mMessenger, "plugins/textview" + id);
        methodChannel.setMethodCallHandler(this);
        mTextView = new TextView(context);
        mTextView.setText("init");
        // Fixed at 500 by 500 pixels.
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(500, 500));

        return new PlatformView() {
            @Override
            public View getView() {
                return mTextView;
            }
            @Override
            public void dispose() { }
        };
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        final String method = methodCall.method;
        // Only location changes the view, and it always sets the same fixed text; every method
        // name is printed.
        if (method.equals("location")) {
            //位置变更
            mTextView.setText("hello world");

        }
        System.out.println(method);
    }
}
