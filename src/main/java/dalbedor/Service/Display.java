/*
 * Display wraps a Hud that shares the service's TransportManager: Hud reads the global connection
 * status and the hud setting from ServiceState and forwards test text through
 * TransportManager.sendCommand to the active transport.
 */
package dalbedor.Service;

import dalbedor.Service.ServiceState.Status;

/** What the device shows; hud is its head-up display. */
public class Display {
    public final Hud hud;

    Display(TransportManager transportManager) {
        hud = new Hud(transportManager);
    }

    public static class Hud {
        private final TransportManager transportManager;

        Hud(TransportManager transportManager) {
            this.transportManager = transportManager;
        }

        /** enable when a transport is connected, notAvailable otherwise. */
        public Status enable() {
            return ServiceState.status == Status.connected ? Status.enable : Status.notAvailable;
        }

        /** Sends the text to the device while the hud setting is enable. */
        public Status sendTestMessage(String text) {
            // settings holds Status ordinals indexed by SettingIndex ordinal; any value other than
            // enable, including one never set, makes the send answer disable.
            if (ServiceState.settings[ServiceState.SettingIndex.hud.ordinal()] != Status.enable.ordinal()) {
                return Status.disable;
            }
            return transportManager.sendCommand(text);
        }
    }
}
