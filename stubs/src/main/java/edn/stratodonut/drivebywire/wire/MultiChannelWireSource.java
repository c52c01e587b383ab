// Stand-in for Drive By Wire's MultiChannelWireSource: only what the mod calls.
package edn.stratodonut.drivebywire.wire;

import java.util.List;

/** A block that sends signals on several named channels. */
public interface MultiChannelWireSource {
    List<String> wire$getChannels();

    String wire$nextChannel(String current, boolean forward);
}
