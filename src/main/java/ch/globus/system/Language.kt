/*
 * Languages that CustomerContextWrapper.create turns into a locale.
 */
package ch.globus.system

enum class Language {
    German,
    French
}
