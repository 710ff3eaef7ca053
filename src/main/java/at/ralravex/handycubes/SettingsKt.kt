@file:JvmName("SettingsKt")

package at.ralravex.handycubes

import android.content.Context

fun Context.getSettingsRepository(): SettingsRepository = SettingsRepository.getInstance(applicationContext)
