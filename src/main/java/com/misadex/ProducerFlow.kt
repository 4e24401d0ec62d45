/*
 * A ChannelFlow whose producer block fills the collector's channel, in the manner of callbackFlow.
 * Each collection runs producerBlock with a fresh ProducerScope. Operators that change the
 * context, capacity or overflow policy build a new ProducerFlow around the same block through
 * create.
 */
package com.misadex

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 由代码块向通道生产数据的流，代码块结束时通道必须已关闭
 */
@OptIn(InternalCoroutinesApi::class)
class ProducerFlow<T>(
    private val producerBlock: suspend ProducerScope<T>.() -> Unit,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = Channel.BUFFERED,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    override suspend fun collectTo(producer: ProducerScope<T>) {
        producerBlock(producer)
        // If the block returns while the channel still accepts sends, it neither closed the
        // channel nor suspended in awaitClose until close, so collection fails with an
        // IllegalStateException from error.
        if (!producer.isClosedForSend) {
            error(
                "'awaitClose { yourCallbackOrListener.cancel() }' " +
                        "should be used in the end of callbackFlow block.\n" +
                        "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                        "See callbackFlow API documentation for the details."
            )
        }
    }

    override fun create(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): ChannelFlow<T> =
        ProducerFlow(producerBlock, context, capacity, onBufferOverflow)

}
