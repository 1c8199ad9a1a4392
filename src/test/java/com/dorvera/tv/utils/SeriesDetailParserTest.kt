package com.dorvera.tv.utils

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** get_series_info as some servers send it: one flat episode list, each episode's season only in its info. */
@RunWith(RobolectricTestRunner::class)
class SeriesDetailParserTest {
    @Test fun aFlatEpisodeListIsFiledUnderTheSeasonInEachEpisodesInfo() {
        val detail = SeriesDetailParser.parseSeriesDetail(JSONObject("""{"episodes": [
            {"id": "501", "episode_num": 1, "info": {"name": "Piloto", "season": 1}},
            {"id": "502", "episode_num": 1, "info": {"name": "Regreso", "season": 2}}]}"""))
        assertEquals(listOf(1, 2), detail.seasons)
    }
}
