/*
 * Keeps the locally stored transmitters in an ObjectBox box and wraps the first one in a
 * TransmitterModel with its controller. defaultModel re-reads the box on every access and builds a
 * new model only when the stored row differs. updateModel and the controller write back on the IO
 * dispatcher.
 */
package com.zenlator.cgms.manager

import com.rxlife.coroutine.RxLifeScope
import com.zenlator.cgms.CgmsApplication
import com.zenlator.cgms.entity.objectbox.TransmitterEntity
import com.zenlator.cgms.util.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TransmitterManager private constructor() {
    /**
     * Cached wrapper, reused while its entity equals the first stored row.
     */
    private var model: TransmitterModel? = null

    /** The first transmitter in the box; one model while the box holds the same data for it. */
    val defaultModel: TransmitterModel?
        get() {
            val first = box().all.firstOrNull()
            // Data-class equality compares all fields, so any stored change gives a new model and
            // controller; an empty box sets the cache to null.
            if (model?.entity != first) model = first?.let { TransmitterModel(it) }
            return model
        }

    suspend fun updateModel(model: TransmitterModel) = withContext(Dispatchers.IO) { box().put(model.entity) }

    companion object {
        private val instance = TransmitterManager()

        fun instance() = instance

        /**
         * Needs CgmsApplication.onCreate to have built boxStore.
         */
        fun box() = CgmsApplication.boxStore.boxFor(TransmitterEntity::class.java)
    }
}

class TransmitterModel(val entity: TransmitterEntity) {
    /**
     * One controller per model, sharing the same entity object.
     */
    val controller = TransmitterController(entity)

    val deviceID: String?
        get() = entity.deviceId

    /** Whole minutes since the last glucose reading; null without one. */
    val minutesAgo: Long?
        get() = entity.lastGlucoseTime?.let { (System.currentTimeMillis() - it) / 60_000 }
}

class TransmitterController(private val entity: TransmitterEntity) {
    fun getDefaultParamData() {
        RxLifeScope().launch {
            // The reply is parsed as TransmitterEntity records and only expirationTime is taken
            // from the first; an empty list leaves the row alone.
            val param = HttpUtils.get("device/param?deviceSn=${entity.deviceSn}", TransmitterEntity::class.java).records.firstOrNull() ?: return@launch
            entity.expirationTime = param.expirationTime
            // entity is the model's own object, so the cached model already shows the new value.
            // The put makes the stored row match, so defaultModel keeps that model.
            withContext(Dispatchers.IO) { TransmitterManager.box().put(entity) }
        }
    }
}
