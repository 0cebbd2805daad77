/*
 * Creates one database instance when the process starts and shares it between the repository and
 * the cloud manager, alongside a single app lock; screens reach all of these through the
 * application object.
 */
package ru.allevik.apartmentinspector

import android.app.Application
import ru.allevik.apartmentinspector.cloud.CloudManager
import ru.allevik.apartmentinspector.data.AppDatabase
import ru.allevik.apartmentinspector.data.InspectionRepository
import ru.allevik.apartmentinspector.ui.auth.AppLock

/**
 * Простой ручной DI: Application владеет singleton-зависимостями
 * (БД, репозиторий, облако, замок приложения).
 */
class InspectorApp : Application() {

    /**
     * Reading these before onCreate has run throws; the private setters keep assignment inside
     * this class.
     */
    lateinit var repository: InspectionRepository
        private set
    lateinit var cloud: CloudManager
        private set

    lateinit var appLock: AppLock
        private set

    override fun onCreate() {
        super.onCreate()
        val db = AppDatabase.getInstance(this)
        repository = InspectionRepository(db)
        cloud = CloudManager(this, db)
        appLock = AppLock(this)
    }
}
