/*
 * Holds a Compose-observable loading flag that only setLoad changes, so observing screens
 * recompose whenever it flips.
 */
package ru.telsadex.pravorostamobile.Global.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class LoadingViewModel: ViewModel(){
    var isLoading by mutableStateOf(false)
    private set

    fun setLoad(value: Boolean){
        isLoading = value
    }

}
