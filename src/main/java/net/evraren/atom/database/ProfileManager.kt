package net.evraren.atom.database

/** Saves server rows and tells the screens of the change. */
object ProfileManager {
    /**
     * The screens are told even when no row had this id.
     */
    fun updateProfile(entity: ProxyEntity) {
        SagerDatabase.proxyDao.update(entity)
        ProfileNotifier.postUpdate(entity.id, true)
    }
}
