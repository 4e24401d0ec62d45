package net.evraren.atom

import android.app.Application

class SagerNet : Application() {

    companion object {
        lateinit var application: SagerNet
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }
}
