package live.xproject.xplay.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Reads a JSON value that portals send as a number, a numeric string, a blank string or null. */
private fun Decoder.numberText(): String? {
    val el = (this as? JsonDecoder)?.decodeJsonElement() ?: return decodeString()
    return if (el is JsonPrimitive && el !is JsonNull) el.content.trim() else null
}

/** An Int that also accepts "12", "", null or 12.0; anything unreadable becomes 0. */
object TolerantInt : KSerializer<Int> {
    override val descriptor = PrimitiveSerialDescriptor("TolerantInt", PrimitiveKind.INT)
    override fun deserialize(decoder: Decoder): Int =
        decoder.numberText()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: 0
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}

/** A Double that also accepts "4.5", "", null; anything unreadable becomes 0.0. */
object TolerantDouble : KSerializer<Double> {
    override val descriptor = PrimitiveSerialDescriptor("TolerantDouble", PrimitiveKind.DOUBLE)
    override fun deserialize(decoder: Decoder): Double = decoder.numberText()?.toDoubleOrNull() ?: 0.0
    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
}
