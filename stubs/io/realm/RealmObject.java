package io.realm;

/**
 * Stand-in for Realm's base class of stored model classes (see {@link Realm}). A model needs a
 * no-argument constructor, so that the database can make its own copies.
 */
public abstract class RealmObject {
}
