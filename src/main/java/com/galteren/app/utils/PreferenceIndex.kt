/*
 * Builds a keyword search over a preference tree stored as YAML. build reads the configured asset
 * and then calls load, which decodes the text into the node tree. search walks that tree depth
 * first and returns matching entries, each with its ancestor items and their titles joined by " >
 * ". Any decoding failure, including missing text, is printed and leaves the root null, so search
 * returns an empty list.
 */
package com.galteren.app.utils

import android.content.Context
import android.util.SparseArray
import com.charleskorn.kaml.Yaml
import com.galteren.app.adapter.PreferenceAdapter.PreferenceItem
import com.galteren.app.obj.YamlPreferenceNode

class PreferenceIndex {

    private var context: Context? = null
    private var path: String? = null
    private var content: String? = null
    private var root: YamlPreferenceNode? = null

    private val nodeCache = SparseArray<Any>()

    fun search(keyword: String): List<PreferenceItem> {
        val root = root ?: return emptyList()

        val result = ArrayList<PreferenceItem>()
        // The root gets a parent item with an empty title, so every breadcrumb list begins with
        // it; the reduce below skips that empty title when joining.
        return collectMatches(keyword, root, PreferenceItem(0, "", "",
                ArrayList<PreferenceItem>()), result)
    }

    fun load() {
        try {
            root = Yaml.default.decodeFromString(YamlPreferenceNode.serializer(), content!!)
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun collectMatches(search: String, node: YamlPreferenceNode, parent: PreferenceItem?, result: ArrayList<PreferenceItem>): ArrayList<PreferenceItem> {
        for (subNode in node.preference!!) {
            val breadcrumbList = parent?.path
            val breadcrumbs = ArrayList<PreferenceItem>().apply {
                if (parent != null && breadcrumbList != null) {
                    addAll(breadcrumbList.filterIsInstance<PreferenceItem>())
                    add(parent)
                }
            }
            // E.g. titles "", "General", "Display" join to "General > Display", while a top-level
            // entry joins to the empty string.
            val item = PreferenceItem(subNode.id, subNode.title, breadcrumbs.map { it.title }.reduceOrNull {
                c, item -> if (c.isEmpty()) item else "$c > $item"
            }, breadcrumbs)
            // Matching ignores case, and only entries with an id above 100 are returned, while
            // every child list is still walked.
            if (subNode.title.contains(search, true) && subNode.id > 100) {
                result += item
            }
            if (subNode.preference != null) {
                collectMatches(search, subNode, item, result)
            }
        }
        return result
    }


    class PreferenceIndexBuilder() {

        private var context: Context? = null
        private var path: String? = null
        private var source = SourceType.Asset

        fun build(): PreferenceIndex {
            return PreferenceIndex().apply {
                context = this@PreferenceIndexBuilder.context
                path = this@PreferenceIndexBuilder.path
                // Calling build before configure leaves context null, so no asset is read, content
                // stays null and load fails into an empty index.
                when(source) {
                    SourceType.Asset -> {
                        content = context?.assets?.open(path!!)?.bufferedReader()?.use {
                            it.readText()
                        }
                    }
                    else -> Unit
                }
                load()
            }
        }

        fun configure(context: Context, path: String): PreferenceIndexBuilder {
            this.context = context
            this.path = path
            source = SourceType.Asset
            return this
        }

        private enum class SourceType {
            Asset,
            External
        }
    }
}
