/*
 * Holds Compose-observable state for a modal alert and a pop-up. ShowAlert fills title, message
 * and an optional action, then raises isAlert; HideAlert lowers it and clears every field. The
 * pop-up path reuses the same Title and Mess. PopUp sets them along with isPopUp, showPopUp raises
 * isAlert, and hidePopUp clears only isPopUp, so the text stays until ShowAlert or HideAlert
 * replaces it.
 */
package ru.telsadex.pravorostamobile.Global.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class AlertViewModel: ViewModel(){

    // Контроллер состояния Алерта
    var isAlert by mutableStateOf(false)
        private set
    var Title: String by mutableStateOf("")
        private set
    var Mess: String by mutableStateOf("")
        private set
    var ActionText: String by mutableStateOf("")
        private set
    /**
     * This is a plain field, not snapshot state, so assigning it alone triggers no recomposition;
     * the UI picks it up when isAlert changes.
     */
    var ActionClick: (() -> Unit)? = null
        private set

    //<--Методы управления состоянием алерта-->
    fun ShowAlert(title: String,
                        mess: String,
                        actionText: String = "",
                        actionClick: (() -> Unit)? = null){
        Title = title
        Mess = mess
        ActionText = actionText
        ActionClick = actionClick
        isAlert = true
    }
    fun HideAlert(){
        isAlert = false
        Title = ""
        Mess = ""
        ActionText = ""
        ActionClick = null
    }

    //<--Методы управления состоянием Pop-Up-->
    var isPopUp by mutableStateOf(false)
        private set
    fun PopUp(title: String, mess: String){
        isPopUp = true
        Title = title
        Mess = mess
    }
    fun showPopUp(){
        isAlert = true
    }
    fun hidePopUp(){
        isPopUp = false
    }

}
