package ru.telsadex.pravorostamobile.Notification.model

/**
 * Server type ids are compared with the ordinals, so the order must match the server's ids.
 */
enum class mobile_notifications_type {
    /**Акции*/
    akcii,
    /**Уведомления*/
    notification,
    /**Новая версия приложения*/
    newversionapp
}
