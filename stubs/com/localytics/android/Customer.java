/*
 * Builder fields start null, and build copies them into a Customer that cannot change afterwards,
 * so any field left unset stays null.
 */
package com.localytics.android;

/**
 * Stand-in for Localytics' customer record: id, e-mail and first name (see {@link Localytics}).
 */
public final class Customer {

    private final String mCustomerId;
    private final String mEmailAddress;
    private final String mFirstName;

    private Customer(Builder builder) {
        mCustomerId = builder.mCustomerId;
        mEmailAddress = builder.mEmailAddress;
        mFirstName = builder.mFirstName;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public static class Builder {
        private String mCustomerId;
        private String mEmailAddress;
        private String mFirstName;

        public Builder setCustomerId(String customerId) {
            mCustomerId = customerId;
            return this;
        }

        public Builder setEmailAddress(String emailAddress) {
            mEmailAddress = emailAddress;
            return this;
        }

        public Builder setFirstName(String firstName) {
            mFirstName = firstName;
            return this;
        }

        public Customer build() {
            return new Customer(this);
        }
    }
}
