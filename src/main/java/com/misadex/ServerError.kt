package com.misadex

/**
 * Why a config request failed: unreachable (Network), a 5xx answer (Server) or a 4xx answer (Client).
 */
sealed class ServerError(message: String) : Exception(message) {
    /**
     * reasonOf maps Network, Server and Client to NETWORK, SERVER and CLIENT through the aliases
     * below.
     */
    class Network(message: String) : ServerError(message)
    class Server(val code: Int) : ServerError("Server error: HTTP $code")
    class Client(val code: Int) : ServerError("Client error: HTTP $code")
}

typealias ConnectionFailedException = ServerError.Network
typealias ServerErrorException = ServerError.Server
typealias ClientErrorException = ServerError.Client
