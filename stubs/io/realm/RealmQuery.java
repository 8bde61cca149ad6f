package io.realm;

/**
 * Stand-in for a Realm query; only "all objects of the class" is asked (see {@link Realm}).
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm mRealm;
    private final Class<E> mClass;

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRealm.all(mClass));
    }
}
