// Stand-in for the Flutter engine's messenger (the engine is not served). Messages pass as
// MethodCall objects with no binary codec: see DartExecutor for the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options);

    /** Installs (or, with null, removes) the platform side's handler of a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the platform side to the Dart side's handler of the channel. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    interface TaskQueue {
    }

    class TaskQueueOptions {
    }
}
