/*
 * A stored transmitter row. ObjectBox assigns id on put when it is 0, and TransmitterManager
 * compares rows by data-class equality.
 */
package com.zenlator.cgms.entity.objectbox

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class TransmitterEntity(
    @Id var id: Long = 0,
    var deviceSn: String? = null,
    var deviceId: String? = null,
    var accessId: String? = null,
    var expirationTime: Int = 0,
    var et: Int = 0,
    var lastGlucoseTime: Long? = null,
)
