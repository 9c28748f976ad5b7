/*
 * Activity base that listens to the proximity sensor only while resumed and tracks a near or far
 * state. When the state changes and no wired or Bluetooth headset is on, the new state value is
 * passed to onAudioFocusChange, which subclasses override. They receive 0 or 1 from this class,
 * not an AudioManager focus code.
 */
package com.meltabex.station01.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager

abstract class BaseSensorActivity : BaseAct(), SensorEventListener {

    private var sensorManager: SensorManager? = null
    /**
     * Starts at far (1), so the first near reading counts as a change.
     */
    private var state = 1

    /** 1 = far (initial), 0 = near. */
    fun sensorState(): Int = state

    open fun onAudioFocusChange(focusChange: Int) {}

    open fun isHeadsetConnected(): Boolean {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audio.isWiredHeadsetOn || audio.isBluetoothA2dpOn || audio.isBluetoothScoOn
    }

    override fun onResume() {
        super.onResume()
        val manager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without a proximity sensor this returns before storing the manager, so onPause has
        // nothing to unregister.
        val proximity = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
        sensorManager = manager
        manager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        sensorManager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        // A reading below the sensor's maximum range counts as near: with a 5 cm range, a reading
        // of 0 gives 0 and a reading of 5 gives 1.
        val newState = if (event.values[0] < event.sensor.maximumRange) 0 else 1
        // Repeated readings in the same state are dropped, so subclasses hear each transition only
        // once.
        if (newState == state) return
        state = newState
        if (!isHeadsetConnected()) onAudioFocusChange(state)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
