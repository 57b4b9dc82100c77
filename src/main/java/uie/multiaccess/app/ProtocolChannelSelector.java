/*
 * Maps each transport protocol to the channels it may use, read from two pipe-separated manifest
 * meta-data lists. The constructor reads both lists through MetaDataReader, so MetaDataReader.init
 * must have run before an instance is built. onSelectChannelsForProtocol then returns a set built
 * from the list for MQTT or RTSP.
 */
package uie.multiaccess.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProtocolChannelSelector implements UMAProjectorService.ChannelSelector {

    private List<UMAProjectorService.Channel> mqttChannels = new ArrayList<>();
    private List<UMAProjectorService.Channel> rtspChannels = new ArrayList<>();

    public ProtocolChannelSelector() {

        MetaDataReader reader = MetaDataReader.getInstance();

        // split takes a regex, so the pipe is escaped. Tokens are matched exactly and
        // case-sensitively, and unknown ones are dropped: "USB|BT|LTE" yields USB and Bluetooth.
        String[] channels = reader.getString("uie.multiaccess.mqtt.CHANNELS",
                "USB|WI-FI|SPP")
                .split("\\|");
        for (String channel: channels) {
            if (channel.contentEquals("USB"))
                mqttChannels.add(UMAProjectorService.Channel.CHANNEL_USB);
            else if (channel.contentEquals("WI-FI"))
                mqttChannels.add(UMAProjectorService.Channel.CHANNEL_WIFI);
            else if (channel.contentEquals("BT"))
                mqttChannels.add(UMAProjectorService.Channel.CHANNEL_BLUETOOTH);
        }

        // The RTSP list is parsed the same way; without this meta-data key it falls back to USB
        // and Wi-Fi.
        channels = reader.getString("uie.multiaccess.rtsp.CHANNELS",
                "USB|WI-FI")
                .split("\\|");

        for (String channel: channels) {
            if (channel.contentEquals("USB"))
                rtspChannels.add(UMAProjectorService.Channel.CHANNEL_USB);
            else if (channel.contentEquals("WI-FI"))
                rtspChannels.add(UMAProjectorService.Channel.CHANNEL_WIFI);
            else if (channel.contentEquals("BT"))
                rtspChannels.add(UMAProjectorService.Channel.CHANNEL_BLUETOOTH);
        }
    }

    @Override
    public Set<UMAProjectorService.Channel> onSelectChannelsForProtocol(UMAProjectorService.Protocol protocol) {
        // Any protocol other than MQTT or RTSP leaves this null, and null is returned.
        Set<UMAProjectorService.Channel> channels = null;

        switch (protocol)
        {
            case PROTOCOL_MQTT:
                // Each call builds a new HashSet, so callers can change it without affecting the
                // stored list. Repeated tokens such as "USB|USB" collapse into one entry.
                channels = new HashSet<>(mqttChannels);
                break;

            case PROTOCOL_RTSP:
                channels = new HashSet<>(rtspChannels);
                break;

        }
        return channels;
    }
}
