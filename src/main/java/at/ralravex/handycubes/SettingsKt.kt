/*
 * Gives Kotlin and Java callers three ways to reach the same SettingsRepository singleton through
 * the application context. The JvmName annotations fix the names Java sees.
 */
@file:JvmName("SettingsKt")

package at.ralravex.handycubes

import android.content.Context

fun Context.getSettingsRepository(): SettingsRepository = SettingsRepository.getInstance(applicationContext)

@get:JvmName("settingsRepository")
val Context.settingsRepository: SettingsRepository get() = getSettingsRepository()

@JvmName("settingsRepositoryOf")
fun getSettingsRepository(ctx: Context): SettingsRepository = ctx.getSettingsRepository()
