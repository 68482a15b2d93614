package se.zalvanix.unified;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The launcher activity: the Flutter user interface, which notifications and the call screen open.
 */
public class MainActivity extends FlutterActivity {
}
