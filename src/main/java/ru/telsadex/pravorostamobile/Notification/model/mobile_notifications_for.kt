package ru.telsadex.pravorostamobile.Notification.model

/**
 * Reordering the constants changes their ordinals, which any ordinal-based mapping depends on.
 */
enum class mobile_notifications_for {
    /**Для всех*/
    forall,
    /**Только для тестеров*/
    fortestme,
    /**Только для iPhone*/
    foriphone,
    /**Только для Android*/
    forandroid,
    /**Только для зарегистрированных клиентов*/
    forregsos,
    /**Только для незарегистрированных клиентов*/
    forunregsos
}
