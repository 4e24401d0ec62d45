// Stand-in for the ad SDK's listener interfaces (the real SDK can't be had here).
package com.apex.adx.listener

import com.apex.adx.AdRewardVerify
import com.apex.adx.domain.ApexAdxError

interface ApexAdxInterstitialListener {
    fun onInterstitialAdLoadSuccess(message: String?)
    fun onInterstitialAdLoadError(error: ApexAdxError?, message: String?)
    fun onInterstitialAdPlayStart()
    fun onInterstitialAdPlayEnd()
    fun onInterstitialAdPlayError(error: ApexAdxError?, message: String?)
    fun onInterstitialAdClicked()
    fun onInterstitialAdClosed()
}

interface ApexAdxRewardListener {
    fun onVideoAdLoadSuccess(result: String)
    fun onVideoAdLoadError(error: ApexAdxError?, result: String)
    fun onVideoAdPlayStart()
    fun onVideoAdPlayEnd()
    fun onVideoAdPlayError(error: ApexAdxError?, result: String)
    fun onVideoRewarded(result: String, rewardVerify: AdRewardVerify)
    fun onVideoAdClicked()
    fun onVideoAdClosed()
}

interface ApexAdxSplashListener {
    fun onSplashAdSuccessLoad(adSource: String)
    fun onSplashAdFailToLoad(error: ApexAdxError, adSource: String)
    fun onSplashAdSuccessPresent()
    fun onSplashAdClicked()
    fun onSplashClosed()
}

interface ApexAdxBannerListener {
    fun onAdLoadSuccess(info: String?)
    fun onAdLoadError(error: ApexAdxError?, message: String?)
    fun onAdShown()
    fun onAdClicked()
    fun onAdClosed()
    fun onAdAutoRefreshed()
    fun onAdAutoRefreshFail(error: ApexAdxError?, message: String?)
}

interface ApexAdxNativeAdLoadListener {
    fun onFeedAdLoad(info: String?)
    fun onError(error: ApexAdxError?, message: String?)
}
