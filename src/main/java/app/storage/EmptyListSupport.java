/*
 * Gives storage DAO subclasses a shared, immutable empty list through one static helper.
 */
package app.storage;

import java.util.Collections;
import java.util.List;

public abstract class EmptyListSupport implements StorageDao {
    public static List emptyList() {
        return Collections.emptyList();
    }
}
