/*
 * Marker subclass of BaseAct that adds nothing to its setup or lifecycle.
 */
package com.meltabex.station01.core

abstract class BaseNormalActivity : BaseAct()
