/*
 * Enumerates three install states: firstInstall, reinstall and installed.
 */
package app.purchase

enum class InstallState {
    firstInstall,
    reinstall,
    installed,
}
