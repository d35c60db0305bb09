/*
 * Copies a byte array's bytes into a new protobuf ByteString.
 */
package app.readonly

import com.google.protobuf.ByteString

fun ByteArray.toByteString(): ByteString {
    return ByteString.copyFrom(this)
}
