package com.zenlator.cgms.manager

import com.rxlife.coroutine.RxLifeScope
import com.zenlator.cgms.CgmsApplication
import com.zenlator.cgms.entity.objectbox.TransmitterEntity
import com.zenlator.cgms.util.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The transmitters stored in ObjectBox; the default one is the one last updated, else the first. */
class TransmitterManager private constructor() {
    private var defaultId = 0L

    val defaultModel: TransmitterModel?
        get() = box().all.let { all -> all.firstOrNull { it.id == defaultId } ?: all.firstOrNull() }
            ?.let { TransmitterModel(it) }

    suspend fun updateModel(model: TransmitterModel) = withContext(Dispatchers.IO) {
        defaultId = box().put(model.entity)
    }

    companion object {
        private val instance = TransmitterManager()

        fun instance() = instance

        fun box() = CgmsApplication.boxStore.boxFor(TransmitterEntity::class.java)
    }
}

class TransmitterModel(val entity: TransmitterEntity) {
    val controller = TransmitterController(this)

    val deviceID: String?
        get() = entity.deviceId

    /** Whole minutes since the last glucose reading; null without one. */
    val minutesAgo: Long?
        get() = entity.lastGlucoseTime?.let { (System.currentTimeMillis() - it) / 60_000 }
}

class TransmitterController(private val model: TransmitterModel) {
    /** Fetches the device's default parameters and stores its expirationTime. */
    fun getDefaultParamData() {
        RxLifeScope().launch {
            val param = HttpUtils.get("device/param?deviceSn=${model.entity.deviceSn}", TransmitterEntity::class.java)
                .records.firstOrNull() ?: return@launch
            model.entity.expirationTime = param.expirationTime
            withContext(Dispatchers.IO) { TransmitterManager.box().put(model.entity) }
        }
    }
}
