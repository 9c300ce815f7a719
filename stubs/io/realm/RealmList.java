// Stand-in for Realm (whose native library runs on Android only, not on the JVM): the list type of
// model fields, a plain ArrayList. Realm.delete takes deleted objects out of every stored list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
