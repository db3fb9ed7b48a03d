/*
 * Record of one download: ids, URI, name, site, time, size.
 */
package com.rallanex.modelavcisi

data class Dl(val dmId: Long, val uri: String, val name: String, val siteId: String, val time: Long, val size: Long)
