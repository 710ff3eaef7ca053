/*
 * Holds a key and a value as one row of the SETTINGS table used by SettingsRepository.
 */
package at.ralravex.handycubes

class Settings(val Key: String, val Value: String)
