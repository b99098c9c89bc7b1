package com.calmelin.world.game

import android.app.Application

import com.calmelin.world.data.MapData

import kotlinx.coroutines.CoroutineScope

/** Reads the bundled map data from the app's assets. */
internal class MapDataLoader(
    private val app: Application,
) : suspend (CoroutineScope) -> MapData {
    override suspend fun invoke(scope: CoroutineScope): MapData =
        app.assets.open("mapdata.bin").use { MapData.read(it) }
}
