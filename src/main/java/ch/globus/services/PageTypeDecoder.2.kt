package ch.globus.services

import android.net.Uri

fun Uri.findParameterValue(parameterName: String): String? {
    return this.query
        ?.split(*charArrayOf())
        ?.map {
            val parameterAndValue = it.split(*charArrayOf())
            Pair(
                parameterAndValue.firstOrNull() ?: "",
                parameterAndValue.drop(1).firstOrNull() ?: ""
            )
        }
        ?.firstOrNull { it.first == parameterName }?.second
}
