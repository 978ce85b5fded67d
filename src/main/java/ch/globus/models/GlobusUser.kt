/*
 * Value holder for three user identifier strings, compared field by field.
 */
package ch.globus.models

data class GlobusUser(
    val Id: String,
    val Tid: String,
    val AddrKey: String
)
