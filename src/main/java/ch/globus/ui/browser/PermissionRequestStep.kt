/*
 * Permission request stages; ManagePostNotificationsPermissions acts only on Notifications.
 */
package ch.globus.ui.browser

enum class PermissionRequestStep {
        None,
        Notifications,
        Location,
        BackgroundLocation,
        Done
    }
