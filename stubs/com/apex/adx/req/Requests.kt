// Stand-in for the ad SDK's request types (the real SDK can't be had here): the ad unit and options.
package com.apex.adx.req

open class ApexAdxRequest(val adUnitId: String, val extra: String, val params: Map<String, Any>?)

class ApexAdxInterstitialRequest(adUnitId: String, extra: String, params: Map<String, Any>?) :
    ApexAdxRequest(adUnitId, extra, params)

class ApexAdxRewardRequest(adUnitId: String, extra: String, params: Map<String, Any>?) :
    ApexAdxRequest(adUnitId, extra, params)

class ApexAdxBannerRequest(adUnitId: String, extra: String, params: Map<String, Any>?) :
    ApexAdxRequest(adUnitId, extra, params)

class ApexAdxNativeRequest(adUnitId: String, extra: String, val count: Int, params: Map<String, Any>?) :
    ApexAdxRequest(adUnitId, extra, params)

class ApexAdxSplashRequest(adUnitId: String, extra: String, params: Map<String, Any>?) :
    ApexAdxRequest(adUnitId, extra, params) {
    var appTitle: String = ""
        private set
    var disableAutoHideAd = false
        private set

    fun setAppTitle(title: String) {
        appTitle = title
    }

    fun setDisableAutoHideAd(disable: Boolean) {
        disableAutoHideAd = disable
    }
}
