package ru.telsadex.pravorostamobile.SOS.view

/**
 * Stateless object, so one shared instance can serve every permission request.
 */
internal object SosScreenPermissionResultHandler : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        // Результат запроса разрешения не обрабатывается
    }
}
