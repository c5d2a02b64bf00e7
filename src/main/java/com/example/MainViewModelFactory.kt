/*
 * Builds MainViewModel from the sync and auth repositories and throws IllegalArgumentException for
 * any other requested class.
 */
package com.example

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.AuthRepository
import com.example.data.SyncRepository

class MainViewModelFactory(
    private val repository: SyncRepository,
    private val authRepository: AuthRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is also true when the requested class is a supertype of MainViewModel, so the cast
        // still fits.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(repository, authRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
