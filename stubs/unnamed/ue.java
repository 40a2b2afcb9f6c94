// Stand-in for an unidentified Flutter plugin (Flutter plugins are not served): the headless engine only registers it.
package unnamed;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class ue implements FlutterPlugin {
}
