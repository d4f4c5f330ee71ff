/*
 * One of MainActivity's channels: mode 0 is the security channel, any other the media channel.
 */
package unnamed;

import top.dorridor.mhat.MainActivity;

public final class ChannelHandler implements MethodCallHandler {
    public final MainActivity activity;
    public final int mode;

    public ChannelHandler(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        if (mode == 0) {
            MainActivity.handleSecurityCall(activity, call, result);
        } else {
            MainActivity.handleMediaCall(activity, call, result);
        }
    }
}
