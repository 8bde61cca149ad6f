/*
 * Keeps the builder's name and e-mail as given; either one left unset stays null.
 */
package zendesk.core;

/**
 * Stand-in for Zendesk's anonymous identity: a name and an e-mail, no account (see {@link Zendesk}).
 */
public final class AnonymousIdentity implements Identity {

    private final String mName;
    private final String mEmail;

    private AnonymousIdentity(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public static class Builder {
        private String mName;
        private String mEmail;

        public Builder withNameIdentifier(String name) {
            mName = name;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            mEmail = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(mName, mEmail);
        }
    }
}
