// Stand-in for Realm (whose native library runs on Android only, not on the JVM): base class of the
// stored models. Serializable so the store can be written to its file.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    /** Removes this object from the store, from every stored RealmList and from every link to it. */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
