package dev.torbevia.mixin.dbw;

import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.content.PilotControlsBlock;

import edn.stratodonut.drivebywire.wire.MultiChannelWireSource;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes the pilot controls a multi-channel Drive by Wire wire source, with the channels and the
 * channel cycling taken from {@code DriveByWireCompat}.
 */
@Mixin(value = PilotControlsBlock.class, remap = false)
public abstract class PilotControlsWireSourceMixin implements MultiChannelWireSource {

    /**
     * The channel list is shared and not copied.
     */
    @Override
    public List<String> wire$getChannels() {
        return DriveByWireCompat.CHANNEL_NAMES;
    }

    @Override
    public String wire$nextChannel(final String current, final boolean forward) {
        // Choosing the next channel, including wrapping around, is left entirely to
        // DriveByWireCompat.
        return DriveByWireCompat.next(current, forward);
    }
}
