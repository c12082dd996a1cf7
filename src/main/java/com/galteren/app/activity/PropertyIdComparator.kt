/*
 * Orders property alerts by ascending id, comparing the two ids with compareValues.
 */
package com.galteren.app.activity

import com.galteren.app.obj.json.PropertyAlert

class PropertyIdComparator : java.util.Comparator<PropertyAlert> {
    override fun compare(o1: PropertyAlert, o2: PropertyAlert): Int {
        val id1 = o1.id
        val id2 = o2.id
        return compareValues(id1, id2)
    }
}
