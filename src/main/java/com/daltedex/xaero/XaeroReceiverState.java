/*
 * Holds one channel's last received text with its dimension, whether the signal is powered, and
 * the last reception version processed. Polls that bring no new version are ignored, and a changed
 * flag reports when content or power actually moved.
 */
package com.daltedex.xaero;

import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;

import net.minecraft.resources.ResourceLocation;

public final class XaeroReceiverState {
    /**
     * -1 means nothing has been processed yet. deactivate resets to it so that the next accept
     * reads the reception again.
     */
    private long version = -1;
    private XaeroReceiverContent content = XaeroReceiverContent.EMPTY;
    private boolean active;

    public String value() {
        return content.value();
    }

    public XaeroReceiverContent content() {
        return content;
    }

    public boolean active() {
        return active;
    }

    public void deactivate() {
        version = -1;
        active = false;
    }

    public void restore(XaeroReceiverContent content) {
        this.content = content;
        deactivate();
    }

    public void clear() {
        restore(XaeroReceiverContent.EMPTY);
    }

    /**
     * Tags any new text with the dimension already stored.
     */
    public boolean accept(ChannelReception reception) {
        return accept(reception, content.dimension());
    }

    /**
     * An unchanged version returns false at once. With no payload the previous content, including
     * its dimension, is kept. The result is true when the content or the powered state changed.
     */
    public boolean accept(ChannelReception reception, ResourceLocation dimension) {
        if (version == reception.changeVersion()) {
            return false;
        }
        version = reception.changeVersion();
        XaeroReceiverContent next = reception.value()
                .map(payload -> new XaeroReceiverContent(dimension,
                        ChannelValue.asText(payload.value())))
                .orElse(content);
        boolean changed = !next.equals(content) || active != reception.powered();
        content = next;
        active = reception.powered();
        return changed;
    }
}
