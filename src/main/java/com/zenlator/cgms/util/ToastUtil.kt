package com.zenlator.cgms.util

import android.widget.Toast

object ToastUtil {
    fun show(msg: String?) = Toast.makeText(ContextUtils.context, msg, Toast.LENGTH_SHORT).show()
}
