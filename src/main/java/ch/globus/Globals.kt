/*
 * Defines the compile-time flag IS_STAGE, fixed to false.
 */
package ch.globus

const val IS_STAGE = false
