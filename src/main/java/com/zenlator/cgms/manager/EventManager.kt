/*
 * Caches the server's event list in one shared instance. load replaces the list wholesale, and a
 * failed load throws to the caller and leaves the old list in place.
 */
package com.zenlator.cgms.manager

import com.google.gson.JsonObject
import com.zenlator.cgms.util.HttpUtils

class EventManager private constructor() {
    var events: List<JsonObject> = emptyList()

    suspend fun load() {
        events = HttpUtils.get("event/list", JsonObject::class.java).records
    }

    companion object {
        private val instance = EventManager()

        fun instance() = instance
    }
}
