/*
 * Stand-in for the anti-cheat SDK's callback type: only the members that this project uses.
 */
package com.wellbia.xigncode;

public final class XigncodeClientSystem {
    private XigncodeClientSystem() {}

    public interface Callback {
        void OnHackDetected(int code, String message);

        void OnLog(String message);

        int SendPacket(byte[] packet);
    }
}
