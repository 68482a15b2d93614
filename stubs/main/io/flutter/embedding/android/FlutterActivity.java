// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterActivity (Flutter is not
// served): the Activity that hosts the Flutter user interface; here it shows an empty view.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an empty view; Flutter's activity starts an engine here.
        setContentView(new FrameLayout(this));
    }
}
