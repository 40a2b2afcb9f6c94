// Stand-in for Flutter's MethodCodec (the engine is not served); codecs are only passed through.
package io.flutter.plugin.common;

public interface MethodCodec {
}
