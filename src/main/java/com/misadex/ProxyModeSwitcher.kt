/*
 * Switches mode based on the chainExists flag: it either deletes every chain row, or inserts one
 * chain row in the selected group that links the group's row ids, e.g. "3,7,12".
 */
package com.misadex

import android.content.Context
import com.dushikeji.zhongnongsj.yann.R
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SagerDatabase

/** Smart mode is a chain row over the group's servers; global mode has none. */
object ProxyModeSwitcher {
    fun switchMode(context: Context, chainExists: Boolean) {
        val dao = SagerDatabase.proxyDao
        if (chainExists) {
            dao.getChainByType().forEach { dao.delete(it.id) }
        } else {
            val group = DataStore.selectedGroup
            dao.insert(ProxyEntity(
                groupId = group,
                type = ProxyEntity.TYPE_CHAIN,
                name = context.getString(R.string.proxy_type_smart),
                link = dao.getByGroup(group).joinToString(",") { it.id.toString() },
            ))
        }
    }
}
