/*
 * Reads and writes string key-value rows in the SETTINGS table through one shared instance,
 * running each query inside database.use. save checks exists first, inserts only a missing key and
 * otherwise updates it, so that path keeps one row per key.
 */
package at.ralravex.handycubes

import android.content.ContentValues
import android.content.Context
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class SettingsRepository(val ctx: Context) {
  /**
   * Maps each selected row to a Settings through its two-string constructor.
   */
  val rowParser = classParser<Settings>()

  companion object {
    private var instance: SettingsRepository? = null

    // Being synchronized, concurrent first calls create one instance; the context passed on later
    // calls is ignored.
    @Synchronized
    fun getInstance(ctx: Context): SettingsRepository {
      if (instance == null) {
        // The application context is kept, so the singleton holds no Activity.
        instance = SettingsRepository(ctx.applicationContext)
      }
      return instance!!
    }
  }

  fun insert(settings: Settings) {
    ctx.database.use {
      insert("SETTINGS", null, getValues(settings))
    }
  }

  fun update(settings: Settings) {
    ctx.database.use {
      // SQLite column names ignore case, so KEY matches the Key column written by getValues.
      update("SETTINGS", getValues(settings), "KEY = ?", arrayOf(settings.Key))
    }
  }

  fun exists(key:String): Boolean {
    return ctx.database.use {
      // Returns true when at least one row has this key.
      select("SETTINGS").whereSimple("Key = ?", key).exec { count > 0 }
    }
  }

  fun getValue(key:String, Default:String):String{
    val setting = ctx.database.use {
      select("SETTINGS").whereSimple("Key = ?", key).exec { parseList(rowParser) }
    }
    return when(setting.isEmpty()){
      true -> Default
      false -> setting.get(0).Value
    }
  }

  fun getValue(key:String, Default:Int):Int{
    val setting = ctx.database.use {
      select("SETTINGS").whereSimple("Key = ?", key).exec { parseList(rowParser) }
    }
    return when(setting.isEmpty()){
      true -> Default
      // toInt throws NumberFormatException on text that is not a whole number; the default covers
      // only a missing key.
      false -> (setting.get(0).Value.toInt())
    }
  }

  fun save(settings: Settings) {
    if(!exists(settings.Key)) insert(settings)
    else update(settings)
  }

  fun getValues(settings: Settings):ContentValues{
    var values = ContentValues()
    values.put("Key", settings.Key)
    values.put("Value", settings.Value)
    return values
  }
}
