/*
 * Initializes the dependency graph, then binds AuthState to its session store, which exists only
 * after init returns.
 */
package com.example.crm

import android.app.Application
import com.example.crm.core.AppGraph
import com.example.crm.feature.auth.AuthState

/** Точка старта процесса: поднимаем граф зависимостей до первого screen. */
class CrmApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.init(this)
        AuthState.bind(AppGraph.session)
    }
}
