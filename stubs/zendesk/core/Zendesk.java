package zendesk.core;

/**
 * Stand-in for the Zendesk core SDK: it keeps the identity support requests would be sent as.
 */
public enum Zendesk {
    INSTANCE;

    private Identity mIdentity;

    public synchronized void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    public synchronized Identity getIdentity() {
        return mIdentity;
    }
}
