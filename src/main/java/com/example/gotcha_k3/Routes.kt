/*
 * Holds the navigation route patterns registered in the NavHost, plus builders that fill them with
 * concrete values for navigate calls.
 */
package com.example.gotcha_k3

object Routes {
    const val SPACES = "spaces"
    const val ALL_SPACES = "allSpaces"
    const val ITEMS = "items"
    const val SEARCH = "search"
    const val SETTINGS = "settings"
    const val LOCAL_BACKUP = "localBackup"
    const val CREATE_SPACE = "createSpace"
    const val EDIT_SPACE = "editSpace/{spaceId}"
    const val SPACE_DETAIL = "spaceDetail/{spaceId}"
    const val CREATE_ITEM = "createItem?itemId={itemId}&pinId={pinId}"

    fun spaceDetail(id: String) = "spaceDetail/$id"
    fun editSpace(id: String) = "editSpace/$id"
    /**
     * Adds only non-null parameters, e.g. createItem(pinId = "p1") gives "createItem?pinId=p1" and
     * createItem() gives "createItem"; NavHost defaults cover the rest.
     */
    fun createItem(itemId: String? = null, pinId: String? = null): String {
        val params = mutableListOf<String>()
        itemId?.let { params.add("itemId=$it") }
        pinId?.let { params.add("pinId=$it") }
        return if (params.isEmpty()) "createItem" else "createItem?${params.joinToString("&")}"
    }
}
