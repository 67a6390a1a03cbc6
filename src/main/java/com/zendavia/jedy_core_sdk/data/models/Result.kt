/*
 * Wraps a value with a loading status that moves through Initial, Loading, then Success with data
 * or Error with a throwable.
 */
package com.zendavia.jedy_core_sdk.data.models

/**
 * A generic class that holds a value with its loading status.
 */
sealed class Result<out T> {
    object Initial : Result<Nothing>()
    object Loading : Result<Nothing>()
    data class Success<out R>(val data: R) : Result<R>()
    /**
     * The message falls back to the throwable's toString() when the throwable has no message.
     */
    data class Error(val error: Throwable) : Result<Nothing>() {
        val message: String
            get() = error.message ?: error.toString()
    }

    val failed get() = this is Error
    val initial get() = this is Initial
    val loading get() = this is Loading
    val succeeded get() = this is Success
    /**
     * Returns the data only for Success. Every other state gives null, so a null here does not
     * tell Loading apart from Error.
     */
    val value
        get() = if (this is Success)
            data
        else
            null

    override fun toString(): String = when (this) {
        Initial -> "Initial"
        is Success -> "Success[data=$data]"
        is Error -> "Error[exception=$message]"
        Loading -> "Loading"
    }
}
