/*
 * Builds the diary screen where the user reads and edits the temperature, start and end times and
 * weather of the shared Diary.constructionDiaryReport. Every handler writes straight into that
 * shared report, so each change is stored as soon as it is made, with no separate save step.
 * Temperature is shown on a seek bar and a number picker whose positions are offset by 30 from the
 * stored degrees. Times are changed by turning the stored unix time into a date string, adding the
 * picked hour and minute, and parsing it back. Weather is an index from 0 to 5, or -1 for none,
 * which the setweather lambda uses to swap icons and label colours before checkIconStatus is
 * called on the Diary activity.
 */
package at.ralravex.handycubes.diary

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatSeekBar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.getStringDateTimeFromUnix
import at.ralravex.handycubes.utils.getformateddate
import at.ralravex.handycubes.utils.getformatedtime
import at.ralravex.handycubes.utils.getUnixFromString
import at.ralravex.handycubes.utils.getStringDateFromUnix
import at.ralravex.handycubes.utils.getStringHourFromUnix
import at.ralravex.handycubes.utils.getStringMinuteFromUnix

class Information : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)

        val info = inflater.inflate(R.layout.diary_information, container, false)
        info.findViewById<TextView>(R.id.temperatur).text = Diary.constructionDiaryReport.temperature.toString()
        // Progress 0..70 stands for -30..40 degrees, so a stored temperature of 20 becomes
        // progress 50.
        info.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).max = 70
        info.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).progress = Diary.constructionDiaryReport.temperature + 30

        // SeekBar.min exists only from API 26. On older devices the minimum is already 0, so the
        // offset of 30 holds on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            info.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).min = 0
        }

        // The two-argument setProgress without animation needs API 24. Older devices keep the
        // plain progress value set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            info.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).setProgress(
                    Diary.constructionDiaryReport.temperature + 30, false)
        }

        info.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so setting the progress from code also runs this. For
                // example, the picker dialog's setProgress writes the same value into the label
                // and the report again. Progress 0 shows "-30 C°".
                info.findViewById<TextView>(R.id.temperatur).text = (progress - 30).toString() + " C°"
                Diary.constructionDiaryReport.temperature = progress - 30
            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekbar: SeekBar?) {
            }

        })

        info.findViewById<TextView>(R.id.temperatur).setOnClickListener {
            // Index i is labelled i - 30, so the 70 entries read -30 through 39, and the picker
            // value maps back to degrees the same way as the seek bar.
            val a = Array(70) { (it - 30).toString() }
            val picker = NumberPicker(this.context)
            picker.maxValue = a.size - 1
            picker.minValue = 0
            picker.displayedValues = a
            picker.value = Diary.constructionDiaryReport.temperature + 30
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // values are picked by scrolling instead of typing.
            picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            val builder = AlertDialog.Builder(this.context)
            builder.setView(picker)
            builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    // A picker value of 55 gives a label of "25 C°" and stores 25.
                    info.findViewById<TextView>(R.id.temperatur).text = (picker.value - 30).toString() + " C°"
                    Diary.constructionDiaryReport.temperature = picker.value - 30
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        info.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).min = 0
                    }
                    // Moving the seek bar keeps it in step with the picked value. Its change
                    // listener then writes the same temperature again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        info.findViewById<AppCompatSeekBar>(R.id.temperatur_seekbar).setProgress(
                                Diary.constructionDiaryReport.temperature + 30, false)
                    }
                }
            })
            // AlertDialog.getButton returns null until the dialog has been created, so the OK
            // button is recoloured only after show().
            val dialog = builder.create()
            dialog.show()
            (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(Color.rgb(82, 177, 220))
        }

        // The date and both times are read from the stored unix timestamps through the date-string
        // helpers. The end time is read from its own timestamp, not from the start date.
        info.findViewById<TextView>(R.id.info_date).text = getformateddate(getStringDateTimeFromUnix(Diary.constructionDiaryReport.startTime))
        info.findViewById<TextView>(R.id.info_beginn).text = getformatedtime(getStringDateTimeFromUnix(Diary.constructionDiaryReport.startTime))
        info.findViewById<TextView>(R.id.info_ende).text = getformatedtime(getStringDateTimeFromUnix(Diary.constructionDiaryReport.endTime))

        info.findViewById<TextView>(R.id.info_beginn).setOnClickListener {
            // The picker opens at the stored hour and minute, parsed from helper strings, in
            // 24-hour mode because of the final true argument.
            TimePickerDialog(this.activity, TimePickerDialog.THEME_HOLO_LIGHT,
                    TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        val h = if (hourOfDay < 10) "0$hourOfDay" else hourOfDay.toString()
                        // Pads single digits so that 9:05 becomes "09:05" rather than "9:5". The
                        // rebuilt string below depends on this two-digit form.
                        val m = if (minute < 10) "0$minute" else minute.toString()
                        info.findViewById<TextView>(R.id.info_beginn).text = "$h:$m"
                        // Keeps the date part of the current startTime, adds "_HH:mm:00" and
                        // parses the result back to unix time, so the seconds are always reset to
                        // 0.
                        Diary.constructionDiaryReport.startTime = getUnixFromString(getStringDateFromUnix(Diary.constructionDiaryReport.startTime) + "_$h:$m:00")
                    },
                    Integer.parseInt(getStringHourFromUnix(Diary.constructionDiaryReport.startTime)),
                    Integer.parseInt(getStringMinuteFromUnix(Diary.constructionDiaryReport.startTime)), true).show()
        }

        // Works the same way as the start-time handler, but on endTime. The end keeps its own
        // date, which may differ from the start date.
        info.findViewById<TextView>(R.id.info_ende).setOnClickListener {
            TimePickerDialog(this.activity, TimePickerDialog.THEME_HOLO_LIGHT,
                    TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        val h = if (hourOfDay < 10) "0$hourOfDay" else hourOfDay.toString()
                        val m = if (minute < 10) "0$minute" else minute.toString()
                        info.findViewById<TextView>(R.id.info_ende).text = "$h:$m"
                        Diary.constructionDiaryReport.endTime = getUnixFromString(getStringDateFromUnix(Diary.constructionDiaryReport.endTime) + "_$h:$m:00")
                    },
                    Integer.parseInt(getStringHourFromUnix(Diary.constructionDiaryReport.endTime)),
                    Integer.parseInt(getStringMinuteFromUnix(Diary.constructionDiaryReport.endTime)), true).show()
        }


        // c is 1-based (1..6) and stored weather is 0-based. If c differs from the stored choice,
        // the clicked icon i gets the given black drawable and label c turns black. Then the
        // previously stored choice gets its blue drawable and a blue label. When the stored value
        // is -1, weather + 1 is 0 and matches no branch, so only the new choice is painted.
        // Picking the same choice again changes nothing on screen. In every case the report ends
        // up holding c - 1.
        val setweather = { i: ImageView, draw: Int, c: Int ->
            if (Diary.constructionDiaryReport.weather + 1 != c) {

                i.setImageResource(draw)

                when (c) {
                    1 -> info.findViewById<TextView>(R.id.Sonne).setTextColor(Color.BLACK)
                    2 -> info.findViewById<TextView>(R.id.Wolkig).setTextColor(Color.BLACK)
                    3 -> info.findViewById<TextView>(R.id.Bewölkt).setTextColor(Color.BLACK)
                    4 -> info.findViewById<TextView>(R.id.Regen).setTextColor(Color.BLACK)
                    5 -> info.findViewById<TextView>(R.id.Gewitter).setTextColor(Color.BLACK)
                    6 -> info.findViewById<TextView>(R.id.Schnee).setTextColor(Color.BLACK)
                }

                when (Diary.constructionDiaryReport.weather + 1) {
                    1 -> {
                        info.findViewById<AppCompatImageView>(R.id.wetter1).setImageResource(R.drawable.w_sun_blue)
                        info.findViewById<TextView>(R.id.Sonne).setTextColor(Color.rgb(83, 151, 219))
                    }
                    2 -> {
                        info.findViewById<AppCompatImageView>(R.id.wetter2).setImageResource(R.drawable.w_cloudyday_blue)
                        info.findViewById<TextView>(R.id.Wolkig).setTextColor(Color.rgb(83, 151, 219))
                    }
                    3 -> {
                        info.findViewById<AppCompatImageView>(R.id.wetter3).setImageResource(R.drawable.w_cloudy_blue)
                        info.findViewById<TextView>(R.id.Bewölkt).setTextColor(Color.rgb(83, 151, 219))
                    }
                    4 -> {
                        info.findViewById<AppCompatImageView>(R.id.wetter4).setImageResource(R.drawable.w_rain_blue)
                        info.findViewById<TextView>(R.id.Regen).setTextColor(Color.rgb(83, 151, 219))
                    }
                    5 -> {
                        info.findViewById<AppCompatImageView>(R.id.wetter5).setImageResource(R.drawable.w_storm_blue)
                        info.findViewById<TextView>(R.id.Gewitter).setTextColor(Color.rgb(83, 151, 219))
                    }
                    6 -> {
                        info.findViewById<AppCompatImageView>(R.id.wetter6).setImageResource(R.drawable.w_snow_blue)
                        info.findViewById<TextView>(R.id.Schnee).setTextColor(Color.rgb(83, 151, 219))
                    }
                }
            }

            Diary.constructionDiaryReport.weather = c - 1
        }

        // The order matches drawablelist and the 1..6 numbering of setweather, so index c - 1
        // pairs each icon view with its black drawable.
        val weatherlist = arrayOf(
                info.findViewById<AppCompatImageView>(R.id.wetter1),
                info.findViewById<AppCompatImageView>(R.id.wetter2),
                info.findViewById<AppCompatImageView>(R.id.wetter3),
                info.findViewById<AppCompatImageView>(R.id.wetter4),
                info.findViewById<AppCompatImageView>(R.id.wetter5),
                info.findViewById<AppCompatImageView>(R.id.wetter6))

        val drawablelist = arrayOf(R.drawable.w_sun_black, R.drawable.w_cloudyday_black, R.drawable.w_cloudy_black,
                R.drawable.w_rain_black, R.drawable.w_storm_black, R.drawable.w_snow_black)

        // Restores a saved choice when the view is built. With weather 3, c is 4. The stored value
        // is cleared to -1 first, so setweather sees no earlier choice and only paints wetter4
        // with w_rain_black, then stores 3 again.
        if (Diary.constructionDiaryReport.weather > -1) {
            (this.activity as Diary).checkIconStatus()
            val c = Diary.constructionDiaryReport.weather + 1
            Diary.constructionDiaryReport.weather = -1
            setweather(weatherlist[c - 1], drawablelist[c - 1], c)
        }

        // Each of the six handlers repaints through setweather, stores its 0-based index and only
        // then calls checkIconStatus, so that call sees the new value. this.view is the layout
        // returned below, which is set once onCreateView has finished and before any click can
        // happen.
        info.findViewById<AppCompatImageView>(R.id.wetter1).setOnClickListener {
            setweather(this.view!!.findViewById<AppCompatImageView>(R.id.wetter1), R.drawable.w_sun_black, 1)
            Diary.constructionDiaryReport.weather = 0
            (this.activity as Diary).checkIconStatus() }
        info.findViewById<AppCompatImageView>(R.id.wetter2).setOnClickListener {
            setweather(this.view!!.findViewById<AppCompatImageView>(R.id.wetter2), R.drawable.w_cloudyday_black, 2)
            Diary.constructionDiaryReport.weather = 1
            (this.activity as Diary).checkIconStatus() }
        info.findViewById<AppCompatImageView>(R.id.wetter3).setOnClickListener {
            setweather(this.view!!.findViewById<AppCompatImageView>(R.id.wetter3), R.drawable.w_cloudy_black, 3)
            Diary.constructionDiaryReport.weather = 2
            (this.activity as Diary).checkIconStatus() }
        info.findViewById<AppCompatImageView>(R.id.wetter4).setOnClickListener {
            setweather(this.view!!.findViewById<AppCompatImageView>(R.id.wetter4), R.drawable.w_rain_black, 4)
            Diary.constructionDiaryReport.weather = 3
            (this.activity as Diary).checkIconStatus() }
        info.findViewById<AppCompatImageView>(R.id.wetter5).setOnClickListener {
            setweather(this.view!!.findViewById<AppCompatImageView>(R.id.wetter5), R.drawable.w_storm_black, 5)
            Diary.constructionDiaryReport.weather = 4
            (this.activity as Diary).checkIconStatus() }
        info.findViewById<AppCompatImageView>(R.id.wetter6).setOnClickListener {
            setweather(this.view!!.findViewById<AppCompatImageView>(R.id.wetter6), R.drawable.w_snow_black, 6)
            Diary.constructionDiaryReport.weather = 5
            (this.activity as Diary).checkIconStatus() }


        // The fragment keeps this inflated view. The click handlers above reach it again through
        // this.view.
        return info
    }
}
