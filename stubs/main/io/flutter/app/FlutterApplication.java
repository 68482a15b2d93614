// Stand-in for the Flutter engine's io.flutter.app.FlutterApplication (Flutter is not served):
// the Application the app's own AppApplication extends; the engine itself is not run here.
package io.flutter.app;

import android.app.Application;

/**
 * Empty, unlike Flutter's, whose onCreate starts loading the engine.
 */
public class FlutterApplication extends Application {
}
