// Stand-in for Flutter's loader (the engine is not served): there is no app bundle to find.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
