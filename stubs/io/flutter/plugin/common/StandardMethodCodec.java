// Stand-in for Flutter's StandardMethodCodec (the engine is not served); only passed through.
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
}
