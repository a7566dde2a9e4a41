package com.pelvarel.vpn.common.util

import android.content.Intent
import com.pelvarel.vpn.common.Global
import kotlin.reflect.KClass

/** An explicit intent for the component class [this] in the application's package. */
val KClass<*>.intent: Intent
    @JvmName("intentOf") get() = Intent(Global.application, this.java)

fun getIntent(kClass: KClass<*>): Intent = kClass.intent
