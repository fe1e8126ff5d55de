// Stand-in for the Xiaomi game-center SDK's account of a login.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
    private final long m_uid;
    private final String m_sessionId;

    public MiAccountInfo(long uid, String sessionId) {
        m_uid = uid;
        m_sessionId = sessionId;
    }

    public long getUid() {
        return m_uid;
    }

    public String getSessionId() {
        return m_sessionId;
    }
}
