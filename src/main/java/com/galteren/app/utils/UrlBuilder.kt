/*
 * Holds a base URL and a map of query parameters, and rebuilds the URL from them. setUrl must be
 * called first; until then appendParam ignores its input and build returns null.
 */
package com.galteren.app.utils

import android.net.Uri
import com.galteren.app.Utils

class UrlBuilder {
  private var url = ""
  private val queryParams = HashMap<String, String>()

  fun appendParam(key: String, value: String): UrlBuilder {
    if (url.isEmpty()) {
      return this
    }

    queryParams[key] = value
    return this
  }

  fun build(): String? {
    if (url.isEmpty()) {
      return null
    }

    with(Uri.parse(url).buildUpon()) {
      // The parsed query is dropped, so each key in the map appears once. Keys come out in HashMap
      // order.
      clearQuery()

      queryParams.forEach { (key, value) ->
        appendQueryParameter(key, value)
      }

      return toString()
    }
  }

  fun setUrl(url: String): UrlBuilder {
    val uri = Uri.parse(url)
    this.url = url.split("\\?")[0]

    uri.queryParameterNames.forEach {
      when (it) {
        "theme" -> {
          // An incoming theme value is discarded and replaced according to Utils.usingTheme.
          val theme = when (Utils.usingTheme) {
            42 -> "light"
            else -> "dark"
          }
          queryParams[it] = theme
        }
        else -> queryParams[it] = uri.getQueryParameter(it) ?: return@forEach
      }
    }

    return this
  }

  companion object
}
