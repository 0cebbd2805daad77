/*
 * Holds one room's measured perimeter, area and height alongside its counts of baths, sinks,
 * toilets, mixers, lamps and sockets.
 */
package ru.allevik.apartmentinspector.ui.room_detail

/**
 * All nine fields are nullable and have no default, so every caller must pass each value
 * explicitly, using null where none is known; being a data class, copy can change one value.
 */
data class RoomMetrics(
                    /** Периметр. */
                    val perimeter: Double?,
                    /** Площадь. */
                    val area: Double?,
                    /** Высота. */
                    val height: Double?,
                    /** Количество ванн. */
                    val bathCount: Int?,
                    /** Количество раковин. */
                    val sinkCount: Int?,
                    /** Количество унитазов. */
                    val toiletCount: Int?,
                    /** Количество смесителей. */
                    val mixerCount: Int?,
                    /** Количество светильников. */
                    val lampCount: Int?,
                    /** Количество розеток. */
                    val socketCount: Int?,
)
