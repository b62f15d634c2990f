package live.xproject.xplay.data.repository

/** No attempt reached the portal, or it answered only with an upstream error (502–504). */
class ServerUnreachable : Exception("Server unreachable.")

/** The portal accepted the credentials, but the line may not be used; the message says why. */
class LineRefused(reason: String) : Exception(reason)
