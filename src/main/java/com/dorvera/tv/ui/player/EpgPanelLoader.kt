/*
 * Fills the EPG popup for the current stream. It fetches the get_simple_data_table listing on the
 * IO dispatcher, then writes the current programme's title, time range, description and progress,
 * the following programme, and up to 20 list rows. Every view write happens after withContext
 * returns, so invoke must run in a coroutine on the main thread. Any exception, including
 * malformed JSON, hides the spinner and shows the error text instead.
 */
package com.dorvera.tv.ui.player

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.dorvera.tv.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class EpgPanelLoader(
    private val serverUrl: String,
    private val username: String,
    private val password: String,
    private val activity: PlayerActivity,
    private val progressEpg: ProgressBar,
    private val tvEpgCurrent: TextView,
    private val layoutEpgList: LinearLayout,
    private val tvEpgTime: TextView,
    private val tvEpgDesc: TextView,
    private val popupView: View,
    private val tvEpgNext: TextView,
    private val tvEpgNextTime: TextView,
) {
    suspend operator fun invoke() {
        try {
            // contentId is read from the activity at call time, so the listing follows whatever
            // stream is set when the loader runs.
            val url = "$serverUrl/player_api.php?username=$username&password=$password&action=get_simple_data_table&stream_id=${activity.contentId}"
            // execute() blocks, hence the IO switch; the result comes back on the caller's
            // dispatcher.
            val json = withContext(Dispatchers.IO) { EpgDataFetcher(url, activity).invoke() }
            progressEpg.visibility = View.GONE

            if (json.isNullOrEmpty()) {
                tvEpgCurrent.text = "Sin guía disponible"
                return
            }

            val responseObj = JSONObject(json)
            // A missing key gives an empty array, so the loop is skipped and the
            // no-current-programme text is shown.
            val epgData = responseObj.optJSONArray("epg_listings") ?: JSONArray()
            // This is in epoch seconds, like the listing timestamps, which are multiplied by 1000
            // only for Date formatting.
            val now = System.currentTimeMillis() / 1000
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            var foundCurrent = false
            layoutEpgList.removeAllViews()

            for (i in 0 until minOf(epgData.length(), 20)) {
                val item = epgData.getJSONObject(i)
                val start = item.optLong("start_timestamp", 0)
                val end = item.optLong("stop_timestamp", 0)
                val title = activity.decodeBase64(item.optString("title", ""))
                val desc = activity.decodeBase64(item.optString("description", ""))
                val startTimeStr = sdf.format(Date(start * 1000))
                val endTimeStr = sdf.format(Date(end * 1000))
                // The range is inclusive at both ends, so a programme ending at now and one
                // starting at now both match. Only the first becomes current, but both rows are
                // highlighted.
                val isCurrent = now in start..end

                if (isCurrent && !foundCurrent) {
                    tvEpgCurrent.text = title
                    tvEpgTime.text = "$startTimeStr – $endTimeStr"
                    tvEpgDesc.text = desc.ifEmpty { "Sin descripción" }
                    tvEpgDesc.visibility = View.VISIBLE
                    foundCurrent = true
                    val totalDuration = end - start
                    val elapsed = now - start
                    // For example, start 1000, end 4600 and now 2800 give 1800/3600, which is 50
                    // percent.
                    val percent = ((elapsed.toFloat() / totalDuration) * 100).toInt()
                    // The lookup is nullable, so a popup without this bar just skips the progress
                    // update.
                    popupView.findViewById<ProgressBar>(R.id.progressCurrentProg)?.apply {
                        progress = percent
                        visibility = View.VISIBLE
                    }
                } else if (foundCurrent && tvEpgNext.text.isEmpty()) {
                    tvEpgNext.text = title
                    tvEpgNextTime.text = "$startTimeStr – $endTimeStr"
                }

                // The row is inflated against the list for its layout params but not attached; it
                // is added explicitly below.
                val row = LayoutInflater.from(activity).inflate(R.layout.item_epg_row, layoutEpgList, false)
                row.findViewById<TextView>(R.id.tvEpgRowTime).text = startTimeStr
                val tvRowTitle = row.findViewById<TextView>(R.id.tvEpgRowTitle)
                tvRowTitle.text = title
                if (isCurrent) {
                    row.setBackgroundColor(0x1A2563EB)
                    // Kotlin reads 0xFF... literals as Long, so toInt() is needed for
                    // setTextColor.
                    row.findViewById<TextView>(R.id.tvEpgRowTime).setTextColor(0xFF3B82F6.toInt())
                    tvRowTitle.setTextColor(0xFFFFFFFF.toInt())
                }
                layoutEpgList.addView(row)
            }

            // This is reached when the listing is empty or no entry spans now.
            if (!foundCurrent) tvEpgCurrent.text = "Sin programa actual"
        } catch (e: Exception) {
            // The spinner is hidden here too, because the failure can happen before the fetch
            // returns.
            progressEpg.visibility = View.GONE
            tvEpgCurrent.text = "Error al cargar EPG"
        }
    }
}
