package zendesk.support;

import zendesk.core.Zendesk;

/**
 * Stand-in for the Zendesk Support SDK: it keeps the core SDK it was set up with.
 */
public enum Support {
    INSTANCE;

    private Zendesk mZendesk;

    public synchronized void init(Zendesk zendesk) {
        mZendesk = zendesk;
    }
}
