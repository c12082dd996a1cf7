/*
 * Top-level holder with a single non-null redirect field of type lih_kg_Redirect.
 */
package com.galteren.app.obj.json

data class lih_kg(val redirect: lih_kg_Redirect)
