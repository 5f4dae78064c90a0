/*
 * Wraps the ambient-light sensor in a cold callback flow of lux values. Each collector registers
 * its own listener with a one-second sampling period and unregisters it when collection ends or is
 * cancelled. Readings are taken from the first value of each sensor event. If the service or
 * sensor is missing, the flow completes at once without emitting.
 */
package fr.alvoro.tablet

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Reads the tablet's ambient-light sensor and exposes the illuminance in lux as a flow.
 * [available] is false on tablets without a light sensor; the flow then closes at once.
 */
class LightMeter(context: Context) {

    private val manager = context.getSystemService(SensorManager::class.java)
    /**
     * Null when either the service or the sensor is missing; both available and lux() depend on
     * this.
     */
    private val sensor = manager?.getDefaultSensor(Sensor.TYPE_LIGHT)

    val available: Boolean get() = sensor != null

    /** Lux readings as they arrive; the sensor is registered while a collector runs. */
    fun lux(): Flow<Float> = callbackFlow {
        if (manager == null || sensor == null) {
            close()
            return@callbackFlow
        }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // trySend drops a reading instead of suspending when the flow's buffer is full,
                // and an event with an empty values array sends nothing.
                event.values.firstOrNull()?.let { trySend(it) }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        manager.registerListener(listener, sensor, SAMPLING_US)
        awaitClose { manager.unregisterListener(listener) }
    }

    private companion object {
        /**
         * Sampling period in microseconds; the framework treats it only as a hint.
         */
        const val SAMPLING_US = 1_000_000 // one reading per second
    }
}
