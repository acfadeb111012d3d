/*
 * Marker interface with no members; implementing it adds no methods or state.
 */
package com.obreza.app

interface ForegroundScreenAwakeOwner
